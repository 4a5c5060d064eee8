/*
 * Receives WeChat's response intent, passes it to MDWeiXin.handleIntent and finishes at once,
 * leaving no screen open.
 */
package com.pelronor.hybird.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.pelronor.hybird.module.wx.MDWeiXin;

/**
 * 微信回应授权和分享时启动的页面：把回应交给 MDWeiXin，送回发出请求的页面
 */
public class WXEntryActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MDWeiXin.handleIntent(getIntent());
		finish();
	}
}
