/*
 * Turns one MMS into a Pub. analyse copies the message's subject, sender, recipient, date, full
 * text and lock flag onto a new Pub, resolves the category from the subject, then calls extract.
 * extract splits the text on newlines and builds a ContentNode tree under the Pub's root node. A
 * line holding 【..】 opens a column under root, a [..] line opens another column under root, and a
 * line followed by a dash run, or shaped wholly as >“..” or <..>, becomes a sub-node of the
 * current column. ATT#<..># lines become attachments, the first image becoming the cover, and all
 * other lines are joined with <br/> into the current node's text.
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

/*
        * Analyzer for MMS pub，extract the content from pub according to pub config information
        * */
public class IfengWatchVIPAnalyzer implements PubAnalyzer {

    /**
     * Name constant for this analyzer; nothing in this class reads it.
     */
    public static final String ANALYZER_NAME = "IFENGWATCH_ANALYZER";
    // format is <%s>, need a replace with source format
    public static final String FORMAT_MMS_CID = "<%s>";
    // \e3\80\916\e3\80\91\e6\9c\88\e6\89\8b\e8\a1\a8\e6\8e\92\e9\98\9f\e6\8f\90\e9\86\92
    // format is 【%s】, need a replace with source format
    public static final String FORMAT_MMS_COLUMN_TITLE = "【%s】";
    // format is [%s]
    public static final String FORMAT_MMS_CHILDREN_COLUMN_TITLE = "[%s]";
    // pattern: ATT#<cid:61466>#
    public static final String PATTERN_MMS_ATTACHMENT = "(ATT#<(.*?)>#)";
    // pattern: 【5】标题内容 — MMS标识1级title，title内容为5
    public static final String PATTERN_MMS_LEVEL1_COLUMN_TITLE = "(【(.*?)】)";
    // pattern:[标题内容]  — MMS标识2级title
    public static final String PATTERN_MMS_LEVEL2_COLUMN_TITLE = "(\\[(.*?)\\])";

    // pattern：末尾的自定义分隔符————— — MMS标识3级title
    public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_1 = "----------------";
    // pattern：">“某人”标题内容" - MMS标识3级title
    public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_2 = ">“(.*?)”";
    // pattern:<某人>  - MMS标识3级title
    public static final String PATTERN_MMS_LEVEL3_COLUMN_TITLE_3 = "<(.*?)>";

    public static final String PATTERN_PUB_TITLE = "";

    // the separator between paragraphs in orginal MMS item
    public static final String SEP_MMS_PARAGRAPH = "\n";
    /**
     * Joins successive text lines inside one node's content, so lines "a" and "b" end up as
     * "a<br/>b".
     */
    public static final String HTML_SEP_PARAGRAPH = "<br/>";

    /*
    * file type
    * */
    public static final String FILETYPE_AMR = "amr";
    public static final String FILETYPE_MIDI = "mid";
    public static final String FILETYPE_JPEG = "jpg";
    public static final String FILETYPE_GIF = "gif";

    /**
     * attachment pattern
     */
    public Pattern attachmentPattern;
    /**
     * level1 column title
     */
    public Pattern columnPattern;
    /**
     * level2 column title
     */
    public Pattern childColumnPattern;

    /**
     * constructor
     */
    public IfengWatchVIPAnalyzer() {
        // findString returns group 2 of each pattern, which is the inner text: "ATT#<cid:61466>#"
        // yields "cid:61466" and "【5】" yields "5". The level-3 patterns are instead compiled on
        // every matches call.
        attachmentPattern = Pattern.compile(PATTERN_MMS_ATTACHMENT);
        columnPattern = Pattern.compile(PATTERN_MMS_LEVEL1_COLUMN_TITLE);
        childColumnPattern = Pattern.compile(PATTERN_MMS_LEVEL2_COLUMN_TITLE);

    }

    @Override
    public Pub analyse(Raw source) {
        Pub pub = new Pub();

        // The cast throws ClassCastException for any Raw that is not an MMS.
        MMS mms = (MMS) source;

        Log.d("Heliar-Log", mms.getSubject() + " address:" + mms.getAddress());
        // find the category id of pub
        PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(mms.getSubject());
        // The category id must be set before extract runs, because extract looks the category up
        // again by this id.
        pub.setCategory(category.getId());

        pub.setRawId(String.valueOf(mms.getId()));
        pub.setTitle(mms.getSubject());
        pub.setAuthor(mms.getAddress());
        pub.setDate(mms.getDate());
        // extract reads the text back from the Pub rather than from mms, so it must be stored
        // before the call below. The date is likewise copied onto every node extract creates.
        pub.setRawFullContent(mms.getFullContent());
        pub.setAuthorize(mms.getToAddress());
        pub.setLockFlag(mms.getLocked());
        extract(pub, mms);

        return pub;
    }

    /*
    * extract the content from source
    * */
    private void extract(Pub pub, MMS mms) {

        // get the content of pub
        String str = pub.getRawFullContent();

        // different lines in content
        String[] paragraphs = str.split(SEP_MMS_PARAGRAPH);

        // the current line
        int lineIndex = 0;

        // root node
        ContentNode root = pub.getRootNode();

        // the current node
        ContentNode node = pub.getRootNode();
        // the current child node
        ContentNode childNode = pub.getRootNode();
        // the current parent node
        ContentNode pNode = pub.getRootNode();

        boolean findCover = false;
        boolean findDescription = false;

        // columnId holds the configured id of the most recent titled column, or 0 when that title
        // is not configured. It is stamped on each node that receives text until the next [..] or
        // 【..】 line changes it.
        PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory((Integer) pub.getCategory());
        PubConfigColumn pubConfigColumn = null;
        int columnId = 0;

        // 扫描所有行
        for (String paragraph : paragraphs) {
            // 检查第一级列标题
            String title = MMSAnalyzerUtils.findString(paragraph, columnPattern);
            // 是否为第一级列标题列
            if (title != null) {
                // 建立node，放入root的子列表
                ContentNode newNode = new ContentNode();
                // Top-level columns attach directly under root and become the current node, so
                // later sub-titles, attachments and text go to them.
                newNode.setDate(pub.getDate());
                newNode.setTitle(String.format(FORMAT_MMS_COLUMN_TITLE, title));
                newNode.setParentNode(root);
                root.addChildNode(newNode);
                node = newNode;
                // 设置打开时展开的列id
                String _title = String.format(FORMAT_MMS_COLUMN_TITLE, title);
                // Column config is matched on the bracketed form, so the captured "5" is searched
                // as "【5】".
                pubConfigColumn = category.findPubConfigColumn(_title);
                if (pubConfigColumn != null) {
                    columnId = pubConfigColumn.getId();
                } else {
                    columnId = 0;
                }

                // Only a line at least two characters longer than the title keeps a description.
                // "【5】abc" gives 6 - 1 = 5 > 3, so "abc" becomes the column's content and, for the
                // first such column, the Pub's description. "【5】a" gives 3 > 3, which is false, so
                // no text is kept.
                if (paragraph.length() - 1 > _title.length()) {

                    // The title is removed as plain text, whatever characters it holds.
                    String desc = paragraph.replace(_title, "");
                    // Every occurrence of the title is removed, not just the first one. Later text
                    // lines are appended after this with <br/>.
                    node.setContent(desc);

                    if (!findDescription) {
                        pub.setDesc(desc);
                        findDescription = true;
                    }
                }

                // 清空childNode
                childNode = new ContentNode();

                // lineIndex is bumped on every path before continue, so it stays equal to the
                // position in paragraphs that the next-line lookahead uses.
                lineIndex++;
                continue;
            }// 检查第二级列标题
            else {

                // 首先尝试[说法]
                title = MMSAnalyzerUtils.findString(paragraph, childColumnPattern);
                // A [..] line is tested only after the 【..】 check fails, so a line holding both is
                // treated as top-level.
                if (title != null) {
                    ContentNode newNode = new ContentNode();
                    newNode.setDate(pub.getDate());

                    String _title = String.format( FORMAT_MMS_CHILDREN_COLUMN_TITLE , title);
                    pubConfigColumn = category.findPubConfigColumn(_title);
                    if (pubConfigColumn != null) {
                        columnId = pubConfigColumn.getId();
                    } else {
                        columnId = 0;
                    }

                    newNode.setTitle(_title);
                    // pNode is never reassigned, so these nodes hang directly under root beside
                    // the 【..】 columns. Making the new node both node and childNode sends
                    // following text to it and nests later level-3 titles under it.
                    newNode.setParentNode(pNode);
                    pNode.addChildNode(newNode);
                    node = newNode;
                    childNode = node;

                    lineIndex++;
                    continue;

                } else { // 不是[说法],检查< — ---------- > 两个标志

                    // 检查下一行
                    int nextLineIndex = lineIndex + 1;
                    // On the last line the index is clamped to that same line, so the line is
                    // checked against its own text. A final line containing the dash run therefore
                    // becomes a level-3 title node.
                    if (nextLineIndex >= paragraphs.length) {
                        nextLineIndex = paragraphs.length - 1;
                    }
                    int result = paragraphs[nextLineIndex].indexOf(PATTERN_MMS_LEVEL3_COLUMN_TITLE_1);
                    // A line counts as a title when the following line contains the dash run
                    // anywhere in it. The dash line itself then goes through all the checks on its
                    // own pass.
                    if (result != -1) {
                        // 是 -----------------标志，建立列
                        ContentNode newNode = new ContentNode();
                        newNode.setDate(pub.getDate());

                        // The whole line, not a captured group, becomes the title, and the node
                        // nests under the current node. childNode moves to it, so following text
                        // and attachments go there.
                        newNode.setTitle(paragraph);

                        newNode.setParentNode(node);
                        node.addChildNode(newNode);
                        childNode = newNode;

                        lineIndex++;
                        continue;
                    } else {

                        // matches requires the whole line to fit. ">“Name”" or "<Name>" qualifies,
                        // but ">“Name” said" does not. An ATT#<..># marker fails both patterns
                        // because it starts with neither > nor <.
                        if (MMSAnalyzerUtils.matches(paragraph,PATTERN_MMS_LEVEL3_COLUMN_TITLE_2)
                                || MMSAnalyzerUtils.matches(paragraph,PATTERN_MMS_LEVEL3_COLUMN_TITLE_3)) {
                            // 是”“三级标题成立，建立列
                            ContentNode newNode = new ContentNode();
                            newNode.setDate(pub.getDate());

                            newNode.setTitle(paragraph);

                            newNode.setParentNode(node);
                            node.addChildNode(newNode);
                            childNode = newNode;

                            lineIndex++;
                            continue;
                        } else {
                            // 也不是“” 检查附件
                            //check if has attachment
                            String cid = MMSAnalyzerUtils.findString(paragraph, attachmentPattern);
                            // createPubAttachment wraps the id in <..> to find the frame and picks
                            // the type from the id's ending. It returns null for an unknown type
                            // or a missing frame, and the marker line then falls through and is
                            // stored as ordinary text.
                            if (cid != null ) {

                                PubAttachment attachment = MMSAnalyzerUtils.createPubAttachment(cid, mms);
                                if (attachment != null) {
                                    // set the first image attachment as cover
                                    if (attachment instanceof ImageAttachment) {
                                        // Only the first image that resolves becomes the cover;
                                        // later images are still attached to their nodes.
                                        if (!findCover) {
                                            pub.setCover((ImageAttachment) attachment);
                                            findCover = true;
                                        }
                                    }

                                    // Attachments go to childNode when its parent is set,
                                    // otherwise to the current column. After a 【..】 line,
                                    // childNode is a new node whose parent was never set, so this
                                    // picks node.
                                    if (childNode.getParentNode() != null) {
                                        childNode.addAttachment(attachment);
                                    } else {
                                        node.addAttachment(attachment);
                                    }

                                    lineIndex++;
                                    continue;
                                }

                            }
                            // 不是三级标题，也不是附件，认为就是content
                            if (childNode.getParentNode() != null) {
                                // The first text line sets the content outright, so the content
                                // has no leading <br/>.
                                if (childNode.getContent() != null) {
                                    childNode.setContent(childNode.getContent() + HTML_SEP_PARAGRAPH + paragraph);
                                } else {
                                    childNode.setContent(paragraph);
                                }

                                // Column id and category are restamped on each append, so the node
                                // carries the column id of the last title seen before its latest
                                // text.
                                childNode.setColumnId(columnId);
                                childNode.setCategoryId(pub.getCategory());
                            } else {
                                if (node.getContent() != null) {
                                    node.setContent(node.getContent() + HTML_SEP_PARAGRAPH + paragraph);
                                } else {
                                    node.setContent(paragraph);
                                }

                                node.setColumnId(columnId);
                                node.setCategoryId(pub.getCategory());
                            }

                            lineIndex++;
                            continue;
                        }

                    }

                }

            }

        }

    }

}
