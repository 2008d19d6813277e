/*
 * Shows stored pubs grouped into collapsible category views, rebuilding the whole list from
 * PubManager on every resume and whenever refreshUIAndData is called. Taps and long taps arrive
 * through the CategoryViewEventListener callbacks. These either open a pub or show a float menu
 * whose chosen entry is routed to HeliarService for the pub or whole category picked. A
 * batch-manage mode puts every category view into managing state and swaps the options menu for
 * select, delete, lock and read actions over the selected pubs. Each category's folding state is
 * kept by id in categoryStatus so a rebuild shows it as it was, and the scroll offset is restored
 * after each rebuild.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.receiver.ListRefreshReceiver;
import com.zentezo.android.heliar.receiver.MMSReceiver;
import com.zentezo.android.heliar.ui.CategoryView;
import com.zentezo.android.heliar.ui.CategoryViewEventListener;
import com.zentezo.android.heliar.ui.widget.FloatMenu;
import com.zentezo.android.heliar.ui.widget.FloatMenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CategoryPubListActivity extends Activity implements CategoryViewEventListener,DataActivity
{

	/**
	 * Menu shown by a category long click; categoryFloatMenuListener reads the chosen entry back
	 * from it by position.
	 */
	private FloatMenu categoryFloatMenu;

	/**
	 * Receiver and filter for MMSReceiver.ACTION_REFRESH_LIST, built once in onCreate, registered
	 * in onResume and unregistered in onPause.
	 */
	private IntentFilter intentFilter;
	private ListRefreshReceiver listRefreshReceiver;

	/**
	 * IDs of the category float menu entries, matched in categoryFloatMenuListener.
	 */
	public static final int FLOAT_MENU_CATEGORY_LOCK = 1;
	public static final int FLOAT_MENU_CATEGORY_UNLOCK = 2;
	public static final int FLOAT_MENU_CATEGORY_DELETE = 3;

	/**
	 * Normal-mode options IDs count up from Menu.FIRST, while the batch-mode IDs below start at
	 * Menu.FIRST + 10, so the two sets never share a value and onOptionsItemSelected can handle
	 * both in one switch.
	 */
	public static final int MENU_SYNC_RAW_DATA = Menu.FIRST;
	public static final int MENU_BATCH_MANAGE = Menu.FIRST + 1;
	public static final int MENU_UPDATE = Menu.FIRST + 2;
	public static final int MENU_FAV = Menu.FIRST + 3;
	public static final int MENU_PREFERENCES = Menu.FIRST + 4;
	public static final int MENU_HELP = Menu.FIRST + 5;
	public static final int MENU_ABOUT = Menu.FIRST + 6;
	public static final int MENU_FEEDBACK = Menu.FIRST + 7;
	public static final int MENU_GUIDE = Menu.FIRST + 8;
	
	public static final int MENU_SELECT_ALL = Menu.FIRST +10;
	public static final int MENU_UN_SELECT_ALL = Menu.FIRST +11;
	public static final int MENU_DELETE = Menu.FIRST +12;
	public static final int MENU_LOCK = Menu.FIRST +13;
	public static final int MENU_UNLOCK = Menu.FIRST +14;
	public static final int MENU_READED = Menu.FIRST +15;
	public static final int MENU_UNREAD = Menu.FIRST +16;
	

	/**
	 * Category last expanded by a click or long-clicked; categoryFloatMenuListener takes its
	 * category id from here.
	 */
	private CategoryView currentCategoryView;
	private ScrollView scrollView;
	/**
	 * Folding state per category id; renderCategory reads it to fold a rebuilt view as before and
	 * folds categories not yet present by default.
	 */
	private Map<Integer, Boolean> categoryStatus = new LinkedHashMap<Integer, Boolean>();

	/**
	 * Category views currently tracked, in render order; cleared and refilled by each
	 * renderCategory and walked by the batch and selection methods.
	 */
	private List<CategoryView> categoryViews = new LinkedList<CategoryView>();

	/**
	 * Vertical offset of scrollView; refreshUIAndData reads it before rebuilding the list and
	 * scrolls back to it afterwards.
	 */
	private int scrollPosition = 0;
	/**
	 * Picks which options menu onPrepareOptionsMenu builds, what the back key does and whether
	 * rebuilt category views start in managing state.
	 */
	private boolean batchManageMode = false;

	public static final String INTENT_EXTRA_PUB_ID = "id";
	/**
	 * IDs of the per-pub float menu entries, matched in itemFloatMenuListener.
	 */
	public static final int ITEM_MENU_VIEW = 100;
	public static final int ITEM_MENU_DELETE = 101;
	public static final int ITEM_MENU_LOCK = 102;
	public static final int ITEM_MENU_UNLOCK = 103;
	public static final int ITEM_MENU_SHARE = 104;
	public static final int ITEM_MENU_READED = 105;
	public static final int ITEM_MENU_UNREAD = 106;

	private FloatMenu itemFloatMenu;
	/**
	 * Pub long-clicked last; itemFloatMenuListener looks the pub up by this id when an entry is
	 * chosen.
	 */
	private long pubId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heliar_ui_category_list);
		// The receiver is handed this activity, and the filter limits it to the list-refresh
		// action.
		listRefreshReceiver = new ListRefreshReceiver(this);
		intentFilter = new IntentFilter(MMSReceiver.ACTION_REFRESH_LIST);
		scrollView = (ScrollView) findViewById(R.id.categoryPubListScroller);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads pubs and rebuilds the list each time the activity returns to the foreground,
		// before listening for refresh broadcasts.
		refreshUIAndData();
		if(listRefreshReceiver!= null)
		{
			registerReceiver(listRefreshReceiver, intentFilter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Only installs the inflater factory that styles menu item views; entries are added in
		// onPrepareOptionsMenu, and returning true lets the menu be shown.
		this.setMenuBackground();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(
			MenuItem item)
	{
		scrollPosition = scrollView.getScrollY();
		switch (item.getItemId())
		{
			case MENU_SYNC_RAW_DATA:
				HeliarService.getInstance(this).syncRawData();
				break;
			case MENU_HELP:
				HeliarService.getInstance(this).help();
				break;
			case MENU_ABOUT:
				HeliarService.getInstance(this).about();
				break;
			case MENU_PREFERENCES:
				HeliarService.getInstance(this).preferences();
				break;
			case MENU_BATCH_MANAGE:
				batchManageMode();
				break;
			case MENU_GUIDE:
				HeliarService.getInstance(this).guide();
				break;
			case MENU_SELECT_ALL:
				select();
				break;
			case MENU_UN_SELECT_ALL:
				unselect();
				break;
			// The batch actions below act on the ids collected from every category's selection by
			// getSelectedPub.
			case MENU_DELETE:
				HeliarService.getInstance(this).batchDeletePubById(getSelectedPub());
				break;
			case MENU_LOCK:
				HeliarService.getInstance(this).batchLockPubById(getSelectedPub());
				break;
			case MENU_UNLOCK:
				HeliarService.getInstance(this).batchUnLockPubById(getSelectedPub());
				break;
			case MENU_READED:
				HeliarService.getInstance(this).batchReadPubById(getSelectedPub());
				break;
			case MENU_UNREAD:
				HeliarService.getInstance(this).batchUnReadPubById(getSelectedPub());
				break;
			default:
				break;
		}
		return false;
	}
	
	/**
	 * Unfolds each category before selecting, so all of its pubs are shown as selected.
	 */
	public void select()
	{
		for(CategoryView categoryView:categoryViews)
		{
			categoryView.setFolding(false);
			categoryView.selectAll();
		}
	}
	
	public void unselect()
	{
		for(CategoryView categoryView:categoryViews)
		{
			categoryView.unselectAll();
		}
	}
	
	/**
	 * Collects selected pub ids category by category in display order. For example, categories
	 * with 2 and 1 selected pubs give 3 ids, the first category's ones first. With nothing
	 * selected, an empty list is returned and passed on to the batch call.
	 */
	public List<Long> getSelectedPub()
	{
		List<Long> pubIds = new LinkedList<Long>();
		for(CategoryView categoryView:categoryViews)
		{
			pubIds.addAll(categoryView.getSelectedPubIds());
		}
		return pubIds;
	}

	protected void setMenuBackground()
	{

		// Installs a factory that intercepts only views named as the platform's internal
		// IconMenuItemView. For those it creates the view itself and posts the styling, so the
		// styling runs after inflation has finished. Returning null for any other name, or after
		// an inflation failure, lets the inflater create the view in its default way.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			public View onCreateView(String name,
					Context context, AttributeSet attrs)
			{
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
				{
					try
					{
						View view = getLayoutInflater().createView(name, null, attrs);
						new Handler().post(new Runnable() {
							public void run()
							{
								view.setBackgroundResource(R.drawable.menu_bg);
								setTextColor(view, R.color.menu_text_color);
							}
						});
						return view;
					} catch (InflateException e)
					{
						e.printStackTrace();
					} catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
				}

				return null;
			}

		});
	}

	/**
	 * Sets the text color through reflection because the menu item view is known only by class
	 * name. It looks up a public setTextColor(int) on the view's runtime class and passes the
	 * resolved color value. Any lookup, resource or invocation failure is printed and ignored,
	 * leaving the view's color unchanged.
	 */
	private void setTextColor(View view, int resColor)
	{
		try
		{
			Method setTextColorMethod = view.getClass().getMethod("setTextColor", int.class);
			setTextColorMethod.invoke(view, this.getResources().getColor(resColor));
		} catch (SecurityException e)
		{

			e.printStackTrace();
		} catch (NoSuchMethodException e)
		{

			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (Resources.NotFoundException e)
		{

			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{

			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the category list inside rootView from the configured categories, in configuration
	 * order.
	 */
	public void renderCategory(LinearLayout rootView)
	{
		// Both the layout and categoryViews are emptied first, so a repeated refresh does not show
		// or track a category twice.
		rootView.removeAllViews();
		categoryViews.clear();
		List<PubConfigCategory> pubConfigCategories = PubConfig.getInstance().getPubConfigCategoryList();
		for (PubConfigCategory pubConfigCategory : pubConfigCategories)
		{
			// Categories whose pub list in PubManager is missing or empty are skipped, so they get
			// no view and no categoryStatus entry.
			if (PubManager.getInstance().getPubsWithCategory().get(pubConfigCategory.getId()) == null
					|| PubManager.getInstance().getPubsWithCategory().get(pubConfigCategory.getId()).size() == 0)
			{
				continue;
			}
			CategoryView categoryView = new CategoryView(this, pubConfigCategory);
			categoryView.setCategoryViewEventListener(this);
			// A category not yet in categoryStatus starts folded; otherwise it gets the state
			// saved for it.
			if (!categoryStatus.containsKey(categoryView.getPubConfigCategory().getId()))
			{
				categoryView.setFolding(true);
			} else
			{
				categoryView.setFolding(categoryStatus.get(categoryView.getPubConfigCategory().getId()));
			}

			View view = categoryView.getView();
			// The view is added to the layout only when getView returns one, yet the category view
			// is still tracked below.
			if (categoryView.getView() != null)
			{
				rootView.addView(view);
			}
			// Writes back the state actually applied, so categoryStatus holds an entry for every
			// rendered category.
			categoryStatus.put(categoryView.getPubConfigCategory().getId(), categoryView.isFolding());
			// Views built while batch mode is on start in managing state, matching those switched
			// by batchManageMode.
			if(batchManageMode)
			{
				categoryView.setManaging(true);
			}
			categoryViews.add(categoryView);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event)
	{
		boolean ret = true;
		// In batch mode, back leaves that mode; otherwise it asks for confirmation. Returning true
		// consumes the key either way, so the default back handling never finishes the activity
		// directly.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(isBatchManageMode())
			{
				normalMode();
			}
			else
			{
				final Dialog exitConfirmDialog = new Dialog(this, R.style.dialogStyle);
				exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_exit);
				exitConfirmDialog.setTitle(R.string.pub_list_activity_exit_confirm_title);
				Button buttonYes = (Button) exitConfirmDialog.findViewById(R.id.buttonYes);
				Button buttonNo = (Button) exitConfirmDialog.findViewById(R.id.buttonNo);
				buttonYes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// The yes button closes the dialog and then finishes the activity.
						exitConfirmDialog.cancel();
						CategoryPubListActivity.this.finish();
					}
				});
				buttonNo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						exitConfirmDialog.cancel();
					}
				});
				exitConfirmDialog.show();
			}
		} else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onCategoryClick(CategoryView categoryView)
	{
		// Only a category that is expanded after the click becomes currentCategoryView; collapsing
		// one leaves the previous value.
		if (!categoryView.isFolding())
		{
			this.currentCategoryView = categoryView;
		}
		scrollPosition = scrollView.getScrollY();
		// Saves the folding state as it stands now so the next rebuild keeps it.
		categoryStatus.put(categoryView.getPubConfigCategory().getId(), categoryView.isFolding());
	}

	@Override
	public void onCategoryLongClick(CategoryView categoryView)
	{
		scrollPosition = scrollView.getScrollY();
		// A long click always expands the category and records that, then offers lock, unlock and
		// delete for all of its pubs.
		categoryView.setFolding(false);
		this.currentCategoryView = categoryView;
		categoryStatus.put(categoryView.getPubConfigCategory().getId(), categoryView.isFolding());
		categoryFloatMenu = new FloatMenu(this, R.style.dialogStyle);
		categoryFloatMenu.setTitle(categoryView.getPubConfigCategory().getTitle());
		categoryFloatMenu.addMenuItem(new FloatMenuItem(FLOAT_MENU_CATEGORY_LOCK, getResources().getString(R.string.category_list_float_menu_batch_lock)));
		categoryFloatMenu.addMenuItem(new FloatMenuItem(FLOAT_MENU_CATEGORY_UNLOCK, getResources().getString(R.string.category_list_float_menu_batch_unlock)));
		categoryFloatMenu.addMenuItem(new FloatMenuItem(FLOAT_MENU_CATEGORY_DELETE, getResources().getString(R.string.category_list_float_menu_batch_delete)));
		categoryFloatMenu.setClickListener(categoryFloatMenuListener);
		categoryFloatMenu.show();
	}

	@Override
	public void onPubClick(CategoryView categoryView,
			long pubId)
	{
		scrollPosition = scrollView.getScrollY();
		Pub pub = PubManager.getInstance().getPubById(pubId);
		renderPub(pub);
	}

	@Override
	public void onPubLongClick(CategoryView categoryView,
			long pubId)
	{
		scrollPosition = scrollView.getScrollY();
		// Kept in a field because the menu listener fires later and receives only the row
		// position.
		this.pubId = pubId;
		Pub pub = PubManager.getInstance().getPubById(pubId);
		itemFloatMenu = new FloatMenu(this, R.style.dialogStyle);
		itemFloatMenu.setTitle(pub.getTitle());
		itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_VIEW, getResources().getString(R.string.pub_list_activity_item_menu_view_title)));
		// Entries depend on the pub's flags: delete only when the pub is unlocked, unlock or lock
		// according to the lock flag, and unread or read according to the read flag. A locked pub
		// thus gets three entries (view, unlock, read or unread) and an unlocked one gets four.
		if (!pub.getLockFlag())
		{
			itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_DELETE, getResources().getString(R.string.pub_list_activity_item_menu_delete_title)));
		}
		if (pub.getLockFlag())
		{
			itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_UNLOCK, getResources().getString(R.string.pub_list_activity_item_menu_unlock_title)));
		} else
		{
			itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_LOCK, getResources().getString(R.string.pub_list_activity_item_menu_lock_title)));
		}

		if (pub.isReadFlag())
		{
			itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_UNREAD, getResources().getString(R.string.pub_list_activity_item_menu_unread_title)));
		} else
		{
			itemFloatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_READED, getResources().getString(R.string.pub_list_activity_item_menu_readed_title)));
		}
		itemFloatMenu.setClickListener(itemFloatMenuListener);
		itemFloatMenu.show();
	}

	public void renderPub(Pub pub)
	{
		HeliarService.getInstance(this).renderPub(pub);
	}

	/**
	 * Reloads pubs from the local store and rebuilds the categories, scrolling back to the offset
	 * read before the rebuild so the list does not jump to the top.
	 */
	public void refreshUIAndData()
	{
		scrollPosition = scrollView.getScrollY();
		PubManager.getInstance().loadLocalStorePubs();
		LinearLayout rootView = (LinearLayout) findViewById(R.id.categoryPubList);
		renderCategory(rootView);
		scrollView.scrollTo(0, scrollPosition);
	}

	/**
	 * Row positions differ from entry IDs because the delete entry may be absent, so the chosen
	 * entry is fetched by position and dispatched on its ID. For a locked pub, position 1 is
	 * unlock, not delete.
	 */
	FloatMenu.FloatMenuItemClickListener itemFloatMenuListener = new FloatMenu.FloatMenuItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id)
		{
			scrollPosition = scrollView.getScrollY();
			FloatMenuItem floatMenuItem = itemFloatMenu.getFloatMenuItem(position);
			if (floatMenuItem != null)
			{
				Pub pub = PubManager.getInstance().getPubById(pubId);
				switch (floatMenuItem.getId())
				{
					case ITEM_MENU_VIEW:
						renderPub(pub);
						break;
					case ITEM_MENU_DELETE:
						HeliarService.getInstance(CategoryPubListActivity.this).deletePub(pub);
						break;
					case ITEM_MENU_LOCK:
						HeliarService.getInstance(CategoryPubListActivity.this).lockPub(pub);
						break;
					case ITEM_MENU_UNLOCK:
						HeliarService.getInstance(CategoryPubListActivity.this).unlockPub(pub);
						break;
					case ITEM_MENU_READED:
						HeliarService.getInstance(CategoryPubListActivity.this).readPub(pub);
						break;
					case ITEM_MENU_UNREAD:
						HeliarService.getInstance(CategoryPubListActivity.this).unreadPub(pub);
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Applies the chosen action to every pub id PubManager lists under currentCategoryView's
	 * category.
	 */
	FloatMenu.FloatMenuItemClickListener categoryFloatMenuListener = new FloatMenu.FloatMenuItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id)
		{
			scrollPosition = scrollView.getScrollY();
			FloatMenuItem floatMenuItem = categoryFloatMenu.getFloatMenuItem(position);
			if (floatMenuItem != null)
			{
				int categoryId = currentCategoryView.getPubConfigCategory().getId();
				List<Long> pubIds = PubManager.getInstance().getPubsWithCategory().get(categoryId);
				switch (floatMenuItem.getId())
				{
					case FLOAT_MENU_CATEGORY_LOCK:
						HeliarService.getInstance(CategoryPubListActivity.this).batchLockPubById(pubIds);
						break;
					case FLOAT_MENU_CATEGORY_UNLOCK:
						HeliarService.getInstance(CategoryPubListActivity.this).batchUnLockPubById(pubIds);
						break;
					case FLOAT_MENU_CATEGORY_DELETE:
						HeliarService.getInstance(CategoryPubListActivity.this).batchDeletePubById(pubIds);
						break;
					default:
						break;
				}
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt on every preparation so its entries follow the current
		// mode; order values set the display sequence, and normal-mode entries are split into
		// groups 0 and 1.
		menu.clear();
		if(!isBatchManageMode())
		{
			int groupId  = 0;
			menu.add(groupId, MENU_SYNC_RAW_DATA, Menu.NONE, R.string.pub_list_activity_menu_sync_raw_data).setIcon(R.drawable.menu_icon_sync);
			menu.add(groupId, MENU_BATCH_MANAGE, Menu.NONE + 1, R.string.pub_list_activity_menu_batch_manage).setIcon(R.drawable.menu_icon_batch);
			groupId = 1;
			menu.add(groupId, MENU_PREFERENCES, Menu.NONE + 4, R.string.pub_list_activity_menu_preferences).setIcon(R.drawable.menu_icon_preferences);
			menu.add(groupId, MENU_HELP, Menu.NONE + 5, R.string.pub_list_activity_menu_help).setIcon(R.drawable.menu_icon_help);
			menu.add(groupId, MENU_ABOUT, Menu.NONE + 6, R.string.pub_list_activity_menu_about).setIcon(R.drawable.menu_icon_about);
			menu.add(groupId, MENU_GUIDE, Menu.NONE + 7, R.string.pub_list_activity_menu_guide).setIcon(R.drawable.menu_icon_guide);
		}
		else
		{
			int groupId = 0;
			menu.add(groupId, MENU_SELECT_ALL, Menu.NONE, R.string.pub_batch_manager_activity_select_all);
			menu.add(groupId, MENU_UN_SELECT_ALL, Menu.NONE + 1, R.string.pub_batch_manager_activity_unselect_all);
			menu.add(groupId, MENU_DELETE, Menu.NONE + 2, R.string.pub_batch_manager_activity_menu_delete);
			menu.add(groupId, MENU_LOCK, Menu.NONE + 3, R.string.pub_batch_manager_activity_menu_lock);
			menu.add(groupId, MENU_UNLOCK, Menu.NONE + 4, R.string.pub_batch_manager_activity_menu_unlock);
			menu.add(groupId, MENU_READED, Menu.NONE + 5, R.string.pub_batch_manager_activity_menu_readed);
			menu.add(groupId, MENU_UNREAD, Menu.NONE + 6, R.string.pub_batch_manager_activity_menu_unread);
		}
		return true;
	}

	/**
	 * Turns batch mode on and, for each current category, records it as unfolded so later rebuilds
	 * keep it open, expands it and puts it into managing state.
	 */
	public void batchManageMode()
	{
		setBatchManageMode(true);
		for(CategoryView categoryView:categoryViews)
		{
			categoryStatus.put(categoryView.getPubConfigCategory().getId(), false);
			categoryView.setFolding(false);
			categoryView.setManaging(true);
		}
	}

	/**
	 * Clears managing state but leaves categories expanded and categoryStatus untouched.
	 */
	public void normalMode()
	{
		setBatchManageMode(false);
		for(CategoryView categoryView:categoryViews)
		{
			categoryView.setManaging(false);
		}
	}

	public boolean isBatchManageMode()
	{
		return batchManageMode;
	}

	public void setBatchManageMode(boolean batchManageMode)
	{
		this.batchManageMode = batchManageMode;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(listRefreshReceiver);
	}
}
