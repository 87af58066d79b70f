/*
 * Holds one comment's fields, filled through setters and read by the comment list. comment_id and
 * user_id have setters but no getters, so only name, gender, content, time and avatar can be read
 * back.
 */
package com.torranor.tangsong.model;

/**
 * One comment as Adapter_ListView_Comment shows it; avatar is an image URI or the text "null".
 */
public class Comment {
	/**
	 * Set from outside but never read within this class.
	 */
	private int comment_id;
	private String user_id;
	private String user_name;
	private String gender;
	private String content;
	private String created;
	private String avatar;
	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}
	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
}
