/*
 * Attachment variant that keeps raw sound bytes in memory alongside the inherited metadata.
 */
package com.zentezo.android.heliar.pub.vo;

public class SoundAttachment extends PubAttachment {

	private byte[] soundContent;

	public byte[] getSoundContent() {
		return soundContent;
	}

	public void setSoundContent(byte[] soundContent) {
		this.soundContent = soundContent;
	}
}
