/*
 * Routes page calls to native modules: md.call finds the module's class under "modules" in
 * config.json, creates it once per name with (Context, this), caches it and invokes the named
 * method with params and callback id. Modules answer later through sendCallback.
 */
package com.pelronor.hybird.md.engine.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 引擎的 webview：页面通过 JS 接口 md.call(模块名, 方法名, 参数 JSON, 回调 id) 调用模块，
 * 模块的回调以 onCallback(回调 id, data, error) 送回页面
 */
public class MDWebview extends WebView {
	private final Map<String, MDModule> modules = new HashMap<String, MDModule>();

	public MDWebview(Context context) {
		super(context);
		addJavascriptInterface(this, "md");
	}

	@JavascriptInterface
	public void call(String module, String method, String params, String callback) {
		try {
			MDModule instance = modules.get(module);
			if (instance == null) {
				String className = MDModlueUtil.getConfig(getContext()).getJSONObject("modules").getString(module);
				instance = (MDModule) Class.forName(className)
						.getConstructor(Context.class, MDWebview.class).newInstance(getContext(), this);
				modules.put(module, instance);
			}
			// Only public methods taking exactly (String, String) are found; config, lookup or
			// invocation failures are printed and the page gets no callback.
			instance.getClass().getMethod(method, String.class, String.class).invoke(instance, params, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendCallback(final CallbackInfo callbackInfo) {
		post(new Runnable() {
			@Override
			public void run() {
				// Posted because evaluateJavascript belongs on the UI thread; only the id is
				// quoted, so id cb1, data {"installed":true}, error null gives
				// onCallback("cb1",{"installed":true},null).
				evaluateJavascript(String.format("onCallback(%s,%s,%s)", JSONObject.quote(callbackInfo.callbackId),
						callbackInfo.data, callbackInfo.error), null);
			}
		});
	}
}
