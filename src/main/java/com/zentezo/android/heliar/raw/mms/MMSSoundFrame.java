/*
 * Holds one audio part of an MMS as raw bytes, filled by createSound.
 */
package com.zentezo.android.heliar.raw.mms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MMS声音帧
 * <p>
 * 代表MMS中声音的部分，保存声音的原始字节。
 */
public class MMSSoundFrame extends MMSFrame {
	private byte[] soundContent;

	/**
	 * 从数据流中读取声音内容
	 * 
	 * @param in
	 * @throws IOException
	 */
	public void createSound(InputStream in) throws IOException {
		// Reads the stream to its end in chunks of up to 4096 bytes and leaves the stream open for
		// the caller. An empty stream gives a zero-length array, and getSoundContent returns null
		// before any call.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		soundContent = bos.toByteArray();
	}

	public byte[] getSoundContent() {
		return soundContent;
	}
}
