/*
 * Holds a collected item's parsed text and attachment map; both start null, so a subclass getter
 * can treat null as not yet built.
 */
package com.zentezo.android.heliar.raw;

import java.util.Map;

/**
 * 抽象数据，用来描述原始采集得到数据的抽象描述。
 */
public abstract class Raw {
	/**
	 * 全部（需要进行解析的）文本内容。
	 */
	protected String fullContent = null;
	/**
	 * 附件信息。
	 */
	protected Map<String, RawAttachment> attachmentFrames = null;

	/**
	 * A non-null value set here is returned by MMS.getFullContent unchanged.
	 */
	public void setFullContent(String fullContent) {
		this.fullContent = fullContent;
	}

	/**
	 * 获取全部的文本信息。
	 * 
	 * @return 全部的文本信息
	 */
	public abstract String getFullContent();

	/**
	 * 获取附件信息
	 * 
	 * @return 附件信息
	 */
	public abstract Map<String, RawAttachment> getAttachmentFrameMap();
}
