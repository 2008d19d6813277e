package net.obtelio.android.plv;

import android.widget.ListView;

/**
 * listview properties handler
 *
 */
public interface PagenationListViewPropertiesHandler {

	/**
	 * Method for set ListView Properties
	 * @param listView
	 */
	public void setProperties(ListView listView);
}
