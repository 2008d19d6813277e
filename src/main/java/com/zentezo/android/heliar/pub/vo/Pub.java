/*
 * Holds one publication's metadata, its cover and its content tree. Every Pub starts with its own
 * empty root node. The lock and read flags are stored as ints: readFlag has both a raw int getter
 * and the boolean isReadFlag, while lockFlag has only a boolean getter beside its int setter.
 */
package com.zentezo.android.heliar.pub.vo;

import java.util.Date;

/**
 * A publication: one analysed MMS (or period issue) with its tree of content nodes under a root
 * node that every new Pub already holds. lockFlag and readFlag are stored as 0/1.
 */
public class Pub {
	private long id;
	private String title;
	private String desc;
	private String author;
	private String authorize;
	private Date date;
	private String rawId;
	private String type;
	private String key;
	private long coverId;
	private String coverFilepath;
	private ImageAttachment cover;
	private int supportOutline;
	private int lockFlag;
	private int readFlag;
	private int category;
	/**
	 * Starts at -1 instead of the int default 0 until setOriginalMMSId is called.
	 */
	private int originalMMSId = -1;
	private String rawFullContent;
	/**
	 * Each Pub gets a separate root node, so getRootNode is non-null unless setRootNode(null) is
	 * called.
	 */
	private ContentNode rootNode = new ContentNode();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorize() {
		return authorize;
	}

	public void setAuthorize(String authorize) {
		this.authorize = authorize;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getRawId() {
		return rawId;
	}

	public void setRawId(String rawId) {
		this.rawId = rawId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getCoverId() {
		return coverId;
	}

	public void setCoverId(long coverId) {
		this.coverId = coverId;
	}

	public String getCoverFilepath() {
		return coverFilepath;
	}

	public void setCoverFilepath(String coverFilepath) {
		this.coverFilepath = coverFilepath;
	}

	public ImageAttachment getCover() {
		return cover;
	}

	public void setCover(ImageAttachment cover) {
		this.cover = cover;
	}

	public int getSupportOutline() {
		return supportOutline;
	}

	public void setSupportOutline(int supportOutline) {
		this.supportOutline = supportOutline;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getOriginalMMSId() {
		return originalMMSId;
	}

	public void setOriginalMMSId(int originalMMSId) {
		this.originalMMSId = originalMMSId;
	}

	public String getRawFullContent() {
		return rawFullContent;
	}

	public void setRawFullContent(String rawFullContent) {
		this.rawFullContent = rawFullContent;
	}

	public ContentNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(ContentNode rootNode) {
		this.rootNode = rootNode;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}

	/**
	 * Only exactly 1 counts as read. Example: readFlag 0, 2 or -1 all give false.
	 */
	public boolean isReadFlag() {
		return readFlag == 1;
	}

	/**
	 * Named like a getter but returns a boolean, true only when lockFlag is 1. setLockFlag takes
	 * the int, so callers write 1 or 0.
	 */
	public boolean getLockFlag() {
		return lockFlag == 1;
	}

	public void setLockFlag(int lockFlag) {
		this.lockFlag = lockFlag;
	}
}
