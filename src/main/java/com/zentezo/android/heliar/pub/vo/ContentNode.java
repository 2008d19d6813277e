/*
 * Holds one node of a content tree: its ids, text fields, date and two lists. addChildNode and
 * addAttachment append to those lists in call order. pubId and parentId are numeric keys, while
 * parentNode is an object reference. Nothing here keeps the key and the reference in step, so code
 * that builds a tree sets both.
 */
package com.zentezo.android.heliar.pub.vo;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of a publication's content tree: a title and text, its attachments and its child nodes
 * (both lists are never null). parentId 0 marks the root when stored.
 */
public class ContentNode {
	private long id;
	private long pubId;
	/**
	 * A new node has parentId 0 until it is set.
	 */
	private long parentId;
	private String title;
	private String content;
	private String author;
	private int categoryId;
	private int columnId;
	/**
	 * Starts at the moment of construction rather than null, until setDate replaces it.
	 */
	private Date date = new Date();
	private ContentNode parentNode;
	/**
	 * The LinkedList keeps insertion order. setChildNodes and setAttachments swap in the list
	 * object itself, and later add calls append to whatever list was passed.
	 */
	private List<ContentNode> childNodes = new LinkedList<ContentNode>();
	private List<PubAttachment> attachments = new LinkedList<PubAttachment>();

	public void addChildNode(ContentNode node) {
		childNodes.add(node);
	}

	public void addAttachment(PubAttachment attachment) {
		attachments.add(attachment);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPubId() {
		return pubId;
	}

	public void setPubId(long pubId) {
		this.pubId = pubId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ContentNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ContentNode parentNode) {
		this.parentNode = parentNode;
	}

	public List<ContentNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ContentNode> childNodes) {
		this.childNodes = childNodes;
	}

	public List<PubAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<PubAttachment> attachments) {
		this.attachments = attachments;
	}
}
