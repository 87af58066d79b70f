/*
 * Plain holder of one shop item's fields, filled through setters; Adapter_GridView_market reads
 * the picture, the name and both prices to draw a grid cell.
 */
package com.torranor.tangsong.model;

/**
 * One shop item for Adapter_GridView_market; url is the page User_itemdetail shows.
 */
public class Item {
	private int item_id;
	private String item_name;
	private String init_pic;
	/**
	 * Kept as a whole number that the market grid divides by 100.0 only when it builds the text.
	 * Storing it as a long keeps floating-point rounding out of the stored value.
	 */
	private long price;
	private long sale_price;
	private String url;
	public void setItem_id(int item_id) {
		this.item_id = item_id;
	}
	public String getItem_name() {
		return item_name;
	}
	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}
	public String getInit_pic() {
		return init_pic;
	}
	public void setInit_pic(String init_pic) {
		this.init_pic = init_pic;
	}
	public long getPrice() {
		return price;
	}
	public void setPrice(long price) {
		this.price = price;
	}
	public long getSale_price() {
		return sale_price;
	}
	public void setSale_price(long sale_price) {
		this.sale_price = sale_price;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
