/*
 * Lists column titles from PubManager in a ListView and, on a tap, passes the column configured at
 * that row position to HeliarService.renderColumns. refreshUIAndData builds the list view only
 * once, then attaches a fresh adapter and puts the view into the columnList layout, so it can run
 * again without duplicating the list. The back key asks for confirmation before finishing the
 * activity.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.PubManager;
import com.zentezo.android.heliar.pub.config.PubConfig;
import com.zentezo.android.heliar.pub.config.PubConfigColumn;
import com.zentezo.android.heliar.utils.ContextFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ColumnActivity extends Activity implements DataActivity
{ 
	
	/**
	 * Key under which each row map holds its title; SimpleAdapter binds it to
	 * R.id.columnItemTitle.
	 */
	public static final String COLUMN_LIST_TITLE = "columnTitle";
	
	private ListView listView;

	@Override
	protected void onCreate(
			Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heliar_ui_column_list);
		refreshUIAndData();
	}
	
	/**
	 * Wraps each title in a one-entry map, in PubManager's order, which is the row shape
	 * SimpleAdapter needs. No titles give an empty list and an empty ListView.
	 */
	public List<Map<String, String>> getColumnList()
	{
		List<Map<String, String>> results = new LinkedList<Map<String, String>>();
		for(String columnTitle:PubManager.getInstance().getPubConfigColumnTitles())
		{
			
			Map<String,String> map = new HashMap<String,String>();
			map.put(COLUMN_LIST_TITLE,columnTitle );
			results.add(map);
		}
		return results;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// ContextFactory is initialised with this activity on every resume.
		ContextFactory.init(this);
	}

	@Override
	public void refreshUIAndData()
	{
		initListView();
		renderColumnList();
	}
	
	/**
	 * Creates and styles the list view only the first time, so later refreshes reuse the same
	 * instance and its settings.
	 */
	public void initListView()
	{
		if (listView == null)
		{
			listView = new ListView(this);
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			listView.setSelector(this.getResources().getDrawable(R.drawable.list_view_empty_selector));
			// A null divider with zero height draws no line between rows, and a cache color hint
			// of 0 is transparent.
			listView.setDivider(null);
			listView.setDividerHeight(0);
			listView.setCacheColorHint(0);
			listView.setFastScrollEnabled(true);
		}
	}
	
	public void renderColumnList()
	{
		// add adapter and listener
		listView.setAdapter(new SimpleAdapter(this,
											getColumnList(),
											R.layout.heliar_ui_column_list_item,
											new String[] { COLUMN_LIST_TITLE },
											new int[] { R.id.columnItemTitle }));
		LinearLayout rootView = (LinearLayout) findViewById(R.id.columnList);
		// add listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int postion, long id)
			{
				// The tapped row position indexes getPubConfigColumns, so this relies on the title
				// list and the column list having the same order and length.
				PubConfigColumn pubConfigColumn = PubConfig.getInstance().getPubConfigColumns().get(postion);
				renderColumnNodes(pubConfigColumn, postion);
			}
		});
		// add the listview to root view, detached first from an earlier refresh
		rootView.removeView(listView);
		// The removal above matters because adding a view that still has a parent throws
		// IllegalStateException.
		rootView.addView(listView);
	}
	
	public void renderColumnNodes(PubConfigColumn pubConfigColumn,int postion)
	{
		HeliarService.getInstance(this).renderColumns(pubConfigColumn,postion);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,
			KeyEvent event)
	{
		// Returning true consumes back, so the activity closes only through the dialog's yes
		// button.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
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
					exitConfirmDialog.cancel();
					ColumnActivity.this.finish();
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
		} else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
