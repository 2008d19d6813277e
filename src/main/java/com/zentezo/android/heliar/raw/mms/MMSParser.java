package com.zentezo.android.heliar.raw.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.pub.analyzer.mms.MMSAnalyzerUtils;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class MMSParser {

    public static final String ENCODE_ISO88591 = "iso-8859-1";
    public static final String ENCODE_UTF_8 = "UTF-8";

    /**
     * Compiled once in the static block below and used only by makeCidForCl; the lazy (.*?) makes
     * group 2 the shortest text between "ATT#<" and the first following ">#".
     */
    public static Pattern attachmentPattern;

    public static final String PATTERN_MMS_ATTACHMENT = "(ATT#<(.*?)>#)";

    public static final String CONTENT_PROVIDER_MMS_PART = "part";

    public static final String CONTENT_PROVIDER_MMS_URI = "content://mms";
    public static final String CONTENT_PROVIDER_MMS_ATTACHMENT_URI = "content://mms/part/";

    public static final String CONTENT_TYPE_JPG = "image/jpeg";
    public static final String CONTENT_TYPE_GIF = "image/gif";
    public static final String CONTENT_TYPE_AMR = "audio/amr";
    public static final String CONTENT_TYPE_MIDI = "";
    public static final String CONTENT_TYPE_TEXT = "text/plain";
    public static final String CONTENT_TYPE_SMIL = "application/smil";

    public static final String FIELD_MMS_ID = "_id";
    public static final String FIELD_MMS_SUBJECT = "sub";

    public static final String FIELD_MMS_ADDRESS = "address";
    public static final String FIELD_MMS_ADDR_PATH = "addr";

    public static final String FIELD_MMS_CONTACT_ID = "contact_id";
    public static final String FIELD_MMS_CHARSET = "charset";
    public static final String FIELD_MMS_TYPE = "type";

    public static final String FIELD_MMS_THREAD_ID = "thread_id";
    public static final String FIELD_MMS_DATE = "date";
    public static final String FIELD_MMS_LOCKED = "locked";
    public static final String FIELD_MMS_MSG_BOX = "msg_box";
    public static final String FIELD_MMS_READ = "read";

    /**
     * Shares the "_id" column name with messages, but it is read from the part cursor, so it names
     * the part whose stream openAttachment opens.
     */
    public static final String FIELD_MMS_PART_ID = "_id";
    public static final String FIELD_MMS_PART_CL = "cl";

    public static final String FIELD_MMS_CONTENT_TYPE = "ct";
    public static final String FIELD_MMS_TEXT = "text";
    public static final String FIELD_MMS_CID = "cid";

    static {
        attachmentPattern = Pattern.compile(PATTERN_MMS_ATTACHMENT);
    }

    public static void delete(final String id) {

        ContextFactory.getInstance().getContentResolver()
            .delete(Uri.parse(CONTENT_PROVIDER_MMS_URI + "/" + id), null, null);
    }

    /**
     * Writes lockFlag unchanged into the locked column; createMMSFromContentProvider later reads
     * it back into setLocked.
     */
    public static void lock(final String id, int lockFlag) {

        ContentValues cv = new ContentValues();
        cv.put(FIELD_MMS_LOCKED, lockFlag);
        ContextFactory.getInstance().getContentResolver()
            .update(Uri.parse(CONTENT_PROVIDER_MMS_URI + "/" + id), cv, null, null);
    }

    /**
     * Sets the read state of the specified MMS message to true
     */
    public static int markAsRead(final String id) {

        ContentValues cv = new ContentValues();
        cv.put(FIELD_MMS_READ, 1);
        // Returns the row count the provider reports as updated, so 0 means no message had that
        // id.
        return ContextFactory.getInstance().getContentResolver()
            .update(Uri.parse(CONTENT_PROVIDER_MMS_URI + "/" + id), cv, null, null);
    }

    /**
     * Loads one message with its frames, or returns null when the id has no row or the subject
     * cannot be re-decoded.
     */
    public static MMS loadMMS(int id) {
        // get columns values of MMS.
        ContentResolver contentResolver = ContextFactory.getInstance().getContentResolver();

        MMS mms = null;
        Cursor cur = contentResolver.query(Uri.parse(CONTENT_PROVIDER_MMS_URI + "/" + id), null, null, null, null);

        if (cur.moveToFirst()) {
            try {
                // Lazy mode is passed so createMMSFromContentProvider skips the parts, and
                // parseMMS on the next line reads them once; passing false here as well would add
                // every frame twice.
                mms = createMMSFromContentProvider(cur, true);
                parseMMS(id, mms);

            } catch (UnsupportedEncodingException e) {
                Log.d("Heliar-Log", e.getMessage(), e);
            }

        }

        // Closed only after parsing, since createMMSFromContentProvider reads its columns from
        // this cursor's current row.
        cur.close();
        return mms;
    }

    /**
     * Appends to mms one frame per supported part, in the order the part cursor returns its rows.
     */
    public static void parseMMS(int id, MMS mms) {

        ContentResolver contentResolver = ContextFactory.getInstance().getContentResolver();

        // add mms parts.
        Cursor curPart =
            contentResolver.query(Uri.parse(CONTENT_PROVIDER_MMS_URI + "/" + id + "/" + CONTENT_PROVIDER_MMS_PART), null,
                null, null, null);
        parseFullMMS(mms, curPart);
        curPart.close();
    }

    private static void parseFullMMS(MMS mms, Cursor curPart) {
        // build the message for each of the parts.
        // the columns available to us include the following:
        // mid,seq,ct,name,chset,cd,fn,cid,cl,ctt_s,ctt_t,text,data
        if (curPart.moveToFirst()) {
            do {
                // Each part has its own try, so a part whose columns fail is logged and skipped
                // while the loop moves on to the next part. For example, a null ct value makes
                // toLowerCase throw.
                try {
                    // gets the id of the particular part.
                    // once we know the id we use a separate
                    // query to grab the contents.
                    final int partId = curPart.getInt(curPart.getColumnIndex(FIELD_MMS_PART_ID));

                    String cid = curPart.getString(curPart.getColumnIndex(FIELD_MMS_CID));
                    // content类型统一转换成小写
                    final String contentType = curPart.getString(curPart.getColumnIndex(FIELD_MMS_CONTENT_TYPE)).toLowerCase();

                    if (!TextUtils.isEmpty(cid)) {
                        cid = cid.toLowerCase();
                    } else {
                        cid = "";
                    }

                    // The key for non-SMIL frames comes from the cl column when present, with an
                    // extension added by type, and otherwise from the cid through
                    // attachmentPattern. Example: cl "Photo" with type image/jpeg becomes
                    // "Photo.jpg", then "photo.jpg", and finally "<photo.jpg>".
                    String cl = curPart.getString(curPart.getColumnIndex(FIELD_MMS_PART_CL));
                    if (TextUtils.isEmpty(cl)) {
                        cl = makeCidForCl(cid);
                    } else {
                        cl = makeCid(cl, contentType);
                    }

                    if (!TextUtils.isEmpty(cl)) {
                        cl = cl.toLowerCase();
                    } else {
                        cl = "";
                    }
                    // The brackets are added even when cl is empty, giving "<>".
                    cl = "<" + cl + ">";

                    // This test and those in parseMMSContent rely on the lowercasing above, so a
                    // part typed IMAGE/JPEG still matches CONTENT_TYPE_JPG.
                    if (CONTENT_TYPE_SMIL.equals(contentType)) {
                        // SMIL parts get the lowercased cid, while every other part gets the
                        // bracketed cl value as its cid.
                        parseSmil(mms, curPart, partId, cid, contentType);
                    } else {
                        parseMMSContent(mms, curPart, partId, cl, contentType);
                    }
                } catch (NullPointerException ne) {
                    Log.e("Heliar-Log", ne.getMessage(), ne);
                } catch (Exception e) {
                    Log.e("Heliar-Log", e.getMessage(), e);
                }
            } while (curPart.moveToNext());
        }
    }

    /**
     * Adds an extension matching the content type through createNormalCid; a type with no branch
     * here, such as text/plain, comes back unchanged.
     */
    private static String makeCid(String cid, String contentType) {
        if (CONTENT_TYPE_GIF.equals(contentType)) {
            cid = createNormalCid(cid, "gif");
        } else if (CONTENT_TYPE_JPG.equals(contentType)) {
            cid = createNormalCid(cid, "jpg");
        } else if (CONTENT_TYPE_AMR.equals(contentType)) {
            cid = createNormalCid(cid, "amr");
        } else if (CONTENT_TYPE_MIDI.equals(contentType)) {
            cid = createNormalCid(cid, "mid");
        }
        return cid;
    }

    /**
     * An empty cid stays empty. "pic" and "pic." both become "pic.jpg"; the dot is added only
     * when the name does not already end in one.
     */
    private static String createNormalCid(String cid, String postFix) {
        if (!TextUtils.isEmpty(cid)) {
            if (cid.endsWith(".")) {
                cid = cid + postFix;
            } else {
                cid = cid + "." + postFix;
            }
        }
        return cid;
    }

    /**
     * Receives the part's cid. An empty one yields "" without running the pattern; otherwise
     * whatever MMSAnalyzerUtils.findString returns for attachmentPattern is passed back as is.
     */
    private static String makeCidForCl(String cl) {
        if (TextUtils.isEmpty(cl)) {
            return "";
        }

        return MMSAnalyzerUtils.findString(cl, attachmentPattern);

    }

    private static void parseSmil(MMS mms, Cursor curPart, int partId, String cid, String contentType) {
        // SMIL parts are not parsed.
    }

    /**
     * Builds at most one frame per part. Text is read inline from the part row, images and sounds
     * are read as streams, and any other content type adds nothing. Stream and null failures are
     * logged here, so parseFullMMS goes on to the next part.
     */
    private static void parseMMSContent(MMS mms, Cursor curPart, int partId, String cid, String contentType) {
        try {
            if (CONTENT_TYPE_TEXT.equals(contentType)) {
                addTextFrame(mms, curPart, cid, contentType);
            } else if (CONTENT_TYPE_JPG.equals(contentType) || CONTENT_TYPE_GIF.equals(contentType)) {
                addImageFrame(mms, partId, cid, contentType);
            } else if (CONTENT_TYPE_AMR.equals(contentType) || CONTENT_TYPE_MIDI.equals(contentType)) {
                addSoundFrame(mms, partId, cid, contentType);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("Heliar-Log", e.getMessage(), e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Heliar-Log", e.getMessage(), e);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            Log.e("Heliar-Log", ne.getMessage(), ne);
        }
    }

    private static void addTextFrame(MMS mms, Cursor curPart, String cid, String contentType) {

        MMSTextFrame txtFrame = new MMSTextFrame();
        txtFrame.setContentType(contentType);
        txtFrame.setCid(cid);
        // Text parts carry their content in the text column, so no stream is opened for them.
        txtFrame.setText(curPart.getString(curPart.getColumnIndex(FIELD_MMS_TEXT)));
        mms.addMMSFrame(txtFrame);
    }

    private static void addImageFrame(MMS mms, int partId, String cid, String contentType)
        throws IOException, FileNotFoundException {

        MMSImageFrame picFrame = new MMSImageFrame();
        picFrame.setContentType(contentType);
        picFrame.setCid(cid);
        // If the provider cannot open the part, openAttachment throws before addMMSFrame runs, and
        // no frame is added.
        picFrame.createBitmap(openAttachment(partId));
        mms.addMMSFrame(picFrame);
    }

    private static void addSoundFrame(MMS mms, int partId, String cid, String contentType)
        throws IOException, FileNotFoundException {

        MMSSoundFrame soundFrame = new MMSSoundFrame();
        soundFrame.setContentType(contentType);
        soundFrame.setCid(cid);
        soundFrame.createSound(openAttachment(partId));
        mms.addMMSFrame(soundFrame);
    }

    /**
     * Returns the address of the first addr row whose type matches the selection below, or "" when
     * the message has no such row.
     */
    public static String parseMMSToAddress(int mmsId) {

        String add = "";

        String[] projection = new String[] { FIELD_MMS_ADDRESS, FIELD_MMS_CONTACT_ID, FIELD_MMS_CHARSET,
            FIELD_MMS_TYPE };

        // Do the query
        Uri.Builder builder = Uri.parse(CONTENT_PROVIDER_MMS_URI).buildUpon();

        builder.appendPath(String.valueOf(mmsId)).appendPath(FIELD_MMS_ADDR_PATH);

        // 151 is the "To" address type
        Cursor cursor = ContextFactory.getInstance().getContentResolver()
            .query(builder.build(), projection, FIELD_MMS_TYPE + "=151", null, null);

        if (cursor.moveToFirst()) {
            // Column 0 is address, the first entry of the projection; the other projected columns
            // are never read.
            add = cursor.getString(0);
        }
        cursor.close();

        return add;
    }

    /**
     * Runs the same addr query as parseMMSToAddress for the other address type, returning "" when
     * no row matches.
     */
    public static String parseMMSAddress(int mmsId) {

        String add = "";

        String[] projection = new String[] { FIELD_MMS_ADDRESS, FIELD_MMS_CONTACT_ID, FIELD_MMS_CHARSET,
            FIELD_MMS_TYPE };

        // Do the query
        Uri.Builder builder = Uri.parse(CONTENT_PROVIDER_MMS_URI).buildUpon();

        builder.appendPath(String.valueOf(mmsId)).appendPath(FIELD_MMS_ADDR_PATH);

        // 137 is the "From" address type
        Cursor cursor = ContextFactory.getInstance().getContentResolver()
            .query(builder.build(), projection, FIELD_MMS_TYPE + "=137", null, null);

        if (cursor.moveToFirst()) {
            add = cursor.getString(0);
        }
        cursor.close();

        return add;
    }

    private static InputStream openAttachment(int partID) throws FileNotFoundException {
        Uri partURI = Uri.parse(CONTENT_PROVIDER_MMS_ATTACHMENT_URI + partID);
        InputStream retval = ContextFactory.getInstance().getContentResolver().openInputStream(partURI);
        return retval;
    }

    public static int getMMSCount() {
        ContentResolver contentResolver = ContextFactory.getInstance().getContentResolver();

        Cursor cur =
            contentResolver.query(Uri.parse(CONTENT_PROVIDER_MMS_URI), null, null, null, "date DESC");

        int mmsCount = cur.getCount();

        cur.close();

        return mmsCount;
    }

    public static List<MMS> listMMS(MMSParserFilter filer) {

        return null;

    }

    /**
     * Lists the messages matching the msg_box and m_type selection, newest first. With isLazy
     * false, each message also costs a part query plus stream reads for its frames.
     */
    public static List<MMS> listMMS(boolean isLazy) {

        List<MMS> list = new LinkedList<MMS>();

        // get columns values of MMS
        Cursor cur =
            ContextFactory.getInstance().getContentResolver()
                .query(Uri.parse(CONTENT_PROVIDER_MMS_URI), null, "msg_box = 1 and m_type = 132", null, "date DESC");

        createMMSList(isLazy, list, cur);

        cur.close();

        return list;
    }

    /**
     * Converts each row, in cursor order, and appends it to list. A RuntimeException on one row is
     * logged and that row skipped. An UnsupportedEncodingException ends the loop, keeping the rows
     * already added. The caller closes the cursor.
     */
    private static void createMMSList(boolean isLazy, List<MMS> list, Cursor cur) {
        try {

            if (cur.moveToFirst()) {
                do {

                    MMS mms;
                    try {
                        mms = createMMSFromContentProvider(cur, isLazy);

                        if (mms != null) {
                            list.add(mms);
                        }
                    } catch (RuntimeException re) {
                        Log.e("Heliar-Log", re.getMessage(), re);
                    }

                } while (cur.moveToNext());
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Heliar-Log", e.getMessage(), e);
        }
    }

    /**
     * Reads the header of the cursor's current row, which must include the _id, sub, thread_id,
     * date, locked and read columns. It also runs two addr queries per message, one for the sender
     * and one for the recipient.
     */
    public static MMS createMMSFromContentProvider(Cursor cur, boolean isLazy) throws UnsupportedEncodingException {

        // mms data
        // get values
        int id = cur.getInt(cur.getColumnIndex(FIELD_MMS_ID));

        String subject;
        if (cur.getString(cur.getColumnIndex(FIELD_MMS_SUBJECT)) != null) {
            // The subject's characters are turned back into bytes one for one as ISO-8859-1 and
            // then decoded as UTF-8; for example, the two characters "Ã©" (bytes C3 A9) become
            // "é".
            subject =
                new String(cur.getString(cur.getColumnIndex(FIELD_MMS_SUBJECT)).getBytes(ENCODE_ISO88591),
                    ENCODE_UTF_8);
        } else {
            subject = Heliar.defaultSubjectForMMS;
        }

        int threadId = cur.getInt(cur.getColumnIndex(FIELD_MMS_THREAD_ID));
        int date = cur.getInt(cur.getColumnIndex(FIELD_MMS_DATE));
        int locked = cur.getInt(cur.getColumnIndex(FIELD_MMS_LOCKED));

        StringBuilder stringBuilder = new StringBuilder();
        // The id is appended to every subject, the default one included, so subject "Hello" on
        // message 42 is stored as "Hello#42".
        stringBuilder.append(subject).append("#").append(id);
        subject = stringBuilder.toString();

        MMS mms = new MMS();
        mms.setId(id);
        mms.setThreadId(threadId);
        mms.setSubject(subject);
        mms.setDate(date);
        mms.setAddress(parseMMSAddress(id));
        mms.setToAddress(parseMMSToAddress(id));
        mms.setLocked(locked);
        mms.setRead(cur.getInt(cur.getColumnIndex(FIELD_MMS_READ)));

        // Lazy mode stops here with no frames; otherwise parseMMS adds them from the part table.
        if (!isLazy) {
            parseMMS(id, mms);
        }

        return mms;
    }

    /**
     * Lists, always lazily, the messages matching listMMS's selection whose date is at least
     * lastUpdateTime. When Heliar.isNeedLoadRestMMS is set, the date bound is dropped and all
     * matching messages are returned. The flag is then cleared, so the next call is incremental
     * again.
     */
    public static List<MMS> listNewbieMMS(long lastUpdateTime) {

        List<MMS> list = new LinkedList<MMS>();

        // Sometimes the need to load all mms.
        Cursor cursor;
        Log.i("Heliar-Log", "MMSParser#listNewbieMMS#Heliar.isNeedLoadRestMMS->:" + Heliar.isNeedLoadRestMMS);
        if (Heliar.isNeedLoadRestMMS) {
            // The projection holds exactly the columns createMMSFromContentProvider reads, so a
            // column it starts reading must be added to both projections here.
            cursor =
                ContextFactory.getInstance().getContentResolver()
                    .query(
                        Uri.parse(CONTENT_PROVIDER_MMS_URI),
                        new String[] { FIELD_MMS_ID, FIELD_MMS_SUBJECT, FIELD_MMS_THREAD_ID, FIELD_MMS_DATE,
                            FIELD_MMS_LOCKED, FIELD_MMS_MSG_BOX, FIELD_MMS_READ },
                        "msg_box = 1 and m_type = 132", null, "date DESC");
        } else {
            cursor =
                ContextFactory.getInstance().getContentResolver()
                    .query(
                        Uri.parse(CONTENT_PROVIDER_MMS_URI),
                        new String[] { FIELD_MMS_ID, FIELD_MMS_SUBJECT, FIELD_MMS_THREAD_ID, FIELD_MMS_DATE,
                            FIELD_MMS_LOCKED, FIELD_MMS_MSG_BOX, FIELD_MMS_READ },
                        "date >= " + (lastUpdateTime) + " and msg_box = 1 and m_type = 132", null, "date DESC");
        }

        // lastUpdateTime is multiplied by 1000 only for this log, because Date takes milliseconds
        // while the query compares the raw value with the date column.
        Log.d("Heliar-Log", "list new coming mms with last time = " + (lastUpdateTime) + " date ="
            + new Date(lastUpdateTime * 1000) + "; cursor.getCount:" + cursor.getCount());

        createMMSList(true, list, cursor);

        cursor.close();

        // 将开关变回关闭的状态
        if (Heliar.isNeedLoadRestMMS) {
            // 在MMS中，在取完新彩信后，还要将状态设为false
            Heliar.isNeedLoadRestMMS = false;
        }

        return list;
    }

}
