/*
 * Stand-in for the phone's MMS store (not part of the app): a ContentProvider for authority "mms",
 * backed by an in-memory SQLite database and loaded from the sample messages in stubs/mms. It
 * serves the URIs and columns that MMSParser uses, honours their selection and sort order, opens
 * part data, and applies update (locked, read) and delete.
 */
package com.zentezo.android.heliar.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Builds three SQLite tables on create and loads each sample file into them through addMessage, in
 * name order; query, openFile, update and delete then answer from those tables, and each change
 * notifies observers.
 */
public class MmsStoreProvider extends ContentProvider {

	/** Folder of the sample messages, one .txt file a message, with their part files beside. */
	public static File sampleDir = new File("stubs/mms");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, sub TEXT, thread_id INTEGER,"
				+ " date INTEGER, locked INTEGER DEFAULT 0, msg_box INTEGER DEFAULT 1, m_type INTEGER DEFAULT 132,"
				+ " read INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT,"
				+ " contact_id INTEGER, charset INTEGER DEFAULT 106, type INTEGER)");
		db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER, ct TEXT,"
				+ " cid TEXT, cl TEXT, text TEXT, _data TEXT)");
		File[] files = sampleDir.listFiles((dir, name) -> name.endsWith(".txt"));
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				try {
					addMessage(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), sampleDir);
				} catch (IOException e) {
					throw new IllegalStateException(file + ": " + e.getMessage(), e);
				}
			}
		}
		return true;
	}

	/**
	 * Adds one message in the sample format: header lines "key: value" (subject, from, to, date in
	 * seconds, read, locked, box), then parts, each opened by "part: type [file]"; a text/plain
	 * part holds the lines that follow it. Returns the new message id.
	 */
	public long addMessage(List<String> lines, File dir) {
		ContentValues pdu = new ContentValues();
		String from = null;
		String to = null;
		int i = 0;
		for (; i < lines.size() && !lines.get(i).startsWith("part:"); i++) {
			String line = lines.get(i);
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String key = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (key.equals("subject")) {
				// The phone keeps the subject's UTF-8 bytes as ISO-8859-1 characters.
				pdu.put("sub", new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
			} else if (key.equals("from")) {
				from = value;
			} else if (key.equals("to")) {
				to = value;
			} else if (key.equals("date")) {
				pdu.put("date", Long.parseLong(value));
			} else if (key.equals("read") || key.equals("locked")) {
				pdu.put(key, Integer.parseInt(value));
			} else if (key.equals("box")) {
				pdu.put("msg_box", Integer.parseInt(value));
			}
		}
		if (!pdu.containsKey("date")) {
			pdu.put("date", System.currentTimeMillis() / 1000);
		}
		pdu.put("thread_id", 1);
		long id = db.insert("pdu", null, pdu);
		addAddress(id, from, 137);
		addAddress(id, to, 151);
		int seq = 0;
		while (i < lines.size()) {
			String[] head = lines.get(i).substring("part:".length()).trim().split("\\s+");
			i++;
			StringBuilder text = new StringBuilder();
			for (; i < lines.size() && !lines.get(i).startsWith("part:"); i++) {
				text.append(text.length() > 0 ? "\n" : "").append(lines.get(i));
			}
			ContentValues part = new ContentValues();
			part.put("mid", id);
			part.put("seq", seq++);
			part.put("ct", head[0]);
			if (head.length > 1) {
				part.put("cl", head[1]);
				part.put("cid", "<" + head[1] + ">");
				part.put("_data", new File(dir, head[1]).getAbsolutePath());
			} else {
				part.put("cl", "text_" + seq + ".txt");
				part.put("text", text.toString());
			}
			db.insert("part", null, part);
		}
		getContext().getContentResolver().notifyChange(Uri.parse("content://mms"), null);
		return id;
	}

	private void addAddress(long id, String address, int type) {
		if (address != null) {
			ContentValues cv = new ContentValues();
			cv.put("msg_id", id);
			cv.put("address", address);
			cv.put("type", type);
			db.insert("addr", null, cv);
		}
	}

	private static String and(String where, String selection) {
		return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.isEmpty()) {
			return db.query("pdu", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (path.size() == 1) {
			return db.query("pdu", projection, and("_id=" + Long.parseLong(path.get(0)), selection), selectionArgs,
					null, null, sortOrder);
		}
		String id = String.valueOf(Long.parseLong(path.get(0)));
		if (path.get(1).equals("addr")) {
			return db.query("addr", projection, and("msg_id=" + id, selection), selectionArgs, null, null, sortOrder);
		}
		if (path.get(1).equals("part")) {
			return db.query("part", projection, and("mid=" + id, selection), selectionArgs, null, null,
					sortOrder == null ? "seq" : sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> path = uri.getPathSegments();
		if (path.size() == 2 && path.get(0).equals("part")) {
			Cursor c = db.query("part", new String[] { "_data" }, "_id=?", new String[] { path.get(1) }, null, null, null);
			try {
				if (c.moveToFirst() && c.getString(0) != null) {
					return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			} finally {
				c.close();
			}
		}
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Only locked and read reach the pdu row here, and other columns are dropped; the phone's
		// MMS store writes more of the pdu columns it is given.
		ContentValues allowed = new ContentValues();
		for (String key : new String[] { "locked", "read" }) {
			if (values.containsKey(key)) {
				allowed.put(key, values.getAsInteger(key));
			}
		}
		int count = db.update("pdu", allowed, and("_id=" + Long.parseLong(path.get(0)), selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		if (path.size() != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String id = String.valueOf(Long.parseLong(path.get(0)));
		int count = db.delete("pdu", and("_id=" + id, selection), selectionArgs);
		if (count > 0) {
			db.delete("addr", "msg_id=" + id, null);
			db.delete("part", "mid=" + id, null);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert always throws in this stub, unlike the phone's MMS store, which stores a new
		// message.
		throw new UnsupportedOperationException("The app does not insert MMS");
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets a null type here, while the phone's MMS store returns MIME types for its
		// message URIs.
		return null;
	}
}
