/*
 * Lists the periodicals the user subscribes to and opens a chosen one inside the
 * PeriodReadActivity host. onResume and the refresh menu start a thread running refreshUIAndData,
 * which reads the subscription JSON from the cached orderInfo file when the last sync is under six
 * hours old, or else from an HTTP POST in getMyOrderInformation that also refreshes the cache;
 * parseData turns it into Product objects. The thread only posts message codes to mHandler, which
 * shows toasts, builds PubListAdapter or switches to registration on the UI thread. Static flags
 * mIsRun, mIsLocal and manualRefresh are shared across threads and instances.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.periodread.Product;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.utils.AsyncImageLoader;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.FileSystem;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.HttpUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 期刊界面
 */
public class PeriodPubListActivity extends Activity implements DataActivity {
    private static final String TAG = "PeriodPubListActivity";
    private static final int MENU_REFRESH = 0;
    private static final int MENU_SETTING = 1;
    
    /**
     * Message codes posted from the loader thread to mHandler; each one maps to a single case in
     * handleMessage.
     */
    private static final int IS_LOADING = 100;
    private static final int LOAD_OVER = 101;
    private static final int USER_HAS_BEEN_UN_REGIST = 102;
    private static final int UNKNOW_ERROR = 103;
    private static final int SDCARD_NOT_AVAILABLE = 104;
    /**
     * Most recent loader thread; static, so it outlives any single instance of this activity.
     */
    private static Thread mLoadData;

    /**
     * JSON field names read by parseData from each product object.
     */
    public static final String NAME = "name";
	public static final String CORD_KEY = "cordKey";
	public static final String CORD_NUM = "cordNum";
	public static final String COVER = "cover";
	public static final String DESCRIPTION = "description";
	public static final String ICON = "icon";
	public static final String ID = "id";
	public static final String INTRO = "intro";
	public static final String ORD_KEY = "ordKey";
	public static final String ORD_NUM = "ordNum";
	public static final String ORDER = "order";
	public static final String SERVICE_CODE = "serviceCode";
	public static final String STATUS = "status";
	public static final String TRIAL = "trial";
	public static final String VAS_ID = "vasId";
    
	/**
	 * Set by the loader thread when it begins and cleared only by onDestroy and the refresh menu;
	 * because refreshUIAndData never clears it, later resumes of the same instance start no new
	 * load.
	 */
	private static boolean mIsRun = false;
	/**
	 * True when the results came from the cached file; it suppresses the loading and finished
	 * toasts, and getMyOrderInformation sets it back to false.
	 */
	private static boolean mIsLocal = false;
	private TextView mNoPeriodPubs;
	private ListView mListView;
	/**
	 * Set by the refresh menu so the next load skips the cache and queries the server; while it is
	 * true the refresh item is disabled, until refreshUIAndData clears it.
	 */
	private static boolean manualRefresh = false; 
	private String mPubOrderUrl = null;
	private PubListAdapter mAdapter;
	private List<Product> mProductList;
	/**
	 * Created on the main thread, so its messages run on the UI thread, where views and toasts may
	 * be touched.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case IS_LOADING:
        		if (!mIsLocal)
        			Toast.makeText(getApplicationContext(), R.string.is_updating_pub_list, Toast.LENGTH_SHORT).show();
        		break;
        	case LOAD_OVER:
        		if (!mIsLocal)
        			Toast.makeText(getApplicationContext(), R.string.pub_list_update_over, Toast.LENGTH_SHORT).show();
        		// mProductList is assigned on the loader thread just before LOAD_OVER is sent, so
        		// the adapter is built from the freshly parsed list.
        		mAdapter = new PubListAdapter(getApplicationContext(), mProductList); 
                mListView.setAdapter(mAdapter);
        		break;
        	case USER_HAS_BEEN_UN_REGIST:
        	    jumpToRegistPage();
        		break;
        	case UNKNOW_ERROR:
        		Toast.makeText(getApplicationContext(), R.string.tip_unknown_network_error, Toast.LENGTH_SHORT).show();
        		break;
        	case SDCARD_NOT_AVAILABLE:
        		Toast.makeText(getApplicationContext(), R.string.notify_message_sdcard_not_available_message, Toast.LENGTH_SHORT).show();
        		break;
        	}
        }
    };

	private List<Map<String, Object>> productsList = new ArrayList<Map<String, Object>>();
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.period_pub_list_layout);
		Log.i(TAG, TAG + "@" + hashCode() + "#onCreate");
		mPubOrderUrl = Configuration.getInstance().getConfiguration(
				"period.server.product.category");
		
		mNoPeriodPubs = (TextView) findViewById(R.id.no_period_pubs);
		mListView = (ListView) findViewById(R.id.period_pub_list_order); 
		mListView.setSelector(getResources().getDrawable(R.drawable.list_view_empty_selector));
		mListView.setDivider(null);
		mListView.setDividerHeight(-9);
		
		mListView.setCacheColorHint(0);  
		mListView.setFastScrollEnabled(true);  
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
				public void onItemClick(AdapterView<?> parent, View view,  
						int position, long id) { 
					// The clicked position indexes mProductList, the same list the adapter was
					// built from.
					int clickedProductId = Integer.valueOf(mProductList.get(position).id);
					
					//Check if new Product ID is different from global record 
					PeriodReadActivity.isClickChanged = PeriodReadActivity.productId!=clickedProductId;

					//Record Product selected globally
					PeriodReadActivity.productId = clickedProductId;

					//Launch Activity
					Intent intent = new Intent(PeriodPubListActivity.this, PeriodOrderedProductListActivity.class);
					// Starts the next screen through the host's LocalActivityManager and installs
					// its decor view as the host's content, so navigation stays inside
					// PeriodReadActivity.
					Window w = PeriodReadActivity.periodRead.getLocalActivityManager().startActivity("PeriodOrderedProductListActivity",
							intent);
					View v = w.getDecorView();
					PeriodReadActivity.periodRead.setContentView(v);
				}  
			}); 
	}
	
	@Override
     public boolean onKeyDown(int keyCode, KeyEvent event) {
     	// Returns false without calling super, so Activity's default key handling, such as Back
     	// finishing this screen, does not run here.
     	return false;
     }

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, TAG + "@" + hashCode() + "#onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, TAG + "@" + hashCode() + "#onResume");
		
		// A new thread is built on every resume but started only when no load has run; run
		// re-checks mIsRun before setting it and loading.
		mLoadData = new Thread(new Runnable() {
			  public void run() {
				  if(!mIsRun){
					    mIsRun = true;
					    refreshUIAndData();
				  }
			  }
		}); 
		if(mLoadData!=null && !mIsRun) {
			mLoadData.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, TAG + "@" + hashCode() + "#onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, TAG + "@" + hashCode() + "#onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, TAG + "@" + hashCode() + "#onDestroy");
		// Clearing the flag lets the next instance's onResume start a load.
		mIsRun = false;
		HeliarApp.currentActivityName = "PeriodPubListActivity";
	}
 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.weather_menu_sync_data).setIcon(R.drawable.menu_icon_sync);
		// The order value 1 places the settings item after refresh.
		menu.add(Menu.NONE, MENU_SETTING, 1, R.string.pub_list_activity_menu_preferences).setIcon(R.drawable.menu_icon_preferences);
		setMenuBackground();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refresh stays disabled while a manual refresh is pending, so repeated taps do not queue
		// extra loads.
		if (manualRefresh) {
			menu.findItem(MENU_REFRESH).setEnabled(false);
		} else {
			menu.findItem(MENU_REFRESH).setEnabled(true);
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// Forces a server fetch and clears mIsRun so the new thread's check passes even after
			// an earlier load has run.
			manualRefresh = true;
			mIsRun = false;
			if(mLoadData!=null){
				mLoadData = null;
			}
			mLoadData = new Thread(new Runnable() {
				  public void run() {
					  if(!mIsRun){
						    mIsRun = true;
						    refreshUIAndData();
					  }
				  }
			});
			mLoadData.start();
			break;
		case MENU_SETTING:
			HeliarService.getInstance(this).preferences();
			break;
		}
		// Returning false lets normal menu processing continue after the item is handled.
		return false;
	}
	
	protected void setMenuBackground(){
		// Intercepts inflation of the platform's internal icon menu item views to restyle them;
		// every other view name returns null so the inflater creates it normally.
		getLayoutInflater().setFactory( new LayoutInflater.Factory() {
           
            public View onCreateView( String name, Context context, AttributeSet attrs ) {

                if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {

                    try { // Ask our inflater to create the view

                        LayoutInflater f = getLayoutInflater();

                        final View view = f.createView( name, null, attrs );

                        /* Post the background change so that it is applied
                         * after the default background has been set.
                         */

                        new Handler().post( new Runnable() {

                            public void run() {

                                view.setBackgroundResource( R.drawable.menu_bg );
                                
                                // 设置字体颜色
                                setTextColor(view, R.color.menu_text_color);

                            }

                        } );

                        return view;

                    }

                    catch ( InflateException e ) {
                        e.printStackTrace();
                    }

                    catch ( ClassNotFoundException e ) {
                        e.printStackTrace();
                    }

                }

                // Null tells the inflater to use its default creation, which is also what happens
                // when createView fails.
                return null;

            }

        } );

	}
	
	private void setTextColor(View view, int colorResID){
		 try {
	        	// The menu item view's class is not available at compile time, so
	        	// setTextColor(int) is looked up by reflection; any failure only prints a stack
	        	// trace and leaves the default colour.
	        	Method method = view.getClass().getMethod("setTextColor", new Class[]{int.class});
				method.invoke(view, this.getResources().getColor(colorResID));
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
	 * Runs on the loader thread; without external storage it only reports that and loads nothing.
	 */
	public void refreshUIAndData() {
		
		boolean isSdCardAvailable = FileSystem.isExternalStorageAvailable();
		if(!isSdCardAvailable){
			Message m = new Message();
			m.what = SDCARD_NOT_AVAILABLE;
			mHandler.sendMessage(m);
		}else{
			Message msg = new Message();
			msg.what = IS_LOADING;
			mHandler.sendMessage(msg); 
			
			//获取现在已经订阅的期刊列表
			long orderLastSyncTime = Preferences.getInstance(this).getLongPreferences("PREF_ORDER_INFO_LAST_UPDATE_TIME", -1);
			String results = null;
			// A manual refresh always queries the server; otherwise a sync under 6 * 60 * 60 *
			// 1000 = 21,600,000 ms (six hours) old reads the cached file and falls back to the
			// server if that read fails, and an older or missing sync queries the server.
			if (manualRefresh) {
				results = getMyOrderInformation();
				manualRefresh = false;
			} else if (orderLastSyncTime != -1
					&& (System.currentTimeMillis() - orderLastSyncTime) < 6 * Heliar.ONE_HOUR_MILLI) {
				try {
					mIsLocal = true;
					results = FileSystem.readFile(PeriodReadActivity.orderInfo, "UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
					results = getMyOrderInformation();
				}
			}else{
				results = getMyOrderInformation();
			}
			
			//刷新布局
			Log.d(TAG, "isKickedOutServer:"+PeriodReadActivity.isKickedOutServer);
		    // The flag is set from the last server response in getMyOrderInformation; a cache read
		    // leaves the previous value in place.
		    if (PeriodReadActivity.isKickedOutServer) {
	            Message m = new Message();
	            m.what = USER_HAS_BEEN_UN_REGIST;
	            mHandler.sendMessage(m);
	        } else {
		    	// Null or empty results (network failure, unreadable body, empty cache) send no
		    	// LOAD_OVER, so the list keeps its previous adapter.
		    	if(!TextUtils.isEmpty(results)) {
					productsList.clear();
					mProductList = parseData(results);
			        Message m = new Message();
					m.what = LOAD_OVER;
					mHandler.sendMessage(m);
		    	}
	        }
		}
	}

	/**
	 * 获取当前用户订阅的期刊列表
	 * */
	private String getMyOrderInformation() {
		// Results from here are fresh, so the handler's loading and finished toasts are shown
		// again.
		mIsLocal = false;
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("user-agent", "android " + Build.VERSION.RELEASE);
		headers.put("clientVer", HeliarUtils.getVersion());
		headers.put("channel", HeliarUtils.getChannel());

		// The calling-line header is added only when a phone number is known.
		if (!TextUtils.isEmpty(PeriodReadActivity.phoneNumber)) {
			headers.put("x-up-calling-line-id", PeriodReadActivity.phoneNumber);
		}
		headers.put("x-uid", Heliar.deviceIMEI);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "json");

		String results = null;
		HttpResponse resp;
		try {
			resp = HttpUtils.doPost(mPubOrderUrl, headers, params);
			// Kicked-out state is derived from the response before the body is read and stored
			// globally for refreshUIAndData to check.
			PeriodReadActivity.isKickedOutServer = PeriodReadActivity.isKickedOutServer(resp);
		} catch (ClientProtocolException e) {
			// A network failure reports a generic error and returns null, so no cache write or
			// timestamp update happens.
			Message m = new Message();
			m.what = UNKNOW_ERROR;
			mHandler.sendMessage(m);
			return results;
		} catch (IOException e) {
			Message m = new Message();
			m.what = UNKNOW_ERROR;
			mHandler.sendMessage(m);
			return results;
		}

		try {
			// A failure to read the body returns null without updating the timestamp below.
			results = EntityUtils.toString(resp.getEntity(), "UTF-8");
		} catch (ParseException e1) {
			e1.printStackTrace();
			return results;
		} catch (IOException e1) {
			e1.printStackTrace();
			return results;
		}

		
		//保存到SD卡，为了应付离线情况
		if (!TextUtils.isEmpty(results)) {
			try {
				FileSystem.writeFile(results, PeriodReadActivity.orderInfo, "UTF-8", false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The sync time is recorded whenever a response arrived, even with an empty body, so the
		// next six hours of loads read the cache file.
		Preferences.getInstance(this).setLongPreference(
				"PREF_ORDER_INFO_LAST_UPDATE_TIME",
				System.currentTimeMillis());

		return results;
	}
	
	/**
	 * 跳转到注册界面
	 */
	private void jumpToRegistPage() {
		Log.d(TAG,"jumpToRegistPage#isKickedOutServer:"+PeriodReadActivity.isKickedOutServer);
    	// 清空缓存
    	PeriodReadActivity.clearCache();
    	
		// Clears cached data first, then swaps the host's content to RegistActivity through the
		// same LocalActivityManager route used for item clicks.
		Intent intent = new Intent(PeriodPubListActivity.this, RegistActivity.class);
		Window w = PeriodReadActivity.periodRead.getLocalActivityManager().startActivity("RegistActivity",
				intent);
		View view = w.getDecorView();
		PeriodReadActivity.periodRead.setContentView(view);
	}

	/**
	 * 解析用户订阅了的产品列表
	 */
	private List<Product> parseData(String results) {
		System.out.println(results);
		List<Product> products = new ArrayList<Product>();
		try{
			// Expects an object whose "Response" member holds a "products" array; each element
			// becomes one Product, and fields absent from an element keep the Product defaults.
			JSONObject jsobj = new JSONObject(results);
			JSONArray array = jsobj.getJSONObject("Response").getJSONArray("products");
			int c = array.length();
			for (int i = 0; i < c; i++) {
				JSONObject j = array.getJSONObject(i);
				Product aProduct = new Product();
				if (j.has(ID)) aProduct.id = j.getInt(ID);
				if (j.has(NAME)) aProduct.name = j.getString(NAME);
				if (j.has(CORD_KEY)) aProduct.cordKey = j.getString(CORD_KEY);
				if (j.has(CORD_NUM)) aProduct.cordNum = j.getString(CORD_NUM);
				if (j.has(COVER)) aProduct.cover = j.getString(COVER);
				if (j.has(DESCRIPTION)) aProduct.description = j.getString(DESCRIPTION);
				if (j.has(ICON)) aProduct.icon = j.getString(ICON);
				if (j.has(INTRO)) aProduct.intro = j.getString(INTRO);
				if (j.has(ORD_KEY)) aProduct.ordKey = j.getString(ORD_KEY);
				if (j.has(ORD_NUM)) aProduct.ordNum = j.getString(ORD_NUM);
				if (j.has(ORDER)) aProduct.order = j.getInt(ORDER); 
				if (j.has(SERVICE_CODE)) aProduct.serviceCode = j.getString(SERVICE_CODE);
				if (j.has(STATUS)) aProduct.status = j.getInt(STATUS);
				if (j.has(TRIAL)) aProduct.trial = j.getInt(TRIAL);
				if (j.has(VAS_ID)) aProduct.vasId = j.getString(VAS_ID);
				products.add(aProduct);
			}
		}catch(JSONException e){
			// A malformed document is not fatal: products parsed before the error are returned,
			// and a missing Response or products member yields an empty list.
			e.printStackTrace();
		}  
		
		return products;
	}

	

	/**
	 * 正式定购的产品列表
	 */
	class PubListAdapter extends ArrayAdapter<Product> {

		private Context mContext;
		private LayoutInflater mInflater;

		public PubListAdapter(Context context, List<Product> products) {
			// Resource id 0 is passed because getView inflates every row itself and never uses
			// ArrayAdapter's default view.
			super(context, 0, products);
			mContext = context;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder = null;
			// Rows are recycled; the Holder kept in the view's tag avoids repeated findViewById
			// calls on reuse.
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.period_pub_list_order_item, parent, false);
				holder.cover = (ImageView) convertView
						.findViewById(R.id.pub_cover);
				holder.title = (TextView) convertView
						.findViewById(R.id.period_pub_order_item);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Product pub = getItem(position);
			String imageUrl = pub.cover;
			// The cover view is tagged with its URL, even an empty one that replaces a recycled
			// row's tag, so the async callback can find whichever row still shows that image.
			holder.cover.setTag(imageUrl);
			// Returns a cached drawable at once when one is available; otherwise it returns null
			// and the callback delivers the image later.
			Drawable cachedImage = asyncImageLoader.loadDrawable(mContext,
					imageUrl, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							// Looks the view up by its URL tag instead of capturing holder.cover,
							// so an image that arrives after the row was recycled for another
							// product is not put into the wrong row.
							ImageView imageViewByTag = (ImageView) mListView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								if (imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);
								}
							}
						}
					});
			// Until the image arrives the row shows the default icon, which also replaces a
			// previous product's cover on a recycled view.
			if (cachedImage == null) {
				holder.cover.setImageResource(R.drawable.default_pub_icon);
			} else {
				holder.cover.setImageDrawable(cachedImage);
			}
			
			holder.title.setText(pub.name);
			return convertView;
		}

		class Holder {
			public ImageView cover;
			public TextView title;
		}

	}
	
}
