/*
 * Posts a local file as the multipart field imageFile to the upload endpoint, with imageName in
 * the query string. The reply is parsed as JSON and handed to the listener, and the server message
 * is toasted when its code is not 200.
 */
package com.ralrito.crm.util;

import android.content.Context;

import com.android.core.lib.util.ToastUtil;
import com.ralrito.crm.config.Config;
import com.ralrito.crm.http.CacheAsyncHttpClient;
import com.ralrito.crm.http.CacheAsyncHttpResponseHandler;
import com.ralrito.crm.http.CustomRequestParams;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class UploadPictureUtil {
	public static void uploadImage(final Context context,String imageName,String picPath,final UploadPictureListener uploadPictureListener) {
		CacheAsyncHttpClient client = new CacheAsyncHttpClient();
		RequestParams params = new CustomRequestParams();
		File myFile = new File(picPath);
		// If the file cannot be added, the error is printed and the request is still sent without
		// it.
		try {
			params.put("imageFile", myFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		client.postCache(Config.getUrlHost()+"/upload/headImg"+"?imageName="+imageName, params,
				new CacheAsyncHttpResponseHandler() {
					@Override
					public void onCustomSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						super.onCustomSuccess(statusCode, headers, responseBody);
						try {
							String result = new String(responseBody);

							LogUtil.d("login result:" + result);

							JSONObject json = new JSONObject(result);
							// The listener runs before code is checked, so it also receives error
							// replies; a body that is not valid JSON skips it.
							uploadPictureListener.callBack(json);

							LogUtil.d("a==ttva1=json" + json);

							long code = json.getLong("code");

							String message = json.getString("message");

							if (code != 200L) {
								ToastUtil.showToast(context, message);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, Config.COMMON_NO_CACHE);
	}
}
