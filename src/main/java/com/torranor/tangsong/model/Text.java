/*
 * Carries one text item for the book and text list adapters, which load init_pic as an image URI
 * and show text_name and time unchanged.
 */
package com.torranor.tangsong.model;

public class Text {
	private int text_id;
	private String text_name;
	private String init_pic;
	private String time;
	/**
	 * Leaves text_id at 0 and every string null until the setters are called.
	 */
	public Text(){}
	public Text(int text_id, String text_name, String init_pic, String time) {
		this.text_id = text_id;
		this.text_name = text_name;
		this.init_pic = init_pic;
		this.time = time;
	}
	public int getText_id() {
		return text_id;
	}
	public void setText_id(int text_id) {
		this.text_id = text_id;
	}
	public String getText_name() {
		return text_name;
	}
	public void setText_name(String text_name) {
		this.text_name = text_name;
	}
	public String getInit_pic() {
		return init_pic;
	}
	public void setInit_pic(String init_pic) {
		this.init_pic = init_pic;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
