/*
 * Holds a tag's key and value together with file, cabinet, drawer and user ids as strings. It is
 * filled from a JSONObject in one of two key layouts and written back by toString as JSON under
 * the KEY_* names, the same names the NORMAL_WEB branch reads.
 */
package com.quavavan.mobi.objects;

import org.json.JSONObject;

public class Tags {

	public static final int SYNC_WEB = 1;
	public static final int NORMAL_WEB = 2;

	public static final String TABLE_NAME = "tbl_tags";
	public static final String SYNC_KEY_FILE_ID = "file_id";
	public static final String SYNC_KEY_KEY = "tag_id";
	public static final String SYNC_KEY_VALUE = "tag_value";

	public static final String KEY_FILE_ID = "fileId";
	public static final String KEY_KEY = "key";
	public static final String KEY_VALUE = "value";
	public static final String KEY_CABINET = "cabinetId";
	public static final String KEY_DRAWER = "drawerId";
	public static final String KEY_USER_ID = "userId";
	
	private String key,
				 value,
				 fileId,
				 cabinetId,
				 drawerId,
				 userId;
	
	public Tags (){
		
	}
	public Tags (JSONObject o,int syncType){
	    // Missing keys read as empty strings through optString; a null o is caught here and leaves
	    // every field null.
	    if(syncType==NORMAL_WEB) {
            try {
                setKey(o.optString(KEY_KEY));
                setValue(o.optString(KEY_VALUE));
                setFileId(o.optString(KEY_FILE_ID));
                setCabinetId(o.optString(KEY_CABINET));
                setDrawerId(o.optString(KEY_DRAWER));
                setUserId(o.optString(KEY_USER_ID));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

	    else if(syncType==SYNC_WEB) {

            setKey(o.optString(SYNC_KEY_KEY));
            setValue(o.optString(SYNC_KEY_VALUE));
            setFileId(o.optString(SYNC_KEY_FILE_ID));
            setCabinetId(o.optString(KEY_CABINET));
            setDrawerId(o.optString(KEY_DRAWER));
            setUserId(o.optString(KEY_USER_ID));
        }

	}
	
	/**
	 * Null fields are left out of the output because org.json's put removes a key given a null
	 * value. Any syncType other than the two constants leaves all six fields null, so the output
	 * is "{}".
	 */
	public String toString(){
		JSONObject o = new JSONObject();
		try{
			o.put(KEY_KEY, getKey());
			o.put(KEY_VALUE, getValue());
			o.put(KEY_FILE_ID, getFileId());
			o.put(KEY_CABINET, getCabinetId());
			o.put(KEY_DRAWER, getDrawerId());
			o.put(KEY_USER_ID, getUserId());
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return o.toString();
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getCabinetId() {
		return cabinetId;
	}
	public void setCabinetId(String cabinetId) {
		this.cabinetId = cabinetId;
	}
	public String getDrawerId() {
		return drawerId;
	}
	public void setDrawerId(String drawerId) {
		this.drawerId = drawerId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	
	
}
