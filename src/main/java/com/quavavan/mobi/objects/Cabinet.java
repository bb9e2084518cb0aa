/*
 * Maps one cabinet between JSON and Java fields. The JSON constructor reads nine string fields by
 * their KEY_ names, and toString writes the same nine keys into a new JSONObject; getters and
 * setters sit between the two. memberCount is reachable only through its setter, and neither the
 * JSON constructor nor toString touches it.
 */
package com.quavavan.mobi.objects;

import org.json.JSONObject;

/**
 * Plain holder for one cabinet row. The JSON constructor reads the sync and push key names, and
 * toString writes the same names.
 */
public class Cabinet {

	/**
	 * The KEY_ constants are the exact JSON names both the JSON constructor and toString use, so
	 * changing one changes both the read form and the written form.
	 */
	public static final String TABLE_NAME = "tbl_cabinet";
	public static final String KEY_ID = "cabinet_id";
	public static final String KEY_CABINET_USER_ID = "cabinet_user_id";
	public static final String KEY_TITLE = "cabinet_title";
	public static final String KEY_DESCRIPTION = "cabinet_description";
	public static final String KEY_STATUS = "cabinet_status";
	public static final String KEY_CREATEDDATE = "cabinet_createddate";
	public static final String KEY_UPDATEDDATE = "cabinet_updateddate";
	/**
	 * These two break the cabinet_ prefix of the others: incoming JSON must say user_email and
	 * userId exactly, or the field is read as an empty string.
	 */
	public static final String KEY_EMAIL = "user_email";
	public static final String KEY_USER_ID = "userId";

	/**
	 * Each string starts null. Only the JSON constructor makes them all non-null, so a Cabinet
	 * built with either other constructor can return null from its getters.
	 */
	private String id,
	 title,
	 email,
	 cabinetUserId,
	 description,
	 status,
	 createdDate,
	 modifiedDate,
	 userId;

	/**
	 * Defaults to 0 and is not part of the JSON form, so it is lost on a round trip through
	 * toString and the JSON constructor.
	 */
	private int memberCount;

	public Cabinet(){

	}

	/**
	 * Sets only id and title, and every other string stays null.
	 */
	public Cabinet(String id, String title){

		this.id = id;
		this.title = title;

	}

	/**
	 * optString returns "" for a missing key, so every field read here ends up non-null.
	 */
	public Cabinet(JSONObject o){
		try {
			// For input {"cabinet_id":"7","userId":"3"}, id becomes 7, userId becomes 3, and the
			// other seven fields become the empty string.
			setId(o.optString(KEY_ID));
			setTitle(o.optString(KEY_TITLE));
			setEmail(o.optString(KEY_EMAIL));
			setCabinetUserId(o.optString(KEY_CABINET_USER_ID));
			setDescription(o.optString(KEY_DESCRIPTION));
			setStatus(o.optString(KEY_STATUS));
			setCreatedDate(o.optString(KEY_CREATEDDATE));
			setModifiedDate(o.optString(KEY_UPDATEDDATE));
			setUserId(o.optString(KEY_USER_ID));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {

		// JSONObject.put with a null value drops the key, so a Cabinet from the two-argument
		// constructor writes only cabinet_id and cabinet_title.
		JSONObject o = new JSONObject();

		try{
			o.put(KEY_ID, getId());
			o.put(KEY_TITLE, getTitle());
			o.put(KEY_EMAIL, getEmail());
			o.put(KEY_CABINET_USER_ID, getCabinetUserId());
			o.put(KEY_DESCRIPTION, getDescription());
			o.put(KEY_STATUS, getStatus());
			o.put(KEY_CREATEDDATE, getCreatedDate());
			o.put(KEY_UPDATEDDATE, getModifiedDate());
			o.put(KEY_USER_ID, getUserId());
		}catch(Exception e){
			e.printStackTrace();
		}

		// Returns JSON text rather than a display label, so any view that shows a Cabinet through
		// toString shows JSON.
		return o.toString();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}
	public String getCabinetUserId() {
		return cabinetUserId;
	}
	public void setCabinetUserId(String cabinetUserId) {
		this.cabinetUserId = cabinetUserId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getModifiedDate() {
		return modifiedDate;
	}
	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
