/*
 * Stores attachment records in one SQLite table through a lazily created ResultHelper over the
 * given SQLiteOpenHelper. Writes flatten an attachment into ContentValues. Reads project
 * getPubAttchmentColumnNames and rebuild each row with a mapper that picks ImageAttachment or
 * SoundAttachment from the stored content type. Rows are found by id, by content node id or by pub
 * id, each passed as a bound ? argument.
 */
package com.zentezo.android.heliar.pub.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.pub.vo.SoundAttachment;

import java.util.List;

/**
 * pub attachment service implementation using SQLite
 *
 */
public class PubAttachmentSQLiteStorageService implements PubAttachmentStorageService {
	
	/**
	 * Column names shared by all statements. The attachment's name is kept in the cid column, and
	 * pubId is stored on each row so that listPubAttachmentsByPubId and
	 * deletePubAttachmentsByPubId can filter on it directly.
	 */
	public static String TABLE_NAME_ATTACHMENT = "Attachment";
	public static String FIELD_ATTACHMENT_CONTENT_NODE_ID = "contentNodeId";
	public static String FIELD_ATTACHMENT_CID = "cid";
	public static String FIELD_ATTACHMENT_TYPE = "type";
	public static String FIELD_ATTACHMENT_FILEPATH = "filepath";
	public static String FIELD_ATTACHMENT_PUB_ID = "pubId";
	
	private SQLiteOpenHelper dbHelper;
	
	public PubAttachmentSQLiteStorageService(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	/**
	 * Stays null until getPubAttachmentResultHelper first runs, then one instance is reused by
	 * every call.
	 */
	private ResultHelper<PubAttachment> pubAttachmentResultHelper = null;
	
	/**
	 * The id is not written, so the same values work for insert and update. getName() is stored
	 * under cid, and the mapper reads that column back through setName.
	 */
	private ContentValues createPubAttachmentContentValues(PubAttachment pubAttachment) {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ATTACHMENT_CONTENT_NODE_ID, pubAttachment.getContentNodeId());
		cv.put(FIELD_ATTACHMENT_CID, pubAttachment.getName());
		cv.put(FIELD_ATTACHMENT_TYPE, pubAttachment.getContentType());
		cv.put(FIELD_ATTACHMENT_FILEPATH, pubAttachment.getFilepath());
		cv.put(FIELD_ATTACHMENT_PUB_ID, pubAttachment.getPubId());
		return cv;
	}
	
	private ResultHelper<PubAttachment> getPubAttachmentResultHelper() {
		if (pubAttachmentResultHelper == null) {
			pubAttachmentResultHelper = new ResultHelper<PubAttachment>(dbHelper);
		}
		return pubAttachmentResultHelper;
	}
	
	private String[] getPubAttchmentColumnNames() {
		return new String[] {
				SQLitePubStorageManager.FIELD_ID,FIELD_ATTACHMENT_CONTENT_NODE_ID, FIELD_ATTACHMENT_CID,
				FIELD_ATTACHMENT_TYPE,FIELD_ATTACHMENT_FILEPATH, FIELD_ATTACHMENT_PUB_ID};
	}
	
	/**
	 * Chooses the subclass from the type column: image/gif and image/jpeg give ImageAttachment,
	 * while audio/amr or an empty type give SoundAttachment. The type column must not be null,
	 * because equals is called on it.
	 */
	private ObjectMapper<PubAttachment> getPubAttachmentObjectMapper() {
		ObjectMapper<PubAttachment> objectMapper =
			new ObjectMapper<PubAttachment>() {

				@Override
				public PubAttachment map(Cursor c) {
					PubAttachment pubAttachment = null;
					String contentType = c.getString(
							c.getColumnIndex(FIELD_ATTACHMENT_TYPE));
					if (contentType.equals("image/gif") ||
							contentType.equals("image/jpeg")) {
						pubAttachment = new ImageAttachment();
						pubAttachment.setContentType(contentType);
						pubAttachment.setContentNodeId(c.getLong(
								c.getColumnIndex(FIELD_ATTACHMENT_CONTENT_NODE_ID)));
						pubAttachment.setFilepath(c.getString(
								c.getColumnIndex(FIELD_ATTACHMENT_FILEPATH)));
						pubAttachment.setId(
								c.getLong(c.getColumnIndex(SQLitePubStorageManager.FIELD_ID)));
						pubAttachment.setName(c.getString(
								c.getColumnIndex(FIELD_ATTACHMENT_CID)));
						pubAttachment.setPubId(c.getLong(
								c.getColumnIndex(FIELD_ATTACHMENT_PUB_ID)));
					} else if (contentType.equals("audio/amr") || 
							contentType.equals("")) {
						// Copies the same fields in the same way as the image branch; only the
						// created class differs.
						pubAttachment = new SoundAttachment();
						pubAttachment.setContentType(contentType);
						pubAttachment.setContentNodeId(c.getLong(
								c.getColumnIndex(FIELD_ATTACHMENT_CONTENT_NODE_ID)));
						pubAttachment.setFilepath(c.getString(
								c.getColumnIndex(FIELD_ATTACHMENT_FILEPATH)));
						pubAttachment.setId(
								c.getLong(c.getColumnIndex(SQLitePubStorageManager.FIELD_ID)));
						pubAttachment.setName(c.getString(
								c.getColumnIndex(FIELD_ATTACHMENT_CID)));
						pubAttachment.setPubId(c.getLong(
								c.getColumnIndex(FIELD_ATTACHMENT_PUB_ID)));
					}
					
					// Stays null when no branch matched, for example for a stored type of
					// image/png.
					return pubAttachment;
				}
				
			};
		return objectMapper;
	}

	@Override
	public long insertPubAttachment(PubAttachment attachment) {
		ContentValues cv = createPubAttachmentContentValues(attachment);
		return getPubAttachmentResultHelper().insert(TABLE_NAME_ATTACHMENT, cv);
	}

	@Override
	public void updatePubAttachment(long id, PubAttachment attachment) {
		String whereClause = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?")
			.toString();
		String[] whereArgs = new String[]{Long.toString(id)};
		ContentValues cv = createPubAttachmentContentValues(attachment);
		getPubAttachmentResultHelper().update(TABLE_NAME_ATTACHMENT, cv, 
				whereClause, whereArgs);
	}

	@Override
	public void deletePubAttachment(long id) {
		String whereClause = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?")
			.toString();
		String[] whereArgs = new String[]{Long.toString(id)};
		getPubAttachmentResultHelper().delete(TABLE_NAME_ATTACHMENT, 
				whereClause, whereArgs);
	}

	@Override
	public List<PubAttachment> listPubAttachments(long contentNodeId) {
		String selection = new StringBuilder(FIELD_ATTACHMENT_CONTENT_NODE_ID)
			.append("=?")
			.toString();
		String[] selectionArgs = new String[]{String.valueOf(contentNodeId)};
		return getPubAttachmentResultHelper().list(TABLE_NAME_ATTACHMENT, 
				getPubAttchmentColumnNames(), selection, selectionArgs, 
				null, null, null, getPubAttachmentObjectMapper());
	}

	@Override
	public PubAttachment getPubAttachment(long id) {
		String selection = new StringBuilder(SQLitePubStorageManager.FIELD_ID)
			.append("=?").toString();
		String[] selectionArgs = new String[]{String.valueOf(id)};
		return getPubAttachmentResultHelper().get(TABLE_NAME_ATTACHMENT, 
				getPubAttchmentColumnNames(), selection, selectionArgs, null,
				null, null, getPubAttachmentObjectMapper());
	}

	@Override
	public void deletePubAttachmentsByPubId(long pubId) {
		String whereClause = new StringBuilder(FIELD_ATTACHMENT_PUB_ID)
			.append("=?").toString();
		String[] whereArgs = new String[]{Long.toString(pubId)};
		getPubAttachmentResultHelper().delete(TABLE_NAME_ATTACHMENT, whereClause, 
				whereArgs);
	}

	@Override
	public List<PubAttachment> listPubAttachmentsByPubId(long pubId) {
		String selection = new StringBuilder(FIELD_ATTACHMENT_PUB_ID)
			.append("=?").toString();
		String[] selectionArgs = new String[]{Long.toString(pubId)};
		// Finds the same rows that deletePubAttachmentsByPubId removes, so it can be called first
		// to get their file paths.
		return getPubAttachmentResultHelper().list(TABLE_NAME_ATTACHMENT, 
				getPubAttchmentColumnNames(), selection, selectionArgs, 
				null, null, null, getPubAttachmentObjectMapper());
	}
	
	

}
