/*
 * Turns a downloaded periodical package directory into a Pub. parsePeriodPubContent reads
 * content.json, fills the Pub's metadata and joins the content entries into one newline-separated
 * text. It then picks one of six parse routines by the instanceof type of the analyzer that
 * PubAnalyzerManager returns for the title. Each routine splits that text into lines and walks
 * them once: header lines become a tree of ContentNode columns under the Pub's root node, text
 * lines are appended to the open node, and "{Id=..,type=..}" lines become attachments through
 * createPubFrame and MMSAnalyzerUtils. The five outlined routines share one scheme of local state
 * (currentNode, columnNode, childNode, cId and a running index) and differ in the header markers
 * they recognise and the category id they stamp on text nodes. Shared state is static: the
 * compiled patterns, the context and a lazily fetched ContentResolver.
 */
package com.zentezo.android.heliar.periodread.analyzer;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.PubAnalyzerManager;
import com.zentezo.android.heliar.pub.analyzer.mms.AnhuiMnewAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.mms.IfengWatchVIPAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.mms.IfengWeeklyVIPAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.mms.MMSAnalyzerUtils;
import com.zentezo.android.heliar.pub.analyzer.mms.NoOutlineMMSAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.mms.StandardMMSAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.mms.XinhuaMnewAnalyzer;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.raw.mms.MMSFrame;
import com.zentezo.android.heliar.raw.mms.MMSImageFrame;
import com.zentezo.android.heliar.raw.mms.MMSSoundFrame;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.Crypt;
import com.zentezo.android.heliar.utils.DateUtils;
import com.zentezo.android.heliar.utils.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: PeriodPubAnalyzer
 * @Description:  本地期刊包内容解析器
 */

public class PeriodPubAnalyzer {

	/**
	 * Used both as the Pub's author and as the fallback authorize value when no registration
	 * number is stored in preferences.
	 */
	public static final String NET_DOWNLOAD = "net_download";

	/**
	 * Level-1 column titles are rebuilt in this form from the bracket text. The result serves both
	 * as the node title and as the key for PubConfigColumn lookups, e.g. "要闻" becomes "【要闻】".
	 */
	public static final String FORMAT_PERIOD_PUB_COLUMN_TITLE = "【%s】";

	/**
	 * Every parser writes level-2 titles in this form, including the Anhui one, whose source lines
	 * use 『』 rather than square brackets.
	 */
	public static final String FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE = "[%s]";

	public static final String FORMAT_PERIOD_PUB_CID = "<%s>";

	public static final String FILETYPE_JPEG = "jpg";

	public static final String FILETYPE_GIF = "gif";

	public static final String FILETYPE_AMR = "amr";

	public static final String FILETYPE_MIDI = "mid";

	/**
	 * Joins successive text lines inside one node, so node content uses HTML line breaks rather
	 * than the newline-separated raw text.
	 */
	public static final String HTML_SEP_PARAGRAPH = "<br/>";

	/**
	 * Group 2 is the text between the brackets, which is what findString returns; for "【要闻】今日" it
	 * yields "要闻".
	 */
	public static final String PATTERN_PERIOD_PUB_LEVEL1_COLUMN_TITLE = "(\u3010(.*?)\u3011)";

	/**
	 * Non-greedy, so "[体育][足球]" yields "体育" from the first pair only.
	 */
	public static final String PATTERN_PERIOD_PUB_LEVEL2_COLUMN_TITLE = "(\\[(.*?)\\])";

	/**
	 * Same expression as the generic level-1 pattern; the Anhui parser keeps its own compiled copy
	 * of it.
	 */
	public static final String PATTERN_PERIOD_PUB_ANHUI_LEVEL1_COLUMN_TITLE = "(\u3010(.*?)\u3011)";

	public static final String PATTERN_PERIOD_PUB_ANHUI_LEVEL2_COLUMN_TITLE = "(\u300e(.*?)\u300f)";

	/**
	 * Checked with contains() against the line after a candidate title, so any line holding this
	 * run of six U+2014 characters marks the line before it as a level-3 title.
	 */
	public static final String PATTERN_PERIOD_PUB_ANHUI_LEVEL3_COLUMN_TITLE_1 = "\u2014\u2014\u2014\u2014\u2014\u2014";
	/**
	 * A line starting with this marker is itself a level-3 title, whatever follows it.
	 */
	public static final String PATTERN_PERIOD_PUB_ANHUI_LEVEL3_COLUMN_TITLE_2 = ">>";

	/**
	 * Fourteen hyphens; because contains() is used, any longer run of hyphens also counts as this
	 * separator.
	 */
	public static final String PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_1 = "--------------";
	public static final String PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_2 = ">>";

	/**
	 * Sixteen hyphens, checked the same way as the generic separator but used only by the two
	 * Ifeng parsers.
	 */
	public static final String PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_1 = "----------------";
	/**
	 * Passed to matches(), so the whole line must be ">" plus a title in curly double quotes, e.g.
	 * ">“专访”"; any trailing text stops it from being a title.
	 */
	public static final String PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_2 = ">“(.*?)”";
	/**
	 * Also a whole-line match: "<访谈>" qualifies, "<访谈>正文" does not.
	 */
	public static final String PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_3 = "<(.*?)>";

	/**
	 * Has no groups, so findString falls back to the whole match and returns the brace block,
	 * braces included; only the first block on a line is seen.
	 */
	public static final String PATTERN_PERIOD_PUB_ATTACHMENT = "\\{.*?\\}";

	/**
	 * The id must be followed by a comma; for "{Id=12,type=image/jpeg}" group 2 is "12".
	 */
	public static final String PATTERN_PERIOD_PUB_ATTACHMENT_ID = "(Id=(.*?),)";

	/**
	 * Reads up to the closing brace, so type must be the last key in the block; the same example
	 * yields "image/jpeg".
	 */
	public static final String PATTERN_PERIOD_PUB_ATTACHMENT_TYPE = "(type=(.*?)\\})";

	public static final String PATTERN_PUB_TITLE = "";

	/**
	 * Used both to join the content entries and to split them back into lines, so a content entry
	 * that itself contains newlines is parsed as several lines.
	 */
	private static final String SEP_PERIOD_PUB_PARAGRAPH = "\n";

	/**
	 * Taken once when the class is initialised; createPubFrame gets the content resolver from it.
	 */
	public static Context mContext = ContextFactory
			.getInstance();

	/**
	 * Filled by the first createPubFrame call and reused by every later one.
	 */
	private static ContentResolver mContentResolver = null;

	/**
	 * These Pattern objects are compiled once and shared by all parse calls; each use in
	 * findString builds its own Matcher.
	 */
	public static Pattern columnPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_LEVEL1_COLUMN_TITLE);

	public static Pattern childColumnPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_LEVEL2_COLUMN_TITLE);

	public static Pattern anHuiColumnPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_ANHUI_LEVEL1_COLUMN_TITLE);

	public static Pattern anhuiChildColumnPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_ANHUI_LEVEL2_COLUMN_TITLE);

	public static Pattern attachmentPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_ATTACHMENT);

	public static Pattern attachmentIdPattern = Pattern
			.compile(PATTERN_PERIOD_PUB_ATTACHMENT_ID);

	public static Pattern attachmentTypePattern = Pattern
			.compile(PATTERN_PERIOD_PUB_ATTACHMENT_TYPE);

	/**
	 * @Description: 解析期刊包内容
	 * @throws JSONException
	 */
	public static Pub parsePeriodPubContent(String periodPubDir) throws JSONException {
		// 期刊包解析后的Pub对象
		Pub pub = null;

		// Only an IOException is caught here. A JSONException from a missing key or bad JSON
		// propagates to the caller, as do runtime exceptions thrown inside the parse routines.
		try {
			String content = FileSystem.readFile(new File(periodPubDir
					+ "/content.json"), "utf-8");
			// Empty or null file text leaves pub null, so the caller gets null both for an empty
			// file and for a failed read.
			if (!TextUtils.isEmpty(content)) {
				JSONObject contentJson = new JSONObject(content);
				pub = new Pub();
				//设置id
				pub.setId(contentJson.getLong("id"));
				//设置标题
				String pubTitle = new StringBuilder(contentJson.getString("title")).append("#")
						.append(contentJson.getLong("id")).toString();
				// The title carries the id after a '#', e.g. title "晨报" with id 1001 gives
				// "晨报#1001". This combined string selects the category and the analyzer below and
				// is also hashed into the key.
				pub.setTitle(pubTitle);
				//设置描述
				String desc = contentJson.getString("description");
				if(desc == null){
					desc = "";
				}
				pub.setDesc(desc);
				//根据title修改目录id
				PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pubTitle);
				// The category is looked up by the combined title. The parsers later use its id to
				// fetch the same category back for column lookups.
				pub.setCategory(category.getId());
				pub.setRawId(String.valueOf(pub.getId()));//rawId
				pub.setAuthor(NET_DOWNLOAD);			//作者
				//设置发表时间
				String pubDateString = contentJson.getString("pubTime");
				Date pubDate = DateUtils.parseStringToDate(pubDateString);
				// The parsed pubTime is the date copied onto header nodes and mixed into the key.
				pub.setDate(pubDate);
				//设置包编号
				String registNumber = Preferences.getInstance(ContextFactory.getInstance())
						.getStringPreference("PREF_PERIOD_PUB_READ_REGIST_NUMBER", "");
				// A stored registration number becomes the authorize value; an empty or absent one
				// falls back to NET_DOWNLOAD.
				if (TextUtils.isEmpty(registNumber)) {
					registNumber = NET_DOWNLOAD;
				}
				pub.setAuthorize(registNumber);
				//内容保存到raw_full_content
				JSONArray contents = contentJson.getJSONArray("contents");
				// rawFullContent holds every content entry, one paragraph after another; every
				// parser below splits it directly.
				if(contents != null && contents.length() > 0){
					// The first entry seeds the builder and each later one is preceded by "\n", so
					// entries "A","B" give "A\nB". With no entries, rawFullContent is not set here
					// at all.
					StringBuilder fullContent = new StringBuilder(contents.getJSONObject(0).getString("content"));
					for (int i = 1; i < contents.length(); i++) {
						fullContent.append(SEP_PERIOD_PUB_PARAGRAPH).append(contents.getJSONObject(i).getString("content"));
					}
					pub.setRawFullContent(fullContent.toString());
				}
				// 默认锁定标志为0,即非锁定
				pub.setLockFlag(0);
				// 默认阅读标志为0,即未读
				pub.setReadFlag(0);
				// 生成key值
				pub.setKey(generatePubId(pub));
				// 解析出的期刊包内容分层次保存到Pub对象中
				//获得解析器
				PubAnalyzer analyzer = PubAnalyzerManager.getInstance().getPubAnalyzer(pubTitle);
				// Trace output of the package file path on standard output; it has no effect on
				// the result.
				System.out.println(periodPubDir + "/content.json");
				// Only the no-outline branch clears this flag. Every other analyzer type,
				// including one that matches none of the branches, leaves supportOutline at 1.
				boolean supportOutline = true;
				// The checks run in this order and the first instanceof that holds wins. If none
				// holds, no parse routine runs and the root node gets no children here.
				if(analyzer instanceof NoOutlineMMSAnalyzer){
					supportOutline = false;
					parsePubContentsNoOutline(pub, periodPubDir);
				}else if(analyzer instanceof AnhuiMnewAnalyzer){
					// 安徽期刊分析器
					parsePubContentsAnhui(pub, periodPubDir);
				}else if(analyzer instanceof IfengWatchVIPAnalyzer){
					parsePubContentsIfengWatchVIP(pub, periodPubDir);
				}else if(analyzer instanceof IfengWeeklyVIPAnalyzer){
					parsePubContentsIfengWeeklyVIP(pub, periodPubDir);
				}else if(analyzer instanceof StandardMMSAnalyzer){
					parsePubContentsStandard(pub, periodPubDir);
				}else if(analyzer instanceof XinhuaMnewAnalyzer){
					parsePubContentsXinhua(pub, periodPubDir);
				}
				pub.setSupportOutline(supportOutline?1:0);
			}
		} catch (IOException e) {
			// The exception is only printed; whatever pub holds at this point is returned.
			e.printStackTrace();
		}
		return pub;
	}

	/**
	 * Returns the first match's group 2 when the pattern has one, the whole first match otherwise,
	 * and null when nothing matches. With childColumnPattern, "[体育]正文" gives "体育".
	 * attachmentPattern has no groups, so group(2) throws IndexOutOfBoundsException and the whole
	 * "{Id=12,type=image/jpeg}" is returned.
	 */
	public static String findString(String origin, Pattern pattern) {
		String findResult = null;
		Matcher matcher = pattern.matcher(origin);
		if (matcher.find()) {
			try {
				// Group 2 can be an empty string: "【】" yields "" rather than null, so callers,
				// which test only for null, still treat the line as a header.
				findResult = matcher.group(2);
			} catch (Exception ex) {
				findResult = matcher.group();
			}
		}
		return findResult;
	}

	/** 解析无分栏的期刊正文.<br/>
	 * 每遇到一个附件，就把附件和它前面的文字放在一个节点中，并作为根节点的子节点，然后开始一个新的节点。
	 * */
	private static void parsePubContentsNoOutline(Pub pub, String periodPubDir) {
		// Holds the text lines seen since the last attachment, each followed by "\n". It becomes
		// the content of the next node that an attachment line closes.
		String content = "";
		ContentNode parentNode = pub.getRootNode();
		ContentNode currentNode = new ContentNode();
		String contentSeg = pub.getRawFullContent();
		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		boolean setCover = false;
		// 解析期刊内容
		for (int i = 0; i < contentSegs.length; i++) {
			String contentString = contentSegs[i];
			// 匹配出{}之间的附件描述
			String tempString = findString(contentString, attachmentPattern);
			// A line holding an attachment block closes the current node. Any text on that same
			// line outside the braces is dropped, because only text lines are added to content.
			if (tempString != null) {
				// 录入文件cid
				String cid = findString(tempString, attachmentIdPattern);
				// 录入ContentType
				String contentType = findString(tempString,
						attachmentTypePattern);
				//获得cid对应文件的存放路径
				String filePath = "";
				// Long.valueOf throws NumberFormatException when the id is missing or not a
				// decimal number, and nothing in this class catches it. Because this runs for
				// every attachment, the cover id ends up as the last attachment's id, not
				// necessarily the cover image's.
				pub.setCoverId(Long.valueOf(cid));
				try {
					// If the lookup fails, filePath stays "". createPubFrame then cannot open that
					// path and returns null.
					filePath = FileSystem.findFilePathByNameInSpecialDir(
							periodPubDir, cid);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 生成MMSFrame对象
				MMSFrame mmsFrame = createPubFrame(filePath, cid, contentType);
				// 生成Attach对象
				PubAttachment attachment = MMSAnalyzerUtils
						.createPeriodPubAttachment(contentType, mmsFrame);
				// Only the first image attachment becomes the cover; later images stay on their
				// own nodes only.
				if (attachment instanceof ImageAttachment && !setCover) {
					pub.setCover((ImageAttachment) attachment);
					pub.setCoverFilepath(filePath);
					setCover = true;
				}
				// 添加这个附件到节点
				currentNode.addAttachment(attachment);
				// 设置节点的文字内容
				currentNode.setContent(content);
				// 添加对应子节点
				parentNode.addChildNode(currentNode);
				// 准备处理下一个内容
				content = "";
				// A fresh node is started so the next text does not land in the node just added to
				// the root.
				currentNode = new ContentNode();
			} else {
				// 把这一段文字保存在段落中
				content += contentString + SEP_PERIOD_PUB_PARAGRAPH;
			}
		}

		// 剩余的文字作为最后一个节点
		if (content != null && !content.equals("")) {
			// Text after the last attachment becomes a final node with no attachment, and each of
			// its lines keeps its "\n" terminator. For "a\n{...}\nb" the root gets a node "a\n"
			// holding the attachment, then a node "b\n".
			currentNode.setContent(content);
			parentNode.addChildNode(currentNode);
		}
	}
	/**
	 * 标准期刊包
	 * @param pub
	 * @param periodPubDir
	 */
	private static void parsePubContentsStandard(Pub pub, String periodPubDir) {
		// Tracks the position of the current line in contentSegs, kept by hand because the loop is
		// a for-each. Every branch below increments it exactly once, so contentSegIndex + 1 always
		// names the following line.
		int contentSegIndex = 0;
		ContentNode parentNode = pub.getRootNode();
		// The latest level-1 or level-2 node. Before any header it is a detached node, which joins
		// the root only through the cover branch below.
		ContentNode currentNode = new ContentNode();
		// Receives text and attachments while it has a parent. A parentless node here means the
		// text and attachments go to currentNode instead.
		ContentNode childNode = new ContentNode();
		// 当前一级栏目节点
		ContentNode columnNode = new ContentNode();
		
		// The category is fetched by the id set in parsePeriodPubContent. Its columns supply cId,
		// which is stamped on every text node until the next level-1 or level-2 line changes it.
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		int cId = 0;
		// setCover records that the first image became the cover. bIsTopCover records that
		// currentNode was added to the root on the cover's account. hasDescription records that a
		// level-1 line has already overwritten the Pub description.
		boolean setCover = false;
		boolean bIsTopCover = false;
		boolean hasDescription = false;
		String contentSeg = pub.getRawFullContent();
		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		// 解析期刊内容
		for (String contentString : contentSegs) {
			// Only this parser trims lines, so leading spaces do not stop a "[..]" line from
			// counting as level 2 or a ">>" line from counting as level 3.
			contentString = contentString.trim();
			// 查找一级栏目（【】括起来的）
			String tempString = findString(contentString, columnPattern);
			
			// A 【】 pair anywhere in the line makes it a level-1 header, even when text comes
			// before the pair.
			if (tempString != null) {
				//创建一级栏目
				ContentNode tmpCurrentNode = new ContentNode();
				tmpCurrentNode.setDate(pub.getDate());
				tmpCurrentNode.setTitle(String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString));
				// currentNode is switched to the new column before it is attached, so later
				// level-2 and level-3 lines nest under this column.
				currentNode = tmpCurrentNode;
				currentNode.setParentNode(parentNode);
				parentNode.addChildNode(currentNode);
				columnNode = currentNode;
				
				String columnName = String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString);
				// A column missing from the configuration gives cId 0 rather than keeping the
				// previous column's id.
				PubConfigColumn column = category.findPubConfigColumn(columnName);
				if(column != null){
					cId = column.getId();
				}else{
					//当栏目id未找到时，忽略
					cId = 0;
				}
				
				// 去掉文字栏头，保留下来栏头后面的内容
				// 第一个栏头后的内容作为整个包的摘要
				if ((contentString.length() - 1) > String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString)
						.length()) {
					// The header is removed as plain text, whatever characters it holds.
					String comment = contentString.replace(
							String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE,
									tempString), "");
					// The guard needs at least two characters beyond the header. "【要闻】今日" has
					// length 6 and the header length 4; 5 > 4, so "今日" becomes this node's
					// content. With "【要闻】今", 4 > 4 is false, so the single trailing character is
					// dropped. The first remainder kept also replaces the description read from
					// content.json.
					currentNode.setContent(comment);
					if (!hasDescription) {
						pub.setDesc(comment);
						hasDescription = true;
					}
				}
				// Resetting childNode to a parentless node sends the following text to this
				// level-1 node itself, until a level-2 or level-3 line appears.
				childNode = new ContentNode();
				contentSegIndex++;
			} else {
				// 查找二级栏目（[]括起来的）
				tempString = findString(contentString, childColumnPattern);
				// 查找[]首个字符是否为'['
				int tempStringIndex = -1;
				if (contentString != null && tempString != null) {
					tempStringIndex = contentString.indexOf(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
				}
				// The "[..]" must open the line: "[体育]赛况" is a level-2 header, while "赛况[图]" falls
				// through to the level-3 and text checks.
				if (tempString != null && tempStringIndex == 0) {
					//创建二级栏目
					ContentNode tmpCurrentNode = new ContentNode();
					tmpCurrentNode.setDate(pub.getDate());					
					
					String columnName = String.format(FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE, tempString);
					PubConfigColumn column = category.findPubConfigColumn(columnName);
					if(column != null){
						cId = column.getId();
					}else{
						//当栏目id未找到时，忽略
						cId = 0;
					}
					//设置title
					tmpCurrentNode.setTitle(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
					currentNode = tmpCurrentNode;
					// Level-2 nodes also become currentNode, so level-3 titles after them nest one
					// level deeper, under the level-2 column rather than the level-1 one.
					currentNode.setParentNode(columnNode);
					columnNode.addChildNode(currentNode);
					childNode = currentNode;
					contentSegIndex++;
				} else {
					// 下一段落的下标，已到末尾时取最后一段
					int nextSegIndex = contentSegIndex + 1 < contentSegs.length ? contentSegIndex + 1
							: contentSegs.length - 1;
					// On the last line, nextSegIndex equals contentSegIndex, so a final line
					// containing the separator is its own level-3 title. The separator line itself
					// is later handled as ordinary text. For "标题", "--------------", "正文", the
					// first line becomes a level-3 node and both following lines are appended to
					// it as content.
					if (contentSegs[nextSegIndex]
								.contains(PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_1)
						|| contentString.startsWith(PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_2)) {
						// 三级栏目（下一段为--------------或本段以>>开头）
						ContentNode tmpCurrentNode = new ContentNode();
						tmpCurrentNode.setDate(pub.getDate());					
						tmpCurrentNode.setTitle(contentString);
						// Level-3 nodes hang under currentNode but do not become currentNode
						// themselves, so consecutive level-3 titles are siblings; cId is left
						// unchanged.
						tmpCurrentNode.setParentNode(currentNode);
						currentNode.addChildNode(tmpCurrentNode);
						childNode = tmpCurrentNode;
						contentSegIndex++;
					} else {
						// 内容处理
						// 检查是否有{}括起来的附件描述
						tempString = findString(contentString,
								attachmentPattern);
						if (tempString != null) {
							// 录入文件cid
							String cid = findString(tempString,
									attachmentIdPattern);
							// 录入ContentType
							String contentType = findString(tempString,
									attachmentTypePattern);
							String filePath = "";
							
							// 封面id取最近的附件id
							pub.setCoverId(Long.valueOf(cid));
							
							// The cover id has already been overwritten by this point, even if the
							// attachment built below turns out to be null.
							try {
								filePath = FileSystem
										.findFilePathByNameInSpecialDir(
												periodPubDir, cid);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 生成MMSFrame对象
							MMSFrame mmsFrame = createPubFrame(filePath, cid,
									contentType);
							// 生成Attach对象
							PubAttachment attachment = MMSAnalyzerUtils
									.createPeriodPubAttachment(contentType,
											mmsFrame);
							// A null attachment does not consume the line. Control falls through
							// and the raw "{...}" text is appended to the open node like any
							// paragraph.
							if (attachment != null) {
								// 第一张图片设为封面
								if (attachment instanceof ImageAttachment && !setCover) {
									pub.setCover((ImageAttachment) attachment);
									pub.setCoverFilepath(filePath);
									setCover = true;
								}
								// 添加这个附件到节点
								if (childNode.getParentNode() != null) {
									childNode.addAttachment(attachment);
								} else {
									// 找到封面后把当前节点加入根节点（只加一次）
									if (setCover && !bIsTopCover) {
										// Attachments outside any level-2 or level-3 node go on
										// currentNode. Before the first header, currentNode is the
										// detached starting node, which joins the root only once a
										// cover image is found. Leading text and non-image
										// attachments stay off the tree until then.
										parentNode.addChildNode(currentNode);
										bIsTopCover = true;
									}
									currentNode.addAttachment(attachment);
								}
								contentSegIndex++;
								continue;
							}
						}
						if (childNode.getParentNode() != null) {
							// 添加文字到子节点
							if (childNode.getContent() != null) {
								// Paragraphs are joined with "<br/>", so "a" then "b" give
								// "a<br/>b".
								childNode.setContent(childNode.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								childNode.setContent(contentString);
							}
							// Column and category ids are rewritten on each appended line, so a
							// node keeps whatever cId held at its last text line.
							childNode.setColumnId(cId);
							childNode.setCategoryId(pub.getCategory());
						} else {
							// 添加文字到本节点
							if (currentNode.getContent() != null) {
								currentNode.setContent(currentNode
										.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								currentNode.setContent(contentString);
							}
							currentNode.setColumnId(cId);
							currentNode.setCategoryId(pub.getCategory());
						}
						contentSegIndex++;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @Title: parsePubContentsIfengWatchVIP
	 * @Description: 解析凤凰手机阅报期刊包
	 * @param pub
	 * @param periodPubDir
	 * @return: void 
	 */
	private static void parsePubContentsIfengWatchVIP(Pub pub, String periodPubDir) {
		// Walks the same state machine as the standard parser, with these differences. Lines are
		// not trimmed, and columnNode starts as the same detached node as currentNode. A "[..]"
		// pair anywhere in a line makes it a level-2 header. Level-3 titles are recognised by the
		// 16-hyphen separator or by whole-line ">“..”" and "<..>" forms.
		int contentSegIndex = 0;
		ContentNode parentNode = pub.getRootNode();
		ContentNode currentNode = new ContentNode();
		ContentNode childNode = new ContentNode();
		// The last level-1 column, which level-2 columns nest under.
		ContentNode columnNode = currentNode;
		
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		int cId = 0;
		boolean setCover = false;
		boolean bIsTopCover = false;
		boolean hasDescription = false;
		String contentSeg = pub.getRawFullContent();
		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		// 解析期刊内容
		for (String contentString : contentSegs) {
			// 查找一级栏目（【】括起来的）
			String tempString = findString(contentString, columnPattern);
			if (tempString != null) {
				//创建一级栏目
				ContentNode tmpCurrentNode = new ContentNode();
				tmpCurrentNode.setDate(pub.getDate());
				tmpCurrentNode.setTitle(String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString));
				currentNode = tmpCurrentNode;
				columnNode = currentNode;
				currentNode.setParentNode(parentNode);
				parentNode.addChildNode(currentNode);
				
				String columnName = String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString);
				PubConfigColumn column = category.findPubConfigColumn(columnName);
				if(column != null){
					cId = column.getId();
				}else{
					//当栏目id未找到时，忽略
					cId = 0;
				}

				// 去掉文字栏头，保留下来栏头后面的内容
				// 第一个栏头后的内容作为整个包的摘要
				if ((contentString.length() - 1) > String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString)
						.length()) {
					String comment = contentString.replace(
							String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE,
									tempString), "");
					currentNode.setContent(comment);
					if (!hasDescription) {
						pub.setDesc(comment);
						hasDescription = true;
					}
				}
				childNode = new ContentNode();
				contentSegIndex++;
			} else {
				// 查找二级栏目（[]括起来的）
				tempString = findString(contentString, childColumnPattern);
				// There is no position check here, so a text line such as "说明[注]" also opens a
				// level-2 column.
				if (tempString != null) {
					//创建二级栏目
					ContentNode tmpCurrentNode = new ContentNode();
					tmpCurrentNode.setDate(pub.getDate());					

					String columnName = String.format(FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE, tempString);
					PubConfigColumn column = category.findPubConfigColumn(columnName);
					if(column != null){
						cId = column.getId();
					}else{
						//当栏目id未找到时，忽略
						cId = 0;
					}
					
					tmpCurrentNode.setTitle(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
					// A level-2 column nests under the last level-1 column, so a second "[..]"
					// line becomes its sibling.
					tmpCurrentNode.setParentNode(columnNode);
					columnNode.addChildNode(tmpCurrentNode);
					currentNode = tmpCurrentNode;
					childNode = currentNode;
					contentSegIndex++;
				} else {
					// 下一段落的下标，已到末尾时取最后一段
					int nextSegIndex = contentSegIndex + 1 < contentSegs.length ? contentSegIndex + 1
							: contentSegs.length - 1;
					// These title forms are whole-line regex matches done through matches(), which
					// compiles both patterns again for each line that reaches this test.
					if (contentSegs[nextSegIndex]
								.contains(PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_1)
						|| matches(contentString, PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_2)
						|| matches(contentString, PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_3)) {
						// 三级栏目（下一段为分隔线，或本段为>“...”、<...>形式）
						ContentNode tmpCurrentNode = new ContentNode();
						tmpCurrentNode.setDate(pub.getDate());					
						tmpCurrentNode.setTitle(contentString);
						tmpCurrentNode.setParentNode(currentNode);
						currentNode.addChildNode(tmpCurrentNode);
						childNode = tmpCurrentNode;
						contentSegIndex++;
					} else {
						// 内容处理
						// 检查是否有{}括起来的附件描述
						tempString = findString(contentString,
								attachmentPattern);
						if (tempString != null) {
							// 录入文件cid
							String cid = findString(tempString,
									attachmentIdPattern);
							// 录入ContentType
							String contentType = findString(tempString,
									attachmentTypePattern);
							String filePath = "";
							
							// 封面id取最近的附件id
							pub.setCoverId(Long.valueOf(cid));
							
							try {
								filePath = FileSystem
										.findFilePathByNameInSpecialDir(
												periodPubDir, cid);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 生成MMSFrame对象
							MMSFrame mmsFrame = createPubFrame(filePath, cid,
									contentType);
							// 生成Attach对象
							PubAttachment attachment = MMSAnalyzerUtils
									.createPeriodPubAttachment(contentType,
											mmsFrame);
							if (attachment != null) {
								// 第一张图片设为封面
								if (attachment instanceof ImageAttachment && !setCover) {
									pub.setCover((ImageAttachment) attachment);
									pub.setCoverFilepath(filePath);
									setCover = true;
								}
								// 添加这个附件到节点
								if (childNode.getParentNode() != null) {
									childNode.addAttachment(attachment);
								} else {
									// 找到封面后把当前节点加入根节点（只加一次）
									if (setCover && !bIsTopCover) {
										parentNode.addChildNode(currentNode);
										bIsTopCover = true;
									}
									currentNode.addAttachment(attachment);
								}
								contentSegIndex++;
								continue;
							}
						}
						if (childNode.getParentNode() != null) {
							// 添加文字到子节点
							if (childNode.getContent() != null) {
								childNode.setContent(childNode.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								childNode.setContent(contentString);
							}
							childNode.setColumnId(cId);
							childNode.setCategoryId(pub.getCategory());
						} else {
							// 添加文字到本节点
							if (currentNode.getContent() != null) {
								currentNode.setContent(currentNode
										.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								currentNode.setContent(contentString);
							}
							currentNode.setColumnId(cId);
							currentNode.setCategoryId(pub.getCategory());
						}
						contentSegIndex++;
					}
				}
			}
		}
		// The finished root node is passed to Test.test once parsing ends.
		Test.test(pub.getRootNode());
	}
	
	/**
	 * 
	 * @Title: matches
	 * @Description: 整个字符串是否匹配正则
	 * @param originString
	 * @param patternString
	 * @return: boolean 
	 */
	public static boolean matches(String originString, String patternString){
		// Unlike findString, this requires the whole string to match and compiles the pattern on
		// every call. For example, matches(">“专访”", ">“(.*?)”") is true, while a trailing word
		// after the closing quote makes it false.
		boolean isMatch = false;
		Pattern p = Pattern.compile(patternString);
		Matcher m = p.matcher(originString);
		isMatch = m.matches();
		return isMatch;
	}
	
	/**
	 * 
	 * @Title: parsePubContentsIfengWeeklyVIP
	 * @Description: 解析凤凰周刊期刊包
	 * @param pub
	 * @param periodPubDir
	 * @return: void 
	 */
	private static void parsePubContentsIfengWeeklyVIP(Pub pub, String periodPubDir) {
		// Follows the Ifeng watch parser's header rules but keeps a separate detached columnNode
		// at the start. It stamps level-3 nodes with the current time and writes category id -1 on
		// text nodes.
		int contentSegIndex = 0;
		ContentNode parentNode = pub.getRootNode();
		ContentNode currentNode = new ContentNode();
		ContentNode childNode = new ContentNode();
		// 当前一级栏目节点
		ContentNode columnNode = new ContentNode();
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		int cId = 0;
		boolean setCover = false;
		boolean bIsTopCover = false;
		boolean hasDescription = false;
		String contentSeg = pub.getRawFullContent();

		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		// 解析期刊内容
		for (String contentString : contentSegs) {
			// 输出行号和段落内容
			System.out.println("[" + contentSegIndex + "]:" + contentString);
			// 查找一级栏目（【】括起来的）
			String tempString = findString(contentString, columnPattern);
			if (tempString != null) {
				//创建一级栏目
				ContentNode tmpCurrentNode = new ContentNode();
				tmpCurrentNode.setDate(pub.getDate());
				tmpCurrentNode.setTitle(String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString));
				currentNode = tmpCurrentNode;
				currentNode.setParentNode(parentNode);
				parentNode.addChildNode(currentNode);
				columnNode = currentNode;
					
				String columnName = String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString);
				PubConfigColumn column = category.findPubConfigColumn(columnName);
				if(column != null){
					cId = column.getId();
				}else{
					//当栏目id未找到时，忽略
					cId = 0;
				}

				// 去掉文字栏头，保留下来栏头后面的内容
				// 第一个栏头后的内容作为整个包的摘要
				if ((contentString.length() - 1) > String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString)
						.length()) {
					String comment = contentString.replace(
							String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE,
									tempString), "");
					currentNode.setContent(comment);
					if (!hasDescription) {
						pub.setDesc(comment);
						hasDescription = true;
					}
				}
				childNode = new ContentNode();
				contentSegIndex++;
			} else {
				// 查找二级栏目（[]括起来的）
				tempString = findString(contentString, childColumnPattern);
				if (tempString != null) {
					//创建二级栏目
					ContentNode tmpCurrentNode = new ContentNode();
					tmpCurrentNode.setDate(pub.getDate());					

					String columnName = String.format(FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE, tempString);
					PubConfigColumn column = category.findPubConfigColumn(columnName);
					if(column != null){
						cId = column.getId();
					}else{
						//当栏目id未找到时，忽略
						cId = 0;
					}
					
					tmpCurrentNode.setTitle(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
					currentNode = tmpCurrentNode;
					currentNode.setParentNode(columnNode);
					columnNode.addChildNode(currentNode);
					childNode = currentNode;
					contentSegIndex++;
				} else {
					// 下一段落的下标，已到末尾时取最后一段
					int nextSegIndex = contentSegIndex + 1 < contentSegs.length ? contentSegIndex + 1
							: contentSegs.length - 1;
					if (contentSegs[nextSegIndex]
								.contains(PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_1)
						|| matches(contentString, PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_2)
						|| matches(contentString, PATTERN_PERIOD_PUB_IFENG_LEVEL3_COLUMN_TITLE_3)) {
						// 三级栏目（下一段为分隔线，或本段为>“...”、<...>形式）
						ContentNode tmpCurrentNode = new ContentNode();
						// Level-3 nodes here get the time of parsing rather than the Pub date that
						// the other nodes of this routine receive.
						tmpCurrentNode.setDate(new Date());					
						tmpCurrentNode.setTitle(contentString);
						tmpCurrentNode.setParentNode(currentNode);
						currentNode.addChildNode(tmpCurrentNode);
						childNode = tmpCurrentNode;
						contentSegIndex++;
					} else {
						// 内容处理
						// 检查是否有{}括起来的附件描述
						tempString = findString(contentString,
								attachmentPattern);
						if (tempString != null) {
							// 录入文件cid
							String cid = findString(tempString,
									attachmentIdPattern);
							// 录入ContentType
							String contentType = findString(tempString,
									attachmentTypePattern);
							String filePath = "";
							
							// 封面id取最近的附件id
							pub.setCoverId(Long.valueOf(cid));
							
							try {
								filePath = FileSystem
										.findFilePathByNameInSpecialDir(
												periodPubDir, cid);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 生成MMSFrame对象
							MMSFrame mmsFrame = createPubFrame(filePath, cid,
									contentType);
							// 生成Attach对象
							PubAttachment attachment = MMSAnalyzerUtils
									.createPeriodPubAttachment(contentType,
											mmsFrame);
							if (attachment != null) {
								// 第一张图片设为封面
								if (attachment instanceof ImageAttachment && !setCover) {
									pub.setCover((ImageAttachment) attachment);
									pub.setCoverFilepath(filePath);
									setCover = true;
								}
								// 添加这个附件到节点
								if (childNode.getParentNode() != null) {
									childNode.addAttachment(attachment);
								} else {
									// 找到封面后把当前节点加入根节点（只加一次）
									if (setCover && !bIsTopCover) {
										parentNode.addChildNode(currentNode);
										bIsTopCover = true;
									}
									currentNode.addAttachment(attachment);
								}
								contentSegIndex++;
								continue;
							}
						}
						if (childNode.getParentNode() != null) {
							// 添加文字到子节点
							if (childNode.getContent() != null) {
								childNode.setContent(childNode.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								childNode.setContent(contentString);
							}
							childNode.setColumnId(cId);
							// Text nodes carry category id -1 here instead of the Pub's category,
							// while cId still comes from the configuration lookup.
							childNode.setCategoryId(-1);
						} else {
							// 添加文字到本节点
							if (currentNode.getContent() != null) {
								currentNode.setContent(currentNode
										.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								currentNode.setContent(contentString);
							}
							currentNode.setColumnId(cId);
							currentNode.setCategoryId(-1);
						}
						contentSegIndex++;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @Title: parsePubContentsAnhui
	 * @Description: 解析安徽期刊包内容
	 * @param pub
	 * @param periodPubDir
	 * @return: void 
	 */
	private static void parsePubContentsAnhui(Pub pub, String periodPubDir) {
		// Uses the same scheme as the standard parser, without trimming or the start-of-line
		// check. 『』 marks level-2 columns, and a run of six U+2014 characters on the next line or
		// a leading ">>" marks level-3 titles.
		int contentSegIndex = 0;
		ContentNode parentNode = pub.getRootNode();
		ContentNode currentNode = new ContentNode();
		ContentNode childNode = new ContentNode();
		// 当前一级栏目节点
		ContentNode columnNode = new ContentNode();
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		int cId = 0;
		boolean setCover = false;
		boolean bIsTopCover = false;
		boolean hasDescription = false;
		String contentSeg = pub.getRawFullContent();
		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		// 解析期刊内容
		for (String contentString : contentSegs) {
			// 查找一级栏目（【】括起来的）
			String tempString = findString(contentString, anHuiColumnPattern);
			if (tempString != null) {
				//创建一级栏目
				ContentNode tmpCurrentNode = new ContentNode();
				tmpCurrentNode.setDate(pub.getDate());
				tmpCurrentNode.setTitle(String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString));
				currentNode = tmpCurrentNode;
				currentNode.setParentNode(parentNode);
				parentNode.addChildNode(currentNode);
				columnNode = currentNode;
				
				String columnName = String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString);
				PubConfigColumn column = category.findPubConfigColumn(columnName);
				if(column != null){
					cId = column.getId();
				}else{
					//当栏目id未找到时，忽略
					cId = 0;
				}

				// 去掉文字栏头，保留下来栏头后面的内容
				// 第一个栏头后的内容作为整个包的摘要
				if ((contentString.length() - 1) > String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString)
						.length()) {
					String comment = contentString.replace(
							String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE,
									tempString), "");
					currentNode.setContent(comment);
					if (!hasDescription) {
						pub.setDesc(comment);
						hasDescription = true;
					}
				}
				childNode = new ContentNode();
				contentSegIndex++;
			} else {
				// 查找二级栏目（『』括起来的）
				tempString = findString(contentString, anhuiChildColumnPattern);
							
				// The title is stored and looked up in the "[..]" form, so "『本地』" becomes a node
				// titled "[本地]" and is matched against column "[本地]" in the configuration.
				if (tempString != null) {
					//创建二级栏目
					ContentNode tmpCurrentNode = new ContentNode();
					tmpCurrentNode.setDate(pub.getDate());					

					String columnName = String.format(FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE, tempString);
					PubConfigColumn column = category.findPubConfigColumn(columnName);
					if(column != null){
						cId = column.getId();
					}else{
						//当栏目id未找到时，忽略
						cId = 0;
					}
					
					tmpCurrentNode.setTitle(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
					tmpCurrentNode.setParentNode(columnNode);
					columnNode.addChildNode(tmpCurrentNode);
					currentNode = tmpCurrentNode;
					childNode = currentNode;
					
					contentSegIndex++;
				} else {
					// 下一段落的下标，已到末尾时取最后一段
					int nextSegIndex = contentSegIndex + 1 < contentSegs.length ? contentSegIndex + 1
							: contentSegs.length - 1;
					if (contentSegs[nextSegIndex]
								.contains(PATTERN_PERIOD_PUB_ANHUI_LEVEL3_COLUMN_TITLE_1)
						|| contentString
								.startsWith(PATTERN_PERIOD_PUB_ANHUI_LEVEL3_COLUMN_TITLE_2)) {
						// 三级栏目（下一段为——————或本段以>>开头）
						ContentNode tmpCurrentNode = new ContentNode();
						tmpCurrentNode.setDate(pub.getDate());					
						tmpCurrentNode.setTitle(contentString);
						tmpCurrentNode.setParentNode(currentNode);
						currentNode.addChildNode(tmpCurrentNode);
						childNode = tmpCurrentNode;
						contentSegIndex++;
					} else {
						// 内容处理
						// 检查是否有{}括起来的附件描述
						tempString = findString(contentString,
								attachmentPattern);
						if (tempString != null) {
							// 录入文件cid
							String cid = findString(tempString,
									attachmentIdPattern);
							// 录入ContentType
							String contentType = findString(tempString,
									attachmentTypePattern);
							String filePath = "";
							
							// 封面id取最近的附件id
							pub.setCoverId(Long.valueOf(cid));
							
							try {
								filePath = FileSystem
										.findFilePathByNameInSpecialDir(
												periodPubDir, cid);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 生成MMSFrame对象
							MMSFrame mmsFrame = createPubFrame(filePath, cid,
									contentType);
							// 生成Attach对象
							PubAttachment attachment = MMSAnalyzerUtils
									.createPeriodPubAttachment(contentType,
											mmsFrame);
							if (attachment != null) {
								// 第一张图片设为封面
								if (attachment instanceof ImageAttachment && !setCover) {
									pub.setCover((ImageAttachment) attachment);
									pub.setCoverFilepath(filePath);
									setCover = true;
								}
								// 添加这个附件到节点
								if (childNode.getParentNode() != null) {
									childNode.addAttachment(attachment);
								} else {
									// 找到封面后把当前节点加入根节点（只加一次）
									if (setCover && !bIsTopCover) {
										parentNode.addChildNode(currentNode);
										bIsTopCover = true;
									}
									currentNode.addAttachment(attachment);
								}
								contentSegIndex++;
								continue;
							}
						}
						if (childNode.getParentNode() != null) {
							// 添加文字到子节点
							if (childNode.getContent() != null) {
								childNode.setContent(childNode.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								childNode.setContent(contentString);
							}
							childNode.setColumnId(cId);
							childNode.setCategoryId(pub.getCategory());
						} else {
							// 添加文字到本节点
							if (currentNode.getContent() != null) {
								currentNode.setContent(currentNode
										.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								currentNode.setContent(contentString);
							}
							currentNode.setColumnId(cId);
							currentNode.setCategoryId(pub.getCategory());
						}
						contentSegIndex++;
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * @Title: parsePubContentsXinhua
	 * @Description: 解析新华手机报期刊包
	 * @param pub
	 * @param periodPubDir
	 * @return: void 
	 */
	private static void parsePubContentsXinhua(Pub pub, String periodPubDir) {
		// Recognises the standard parser's header markers ("【】", "[..]", 14 hyphens, ">>") but
		// without trimming or the start-of-line check for level 2. It stamps text nodes with
		// category id -1.
		int contentSegIndex = 0;
		ContentNode parentNode = pub.getRootNode();
		ContentNode currentNode = new ContentNode();
		ContentNode childNode = new ContentNode();
		// 当前一级栏目节点
		ContentNode columnNode = new ContentNode();
		PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
		int cId = 0;
		boolean setCover = false;
		boolean bIsTopCover = false;
		boolean hasDescription = false;
		String contentSeg = pub.getRawFullContent();
		// 分隔后的期刊段落
		String[] contentSegs = contentSeg.split(SEP_PERIOD_PUB_PARAGRAPH);
		// 解析期刊内容
		for (String contentString : contentSegs) {
			// 查找一级栏目（【】括起来的）
			String tempString = findString(contentString, columnPattern);
			
			if (tempString != null) {
				//创建一级栏目
				ContentNode tmpCurrentNode = new ContentNode();
				tmpCurrentNode.setDate(pub.getDate());
				tmpCurrentNode.setTitle(String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString));

				currentNode = tmpCurrentNode;
				currentNode.setParentNode(parentNode);
				parentNode.addChildNode(currentNode);
				columnNode = currentNode;
				
				String columnName = String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString);
				PubConfigColumn column = category.findPubConfigColumn(columnName);
				if(column != null){
					cId = column.getId();
				}else{
					//当栏目id未找到时，忽略
					cId = 0;
				}

				// 去掉文字栏头，保留下来栏头后面的内容
				// 第一个栏头后的内容作为整个包的摘要
				if ((contentString.length() - 1) > String.format(
						FORMAT_PERIOD_PUB_COLUMN_TITLE, tempString)
						.length()) {
					String comment = contentString.replace(
							String.format(FORMAT_PERIOD_PUB_COLUMN_TITLE,
									tempString), "");
					currentNode.setContent(comment);
					if (!hasDescription) {
						pub.setDesc(comment);
						hasDescription = true;
					}
				}
				childNode = new ContentNode();
				contentSegIndex++;
			} else {
				// 查找二级栏目（[]括起来的）
				tempString = findString(contentString, childColumnPattern);
				if (tempString != null) {
					//创建二级栏目
					ContentNode tmpCurrentNode = new ContentNode();
					tmpCurrentNode.setDate(pub.getDate());					

					String columnName = String.format(FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE, tempString);
					PubConfigColumn column = category.findPubConfigColumn(columnName);
					if(column != null){
						cId = column.getId();
					}else{
						//当栏目id未找到时，忽略
						cId = 0;
					}
					
					tmpCurrentNode.setTitle(String.format(
							FORMAT_PERIOD_PUB_CHILDREN_COLUMN_TITLE,
							tempString));
					currentNode = tmpCurrentNode;
					currentNode.setParentNode(columnNode);
					columnNode.addChildNode(currentNode);
					childNode = currentNode;

					contentSegIndex++;
				} else {
					// 下一段落的下标，已到末尾时取最后一段
					int nextSegIndex = contentSegIndex + 1 < contentSegs.length ? contentSegIndex + 1
							: contentSegs.length - 1;
					if (contentSegs[nextSegIndex]
								.contains(PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_1)
						|| contentString.startsWith(PATTERN_PERIOD_PUB_LEVEL3_COLUMN_TITLE_2)) {
						// 三级栏目（下一段为--------------或本段以>>开头）
						ContentNode tmpCurrentNode = new ContentNode();
						tmpCurrentNode.setDate(pub.getDate());					
						tmpCurrentNode.setTitle(contentString);
						tmpCurrentNode.setParentNode(currentNode);
						currentNode.addChildNode(tmpCurrentNode);
						childNode = tmpCurrentNode;
						contentSegIndex++;
					} else {
						// 内容处理
						// 检查是否有{}括起来的附件描述
						tempString = findString(contentString,
								attachmentPattern);
						if (tempString != null) {
							// 录入文件cid
							String cid = findString(tempString,
									attachmentIdPattern);
							// 录入ContentType
							String contentType = findString(tempString,
									attachmentTypePattern);
							String filePath = "";
							
							// 封面id取最近的附件id
							pub.setCoverId(Long.valueOf(cid));
							
							try {
								filePath = FileSystem
										.findFilePathByNameInSpecialDir(
												periodPubDir, cid);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// 生成MMSFrame对象
							MMSFrame mmsFrame = createPubFrame(filePath, cid,
									contentType);
							// 生成Attach对象
							PubAttachment attachment = MMSAnalyzerUtils
									.createPeriodPubAttachment(contentType,
											mmsFrame);
							if (attachment != null) {
								// 第一张图片设为封面
								if (attachment instanceof ImageAttachment && !setCover) {
									pub.setCover((ImageAttachment) attachment);
									pub.setCoverFilepath(filePath);
									setCover = true;
								}
								// 添加这个附件到节点
								if (childNode.getParentNode() != null) {
									childNode.addAttachment(attachment);
								} else {
									// 找到封面后把当前节点加入根节点（只加一次）
									if (setCover && !bIsTopCover) {
										parentNode.addChildNode(currentNode);
										bIsTopCover = true;
									}
									currentNode.addAttachment(attachment);
								}
								contentSegIndex++;
								continue;
							}
						}
						if (childNode.getParentNode() != null) {
							// 添加文字到子节点
							if (childNode.getContent() != null) {
								childNode.setContent(childNode.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								childNode.setContent(contentString);
							}
							childNode.setColumnId(cId);
							childNode.setCategoryId(-1);
						} else {
							// 添加文字到本节点
							if (currentNode.getContent() != null) {
								currentNode.setContent(currentNode
										.getContent()
										+ HTML_SEP_PARAGRAPH + contentString);
							} else {
								currentNode.setContent(contentString);
							}
							currentNode.setColumnId(cId);
							currentNode.setCategoryId(-1);
						}
						contentSegIndex++;
					}
				}
			}
		}
	}

	/**
	 * Builds a frame from the file by content type. "image/jpeg" or "image/gif" give an image
	 * frame filled by createBitmap; "audio/amr" or an empty type give a sound frame filled by
	 * createSound. Any other type, a null type or a file that cannot be opened gives null.
	 */
	private static MMSFrame createPubFrame(String fileRealPath, String cid,
			String contentType) {
		// The resolver is fetched on first use and cached in the static field for later calls.
		if (mContentResolver == null) {
			mContentResolver = mContext.getContentResolver();
		}
		MMSFrame frame = null;

		try {
			// The stream is opened before the type check, so even an unknown type needs an
			// existing file; only the matching create call reads from it.
			InputStream is = new FileInputStream(new File(fileRealPath));
			if ("image/jpeg".equals(contentType)
					|| "image/gif".equals(contentType)) {
				MMSImageFrame imageFrame = new MMSImageFrame();
				imageFrame.setContentType(contentType);
				imageFrame.setCid(cid);
				imageFrame.createBitmap(is);
				frame = imageFrame;
			} else if ("audio/amr".equals(contentType)
					|| "".equals(contentType)) {
				MMSSoundFrame soundFrame = new MMSSoundFrame();
				soundFrame.setContentType(contentType);
				soundFrame.setCid(cid);
				soundFrame.createSound(is);
				frame = soundFrame;
			}
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return frame;
	}

	/**
	 * Hashes the title followed by the date in milliseconds, so the key changes if either changes.
	 * For example, title "晨报#7" with time 5000 hashes "晨报#75000". It must run after the title and
	 * date are set, as parsePeriodPubContent does. A null Pub or title gives a null key.
	 */
	private static String generatePubId(Pub pub) {
		String key = null;
		if (pub != null && pub.getTitle() != null) {
			key = Crypt.getMD5Str(
					pub.getTitle() + pub.getDate().getTime());
		}
		return key;
	}

}
