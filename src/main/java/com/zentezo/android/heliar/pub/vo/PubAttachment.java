/*
 * Holds the metadata shared by all publication attachments: its own id, the ids of the content
 * node and pub it belongs to, a file path, a name and a MIME content type. The constants give the
 * content types that callers can compare against contentType. Subclasses add the payload.
 */
package com.zentezo.android.heliar.pub.vo;

public abstract class PubAttachment {
	public static final String CONTENT_TYPE_IMAGE_JPEG 	= "image/jpeg";
	public static final String CONTENT_TYPE_IMAGE_GIF 	= "image/gif";
	
	//Not support for audio/midi now.
	public static final String CONTENT_TYPE_SOUND_MIDI 	= "";
	public static final String CONTENT_TYPE_SOUND_AMR 	= "audio/amr";
	
	protected String name;
	protected String contentType;
	protected long id;
	/**
	 * contentNodeId, filepath and pubId share their names with columns of the Attachment table
	 * created in SQLitePubStorageManager.
	 */
	protected long contentNodeId;
	protected String filepath;
	protected long pubId;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContentType() {
		return contentType;
	}
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getContentNodeId() {
		return contentNodeId;
	}
	public void setContentNodeId(long contentNodeId) {
		this.contentNodeId = contentNodeId;
	}
	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public long getPubId() {
		return pubId;
	}
	public void setPubId(long pubId) {
		this.pubId = pubId;
	}
	
}
