/*
 * Holds the decoded bitmap of an MMS image part; createBitmap must run before getImage, which
 * otherwise returns null.
 */
package com.zentezo.android.heliar.raw.mms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MMS图片帧
 * <p>
 * 代表MMS中图片的部分。
 */
public class MMSImageFrame extends MMSFrame {
	private Bitmap bitmap;

	/**
	 * 从数据流中创建Bitmap对象
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void createBitmap(InputStream in) throws IOException {
		Log.d("Heliar-Log", "MMSImageFrame#createBitmap#in:" + in);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i;
		// Reads one byte at a time to end of stream, buffering the whole image in memory, then
		// decodes; decodeByteArray yields null if the bytes are not an image it can decode.
		while ((i = in.read()) != -1) {
			bos.write(i);
		}
		byte[] b = bos.toByteArray();
		bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * 获取图片
	 * 
	 * @return
	 */
	public Bitmap getImage() {
		return bitmap;
	}
}
