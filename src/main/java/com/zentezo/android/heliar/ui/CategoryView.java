/*
 * Shows one subscription category as a collapsible block: a title bar reading title(unread/total)
 * and, below it, the category's pubs with a check box each. getView inflates the block once and
 * snapshots the category's pub ids from PubManager. The first unfold through setFolding renders
 * the pub rows on a worker thread into pubListView, then posts a message so loadingProgressHandler
 * swaps the spinner for the list. checkBoxStatus maps each rendered pub id to its check box and
 * backs managing mode, select all, unselect all and getSelectedPubIds. Clicks on the title bar or
 * a pub row go to the CategoryViewEventListener, if one is set.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.config.PubConfigCategory;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.utils.DateUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 分类视图 <br>
 *         订阅号分类的可视化视图
 * 
 */
public class CategoryView {

	public static final String INTENT_EXTRA_PUB_POSITION = "position";
	/**
	 * Fixed cover size in pixels used by resize; both sides are forced to 75, whatever the source
	 * ratio.
	 */
	public static final int PUB_IMAGE_HEIGHT = 75;
	public static final int PUB_IMAGE_WIDTH = 75;
	/**
	 * Bundle key and value the worker thread sends to loadingProgressHandler once all pub rows are
	 * built.
	 */
	public static final String STEP_LOADING_PUBS = "STEP_LOADING_PUBS";
	public static final int LOADING_PUBS_COMPLETE = 1;
	
	private PubConfigCategory pubConfigCategory; //所属订阅号分类
	private Context context;
	/**
	 * Only setFolding renders the pub rows, so this starting value alone shows no pubs yet.
	 */
	private boolean folding = false; // 折叠还是展开
	/**
	 * Applied to check box visibility by setManaging and again when the rows finish loading.
	 */
	private boolean managing = false;// 是否处于管理状态
	private View categoryView = null; // 当前分类视图
	/**
	 * Filled off the UI thread, then attached to categoryPubsLayout by loadingProgressHandler.
	 */
	private LinearLayout pubListView = null; // 分类下的订阅号列表视图
	private ProgressBar loadingProgressBar = null; //加载进度条
	private CategoryViewEventListener categoryViewEventListener; //CategoryView事件监听器
	private ImageView categoryStatusIcon; //分类打开|关闭状态图标
	private LinearLayout categoryPubsLayout; //分类Pubs容器
	private RelativeLayout categoryTitleBar; //分类标题栏
	/**
	 * Snapshot copied in getView, so later changes to PubManager's list are not seen by this view.
	 */
	private List<Long> pubIdList; //所属订阅号存储结构
	
	public CategoryView(Context context, PubConfigCategory pubConfigCategory) {
		this.context = context;
		this.pubConfigCategory = pubConfigCategory;
		this.pubListView = new LinearLayout(context);
		this.pubListView.setOrientation(LinearLayout.VERTICAL);
		this.loadingProgressBar = new ProgressBar(context , null, android.R.attr.progressBarStyleLargeInverse);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.setMargins(0, 20, 0, 20);
		this.loadingProgressBar.setLayoutParams(lp);
		
		// Inflates the view now so categoryPubsLayout and the title bar exist before any
		// setFolding call.
		this.getView();
	}
	
	

	/**
	 * 获取CategorView
	 * 
	 * @return
	 */
	public View getView() {
		// Inflation happens once; later calls return the cached view, so the title counts are
		// those read on the first call.
		if (this.categoryView == null) {
			
			//清空CHECKBOX 存储空间、获取所属订阅号列表
			checkBoxStatus.clear();
			List<Long> pubs = PubManager.getInstance().getPubsWithCategory().get(pubConfigCategory.getId());
			// A category with no entry in PubManager's map gets an empty list, so it renders no
			// rows instead of failing.
			if(pubs==null) pubs = new LinkedList<Long>();
			this.pubIdList = new CopyOnWriteArrayList<Long>(pubs);
			
			//获取CategoryView的父容器对象
			if (pubIdList != null) {
				LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				this.categoryView = layoutInflater.inflate(R.layout.heliar_ui_category_list_item, null);
				
				//设置标题、订阅号未读数、订阅号数量
				TextView categoryTitleView = (TextView)this.categoryView.findViewById(R.id.categoryItemTitle);
				// For example a category titled News with 3 unread of 10 pubs shows News(3/10).
				categoryTitleView.setText(pubConfigCategory.getTitle()+"("+pubConfigCategory.getUnreadPubCount()+"/"+pubConfigCategory.getTotalPubCount()+")");
			
				this.categoryPubsLayout = (LinearLayout)this.categoryView.findViewById(R.id.categoryPubs);
				this.categoryStatusIcon = (ImageView)this.categoryView.findViewById(R.id.categoryStatusIcon);
				this.categoryTitleBar = (RelativeLayout) this.categoryView.findViewById(R.id.categoryTitleBar);
				
				//事件监听器
				this.categoryTitleBar.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// The fold state is flipped before the listener runs, so the listener sees
						// the new isFolding value.
						setFolding(!isFolding());
						if(categoryViewEventListener!=null){
							categoryViewEventListener.onCategoryClick(CategoryView.this);
						}
					}
				});
				this.categoryTitleBar.setOnLongClickListener(new View.OnLongClickListener() {					
					@Override
					public boolean onLongClick(View v) {
						if(categoryViewEventListener!=null){
							categoryViewEventListener.onCategoryLongClick(CategoryView.this);
						}
						return true;
					}
				});				
			}
		}
		return this.categoryView;
	}

	/**
	 * 使用LinearLayout实现
	 * 
	 * @param rootView
	 * @param pubIdList
	 */
	public void renderCategoryListWithLinearLayout(LinearLayout rootView, List<Long> pubIdList) {
		// This runs on a worker thread and writes checkBoxStatus while the UI thread may be
		// reading it through the handler or the select methods, so that map is a concurrent one.
		checkBoxStatus.clear();
		// Each id gets one inflated row, appended to rootView in list order.
		for (Long pubId : pubIdList) {
			Pub pub = PubManager.getInstance().getPubById(pubId);
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout pubView = (LinearLayout) layoutInflater.inflate(R.layout.heliar_ui_category_list_pub_item, null);
			TextView pubIdView = (TextView) pubView.findViewById(R.id.pubId);
			TextView pubTitleView = (TextView) pubView.findViewById(R.id.pubTitle);
			TextView pubDescView = (TextView) pubView.findViewById(R.id.pubDesc);
			ImageView pubCoverView = (ImageView) pubView.findViewById(R.id.pubCover);
			ImageView pubLockIconView = (ImageView) pubView.findViewById(R.id.pubLockIcon);
			ImageView pubUnReadIconView = (ImageView) pubView.findViewById(R.id.pubUnReadIcon);
			
			//Pub基本信息部分
			pubIdView.setText(String.valueOf(pub.getId()));
			pubTitleView.setText(pub.getTitle());				
			// A null or whitespace-only description falls back to the pub's date as text.
			if (pub.getDesc() == null || pub.getDesc().trim().equals("")
					|| pub.getDesc() == null) {
				pubDescView.setText(DateUtils.parseDateToText(pub.getDate())); //如果描述为空则创建描述日期
			} else {
				pubDescView.setText(pub.getDesc());
			}
			// With no file path, a stored cover bitmap is scaled to 75 by 75, else the default
			// icon is used; with a path, the file is decoded if it exists, else the default icon
			// is used.
			if (pub.getCoverFilepath() == null) {
				if (pub.getCover() == null) {
					pubCoverView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_pub_icon));
				} else {
					pubCoverView.setImageDrawable(resize(pub.getCover().getBitmap()));
				}
			} else {
				File imageFile = new File(pub.getCoverFilepath());
				if (imageFile.exists()) {
					pubCoverView.setImageDrawable(new BitmapDrawable(BitmapFactory.decodeFile(pub.getCoverFilepath())));
				} else {
					pubCoverView.setImageDrawable(context.getResources().getDrawable(R.drawable.default_pub_icon));
				}
			}
					
			//是否加锁
			if(pub.getLockFlag()){
				pubLockIconView.setImageResource(R.drawable.heliar_ui_category_list_pub_item_lock);
			} else {
				pubLockIconView.setImageDrawable(null);
			}
			
			//是否已读
			if(pub.isReadFlag()){
				pubUnReadIconView.setImageDrawable(null);
			} else {
				pubUnReadIconView.setImageResource(R.drawable.heliar_ui_category_list_pub_item_unread);
			}
			
			//设置事件
			pubView.setClickable(true);
			pubView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (categoryViewEventListener != null) {
						// The row's pubId text view holds String.valueOf(pub.getId()), so
						// parseLong gives back the same id.
						Long id = Long.parseLong(((TextView) v.findViewById(R.id.pubId)).getText().toString());
						categoryViewEventListener.onPubClick(CategoryView.this, id);
					}
				}
			});
			pubView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (categoryViewEventListener != null) {
						Long pubId = Long.parseLong(((TextView) v.findViewById(R.id.pubId)).getText().toString());
						categoryViewEventListener.onPubLongClick(CategoryView.this, pubId);
					}
					return true;
				}
			});
			
			
			//保存 CheckBox数据部分
			CheckBox checkbox = (CheckBox) pubView.findViewById(R.id.categoryPubCheckbox);
			CheckBoxData cbd = new CheckBoxData(pub.getId() , checkbox);
			// A repeated pub id replaces the earlier entry, so only the last row's check box is
			// tracked for it.
			checkBoxStatus.put(cbd.getPubId(), cbd);
			
			//添加视图
			rootView.addView(pubView); 
		}
	}

	/**
	 * 图片缩放
	 * 
	 * @param origin
	 * @return
	 */
	public static BitmapDrawable resize(Bitmap origin) {
		// With filter false no bilinear filtering is done; a 150 by 100 bitmap comes out 75 by 75,
		// stretched.
		BitmapDrawable bd = new BitmapDrawable(Bitmap.createScaledBitmap(origin,
				PUB_IMAGE_WIDTH, PUB_IMAGE_HEIGHT, false));
		return bd;
	}


	/**
	 * @return the pubConfigCategory
	 */
	public PubConfigCategory getPubConfigCategory() {
		return pubConfigCategory;
	}

	/**
	 * @param pubConfigCategory
	 *            the pubConfigCategory to set
	 */
	public void setPubConfigCategory(PubConfigCategory pubConfigCategory) {
		this.pubConfigCategory = pubConfigCategory;
	}

	/**
	 * @return the folding
	 */
	public boolean isFolding() {
		return folding;
	}

	/**
	 * @param folding
	 *            the folding to set
	 */
	public void setFolding(boolean folding) {
		this.folding = folding;
		// Before getView binds categoryPubsLayout, only the flag changes.
		if(categoryPubsLayout!=null){
			if (folding) {
				categoryStatusIcon.setImageResource(R.drawable.heliar_ui_category_close);
				categoryPubsLayout.setVisibility(View.GONE);
			} else {
				categoryStatusIcon.setImageResource(R.drawable.heliar_ui_category_open);
				categoryPubsLayout.setVisibility(View.VISIBLE);
				// The child count marks whether rendering has started: after the first unfold the
				// layout holds the spinner or the list, so later unfolds reuse the rows without
				// reloading.
				if (categoryPubsLayout.getChildCount() == 0) {
					categoryPubsLayout.addView(loadingProgressBar);
					new Thread(new Runnable() {
						@Override
						public void run() {							
							renderCategoryListWithLinearLayout(pubListView, pubIdList);
							Message message = loadingProgressHandler.obtainMessage();
							Bundle b = new Bundle();
							b.putInt(STEP_LOADING_PUBS, LOADING_PUBS_COMPLETE);
							message.setData(b);
							loadingProgressHandler.sendMessage(message);
						}
					}).start();
				}
			}
		}
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this CategoryView, so
	 * handleMessage runs on that thread; build the view on the UI thread so these view updates are
	 * allowed.
	 */
	Handler loadingProgressHandler = new Handler(){
        public void handleMessage(Message msg) {   
            int step = msg.getData().getInt(STEP_LOADING_PUBS);
            switch(step){
            	case LOADING_PUBS_COMPLETE:
            		// Removes the spinner before attaching the rendered list, then reapplies the
            		// current managing mode to the new check boxes.
            		categoryPubsLayout.removeAllViews();
            		categoryPubsLayout.addView(pubListView);
            		setAllCheckBoxVisible(managing);
            		break;
            }
        }   
	}; 

	/**
	 * @return the managing
	 */
	public boolean isManaging() {
		return managing;
	}

	/**
	 * @param managing
	 *            the managing to set
	 */
	public void setManaging(boolean managing) {
		// Before any rows render, checkBoxStatus is empty and only the flag is kept; the handler
		// applies it after loading.
		this.managing = managing;
		setAllCheckBoxVisible(managing);
	}

	/**
	 * 全选
	 */
	public void selectAll() {
		// Does nothing outside managing mode, when the check boxes are hidden.
		if(isManaging()) setAllCheckBoxStatus(true);
	}
	
	/**
	 * 全部取消
	 */
	public void unselectAll(){
		if(isManaging()) setAllCheckBoxStatus(false);
	}

	/**
	 * 获取分类下的所有被选中的订阅号ID
	 * @return
	 */
	public List<Long> getSelectedPubIds() {
		// Ids come in the map's iteration order, not the order of pubIdList; a category whose rows
		// were never rendered returns an empty list.
		List<Long> selectedPubIds =  new LinkedList<Long>();
		for(Long key : checkBoxStatus.keySet()){
			if(checkBoxStatus.get(key).getCheckbox().isChecked()){
				selectedPubIds.add(key);
			}
		}
		return selectedPubIds;
	}
	
	
	/**
	 * Keyed by pub id; cleared in getView and at the start of each render.
	 */
	private Map<Long, CheckBoxData> checkBoxStatus = new ConcurrentHashMap<Long, CheckBoxData>();
	
	/**
	 * 设置所有CheckBox状态
	 * @param isChecked
	 */
	public void setAllCheckBoxStatus(boolean isChecked){
		// Changes every tracked box whatever the managing mode; selectAll and unselectAll add that
		// check.
		for(Long key : checkBoxStatus.keySet()){
			checkBoxStatus.get(key).getCheckbox().setChecked(isChecked);
		}
	}
	
	/**
	 * 设置所有CheckBox可见性
	 * @param isVisible
	 */
	private void setAllCheckBoxVisible(boolean isVisible){
		for(Long key : checkBoxStatus.keySet()){
			if(isVisible){
				checkBoxStatus.get(key).getCheckbox().setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the check box's space, so the row layout does not shift between
				// modes.
				checkBoxStatus.get(key).getCheckbox().setVisibility(View.INVISIBLE);
			}
		}
	}



	/**
	 * @return the categoryViewEventListener
	 */
	public CategoryViewEventListener getCategoryViewEventListener() {
		return categoryViewEventListener;
	}



	/**
	 * @param categoryViewEventListener the categoryViewEventListener to set
	 */
	public void setCategoryViewEventListener(
			CategoryViewEventListener categoryViewEventListener) {
		this.categoryViewEventListener = categoryViewEventListener;
	}

	
	
	/**
	 * CheckBox数据存储类
	 *
	 */
	public class CheckBoxData{
		/**
		 * Key under which this entry is stored in checkBoxStatus.
		 */
		private Long pubId;//订阅号ID
		private CheckBox checkbox;
		
		public CheckBoxData(Long pubId, CheckBox checkbox) {
			this.pubId = pubId;
			this.checkbox = checkbox;
		}
		
		/**
		 * @return the pubId
		 */
		public Long getPubId() {
			return pubId;
		}
		/**
		 * @param pubId the pubId to set
		 */
		public void setPubId(Long pubId) {
			this.pubId = pubId;
		}
		/**
		 * @return the checkbox
		 */
		public CheckBox getCheckbox() {
			return checkbox;
		}
		/**
		 * @param checkbox the checkbox to set
		 */
		public void setCheckbox(CheckBox checkbox) {
			this.checkbox = checkbox;
		}
	}
}
