/*
 * Holds the text of one text part of an MMS message.
 */
package com.zentezo.android.heliar.raw.mms;

/**
 * MMS文本帧
 * <p>
 * 代表MMS中文本的部分。
 */
public class MMSTextFrame extends MMSFrame {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
