/*
 * Shows the user's stored publications as a scrolling list and routes the user's actions on them
 * to HeliarService. getPubList turns PubManager's publications into one row map per publication,
 * and refreshUIAndData binds those maps to a reused ListView on every onResume. Row position is
 * used directly as an index into PubManager.getPubs(), so rows and publications must stay in the
 * same order. Long-press shows a FloatMenu; the chosen action goes to the service, and the scroll
 * position saved at that moment is restored on the next refresh. The options menu, a broadcast
 * receiver active only between onResume and onPause, and a back-key exit confirmation complete the
 * screen.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.receiver.ListRefreshReceiver;
import com.zentezo.android.heliar.receiver.MMSReceiver;
import com.zentezo.android.heliar.ui.DialogBuilder;
import com.zentezo.android.heliar.ui.widget.FloatMenu;
import com.zentezo.android.heliar.ui.widget.FloatMenuItem;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.DateUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 出版物列表界面。
 * 
 */
public class PubListActivity extends Activity implements DataActivity {
	/**
	 * 列表中将保留之前的期刊是否已经创建过的列表
	 */
	public static List<String> mAlreadyExist = new ArrayList<String>();
	// 标识：期刊名称
	public static final String PUB_LIST_TITLE = "pubTitle";
	/**
	 * Receiver for list refresh broadcasts
	 */
	private ListRefreshReceiver listRefreshReceiver;
	/**
	 * Filter
	 */
	private IntentFilter intentFilter;
	// 标识：期刊类型的描述
	public static final String PUB_LIST_DESC = "pubDesc";
	// 标识：期刊锁定图标
	public static final String PUB_LIST_LOCK = "pubLock";
	// 标识：期刊封面
	public static final String PUB_LIST_COVER = "pubCover";
	// 标识：期刊是否被阅读过
	public static final String PUB_LIST_READ = "pubRead";

	// 列表项菜单项标识：查看
	public static final int ITEM_MENU_VIEW = 100;
	// 列表项菜单项标识：删除
	public static final int ITEM_MENU_DELETE = 101;
	// 列表项菜单项标识：锁定
	public static final int ITEM_MENU_LOCK = 102;
	// 列表项菜单项标识：解锁
	public static final int ITEM_MENU_UNLOCK = 103;
	// 列表项菜单项标识：分享
	public static final int ITEM_MENU_SHARE = 104;
	// 列表项菜单：图标标记为已读
	public static final int ITEM_MENU_READED = 105;
	// 列表项菜单：图标标记为未读
	public static final int ITEM_MENU_UNREAD = 106;

	// 操作菜单项标识：同步数据
	public static final int MENU_SYNC_RAW_DATA = 1;
	// 操作菜单项标识：更新
	public static final int MENU_UPDATE = 3;
	// 选单项标识：收藏
	public static final int MENU_FAV = 4;
	// 操作菜单项标识：帮助
	public static final int MENU_HELP = 6;
	// 操作菜单项标识：关于
	public static final int MENU_ABOUT = 7;
	// 操作菜单项标识：设置
	public static final int MENU_PREFERENCES = 5;
	// 操作菜单项标识：反馈
	public static final int MENU_FEEDBACK = 8;
	// 操作菜单项标识：用户指南
	public static final int MENU_GUIDE = 9;
	// 操作菜單項標識：批量管理
	public static final int MENU_BATCH_MANAGE = 2;

	public static final int REFRESH_LIST_COUNT = 5;

	public static final String KEY_MESSAGE_STEP = "MESSAGE_STEP";
	// 步骤：同步RAW数据
	public static final int STEP_SYNC_RAW_DATA = 0;
	// 步骤：执行删除
	public static final int STEP_DELETE_COMPLETE = 1;
	// 步骤：锁定期刊成功
	public static final int STEP_LOCKING_COMPLETE = 2;
	// 步骤：设置阅读标志成功
	public static final int STEP_SET_READED_COMPLETE = 3;
	// 步骤：设置未读标志成功
	public static final int STEP_SET_UNREAD_COMPLETE = 4;

	/**
	 * Index of the long-pressed row, set in onItemLongClick and read later when a float-menu item
	 * is chosen; it indexes PubManager's list directly.
	 */
	private int pubPosition;

	private ListView listView;
	
	/**
	 * Replaced on every long press; the item listener reads the chosen FloatMenuItem back from
	 * this field by index.
	 */
	private FloatMenu floatMenu;

	/**
	 * Rebuilt from a fresh getPubList() on every refreshUIAndData, so it never holds rows from an
	 * earlier build.
	 */
	private SimpleAdapter adapter;
	/**
	 * Label placed before the author in row descriptions; static because getPubList is static, and
	 * it is set in onCreate.
	 */
	private static String mMMSSender=null;
	/**
	 * First visible row and its pixel offset, captured just before a float-menu action and
	 * restored at the end of refreshUIAndData; both start at 0, so the first display shows the top
	 * of the list.
	 */
	private int resumeListIndex;
	private int resumeListTop;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		// The receiver is created once here but registered only in onResume and unregistered in
		// onPause, so refresh broadcasts are delivered only while this screen is in the
		// foreground.
		listRefreshReceiver = new ListRefreshReceiver(this);
		intentFilter = new IntentFilter(MMSReceiver.ACTION_REFRESH_LIST);
		setContentView(R.layout.heliar_ui_pub_list);
        mMMSSender = getString(R.string.personal_mms_sender);
		// The shared MMS subject gets its default only when empty; onStart repeats the same check,
		// so it is also applied on each restart.
		if(TextUtils.isEmpty(Heliar.defaultSubjectForMMS)) {
			Heliar.defaultSubjectForMMS = getString(R.string.personal_mms_invalid_subject);
		}
	}

	

	/**
	 * 获取列表所需要的数据
	 */
	public static List<Map<String, Object>> getPubList() {
		// 清理之前保存的串
		mAlreadyExist.clear();
		
		// Rows are appended in the same order as PubManager.getPubs(), which is what lets the
		// click handlers use a row position as a publication index.
		List<Map<String, Object>> pubList = new LinkedList<Map<String, Object>>();
		
		List<Pub> pubs = PubManager.getInstance().getPubs();
		boolean isOrderTypeChanged = PreferencesActivity.isOrderTypeCheckChanged();
		// The local store is reloaded when the list is empty, the order-type preference changed,
		// or a download finished; isDownLoadOver is cleared afterwards, so a finished download
		// triggers only one reload.
		if(pubs.size() == 0 || isOrderTypeChanged || PeriodOrderedProductListActivity.isDownLoadOver) {
			PubManager.getInstance().loadLocalStorePubs();
			PreferencesActivity.restoreOrderTypeState();
			if(PeriodOrderedProductListActivity.isDownLoadOver) {
				PeriodOrderedProductListActivity.isDownLoadOver = false;
			}
		} 
		
		// The list is fetched again here because the reload above may have replaced it.
		for (Pub pub : PubManager.getInstance().getPubs()) {
			Map<String, Object> item = new HashMap<String, Object>();
			
			String title = pub.getTitle();
			
			// Only the part before the first '#' is shown: "Daily#3" becomes "Daily", and "#x"
			// becomes "". For a title of just "#", split returns an empty array, so the length
			// check keeps "#" unchanged.
			if(!TextUtils.isEmpty(title)) {
				if(title.contains("#")) {
					String[] strs = title.split("#");
					if(strs != null && strs.length > 0) {
						title = strs[0];
					}
				}
			}
			
			item.put(PUB_LIST_TITLE, title);
			// Cleared at the start of each build, so it holds exactly the titles of the latest
			// list, duplicates included.
			mAlreadyExist.add(title);
			// 查看Pub是否带有说明。
			if (pub.getDesc() == null || pub.getDesc().trim().equals("")) {
				String desc = DateUtils.parseDateToText(pub.getDate());
				/*
				 * 去掉作者号码中的前缀+86
				 */
				String author = pub.getAuthor();
				if(!TextUtils.isEmpty(author)) {
					if(author.startsWith("+86")) {
						author = author.replace("+86", "");
					}
					item.put(PUB_LIST_DESC,desc + "   "+ mMMSSender+ author);
				} else {
					item.put(PUB_LIST_DESC,desc);
				}
				
			} else {
				// A description equal to the text "null" is treated as missing. Here "+86" is not
				// stripped, and the author "net_download" is left out of the row.
				if ("null".equals(pub.getDesc())) {
					String desc = DateUtils.parseDateToText(pub.getDate());
					String author = pub.getAuthor();
					if ("net_download".equals(author)) { // 由于来源为网络下载的authorc存放的是net_download，在此如果存在这个字段，则不显示；
						item.put(PUB_LIST_DESC, desc);
					} else{
						item.put(PUB_LIST_DESC, desc + "   "+ mMMSSender+ author);
					}
					
				} else{
					item.put(PUB_LIST_DESC, pub.getDesc());
				}
					
			}
			// 设置显示的图标
			if (pub.getCoverFilepath() == null) {
				item.put(PUB_LIST_COVER, R.drawable.default_pub_icon);
			} else {
				File coverFile = new File(pub.getCoverFilepath());
				if (coverFile.exists()) {
					item.put(PUB_LIST_COVER, pub.getCoverFilepath());
				} else {
					item.put(PUB_LIST_COVER, R.drawable.default_pub_icon);
				}
			}
			// The lock key maps to a drawable only for locked publications.
			if (pub.getLockFlag()) {
				item.put(PUB_LIST_LOCK, R.drawable.list_item_lock_selector);
			} else {
				item.put(PUB_LIST_LOCK, null);
			}
			if (!pub.isReadFlag()) {
				// 设置图标显示为未读
				item.put(PUB_LIST_READ, R.drawable.heliar_ui_list_unread);
			} else {
				item.put(PUB_LIST_READ, R.drawable.heliar_ui_list_read);
			}
			pubList.add(item);
		}
		return pubList;
	}

	/**
	 * 刷新用户界面及初始化数据显示
	 */
	public final void refreshUIAndData() {
		// The ListView is created only once; later calls keep it and replace only its adapter and
		// listeners.
		if (listView == null) {
			listView = new ListView(ContextFactory.getInstance());


			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			listView.setSelector(getResources().getDrawable(R.drawable.list_view_empty_selector));
			// 去掉分隔线
			listView.setDivider(null);
			// 设置分隔线高度
			listView.setDividerHeight(-9);
			// 设置支持快速滚动
			listView.setFastScrollEnabled(true);
			// 设置缓存背景色提示
			listView.setCacheColorHint(0);
			
		}

		// 初始化列表
		adapter = new SimpleAdapter(ContextFactory.getInstance(), getPubList(),
				R.layout.heliar_ui_pub_list_row, new String[] {
						PUB_LIST_TITLE, PUB_LIST_DESC, PUB_LIST_COVER,
						PUB_LIST_LOCK, PUB_LIST_READ }, new int[] {
						R.id.pubTitle, R.id.pubDesc, R.id.pubCover,
						R.id.pubLockIcon, R.id.pubUnReadIcon, });

		// 处理列表项点击事件，打开对应期刊
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes PubManager's current list, relying on the row order built
				// in getPubList.
				Pub pub = PubManager.getInstance().getPubs().get(position);
				renderPub(pub);
			}
		});

		// 处理列表长按事件，在长按时显示相应的菜单选项
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// 设置选中项
				pubPosition = position;
				Pub pub = PubManager.getInstance().getPubs().get(position);
				
				// 创建长按菜单
				floatMenu = new FloatMenu(PubListActivity.this, R.style.dialogStyle);
				// The menu title is cut to 16 characters only when it contained '#':
				// "ABCDEFGHIJKLMNOPQR#1" becomes "ABCDEFGHIJKLMNOP", while a title without '#' is
				// shown whole.
				String title = pub.getTitle();
				
				if(!TextUtils.isEmpty(title)) {
					if(title.contains("#")) {
						String[] strs = title.split("#");
						if(strs != null && strs.length > 0) {
							title = strs[0];
							if(title.length() > 16) {
								title = title.substring(0, 16);
							}
						}
					}
				}
				floatMenu.setTitle(title);
				floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_VIEW, getResources().getString(R.string.pub_list_activity_item_menu_view_title)));
				// 如果锁定则不显示删除项
				if (!pub.getLockFlag()) {
					floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_DELETE, getResources().getString(R.string.pub_list_activity_item_menu_delete_title)));
				}
				if (pub.getLockFlag()) {
					floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_UNLOCK, getResources().getString(R.string.pub_list_activity_item_menu_unlock_title)));
				} else {
					floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_LOCK, getResources().getString(R.string.pub_list_activity_item_menu_lock_title)));
				}
				if (pub.isReadFlag()) {
					floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_UNREAD, getResources().getString(R.string.pub_list_activity_item_menu_unread_title)));
				} else {
					floatMenu.addMenuItem(new FloatMenuItem(ITEM_MENU_READED, getResources().getString(R.string.pub_list_activity_item_menu_readed_title)));
				}
				
				floatMenu.setClickListener(new FloatMenu.FloatMenuItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
						// The scroll state is saved before the service call. The top of the first
						// child gives the pixel offset, or 0 when the list has no children;
						// refreshUIAndData restores it with setSelectionFromTop.
						resumeListIndex = listView.getFirstVisiblePosition();
						// 列表中第一个可见项的View
						View v = listView.getChildAt(0);
						resumeListTop = (v == null) ? 0 : v.getTop();
						
						FloatMenuItem item = floatMenu.getFloatMenuItem(index);
						if(item != null) {
							// 获取选中的Pub对象
							Pub pub = PubManager.getInstance().getPubs()
									.get(pubPosition);
							switch(item.getId()) {
							case ITEM_MENU_VIEW:
								renderPub(pub);
								break;
							case ITEM_MENU_DELETE:
								HeliarService.getInstance(PubListActivity.this).deletePub(pub);
								break;
							case ITEM_MENU_LOCK:
								HeliarService.getInstance(PubListActivity.this).lockPub(pub);
								break;
							case ITEM_MENU_UNLOCK:
								HeliarService.getInstance(PubListActivity.this).unlockPub(pub);
								break;
							case ITEM_MENU_READED:
								HeliarService.getInstance(PubListActivity.this).readPub(pub);
								break;
							case ITEM_MENU_UNREAD:
								HeliarService.getInstance(PubListActivity.this).unreadPub(pub);
								break;
							}
						}
					}
				});
				
				
				floatMenu.show();
				// The long press is consumed, so no row click follows it.
				return true;

			}
		});

		// removeAllViews detaches the reused ListView from pubList before it is added again;
		// adding a view that still has a parent throws IllegalStateException.
		listView.setAdapter(adapter);

		LinearLayout view = (LinearLayout) this.findViewById(R.id.pubList);
		view.removeAllViews();
		view.addView(listView);
		
		// This applies the position saved in the float-menu listener, so a rebuilt list stays
		// where the user left it.
		listView.setSelectionFromTop(resumeListIndex, resumeListTop);
	}

	/**
	 * 分离渲染视图，设置选中Pub并渲染。
	 * 
	 * @param pub
	 */
	public void renderPub(Pub pub) {
		// Opening a publication is left entirely to HeliarService; both a row click and the "View"
		// menu item come through here.
		HeliarService.getInstance(PubListActivity.this).renderPub(pub);
	}

	/**
	 * 初始化程序。
	 */
	public void init() {
		// This must run before anything calls ContextFactory.getInstance(); onResume calls it
		// again before every refresh.
		ContextFactory.init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(TextUtils.isEmpty(Heliar.defaultSubjectForMMS)) {
			Heliar.defaultSubjectForMMS = getString(R.string.personal_mms_invalid_subject);
		}
	}

	/**
	 * 当Activity再恢复有效状态（前台运行）时刷新用户界面。
	 */
	protected void onResume() {
		super.onResume();

		Log.d("Heliar-Log", "ListActivity onResume()");

		Log.d("MyLog", "PubListActivity#onResume#HeliarApp.isStartUpRunning:"
				+ HeliarApp.isStartUpRunning);
		Log.d("MyLog", "PubListActivity#onResume#HeliarApp.isSyncRunning:"
				+ HeliarApp.isSyncRunning);

		// 初始化上下文工厂
		ContextFactory.init(this);
		
		// 每次重现时刷新列表内容
		refreshUIAndData();
		
		// Registration happens after the list is rebuilt and is undone in onPause. The receiver is
		// always created in onCreate, so each pause has a matching registration.
		if(listRefreshReceiver != null) {
			registerReceiver(listRefreshReceiver, intentFilter);
		}
		
		
	}
	@Override
	protected void onPause() {
		// This releases the receiver registered in onResume; broadcasts sent while the screen is
		// paused are not delivered to it.
		super.onPause();
		//When pause ,unregister the listRefreshReceiver;
		unregisterReceiver(listRefreshReceiver);
	}
	
	
	
	
	/**
	 * 添加菜单;
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 0 holds sync and batch management, and group 1 holds the other items. The third
		// argument to add sets the display order, so the items appear as 0, 1, 4, 5, 6, 7.
		int order = 0;

		menu.add(0, MENU_SYNC_RAW_DATA, order,
				R.string.pub_list_activity_menu_sync_raw_data).setIcon(
				R.drawable.menu_icon_sync);
		
		// 批量管理
		menu.add(0,MENU_BATCH_MANAGE, 1, R.string.pub_list_activity_menu_batch_manage).setIcon(R.drawable.menu_icon_batch);

		menu.add(1, MENU_PREFERENCES, 4,
				R.string.pub_list_activity_menu_preferences).setIcon(
				R.drawable.menu_icon_preferences);
		menu.add(1, MENU_HELP, 5, R.string.pub_list_activity_menu_help)
				.setIcon(R.drawable.menu_icon_help);
		menu.add(1, MENU_ABOUT, 6, R.string.pub_list_activity_menu_about)
				.setIcon(R.drawable.menu_icon_about);
		menu.add(1, MENU_GUIDE, 7, R.string.pub_list_activity_menu_guide)
				.setIcon(R.drawable.menu_icon_guide);

		// Installs the inflater factory that restyles the menu item views, before those views are
		// inflated.
		setMenuBackground();
		return true;
	}

	/**
	 * 菜单被显示之前的事件回调。
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean isNeedShow = false;
		// Sync is disabled while the startup or sync flag is set, and re-enabled every time the
		// menu is prepared otherwise.
		if (HeliarApp.isStartUpRunning || HeliarApp.isSyncRunning) {

			isNeedShow = true;
		}
		Log.d("MyLog", "PubListActivity#onPrepareOptionsMenu#isNeedShow:"
				+ isNeedShow);
		if (isNeedShow) {
			menu.findItem(MENU_SYNC_RAW_DATA).setEnabled(false);
		} else {
			menu.findItem(MENU_SYNC_RAW_DATA).setEnabled(true);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SYNC_RAW_DATA:
			// The flag is set before syncRawData is called.
			Heliar.isNeedLoadRestMMS = true;

			HeliarService.getInstance(this).syncRawData();
			break;
		case MENU_PREFERENCES:

			HeliarService.getInstance(this).preferences();
			break;
		case MENU_HELP:

			HeliarService.getInstance(this).help();
			break;
		case MENU_ABOUT:

			HeliarService.getInstance(this).about();
			break;

			// 用户指南
		case MENU_GUIDE:
			HeliarService.getInstance(this).guide();
			break;
			
		case MENU_BATCH_MANAGE :
			// The batch manager is opened with request code 0.
			Intent intent = new Intent(ContextFactory.getInstance(), PubBatchManagerActivity.class);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
		// false is returned for every item, handled or not.
		return false;
	}

	protected void setMenuBackground() {
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,AttributeSet attrs) {
				// Only views of this class name are created here. The background and text color
				// are posted to a Handler so they are applied after inflation, which may otherwise
				// overwrite them with attributes from XML.
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						// Ask our inflater to create the view 
						LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);
						// 设置背景
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.menu_bg);
								setTextColor(view, R.color.menu_text_color);
							}
						});
						return view;
					} catch (InflateException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Returning null lets the inflater create every other view, or one whose creation
				// failed, in the default way.
				return null;
			}
		});
	}

	/**
	 * 通过反射设置菜单项的文字颜色
	 * 
	 * @param view
	 * @param resColor
	 */
	private void setTextColor(View view, int resColor) {
		Method setTextColor;
		try {
			// setTextColor is looked up by reflection on the view's runtime class. Any failure is
			// printed and ignored, leaving the default color.
			setTextColor = view.getClass().getMethod("setTextColor", int.class);
			setTextColor.invoke(view, getResources().getColor(resColor));
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog is only built by DialogBuilder here; the caller shows it and later dismisses it.
	 */
	public Dialog showProgressDialog(int title, int message) {
		return DialogBuilder.createProgressDialog(this, title, message);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back opens a confirmation dialog instead of leaving, and returning true consumes the
		// key. The activity is finished only by "Yes", while "No" just closes the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			final Dialog exitConfirmDialog = new Dialog(this, R.style.dialogStyle);
			exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_exit);
			exitConfirmDialog.setTitle(R.string.pub_list_activity_exit_confirm_title);
			
			final Button buttonYes = (Button) exitConfirmDialog.findViewById(R.id.buttonYes);
			final Button buttonNo = (Button) exitConfirmDialog.findViewById(R.id.buttonNo);
			
			buttonYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitConfirmDialog.cancel();
					// 退出
					PubListActivity.this.finish();
				}
			});
			buttonNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					exitConfirmDialog.cancel();
				}
			});
			exitConfirmDialog.show();
			
			return true;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
