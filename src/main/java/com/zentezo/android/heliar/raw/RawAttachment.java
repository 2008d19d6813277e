package com.zentezo.android.heliar.raw;

/**
 * 附件元信息
 * <p>
 * 代表一条采集数据中的附件信息，附件与文本采用分离的存储方式。
 * <p>
 * 附件信息可能是图片、声音、视频等非文本信息。
 */
public abstract class RawAttachment {
}
