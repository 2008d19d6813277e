/*
 * Turns a parsed MMS into styled display text: the subject, a blank line, then each frame in order
 * followed by a blank line. Text frames add their text, JPEG or GIF frames add "img" covered by an
 * ImageSpan of the frame's image, and other frames add only the separator.
 */
package com.zentezo.android.heliar.raw.mms;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.List;

public class MMSRender {
	public final static String PARAGRAPH_SEPARATOR = "\n\n";
	public static final String SPAN_IMAGE = "img";
	public static SpannableStringBuilder render(MMS mms) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String subject = mms.getSubject();
		ssb.append(subject);
		ssb.append(PARAGRAPH_SEPARATOR);
		List<MMSFrame> frames = mms.getFrames();
		for (MMSFrame frame : frames) {
			// Exact equals works because MMSParser stores content types lowercased. The casts rely
			// on it pairing text/plain with MMSTextFrame and the image types with MMSImageFrame.
			if (frame.getContentType().equals(MMSParser.CONTENT_TYPE_TEXT)) {
				MMSTextFrame txtframe = (MMSTextFrame) frame;
				ssb.append(txtframe.getText());
			} else if (frame.getContentType().equals(MMSParser.CONTENT_TYPE_JPG)
					|| frame.getContentType().equals(MMSParser.CONTENT_TYPE_GIF)){
				MMSImageFrame imgFrame = (MMSImageFrame) frame;
				ImageSpan span = new ImageSpan(imgFrame.getImage(),
						ImageSpan.ALIGN_BASELINE);
				SpannableStringBuilder ims = new SpannableStringBuilder(SPAN_IMAGE);
				ims.setSpan(span, 0, SPAN_IMAGE.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(ims);
			}
			ssb.append(PARAGRAPH_SEPARATOR);
		}
		return ssb;

	}
}
