/*
 * Receives the JSON object parsed from an upload response body.
 */
package com.ralrito.crm.util;

import org.json.JSONObject;

public interface UploadPictureListener {
	void callBack(JSONObject json);
}
