/*
 * Parses one message reply in its constructor. id and threadId come from the top level. From
 * payload, the headers array becomes a name-to-value map and the parts array becomes Parts
 * objects, each of which reads its own fields and takes the attachment id from its body.
 * PartsAttachment pairs a Parts with from, subject and date and offers only getters.
 */
package com.quavavan.mobi.objects;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One whole mail message reply: its ids, its headers by name and its parts, flat.
 */
public class MessagesDetail {

	public static final String KEY_ID = "id";
	public static final String KEY_THREAD_ID = "threadId";
	public static final String KEY_PAYLOAD = "payload";
	public static final String KEY_HEADERS = "headers";
	public static final String KEY_PARTS = "parts";

	private String id,
	 threadId;

	/**
	 * Created here, so both are empty, never null, when payload or its arrays are absent. Headers
	 * are keyed by name, so a repeated header name keeps only its last value.
	 */
	private Map<String, String> headersList = new HashMap<String, String>();
	private List<Parts> partsList = new ArrayList<Parts>();

	public MessagesDetail(JSONObject o){
		try {
			setId(o.optString(KEY_ID));
			setThreadId(o.optString(KEY_THREAD_ID));
			// A missing payload leaves both collections empty, while id and threadId are still
			// read.
			JSONObject payload = o.optJSONObject(KEY_PAYLOAD);
			if (payload != null) {
				JSONArray headers = payload.optJSONArray(KEY_HEADERS);
				// The null test in the loop condition skips the loop when the headers array is
				// absent.
				for (int i = 0; headers != null && i < headers.length(); i++) {
					JSONObject header = headers.getJSONObject(i);
					headersList.put(header.optString("name"), header.optString("value"));
				}
				JSONArray parts = payload.optJSONArray(KEY_PARTS);
				for (int i = 0; parts != null && i < parts.length(); i++) {
					// getJSONObject throws if an element is not an object. The catch below then
					// ends parsing, keeping the headers and the parts added before it.
					partsList.add(new Parts(parts.getJSONObject(i)));
				}
			}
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
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public Map<String, String> getHeadersList() {
		return headersList;
	}
	public List<Parts> getPartsList() {
		return partsList;
	}

	/**
	 * One part of a message: its MIME type, part id, file name and attachment id.
	 */
	public static class Parts {

		private String mimeType,
		 partId,
		 fileName,
		 attachmentId;

		public Parts(JSONObject o){
			try {
				mimeType = o.optString("mimeType");
				partId = o.optString("partId");
				// The JSON key is filename in lower case, unlike the field name.
				fileName = o.optString("filename");
				JSONObject body = o.optJSONObject("body");
				// A part with no body gets an empty attachment id rather than null.
				attachmentId = body == null ? "" : body.optString("attachmentId");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getMimeType() {
			return mimeType;
		}
		public String getPartId() {
			return partId;
		}
		public String getFileName() {
			return fileName;
		}
		public String getAttachmentId() {
			return attachmentId;
		}
	}

	/**
	 * One attachment with the headers of its message.
	 */
	public static class PartsAttachment {

		/**
		 * All four stay null, since the class has only getters and the default constructor.
		 */
		private Parts parts;
		private String from,
		 subject,
		 date;

		public Parts getParts() {
			return parts;
		}
		public String getFrom() {
			return from;
		}
		public String getSubject() {
			return subject;
		}
		public String getDate() {
			return date;
		}
	}
}
