/*
 * Holds one text category as an id and a name, with the same shape as Audio_type.
 */
package com.torranor.tangsong.model;

public class Text_type {
	private int text_type_id;
	private String type_name;
	/**
	 * The no-arg form leaves the id at 0 and the name null.
	 */
	public Text_type(){}
	public Text_type(int text_type_id,String type_name){
		this.text_type_id=text_type_id;
		this.type_name=type_name;
	}
	public int getText_type_id() {
		return text_type_id;
	}
	public void setText_type_id(int text_type_id) {
		this.text_type_id = text_type_id;
	}
	public String getType_name() {
		return type_name;
	}
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}

	
}
