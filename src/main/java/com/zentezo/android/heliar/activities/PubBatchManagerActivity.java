/*
 * Shows every publication as a row with a check box and runs batch actions on the checked ones.
 * The ListView is built in code and added to the layout. refreshUIAndData fills it from
 * PubListActivity.getPubList() with every check cleared. A tap flips one row's flag. The menu
 * either sets all flags or passes the checked Pubs to HeliarService. The rows list is shared by
 * the click listener, the menu and getCheckedPubs, and its positions must line up with
 * PubManager.getPubs().
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 批量管理: the reading list with a check box on each row. The menu checks or unchecks every row
 * and deletes, locks, unlocks, marks read or unread the checked publications through
 * HeliarService, which calls refreshUIAndData when the work ends.
 */
public class PubBatchManagerActivity extends Activity implements DataActivity {

	/**
	 * Each row map holds its Boolean check state under this key. It is first in the adapter's from
	 * array, so it binds to itemCheckBox.
	 */
	public static final String PUB_LIST_CHECKED = "itemChecked";

	/**
	 * The seven ids run on from Menu.FIRST. onOptionsItemSelected switches on them, and tests
	 * click items by these constants.
	 */
	public static final int MENU_SELECT_ALL = Menu.FIRST;
	public static final int MENU_UNSELECT_ALL = Menu.FIRST + 1;
	public static final int MENU_DELETE = Menu.FIRST + 2;
	public static final int MENU_LOCK = Menu.FIRST + 3;
	public static final int MENU_UNLOCK = Menu.FIRST + 4;
	public static final int MENU_READED = Menu.FIRST + 5;
	public static final int MENU_UNREAD = Menu.FIRST + 6;

	private ListView listView;

	private SimpleAdapter adapter;

	/**
	 * One row a publication, in the order of PubManager.getPubs(), so a row position is an index
	 * into that list.
	 */
	private List<Map<String, Object>> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heliar_ui_pub_batch_manage);
		setTitle(R.string.pub_batch_manager_activity_title);
		listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		listView.setSelector(getResources().getDrawable(R.drawable.list_view_empty_selector));
		listView.setCacheColorHint(0);
		// The Boolean unboxing needs every row to hold the key, which setAllChecked(false) in
		// refreshUIAndData ensures. The check box shows the new state only after
		// notifyDataSetChanged rebinds the rows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> row = rows.get(position);
				row.put(PUB_LIST_CHECKED, !(Boolean) row.get(PUB_LIST_CHECKED));
				adapter.notifyDataSetChanged();
			}
		});
		((LinearLayout) findViewById(R.id.pubBatchManager)).addView(listView);
		// listView must already exist here, because refreshUIAndData sets its adapter.
		refreshUIAndData();
	}

	/**
	 * Reloads the rows, clears every check and builds a new adapter. The list may have changed
	 * since the last fill, so clearing keeps an old check from landing on a different publication.
	 */
	public void refreshUIAndData() {
		rows = PubListActivity.getPubList();
		setAllChecked(false);
		// from and to pair by index: the check flag goes to itemCheckBox, the title to pubTitle,
		// and so on up to the read key and pubUnReadIcon. A new column needs an entry at the same
		// position in both arrays.
		adapter = new SimpleAdapter(this, rows, R.layout.heliar_ui_pub_batch_manager_list_row,
				new String[] { PUB_LIST_CHECKED, PubListActivity.PUB_LIST_TITLE, PubListActivity.PUB_LIST_DESC,
						PubListActivity.PUB_LIST_COVER, PubListActivity.PUB_LIST_LOCK, PubListActivity.PUB_LIST_READ },
				new int[] { R.id.itemCheckBox, R.id.pubTitle, R.id.pubDesc, R.id.pubCover, R.id.pubLockIcon,
						R.id.pubUnReadIcon });
		listView.setAdapter(adapter);
	}

	private void setAllChecked(boolean checked) {
		for (Map<String, Object> row : rows) {
			row.put(PUB_LIST_CHECKED, checked);
		}
	}

	/**
	 * Takes the Pub at the same index in PubManager.getPubs() for each checked row. Example: rows
	 * 0 and 2 checked give [all.get(0), all.get(2)]. With nothing checked the list is empty.
	 */
	private List<Pub> getCheckedPubs() {
		List<Pub> pubs = new LinkedList<Pub>();
		List<Pub> all = PubManager.getInstance().getPubs();
		for (int i = 0; i < rows.size(); i++) {
			if ((Boolean) rows.get(i).get(PUB_LIST_CHECKED)) {
				pubs.add(all.get(i));
			}
		}
		return pubs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The third argument sets the order in which the items are shown.
		menu.add(0, MENU_SELECT_ALL, 0, R.string.pub_batch_manager_activity_select_all);
		menu.add(0, MENU_UNSELECT_ALL, 1, R.string.pub_batch_manager_activity_unselect_all);
		menu.add(0, MENU_DELETE, 2, R.string.pub_batch_manager_activity_menu_delete).setIcon(R.drawable.menu_icon_delete);
		menu.add(0, MENU_LOCK, 3, R.string.pub_batch_manager_activity_menu_lock).setIcon(R.drawable.menu_icon_lock);
		menu.add(0, MENU_UNLOCK, 4, R.string.pub_batch_manager_activity_menu_unlock).setIcon(R.drawable.menu_icon_unlock);
		menu.add(0, MENU_READED, 5, R.string.pub_batch_manager_activity_menu_readed);
		menu.add(0, MENU_UNREAD, 6, R.string.pub_batch_manager_activity_menu_unread);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Select all and unselect all share one branch, and the flag comes from the clicked id.
		// MENU_UNSELECT_ALL gives setAllChecked(false).
		switch (item.getItemId()) {
		case MENU_SELECT_ALL:
		case MENU_UNSELECT_ALL:
			setAllChecked(item.getItemId() == MENU_SELECT_ALL);
			adapter.notifyDataSetChanged();
			break;
		// Each batch call gets a list built at click time. Unknown ids fall to default and return
		// false.
		case MENU_DELETE:
			HeliarService.getInstance(this).batchDeletePub(getCheckedPubs());
			break;
		case MENU_LOCK:
			HeliarService.getInstance(this).batchLockPub(getCheckedPubs());
			break;
		case MENU_UNLOCK:
			HeliarService.getInstance(this).batchUnLockPub(getCheckedPubs());
			break;
		case MENU_READED:
			HeliarService.getInstance(this).batchReadPub(getCheckedPubs());
			break;
		case MENU_UNREAD:
			HeliarService.getInstance(this).batchUnReadPub(getCheckedPubs());
			break;
		default:
			return false;
		}
		return true;
	}
}
