/*
 * Builds a Pub from a raw MMS by copying its header fields and parsing its body into a tree of
 * columns, child columns, third-level titles, attachments and paragraphs. The steps match
 * StandardMMSAnalyzer with one difference: a [] title anywhere on a line opens a child column, not
 * only at the start. analyse fills the Pub and then calls extract, which keeps the current column,
 * the current child parent and the node receiving text as local state while it walks the lines in
 * order.
 */
package com.zentezo.android.heliar.pub.analyzer.mms;

import android.util.Log;

import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.raw.Raw;
import com.zentezo.android.heliar.raw.mms.MMS;

import java.util.regex.Pattern;

public class XinhuaMnewAnalyzer implements PubAnalyzer {
	
	public static final String ANALYZER_NAME =  "XINHUAMNEW_ANALYZER";
	public static final String HTML_SEP_PARAGRAPH = "<br/>";
	public static final String PATTERN_PUB_TITLE = "";
	/**
	 * Being reluctant, .*? ends the title at the first closing 】, so a line with two bracket pairs
	 * never yields one title spanning both.
	 */
	public static final String PATTERN_MMS_LEVEL1_COLUMN_TITLE = "(【(.*?)】)"; 
	public static final String PATTERN_MMS_LEVEL2_COLUMN_TITLE = "(\\[(.*?)\\])";
	public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_1="--------------";
	public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_2=">>";
	public static final String PATTERN_MMS_ATTACHMENT="(ATT#<(.*?)>#)"; 
	public static final String SEP_MMS_PARAGRAPH = "\n";
	public static final String FORMAT_MMS_COLUMN_TITLE = "【%s】";
	public static final String FORMAT_MMS_CHILDREN_COLUMN_TITLE = "[%s]";
	public static final String FORMAT_MMS_CID = "<%s>";
	
	public static final String FILETYPE_JPEG = "jpg";
	public static final String FILETYPE_GIF = "gif";
	public static final String FILETYPE_AMR = "amr";
	public static final String FILETYPE_MIDI = "mid";
	
	/**
	 * Built once per analyzer and shared by every call to extract.
	 */
	public Pattern attachmentPattern;
	public Pattern columnPattern;
	public Pattern childColumnPattern;
	
	public XinhuaMnewAnalyzer() {
		this.attachmentPattern = Pattern.compile(PATTERN_MMS_ATTACHMENT);
		this.columnPattern = Pattern.compile(PATTERN_MMS_LEVEL1_COLUMN_TITLE);
		this.childColumnPattern = Pattern.compile(PATTERN_MMS_LEVEL2_COLUMN_TITLE);
	}
	
	@Override
	public Pub analyse(Raw raw) {
		Pub pub = new Pub();
		// Only MMS records can be analysed; any other Raw throws ClassCastException here.
		MMS mms = (MMS)raw;
		Log.d("Heliar-Log", mms.getSubject() + " address:" + mms.getAddress());
		// The ID stored from this category is what extract uses to fetch the column table again.
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(mms.getSubject());
		//入库之前设置所有的属性,包括配置中的
		pub.setCategory(category.getId());
		pub.setRawId(String.valueOf(mms.getId()));
		//已知的一些数据
		pub.setTitle(mms.getSubject());
		pub.setAuthor(mms.getAddress());
		pub.setDate(mms.getDate());
		pub.setRawFullContent(mms.getFullContent()); //保存原始短信内容
		//授权号码
		pub.setAuthorize(mms.getToAddress());
		pub.setLockFlag(mms.getLocked());
		// extract parses pub.getRawFullContent(), so the body must be copied onto pub first.
		extract(pub,mms);
		return pub;
	}

	/**
	 * 抽取短信期刊各条目栏目信息
	 * @param pub
	 */
	private void extract(Pub pub,MMS mms) {
		// Each branch increments index before continuing, keeping it equal to the position of line
		// so that lines[index + 1] is the line after it.
		String[] lines = pub.getRawFullContent().split(SEP_MMS_PARAGRAPH);
		ContentNode root = pub.getRootNode();
		ContentNode currentNode = pub.getRootNode();
		// Text and attachments go to preheadNode when it has a parent, otherwise to currentNode;
		// child columns attach to parent.
		ContentNode preheadNode = pub.getRootNode(); //三级标题对应的第二级栏目(增加标题)
        ContentNode parent = pub.getRootNode();
		int index = 0;
		int columnId = 0;
		boolean findCover = false;
		boolean findDesc = false;
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		for(String line : lines) {
			//第一级栏目
			String column = MMSAnalyzerUtils.findString(line, columnPattern);
			if ( column != null )	{	
				//栏目设置
				ContentNode columnNode = new ContentNode();
				columnNode.setDate(pub.getDate());
				String qualifiedTitle = String.format(FORMAT_MMS_COLUMN_TITLE, column);
				columnNode.setTitle(qualifiedTitle); //还原【】包装
				columnNode.setParentNode(root);
				root.addChildNode(columnNode);//增加到根节点下
				currentNode = columnNode; //重设当前节点
				parent = columnNode; //设置Parent
				//查找一级标题并设置栏目ID
				PubConfigColumn _column = category.findPubConfigColumn(qualifiedTitle);
				if ( _column != null ) {
					columnId = _column.getId();
				} else
					columnId = 0;
				//判断是否栏目后还有描述
				if ( line.length() - 1 > qualifiedTitle.length()) {
					String desc = line.replace(qualifiedTitle, "");
					currentNode.setContent(desc);
					//设置期刊期刊摘要 - 第一个摘要
					if ( !findDesc ) {
						// Only the first description found becomes the Pub summary.
						pub.setDesc(desc);
						//第一个摘要设置过了
						findDesc = true;
					}
				}
				// The new node is never attached, so while its parent stays unset, content after
				// this column falls back to currentNode.
				preheadNode = new ContentNode();
				index++;
				continue;
			}
			//查找第二级
			String childColumnTitle = MMSAnalyzerUtils.findString(line, childColumnPattern);
			// A bracket title anywhere on the line opens a child column, so Score [3] today
			// becomes a child column titled from the bracketed part, and the words around it are
			// not stored.
			if ( childColumnTitle != null ) {
				ContentNode childNode = new ContentNode();
				childNode.setDate(pub.getDate());
				String qualifiedTitle = String.format(FORMAT_MMS_CHILDREN_COLUMN_TITLE, childColumnTitle);
				//查找二级标题并设置栏目ID
				PubConfigColumn _column = category.findPubConfigColumn(qualifiedTitle);
				if ( _column != null) 
					columnId = _column.getId();
				else
					columnId = 0;
				childNode.setTitle(qualifiedTitle);
				// The child joins the latest top-level column, or root before any has been seen.
				childNode.setParentNode(parent);
				parent.addChildNode(childNode);
				currentNode = childNode; //重设当前栏目
				preheadNode = childNode;
				index++;
				continue;
			} 
			//查找下一级标题,三级已经没有标记了
			int next_index = index + 1 >= lines.length ? lines.length - 1 : index + 1;
			if ( (next_index != index && lines[next_index].contains(PATTERN_MMS_LEVEL3_COLUMN_TITLE_1))
					|| line.startsWith(PATTERN_MMS_LEVEL3_COLUMN_TITLE_2)  ) {
				ContentNode childNode = new ContentNode();
				childNode.setDate(pub.getDate());
				childNode.setTitle(line);
				// currentNode stays the column, so consecutive third-level titles become siblings
				// under it.
				childNode.setParentNode(currentNode);
				currentNode.addChildNode(childNode);
				preheadNode = childNode;
				index++;
				continue;
			}
			//附件
			String cid = MMSAnalyzerUtils.findString(line,attachmentPattern);
			if ( cid != null ) {
				// When no attachment is created, the line falls through and is kept as paragraph
				// text.
				PubAttachment attachment = MMSAnalyzerUtils.createPubAttachment(cid, mms);
				if ( attachment != null ) {
					//选择封面
					if ( attachment instanceof ImageAttachment 
							&& !findCover ) {
						pub.setCover((ImageAttachment)attachment);
						findCover = true;
					}
					//附件添加到结点中
					if ( preheadNode.getParentNode() != null )
						preheadNode.addAttachment(attachment);
					else
						currentNode.addAttachment(attachment);
					index++;
					continue;
				}
			}
			//文本段落
			if ( preheadNode.getParentNode() != null ) {
				if (preheadNode.getContent() != null ) {
					preheadNode.setContent(preheadNode.getContent() + HTML_SEP_PARAGRAPH + line);
				}
				else {
					preheadNode.setContent(line);
				}
				preheadNode.setColumnId(columnId);
				preheadNode.setCategoryId(pub.getCategory());
			} else {
				if (currentNode.getContent() != null ) {
					currentNode.setContent(currentNode.getContent() + HTML_SEP_PARAGRAPH + line);
				}
				else {
					currentNode.setContent(line);
				}
				currentNode.setColumnId(columnId);
				currentNode.setCategoryId(pub.getCategory());
			}
			index++;
		} 
	}
	
}
