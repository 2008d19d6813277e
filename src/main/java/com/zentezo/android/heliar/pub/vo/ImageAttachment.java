package com.zentezo.android.heliar.pub.vo;

import android.graphics.Bitmap;

/**
 * An image attachment (JPEG or GIF), holding the decoded Bitmap until it is written to a file.
 */
public class ImageAttachment extends PubAttachment {

	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
