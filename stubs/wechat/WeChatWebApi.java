// Stand-in for WeChat's OAuth web API (/sns/oauth2/access_token, /sns/userinfo,
// /sns/oauth2/refresh_token), for tests: an HTTP server on 127.0.0.1 that issues tokens
// for codes, answers userinfo for the access tokens it issued and refreshes the refresh
// tokens it issued, and answers WeChat's errcode/errmsg JSON otherwise.
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatWebApi {
	private final HttpServer server;
	private final String appId;
	private final String secret;
	/** access token and refresh token → openid */
	private final Map<String, String> accessTokens = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private int issued;

	public WeChatWebApi(String appId, String secret) throws IOException {
		this.appId = appId;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sns/", this::handle);
		server.start();
	}

	/** The URL with its scheme and host pointed at this server. */
	public String pointAt(String url) {
		return url.replaceFirst("^\\w+://[^/]+", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		JSONObject answer;
		try {
			answer = answer(exchange.getRequestURI().getPath(), query);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Map<String, String> query) throws JSONException {
		String openId;
		switch (path) {
		// This stub ignores grant_type and accepts a code again and again, issuing a new pair each
		// time, unlike WeChat, which requires grant_type=authorization_code and accepts a code
		// only once.
		case "/sns/oauth2/access_token":
			if (!appId.equals(query.get("appid"))) {
				return error(40013, "invalid appid");
			} else if (!secret.equals(query.get("secret"))) {
				return error(40125, "invalid appsecret");
			} else if (query.getOrDefault("code", "").isEmpty()) {
				return error(40029, "invalid code");
			}
			return issue("openid-" + query.get("code"));
		case "/sns/userinfo":
			openId = accessTokens.get(query.get("access_token"));
			if (openId == null || !openId.equals(query.get("openid"))) {
				return error(40001, "invalid credential, access_token is invalid");
			}
			return new JSONObject().put("openid", openId).put("nickname", "nick-" + openId).put("unionid", "union-" + openId);
		case "/sns/oauth2/refresh_token":
			// grant_type is ignored here, unlike WeChat, which requires grant_type=refresh_token.
			openId = refreshTokens.get(query.get("refresh_token"));
			if (!appId.equals(query.get("appid"))) {
				return error(40013, "invalid appid");
			} else if (openId == null) {
				return error(40030, "invalid refresh_token");
			}
			return issue(openId);
		default:
			return error(40066, "invalid url");
		}
	}

	private JSONObject issue(String openId) throws JSONException {
		issued++;
		accessTokens.put("access-" + issued, openId);
		refreshTokens.put("refresh-" + issued, openId);
		return new JSONObject().put("access_token", "access-" + issued).put("expires_in", 7200)
				.put("refresh_token", "refresh-" + issued).put("openid", openId).put("scope", "snsapi_userinfo");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("errmsg", message);
	}
}
