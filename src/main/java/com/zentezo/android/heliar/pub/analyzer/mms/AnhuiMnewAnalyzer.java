/*
 * Turns one MMS into a Pub whose content is a tree of ContentNode objects. analyse copies the
 * header fields into the Pub, then extract walks the body line by line, tracking a current column
 * and a current page. Each line is tested in turn as a column heading, a pseudo-column heading, a
 * news title or an attachment marker, and anything else is appended as body text to the current
 * node.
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

/**
 * 负责“安徽移动新闻”本身固有格式MMS的解析
 * 
 * 
 * << 从MMS到公众账号的转换规则 >>
 * ＭＭＳ的主题（标题）对应于公众账号的标题
 * ＭＭＳ的内容对应于公众账号的页节点
 * 
 * 以下是ＭＭＳ中的几种格式规则：
 * 
 * 1.由【】包围的内容表示栏目的名称，对应于“真正的栏目”
 * 2.由『』包围的内容表示对应于“伪栏目”
 * 3.下一行含有—————— 或者以>>开头的一行表示新闻的标题
 * 4.ATT#<>#表示新闻的附件
 * 
 */
public class AnhuiMnewAnalyzer implements PubAnalyzer {
    public static final String ANALYZER_NAME = "ANHUIMNEW_ANALYZER";
    public static final String PATTERN_MMS_LEVEL1_COLUMN_TITLE = "(【(.*?)】)";
    public static final String PATTERN_MMS_LEVEL2_COLUMN_TITLE = "(『(.*?)』)";
    public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_1 = "——————";
    public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_2 = ">>";
    public static final String PATTERN_MMS_ATTACHMENT = "(ATT#<(.*?)>#)";
    public static final String PATTERN_PUB_TITLE = "";
    public static final String SEP_MMS_PARAGRAPH = "\n";
    public static final String HTML_SEP_PARAGRAPH = "<br/>";
    public static final String FILETYPE_JPEG = "jpg";
    public static final String FILETYPE_GIF = "gif";
    public static final String FILETYPE_MIDI = "mid";
    public static final String FILETYPE_AMR = "amr";
    public static final String FORMAT_MMS_COLUMN_TITLE = "【%s】";
    public static final String FORMAT_MMS_CHILDREN_COLUMN_TITLE = "[%s]";
    public static final String FORMAT_MMS_CID = "<%s>";
    
	/**
	 * The reluctant groups end at the first closing mark, so two bracket pairs on one line are not
	 * merged into one match.
	 */
	public Pattern attachmentPattern = Pattern.compile(PATTERN_MMS_ATTACHMENT);
	public Pattern columnPattern = Pattern.compile(PATTERN_MMS_LEVEL1_COLUMN_TITLE);
	public Pattern childColumnPattern = Pattern.compile(PATTERN_MMS_LEVEL2_COLUMN_TITLE);

	@Override
	public Pub analyse(Raw rawdata){
		Pub pub = new Pub();
		// Only MMS input works: any other Raw type fails at this cast with a ClassCastException.
		MMS mms = (MMS)rawdata;
		Log.d("Heliar-Log", mms.getSubject() + " address:" + mms.getAddress());
		// The category's id is read at once, so the configuration must hold a category for every
		// subject this analyzer is given.
		PubConfigCategory pubConfigCategory = PubConfig.getInstance().getPubConfigCategory(mms.getSubject());
		pub.setCategory(pubConfigCategory.getId());
		pub.setRawId(String.valueOf(mms.getId()));
		pub.setTitle(mms.getSubject());
		pub.setAuthor(mms.getAddress());
		pub.setDate(mms.getDate());
		pub.setRawFullContent(mms.getFullContent());
		pub.setAuthorize(mms.getToAddress());
		pub.setLockFlag(mms.getLocked());
		
		extract(pub, mms);
		
		return pub;
	}
	
    private void extract(Pub pub, MMS mms) {
        String[] lines = pub.getRawFullContent().split(SEP_MMS_PARAGRAPH);
        int columnId = 0;
        boolean findCover = false;
        boolean findDesc = false;
        PubConfigCategory pubConfigCategory = PubConfig.getInstance().getPubConfigCategory(pub.getCategory());
        ContentNode currentColumn;
        ContentNode parentNode;
        ContentNode currentPag;
        ContentNode root;
        
        root = pub.getRootNode();
        // index always equals the current line's position, since every path through the loop
        // raises it by one; the title test uses it to peek at the next line.
        int index=0;
        currentColumn = pub.getRootNode();
        currentPag = pub.getRootNode();
        // 伪栏目都挂在此节点下
        parentNode = pub.getRootNode();
        
        for (String line : lines) {
            String columnTitle = MMSAnalyzerUtils.findString(line, columnPattern);
            // A real column always hangs directly under the root; its configured id, or 0 if
            // unconfigured, applies to body text until the next heading.
            if (columnTitle != null) {
                //真实的栏目
                currentColumn = new ContentNode();
                currentColumn.setDate(pub.getDate());
                currentColumn.setTitle(String.format(FORMAT_MMS_COLUMN_TITLE, columnTitle));
                currentColumn.setParentNode(root);
                root.addChildNode(currentColumn);
                String title = String.format(FORMAT_MMS_COLUMN_TITLE, columnTitle);
                PubConfigColumn pubConfigColumn = pubConfigCategory.findPubConfigColumn(title);
                if(pubConfigColumn != null){
                	columnId = pubConfigColumn.getId();
                } else {
                	columnId = 0;
                }
                //新闻头条标题也有可能存在
                if(line.length() - 1 > title.length()){
                	String newsTitle = line.replace(title, "");
                	currentColumn.setContent(newsTitle);
                	if(!findDesc){
                		pub.setDesc(newsTitle);
                		findDesc = true;
                	}
                }
                // This page is given no parent here and is never added to the tree, so while it
                // stays unattached, body and attachment lines go to the column itself.
                currentPag = new ContentNode();
                index++;
                continue;
            } else {
            	String childColumnTitle = MMSAnalyzerUtils.findString(line, childColumnPattern);
            	if(childColumnTitle != null){
            		//伪栏目
            		currentPag = new ContentNode();
            		currentPag.setDate(pub.getDate());
            		// The found text is wrapped in square brackets, not 『』, before the config
            		// lookup, so configured pseudo-column titles must use that form.
            		String title = String.format(FORMAT_MMS_CHILDREN_COLUMN_TITLE, childColumnTitle);
            		PubConfigColumn pubConfigColumn = pubConfigCategory.findPubConfigColumn(title);
            		if(pubConfigColumn != null){
            			Log.d("Heliar-Log", "currentColumn.getId() = " + pubConfigColumn.getId());
            			columnId = pubConfigColumn.getId();
            		} else {
            			columnId = 0;
            		}
            		currentPag.setTitle(title);
            		// It joins the root's children, as parentNode never changes, but links to the
            		// current column as its parent, then serves as the column so later news titles
            		// nest under it.
            		currentPag.setParentNode(currentColumn);
            		parentNode.addChildNode(currentPag);
            		currentColumn = currentPag;
            		index++;
            		continue;
            	} else {
	                //region 详细解析
	                String nextline;
	                // On the last line the line is compared with itself, so a final line
	                // containing the dash separator becomes a title.
	                if(index+1 >= lines.length) {
	                	nextline = lines[lines.length - 1];
	                } else {
	                	nextline = lines[index + 1];
	                }
	                // A title is the line just above a dash separator, or a line starting with >>;
	                // the separator line is then handled like any other line.
	                if(nextline.contains(PATTERN_MMS_LEVEL3_COLUMN_TITLE_1) || line.startsWith(PATTERN_MMS_LEVEL3_COLUMN_TITLE_2)) {
	                    //新闻标题
	                    currentPag = new ContentNode();
	                    currentPag.setDate(pub.getDate());
	                    currentPag.setTitle(line);

	                    currentPag.setParentNode(currentColumn);
	                    currentColumn.addChildNode(currentPag);
	                    index++;
	                    continue;
	                }
	
	                // 新闻正文或者资源文件
	                String cid = MMSAnalyzerUtils.findString(line, attachmentPattern);
	                // If no attachment can be built for the marker, the line falls through and is
	                // stored as ordinary body text.
	                if (cid != null) {
	                    // 找到资源文件id
	                    PubAttachment attachment = MMSAnalyzerUtils.createPubAttachment(cid, mms);
	                    if (attachment != null) {
	                        // Only the first image attachment in the message becomes the cover.
	                        if(attachment instanceof ImageAttachment && !findCover){
	                            pub.setCover((ImageAttachment)attachment);
	                            findCover = true;
	                        }
	                        if(currentPag.getParentNode() != null){
	                        	currentPag.addAttachment(attachment);
	                        } else {
	                        	currentColumn.addAttachment(attachment);
	                        }
	                        index ++;
	                        continue;
	                    }
	                }
	
	                // 新闻正文
	                // 另外，此部分可以认为是包括符号>> 在内一起的整条新闻内容
	
	                if (currentPag.getParentNode() != null) {
	                    // 如果当前节点已经创建，则将内容append在其后
	                    if(currentPag.getContent() != null){
	                        // Paragraphs are joined with an HTML line break, so content A followed
	                        // by line B becomes A<br/>B.
	                        currentPag.setContent(currentPag.getContent() + HTML_SEP_PARAGRAPH + line);
	                    } else {
	                        currentPag.setContent(line);
	                    }
	                    // Column and category ids are stamped only on nodes that receive body
	                    // text, using the id from the most recent heading.
	                    currentPag.setColumnId(columnId);
	                    currentPag.setCategoryId(pub.getCategory());
	                } else {
	                    if(currentColumn.getContent() != null){
	                        currentColumn.setContent(currentColumn.getContent() + HTML_SEP_PARAGRAPH + line);
	                    } else {
	                        currentColumn.setContent(line);
	                    }
	                    currentColumn.setColumnId(columnId);
                        currentColumn.setCategoryId(pub.getCategory());
	                }
            	}
                index++;
                continue;
                //endregion
            }
        }
    } 
}
