package com.quavavan.mobi.objects;

/**
 * One tag of a drawer with the number of files that carry it.
 */
public class TagsList {

	private String tag,
	 count;

	public TagsList(){

	}

	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
}
