/*
 * An EditText that replaces the system context menu with a FloatMenu dialog offering selection and
 * copy actions. Each long press builds a fresh dialog. The startSelecting flag alternates the
 * offered set, so one press offers Select and the next offers Unselect, Copy all and Copy. The
 * chosen item is mapped to a platform text-menu id and passed to onTextContextMenuItem, which does
 * the actual selecting and copying.
 */
package com.zentezo.android.heliar.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.zentezo.android.heliar.R;

public class ContentView extends EditText {

	/**
	 * Ids carried by each FloatMenuItem and matched in the click switch below; they only need to
	 * differ from one another.
	 */
	private static final int MENU_SELECT_TEXT = 1;
	private static final int MENU_UNSELECT_TEXT = 2;
	private static final int MENU_COPY_ALL_TEXT = 3;
	private static final int MENU_COPY = 4;

	/**
	 * Platform ids that EditText's onTextContextMenuItem understands; the float menu's choices are
	 * translated into these.
	 */
	private static final int ID_COPY = android.R.id.copy;
	private static final int ID_SELECT_ALL = android.R.id.selectAll;
	private static final int ID_STOP_SELECTING_TEXT = android.R.id.stopSelectingText;
	private static final int ID_START_SELECTING_TEXT = android.R.id.startSelectingText;

	private Context context;

	/**
	 * Flipped each time the menu is built, not when an item is picked, so closing the menu without
	 * a choice still switches to the other set next time.
	 */
	private boolean startSelecting = false;

	private FloatMenu floatMenu;

	public ContentView(Context ctx) {
		super(ctx);
		this.context = ctx;
	}

	public ContentView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.context = ctx;
	}

	public ContentView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		this.context = ctx;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		menu
				.add(0, MENU_UNSELECT_TEXT, 0,
						R.string.pub_list_activity_menu_sync_raw_data)
				.setIcon(R.drawable.menu_icon_sync);
		menu
				.add(0, MENU_UNSELECT_TEXT, 1,
						R.string.pub_list_activity_menu_sync_raw_data)
				.setIcon(R.drawable.menu_icon_sync);
		menu
				.add(0, MENU_UNSELECT_TEXT, 2,
						R.string.pub_list_activity_menu_sync_raw_data)
				.setIcon(R.drawable.menu_icon_sync);
		menu
				.add(0, MENU_UNSELECT_TEXT, 3,
						R.string.pub_list_activity_menu_sync_raw_data)
				.setIcon(R.drawable.menu_icon_sync);
		menu
				.add(0, MENU_UNSELECT_TEXT, 4,
						R.string.pub_list_activity_menu_sync_raw_data)
				.setIcon(R.drawable.menu_icon_sync);

		menu.setHeaderTitle(R.string.widget_content_view_context_menu_title);

		// A new dialog per press, so items from an earlier menu never pile up in this one.
		floatMenu = new FloatMenu(context, R.style.dialogStyle);
		floatMenu.setTitle(R.string.widget_content_view_context_menu_title);

		if (startSelecting) {
			floatMenu.addMenuItem(new FloatMenuItem(MENU_UNSELECT_TEXT, context
					.getResources().getString(
							R.string.widget_content_view_context_menu_unselect)));
			floatMenu
					.addMenuItem(new FloatMenuItem(
							MENU_COPY_ALL_TEXT,
							context.getResources()
									.getString(
											R.string.widget_content_view_context_menu_copy_all)));
			floatMenu.addMenuItem(new FloatMenuItem(MENU_COPY, context
					.getResources().getString(
							R.string.widget_content_view_context_menu_copy)));
			startSelecting = false;
		} else {
			floatMenu
					.addMenuItem(new FloatMenuItem(MENU_SELECT_TEXT, context
							.getResources()
							.getString(
									R.string.widget_content_view_context_menu_select)));
			startSelecting = true;
		}

		floatMenu.setClickListener(new FloatMenu.FloatMenuItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is the row index, and rows follow the order items were added, so
				// this returns the tapped item; the null check covers an index outside the list.
				FloatMenuItem menuItem = floatMenu.getFloatMenuItem(position);
				if (menuItem != null) {
					switch (menuItem.getId()) {
					case MENU_SELECT_TEXT:
						// The cursor is shown while selecting and hidden again on unselect.
						ContentView.this.setCursorVisible(true);
						ContentView.this.onTextContextMenuItem(ID_START_SELECTING_TEXT);
						break;
					case MENU_UNSELECT_TEXT:
						ContentView.this.setCursorVisible(false);
						ContentView.this.onTextContextMenuItem(ID_STOP_SELECTING_TEXT);
						break;
					case MENU_COPY_ALL_TEXT:
						// Selects the whole text first so that the following copy takes all of it.
						ContentView.this.onTextContextMenuItem(ID_SELECT_ALL);
						ContentView.this.onTextContextMenuItem(ID_COPY);
						ContentView.this.onTextContextMenuItem(ID_SELECT_ALL);
						break;
					case MENU_COPY:
						ContentView.this.onTextContextMenuItem(ID_COPY);
						break;
					default:
						break;
					}
				}
			}
		});
		floatMenu.show();
	}

}
