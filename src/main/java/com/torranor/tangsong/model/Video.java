package com.torranor.tangsong.model;

/**
 * One video entry for the adapters and the local DB. init_pic is passed to ImageLoader as an
 * image URI and time is shown as text unchanged.
 */
public class Video {
	private int video_id;
	private String video_name;
	private String init_pic;
	private String time;
	public int getVideo_id() {
		return video_id;
	}
	public void setVideo_id(int video_id) {
		this.video_id = video_id;
	}
	public String getVideo_name() {
		return video_name;
	}
	public void setVideo_name(String video_name) {
		this.video_name = video_name;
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
