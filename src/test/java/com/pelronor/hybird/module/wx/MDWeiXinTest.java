/*
 * Robolectric tests that drive the weiXin module the way a page does, through the md interface of
 * the webview that MDActivity shows, and read back the onCallback script it evaluates. WeChatApp
 * plays the WeChat app: it installs its package, captures the requests sent to it and answers them
 * through WXEntryActivity. A local WeChatWebApi server plays the OAuth web API, and MDWeiXin's
 * URLs are pointed at it before each test. Each test gets a fresh activity, server and thumbnail
 * file, so issued tokens count from access-1 in every test.
 */
package com.pelronor.hybird.module.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.MDActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wechat.WeChatApp;
import wechat.WeChatWebApi;

@RunWith(RobolectricTestRunner.class)
public class MDWeiXinTest {
	private static final String THUMB = "fs://thumb.png";
	private MDWebview webview;
	private WeChatWebApi api;

	@Before
	public void startApp() throws Exception {
		// setup() runs onCreate through resume, so the page is loaded and the bridge registered.
		MDActivity activity = Robolectric.buildActivity(MDActivity.class).setup().get();
		// setContentView makes the webview the only child of the content frame.
		webview = (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// These must match what the module sends to access_token, or the server answers 40013 or
		// 40125 and getToken fails.
		api = new WeChatWebApi("wx0000000000000000", "00000000000000000000000000000000");
		// Only scheme and host are swapped, keeping path and query; the static fields still hold
		// the previous test's port, which the regex simply replaces.
		MDWeiXin.GetCodeRequest = api.pointAt(MDWeiXin.GetCodeRequest);
		MDWeiXin.GetUserInfo = api.pointAt(MDWeiXin.GetUserInfo);
		MDWeiXin.GetRefresh = api.pointAt(MDWeiXin.GetRefresh);
		// A 300×300 red PNG; the share tests expect thumbnails of 120×150, 150×150 or 120×120
		// depending on the method.
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "thumb.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Frees the port; startApp builds a new server for every test.
	 */
	@After
	public void stopApi() {
		api.stop();
	}

	/** 页面调用模块的方法，返回送回页面的回调 */
	private String call(String method, String params) {
		MDWebview bridge = (MDWebview) shadowOf(webview).getJavascriptInterface("md");
		bridge.call("weiXin", method, params, "cb1");
		// sendCallback posts to the main looper, which must be idled before the script can be
		// read; a call that sends nothing leaves the previous script, or null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webview).getLastEvaluatedJavascript();
	}

	/** 回调的 data */
	private static JSONObject data(String callback) throws Exception {
		// substring(11, length-1) strips "onCallback(" and ")", so onCallback("cb1",{"a":1},null)
		// becomes ["cb1",{"a":1},null] and element 1 is {"a":1}; a null data throws.
		return new JSONArray("[" + callback.substring(11, callback.length() - 1) + "]").getJSONObject(1);
	}

	private static String share(String scene, String thumb, String contentUrl) throws Exception {
		return new JSONObject().put("scene", scene).put("title", "标题").put("description", "描述").put("thumb", thumb)
				.put("contentUrl", contentUrl).toString();
	}

	/** 页面分享，返回微信收到的请求 */
	private SendMessageToWX.Req shared(String method, String scene, String contentUrl) throws Exception {
		WeChatApp.install();
		call(method, share(scene, THUMB, contentUrl));
		return (SendMessageToWX.Req) WeChatApp.receive();
	}

	/** WeChat's request: the scene and the message's title, description and thumbnail size */
	private static void assertReceived(SendMessageToWX.Req req, int scene, String title, String description,
			int thumbWidth, int thumbHeight) {
		assertEquals(scene, req.scene);
		assertEquals(title, req.message.title);
		assertEquals(description, req.message.description);
		// thumbData has to be encoded image bytes, since it is decoded here to check the size.
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(thumbWidth, thumb.getWidth());
		assertEquals(thumbHeight, thumb.getHeight());
	}

	@Test
	public void startShowsThePageWithTheBridge() {
		assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(webview).getJavascriptInterface("md"));
	}

	@Test
	public void isInstalledWithoutWeChat() {
		// Without install the package is absent, so data says false and error 1 says the WeChat
		// client is not installed.
		assertEquals("onCallback(\"cb1\",{\"installed\":false},{\"1\":\"当前设备未安装微信客户端\"})", call("isInstalled", "{}"));
	}

	@Test
	public void isInstalledWithWeChat() {
		WeChatApp.install();
		assertEquals("onCallback(\"cb1\",{\"installed\":true},null)", call("isInstalled", "{}"));
	}

	@Test
	public void shareText() {
		WeChatApp.install();
		call("shareText", "{\"text\":\"你好\",\"scene\":\"friendcircle\"}");
		SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatApp.receive();
		assertEquals("你好", ((WXTextObject) req.message.mediaObject).text);
		// "friendcircle" maps to WXSceneTimeline; other tests show "session" to WXSceneSession and
		// "favorite" to WXSceneFavorite.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
	}

	@Test
	public void shareImage() throws Exception {
		// For shareImage the contentUrl is the image itself, and the message has no title or
		// description.
		SendMessageToWX.Req req = shared("shareImage", "session", THUMB);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		assertReceived(req, SendMessageToWX.Req.WXSceneSession, null, null, 120, 150);
		// 网络图片在后台线程里取来再分享
		byte[] png = Files.readAllBytes(new File(webview.getContext().getFilesDir(), "thumb.png").toPath());
		// Port 0 lets the system choose a free loopback port, read back below through getAddress.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		call("shareImage", share("session", THUMB, "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png"));
		req = null;
		// The network image is fetched off the test thread, so this polls up to 100 × 50 ms = 5 s
		// for the request.
		for (int i = 0; i < 100 && req == null; i++) {
			Thread.sleep(50);
			req = (SendMessageToWX.Req) WeChatApp.receive();
		}
		images.stop(0);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		assertReceived(req, SendMessageToWX.Req.WXSceneSession, null, null, 120, 150);
		// Null means neither share evaluated any script: a successful share sends no callback
		// until WeChat answers.
		assertNull(shadowOf(webview).getLastEvaluatedJavascript());
	}

	@Test
	public void shareMusic() throws Exception {
		SendMessageToWX.Req req = shared("shareMusic", "favorite", "http://music.example.com/song.mp3");
		assertEquals("http://music.example.com/song.mp3", ((WXMusicObject) req.message.mediaObject).musicUrl);
		// Music keeps title and description and gets a 150×150 thumbnail.
		assertReceived(req, SendMessageToWX.Req.WXSceneFavorite, "标题", "描述", 150, 150);
	}

	@Test
	public void shareVideo() throws Exception {
		SendMessageToWX.Req req = shared("shareVideo", "friendcircle", "http://video.example.com/film.mp4");
		assertEquals("http://video.example.com/film.mp4", ((WXVideoObject) req.message.mediaObject).videoUrl);
		// Video and webpage shares get 120×120 thumbnails.
		assertReceived(req, SendMessageToWX.Req.WXSceneTimeline, "标题", "描述", 120, 120);
	}

	@Test
	public void shareWebpage() throws Exception {
		SendMessageToWX.Req req = shared("shareWebpage", "session", "https://www.example.com/page.html");
		assertEquals("https://www.example.com/page.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertReceived(req, SendMessageToWX.Req.WXSceneSession, "标题", "描述", 120, 120);
	}

	@Test
	public void shareErrors() throws Exception {
		// Before install, sending fails with error 3 (send failed), not with isInstalled's code 1.
		assertEquals("onCallback(\"cb1\",null,{\"3\":\"发送失败\"})",
				call("shareText", "{\"text\":\"你好\",\"scene\":\"session\"}"));
		WeChatApp.install();
		String networkImage = "onCallback(\"cb1\",null,{\"8\":\"不支持网络图片存储！\"})";
		assertEquals(networkImage, call("shareWebpage", share("session", "http://host/a.png", "http://host/")));
		assertEquals(networkImage, call("shareVideo", share("session", THUMB, "fs://film.mp4")));
		// Error -1 comes back when the local thumb or music file does not exist.
		String unknown = "onCallback(\"cb1\",null,{\"-1\":\"未知错误\"})";
		assertEquals(unknown, call("shareMusic", share("session", "fs://none.png", "http://host/song.mp3")));
		assertEquals(unknown, call("shareMusic", share("session", THUMB, "fs://none.mp3")));
		assertEquals(networkImage, call("shareMusic", share("session", THUMB, THUMB)));
		// receive gives null because none of these started WeChat.
		assertNull(WeChatApp.receive());
	}

	@Test
	public void shareAnswers() throws Exception {
		WeChatApp.install();
		call("shareText", "{\"text\":\"你好\",\"scene\":\"session\"}");
		// The response is tied to its request by copying the transaction; errCode keeps its
		// default 0 (ERR_OK), which yields status true.
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.transaction = WeChatApp.receive().transaction;
		// answer starts WXEntryActivity with the response, so the callback appears without another
		// call.
		WeChatApp.answer(resp);
		assertEquals("onCallback(\"cb1\",{\"status\":true},null)", shadowOf(webview).getLastEvaluatedJavascript());
		call("shareText", "{\"text\":\"你好\",\"scene\":\"session\"}");
		resp.transaction = WeChatApp.receive().transaction;
		// The same Resp is reused with the second request's transaction; a user cancel becomes
		// error 2.
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		WeChatApp.answer(resp);
		assertEquals("onCallback(\"cb1\",null,{\"2\":\"用户取消\"})", shadowOf(webview).getLastEvaluatedJavascript());
	}

	@Test
	public void auth() throws Exception {
		WeChatApp.install();
		call("auth", "{}");
		SendAuth.Req req = (SendAuth.Req) WeChatApp.receive();
		// auth asks for the snsapi_userinfo scope.
		assertEquals("snsapi_userinfo", req.scope);
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.transaction = req.transaction;
		resp.code = "CODE1";
		WeChatApp.answer(resp);
		assertEquals("onCallback(\"cb1\",{\"status\":true,\"code\":\"CODE1\"},null)",
				shadowOf(webview).getLastEvaluatedJavascript());
	}

	@Test
	public void authErrors() throws Exception {
		// Without WeChat, auth fails at once with status false and -1, not with code 1.
		assertEquals("onCallback(\"cb1\",{\"status\":false},{\"-1\":\"未知错误\"})", call("auth", "{}"));
		WeChatApp.install();
		call("auth", "{}");
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.transaction = WeChatApp.receive().transaction;
		// A denied authorization becomes error 2.
		resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
		WeChatApp.answer(resp);
		assertEquals("onCallback(\"cb1\",{\"status\":false},{\"2\":\"用户拒绝授权\"})",
				shadowOf(webview).getLastEvaluatedJavascript());
	}

	@Test
	public void getToken() {
		// The first issue in a test is access-1 and refresh-1 for openid-CODE1; the module renames
		// access_token, refresh_token, expires_in and openid to accessToken, dynamicToken, expires
		// and openId.
		assertEquals("onCallback(\"cb1\",{\"status\":true,\"accessToken\":\"access-1\",\"dynamicToken\":\"refresh-1\","
				+ "\"expires\":7200,\"openId\":\"openid-CODE1\"},null)", call("getToken", "{\"code\":\"CODE1\"}"));
	}

	@Test
	public void webApiErrors() {
		// An empty code gives status false and -1; the server answers an empty code with 40029.
		assertEquals("onCallback(\"cb1\",{\"status\":false},{\"-1\":\"未知错误\"})", call("getToken", "{\"code\":\"\"}"));
		// With the server stopped the connection fails: getToken reports error 4 (network
		// timeout), while getUserInfo and refreshToken give -1 with null data.
		api.stop();
		assertEquals("onCallback(\"cb1\",{\"status\":false},{\"4\":\"网络超时\"})", call("getToken", "{\"code\":\"CODE1\"}"));
		String unknown = "onCallback(\"cb1\",null,{\"-1\":\"未知错误\"})";
		assertEquals(unknown, call("getUserInfo", "{\"accessToken\":\"access-1\",\"openId\":\"openid-CODE1\"}"));
		assertEquals(unknown, call("refreshToken", "{\"dynamicToken\":\"refresh-1\"}"));
	}

	@Test
	public void getUserInfo() {
		// getToken runs first so access-1 exists; the server answers userinfo only for a token it
		// issued whose openid matches, and the data equals its JSON.
		call("getToken", "{\"code\":\"CODE1\"}");
		assertEquals("onCallback(\"cb1\",{\"openid\":\"openid-CODE1\",\"nickname\":\"nick-openid-CODE1\","
				+ "\"unionid\":\"union-openid-CODE1\"},null)",
				call("getUserInfo", "{\"accessToken\":\"access-1\",\"openId\":\"openid-CODE1\"}"));
	}

	@Test
	public void refreshToken() throws Exception {
		// refresh-1 comes from getToken; refreshing issues the second pair, access-2, for the same
		// openid, and unlike getToken the data keeps the server's field names.
		String dynamicToken = data(call("getToken", "{\"code\":\"CODE1\"}")).getString("dynamicToken");
		JSONObject refreshed = data(call("refreshToken", new JSONObject().put("dynamicToken", dynamicToken).toString()));
		assertEquals("access-2", refreshed.getString("access_token"));
		assertEquals("openid-CODE1", refreshed.getString("openid"));
	}
}
