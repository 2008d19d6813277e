/*
 * Stores ContentNode records in one SQLite table through a ResultHelper built over the given
 * SQLiteOpenHelper. Writes turn a node into ContentValues with createContentNodeContentValues.
 * Reads project getContentNodeColumnNames and rebuild each row with a fresh mapper from
 * getContentNodeObjectMapper. All calls share one ResultHelper, created on first use. Rows are
 * matched by id, by pubId, by pubId plus parentId, or by columnId, each value passed as a bound ?
 * argument rather than pasted into the SQL.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentezo.android.heliar.pub.vo.ContentNode;

import java.util.Date;
import java.util.List;

/**
 * content node service implementation using SQLite
 *
 */
public class ContentNodeSQLiteStorageService implements ContentNodeStorageService {
	
	/**
	 * Table and column names used to build every statement below, so changing one changes reads
	 * and writes together.
	 */
	public static String TABLE_NAME_CONTENT_NODE = "ContentNode";
	public static String FIELD_CONTENT_NODE_PUB_ID = "pubId";
	public static String FIELD_CONTENT_NODE_PARENT_ID = "parentId";
	public static String FIELD_CONTENT_NODE_TITLE = "title";
	public static String FIELD_CONTENT_NODE_CONTENT = "content";
	public static String FIELD_CONTENT_NODE_AUTHOR = "author";
	public static String FIELD_CONTENT_NODE_CATEGORY_ID = "categoryId";
	public static String FIELD_CONTENT_NODE_COLUMN_ID = "columnId";
	public static String FIELD_CONTENT_NODE_DATE = "date";
	
	/**
	 * Paged query for one columnId, highest id first. In SQLite's LIMIT a,b form, a is the number
	 * of rows skipped and b is the most rows returned. listContentNodes(columnId, start, offset)
	 * binds start to a and offset to b, so start 20 and offset 10 return rows 21 to 30 of that
	 * ordering.
	 */
	public static String RAW_SQL_LIST_CONTENT_NODE_BY_COLUMN_ID_PAGENATION =
		"SELECT * FROM " + TABLE_NAME_CONTENT_NODE + " WHERE " +
		FIELD_CONTENT_NODE_COLUMN_ID + "=? " +
		"ORDER BY " + SQLitePubStorageManager.FIELD_ID + " DESC " +
		"LIMIT ?,?";
	
	private SQLiteOpenHelper dbHelper;
	
	public ContentNodeSQLiteStorageService(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Stays null until getContentNodeResultHelper first runs; after that the same instance serves
	 * every call on this service.
	 */
	private ResultHelper<ContentNode> contentNodeResultHelper = null;
	
	/**
	 * The id column is not written, so inserts get a new id and updates keep the row's existing
	 * id. getDate() must be non-null, because it is stored as milliseconds since the epoch through
	 * getTime().
	 */
	private ContentValues createContentNodeContentValues(ContentNode contentNode) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_CONTENT_NODE_PUB_ID, contentNode.getPubId());
		cv.put(FIELD_CONTENT_NODE_PARENT_ID, contentNode.getParentId());
		cv.put(FIELD_CONTENT_NODE_TITLE, contentNode.getTitle());
		cv.put(FIELD_CONTENT_NODE_CONTENT, contentNode.getContent());
		cv.put(FIELD_CONTENT_NODE_AUTHOR, contentNode.getAuthor());
		cv.put(FIELD_CONTENT_NODE_CATEGORY_ID, contentNode.getCategoryId());
		cv.put(FIELD_CONTENT_NODE_COLUMN_ID, contentNode.getColumnId());
		cv.put(FIELD_CONTENT_NODE_DATE, contentNode.getDate().getTime());
		return cv;
	}
	
	/**
	 * Projection for list, get and count. The id column comes first and must stay in the list,
	 * because the mapper looks every column up by name.
	 */
	private String[] getContentNodeColumnNames() {
		return new String[] {
				SQLitePubStorageManager.FIELD_ID,FIELD_CONTENT_NODE_PUB_ID,
					FIELD_CONTENT_NODE_PARENT_ID,FIELD_CONTENT_NODE_TITLE,
					FIELD_CONTENT_NODE_CONTENT,FIELD_CONTENT_NODE_AUTHOR,
					FIELD_CONTENT_NODE_CATEGORY_ID,FIELD_CONTENT_NODE_COLUMN_ID,
					FIELD_CONTENT_NODE_DATE
		};
	}
	
	private ResultHelper<ContentNode> getContentNodeResultHelper() {
		if (contentNodeResultHelper == null) {
			contentNodeResultHelper = new ResultHelper<ContentNode>(dbHelper);
		}
		
		return contentNodeResultHelper;
	}
	
	/**
	 * Reads each field by column name, so it needs every column from getContentNodeColumnNames in
	 * the cursor. The stored millisecond value is turned back into a Date.
	 */
	private ObjectMapper<ContentNode> getContentNodeObjectMapper() {
		ObjectMapper<ContentNode> mapper = new ObjectMapper<ContentNode>(){

			@Override
			public ContentNode map(Cursor c) {
				ContentNode contentNode = new ContentNode();
				contentNode.setId(c.getLong(c.getColumnIndex(SQLitePubStorageManager.FIELD_ID)));
				contentNode.setAuthor(c.getString(c.getColumnIndex(FIELD_CONTENT_NODE_AUTHOR)));
				contentNode.setContent(c.getString(c.getColumnIndex(FIELD_CONTENT_NODE_CONTENT)));
				contentNode.setParentId(c.getLong(c.getColumnIndex(FIELD_CONTENT_NODE_PARENT_ID)));
				contentNode.setPubId(c.getLong(c.getColumnIndex(FIELD_CONTENT_NODE_PUB_ID)));
				contentNode.setTitle(c.getString(c.getColumnIndex(FIELD_CONTENT_NODE_TITLE)));
				contentNode.setCategoryId(c.getInt(c.getColumnIndex(FIELD_CONTENT_NODE_CATEGORY_ID)));
				contentNode.setColumnId(c.getInt(c.getColumnIndex(FIELD_CONTENT_NODE_COLUMN_ID)));
				contentNode.setDate(new Date(c.getLong(c.getColumnIndex(FIELD_CONTENT_NODE_DATE))));
				return contentNode;
			}
			
		};
		return mapper;
	}
	
	@Override
	public long insertContentNode(ContentNode contentNode) {
		ContentValues cv = createContentNodeContentValues(contentNode);
		return getContentNodeResultHelper().insert(TABLE_NAME_CONTENT_NODE, cv);
	}
	
	@Override
	public void updateContentNode(long id, ContentNode contentNode) {
		String whereClause = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?")
			.toString();
		String[] whereArgs = new String[]{Long.toString(id)};
		ContentValues cv = createContentNodeContentValues(contentNode);
		getContentNodeResultHelper().update(TABLE_NAME_CONTENT_NODE, cv, whereClause, whereArgs);
	}

	@Override
	public void deleteContentNode(long id) {
		String whereClause = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?")
			.toString();
		String[] whereArgs = new String[] {Long.toString(id)};
		getContentNodeResultHelper().delete(TABLE_NAME_CONTENT_NODE, whereClause, whereArgs);
	}
	
	@Override
	public void deleteContentNodesByPubId(long pubId) {
		String whereClause = new StringBuilder(FIELD_CONTENT_NODE_PUB_ID)
			.append("=?")
			.toString();
		String[] whereArgs = new String[] {Long.toString(pubId)};
		getContentNodeResultHelper().delete(TABLE_NAME_CONTENT_NODE, whereClause, whereArgs);
		
	}

	@Override
	public List<ContentNode> listContentNodes(long pubId, long parentId) {
		String selection = new StringBuilder(FIELD_CONTENT_NODE_PUB_ID)
			.append("=? AND ")
			.append(FIELD_CONTENT_NODE_PARENT_ID)
			.append("=?")
			.toString();
		String[] selectionArgs = new String[] {
				String.valueOf(pubId), String.valueOf(parentId) };
		return getContentNodeResultHelper().list(TABLE_NAME_CONTENT_NODE, 
				getContentNodeColumnNames(), selection, selectionArgs, null, null, 
				null, getContentNodeObjectMapper());
	}
	
	@Override
	public List<ContentNode> listContentNodes(long columnId) {
		String selection = new StringBuilder(FIELD_CONTENT_NODE_COLUMN_ID)
			.append("=?")
			.toString();
		String[] selectionArgs = new String[] {
				String.valueOf(columnId) };
		return getContentNodeResultHelper().list(TABLE_NAME_CONTENT_NODE, 
				getContentNodeColumnNames(), selection, selectionArgs, null, null, 
				null, getContentNodeObjectMapper());
	}
	
	@Override
	public ContentNode getContentNode(long contentNodeId) {
		String selection = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?").toString();
		String[] selectionArgs = new String[] { String.valueOf(contentNodeId) };
		return getContentNodeResultHelper().get(TABLE_NAME_CONTENT_NODE, 
				getContentNodeColumnNames(), selection, selectionArgs, null, 
				null, null, getContentNodeObjectMapper());
	}
	

	@Override
	public List<ContentNode> listContentNodes(long columnId, int start,
			int offset) {
		// Uses the raw paged SQL instead of the table-based list call. The three strings bind, in
		// order, to the columnId, skip and row-count ? marks.
		return getContentNodeResultHelper().list(
				RAW_SQL_LIST_CONTENT_NODE_BY_COLUMN_ID_PAGENATION,
				new String[]{String.valueOf(columnId),
						String.valueOf(start),
						String.valueOf(offset)},
				getContentNodeObjectMapper());
	}

	@Override
	public int getContentNodesCount(long columnId) {
		String selection = new StringBuilder(FIELD_CONTENT_NODE_COLUMN_ID)
				.append("=?").toString();
		String[] selectionArgs = new String[] { String.valueOf(columnId) };
		// Uses the same columnId filter as listContentNodes(columnId), so the count equals the
		// size of that unpaged list.
		return getContentNodeResultHelper().count(TABLE_NAME_CONTENT_NODE, 
				getContentNodeColumnNames(), selection, selectionArgs, null, 
				null, null);
	}

	
	
}
