/*
 * Builds the main screen as a tab host in which each tab runs its own activity: reading list,
 * category list, column, period read and weather. onResume refreshes the app-wide network flag and
 * then calls redrawUI, which reinflates the layout and rebuilds every tab from scratch. The
 * selected tab survives these rebuilds through currentTabId, which a tab-change listener updates
 * and redrawUI restores at its end. getTabView makes each tab's indicator from one shared layout,
 * titled by a string resource.
 */
package com.zentezo.android.heliar.gui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.CategoryPubListActivity;
import com.zentezo.android.heliar.activities.ColumnActivity;
import com.zentezo.android.heliar.activities.PeriodReadActivity;
import com.zentezo.android.heliar.activities.PubListActivity;
import com.zentezo.android.heliar.activities.WeatherActivity;

/**
 * 主界面用来显示各个tab的activity
 *
 */
public class MainActivity extends TabActivity
{
	/**
	 * Tags passed to newTabSpec and looked up by setCurrentTabByTag; currentTabId always holds one
	 * of these strings.
	 */
	public static final String TAB_SPEC_READING = "tab_reading";
	public static final String TAB_SPEC_COLUMN = "tab_column";
	public static final String TAB_SPEC_CATEGORY = "tab_category";
	public static final String TAB_SPEC_FAVOURITE = "tab_favourite";
	public static final String TAB_SPEC_PERIOD_READ = "tab_period_read";
	public static final String TAB_SPEC_INTERACTIVE = "tab_interactive";
	public static final String TAB_SPEC_WEATHER = "tab_weather";
	
	/**
	 * Starts on the reading tab. Because it is an instance field, it falls back to the reading tab
	 * if the activity is recreated.
	 */
	private String currentTabId = TAB_SPEC_READING;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This call must come before setContentView. Here the first setContentView happens later,
		// in onResume through redrawUI.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	private View getTabView(int resid){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because the TabHost attaches the view when the spec is added.
		View view = inflater.inflate(R.layout.heliar_ui_tab_indicator,null);
		TextView tv = (TextView)view.findViewById(R.id.tabIndicatorTitle);
		tv.setText(resid);
		return view;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshed first, so the flag is current by the time the tabs are rebuilt.
		HeliarApp.isNetworkEnable = HeliarApp.isNetworkEnable();
		redrawUI();
	}
	
	public void redrawUI(){
		// Setting the content again on every resume replaces the previous view hierarchy, so the
		// tabs are rebuilt each time the screen returns to the foreground.
		setContentView(R.layout.heliar_ui_main);
		
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.clearAllTabs();
        
        // Reading tab
       
        Intent intentRead = new Intent(this, PubListActivity.class);  
        View tabReading = getTabView(R.string.main_tab_title_reading);
        TabSpec tabReadingSpec = tabHost.newTabSpec(TAB_SPEC_READING)  
        .setIndicator(tabReading)  
        .setContent(intentRead.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));  
        tabHost.addTab(tabReadingSpec);
        
        // Category and Column tabs
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_CATEGORY).setIndicator(getTabView(R.string.main_tab_title_category))
        		.setContent(new Intent(this, CategoryPubListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_COLUMN).setIndicator(getTabView(R.string.main_tab_title_column))
        		.setContent(new Intent(this, ColumnActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        
        // Period read tab
        final Intent intentPeriodRead 
        	= new Intent(this, PeriodReadActivity.class);
        View tabPeriodRead = getTabView(R.string.period_pub_download);
        TabSpec tabPeriodReadSpec 
        	= tabHost.newTabSpec(TAB_SPEC_PERIOD_READ)  
        				.setIndicator(tabPeriodRead)  
        				.setContent(
        						intentPeriodRead.setFlags(
        								Intent.FLAG_ACTIVITY_CLEAR_TOP
        						)
        				);  
        tabHost.addTab(tabPeriodReadSpec);
        
        // Weather tab
        final Intent intentWeather = new Intent(this, WeatherActivity.class);  
        View tabWeather = getTabView(R.string.main_tab_title_weather);
        TabSpec tabWeatherSpec = tabHost.newTabSpec(TAB_SPEC_WEATHER)  
        .setIndicator(tabWeather)  
        .setContent(intentWeather.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));  
        tabHost.addTab(tabWeatherSpec);
        
        // Attached only after all tabs are added. As a result, the automatic selection of the
        // first tab during addTab cannot overwrite the saved tag.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				currentTabId = tabId;
				
			}
		});
        
        // A TabHost keeps a single change listener, so this registration replaces the one just
        // above and is the one in effect.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				currentTabId = tabId;
			}
		});
        
        // This selection also fires the listener, which stores the same tag again. If the tag
        // matches no added tab, the first tab stays selected.
        tabHost.setCurrentTabByTag(currentTabId);
	}
	
}
