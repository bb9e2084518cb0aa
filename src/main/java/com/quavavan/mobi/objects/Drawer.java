/*
 * Models a drawer record as plain string fields, filled either by setters or from a JSONObject in
 * one of three key layouts chosen by the webType constants. toString writes the fields back as
 * JSON under the KEY_* names, which are the same names the NORMAL_WEB branch reads, so its output
 * can be parsed again with NORMAL_WEB. RoleComparator orders drawers by role and needs every
 * drawer it compares to have a non-null role.
 */
package com.quavavan.mobi.objects;

import java.util.Comparator;

import org.json.JSONObject;

public class Drawer {


	/**
	 * Selectors for the JSON constructor: SYNC_WEB reads the drawer_-prefixed SYNC_KEY_* names,
	 * CREATE_WEB reads KEY_* plus the CREATED_KEY_* names, and NORMAL_WEB reads the KEY_* names;
	 * any other value sets no field.
	 */
	public static final int SYNC_WEB = 1;
	public static final int NORMAL_WEB = 2;
    public static final int CREATE_WEB = 3;


	public static final String TABLE_NAME = "tbl_drawer";
	public static final String SYNC_KEY_ID = "drawer_id";
	public static final String SYNC_KEY_NAME = "drawer_name";
	public static final String SYNC_KEY_EMAIL = "drawer_email";
	public static final String SYNC_KEY_PHOTO = "drawer_photo";
	public static final String SYNC_KEY_CABINET = "cabinet_id";
	public static final String SYNC_KEY_CREATEDDATE = "drawer_createddate";
	public static final String SYNC_KEY_UPDATEDDATE = "drawer_updateddate";
	public static final String SYNC_KEY_ROLE = "drawer_role";

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
    /**
     * Only the CREATE_WEB branch reads this key and CREATED_KEY_EMAIL, in place of KEY_PHOTO and
     * KEY_EMAIL.
     */
    public static final String CREATED_KEY_PHOTO = "photoLink";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_CABINET = "cabinet_id";
	public static final String KEY_CREATEDDATE = "drawer_createddate";
	public static final String KEY_UPDATEDDATE = "drawer_updateddate";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_ROLE = "role";
    public static final  String  CREATED_KEY_EMAIL = "emailAddress";


    /**
     * All fields stay null until set; the default and two-argument constructors leave most or all
     * of them null, which matters for RoleComparator and for what toString emits.
     */
    private String 	id,
	 name,
	 email,
	 photo,
	 cabinetId,
	 userId,
	 role,
	 createdDate,
	 updatedDate;

	public Drawer(){

	}
	
	public Drawer(String id, String name){
		
		this.id = id;
		this.name = name;
		
	}
	
	public Drawer(JSONObject o, int webType){

        // optString returns an empty string for a missing key, so a recognized webType leaves
        // every field it reads non-null; for example, a payload without drawer_role gives role "".
        // If o is null, the first call throws, the catch prints the trace, and the fields stay
        // null.
        if(webType == SYNC_WEB) {
            try {
                setId(o.optString(SYNC_KEY_ID));
                setName(o.optString(SYNC_KEY_NAME));
                setEmail(o.optString(SYNC_KEY_EMAIL));
                setPhoto(o.optString(SYNC_KEY_PHOTO).replaceAll("\\/", "/"));
                setCabinetId(o.optString(SYNC_KEY_CABINET));
                setCreatedDate(o.optString(SYNC_KEY_CREATEDDATE));
                setUpdatedDate(o.optString(SYNC_KEY_UPDATEDDATE));
                setUserId(o.optString(KEY_USER_ID));
                setRole(o.optString(SYNC_KEY_ROLE));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }  else if(webType == CREATE_WEB) {
            try {
                setId(o.optString(KEY_ID));
                setName(o.optString(KEY_NAME));
                setEmail(o.optString(CREATED_KEY_EMAIL));
                setPhoto(o.optString(CREATED_KEY_PHOTO).replaceAll("\\/", "/"));
                setUserId(o.optString(KEY_USER_ID));
                setRole(o.optString(KEY_ROLE));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(webType == NORMAL_WEB) {
            try {
                setId(o.optString(KEY_ID));
                setName(o.optString(KEY_NAME));
                setEmail(o.optString(KEY_EMAIL));
                setPhoto(o.optString(KEY_PHOTO).replaceAll("\\/", "/"));
                setCabinetId(o.optString(KEY_CABINET));
                setCreatedDate(o.optString(KEY_CREATEDDATE));
                setUpdatedDate(o.optString(KEY_UPDATEDDATE));
                setUserId(o.optString(KEY_USER_ID));
                setRole(o.optString(KEY_ROLE));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	/**
	 * org.json's put drops the key when the value is null, so fields never set are absent from the
	 * output, and parsing that output with NORMAL_WEB turns them into empty strings.
	 */
	@Override
	public String toString() {

		JSONObject o = new JSONObject();
		
		try{
			o.put(KEY_ID, getId());
			o.put(KEY_NAME, getName());
			o.put(KEY_EMAIL, getEmail());
			o.put(KEY_PHOTO, getPhoto());
			o.put(KEY_CABINET, getCabinetId());
			o.put(KEY_CREATEDDATE, getCreatedDate());
			o.put(KEY_UPDATEDDATE, getUpdatedDate());
			o.put(KEY_USER_ID, getUserId());
			o.put(KEY_ROLE, getRole());

		}catch(Exception e){
			e.printStackTrace();
		}
		
		return o.toString();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String drawerId) {
		this.id = drawerId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getCabinetId() {
		return cabinetId;
	}
	public void setCabinetId(String cabinetId) {
		this.cabinetId = cabinetId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getUpdatedDate() {
		return updatedDate;
	}
	public void setUpdatedDate(String updatedDate) {
		this.updatedDate = updatedDate;
	}
	
	/**
	 * This sorts by role in ascending order and case-insensitively by upper-casing.
	 * Both drawers need a non-null role or toUpperCase throws. Drawers built with the two-argument
	 * constructor have no role.
	 */
	public static Comparator<Drawer> RoleComparator = new Comparator<Drawer>() {

		// Example: roles "admin" and "Member" become "ADMIN" and "MEMBER", so the result is
		// negative and the admin drawer comes first. An empty role, as a JSON-built drawer gets
		// when the key is missing, sorts before any other.
		public int compare(Drawer s1, Drawer s2) {
		   String role1 = s1.getRole().toUpperCase();
		   String role2 = s2.getRole().toUpperCase();

		   //ascending order
		   return role1.compareTo(role2);
	    }
	
	};
	
}
