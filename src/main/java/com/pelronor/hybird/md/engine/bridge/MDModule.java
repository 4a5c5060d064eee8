/*
 * Base for bridge modules: MDWebview creates each subclass reflectively through this (Context,
 * MDWebview) constructor, and a module's results reach its page through excuteCallback.
 */
package com.pelronor.hybird.md.engine.bridge;

import android.content.Context;

import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 所有模块的基类：页面通过 MDWebview 的 JS 接口调用模块的 (params, callback) 方法
 */
public abstract class MDModule {
	protected Context mContext;
	protected MDWebview mWebview;

	public MDModule(Context context, MDWebview webview) {
		mContext = context;
		mWebview = webview;
	}

	/**
	 * 把回调交给模块所在的 webview，由它送回页面
	 */
	public void excuteCallback(CallbackInfo callbackInfo) {
		mWebview.sendCallback(callbackInfo);
	}
}
