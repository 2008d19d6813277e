/*
 * Implements RawDataManager for MMS by delegating loading, deletion and locking to MMSParser's
 * static methods, adding only in-memory filtering, key derivation and conversion to Pub. The
 * unbounded list variants and reload all re-read through MMSParser.listMMS(true), while the
 * variants taking lastUpdateTime use listNewbieMMS.
 */
package com.zentezo.android.heliar.raw.mms;

import com.zentezo.android.heliar.pub.analyzer.PubAnalyzer;
import com.zentezo.android.heliar.pub.analyzer.PubAnalyzerManager;
import com.zentezo.android.heliar.pub.analyzer.mms.NoOutlineMMSAnalyzer;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.raw.RawDataFilter;
import com.zentezo.android.heliar.raw.RawDataManager;
import com.zentezo.android.heliar.utils.Crypt;

import java.util.LinkedList;
import java.util.List;

public class MMSDataManager implements RawDataManager<MMS> {

	@Override
	public MMS get(String sId) {
		// Integer.parseInt throws NumberFormatException for a null or non-numeric id.
		return MMSParser.loadMMS(Integer.parseInt(sId));
	}

	@Override
	public void delete(String id) {
		MMSParser.delete(id);
	}

	@Override
	public List<MMS> list() {
		return MMSParser.listMMS(true);
	}

	@Override
	public List<MMS> list(RawDataFilter<MMS> filter) {
		List<MMS> mmsCache = MMSParser.listMMS(true);

		List<MMS> newMMS = new LinkedList<MMS>();
		for (MMS x : mmsCache) {
			if (filter.filter(x)) {
				newMMS.add(x);
			}
		}
		return newMMS;
	}

	@Override
	public List<MMS> reload() {
		return MMSParser.listMMS(true);
	}

	@Override
	public String generatePubId(MMS data) {
		// The key is the MD5 of the subject followed by the date in milliseconds, so two messages
		// with the same subject and second share a key; a null message or subject yields null.
		if (null == data || null == data.getSubject()) {
			return null;
		}
		return Crypt.getMD5Str(data.getSubject() + data.getDate().getTime());
	}

	@Override
	public Pub toPub(MMS data) {
		PubAnalyzer analyzer = PubAnalyzerManager.getInstance().getPubAnalyzer(
				data.getSubject());

		// A NoOutlineMMSAnalyzer chosen for the subject marks the Pub as not supporting an outline
		// (0); any other analyzer leaves 1.
		int isSupportOutline = 1;
		if (analyzer instanceof NoOutlineMMSAnalyzer) {
			isSupportOutline = 0;
		}

		Pub pub = analyzer.analyse(data);
		pub.setOriginalMMSId(data.getId());
		pub.setSupportOutline(isSupportOutline);
		pub.setKey(generatePubId(data));

		return pub;
	}

	@Override
	public void lock(String sId, int locked) {
		MMSParser.lock(sId, locked);
	}

	@Override
	public List<MMS> list(long lastUpdateTime) {
		return MMSParser.listNewbieMMS(lastUpdateTime);
	}

	@Override
	public List<MMS> list(RawDataFilter<MMS> filter, long lastUpdateTime) {
		List<MMS> mmsCache = MMSParser.listNewbieMMS(lastUpdateTime);

		List<MMS> newMMS = new LinkedList<MMS>();
		for (MMS x : mmsCache) {
			if (filter.filter(x)) {
				newMMS.add(x);
			}
		}
		return newMMS;
	}
}
