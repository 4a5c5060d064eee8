/*
 * Starts the hybrid app: shows a full-screen MDWebview, whose constructor registers the md bridge,
 * enables JavaScript so pages can use it, and loads the bundled index.html.
 */
package com.pelronor.hybird.md.engine;

import android.app.Activity;
import android.os.Bundle;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * 启动页：打开引擎的 webview，加载 assets 里应用的页面
 */
public class MDActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MDWebview webview = new MDWebview(this);
		webview.getSettings().setJavaScriptEnabled(true);
		setContentView(webview);
		webview.loadUrl("file:///android_asset/index.html");
	}
}
