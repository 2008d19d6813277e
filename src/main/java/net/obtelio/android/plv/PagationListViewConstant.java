/*
 * Holds the layout resource ID for the default list foot view.
 */
package net.obtelio.android.plv;

import com.zentezo.android.heliar.R;

public class PagationListViewConstant {
	public final static int DEFAULT_FOOT_VIEW = R.layout.pagenation_list_view_default_foot_view;
}
