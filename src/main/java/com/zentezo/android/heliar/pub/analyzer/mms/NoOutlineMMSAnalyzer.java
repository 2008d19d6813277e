package com.zentezo.android.heliar.pub.analyzer.mms;

import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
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
public class NoOutlineMMSAnalyzer implements PubAnalyzer {

    public static final String ANALYZER_NAME = "NO_OUTLINE_MMS_ANALYZER";
    // format is <%s>, need a replace with source format
    public static final String FORMAT_MMS_CID = "<%s>";
    // pattern: ATT#<cid:61466>#
    public static final String PATTERN_MMS_ATTACHMENT = "(ATT#<(.*?)>#)";

    // the separator between paragraphs in orginal MMS item
    public static final String SEP_MMS_PARAGRAPH = "\n";

    /*
    * file type
    * */
    public static final String FILETYPE_AMR = "amr";
    public static final String FILETYPE_MIDI = "mid";
    public static final String FILETYPE_JPEG = "jpg";
    public static final String FILETYPE_GIF = "gif";

    public Pattern attachmentPattern;

    /**
     * constructor
     */
    public NoOutlineMMSAnalyzer() {
        attachmentPattern = Pattern.compile(PATTERN_MMS_ATTACHMENT);
    }

    @Override
    public Pub analyse(Raw source) {
        Pub pub = new Pub();

        MMS mms = (MMS) source;

        // find the category id of pub
        PubConfigCategory category = PubConfig.getInstance().getPubConfigCategory(mms.getSubject());
        pub.setCategory(category.getId());

        pub.setRawId(String.valueOf(mms.getId()));
        pub.setTitle(mms.getSubject());
        pub.setAuthor(mms.getAddress());
        pub.setDate(mms.getDate());
        pub.setAuthorize(mms.getToAddress());
        pub.setRawFullContent(mms.getFullContent());
        pub.setLockFlag(mms.getLocked());

        extract(pub, mms);

        return pub;
    }

    /*
    * extract the content from source
    * */
    public void extract(Pub pub, MMS mms) {

        // get the content of pub
        String str = pub.getRawFullContent();

        // different lines in content
        String[] paragraphs = str.split(SEP_MMS_PARAGRAPH);

        // root node
        ContentNode root = pub.getRootNode();

        // the current node
        ContentNode node = new ContentNode();

        // the content for current node
        String content = "";

        boolean findCover = false;

        // 扫描所有行
        for (String paragraph : paragraphs) {
            //check if has attachment
            String cid = MMSAnalyzerUtils.findString(paragraph, attachmentPattern);
            if (cid != null ) {

                PubAttachment attachment = MMSAnalyzerUtils.createPubAttachment(cid, mms);
                if (attachment != null) {
                    // set the first image attachment as cover
                    if (attachment instanceof ImageAttachment) {
                        if (!findCover) {
                            pub.setCover((ImageAttachment) attachment);
                            findCover = true;
                        }
                    }

                    // Text gathered since the previous attachment becomes this node's content, so
                    // each node holds the text above its attachment.
                    node.setContent(content);
                    node.addAttachment(attachment);

                    root.addChildNode(node);

                    // Reset so the next node starts with empty text.
                    content = new String();
                    node = new ContentNode();

                    continue;
                }

            }
            // 不是附件，认为就是content
            content += paragraph + SEP_MMS_PARAGRAPH;
        }

        // The trailing node is always added, even when no text follows the last attachment,
        // leaving an empty node.
        node.setContent(content);
        root.addChildNode(node);
    }

}
