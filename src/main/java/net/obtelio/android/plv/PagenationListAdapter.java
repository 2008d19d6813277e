package net.obtelio.android.plv;

import android.content.Context;

import com.zentezo.android.heliar.ui.ImageListViewAdapter;

import java.util.List;
import java.util.Map;

/**
 * The adapter behind a PagenationListView: the rows loaded so far, refreshed as pages are added.
 */
public class PagenationListAdapter extends ImageListViewAdapter {

	public PagenationListAdapter(Context context, List<Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void refreshData(List<Map<String, ?>> data) {
		this.data = data;
		notifyDataSetChanged();
	}
}
