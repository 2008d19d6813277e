/*
 * Shows one pub in a scrolling view, with floating page buttons, an outline jump menu, volume-key
 * paging and lock, unlock and delete actions. Each onResume compares the saved display preferences
 * with the current ones. When any changed, or no pub is held yet, a background thread fetches the
 * full pub and marks it and its source MMS read, then progressHandler renders it on the UI thread.
 * Deletion follows the same worker-then-handler pattern, ending with KEY_DELETE_COMPLETE and
 * finish. Scroll position is saved in onPause and reapplied in onResume and after each render, and
 * the floating buttons are added on every resume and removed on every pause.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.render.OutlineFrameRender;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.raw.mms.MMS;
import com.zentezo.android.heliar.raw.mms.MMSParser;
import com.zentezo.android.heliar.ui.DialogBuilder;
import com.zentezo.android.heliar.ui.widget.AudioPlayButton;
import com.zentezo.android.heliar.ui.widget.FloatMenu;
import com.zentezo.android.heliar.ui.widget.FloatMenuItem;
import com.zentezo.android.heliar.ui.widget.HeliarContentNodeView;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PubRenderActivity extends Activity implements DataActivity {
	private static final int PAGE_BUTTON_GAP = 50;

	// 匿名线程处理UI线程处理常量
	public static final String KEY_MESSAGE_STEP = "MESSAGE_STEP";
	public static final int WINDOWS_MASS_HEIGHT = 100;	
	/**
	 * Step codes carried in message bundles under KEY_MESSAGE_STEP; progressHandler switches on
	 * them, and a missing key reads as 0, which matches neither case.
	 */
	public static final int KEY_LOAD_DATA_COMPLETE = 1;
	public static final int KEY_DELETE_COMPLETE = 2;

	/**
	 * Intent extra holding the id of the pub to show; onResume reads it as a long, with 0 when
	 * absent.
	 */
	public static final String INTENT_EXTRA_DATA_PUB_ID = "pubId";

	/**
	 * The id onPrepareOptionsMenu gives the delete item.
	 */
	public static final int MENU_DELETE_CURRNET_PUB = Menu.FIRST;

	public static final int MENU_OUTLINE = 2;
	public static final int MENU_FORUMN = 3;
	public static final int MENU_PREFERENCE = 4;

	public static final int MENU_EDIT = 5;
	public static final int MENU_UNEDIT = 6;

	public static final int MENU_LOCK = 7;
	public static final int MENU_UNLOCK = 8;

	/**
	 * Item ids at or above this are turned into outlinesOffset indices by subtracting it, so id
	 * 1026 scrolls to the offset at index 2.
	 */
	public static final int MENU_OUTLINE_START_ID = 1024;

	/**
	 * Built on the first showOutlineDialog call after a render and reused until the next render.
	 */
	private FloatMenu outlineFloatMenu;

	/**
	 * 存放这个Pub的所有语音播放控件
	 */
	private List<AudioPlayButton> audioPlayButtons = new LinkedList<AudioPlayButton>();

	/**
	 * Views reached by setEditable; emptied on each reload in onResume.
	 */
	private List<HeliarContentNodeView> allContentNodeView = new LinkedList<HeliarContentNodeView>();

	/**
	 * 存放大纲的解析结果
	 */
	private Map<String, Integer> outlines;

	/**
	 * 存放大纲分组的所具有的偏移量
	 */
	private List<Integer> outlinesOffset = new LinkedList<Integer>();
	private ScrollView scrollView;
	/**
	 * 大纲信息
	 */
	private OutlineFrameRender render;

	private Pub pub;
	private long pubId;
	/**
	 * Shared by the load and delete flows; progressHandler acts on a completion message only while
	 * this is non-null.
	 */
	private Dialog progressDialog;

	/**
	 * Snapshot of display preferences taken when the activity is constructed; onResume compares
	 * each with the current value, re-renders when any differ, and stores the new value.
	 */
	private int fontSize = Preferences.getInstance(this).getPubRenderTextSize();
	private boolean imageFitScreenWidth = Preferences.getInstance(this).isImageWidthFitScreen();
	private boolean autoEdit = Preferences.getInstance(this).getAutoEdit();

	// pub gallery 容器
	private LinearLayout rootView;
	/**
	 * Vertical scroll offset saved in onPause and reapplied on resume and after rendering.
	 */
	private int scrollPosition = 0;

	public void addContentView(final HeliarContentNodeView contentView) {
		this.allContentNodeView.add(contentView);
	}

	/**
	 * Applies to every registered content node view; focusability follows editability, so
	 * read-only nodes cannot take focus.
	 */
	public void setEditable(boolean editable) {
		for (HeliarContentNodeView contentNodeView : this.allContentNodeView) {
			contentNodeView.setFocusable(editable);
			contentNodeView.setEditable(editable);
		}
	}

	public void addAudioPlayButton(AudioPlayButton audioPlayButton) {
		this.audioPlayButtons.add(audioPlayButton);
	}

	/**
	 * Called before deleting and on destroy, so no registered audio keeps playing.
	 */
	private void finishAllAudio() {
		for (AudioPlayButton audioButton : this.audioPlayButtons) {
			audioButton.stopPlaying();
		}
	}

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowManagerParams;
	private Display mDisplay;
	private Button mPageUp, mPageDown;
	private int mScreenWidth, mScreenHeight;
	/**
	 * Side of the screen for the floating page buttons, read from preferences each time they are
	 * created.
	 */
	private boolean mIsRight = true;
	private boolean mIsShow = true;
	/**
	 * Static and decoded in onCreate; used only for their sizes, which set the floating buttons'
	 * window dimensions and vertical offsets.
	 */
	private static Bitmap mPageUpBmp, mPageDownBmp;
	/**
	 * Becomes true once a render finishes; later resumes then create the page buttons already
	 * visible.
	 */
	private boolean mIsLoadover = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.heliar_ui_pub_content_outlines_render);
		// 创建展示翻页按钮
		mWindowManager = (WindowManager) this.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		mWindowManagerParams = new WindowManager.LayoutParams();
		mDisplay = mWindowManager.getDefaultDisplay();
		mScreenWidth = mDisplay.getWidth();
		mScreenHeight = mDisplay.getHeight();
		mPageUpBmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_up);
		mPageDownBmp = BitmapFactory.decodeResource(getResources(), R.drawable.page_down);
	}

	/**
	 * Installs the custom menu item styling and returns true so the menu is shown; the items
	 * themselves are filled in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		setMenuBackground();
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt every time it opens, so it tracks the current lock state: delete
		// appears only for an unlocked pub, and exactly one of lock or unlock is offered.
		menu.clear();
		// 是否被加锁, 加锁不让删除
		if (this.pub != null && !this.pub.getLockFlag()) {
			menu.add(Menu.NONE, MENU_DELETE_CURRNET_PUB, Menu.NONE, R.string.pub_one_frame_activity_menu_delete).setIcon(R.drawable.menu_icon_delete);
		}
		menu.addSubMenu(Menu.NONE, MENU_OUTLINE, 1, R.string.pub_one_frame_activity_menu_outline).setIcon(R.drawable.menu_icon_outlines);
		menu.add(Menu.NONE, MENU_PREFERENCE, 4, R.string.pub_one_frame_activity_menu_setting).setIcon(R.drawable.menu_icon_preferences);

		if (this.pub != null && this.pub.getLockFlag()) {
			menu.add(Menu.NONE, MENU_UNLOCK, 5, R.string.pub_render_activity_menu_unlock).setIcon(R.drawable.menu_icon_unlock);
		} else {
			menu.add(Menu.NONE, MENU_LOCK, 6, R.string.pub_render_activity_menu_lock).setIcon(R.drawable.menu_icon_lock);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DELETE_CURRNET_PUB:
			// 删除当前pub
			this.showDeletePubConfirm();
			break;
		case MENU_PREFERENCE:
			// preferences
			HeliarService.getInstance(this).preferences();
			break;
		case MENU_OUTLINE:
			// 大纲
			this.showOutlineDialog();
			break;
		// 锁定
		case MENU_LOCK:
			HeliarService.getInstance(this).lockPub(this.pub);
			break;
		// 解锁
		case MENU_UNLOCK:
			HeliarService.getInstance(this).unlockPub(this.pub);
			break;

		}
		// Checked after the switch, since none of its cases fall in this range.
		if (item.getItemId() >= MENU_OUTLINE_START_ID) {
			// 大纲
			this.scrollView.smoothScrollTo(0, this.outlinesOffset.get(item.getItemId() - MENU_OUTLINE_START_ID));
		}

		return false;
	}

	public void showOutlineDialog() {

		if (this.outlineFloatMenu == null) {
			this.outlineFloatMenu = new FloatMenu(this, R.style.dialogStyle);
			// Outline entries come from the render and are cached until the next render; render is
			// set only when a load completes, so this needs a finished render.
			if (this.outlines == null) {
				this.outlines = this.render.getOutLines();
			}
			// With one entry or none there is nothing to jump between, so a toast is shown instead
			// of the menu.
			if (this.outlines.size() <= 1) {
				Toast.makeText(this, R.string.pub_one_frame_activity_not_support_outline, Toast.LENGTH_LONG).show();
				// No menu is kept, so the next call tells the same again.
				this.outlineFloatMenu = null;
				return;
			}
			int i = 0;

			// Null or empty titles are skipped for both lists together, which keeps each
			// outlinesOffset index equal to its menu position. For keys "", "Intro" and "Part 2",
			// the menu gets two items at positions 0 and 1. The order is the map's iteration
			// order.
			for (String key : this.outlines.keySet()) {
				if (key != null && !key.equals("")) {
					this.outlinesOffset.add(this.outlines.get(key));
					this.outlineFloatMenu.addMenuItem(new FloatMenuItem(key));
					i++;
				}
			}

			this.outlineFloatMenu.setClickListener(new FloatMenu.FloatMenuItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					PubRenderActivity.this.scrollView.smoothScrollTo(0, PubRenderActivity.this.outlinesOffset.get(position));
				}
			});
			this.outlineFloatMenu.setTitle(R.string.pub_one_frame_activity_menu_outline);
		}
		this.outlineFloatMenu.show();
	}

	/**
	 * Sets an inflater factory that intercepts the options menu's icon item views, an internal
	 * framework class matched by name, to give them a custom background and text color; every
	 * other name returns null, leaving default inflation.
	 */
	protected void setMenuBackground() {
		getLayoutInflater().setFactory(
				new LayoutInflater.Factory() {
					public View onCreateView(final String name, Context context, AttributeSet attrs) {
						if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
							try {
								LayoutInflater f = getLayoutInflater();
								final View v = f.createView(name, null, attrs);
								// The styling is posted to run on a later message-loop pass rather
								// than during inflation.
								new Handler().post(new Runnable() {
									public void run() {
										v.setBackgroundResource(R.drawable.menu_bg);
										setTextColor(v, R.color.menu_text_color);
									}
								});
								return v;
							} catch (InflateException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
						// Also reached when creating the item view fails, so that item falls back
						// to default inflation.
						return null;
					}
				});
	}

	/**
	 * The item view's class is known only by name, so setTextColor(int) is found by reflection,
	 * with the color resource resolved to an int first. Any failure is printed and the view keeps
	 * its color.
	 */
	private void setTextColor(final View v, final int color) {
		try {
			Method method = v.getClass().getMethod("setTextColor", int.class);
			method.invoke(v, getResources().getColor(color));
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
	 * 显示删除pub的确认框
	 *
	 */
	public void showDeletePubConfirm() {
		// Dims the window behind the dialog to half strength.
		Dialog dialog = new Dialog(this, R.style.dialogStyle);

		WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
		wl.dimAmount = 0.5f;
		dialog.getWindow().setAttributes(wl);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(R.layout.dialog_confirm_delete_pub);
		dialog.setTitle(R.string.dialog_delete_pub_title);
		TextView messageView = (TextView) dialog.findViewById(R.id.dialog_delete_pub_msg);
		// The message text differs for a locked pub; pub must already be loaded here.
		if (this.pub.getLockFlag()) {
			messageView.setText(R.string.dialog_delete_lock_pub_msg);
		} else {
			messageView.setText(R.string.dialog_delete_pub_msg);
		}
		final Dialog finalDialog = dialog;
		final CheckBox chkSyncDeleteInbox = (CheckBox) dialog.findViewById(R.id.chkSyncDeleteInbox);
		Button buttonYes = (Button) dialog.findViewById(R.id.buttonYes);
		Button buttonNo = (Button) dialog.findViewById(R.id.buttonNo);
		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Audio is stopped and the confirm dialog closed before the progress dialog opens.
				// Deletion then runs off the UI thread, and the result comes back through
				// progressHandler, which closes the activity.
				finishAllAudio();
				finalDialog.cancel();
				PubRenderActivity.this.progressDialog = DialogBuilder.createProgressDialog(PubRenderActivity.this,
						R.string.pub_list_activity_lock_tips_deleting_title,
						R.string.pub_list_activity_lock_tips_deleting_tips);
				PubRenderActivity.this.progressDialog.show();
				new Thread(new Runnable() {
					public void run() {
						// Passes the state of the sync-delete checkbox as the second argument.
						PubManager.getInstance().deletePub(PubRenderActivity.this.pub, chkSyncDeleteInbox.isChecked(), true);
						Message msg = PubRenderActivity.this.progressHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt(KEY_MESSAGE_STEP, KEY_DELETE_COMPLETE);
						msg.setData(b);
						PubRenderActivity.this.progressHandler.sendMessage(msg);
					}
				}).start();
			}
		});
		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finalDialog.cancel();
			}
		});

		dialog.show();
	}

	public void init() {
		ContextFactory.init(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ContextFactory.init(this);
		this.scrollView = (ScrollView) this.findViewById(R.id.pubContentRenderScroll);
		this.pubId = this.getIntent().getLongExtra(INTENT_EXTRA_DATA_PUB_ID, 0);
		boolean needUpdateRender = false;
		int currentPreferenceFontSize = Preferences.getInstance(this).getPubRenderTextSize();
		if (currentPreferenceFontSize != this.fontSize) {
			needUpdateRender = true;
			this.fontSize = currentPreferenceFontSize;
		}
		boolean currentImageFitScreenWidth = Preferences.getInstance(this).isImageWidthFitScreen();
		if (currentImageFitScreenWidth != this.imageFitScreenWidth) {
			needUpdateRender = true;
			this.imageFitScreenWidth = currentImageFitScreenWidth;
		}
		boolean currentAutoEdit = Preferences.getInstance(this).getAutoEdit();
		if (this.autoEdit != currentAutoEdit) {
			needUpdateRender = true;
			this.autoEdit = currentAutoEdit;
		}

		// Reloads on the first resume or after any tracked preference changed; otherwise the
		// existing render is kept, and only scroll and page buttons are restored.
		if ((this.pub == null) || needUpdateRender) {
			// The views and audio buttons of an earlier render are stopped and dropped; only the
			// ones the new render adds are reached by setEditable and finishAllAudio.
			this.finishAllAudio();
			this.allContentNodeView.clear();
			this.audioPlayButtons.clear();
			this.progressDialog = DialogBuilder.createProgressDialog(this,
					R.string.pub_one_frame_activity_load_data_title,
					R.string.pub_one_frame_activity_load_data);
			this.progressDialog.show();
			// This fetch runs on the UI thread so the title can be set at once; getFullPubById on
			// the worker below replaces it.
			this.pub = PubManager.getInstance().getPubById(this.pubId);
			this.rootView = (LinearLayout) PubRenderActivity.this.findViewById(R.id.pubContentRenderScrollRootView);
			TextView tv = (TextView) this.findViewById(R.id.pubTitle);
			String title = this.pub.getTitle();
			
			//做页面title处理
			if(!TextUtils.isEmpty(title) && title.contains("#")) {
				String[] strs = title.split("#");
				if(strs.length > 0) {
					title = strs[0];
				}
			}
			tv.setText(title);
			new Thread() {
				@Override
				public void run() {
					PubRenderActivity.this.pub = PubManager.getInstance().getFullPubById(PubRenderActivity.this.pubId);
					// Marks the pub read only while it is still unread. Its source MMS, when it
					// has one (id above -1) and it loads, is marked read only if its read value is
					// 0.
					if(PubRenderActivity.this.pub!=null && !PubRenderActivity.this.pub.isReadFlag()) {
						Log.i("Heliar-Log", "mark the pub.isReadFlag("+ pub.isReadFlag() +")");
						PubManager.getInstance().setPubReadFlag(PubRenderActivity.this.pub, true);
						int mmsId = PubRenderActivity.this.pub.getOriginalMMSId();
						Log.i("Heliar-Log", "mark the MMS("+ mmsId +")");
						if (mmsId > -1) {
							MMS mms = MMSParser.loadMMS(mmsId);
							if (mms != null) {
								Log.i("Heliar-Log", "mark the MMS("+ mmsId +"); mmsRead:("+ mms.getRead()+")");
								if(mms.getRead()==0) {
									int i = MMSParser.markAsRead(String.valueOf(mmsId));
									Log.i("Heliar-Log", "mark the MMS("+ mmsId +")'s flag is ("+i+")");
								}
							}
						}
					}
					// Sent whether or not any marking happened, so a render always follows a load.
					Message msg = PubRenderActivity.this.progressHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt(KEY_MESSAGE_STEP, KEY_LOAD_DATA_COMPLETE);
					msg.setData(b);
					PubRenderActivity.this.progressHandler.sendMessage(msg);
				}
			}.start();
		}
		Log.i("Heliar-Log", "PubRenderActivity.this.scrollPosition = " + this.scrollPosition);
		// Applied here too for resumes that skip reloading; a reload reapplies it after rendering,
		// once content exists.
		scrollView.scrollTo(0, this.scrollPosition);
		//如果显示翻页
		this.mIsShow = Preferences.getInstance(PubRenderActivity.this).isFloatPageButtonShow();
		this.createAndShowPageButton(this.mIsShow);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys page the scroll view by one view height and are consumed; other keys get
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			scrollView.pageScroll(ScrollView.FOCUS_DOWN);

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			scrollView.pageScroll(ScrollView.FOCUS_UP);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread; both worker threads hand back here.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.getData().getInt(KEY_MESSAGE_STEP)) {
			case KEY_LOAD_DATA_COMPLETE:
				if (PubRenderActivity.this.progressDialog != null) {
					// A new render is built over rootView on each load.
					PubRenderActivity.this.render = new OutlineFrameRender(PubRenderActivity.this.rootView);
					if (PubRenderActivity.this.pub != null) {
						PubRenderActivity.this.render.render(PubRenderActivity.this.pub);
					}
					PubRenderActivity.this.outlineFloatMenu = null;
					PubRenderActivity.this.outlines = null;
					PubRenderActivity.this.outlinesOffset.clear();
					PubRenderActivity.this.progressDialog.cancel();
					PubRenderActivity.this.setEditable(PubRenderActivity.this.autoEdit);
					PubRenderActivity.this.scrollView.scrollTo(0, PubRenderActivity.this.scrollPosition);
					PubRenderActivity.this.mIsLoadover = true;
					// The page buttons are always constructed in createAndShowPageButton, even
					// when not attached to the window, so these calls never meet null.
					PubRenderActivity.this.mPageUp.setVisibility(View.VISIBLE);
					PubRenderActivity.this.mPageDown.setVisibility(View.VISIBLE);
				}
				break;
			case KEY_DELETE_COMPLETE:
				if (PubRenderActivity.this.progressDialog != null) {
					PubRenderActivity.this.progressDialog.cancel();
					PubRenderActivity.this.finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finishAllAudio();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The floating buttons are detached only if they were added, which createAndShowPageButton
		// decided from the same mIsShow flag.
		this.scrollPosition = this.scrollView.getScrollY();
		Log.e("Heliar-Log", "PubRenderActivity.this.scrollPosition = " + scrollPosition);
		if (this.mIsShow) {
			this.mWindowManager.removeView(mPageUp);
			this.mWindowManager.removeView(mPageDown);
		}
	}

	@Override
	public void refreshUIAndData() {
	}

	private void createPageUpButton() {
		// Floating window that neither takes focus nor blocks touches outside it, so the activity
		// keeps key input and scrolling. Every field used is set before addView because
		// mWindowManagerParams is shared with the page-down button.
		this.mWindowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		this.mWindowManagerParams.format = PixelFormat.RGBA_8888;
		this.mWindowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		this.mPageUp.setBackgroundResource(R.drawable.page_up);
		this.mPageUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PubRenderActivity.this.scrollUp(true);
			}
		});
		mWindowManagerParams.width = mPageUpBmp.getWidth();
		mWindowManagerParams.height = mPageUpBmp.getHeight();
		if (this.mIsRight) {
			mWindowManagerParams.gravity = Gravity.RIGHT;
		} else {
			mWindowManagerParams.gravity = Gravity.LEFT;
		}
		// 30 pixels in from the chosen edge, shifted up by the bitmap's width so this button sits
		// above the page-down button, which is shifted down by the same amount.
		mWindowManagerParams.x = 30;
		mWindowManagerParams.y = -mPageUpBmp.getWidth();
		this.mWindowManager.addView(mPageUp, mWindowManagerParams);
	}

	private void createPageDownButton() {
		this.mWindowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		this.mWindowManagerParams.format = PixelFormat.RGBA_8888;
		this.mWindowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		this.mPageDown.setBackgroundResource(R.drawable.page_down);
		this.mPageDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PubRenderActivity.this.scrollUp(false);
			}
		});
		mWindowManagerParams.width = mPageDownBmp.getWidth();
		mWindowManagerParams.height = mPageDownBmp.getHeight();
		if (this.mIsRight) {
			mWindowManagerParams.gravity = Gravity.RIGHT;
		} else {
			mWindowManagerParams.gravity = Gravity.LEFT;
		}
		mWindowManagerParams.x = 30;
		// Mirrors the page-up offset: with a 60-pixel bitmap width, the buttons sit at y = -60 and
		// y = 60, 120 apart.
		mWindowManagerParams.y = mPageDownBmp.getWidth();
		this.mWindowManager.addView(mPageDown, mWindowManagerParams);
	}

	/**
	 * Fresh buttons are made on every resume to replace the ones onPause removed. They start GONE
	 * until a load completes, after which progressHandler or a later resume makes them visible.
	 */
	private void createAndShowPageButton(boolean isShow) {
		this.mIsRight = Preferences.getInstance(this).isFloatPageButtonShowRight();
		this.mPageUp = new Button(getApplicationContext());
		this.mPageDown = new Button(getApplicationContext());
		if (isShow) {
			this.createPageUpButton();
			this.createPageDownButton();
			if(this.mIsLoadover) {
				this.mPageUp.setVisibility(View.VISIBLE);
				this.mPageDown.setVisibility(View.VISIBLE);
			} else {
				this.mPageUp.setVisibility(View.GONE);
				this.mPageDown.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 向上或者向下滚动屏幕
	 *
	 * @param isUp true上滚，否则下滚
	 */
	private void scrollUp(boolean isUp) {
		// Moves by 80% of the display height. Multiplying before dividing keeps integer precision,
		// so a height of 800 gives 640 rather than 800 * (8 / 10) = 0.
		int scrollY = this.scrollView.getScrollY();
		if (isUp) {
			scrollY = scrollY - mScreenHeight * 8 / 10;
		} else {
			scrollY = scrollY + mScreenHeight * 8 / 10;
		}
		this.scrollView.smoothScrollTo(0, scrollY);
	}

}
