/*
 * Plain holder of a message's id, title and creation text, filled through setters;
 * Adapter_ListView_msg shows the title and created.
 */
package com.torranor.tangsong.model;

/**
 * One message of the list in User_msgActivity (not android.os.Message).
 */
public class Message {
	private int message_id;
	private String title;
	/**
	 * Kept as text and shown unchanged, so its format is whatever the source supplies.
	 */
	private String created;
	public int getMessage_id() {
		return message_id;
	}
	public void setMessage_id(int message_id) {
		this.message_id = message_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
}
