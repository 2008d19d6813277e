/*
 * Turns incoming MMS messages into stored publications ("pubs") and manages them afterwards: read
 * and lock flags, deletion, and loading a pub with its full content tree. Its three collaborators
 * are injected by setters (a PubStorageManager for database rows, a RawDataManager<MMS> for the
 * message store and a PubCache for lookups), so all three must be set before other methods run.
 * Storing writes the cover first, then the pub row, then the content node tree recursively, with
 * each node's attachments written to files under the home directory. Deleting a pub records its
 * title in HeliarApp.delPubTitles, and both getNewbieMMS and storePub skip titles listed there, so
 * the same pub is not imported again.
 */
package com.zentezo.android.heliar.pub;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Log;

import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.storage.FileStorageService;
import com.zentezo.android.heliar.pub.storage.PubStorageManager;
import com.zentezo.android.heliar.pub.storage.SDCardFileStorageService;
import com.zentezo.android.heliar.pub.storage.SQLitePubStorageManager;
import com.zentezo.android.heliar.pub.vo.ContentNode;
import com.zentezo.android.heliar.pub.vo.ImageAttachment;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.pub.vo.PubAttachment;
import com.zentezo.android.heliar.pub.vo.SoundAttachment;
import com.zentezo.android.heliar.raw.RawDataFilter;
import com.zentezo.android.heliar.raw.RawDataManager;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.receiver.MMSReceiver;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.FileSystem;
import com.zentezo.android.heliar.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PubService {

	public static final String IMAGE_FILE_TYPE_JPEG = ".jpg";

	public static final String IMAGE_FILE_TYPE_GIF = ".gif";

	public static final String SOUND_FILE_TYPE_MIDI = ".mid";

	public static final String SOUND_FILE_TYPE_AMR = ".amr";

	/**
	 * Number of numbered subdirectories getStoreDir spreads files over; the current time modulo 32
	 * picks one, e.g. a clock value of 1234567 gives folder "7".
	 */
	public static final int HASH_DIR_CONST = 32;

	private PubStorageManager pubStorageManager;

	private RawDataManager<MMS> rawDataManager;

	private PubCache pubCache;

	/**
	 * With no entries, the filter in getNewbieMMS accepts every message.
	 */
	private static final String[] WHITE_ADDRESS = {};

	public PubCache getPubCache() {
		return pubCache;
	}

	public void setPubCache(PubCache pubCache) {
		this.pubCache = pubCache;
	}

	public PubStorageManager getPubStorageManager() {
		return pubStorageManager;
	}

	public void setPubStorageManager(PubStorageManager pubStorageManager) {
		this.pubStorageManager = pubStorageManager;
	}

	
	
	public void setRawDataManager(RawDataManager<MMS> mmsDataManager) {
		this.rawDataManager = mmsDataManager;
	}

	public RawDataManager<MMS> getMMSDataManager() {

		return rawDataManager;
	}

	/**
	 * Returns messages not yet turned into pubs: the manager lists messages using the filter and
	 * the stored last update time, then this drops any whose subject is a deleted title and any
	 * whose generated pub id is already a key in the cache's index.
	 */
	public List<MMS> getNewbieMMS() {
		List<MMS> newbieMMS = new LinkedList<MMS>();
		RawDataManager<MMS> manager = this.getMMSDataManager();
		long lastUpdateTime = Preferences.getInstance(ContextFactory.getInstance()).getLastUpdateTime();

		List<MMS> mmss = manager.list(new RawDataFilter<MMS>() {

			

			// A message passes only if its address equals every entry, since the first entry that
			// differs returns false; with the empty WHITE_ADDRESS the loop body never runs and the
			// result is true.
			public boolean filter(MMS mms) {
				boolean isWhiteAddress = false;
				for (String whAddress : WHITE_ADDRESS) {
					if (!whAddress.equals(mms.getAddress())) {
						return isWhiteAddress;
					}
				}
				isWhiteAddress = true;
				return isWhiteAddress;
			}

		}, lastUpdateTime);
		Log.i("Heliar-Log", "PubService#getNewbieMMS#mmss.size:" + mmss.size());

		for (MMS mms : mmss) {
			if (!HeliarApp.delPubTitles.contains(mms.getSubject())) {

				// The id comes from the same manager that converts messages, and it is checked
				// against the cache's key index, so a message already stored is not offered again.
				String key = manager.generatePubId(mms);
				if (!pubCache.getPubKeyIndex().containsKey(key)) {

					newbieMMS.add(mms);
				}
			}

		}

		return newbieMMS;
	}

	/**
	 * The id returned by storePub is dropped, so callers cannot tell whether a message was skipped
	 * because its title was deleted earlier.
	 */
	public void storeMMSToPub(MMS mms) {
		Pub pub = rawDataManager.toPub(mms);

		Log.d("PubService", "storeMMSToPub#pub.title:" + pub.getTitle());
		storePub(pub);
	}

	public void setPubReadFlag(Pub pub, boolean isRead) {
		// Stored as 1 or 0 on the pub object, while storage gets the boolean; a null pub changes
		// nothing.
		int readFlag = isRead ? 1 : 0;
		if (pub != null) {
			pub.setReadFlag(readFlag);
			pubStorageManager.readPub(pub.getId(), isRead);
		}

	}

	/*
	 * lockFlag=true,lock
	 */
	public void setPubLockFlag(Pub pub, boolean lockFlag) {
		// Lock state is written in three places: the pub object, its storage row and the raw
		// message found by rawId, which gets the same 1 or 0 value.
		int lockValue = lockFlag ? 1 : 0;
		if (pub != null) {
			pub.setLockFlag(lockValue);
			pubStorageManager.lockPub(pub.getId(), lockFlag);
			RawDataManager<MMS> rawDataManager = this.getMMSDataManager();
			rawDataManager.lock(pub.getRawId(), lockValue);
		}
	}

	public void deletePub(Pub pub, boolean isSyncRawData, boolean isForceDelete) {
		// Pauses MMSReceiver while raw messages may be deleted, then switches it back on.
		MMSReceiver.setDoNotWork(true);
		deleteWithoutLockReceiver(pub, isSyncRawData, isForceDelete);
		MMSReceiver.setDoNotWork(false);
	}

	/**
	 * Callers must pause MMSReceiver themselves when isSyncRawData is true. A locked pub is
	 * removed only when isForceDelete is set; otherwise the method only logs.
	 */
	public void deleteWithoutLockReceiver(Pub pub, boolean isSyncRawData, boolean isForceDelete) {

		// Attachments are listed before any rows are removed, because their file paths are needed
		// to delete the files first.
		List<PubAttachment> attachments = pubStorageManager.listPubAttachmentsByPubId(pub.getId());
		if (isForceDelete || !pub.getLockFlag()) {

			for (PubAttachment attach : attachments) {
				if (attach.getFilepath() != null) {
					File file = new File(attach.getFilepath());
					if (file.exists()) {
						Log.d("Heliar-Log", "delete file:" + file.getAbsolutePath());
						FileSystem.delete(file);
					}
				}
			}

			// Child rows go before the pub row: attachments, then content nodes, then the pub
			// itself.
			pubStorageManager.deletePubAttachmentsByPubId(pub.getId());
			pubStorageManager.deleteContentNodesByPubId(pub.getId());
			pubStorageManager.deletePub(pub.getId());
			// Trace with sync on and title T already remembered: T is removed from the set and
			// from the delete table, then the check below finds T absent and, unless the author is
			// "net_download", adds T and a new row again.
			if (isSyncRawData) {
				RawDataManager<MMS> rawDataManager = this.getMMSDataManager();
				rawDataManager.delete(pub.getRawId());

				if (HeliarApp.delPubTitles.contains(pub.getTitle())) {
					HeliarApp.delPubTitles.remove(pub.getTitle());
					if (pubStorageManager instanceof SQLitePubStorageManager) {
						int deleteTag = ((SQLitePubStorageManager) pubStorageManager).getWritableDatabase().delete(
								SQLitePubStorageManager.TABLE_NAME_DELETE_PUB, "pubTitle=?",
								new String[] { String.valueOf(pub.getTitle()) });
						Log.d("Heliar-Log", pub.getTitle() + " delete Tag is " + deleteTag);
					}
				}
			}
			// Titles of pubs authored "net_download" are never remembered, so such pubs can be
			// stored again; others are kept in memory and, with the SQLite manager, also in the
			// delete table.
			if (!HeliarApp.delPubTitles.contains(pub.getTitle()) && !"net_download".equals(pub.getAuthor())) {
				HeliarApp.delPubTitles.add(pub.getTitle());
				if (pubStorageManager instanceof SQLitePubStorageManager) {
					ContentValues values = new ContentValues(2);
					values.put("pubTitle", pub.getTitle());
					long insertTag = ((SQLitePubStorageManager) pubStorageManager).getWritableDatabase().insert(
							SQLitePubStorageManager.TABLE_NAME_DELETE_PUB, null, values);

					Log.d("Heliar-Log", pub.getTitle() + " deleted pub Tag is " + insertTag);
				}

			}
			// The cache is updated only after storage, so lookups stop returning the pub once its
			// rows are gone.
			this.pubCache.removePub(pub);
		} else {
			Log.d("Heliar-Log", "pub is locked can't delete pubId = " + pub.getId());
		}
	}

	/**
	 * The receiver is paused once for the whole batch rather than per pub.
	 */
	public void batchDeletePub(List<Pub> selectedPubs, boolean isSyncRawData, boolean isForceDelete) {
		MMSReceiver.setDoNotWork(true);
		for (Pub pub : selectedPubs) {
			deleteWithoutLockReceiver(pub, isSyncRawData, isForceDelete);
		}
		MMSReceiver.setDoNotWork(false);
	}

	/**
	 * Served from the cache alone; storage is not read.
	 */
	public Pub getPubById(Long pubId) {
		return this.pubCache.getPub(pubId);
	}
	
	/**
	 * Nodes with parent id 0 are the top level, matching the 0 that storePub gives the root; only
	 * the first of them becomes the root, and its subtree is filled in by getContentNode.
	 */
	public Pub getFullPubById(Long pubId) {
		Pub pub=this.getPubById(pubId);
	
		List<ContentNode> nodes = pubStorageManager.listContentNodes(pub.getId(), 0L);

		if (nodes.size() > 0) {
			ContentNode rootNode = nodes.get(0);
			rootNode= this.getContentNode(rootNode);
			pub.setRootNode(rootNode);
		}
		return pub;
	}

	
	
	

	/**
	 * Depth-first: attaches this node's attachments, lists its children by pub id and node id,
	 * fills each child the same way, and sets the child list only when it is not empty. Returns
	 * the node it was given, or null for null.
	 */
	private ContentNode getContentNode(ContentNode parentContentNode) {
		if (parentContentNode != null) {

			List<PubAttachment> pubAttachments = getPubAttachment(parentContentNode.getId());
			parentContentNode.setAttachments(pubAttachments);

			List<ContentNode> childContentNodes = pubStorageManager.listContentNodes(parentContentNode.getPubId(),
					parentContentNode.getId());

			if (childContentNodes.size() > 0) {

				for (ContentNode childContentNode : childContentNodes) {
					getContentNode(childContentNode);
				}

				parentContentNode.setChildNodes(childContentNodes);
			} else {
				return parentContentNode;
			}

		}

		return parentContentNode;
	}

	private List<PubAttachment> getPubAttachment(long contentNodeId) {
		return pubStorageManager.listPubAttachments(contentNodeId);
	}

	/**
	 * Returns the new pub id, or -1 for a null pub or a title the user deleted. The cover is
	 * inserted first with pub id 0 because the pub id is not known yet; once the pub row exists
	 * the cover row is updated with the real id. Read flag is reset to 0 for every new pub.
	 */
	public long storePub(Pub pub) {
		long insertPubId = -1;
		if (null != pub) {

			if (HeliarApp.delPubTitles.contains(pub.getTitle())) {
				return insertPubId;
			}

			long coverId = 0L;

			if (null != pub.getCover()) {

				coverId = storePubCover(pub.getCover());
			}

			pub.setCoverId(coverId);
			pub.setReadFlag(0);
			PubAttachment coverAttachment = pubStorageManager.getPubAttachment(coverId);
			if (null != coverAttachment) {
				pub.setCoverFilepath(coverAttachment.getFilepath());
			}

			insertPubId = pubStorageManager.insertPub(pub);
			System.out.println("-------insertPubId-------->" + insertPubId);
			ContentNode rootNode = pub.getRootNode();

			rootNode.setPubId(insertPubId);
			// Parent id 0 marks the root, which getFullPubById relies on to find it.
			rootNode.setParentId(0L);
			if (null != coverAttachment) {

				coverAttachment.setPubId(insertPubId);
				pubStorageManager.updatePubAttachment(coverId, coverAttachment);
			}

			this.storeContentNode(insertPubId, rootNode);
		}
		// Runs even when its title is skipped; a null pub has no inbox message to delete.
		syncDeleteFromInbox(pub);
		return insertPubId;
	}

	private void syncDeleteFromInbox(final Pub pub) {
		boolean delInbox = Preferences.getInstance(ContextFactory.getInstance()).getSyncAutoDeleteInbox();
		// Runs the inbox deletion on a new thread so the caller does not wait; the receiver is
		// paused only around that deletion.
		if (delInbox && pub != null) {
			
			new Thread(new Runnable() {
				
				public void run() {
					RawDataManager<MMS> manager = getMMSDataManager();
					MMSReceiver.setDoNotWork(true);
					manager.delete( pub.getRawId());
					MMSReceiver.setDoNotWork(false);
					
				}
			}).start();

		}

	}

	/**
	 * The node row is inserted first because its returned id is the contentNodeId of its
	 * attachments and the parentId of its children, so parents are always stored before children.
	 * Attachments use the node's own pub id; storePub set the root's to the same value as pubId.
	 */
	private void storeContentNode(long pubId, ContentNode contentNode) {
		long parentId = pubStorageManager.insertContentNode(contentNode);

		for (PubAttachment pubAttachment : contentNode.getAttachments()) {

			storeAttachment(contentNode.getPubId(), parentId, pubAttachment);
		}
		for (ContentNode node : contentNode.getChildNodes()) {
			node.setPubId(pubId);
			node.setParentId(parentId);
			storeContentNode(pubId, node);
		}
	}

	/**
	 * JPEG and GIF covers are both scaled to the list image size and written as JPEG; any other
	 * type leaves the path null, yet the row is still inserted. Node and pub ids are 0 until
	 * storePub fills the pub id.
	 */
	private long storePubCover(ImageAttachment pubAttachment) {

		String filepath = null;
		if (pubAttachment.getContentType().equals("image/jpeg")) {
			Bitmap bitmap = Bitmap.createScaledBitmap(pubAttachment.getBitmap(), ImageUtils.LIST_PUB_IMAGE_WIDTH,
					ImageUtils.LIST_PUB_IMAGE_HEIGHT, false);
			filepath = writeBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, IMAGE_FILE_TYPE_JPEG);

		} else if (pubAttachment.getContentType().equals("image/gif")) {
			Bitmap bitmap = Bitmap.createScaledBitmap(pubAttachment.getBitmap(), ImageUtils.LIST_PUB_IMAGE_WIDTH,
					ImageUtils.LIST_PUB_IMAGE_HEIGHT, false);
			filepath = writeBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, IMAGE_FILE_TYPE_JPEG);
		}

		pubAttachment.setFilepath(filepath);

		pubAttachment.setContentNodeId(0L);
		pubAttachment.setPubId(0L);

		return pubStorageManager.insertPubAttachment(pubAttachment);
	}

	/**
	 * Image attachments of either type are written as JPEG; AMR sound keeps its own extension. A
	 * type matching no branch is stored with a null path. Each branch casts, so image types must
	 * be ImageAttachment and sound types SoundAttachment.
	 */
	private void storeAttachment(long pubId, long contentNodeId, PubAttachment pubAttachment) {

		String filepath = null;
		if (pubAttachment.getContentType().equals("image/jpeg")) {
			filepath = this.createImageAttachment(pubAttachment);
		} else if (pubAttachment.getContentType().equals("image/gif")) {
			filepath = this.createImageAttachment(pubAttachment);

		} else if (pubAttachment.getContentType().equals("")) {
			filepath = this.createSoundAttachment(pubAttachment, SOUND_FILE_TYPE_MIDI);
		} else if (pubAttachment.getContentType().equals("audio/amr")) {
			filepath = this.createSoundAttachment(pubAttachment, SOUND_FILE_TYPE_AMR);
		}

		pubAttachment.setFilepath(filepath);

		pubAttachment.setContentNodeId(contentNodeId);
		pubAttachment.setPubId(pubId);
		pubStorageManager.insertPubAttachment(pubAttachment);
	}
	private String createSoundAttachment(PubAttachment pubAttachment, String soundType) {

		SoundAttachment soundAttachment = (SoundAttachment) pubAttachment;
		String filename = this.writeSoundToFile(soundAttachment.getSoundContent(), soundType);
		return filename;
	}

	private String createImageAttachment(PubAttachment pubAttachment) {
		ImageAttachment imageAttachment = (ImageAttachment) pubAttachment;
		String filename = this.writeBitmapToFile(imageAttachment.getBitmap(), Bitmap.CompressFormat.JPEG, IMAGE_FILE_TYPE_JPEG);
		return filename;
	}

	private String writeSoundToFile(byte[] soundContent, String fileType) {
		// File name is the current time in milliseconds plus the extension, e.g. 1234567.amr.
		String filename = System.currentTimeMillis() + fileType;

		File rootDir = this.getAttachmentStoreDir("Sound");
		File soundFile = new File(rootDir, filename);

		// Write failures are only logged; the path is returned anyway, though the file may be
		// missing or incomplete.
		try {
			FileOutputStream fos = new FileOutputStream(soundFile);
			fos.write(soundContent);
			fos.close();

		} catch (FileNotFoundException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		}

		return soundFile.getAbsolutePath();
	}

	private String writeBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, String fileType) {
		// No bitmap means no file and a null path.
		if (bitmap == null) {
			return null;
		}
		String filename = System.currentTimeMillis() + fileType;

		File rootDir = this.getAttachmentStoreDir("Image");
		File pictureFile = new File(rootDir, filename);

		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			// Quality 90 on Android's 0 to 100 scale.
			bitmap.compress(format, 90, fos);
			fos.close();

		} catch (IOException e) {
			Log.e("Heliar-Log", e.getMessage(), e);
		}

		return pictureFile.getAbsolutePath();
	}

	private File getStoreDir() {
		File rootDir = getHeliarHomeDirectory();
		// The name is the current time modulo 32, so one of folders 0 to 31; mkdir creates only
		// this last level and its result is not checked.
		File storeDir = new File(rootDir, String.valueOf(System.currentTimeMillis() % HASH_DIR_CONST));
		if (!storeDir.exists()) {
			storeDir.mkdir();
		}
		return storeDir;
	}

	private File getAttachmentStoreDir(String fileType) {
		File rootDir = getHeliarHomeDirectory();
		// Files go into an "Image" or "Sound" folder directly under the home directory, created on
		// first use with a single-level mkdir.
		File storeDir = new File(rootDir, fileType);
		if (!storeDir.exists()) {
			storeDir.mkdir();
		}

		return storeDir;
	}

	public File getHeliarHomeDirectory() {
		// A new SDCardFileStorageService is made on each call instead of using the shared one from
		// ServiceManager.
		FileStorageService fileStorageService = new SDCardFileStorageService();
		return fileStorageService.getHeliarHomeDirectory();
	}

}
