/*
 * Opens the local SQLite database, creates and migrates its Pub, ContentNode, Attachment and
 * DelPub tables, and acts as the one PubStorageManager that forwards each call to one of four
 * storage services. The three SQLite services are built lazily on first use and are handed this
 * helper. The file service is built without it. Most forwarding methods are synchronized on the
 * manager, so those calls run one at a time. SQLiteOpenHelper runs schema creation or upgrade when
 * a database is first requested, driven by the version number read from HeliarUtils.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.utils.HeliarUtils;

import java.io.File;
import java.util.List;

public class SQLitePubStorageManager extends SQLiteOpenHelper implements PubStorageManager {
	
	/**
	 * Read once at class load; when it is higher than the version stored on the device, the next
	 * open runs onUpgrade with the stored value as oldVersion.
	 */
	private static final int DB_VERSION = HeliarUtils.getLocalDBVersion();
	
    private static final String DB_NAME = "heliar.db3";
    
    /**
     * Used as a threshold in onUpgrade: an upgrade from 2 to 4 crosses it and gets the ALTER,
     * while an upgrade from 3 to 4 does not.
     */
    private static final int DB_VERSION_ADD_COLUMN_TO_PUB = 3; //db version that adds the originalMMSId column to the Pub table
     
    
    
	/**
	 * These names must match the literals in the CREATE statements below, which do not read the
	 * constants; only the ALTER in onUpgrade builds its SQL from TABLE_NAME_PUB.
	 */
	public static String TABLE_NAME_PUB = "Pub";
	public static String TABLE_NAME_CONTENT_NODE = "ContentNode";
	public static String TABLE_NAME_ATTACHMENT = "Attachment";
	public static String TABLE_NAME_DELETE_PUB = "DelPub";
	public static String FIELD_ID = "_id";
	
	/**
	 * Each service field stays null until its getter first builds it; nothing else in this class
	 * reads the fields directly.
	 */
	private PubStorageService pubStorageService = null;
	private ContentNodeStorageService contentNodeStorageService = null;
	private PubAttachmentStorageService pubAttachmentStorageService = null;
	private FileStorageService fileStorageService = null;
	
	private Context context;

	/**
	 * Building the helper does not open the database; creation or upgrade waits for the first
	 * readable or writable request. The context is kept for FirstRunCleaner in onCreate.
	 */
	public SQLitePubStorageManager(Context context) {
    	super(context, DB_NAME, null, DB_VERSION);
    	Log.d("Heliar-Log", "Init SQLitePubStorageManager context = " + context);
    	this.context = context;
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// remove the old file directory
		Log.i("Heliar-Log", "Remove old file");
		Log.i("DBUpgradeCreate", "onCreate");

		// Runs only when the database file is new, and is started before any table exists.
		new FirstRunCleaner(context).start();
		Log.i("Heliar-Log", "Create Heliar Table");
		db.execSQL(CREATE_TABLE_PUB);
		db.execSQL(CREATE_TABLE_CONTENT_NODE);
		db.execSQL(CREATE_TABLE_ATTACHMENT);
		// isTableExists reports false when its own query throws, so in that case DelPub is created
		// here too.
		if (!isTableExists(TABLE_NAME_DELETE_PUB)) {
			db.execSQL(CREATE_TABLE_HAS_DELETE_PUB);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("Heliar-Log", "Upgrade Heliar Table");
		Log.i("Heliar-Log", "Upgrade Heliar Table, oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		Log.i("DBUpgradeVersion", "Upgrade Heliar Table, oldVersion:" + oldVersion + ", newVersion:" + newVersion);
		// An upgrade from below version 3 to 3 or later adds the column; a fresh install gets it
		// from CREATE_TABLE_PUB instead.
		if (oldVersion < DB_VERSION_ADD_COLUMN_TO_PUB && newVersion >= DB_VERSION_ADD_COLUMN_TO_PUB) {
			try {
				// The default of -1 matches CREATE_TABLE_PUB, so rows kept from an upgrade and
				// rows in a fresh install read the same value when originalMMSId was never set.
				db.execSQL("alter table " + TABLE_NAME_PUB + " add column 'originalMMSId' INTEGER default -1");
			} catch (SQLException e) {
				//列已存在时仅记录log信息
				Log.e("Heliar-Log", e.getMessage() + "[column originalMMSId is exist in table Pub]", e.getCause());
			}
		}
		// Runs on every upgrade, whatever the versions, so any rows DelPub held are discarded.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_DELETE_PUB);
		db.execSQL(CREATE_TABLE_HAS_DELETE_PUB);
	}
	/**
	 * Declaring _id as INTEGER PRIMARY KEY makes it the SQLite rowid, so an insert without an _id
	 * gets the next row number. Pubs, nodes and attachments are linked only by plain numeric
	 * columns (pubId, parentId, contentNodeId) with no FOREIGN KEY clauses, so deleting a Pub row
	 * does not cascade in the database.
	 */
	private static final String CREATE_TABLE_PUB = "CREATE TABLE Pub (key TEXT, coverFile TEXT, coverId NUMERIC, _id INTEGER PRIMARY KEY, title TEXT, authorize TEXT, date NUMERIC, author TEXT, desc TEXT, rawId TEXT, supportOutline NUMERIC, category NUMERIC, lockFlag NUMERIC, readFlag NUMERIC, rawFullContent BLOB, type NUMERIC, originalMMSId INTEGER default -1);";
	private static final String CREATE_TABLE_CONTENT_NODE = "CREATE TABLE ContentNode (date NUMERIC, categoryId NUMERIC, columnId NUMERIC, pubId NUMERIC, _id INTEGER PRIMARY KEY, parentId NUMERIC, title TEXT, content BLOB, author );";
	private static final String CREATE_TABLE_ATTACHMENT = "CREATE TABLE Attachment (contentNodeId NUMERIC, _id INTEGER PRIMARY KEY, cid , type TEXT, filepath TEXT, pubId NUMERIC);";
	private static final String CREATE_TABLE_HAS_DELETE_PUB = "CREATE TABLE DelPub(_id INTEGER PRIMARY KEY, pubTitle TEXT);";
	
	/**
	 * Builds the Pub service on first use and returns that same instance on every later call.
	 */
	private PubStorageService getPubStorageService() {
		if (pubStorageService == null) {
			pubStorageService = new PubSQLiteStorageService(this);
		}
		return pubStorageService;
	}
	
	@Override
	public synchronized int getUnreadPubCount() {
		return getPubStorageService().getUnreadPubCount();
	}
	
	@Override
	public synchronized long insertPub(Pub pub) {
		return getPubStorageService().insertPub(pub);
	}

	@Override
	public synchronized void updatePub(long id, Pub pub) {
		getPubStorageService().updatePub(id, pub);
	}

	@Override
	public synchronized void deletePub(long id) {
		getPubStorageService().deletePub(id);
	}

	@Override
	public synchronized List<Pub> listPubs() {
		return getPubStorageService().listPubs();
	}

	@Override
	public synchronized Pub getPub(long pubId) {
		return getPubStorageService().getPub(pubId);
	}
	
	
	/**************ContentNode**************/
	
	private ContentNodeStorageService getContentNodeStorageService() {
		if (contentNodeStorageService == null) {
			contentNodeStorageService = new ContentNodeSQLiteStorageService(this);
		}
		return contentNodeStorageService;
	}

	@Override
	public synchronized long insertContentNode(ContentNode contentNode){
		return getContentNodeStorageService().insertContentNode(contentNode);
	}

	@Override
	public synchronized void updateContentNode(long id, ContentNode contentNode) {
		getContentNodeStorageService().updateContentNode(id, contentNode);
		
	}

	@Override
	public synchronized void deleteContentNode(long id) {
		getContentNodeStorageService().deleteContentNode(id);		
	}

	@Override
	public synchronized List<ContentNode> listContentNodes(long pubId, long parentId){
		return getContentNodeStorageService().listContentNodes(pubId, parentId);
	}
	
	@Override
	public synchronized List<ContentNode> listContentNodes(long columnId) {
		return getContentNodeStorageService().listContentNodes(columnId);
	}

	@Override
	public synchronized ContentNode getContentNode(long contentNodeId){
		return getContentNodeStorageService().getContentNode(contentNodeId);
	}
	
	/**************PubAttachment**************/
	private PubAttachmentStorageService getPubAttachmentStorageService() {
		if (pubAttachmentStorageService == null) {
			pubAttachmentStorageService = new PubAttachmentSQLiteStorageService(this);
		}
		return pubAttachmentStorageService;
	}
	
	@Override
	public synchronized long insertPubAttachment(PubAttachment attachment) {
		return getPubAttachmentStorageService().insertPubAttachment(attachment);
	}

	@Override
	public synchronized void updatePubAttachment(long id, PubAttachment attachment) {
		getPubAttachmentStorageService().updatePubAttachment(id, attachment);
		
	}

	@Override
	public synchronized void deletePubAttachment(long id) {
		getPubAttachmentStorageService().deletePubAttachment(id);
		
	}

	@Override
	public synchronized List<PubAttachment> listPubAttachments(long contentNodeId) {
		return getPubAttachmentStorageService().listPubAttachments(contentNodeId);
	}

	@Override
	public synchronized PubAttachment getPubAttachment(long id) {
		return getPubAttachmentStorageService().getPubAttachment(id);
	}

	@Override
	public synchronized void deleteContentNodesByPubId(long pubId) {
		getContentNodeStorageService().deleteContentNodesByPubId(pubId);
	}

	@Override
	public synchronized void deletePubAttachmentsByPubId(long pubId) {
		getPubAttachmentStorageService().deletePubAttachmentsByPubId(pubId);
	}

	@Override
	public synchronized List<PubAttachment> listPubAttachmentsByPubId(long pubId) {
		return getPubAttachmentStorageService().listPubAttachmentsByPubId(pubId);
	}

	@Override
	public synchronized void lockPub(long id, boolean lockFlag) {
		getPubStorageService().lockPub(id, lockFlag);
		
	}

	/**
	 * Unlike lockPub, this method is not synchronized, so it does not wait for the manager's lock
	 * held by another call.
	 */
	@Override
	public void readPub(long id, boolean readFlag) {
		getPubStorageService().readPub(id, readFlag);
		
	}

	@Override
	public List<Pub> listPubs(String selection, String[] selectionArgs) {
		return getPubStorageService().listPubs(selection, selectionArgs);
	}

	/**
	 * start and offset are passed through unchanged; the Pub service decides how they page the
	 * result.
	 */
	@Override
	public List<Pub> listPubs(String selection, String[] selectionArgs, int start, int offset) {
		return getPubStorageService().listPubs(selection, selectionArgs, start, offset);
	}
	
	@Override
	public List<Pub> listPubsByCategoryId(int categoryId) {
		return getPubStorageService().listPubsByCategoryId(categoryId);
	}

	@Override
	public List<ContentNode> listContentNodes(long columnId, int start, int offset) {
		return getContentNodeStorageService().listContentNodes(columnId, start, offset);
	}

	@Override
	public int getContentNodesCount(long columnId) {
		return getContentNodeStorageService().getContentNodesCount(columnId);
	}

	/**
	 * The only service built without a reference to this helper.
	 */
	private FileStorageService getFileStorageService() {
		if (fileStorageService == null) {
			fileStorageService = new SDCardFileStorageService();
		}
		return fileStorageService;
	}
	
	@Override
	public boolean isExternalStorageAvailable() {
		return getFileStorageService().isExternalStorageAvailable();
	}

	@Override
	public long getSDCardAvailableSpace() {
		return getFileStorageService().getSDCardAvailableSpace();
	}
	
	@Override
	public long getPathAvailableSpace(String path){
		return getFileStorageService().getPathAvailableSpace(path);
	}

	@Override
	public long calculateMMSSize(int count) {
		return getFileStorageService().calculateMMSSize(count);
	}

	/**
	 * Of the file methods, only this one and cleanHeliarHomeDirectory are synchronized, so a clean
	 * through this manager cannot overlap a home-directory lookup made through it.
	 */
	@Override
	public synchronized File getHeliarHomeDirectory(){
		return getFileStorageService().getHeliarHomeDirectory();
	}

	@Override
	public synchronized void cleanHeliarHomeDirectory(){
		getFileStorageService().cleanHeliarHomeDirectory();
		
	}
	
	//查询sqlite_master判断表是否存在
	private boolean isTableExists(String tableName){
    	boolean exists = false;
    	// A null or empty name skips the query and returns false.
    	if(!TextUtils.isEmpty(tableName)){
    		String[] cond = {"table",tableName};
    		int tableCount = 0;
    		// Any exception from opening the database or querying leaves tableCount at 0, so a
    		// failure reads as a missing table.
    		try{
    			// sqlite_master has one row per schema object. Matching type 'table' and the exact
    			// name yields 0 or 1 rows; for example, an existing DelPub gives a count of 1 and
    			// a result of true.
    			Cursor cur = getReadableDatabase().query("sqlite_master", null, "type=? and name=?",
            			cond, null, null, null);
    			tableCount = cur.getCount();
    			cur.close();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		exists = tableCount>0?true:false;
    		if(exists)
    			Log.i("Heliar-Log", "table '"+tableName+"' is exists.");
    		else
    			Log.i("Heliar-Log", "table '"+tableName+"' is not exists.");
    	}
    	return exists;
	}
}
