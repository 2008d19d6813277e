/*
 * Declares the storage operations for Pub records: counting unread ones, inserting, updating,
 * deleting, fetching by id, setting the lock and read flags, and listing either with an optional
 * SQL selection or by category.
 */
package com.zentezo.android.heliar.pub.storage;

import com.zentezo.android.heliar.pub.vo.Pub;

import java.util.List;

/**
 * 电子杂志数据存储接口
 */
public interface PubStorageService {
    /**
     * 获取用户未读期刊的数目
     */
    public int getUnreadPubCount();
    
    /**
     * 加入一个Pub记录
     */
    public long insertPub(Pub pub);

    /**
     * 更新一个Pub记录
     */
    public void updatePub(long pubId, Pub pub);
    
    /**
     * 删除一个Pub记录
     */
    public void deletePub(long pubId);
    
    /**
     * 获取电子杂志列表
     */
    public List<Pub> listPubs();
    
    /**
     * 获取一个电子杂志信息
     */
    public Pub getPub(long pubId);
    
    /**
     * 锁定一个电子杂志
     * @param pubId 电子杂志的id
     * @param lockFlag true-锁定状态，false-非锁定状态
     */
    public void lockPub(long pubId, boolean lockFlag);
    
    /**
     * 是否阅读了一个电子杂志
     * @param pubId 电子杂志的id
     * @param readFlag true-已读，false-未读
     */
    public void readPub(long pubId, boolean readFlag);
    
    /**
     * selection is a WHERE fragment whose ? placeholders are filled in order from selectionArgs.
     * The SQLite implementation lists every row when both are null.
     */
    public List<Pub> listPubs(String selection, String[] selectionArgs);
    
    public List<Pub> listPubs(String selection, String[] selectionArgs, int start, int offset);
    
    public List<Pub> listPubsByCategoryId(int category);
}
