package com.zentezo.android.heliar.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Image util class(used for managing the change of the pub list item)
 * 
 *
 */
public class ImageUtils {
	public static final int LIST_PUB_IMAGE_HEIGHT = 75;
	public static final int LIST_PUB_IMAGE_WIDTH = 75;
	
	
	/**
	 * resize the pub list image drawable
	 * 
	 * @param bm
	 * @return
	 */
	public static BitmapDrawable resizePubListIcon(Bitmap bm) {
	    // recreate the new Bitmap
	    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm,LIST_PUB_IMAGE_WIDTH,LIST_PUB_IMAGE_HEIGHT,false);

	    // make a Drawable from Bitmap to allow to set the BitMap
	    // to the ImageView, ImageButton or what ever
	    return new BitmapDrawable(resizedBitmap);
	}
}
