/*
 * True for null or zero-length text, using Android's TextUtils.
 */
package com.pelronor.hybird.md.engine.util;

import android.text.TextUtils;

public class MDTextUtil {
	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text);
	}
}
