package com.zentezo.android.heliar.ui.widget;

/**
 * One entry of a FloatMenu: the id the click listener switches on and the title shown.
 */
public class FloatMenuItem {
	private int id;
	private String title;

	public FloatMenuItem(String title) {
		this.title = title;
	}

	public FloatMenuItem(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
