/*
 * Serves column data for the pub feature. Column definitions and their titles come from the
 * PubConfig singleton, while content nodes and their counts come from an injected
 * PubStorageManager. Each node list fetched from storage passes through
 * loadPubAttachmentForContentNode, which fills in every node's attachments before the list is
 * returned. setStorageManager must therefore be called before any storage-backed method.
 */
package com.zentezo.android.heliar.pub;

import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.storage.PubStorageManager;
import com.zentezo.android.heliar.pub.vo.ContentNode;

import java.util.LinkedList;
import java.util.List;

/**
 * 栏目服务
 * 
 * @class ColumnService
 */
public class ColumnService {
	/**
	 * Injected through setStorageManager and null until then; every content-node method reads it.
	 */
	private PubStorageManager storageManager;

	/**
	 * 获取栏目配置信息 取得栏目配置
	 * 
	 * @return
	 */
	public List<PubConfigColumn> getPubConfigColumns() {
		return PubConfig.getInstance().getPubConfigColumns();
	}

	/**
	 * 获取栏目标题 取得栏目名称列表
	 * 
	 * @return
	 */
	public List<String> getPubConfigColumnTitles() {
		// Titles keep the order of the configured columns, one entry per column, so index i names
		// column i.
		List<String> pubConfigColumnTitles = new LinkedList<String>();
		for (PubConfigColumn pubConfigColumn : getPubConfigColumns()) {
			pubConfigColumnTitles.add(pubConfigColumn.getTitle());
		}
		return pubConfigColumnTitles;
	}

	/**
	 * 获取栏目下的内容间内容列表
	 * 
	 * @param pubConfigColumnId
	 * @return
	 */
	public List<ContentNode> getContentNodesById(long pubConfigColumnId) {
		List<ContentNode> contentNodes = storageManager.listContentNodes(pubConfigColumnId);
		// Attachments are filled into the same node objects before returning, costing one storage
		// query per node.
		loadPubAttachmentForContentNode(contentNodes);
		return contentNodes;
	}

	/**
	 * 获取栏目下的内容间内容列表
	 * 
	 * @param pubConfigColumnId
	 * @param start
	 * @param offset
	 * @return
	 */
	public List<ContentNode> getContentNodesById(long pubConfigColumnId, int start, int offset) {
		// start and offset are passed to storage unchanged; this class does no range checking of
		// its own.
		List<ContentNode> contentNodes = storageManager.listContentNodes(pubConfigColumnId, start, offset);
		loadPubAttachmentForContentNode(contentNodes);
		return contentNodes;
	}

	/**
	 * 获取栏目下内容件总数
	 * 
	 * @param pubConfigColumnId
	 * @return
	 */
	public int getContentNodeCountByColumn(long pubConfigColumnId) {
		return storageManager.getContentNodesCount(pubConfigColumnId);
	}

	/**
	 * 读取内容间附件列表
	 * 
	 * @param contentNodes
	 */
	private void loadPubAttachmentForContentNode(List<ContentNode> contentNodes) {
		for (ContentNode contentNode : contentNodes) {
			contentNode.setAttachments(storageManager.listPubAttachments(contentNode.getId()));
		}
	}

	public PubStorageManager getStorageManager() {
		return storageManager;
	}

	public void setStorageManager(PubStorageManager storageManager) {
		this.storageManager = storageManager;
	}

}
