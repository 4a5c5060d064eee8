package com.pelronor.hybird.module.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.pelronor.hybird.md.engine.MDActivity;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MDWeiXinTest {
	private MDWebview webview;

	@Before
	public void startApp() {
		MDActivity activity = Robolectric.buildActivity(MDActivity.class).setup().get();
		webview = (MDWebview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** 页面调用模块的方法，返回送回页面的回调 */
	private String call(String method, String params) {
		MDWebview bridge = (MDWebview) shadowOf(webview).getJavascriptInterface("md");
		bridge.call("weiXin", method, params, "cb1");
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webview).getLastEvaluatedJavascript();
	}

	@Test
	public void startShowsThePageWithTheBridge() {
		assertEquals("file:///android_asset/index.html", shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		assertNotNull(shadowOf(webview).getJavascriptInterface("md"));
	}

	@Test
	public void isInstalledWithoutWeChat() {
		assertEquals("onCallback(\"cb1\",{\"installed\":false},{})", call("isInstalled", "{}"));
	}
}
