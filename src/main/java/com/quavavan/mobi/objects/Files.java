/*
 * Models a file entry as string fields plus a download flag, filled from a JSONObject under either
 * the snake_case file_ names (SYNC_WEB) or the short KEY_* names (NORMAL_WEB). Both paths turn the
 * HTML description into plain text through Html.fromHtml. toString emits JSON under the KEY_*
 * names for every field the NORMAL_WEB branch reads except mime type. drawerName, imageFile and
 * allowDownload are set only through setters and are never serialized.
 */
package com.quavavan.mobi.objects;

import android.text.Html;

import org.json.JSONObject;

public class Files {

	public static final int SYNC_WEB = 1;
	public static final int NORMAL_WEB = 2;

	public static final String TABLE_NAME = "tbl_files";
	public static final String SYNC_KEY_ID = "file_id";
	public static final String SYNC_KEY_CABINET = "cabinet_id";
	public static final String SYNC_KEY_TITLE = "file_title";
	public static final String SYNC_KEY_DESCRIPTION = "file_description";
	public static final String SYNC_KEY_THUMBNAIL = "file_thumbnail";
	public static final String SYNC_KEY_DOWNLOAD_LINK = "file_link";
	public static final String SYNC_KEY_CREATED_DATE = "file_createddate";
	public static final String SYNC_KEY_UPDATED_DATE = "file_updateddate";
	public static final String SYNC_KEY_DRAWER = "drawer_id";

	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_DOWNLOAD_LINK = "downloadlink";
	public static final String KEY_CREATED_DATE = "createddate";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_CABINET = "cabinetId";
	public static final String KEY_DRAWER = "drawerId";
	public static final String KEY_MIME_TYPE = "mime_type";
	public static final String KEY_STATUS = "status";
	public static final String KEY_ALLOW_DOWNLOAD = "allowDownload";
	public static final String KEY_IMAGE_DATA = "imageData";
	public static final String KEY_IMAGE_FILE = "imageFile";
	public static final String KEY_FILE_ID = "fileid";

	// Download Status
	public static final int DOWNLOAD_NOT_FOUND = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_ALLOW = 0;

	// File Type Status
	public static final String MIME_TYPE_PNG = "image/png";
	public static final String MIME_TYPE_PDF = "application/pdf";
	
	private String id,
			 title,
			 thumbnail,
			 downloadLink,
			 createdDate,
			 cabinetId,
			 status,
			drawerName,
			drawerId,
			imageFile,
			mime_type,
			userId;

	/**
	 * Starts as an empty string, so getDescription returns "" rather than null for an instance
	 * built with the no-argument constructor or with an unknown syncType.
	 */
	private String description = "";
	private int allowDownload = Files.DOWNLOAD_ALLOW;
	
	public Files (){
		
	}
	
	public Files (JSONObject o, int syncType){

        // optString yields an empty string for missing keys, so each field read here ends up
        // non-null. If o is null, the first call throws, the catch prints it, and every field
        // except description and allowDownload stays null.
        if (syncType == NORMAL_WEB) {
            try {
                setId(o.optString(KEY_ID));
                setTitle(o.optString(KEY_TITLE));
                // Html.fromHtml parses the stored HTML and toString keeps only its text; for
                // example, "<b>Q1</b> &amp; Q2" becomes "Q1 & Q2". A missing key yields an empty
                // string.
                setDescription(Html.fromHtml(o.optString(KEY_DESCRIPTION)).toString());
                setThumbnail(o.optString(KEY_THUMBNAIL));
                setDownloadLink(o.optString(KEY_DOWNLOAD_LINK));
                setCreatedDate(o.optString(KEY_CREATED_DATE));
                setCabinetId(o.optString(KEY_CABINET));
                setDrawerId(o.optString(KEY_DRAWER));
                setUserId(o.optString(KEY_USER_ID));
                setMimeType(o.optString(KEY_MIME_TYPE));
                setStatus(o.optString(KEY_STATUS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (syncType == SYNC_WEB) {
            try {
                setId(o.optString(SYNC_KEY_ID));
                setTitle(o.optString(SYNC_KEY_TITLE));
                setDescription(Html.fromHtml(o.optString(SYNC_KEY_DESCRIPTION)).toString());
                setThumbnail(o.optString(SYNC_KEY_THUMBNAIL));
                setDownloadLink(o.optString(SYNC_KEY_DOWNLOAD_LINK));
                setCreatedDate(o.optString(SYNC_KEY_CREATED_DATE));
                setCreatedDate(o.optString(SYNC_KEY_CREATED_DATE));
                setCabinetId(o.optString(SYNC_KEY_CABINET));
                setDrawerId(o.optString(SYNC_KEY_DRAWER));
                setMimeType(o.optString(KEY_MIME_TYPE));
                setUserId(o.optString(KEY_USER_ID));
                setStatus(o.optString(KEY_STATUS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		
	}
	/**
	 * Writes id, title, description, thumbnail, download link, created date, cabinet, drawer, user
	 * and status; org.json's put omits any key whose value is null.
	 */
	public String toString(){
		JSONObject o = new JSONObject();
		try{
			o.put(KEY_ID, getId());
			o.put(KEY_TITLE, getTitle());
			o.put(KEY_DESCRIPTION, getDescription());
			o.put(KEY_THUMBNAIL, getThumbnail());
			o.put(KEY_DOWNLOAD_LINK, getDownloadLink());
			o.put(KEY_CREATED_DATE, getCreatedDate());
			o.put(KEY_CABINET, getCabinetId());
			o.put(KEY_DRAWER, getDrawerId());
			o.put(KEY_USER_ID, getUserId());
			o.put(KEY_STATUS,getStatus());
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return o.toString();
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public String getThumbnail() {
		return thumbnail;
	}
	
	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
	public String getDownloadLink() {
		return downloadLink;
	}
	
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public String getCreatedDate() {
		return createdDate;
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
	public String getDrawerName() {
		return drawerName;
	}
	public void setDrawerName(String drawerName) {
		this.drawerName = drawerName;
	}
	public String getImageFile() {
		return imageFile;
	}
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}
	
	/**
	 * Read from mime_type by both JSON branches but not written by toString, so a Files rebuilt
	 * from toString output with NORMAL_WEB gets an empty mime type.
	 */
	public String getMimeType() {
		return mime_type;
	}
	public void setMimeType(String mime_type) {
		this.mime_type = mime_type;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Returns the value last passed to setAllowDownload, or DOWNLOAD_ALLOW if it was never called.
	 */
	public int getAllowDownload() {
		return allowDownload;
	}
	public void setAllowDownload(int allowDownload) {
		this.allowDownload = allowDownload;
	}
	
}
