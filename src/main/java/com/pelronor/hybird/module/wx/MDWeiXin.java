/*
 * Bridges a webview page to the WeChat open SDK. Page calls arrive as a JSON params string plus a
 * callback id, and results go back as JSON through handleCallback. Each entry point first runs
 * initWeixinShare, which loads the app id and secret from the third-party config and rebuilds the
 * shared static IWXAPI. Share and auth calls send an SDK request whose transaction id is mapped to
 * the page callback; WeChat answers later through the static handleIntent, which routes the reply
 * to onResp on the last module that sent a request. Token, refresh and user-info calls instead do
 * a blocking HTTP GET against the WeChat web API and report the parsed or raw result directly.
 */
package com.pelronor.hybird.module.wx;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDTextUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One static IWXAPI, request map and requester are shared by all instances, so a reply from WeChat
 * reaches whichever instance last built a transaction, not necessarily the one that sent the
 * request.
 */
public class MDWeiXin extends MDModule implements IWXAPIEventHandler {
	// <!-- 通过code获取access_token的接口 --> 
	// <!-- 通过refresh_token刷新access_token --> 
	// <!-- 获取用户个人信息 --> 
	public static String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code"; 
	/**
	 * Template for the user-info call; getUserInfo replaces ACCESS_TOKEN and OPENID with the
	 * accessToken and openId values that gethandleToken hands to the page.
	 */
	public static String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID"; 
	/**
	 * Template for the refresh call; refreshToken fills APPID from config and REFRESH_TOKEN from
	 * the page's dynamicToken, which is the refresh_token that gethandleToken renamed.
	 */
	public static String GetRefresh = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=APPID&grant_type=refresh_token&refresh_token=REFRESH_TOKEN"; 
	/**
	 * Static and reassigned on every initWeixinShare; when the config is empty they keep their
	 * earlier values (null before any load), and a JSON error stops assignment at the key that
	 * failed.
	 */
	private static String weixinAppId;
	private static String apiSecret;
	private static IWXAPI wxApi;
	// 等待微信回应的请求：transaction 对应页面的回调
	private static final Map<String, String> requests = new HashMap<String, String>();
	/**
	 * Set by buildTransaction to the calling module; handleIntent passes it to the SDK as the
	 * event handler and returns false while it is still null.
	 */
	private static MDWeiXin requester;

	public MDWeiXin(Context context, MDWebview webview) {
		super(context, webview);
	}

	/**
	 * Called at the start of most entry points, so the config is reread and a new IWXAPI is
	 * created and registered on each call rather than once.
	 */
	private void initWeixinShare() {
		
		
		String config = MDModlueUtil.getThirdConfigInfo("weiXin", mContext);
		
		if (!TextUtils.isEmpty(config)) {
			
			try {
				JSONObject obj = new JSONObject(config);
				weixinAppId = obj.getString("apiKey");
				apiSecret = obj.getString("apiSecret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}
		
		
		// Runs even when the config was empty, using whatever weixinAppId holds at that moment,
		// which may be null.
		wxApi = WXAPIFactory.createWXAPI(mContext, weixinAppId, true);
		wxApi.registerApp(weixinAppId);

	}

	/**
	 * Reports through the callback and also returns the flag; code 0 marks installed and code 1
	 * not installed, and only the latter produces an error object.
	 */
	public boolean isInstalled(String params, String callback) {
		initWeixinShare();
		boolean status = false;
		if (wxApi.isWXAppInstalled()) {
			status = true;
			handleisInstalled(callback, status, 0);
		} else {
			handleisInstalled(callback, status, 1);
		}
		return status;
	}

	/**
	 * 分享普通文本
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareText(String params, String callback) {
		// An empty params string returns with no callback at all; a missing text or scene key
		// throws JSONException and reports -1.
		if (!MDTextUtil.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject obj = new JSONObject(params);
				String text = obj.getString("text");
				String type = obj.getString("scene");

				// Empty text also returns without any callback, after the SDK has already been
				// initialised.
				if (text == null || text.length() == 0) {
					return;
				}
				WXTextObject textObj = new WXTextObject();
				textObj.text = text;

				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = text;
				// 区分你是要分享到朋友圈还是分享给你的微信好友

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The callback is registered under this transaction before sending, so onResp can
				// look it up when WeChat replies.
				req.transaction = buildTransaction("textshare", callback);
				req.message = msg;
				// scene must be friendcircle, session or favorite; any other string leaves
				// req.scene at the value the new Req starts with.
				if (type.equals("friendcircle")) {
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
				} else if (type.equals("session")) {
					// 分享到session
					req.scene = SendMessageToWX.Req.WXSceneSession;

				} else if (type.equals("favorite")) {
					// 分享到收藏
					req.scene = SendMessageToWX.Req.WXSceneFavorite;
				}

				// A false return means the SDK did not dispatch the request, so no reply will come
				// and the failure is reported now as code 3; a true return reports nothing here
				// and waits for onResp.
				boolean b = wxApi.sendReq(req);
				if (!b) {
					getRet(callback, false, 3);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				getRet(callback, false, -1);
			}
		}
		
	}

	/**
	 * 分享图片
	 * 
	 * @param params
	 * @param callback
	 */
	public void shareImage(String params, String callback) {

		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject obj = new JSONObject(params);
				// optString 返回指定名称的值，如果不存在则返回空字符串
				String contentUrl = obj.optString("contentUrl");
				String type = obj.getString("scene");
				 // thumb is required by getString but is read only on the local path, where its
				 // decoded image also becomes the shared picture body.
				 String thumb = obj.getString("thumb");
				
				// Built up front but started only for remote content; it captures contentUrl, type
				// and callback from the enclosing call, which has already returned by the time it
				// runs.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							InputStream in = new URL(contentUrl).openStream();
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							in.close();
							WXImageObject imageObject = new WXImageObject(bitmap);
							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = imageObject;
							// The 120x150 thumbnail is scaled from the source before the source is
							// recycled, since a recycled bitmap can no longer be read.
							Bitmap thBitmap = Bitmap.createScaledBitmap(bitmap, 120, 150, true);
							bitmap.recycle();
							// bmpByteArray also recycles thBitmap because needRecycle is true.
							msg.thumbData = bmpByteArray(thBitmap, true);
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("image", callback);
							req.message = msg;
							if (type.equals("friendcircle")) {
								// 分享到朋友圈
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								// 分享到session
								req.scene = SendMessageToWX.Req.WXSceneSession;

							} else if (type.equals("favorite")) {
								// 分享到收藏
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}
							boolean b = wxApi.sendReq(req);
							if (!b) {
								getRet(callback, false,3);
							}
						} catch (Exception e) {
							// Any failure in download, decode or send lands here as code -1,
							// reported from the background thread.
							getRet(callback, false, -1);
						}
					}
				});
				if(contentUrl.contains("http://") || contentUrl.contains("https://")){
					thread.start();
				}else{
					// Local path: the image is read from thumb through getPathStream, and
					// contentUrl is attached as the image path; a null stream reports -1.
					InputStream is = MDModlueUtil.getPathStream(thumb, mContext);
					if (is != null) {
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						WXImageObject imageObject = new WXImageObject(bitmap);
						imageObject.setImagePath(contentUrl);
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = imageObject;
						Bitmap thBitmap = Bitmap.createScaledBitmap(bitmap, 120, 150, true);
						bitmap.recycle();
						msg.thumbData = bmpByteArray(thBitmap, true);
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("image", callback);
						req.message = msg;
						if (type.equals("friendcircle")) {
							// 分享到朋友圈
							req.scene = SendMessageToWX.Req.WXSceneTimeline;
						} else if (type.equals("session")) {
							// 分享到session
							req.scene = SendMessageToWX.Req.WXSceneSession;

						} else if (type.equals("favorite")) {
							// 分享到收藏
							req.scene = SendMessageToWX.Req.WXSceneFavorite;
						}
						boolean b = wxApi.sendReq(req);
						if (!b) {
							getRet(callback, false,3);
						}
						
						// The stream is closed only after sendReq; an exception before this point
						// skips the close and reports -1 from the outer catch.
						if (is != null) {
							is.close();
						}
					}else{
						getRet(callback, false, -1);
					}
				}
				
				
				
				
			} catch (Exception e) {
				getRet(callback, false, -1);
			}
		}
		

		
	}

	public void shareMusic(String params, String callback) {
		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");

				
				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXMusicObject musicObject = new WXMusicObject();
					musicObject.musicUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = musicObject;
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://") || thumb.contains("https://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb,mContext);
						if (is != null) {
							Bitmap thumbBitmap = BitmapFactory.decodeStream(is);
							// Music thumbnails are 150x150, unlike 120x150 for images and 120x120
							// for video and webpages.
							Bitmap thBitmap = Bitmap.createScaledBitmap(
									thumbBitmap, 150, 150, true);
							msg.thumbData = bmpByteArray(thBitmap, true);
							// 切记切记 这里分享的链接必须是http开头
							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("music", callback);
							req.message = msg;
							if (type.equals("friendcircle")) {
								// 分享到朋友圈
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								// 分享到session
								req.scene = SendMessageToWX.Req.WXSceneSession;

							} else if (type.equals("favorite")) {
								// 分享到收藏
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}

							boolean b = wxApi.sendReq(req);
							if (!b) {
								getRet(callback, false,3);
							}
							if (is != null) {
								is.close();
							}
						} else {
							getRet(callback, false, -1);
						}

					}

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					// The local path is resolved to a real file only to choose between the two
					// error codes; the file itself is not shared.
					String tempath = MDModlueUtil.getRealFilePath(contentUrl,mContext.getApplicationContext());
					File file = new File(tempath);
					if (!file.exists()) {
						getRet(callback, false, -1);
					} else {
						getRet(callback, false, 8);
					}

				}

			} catch (Exception e) {
				getRet(callback, false, -1);
			}
		}
	}

	public void shareVideo(String params, String callback) {
		if (!TextUtils.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");

				
				
				
				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXVideoObject videoObject = new WXVideoObject();
					videoObject.videoUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage(videoObject);
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://") || thumb.contains("https://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb,mContext);
						if (is != null) {
							Bitmap thumbBitmap = BitmapFactory.decodeStream(is);
							Bitmap thBitmap = Bitmap.createScaledBitmap(
									thumbBitmap, 120, 120, true);
							msg.thumbData = bmpByteArray(thBitmap, true);
							// 切记切记 这里分享的链接必须是http开头
							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("video", callback);
							req.message = msg;
							if (type.equals("friendcircle")) {
								// 分享到朋友圈
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								// 分享到session
								req.scene = SendMessageToWX.Req.WXSceneSession;

							} else if (type.equals("favorite")) {
								// 分享到收藏
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}

							boolean b = wxApi.sendReq(req);
							if (!b) {
								getRet(callback, false,3);
							}
							if (is != null) {
								is.close();
							}
						} else {
							getRet(callback, false, -1);
						}
					}

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					getRet(callback, false, 8);
				}

			} catch (Exception e) {
				getRet(callback, false, -1);
			}
		}
	}

	/**
	 * Same flow as shareVideo with the page URL in a WXWebpageObject; like shareText, it prints
	 * the stack trace before reporting -1.
	 */
	public void shareWebpage(String params, String callback) {
		if (!MDTextUtil.isEmpty(params)) {
			initWeixinShare();
			try {
				JSONObject jsonObject = new JSONObject(params);
				String type = jsonObject.getString("scene");
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String thumb = jsonObject.getString("thumb");
				String contentUrl = jsonObject.getString("contentUrl");
				if (contentUrl.contains("http://") || contentUrl.contains("https://")) {
					WXWebpageObject webObject = new WXWebpageObject();
					webObject.webpageUrl = contentUrl;
					WXMediaMessage msg = new WXMediaMessage(webObject);
					msg.title = title;
					msg.description = description;
					if (thumb.contains("http://") || thumb.contains("https://")) {
						getRet(callback, false, 8);
					} else {
						InputStream is = MDModlueUtil.getPathStream(thumb,mContext);
						if (is != null) {
							Bitmap thumbBitmap = BitmapFactory.decodeStream(is);
							Bitmap thBitmap = Bitmap.createScaledBitmap(
									thumbBitmap, 120, 120, true);
							msg.thumbData = bmpByteArray(thBitmap, true);
							// 切记切记 这里分享的链接必须是http开头
							// 构造一个Req
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("webpage", callback);
							req.message = msg;
							if (type.equals("friendcircle")) {
								// 分享到朋友圈
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else if (type.equals("session")) {
								// 分享到session
								req.scene = SendMessageToWX.Req.WXSceneSession;

							} else if (type.equals("favorite")) {
								// 分享到收藏
								req.scene = SendMessageToWX.Req.WXSceneFavorite;
							}

							boolean b = wxApi.sendReq(req);
							if (!b) {
								getRet(callback, false,3);
							}
							if (is != null) {
								is.close();
							}
						} else {
							getRet(callback, false, -1);
						}
					}

				} else if (contentUrl.contains("fs://")
						|| contentUrl.contains("wgt://")) {
					getRet(callback, false, 8);
				}

			} catch (Exception e) {
				e.printStackTrace();
				getRet(callback, false, -1);
			}
		}

	}

	/**
	 * Appends the current milliseconds to type, so image at 12345 ms gives image12345, and a null
	 * type yields just the digits. Two requests of the same type in the same millisecond get the
	 * same key, and the later put replaces the first callback.
	 */
	private String buildTransaction(final String type, String callback) {
		String transaction = (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
		// The entry is removed only in onResp, so a request that never gets a reply keeps its
		// entry in the map.
		requests.put(transaction, callback);
		requester = this;
		return transaction;
	}

	/**
	 * 微信回应授权和分享时启动 WXEntryActivity，由它把回应交到这里
	 */
	public static boolean handleIntent(Intent intent) {
		// Until some module has built a transaction this returns false without touching the SDK;
		// otherwise the SDK parses the intent and calls onReq or onResp on requester.
		return requester != null && wxApi.handleIntent(intent, requester);
	}

	/**
	 * Requests that start from WeChat are accepted and do nothing.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// An unknown transaction yields a null callback id, which is still passed on to the
		// reporters.
		String callback = requests.remove(resp.transaction);
		if (resp instanceof SendAuth.Resp) {
			// Auth replies are translated to gethandleAuth codes: user cancel becomes 1, auth
			// denied becomes 2 and anything else -1. The auth code is passed along but used only
			// when errCode is ERR_OK.
			int code = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? 1
					: resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ? 2 : -1;
			gethandleAuth(callback, resp.errCode == BaseResp.ErrCode.ERR_OK, ((SendAuth.Resp) resp).code, code);
		} else {
			// Share replies negate the SDK error code to index getRet's table; for example, user
			// cancel -2 becomes 2, labelled user cancel, and ERR_OK (0) reports success.
			getRet(callback, resp.errCode == BaseResp.ErrCode.ERR_OK, -resp.errCode);
		}
	}

	/**
	 * @param bmp
	 *            获取的bitmap数据
	 * @param needRecycle
	 */
	private byte[] bmpByteArray(Bitmap bmp, boolean needRecycle) {
		// Encodes the bitmap as PNG into memory; the bytes are taken before close, and a failing
		// close is only printed.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG 无损，quality 0 压得最小，缩略图才不超过微信的 64KB
		bmp.compress(Bitmap.CompressFormat.PNG, 0, output);
		// Recycling happens after compress, so callers passing true must not touch bmp afterwards.
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Sends an OAuth request and does not read params. The auth code arrives later through onResp
	 * and gethandleAuth, under the same code key that getToken reads.
	 */
	public void auth(String params, String callback) {
		initWeixinShare();
		SendAuth.Req req = new SendAuth.Req();
		//            应用授权作用域，如获取用户个人信息则填写snsapi_userinfo
		//            snsapi_message、 snsapi_contact 、snsapi_friend 、snsapi_..
		req.scope = "snsapi_userinfo";
		//            用于保持请求和回调的状态，授权请求后原样带回给第三方
		//            为了防止求伪造请求，建议第三方带上该参数
		req.state = "wechat_sdk_demo_test";
		req.transaction = buildTransaction("auth", callback);
		boolean sendReq = wxApi.sendReq(req);
		if (!sendReq) {
			// A request the SDK refuses is reported at once as -1, because no reply will follow.
			gethandleAuth(callback, false, null, -1);
		}
	}

	/**
	 * Exchanges the auth code for tokens with a blocking GET on the calling thread; the secret
	 * comes from config, not from the page.
	 */
	public void getToken(String params, String callback) {

		initWeixinShare();

		if (!MDTextUtil.isEmpty(params)) {
			try {

				JSONObject obj = new JSONObject(params);
				String code = obj.getString("code");


				// String.replace substitutes every literal occurrence, and only the upper-case
				// placeholders match, so lower-case parameter names such as code= stay intact.
				String tokenRequest =
						GetCodeRequest.replace("APPID", weixinAppId).replace("SECRET", apiSecret).replace("CODE", code);
				String token = null;
				if (tokenRequest == null) {
					gethandleToken(callback, false, token, -1);
				} else {
					String tokenResult = getDataByHttpUrlGET(tokenRequest);
					// null means no 200 response or an I/O error, reported as code 4; a body
					// containing errcode is passed on as failure -1, and anything else counts as
					// success.
					if (tokenResult == null) {
						gethandleToken(callback, false, token, 4);
					} else if (new JSONObject(tokenResult).has("errcode")) {
						gethandleToken(callback, false, tokenResult, -1);
					} else {
						gethandleToken(callback, true, tokenResult, 0);
					}

				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the body of a 200 response decoded as UTF-8, or null for any other status, a
	 * malformed URL or an I/O error; only a 5000 ms connect timeout is set, with no read timeout
	 * here.
	 */
	public static String getDataByHttpUrlGET(String path) {

			String result = null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				// 构建URL对象
				URL url = new URL(path);
				// 使用openConnection，得到的是URLConnection
				// 转为它的子类HttpURLConnection
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				// 设置超时时间
				connection.setConnectTimeout(5000);
				// 判断是否连接成功
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = connection.getInputStream();
					// 过滤流
					BufferedInputStream bi = new BufferedInputStream(in);
					// 自己设置的字节读取缓存，一般为1024的整数倍
					byte[] b = new byte[1024];
					// 读取数据的长度
					int len = -1;
					// read(b)读取数据到b里面，返回读取的数据长度
					while ((len = bi.read(b)) != -1) {
						bytes.write(b, 0, len);
					}
					// 读完再按 UTF-8 转为字符串，多字节字符不会被截断
					result=bytes.toString("UTF-8");

					// 关闭流
					in.close();
					bi.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}


	/**
	 * Fetches the profile for an accessToken and openId pair. The raw JSON body goes back as data
	 * without parsing, a null body reports -1 through getRet, and missing keys throw into the
	 * empty catch with no callback.
	 */
	public void getUserInfo(String params, String callback) {
		if (!MDTextUtil.isEmpty(params)) {
			initWeixinShare();

			try {


				JSONObject obj = new JSONObject(params);
				String accessToken = obj.getString("accessToken");
				String openId = obj.getString("openId");

				String infoUrl =
						GetUserInfo.replace("ACCESS_TOKEN", accessToken).replace("OPENID", openId);
				if (infoUrl != null) {
					String userInfo = getDataByHttpUrlGET(infoUrl);
					if (userInfo == null) {
						getRet(callback, false, -1);
					} else {
						handleCallback(callback, userInfo, null);
					}
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses only the app id and dynamicToken, and returns the raw refresh response unparsed, unlike
	 * getToken, which reshapes the fields.
	 */
	public void refreshToken(String params, String callback) {
		if (!MDTextUtil.isEmpty(params)) {


			initWeixinShare();

			try {


				JSONObject obj = new JSONObject(params);

				String dynamicToken = obj.getString("dynamicToken");

				String refreshUrl =
						GetRefresh.replace("APPID", weixinAppId).replace("REFRESH_TOKEN", dynamicToken);
				if (refreshUrl != null) {
					String tokenInfo = getDataByHttpUrlGET(refreshUrl);
					if (tokenInfo == null) {
						getRet(callback, false, -1);
					} else {
						handleCallback(callback, tokenInfo, null);
					}
				}


			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only parses params and reports nothing, whether parsing succeeds or fails.
	 */
	public void getOrderId(String params, String callback) {
		if (!MDTextUtil.isEmpty(params)) {

			try {
				new JSONObject(params);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * On success, reshapes the token body: access_token, refresh_token, expires_in and openid
	 * become accessToken, dynamicToken, expires and openId. scope must be present even though it
	 * is not forwarded, and any missing field ends in the empty catch with no callback.
	 */
	private void gethandleToken(String callback, boolean status, String token, int code) {
		initWeixinShare();
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", status);
			if (status) {

				JSONObject tokenObj = new JSONObject(token);
				String access_token = tokenObj.getString("access_token");
				int expires_in = tokenObj.getInt("expires_in");
				String refresh_token = tokenObj.getString("refresh_token");
				String openid = tokenObj.getString("openid");
				String scope = tokenObj.getString("scope");


				jsonObject.put("accessToken", access_token);
				jsonObject.put("dynamicToken", refresh_token);
				jsonObject.put("expires", expires_in);
				jsonObject.put("openId", openid);


				handleCallback(callback, jsonObject.toString(), null);

			} else {
				// Failure data is status false, and err maps the code to its message; for example,
				// code 4 gives an object keyed 4 with the network-timeout text, and codes outside
				// -1 to 4 give an empty object.
				JSONObject codeobj = new JSONObject();
				switch (code) {
					case -1: {
						codeobj.put(code + "", "未知错误");
						break;
					}
					case 0: {
						codeobj.put(code + "", "成功");
						break;
					}
					case 1: {
						codeobj.put(code + "", "apiKey值为空或非法");
						break;
					}
					case 2: {
						codeobj.put(code + "", "apiSecret值为空或非法");
						break;
					}

					case 3: {
						codeobj.put(code + "", "code值为空或非法");
						break;
					}

					case 4: {
						codeobj.put(code + "", "网络超时");
						break;
					}
				}

				handleCallback(callback, jsonObject.toString(), codeobj.toString());
			}


		} catch (Exception e) {
		}

	}


	/**
	 * Success sends the auth code under the code key; failure sends status false plus an error
	 * object keyed by the code, which is empty for codes outside -1 to 3.
	 */
	private void gethandleAuth(String callback, boolean status, String token, int code) {

		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", status);
			if (status) {
				jsonObject.put("code",token);
				handleCallback(callback, jsonObject.toString(), null);

			} else {
				JSONObject codeobj = new JSONObject();
				switch (code) {
					case -1: {
						codeobj.put(code + "", "未知错误");
						break;
					}
					case 0: {
						codeobj.put(code + "", "成功，用户同意");
						break;
					}
					case 1: {
						codeobj.put(code + "", "用户取消");
						break;
					}
					case 2: {
						codeobj.put(code + "", "用户拒绝授权");
						break;
					}
					case 3: {
						codeobj.put(code + "", "当前设备未安装微信客户端");
						break;
					}

				}

				handleCallback(callback, jsonObject.toString(), codeobj.toString());
			}


		} catch (Exception e) {
		}

	}

	/**
	 * data carries only the installed flag; err is null when installed, and otherwise an object
	 * keyed by code.
	 */
	private void handleisInstalled(String callback, boolean status, int code) {
		try {

			JSONObject jsonObject = new JSONObject();
			JSONObject codeObj = new JSONObject();
			if (status) {
				jsonObject.put("installed", status);

			} else {
				jsonObject.put("installed", status);
				switch (code) {
					case 0: {
						codeObj.put(code + "", "成功");
						break;
					}
					case -1: {
						codeObj.put(code + "", "未知错误");
						break;
					}
					case 1: {
						codeObj.put(code + "", "当前设备未安装微信客户端");
						break;
					}
				}

			}


			handleCallback(callback, jsonObject.toString(), status ? null : codeObj.toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Success sends status true with no error; failure sends null data and an error keyed by code,
	 * which is empty for any code outside 0, -1 and 1 to 8, such as an unexpected negated errCode.
	 */
	private void getRet(String callback, boolean status, int code) {
		try {

			JSONObject jsonObject = new JSONObject();
			JSONObject codeobj = new JSONObject();
			if (status) {
				jsonObject.put("status", status);


				handleCallback(callback, jsonObject.toString(), null);

			} else {
				switch (code) {
					case 0: {
						codeobj.put(code + "", "成功");
						break;
					}
					case -1: {
						codeobj.put(code + "", "未知错误");
						break;
					}
					case 1: {
						codeobj.put(code + "", "apiKey非法");
						break;
					}
					case 2: {
						codeobj.put(code + "", "用户取消");
						break;
					}
					case 3: {
						codeobj.put(code + "", "发送失败");
						break;
					}
					case 4: {
						codeobj.put(code + "", "授权拒绝");
						break;
					}
					case 5: {
						codeobj.put(code + "", "微信服务器返回的不支持错误");
						break;
					}
					case 6: {
						codeobj.put(code + "", "微信服务器返回的不支持错误");
						break;
					}

					case 7: {
						codeobj.put(code + "", "注册SDK失败");
						break;
					}
					case 8: {
						codeobj.put(code + "", "不支持网络图片存储！");
						break;
					}
				}




				handleCallback(callback, null, codeobj.toString());
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Every result of this module goes through here: the page callback id and the data and error
	 * JSON strings are packed into a CallbackInfo and given to the inherited excuteCallback.
	 */
	private void handleCallback(String callback, String data, String err) {
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = callback;
		callbackInfo.data = data;
		callbackInfo.error = err;
		excuteCallback(callbackInfo);
	}
}
