package com.zentezo.android.heliar.pub.storage;

/**
 * 对Pub数据的存储管理
 */
public interface PubStorageManager extends PubStorageService, ContentNodeStorageService, PubAttachmentStorageService, FileStorageService {

}
