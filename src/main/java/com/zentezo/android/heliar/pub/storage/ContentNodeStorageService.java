package com.zentezo.android.heliar.pub.storage;

import com.zentezo.android.heliar.pub.vo.ContentNode;

import java.util.List;

/**
 * content node storage service
 * insert, update, delete, list
 * 
 *
 */
public interface ContentNodeStorageService {
	
	/**
	 * insert a content node to database
	 * @param contentNode
	 * @return
	 */
	public long insertContentNode(ContentNode contentNode);
	
	/**
	 * update a content node record
	 * @param id
	 * @param contentNode
	 */
	public void updateContentNode(long id, ContentNode contentNode);
	
	/**
	 * delete a content node
	 * @param contentNodeId
	 */
	public void deleteContentNode(long contentNodeId);
	
	/**
	 * delete content nodes by pubId
	 * @param pubId
	 */
	public void deleteContentNodesByPubId(long pubId);
	
	/**
	 * list content nodes by pubId and parentId
	 * @return
	 */
	public List<ContentNode> listContentNodes(long pubId, long parentId);
	
	/**
	 * list content node by column id
	 * @param columnId
	 * @return
	 */
	public List<ContentNode> listContentNodes(long columnId);
	
	/**
	 * list content nodes with start, offset
	 * @param columnId
	 * @param start
	 * @param offset
	 * @return
	 */
	public List<ContentNode> listContentNodes(long columnId, int start,
			int offset);
	
	/**
	 * count content node records by column id
	 * @param columnId
	 * @return
	 */
	public int getContentNodesCount(long columnId);
	
	/**
	 * get a content node
	 * @param contentNodeId
	 * @return
	 */
	public ContentNode getContentNode(long contentNodeId);
}
