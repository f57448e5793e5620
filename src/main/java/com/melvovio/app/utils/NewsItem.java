/*
 * Holds one news entry's title, subtitle, URL, date and image URL, set by the constructor; only
 * the date can change afterwards.
 */
package com.melvovio.app.utils;

public class NewsItem {

	private String title;
	private String subtitle;

	private String url;
	private String date;
	private String imageUrl;

	/**
	 * Argument order is title, url, subtitle, which differs from the field order.
	 */
	public NewsItem(String title, String url, String subtitle, String date, String image) {
		this.title = title;
		this.url = url;

		this.subtitle = subtitle;
		this.date = date;
		this.imageUrl = image;

	}

	public String getDate() {
		return date;
	}
	public String getSubtitle() { return subtitle; }

	public String getUrl(){ return url; }

	public String getImageUrl(){ return imageUrl;}

	public String getTitle(){ return title; }

	public void setDate(String date) {
		this.date = date;
	}

}
