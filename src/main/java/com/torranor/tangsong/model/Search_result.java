package com.torranor.tangsong.model;

/**
 * One api_search match: id of the video, audio or text, its name, and TYPE, which names its kind.
 */
public class Search_result {
	private int id;
	private String name;
	private String type;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
