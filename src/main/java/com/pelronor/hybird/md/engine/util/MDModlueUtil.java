/*
 * Helpers that modules use to read the bundled config.json and to turn page paths into file paths
 * or streams.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class MDModlueUtil {
	/** 应用的配置文件，随 assets 发布：模块名对应的类和第三方服务的配置 */
	public static final String CONFIG = "config.json";

	public static JSONObject getConfig(Context context) throws IOException, JSONException {
		InputStream is = context.getAssets().open(CONFIG);
		try {
			// The \A delimiter makes Scanner return the whole stream as one token; an empty file
			// throws NoSuchElementException instead.
			return new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
		} finally {
			is.close();
		}
	}

	/**
	 * 第三方服务（如 "weiXin"）的配置，JSON 文本；没有配置时返回 null
	 */
	public static String getThirdConfigInfo(String name, Context context) {
		try {
			// A missing thirdConfig object throws JSONException, which is caught below, so it
			// gives null just like a missing name.
			JSONObject obj = getConfig(context).getJSONObject("thirdConfig").optJSONObject(name);
			return obj == null ? null : obj.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 页面给出的路径对应的文件路径：fs:// 为应用的文件目录，wgt:// 为 widget 目录，其余按文件路径处理
	 */
	public static String getRealFilePath(String path, Context context) {
		if (path.startsWith("fs://")) {
			return new File(context.getFilesDir(), path.substring(5)).getPath();
		} else if (path.startsWith("wgt://")) {
			return new File(context.getDir("wgt", Context.MODE_PRIVATE), path.substring(6)).getPath();
		}
		return path;
	}

	/**
	 * 打开页面给出的本地路径，打不开时返回 null
	 */
	public static InputStream getPathStream(String path, Context context) {
		try {
			// A missing or unreadable file gives FileNotFoundException, hence null; a returned
			// stream must be closed by the caller.
			return new FileInputStream(getRealFilePath(path, context));
		} catch (IOException e) {
			return null;
		}
	}
}
