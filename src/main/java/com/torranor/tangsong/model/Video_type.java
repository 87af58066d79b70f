package com.torranor.tangsong.model;

/**
 * Id and display name of one video category; Adapter_ListView_videotype shows only type_name in
 * each row.
 */
public class Video_type {
	private int video_type_id;
	private String type_name;
	public int getVideo_type_id() {
		return video_type_id;
	}
	public void setVideo_type_id(int video_type_id) {
		this.video_type_id = video_type_id;
	}
	public String getType_name() {
		return type_name;
	}
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}
}
