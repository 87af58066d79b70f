/*
 * Carries one audio item for list and grid rows: the adapters load init_pic through ImageLoader as
 * an image URI and show audio_name and time as plain text.
 */
package com.torranor.tangsong.model;

public class MyAudio {
	private int audio_id;
	private String audio_name;
	private String init_pic;
	/**
	 * Kept as a string and shown as given; nothing here parses or formats it.
	 */
	private String time;
	public MyAudio(){}
	public MyAudio(int audio_id, String audio_name, String init_pic, String time) {
		this.audio_id = audio_id;
		this.audio_name = audio_name;
		this.init_pic = init_pic;
		this.time = time;
	}
	public int getAudio_id() {
		return audio_id;
	}
	public void setAudio_id(int audio_id) {
		this.audio_id = audio_id;
	}
	public String getAudio_name() {
		return audio_name;
	}
	public void setAudio_name(String audio_name) {
		this.audio_name = audio_name;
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
