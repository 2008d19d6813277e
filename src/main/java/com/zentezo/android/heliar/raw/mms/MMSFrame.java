/*
 * Base for the parts of an MMS message. It adds a cid string and a content type to RawAttachment,
 * and subclasses hold the part's payload.
 */
package com.zentezo.android.heliar.raw.mms;

import com.zentezo.android.heliar.raw.RawAttachment;

/**
 * MMS帧
 * <p>
 * 代表MMS中的一个部分，以cid标识，带有内容类型。
 */
public abstract class MMSFrame extends RawAttachment {
	private String cid;
	private String contentType;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
