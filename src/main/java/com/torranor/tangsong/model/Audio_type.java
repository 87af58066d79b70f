/*
 * Holds one audio category as an id and a display name; Adapter_ListView_audiotype shows only the
 * name in each row.
 */
package com.torranor.tangsong.model;

public class Audio_type {
	private int audio_type_id;
	private String type_name;
	/**
	 * Leaves the id at 0 and the name null until the setters are called.
	 */
	public Audio_type(){}
	public Audio_type(int audio_type_id,String type_name){
		this.audio_type_id=audio_type_id;
		this.type_name=type_name;
	}
	public int getAudio_type_id() {
		return audio_type_id;
	}
	public void setAudio_type_id(int audio_type_id) {
		this.audio_type_id = audio_type_id;
	}
	public String getType_name() {
		return type_name;
	}
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}
	
	
}
