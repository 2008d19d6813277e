/*
 * Stores Pub records in the SQLite table Pub and turns them back into Pub objects, using an
 * SQLiteOpenHelper supplied by the caller. Writes build their column values in
 * createPubContentValues. Reads project getPubColumnNames and map each cursor row through an
 * ObjectMapper, so both sides depend on the same FIELD_ column names. Every database call goes
 * through one lazily created ResultHelper, which opens and closes the database on each call. Lists
 * are sorted by the order type read from Preferences on each call, and the id column name comes
 * from SQLitePubStorageManager.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.util.Date;
import java.util.List;

public class PubSQLiteStorageService implements PubStorageService {
    /**
     * These names are public static but not final. The ORDER_ constants below are computed once
     * when the class loads, so reassigning a FIELD_ name later would not change them.
     */
    public static String TABLE_NAME_PUB = "Pub";
    public static String FIELD_PUB_COVER_ID = "coverId";
    public static String FIELD_PUB_TITLE = "title";
    public static String FIELD_PUB_DATE = "date";
    public static String FIELD_PUB_AUTHOR = "author";
    public static String FIELD_PUB_DESC = "desc";
    public static String FIELD_PUB_RAW_ID = "rawId";
    public static String FIELD_PUB_TYPE = "type";
    public static String FIELD_PUB_KEY = "key";
    public static String FIELD_PUB_COVER_FILE = "coverFile";
    /**
     * The column is named authorize and holds the Pub authorize property in both directions.
     */
    public static String FIELD_PUB_TO = "authorize";
    public static String FIELD_PUB_SUPPORT_OUTLINE = "supportOutline";
    public static String FIELD_PUB_LOCK_FLAG = "lockFlag";
    public static String FIELD_PUB_READ_FLAG = "readFlag";
    public static String FIELD_PUB_CATEGORY = "category";
    public static String FIELD_PUB_ORIGINAL_MMS_ID = "originalMMSId";
    
    public static String ORDER_PUB_NAME_DESC = FIELD_PUB_TITLE + " DESC";
    /**
     * The ascending orders leave out the keyword because SQL sorts ascending by default.
     */
    public static String ORDER_PUB_NAME_ASC = FIELD_PUB_TITLE;
    public static String ORDER_PUB_DATE_DESC = FIELD_PUB_DATE + " DESC";
    public static String ORDER_PUB_DATE_ASC = FIELD_PUB_DATE;
    public static String ORDER_PUB_READ_DESC = FIELD_PUB_READ_FLAG + " DESC";
    public static String ORDER_PUB_READ_ASC = FIELD_PUB_READ_FLAG;
    
    private SQLiteOpenHelper dbHelper = null;
    /**
     * Created on first use by getPubResultHelper and then shared by every method of this instance.
     */
    private ResultHelper<Pub> pubResultHelper = null;

    public PubSQLiteStorageService(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private ResultHelper<Pub> getPubResultHelper() {
        if (pubResultHelper == null) {
            pubResultHelper = new ResultHelper<Pub>(dbHelper);
        }
        return pubResultHelper;
    }
    
    /**
     * Builds the values for both insert and update. The id is left out, so insert lets the
     * database assign it and update never changes it. pub.getDate() must not be null, because its
     * getTime() is stored and the date column therefore holds milliseconds since the epoch.
     */
    private ContentValues createPubContentValues(Pub pub) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_PUB_AUTHOR, pub.getAuthor());
        cv.put(FIELD_PUB_DATE, pub.getDate().getTime());
        cv.put(FIELD_PUB_TITLE, pub.getTitle());
        cv.put(FIELD_PUB_DESC, pub.getDesc());
        cv.put(FIELD_PUB_RAW_ID, pub.getRawId());
        cv.put(FIELD_PUB_TYPE, pub.getType());
        cv.put(FIELD_PUB_KEY, pub.getKey());
        cv.put(FIELD_PUB_COVER_ID, pub.getCoverId());
        cv.put(FIELD_PUB_COVER_FILE, pub.getCoverFilepath());
        cv.put(FIELD_PUB_TO, pub.getAuthorize());
        cv.put(FIELD_PUB_SUPPORT_OUTLINE, pub.getSupportOutline());
        cv.put(FIELD_PUB_LOCK_FLAG, pub.getLockFlag());
        cv.put(FIELD_PUB_READ_FLAG, pub.getReadFlag());
        cv.put(FIELD_PUB_CATEGORY, pub.getCategory());
        cv.put(FIELD_PUB_ORIGINAL_MMS_ID, pub.getOriginalMMSId());
        return cv;
    }
    
    /**
     * Returns a new mapper on each call. It looks up every column by name, so the order of
     * getPubColumnNames does not matter, but each column read here must be in that projection.
     */
    private ObjectMapper<Pub> getPubObjectMapper() {
        ObjectMapper<Pub> objectMapper = new ObjectMapper<Pub>() {

            @Override
            public Pub map(Cursor c) {
                Pub pub = new Pub();
                pub.setId(c.getLong(c.getColumnIndex(SQLitePubStorageManager.FIELD_ID)));
                pub.setAuthor(c.getString(c.getColumnIndex(FIELD_PUB_AUTHOR)));
                pub.setDesc(c.getString(c.getColumnIndex(FIELD_PUB_DESC)));
                pub.setKey(c.getString(c.getColumnIndex(FIELD_PUB_KEY)));
                pub.setRawId(c.getString(c.getColumnIndex(FIELD_PUB_RAW_ID)));
                pub.setTitle(c.getString(c.getColumnIndex(FIELD_PUB_TITLE)));
                pub.setType(c.getString(c.getColumnIndex(FIELD_PUB_TYPE)));
                // Rebuilds the Date from the stored milliseconds, which reverses the getTime()
                // done in createPubContentValues.
                pub.setDate(new Date(c.getLong(c.getColumnIndex(FIELD_PUB_DATE))));
                pub.setCoverId(c.getLong(c.getColumnIndex(FIELD_PUB_COVER_ID)));
                pub.setCoverFilepath(c.getString(c.getColumnIndex(FIELD_PUB_COVER_FILE)));
                pub.setAuthorize(c.getString(c.getColumnIndex(FIELD_PUB_TO)));
                pub.setSupportOutline(c.getInt(c.getColumnIndex(FIELD_PUB_SUPPORT_OUTLINE)));
                pub.setLockFlag(c.getInt(c.getColumnIndex(FIELD_PUB_LOCK_FLAG)));
                pub.setReadFlag(c.getInt(c.getColumnIndex(FIELD_PUB_READ_FLAG)));
                pub.setCategory(c.getInt(c.getColumnIndex(FIELD_PUB_CATEGORY)));
                pub.setOriginalMMSId(c.getInt(c.getColumnIndex(FIELD_PUB_ORIGINAL_MMS_ID)));
                return pub;
            }

        };
        return objectMapper;
    }
    
    /**
     * Projection shared by getPub and listPubs: the id column plus all fifteen FIELD_PUB columns.
     */
    public String[] getPubColumnNames() {
        return new String[] {SQLitePubStorageManager.FIELD_ID, FIELD_PUB_COVER_ID, FIELD_PUB_COVER_FILE, FIELD_PUB_TITLE, FIELD_PUB_DATE, 
                FIELD_PUB_AUTHOR, FIELD_PUB_TO, FIELD_PUB_DESC, FIELD_PUB_RAW_ID, FIELD_PUB_TYPE, FIELD_PUB_KEY,
                FIELD_PUB_SUPPORT_OUTLINE, FIELD_PUB_LOCK_FLAG, FIELD_PUB_READ_FLAG, 
                FIELD_PUB_CATEGORY, FIELD_PUB_ORIGINAL_MMS_ID};
    }

    @Override
    public int getUnreadPubCount() {
        // A pub counts as unread while its readFlag is 0, the value readPub stores for false. Only
        // the id is projected because count uses nothing but the number of cursor rows.
        String selection = FIELD_PUB_READ_FLAG + "=?";
        String[] selectionArgs = new String[] {String.valueOf(0)};
        return getPubResultHelper().count(TABLE_NAME_PUB, new String[] {SQLitePubStorageManager.FIELD_ID}, selection, selectionArgs, null, null, null);
    }
    
    /**
     * 加入一个Pub记录
     */
    @Override
    public long insertPub(Pub pub) {
        ContentValues cv = createPubContentValues(pub);
        // Returns the new row id from the helper, which is -1 if SQLiteDatabase.insert fails.
        return getPubResultHelper().insert(TABLE_NAME_PUB, cv);
    }

    @Override
    public void updatePub(long pubId, Pub pub) {
        // Overwrites every column with the values in pub, including the lock and read flags, so
        // the Pub passed in must carry the current flags. For pubId 42 the clause is FIELD_ID=?
        // bound to "42", and an id with no row changes nothing.
        String whereClauses = SQLitePubStorageManager.FIELD_ID + "=?";
        String[] whereArgs = new String[] {Long.toString(pubId)};
        ContentValues cv = createPubContentValues(pub);
        getPubResultHelper().update(TABLE_NAME_PUB, cv, whereClauses, whereArgs);
    }

    @Override
    public void deletePub(long pubId) {
        String whereClauses = SQLitePubStorageManager.FIELD_ID + "=?";
        String[] whereArgs = new String[] {Long.toString(pubId)};
        // An id that matches no row leaves the table unchanged.
        getPubResultHelper().delete(TABLE_NAME_PUB, whereClauses, whereArgs);
    }

    @Override
    public List<Pub> listPubs() {
        // A null selection and null arguments select every row, still sorted by the preferred
        // order.
        return listPubs(null, null);
    }
    
    @Override
    public Pub getPub(long pubId) {
        String selection = SQLitePubStorageManager.FIELD_ID + "=?";
        String[] selectionArgs = new String[] {String.valueOf(pubId)};
        // Returns null when no row has this id.
        return getPubResultHelper().get(TABLE_NAME_PUB, getPubColumnNames(), 
            selection, selectionArgs, 
            null, null, null, 
            getPubObjectMapper());
    }

    @Override
    public void lockPub(long pubId, boolean lockFlag) {
        // Changes only the lockFlag column, storing 1 for locked and 0 otherwise, so all other
        // fields keep their values.
        ContentValues cv = new ContentValues();
        cv.put(FIELD_PUB_LOCK_FLAG, (lockFlag) ? 1 : 0);
        String whereClauses = SQLitePubStorageManager.FIELD_ID + "=?";
        String[] whereArgs = new String[] {Long.toString(pubId)};
        getPubResultHelper().update(TABLE_NAME_PUB, cv, whereClauses, whereArgs);
    }

    @Override
    public void readPub(long pubId, boolean readFlag) {
        ContentValues cv = new ContentValues();
        // Changes only readFlag. Storing 0 makes the pub count again in getUnreadPubCount.
        cv.put(FIELD_PUB_READ_FLAG, (readFlag) ? 1 : 0);
        String whereClauses = SQLitePubStorageManager.FIELD_ID + "=?";
        String[] whereArgs = new String[] {Long.toString(pubId)};
        getPubResultHelper().update(TABLE_NAME_PUB, cv, whereClauses, whereArgs);
    }
    
    @Override
    public List<Pub> listPubs(String selection, String[] selectionArgs) {
        // The preference is read on every call, so a changed order takes effect on the next
        // listing.
        Preferences prefs = Preferences.getInstance(ContextFactory.getInstance());
        int order = prefs.getPubOrderType();
        // 0/1: date desc/asc, 2/3: title desc/asc, 4/5: read flag desc/asc
        String pubOrder = ORDER_PUB_NAME_DESC;
        // If the stored value matches none of the six order types, the initial title-descending
        // order is kept.
        if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_ASC) {
            pubOrder = ORDER_PUB_DATE_ASC;
        } else if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_DATE_DESC) {
            pubOrder = ORDER_PUB_DATE_DESC;
        } else if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_ASC) {
            pubOrder = ORDER_PUB_NAME_ASC;
        } else if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_NAME_DESC) {
            pubOrder = ORDER_PUB_NAME_DESC;
        } else if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_ASC) {
            pubOrder = ORDER_PUB_READ_ASC;
        } else if (order == Preferences.PREF_PUB_ORDER_TYPE_VALUE_PUB_READ_DESC) {
            pubOrder = ORDER_PUB_READ_DESC;
        }
        // The selection and its arguments pass through unchanged, so callers must use ?
        // placeholders, which are bound in order from selectionArgs.
        return getPubResultHelper().list(TABLE_NAME_PUB, getPubColumnNames(), 
                selection, selectionArgs,
                null, null, pubOrder, 
                getPubObjectMapper());
    }

    @Override
    public List<Pub> listPubsByCategoryId(int categoryId) {
        // For categoryId 3 this selects rows with category=? bound to "3", then reuses the
        // ordering chosen by listPubs.
        String selection = FIELD_PUB_CATEGORY + "=?";
        String[] selectionArgs = new String[] {String.valueOf(categoryId)};
        return listPubs(selection, selectionArgs);
    }

    @Override
    public List<Pub> listPubs(String selection, String[] selectionArgs,
            int start, int offset) {
        return null;
    }
}
