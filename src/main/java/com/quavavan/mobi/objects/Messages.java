package com.quavavan.mobi.objects;

import org.json.JSONObject;

/**
 * One item of a mail list reply: only the message id is read.
 */
public class Messages {

	public static final String KEY_ID = "id";

	private String id;

	public Messages(JSONObject o){
		try {
			setId(o.optString(KEY_ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
