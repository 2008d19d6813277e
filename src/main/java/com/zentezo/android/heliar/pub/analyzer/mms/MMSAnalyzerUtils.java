package com.zentezo.android.heliar.pub.analyzer.mms;

import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.pub.vo.SoundAttachment;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.raw.mms.MMSFrame;
import com.zentezo.android.heliar.raw.mms.MMSImageFrame;
import com.zentezo.android.heliar.raw.mms.MMSSoundFrame;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 彩信分析公用代码
 */
public class MMSAnalyzerUtils {

    /**
     * format for cid
     */
    public static final String FORMAT_MMS_CID = "<%s>";

    /*
    * format is 【%s】, need a replace with source format
    * */
    public static final String FORMAT_MMS_COLUMN_TITLE = "【%s】";

    // format is [%s]
    public static final String FORMAT_MMS_CHILDREN_COLUMN_TITLE = "[%s]";

	/*
    * file type
	* */
    public static final String FILETYPE_AMR = "amr";
    public static final String FILETYPE_MIDI = "mid";
    public static final String FILETYPE_JPEG = "jpg";
    public static final String FILETYPE_GIF = "gif";

   /**
     * 根据文件名寻找附件对象
     * @param cid attachment file name
     * @param mms mms holding the attachment frames
     * @return attachment, or null for an unknown file type
     */
    public static PubAttachment createPubAttachment(String cid, MMS mms) {
        PubAttachment attachment = null;
        if (cid == null || mms == null || mms.getAttachmentFrameMap() == null) {
            return null;
        }
        // Frames are keyed by the cid wrapped in angle brackets, e.g. cid:61466 is looked up as
        // <cid:61466>.
        Object frame = mms.getAttachmentFrameMap().get(String.format(FORMAT_MMS_CID, cid));
        // The type is chosen by the cid suffix and must agree with the frame class; a missing
        // frame fails every instanceof check and yields null.
        if (cid.endsWith(FILETYPE_AMR) && frame instanceof MMSSoundFrame) {
            attachment = new SoundAttachment();
            attachment.setContentType("audio/amr");
            MMSSoundFrame soundFrame = (MMSSoundFrame) frame;
            ((SoundAttachment) attachment).setSoundContent(soundFrame.getSoundContent());
        }
        if (cid.endsWith(FILETYPE_MIDI) && frame instanceof MMSSoundFrame) {
            attachment = new SoundAttachment();
            // MIDI sound gets an empty content type, unlike AMR.
            attachment.setContentType("");
            MMSSoundFrame soundFrame = (MMSSoundFrame) frame;
            ((SoundAttachment) attachment).setSoundContent(soundFrame.getSoundContent());
        }
        if (cid.endsWith(FILETYPE_JPEG) && frame instanceof MMSImageFrame) {
            attachment = new ImageAttachment();
            attachment.setContentType("image/jpeg");
            MMSImageFrame imageFrame = (MMSImageFrame) frame;
            ((ImageAttachment) attachment).setBitmap(imageFrame.getImage());
        }
        if (cid.endsWith(FILETYPE_GIF) && frame instanceof MMSImageFrame) {
            attachment = new ImageAttachment();
            attachment.setContentType("image/gif");
            MMSImageFrame imageFrame = (MMSImageFrame) frame;
            ((ImageAttachment) attachment).setBitmap(imageFrame.getImage());
        }

        if (attachment != null) {
            attachment.setName(cid);
        }

        return attachment;

    }

    /**
     * 根据文件类型从帧创建附件对象
     * @param cid attachment type or file name
     * @param frame frame holding the attachment content
     * @return attachment, or null for an unknown file type
     */
    public static PubAttachment createPeriodPubAttachment(String cid, MMSFrame frame) {
        PubAttachment attachment = null;
        if (cid == null) {
            return null;
        }
        if (cid.endsWith(FILETYPE_AMR) && frame instanceof MMSSoundFrame) {
            attachment = new SoundAttachment();
            attachment.setContentType("audio/amr");
            MMSSoundFrame soundFrame = (MMSSoundFrame) frame;
            ((SoundAttachment) attachment).setSoundContent(soundFrame.getSoundContent());
        }
        if (cid.endsWith(FILETYPE_MIDI) && frame instanceof MMSSoundFrame) {
            attachment = new SoundAttachment();
            attachment.setContentType("");
            MMSSoundFrame soundFrame = (MMSSoundFrame) frame;
            ((SoundAttachment) attachment).setSoundContent(soundFrame.getSoundContent());
        }
        // Unlike createPubAttachment, this also accepts a jpeg suffix.
        if ((cid.endsWith(FILETYPE_JPEG) || cid.endsWith("jpeg")) && frame instanceof MMSImageFrame) {
            attachment = new ImageAttachment();
            attachment.setContentType("image/jpeg");
            MMSImageFrame imageFrame = (MMSImageFrame) frame;
            ((ImageAttachment) attachment).setBitmap(imageFrame.getImage());
        }
        if (cid.endsWith(FILETYPE_GIF) && frame instanceof MMSImageFrame) {
            attachment = new ImageAttachment();
            attachment.setContentType("image/gif");
            MMSImageFrame imageFrame = (MMSImageFrame) frame;
            ((ImageAttachment) attachment).setBitmap(imageFrame.getImage());
        }

        if (attachment != null) {
            attachment.setName(cid);
        }

        return attachment;

    }

    /**
     * 使用pattern寻找字串，返回第一个匹配的第二个分组
     *
     * @param text text to search
     * @param pattern pattern with at least two groups
     * @return the second group of the first match, or null if nothing matches
     *
     */
    public static String findString(String text, Pattern pattern) {

        Matcher matcher = pattern.matcher(text);

        String attached = null;

        if (matcher.find()) {
            // Group 2 is the inner capture of the patterns used here; a pattern with fewer groups
            // throws.
            attached = matcher.group(2);
        }

        return attached;
    }

    /**
     * 使用规则验证段落
     * @param input input string
     * @param matchRule match rule
     * @return whether the whole input matches the rule
     */
    public static boolean matches(String input, String matchRule) {

        // The rule is compiled on every call.
        Pattern pattern = Pattern.compile(matchRule);
        Matcher matcher = pattern.matcher(input);

        return matcher.matches();
    }
}
