/*
 * A dimmed dialog that lists FloatMenuItem titles and reports the tapped row to a
 * FloatMenuItemClickListener. Items are kept in an ordered list. show turns them into one map per
 * item keyed by VIEW_MENU_ITEM_ID, binds the maps through ImageListViewAdapter into a new ListView
 * and adds it to the layout's floatMenu container. A tap cancels the dialog and then passes the
 * row position to the listener, which can map it back to the item with getFloatMenuItem.
 */
package com.zentezo.android.heliar.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.ui.ImageListViewAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FloatMenu extends Dialog {

	/**
	 * Map key for each item's title; paired with R.id.floatMenuItemTitle in show so the title
	 * lands in that view.
	 */
	private static final String VIEW_MENU_ITEM_ID = "floatMenuItemTitle";
	private Context context;
	/**
	 * Insertion order is display order, so a list position equals an index here.
	 */
	private List<FloatMenuItem> menuItems = new LinkedList<FloatMenuItem>();

	private FloatMenuItemClickListener clickListener;

	public FloatMenu(Context context) {
		super(context);

		this.context = context;

		this.setContentView(R.layout.heliar_ui_float_menu);
	}

	public FloatMenu(Context context, int theme) {
		super(context, theme);

		this.context = context;

		this.setContentView(R.layout.heliar_ui_float_menu);
	}

	public FloatMenu(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		this.context = context;

		this.setContentView(R.layout.heliar_ui_float_menu);
	}

	public void addMenuItem(FloatMenuItem menuItem) {
		menuItems.add(menuItem);
	}

	public void removeMenuItem(String name) {
		// Walks backwards so that removing index i does not shift entries still to be checked;
		// every item whose title equals name is removed, and a null name throws
		// NullPointerException.
		for (int i = menuItems.size() - 1; i >= 0; i--) {
			if (name.equals(menuItems.get(i).getTitle())) {
				menuItems.remove(i);
			}
		}
	}

	public void removeMenuAllItem(String name) {
		menuItems.clear();
	}

	public FloatMenuItem getFloatMenuItem(int index) {
		// Returns null instead of throwing for an index such as -1 or one equal to the size.
		if (index >= 0 && index < menuItems.size()){
			return menuItems.get(index);
		}
		
		return null;
	}
	
	/**
	 * Builds a new list on each call with one single-entry map per item, in item order.
	 */
	public List<Map<String, Object>> getMenuItems() {
		List<Map<String, Object>> viewMenuItems = new LinkedList<Map<String, Object>>();
		for (FloatMenuItem menuItem : menuItems) {
			Map<String, Object> viewMenuItem = new HashMap<String, Object>();
			viewMenuItem.put(VIEW_MENU_ITEM_ID, menuItem.getTitle());
			viewMenuItems.add(viewMenuItem);
		}

		return viewMenuItems;
	}

	@Override
	public void show() {
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		this.getWindow().setAttributes(lp);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Items are read when show runs, so items added afterwards do not appear in this list.
		ListView listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		listView.setSelector(R.drawable.heliar_ui_float_menu_selector);
		// A cache color hint of 0 stops the list from filling its background with a solid color
		// while scrolling.
		listView.setCacheColorHint(0);
		listView.setDivider(context.getResources().getDrawable(
				R.drawable.heliar_ui_list_divider));

		ImageListViewAdapter listViewAdapter = new ImageListViewAdapter(
				context, getMenuItems(), R.layout.heliar_ui_float_menu_item,
				new String[] { VIEW_MENU_ITEM_ID },
				new int[] { R.id.floatMenuItemTitle });

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Closes the menu before the callback runs, so it is gone whether or not a
				// listener is set.
				FloatMenu.this.cancel();
				if (clickListener != null) {
					clickListener.onItemClick(parent, view, position, id);
				}
			}
		});

		listView.setAdapter(listViewAdapter);

		LinearLayout floatMenuLayout = (LinearLayout) this
				.findViewById(R.id.floatMenu);

		floatMenuLayout.addView(listView);

		super.show();
	}

	public FloatMenuItemClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(FloatMenuItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public interface FloatMenuItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id);

	}
}
