/*
 * Models one Android multimedia message: scalar fields come from setters, frames are appended in
 * order, and getFullContent and getAttachmentFrameMap build the parsed text and the attachment map
 * from those frames on first call, caching them in the fields inherited from Raw. Text frames add
 * their text. Image and sound frames add an ATT#cid# placeholder, and their cid is also the
 * frame's key in the attachment map, so each placeholder can be looked up there. The caches are
 * not refreshed when frames are added later.
 */
package com.zentezo.android.heliar.raw.mms;

import com.zentezo.android.heliar.raw.Raw;
import com.zentezo.android.heliar.raw.RawAttachment;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * MMS，代表了Android系统中的一个彩信。
 */
public class MMS extends Raw {
	public static final String MMS_PARAGRAPH_SEP = "\n\n";
	public static final String MMS_SUBJECT_SEP = "\n-----------------------------------";
	/**
	 * The %s is replaced by a frame's cid, so a cid of img1 gives ATT#img1# in the text.
	 */
	public static final String MMS_ATTACHMENT_TEMPLETE = "ATT#%s#";

	private int id;
	private String number;
	private String subject;
	private String toAddress;
	private MMSSmil smil;
	private int date;
	private int threadId;
	private String address;
	private int locked;
	private int read;

	private List<MMSFrame> frames = new LinkedList<MMSFrame>();

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	/**
	 * 添加彩信帧
	 * 
	 * @param frame
	 */
	public void addMMSFrame(MMSFrame frame) {
		frames.add(frame);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public MMSSmil getSmil() {
		return smil;
	}

	public void setSmil(MMSSmil smil) {
		this.smil = smil;
	}

	public List<MMSFrame> getFrames() {
		return frames;
	}

	public void setFrames(List<MMSFrame> frames) {
		this.frames = frames;
	}

	/**
	 * The stored value is in seconds; multiplying by the long 1000L widens before multiplying, so
	 * 1400000000 becomes 1400000000000 ms instead of overflowing int.
	 */
	public Date getDate() {
		return new Date(1000L * date);
	}

	public void setDate(int date) {
		this.date = date;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getFullContent() {
		if (null == fullContent) {
			fullContent = "";
			for (MMSFrame x : getFrames()) {
				if (x instanceof MMSTextFrame) {
					MMSTextFrame textFrame = (MMSTextFrame) x;
					// Each piece ends with the blank-line separator, so the result ends with \n\n
					// whenever a text, image or sound frame exists; other frame types add nothing,
					// and no frames give an empty string.
					fullContent += textFrame.getText() + MMS_PARAGRAPH_SEP;
				} else if (x instanceof MMSImageFrame) {
					MMSImageFrame imageFrame = (MMSImageFrame) x;
					fullContent += String.format(MMS_ATTACHMENT_TEMPLETE,
							imageFrame.getCid()) + MMS_PARAGRAPH_SEP;
				} else if (x instanceof MMSSoundFrame) {
					MMSSoundFrame soundFrame = (MMSSoundFrame) x;
					fullContent += String.format(MMS_ATTACHMENT_TEMPLETE,
							soundFrame.getCid()) + MMS_PARAGRAPH_SEP;
				}
			}
		}
		return fullContent;
	}

	@Override
	public Map<String, RawAttachment> getAttachmentFrameMap() {
		if (null == attachmentFrames) {
			attachmentFrames = new HashMap<String, RawAttachment>();
			for (MMSFrame x : getFrames()) {
				// Text frames are skipped; only image and sound frames enter the map, and a later
				// frame with the same cid replaces an earlier one.
				if (x instanceof MMSTextFrame) {
				} else if (x instanceof MMSImageFrame) {
					MMSImageFrame imageFrame = (MMSImageFrame) x;
					attachmentFrames.put(imageFrame.getCid(), imageFrame);
				} else if (x instanceof MMSSoundFrame) {
					MMSSoundFrame soundFrame = (MMSSoundFrame) x;
					attachmentFrames.put(soundFrame.getCid(), soundFrame);
				}
			}
		}
		return attachmentFrames;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
