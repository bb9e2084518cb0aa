/*
 * Carries one mail attachment's ids, headers, file name and owner as plain fields with getters and
 * setters, plus an int status. It implements Serializable so it can be written whole, which means
 * every field type must stay serializable. All fields here are Strings or an int.
 */
package com.quavavan.mobi.objects;

import java.io.Serializable;

/**
 * One PDF attachment found in the user's mail. It travels between screens as an intent extra.
 * Status 0 is listed, 1 removed by the user, 2 filed.
 */
public class FJMail implements Serializable {

	/**
	 * Each string starts null. The only constructor sets nothing, so every value comes from the
	 * setters.
	 */
	private String partId,
	 messageId,
	 threadId,
	 subject,
	 to,
	 from,
	 date,
	 fileName,
	 attachmentId,
	 userId;

	/**
	 * Starts at 0, the listed state in the class comment, for each new object.
	 */
	private int status;

	public FJMail(){

	}

	public String getPartId() {
		return partId;
	}
	public void setPartId(String partId) {
		this.partId = partId;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
