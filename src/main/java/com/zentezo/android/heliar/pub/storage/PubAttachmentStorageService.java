package com.zentezo.android.heliar.pub.storage;

import com.zentezo.android.heliar.pub.vo.PubAttachment;

import java.util.List;

/**
 * pub attachment storage service
 *
 */
public interface PubAttachmentStorageService {
	
	/**
	 * insert PubAttachment 
	 * @param attachment
	 */
	public long insertPubAttachment(PubAttachment attachment);
	
	/**
	 * update attachment record
	 * @param id
	 * @param mms
	 */
	public void updatePubAttachment(long id, PubAttachment mms);
	
	/**
	 * delete attachment record
	 * @param id
	 */
	public void deletePubAttachment(long id);
	
	/**
	 * delete attachment records by pubId
	 * @param pubId
	 */
	public void deletePubAttachmentsByPubId(long pubId);
	
	/**
	 * list Attachment records by contentNode id
	 * @param contentNodeId
	 */
	public List<PubAttachment> listPubAttachments(long contentNodeId);
	
	/**
	 * list Attachment records by pubId
	 */
	public List<PubAttachment> listPubAttachmentsByPubId(long pubId);
	
	/**
	 * get attachment record
	 * @param id
	 * @return
	 */
	public PubAttachment getPubAttachment(long id);
}
