/*
 * Shows the periodical publications the user has ordered and lets the user download one by tapping
 * it. The list is loaded on a background thread, either from a per-product JSON cache file or from
 * the server. Worker threads never touch views; they post message codes to mHandler, which shows
 * toasts, rebuilds the adapter, starts downloads or switches to registration. Download state lives
 * in PeriodReadActivity's static collections (mIsDownloading by pub id, mHasDownload by title) and
 * a comma-joined title preference. A tap runs: storage check, network check, duplicate checks,
 * confirm dialog, DOWNLOADING, download thread, unzip, parse and store, then DOWNLOAD_SUCCESS and
 * LOAD_OVER.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.periodread.analyzer.PeriodPubAnalyzer;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.pub.vo.Pub;
import com.zentezo.android.heliar.thread.PubDownLoadThread;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.ContextFactory;
import com.zentezo.android.heliar.utils.FileSystem;
import com.zentezo.android.heliar.utils.HeliarNetworkErrorException;
import com.zentezo.android.heliar.utils.HeliarUtils;
import com.zentezo.android.heliar.utils.HttpUtils;
import com.zentezo.android.heliar.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Implements DataActivity's refreshUIAndData, which is also the method the background load
 * runnable calls.
 */
public class PeriodOrderedProductListActivity extends Activity implements DataActivity {
    private static final String TAG = "PeriodOrderedProductListActivity";
    /**
     * Message codes sent to mHandler from worker threads and click handlers; handleMessage
     * switches on them, so each value must stay distinct.
     */
    private static final int IS_LOADING = 100;
    private static final int LOAD_OVER = 101;
    private static final int USER_HAS_BEEN_UN_REGIST = 102;
    private static final int DOWNLOADING = 103;
    private static final int DOWNLOAD_SUCCESS = 104;
    private static final int DOWNLOAD_FAILED = 105;
    private static final int UNKNOW_ERROR = 106;
    /**
     * Within this class it is only ever set, to true, after a publication is stored successfully;
     * from then on IS_LOADING shows the "updating" toast.
     */
    public static boolean isDownLoadOver = false;
    private static final int SDCARD_NOT_AVAILABLE = 107;
    /**
     * Static guard so only one load runs: mLoadMsg calls refreshUIAndData only while this is false
     * and sets it first. It is cleared in onStop, by the refresh menu item and when
     * PeriodReadActivity.isClickChanged is seen. A finished load does not clear it, so resuming
     * without one of those does not reload.
     */
    private static boolean mIsRun = false;
    /**
     * Keys of the row maps; TITLE and PUB_TIME are bound to row views in refreshList, and the "id"
     * entry is read as a Long when a row is tapped.
     */
    public static final String ICON = "icon";
    public static final String PRODUCT_ID = "productId";
    public static final String TITLE = "title";
    public static final String STATUS = "status";
    public static final String TRIAL = "trial";
    public static final String PUB_TIME = "pubTime";
    public static final String ID = "id";
    private ListView mListView;
    private TextView mNoPeriodPubs;
    private OrderedPubAdapter mAdapter;
    /**
     * True when the list text came from the cache file; LOAD_OVER then skips the "update over"
     * toast and only reports an empty list.
     */
    private static boolean mIsLocal = false;
    /**
     * Set by the refresh menu item to force a server fetch that bypasses the cache. It keeps that
     * item disabled until refreshUIAndData clears it after the fetch.
     */
    private static boolean manualRefresh = false;

    /**
     * Describe the row last tapped; the click handler sets them on the main thread, and the
     * DOWNLOADING message hands the id and title on to downloadPub's thread.
     */
    private long downloadPubId;
    private String downloadUrl;
    private PubDownLoadThread downloadReceiver;
    private String downloadThreadName;
    private String downloadTitle;

    private static final int MENU_REFRESH = Menu.NONE;
    private static final int MENU_SETTING = Menu.NONE + 1;
    /**
     * Static backing list for the adapter, shared by all instances and by the static
     * removeTitleFromDownloadList; PeriodReadActivity.parseOrderInfo refills it.
     */
    private static List<Map<String, Object>> mOrderedProductsList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.period_pub_list_layout);

        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onCreate");

        // Both server endpoints come from the configuration by key and are read once per onCreate.
        mOrderedProductUrl = Configuration.getInstance().getConfiguration("period.server.productlist");
        downloadUrl = Configuration.getInstance().getConfiguration("period.server.product.download");

        this.mNoPeriodPubs = (TextView) this.findViewById(R.id.no_period_pubs);

        mListView = (ListView) this.findViewById(R.id.period_pub_list_order);
        mListView.setSelector(this.getResources().getDrawable(R.drawable.list_view_empty_selector));
        mListView.setDivider(null);
        mListView.setDividerHeight(-9);
        // A transparent cache color hint keeps the list background visible while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row map must hold a Long under "id"; any other type throws
                // ClassCastException, and a missing entry fails on unboxing.
                downloadPubId = (Long) mOrderedProductsList.get(position).get("id");

                // Storage is checked first because the download writes its zip into the period
                // directory on external storage.
                boolean isSdCardAvailable = FileSystem.isExternalStorageAvailable();
                if (!isSdCardAvailable) {
                    Message sdNotAvail = new Message();
                    sdNotAvail.what = SDCARD_NOT_AVAILABLE;
                    mHandler.sendMessage(sdNotAvail);
                } else {
                    // In-progress downloads are keyed by the pub id as a string, e.g. 345 becomes
                    // "345".
                    boolean isDownloading = PeriodReadActivity.mIsDownloading.contains(String
                            .valueOf(downloadPubId));
                    boolean isNetWorkEnable = HeliarApp.isNetworkEnable();

                    if (!isNetWorkEnable) {
                        Message m = new Message();
                        m.what = UNKNOW_ERROR;
                        mHandler.sendMessage(m);

                        // Without a network, any in-progress marker for this id is dropped so a
                        // later tap can try again.
                        if (isDownloading) {
                            PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
                        }
                    } else {
                        downloadThreadName = String.valueOf(downloadPubId);
                        downloadTitle = (mOrderedProductsList.get(position)).get(TITLE).toString();

                        // Completed downloads are matched by title, not id. Checks run in order: a
                        // download in progress is only logged; an item neither downloaded nor
                        // present locally gets the confirm dialog; otherwise a toast says which
                        // case applies.
                        boolean isDownload = PeriodReadActivity.mHasDownload.contains(downloadTitle);
                        boolean isAlreadyExist = isAlreadyExist(downloadTitle);
                        if (isDownloading) {
                            Log.d(TAG, "isDownloading:" + isDownloading);
                        } else if (!isDownload && !isAlreadyExist) {
                            showConfirmDialog(PeriodOrderedProductListActivity.this);
                        } else if (isDownload) {
                            Toast.makeText(getApplicationContext(), R.string.pub_has_download, Toast.LENGTH_SHORT)
                                    .show();
                        } else if (isAlreadyExist) {
                            Toast.makeText(getApplicationContext(), R.string.pub_has_already_exist, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onResume");

        Log.d(TAG, "onResume#mIsRun:" + mIsRun + "; PeriodReadActivity.isClickChanged:"
                + PeriodReadActivity.isClickChanged + "; listItem count:" + mOrderedProductsList.size());
        // A changed selection in PeriodReadActivity empties the list and adapter and clears the
        // guard, so the load below really runs.
        if (PeriodReadActivity.isClickChanged) {
            mOrderedProductsList.clear();
            this.refreshList();
            mIsRun = false;
        }
        // A fresh thread is built on every resume but started only while no load is marked
        // running; mLoadMsg checks the guard again.
        mLoadData = new Thread(mLoadMsg);
        if (mLoadData != null) {
            if (!mIsRun)
                mLoadData.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onPuase");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onStop");
        // Clearing the guard here lets the next onResume reload the list.
        mIsRun = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "PeriodOrderedProductListActivity@" + this.hashCode() + "#onDestroy");
        // Records this class's simple name as the current activity name when destroyed.
        HeliarApp.currentActivityName = PeriodOrderedProductListActivity.class.getSimpleName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // MENU_REFRESH is Menu.NONE (0) and MENU_SETTING is 1; the settings item's order,
        // MENU_REFRESH + 1, places it after refresh.
        menu.add(0, MENU_REFRESH, Menu.NONE, R.string.weather_menu_sync_data).setIcon(R.drawable.menu_icon_sync);
        menu.add(0, MENU_SETTING, MENU_REFRESH + 1, R.string.pub_list_activity_menu_preferences).setIcon(
                R.drawable.menu_icon_preferences);
        // Installs the inflater factory that restyles the option menu items as they are created.
        setMenuBackground();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh stays disabled while a manual refresh is pending, so repeated taps do not queue
        // extra forced fetches.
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
            // Forces a server fetch: the cache is skipped and the guard is cleared so the new
            // thread's runnable proceeds. The earlier thread reference is only dropped, not
            // stopped.
            manualRefresh = true;
            mIsRun = false;
            if (mLoadData != null) {
                mLoadData = null;
            }
            mLoadData = new Thread(mLoadMsg);
            mLoadData.start();
            break;
        case MENU_SETTING:
            HeliarService.getInstance(this).preferences();
            break;
        default:
            break;
        }
        // Returns false whichever item was chosen.
        return false;
    }

    protected void setMenuBackground() {
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {

                // Only this internal icon menu item view class is intercepted; for any other name
                // null is returned so the inflater creates the view itself.
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try {
                        View v = getLayoutInflater().createView(name, null, attrs);
                        final View itemView = v;
                        // Styling is posted to the main looper so it runs after the inflater has
                        // finished with the new view, and cannot be overwritten by later attribute
                        // handling.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                itemView.setBackgroundResource(R.drawable.menu_bg);
                                setTextColor(itemView, R.color.menu_text_color);
                            }
                        });
                        // If creation throws, the exceptions are swallowed and control falls to
                        // return null, so the default inflation is used.
                        return v;
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                }
                return null;
            }
        });
    }

    private void setTextColor(View view, int resColor) {
        try {
            Method setTextColorMethod;
            // The menu item view's concrete class is not known here, so setTextColor(int) is found
            // by reflection; any failure leaves the default color unchanged.
            setTextColorMethod = view.getClass().getMethod("setTextColor", Integer.TYPE);
            setTextColorMethod.invoke(view, this.getResources().getColor(resColor));
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (Resources.NotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as unhandled without calling super, so Activity's default key
        // handling does not run in this activity.
        return false;
    }

    @Override
    public void refreshUIAndData() {
        // Runs on the load thread, not the UI thread, and reports only through mHandler messages.
        boolean isSdCardAvailable = FileSystem.isExternalStorageAvailable();
        if (!isSdCardAvailable) {
            Message sdNotAvail = new Message();
            sdNotAvail.what = SDCARD_NOT_AVAILABLE;
            mHandler.sendMessage(sdNotAvail);
        } else {
            Message msg = new Message();
            msg.what = IS_LOADING;
            mHandler.sendMessage(msg);

            String results = null;
            // -1 means the list has never been fetched, which always sends the first load to the
            // server.
            long lastUpdateTime = Preferences.getInstance(this).getLongPreferences(
                    "PREF_PERIOD_PUB_LIST_LAST_UPDATE_TIME", -1);
            if (!manualRefresh) {
                // Use the cached list file if it was updated within the last hour
                if (lastUpdateTime != -1 && (System.currentTimeMillis() - lastUpdateTime) < Heliar.ONE_HOUR_MILLI) {
                    try {
                        // Set before reading; if the read throws, getOrderedProductList resets it
                        // to false, so the toast logic matches the real source.
                        mIsLocal = true;
                        // The cache file name is the product id plus a suffix, e.g. productId 12
                        // gives "12_pub_list_details.json" in the period directory.
                        results = FileSystem.readFile(new File(PeriodReadActivity.getPeriodDir(),
                                String.valueOf(PeriodReadActivity.productId) + "_"
                                        + PeriodReadActivity.PUB_LIST_DETAILS), "UTF-8");
                    } catch (IOException e) {
                        results = this.getOrderedProductList();
                    }
                } else {
                    results = this.getOrderedProductList();
                }
            } else {
                results = this.getOrderedProductList();
                // Cleared only in this forced-fetch branch, which re-enables the refresh menu
                // item.
                manualRefresh = false;
            }

            // Null or empty text leaves the previous list untouched and sends no LOAD_OVER;
            // network failures were already reported by getOrderedProductList. The rows are
            // parsed into a new list that LOAD_OVER puts in place on the main thread.
            if (!TextUtils.isEmpty(results)) {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                PeriodReadActivity.parseOrderInfo(rows, results, PeriodReadActivity.PUB_LIST_DETAILS_TAG);
                Message msg1 = new Message();
                msg1.what = LOAD_OVER;
                msg1.obj = rows;
                mHandler.sendMessage(msg1);
            }
        }

    }

    private Runnable mLoadMsg = new Runnable() {
        @Override
        public void run() {
            if (!mIsRun) {
                mIsRun = true;
                refreshUIAndData();
            }
        }
    };

    private static Thread mLoadData;
    /**
     * Created during construction on the main thread, so handleMessage runs there; every toast and
     * view change funnels through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case IS_LOADING:
                if (isDownLoadOver) {
                    Toast.makeText(getApplicationContext(), R.string.is_updating_pub_list, Toast.LENGTH_SHORT).show();
                }
                break;
            case LOAD_OVER:
                if (msg.obj != null) {
                    mOrderedProductsList.clear();
                    mOrderedProductsList.addAll((List<Map<String, Object>>) msg.obj);
                }
                int descId = R.string.pub_list_update_over;
                if (mOrderedProductsList.size() == 0) {
                    descId = R.string.pub_list_has_no_one;
                }

                // Toasts for a server load, or for an empty list whatever the source; a non-empty
                // cached list refreshes silently.
                if (!mIsLocal || (descId == R.string.pub_list_has_no_one)) {
                    Toast.makeText(getApplicationContext(), descId, Toast.LENGTH_SHORT).show();
                }

                refreshList();
                break;
            case USER_HAS_BEEN_UN_REGIST:
                jumpToRegistPage();
                break;
            case DOWNLOADING:
                Toast.makeText(getApplicationContext(), R.string.pub_downloading, Toast.LENGTH_SHORT).show();
                // The download thread is named after the pub id, or "unknown" when no id string
                // was set.
                if (TextUtils.isEmpty(downloadThreadName)) {
                    downloadThreadName = "unknown";
                }

                // The blocking download runs off the main thread with the tapped row's id and title;
                // only its result messages return here.
                final long pubId = downloadPubId;
                final String title = downloadTitle;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadPub(pubId, title);
                    }
                }, downloadThreadName).start();
                break;
            case DOWNLOAD_SUCCESS:
                // Starts the download notifier, then rebuilds the adapter so the new title shows
                // greyed.
                notifyUser();
                refreshList();
                break;
            case DOWNLOAD_FAILED:
                Toast.makeText(getApplicationContext(), R.string.pub_download_failed, Toast.LENGTH_SHORT).show();
                break;
            case UNKNOW_ERROR:
                Toast.makeText(getApplicationContext(), R.string.tip_unknown_network_error, Toast.LENGTH_SHORT).show();
                break;
            case SDCARD_NOT_AVAILABLE:
                Toast.makeText(getApplicationContext(), R.string.notify_message_sdcard_not_available_message,
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    private String mOrderedProductUrl = null;

    /**
     * Blocking POST for the ordered list, called from the load thread. It sends client headers and
     * returns the raw JSON text, or null on transport failure.
     */
    private String getOrderedProductList() {
        String results = null;
        mIsLocal = false;
        HashMap<String, Object> header = new HashMap<String, Object>();
        header.put("user-agent", "android " + android.os.Build.VERSION.RELEASE);
        header.put("clientVer", HeliarUtils.getVersion());
        header.put("channel", HeliarUtils.getChannel());
        // The calling-line header is sent only when a phone number is known.
        if (!TextUtils.isEmpty(PeriodReadActivity.phoneNumber)) {
            header.put("x-up-calling-line-id", PeriodReadActivity.phoneNumber);
        }
        header.put("x-uid", Heliar.deviceIMEI);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("type", "json");
        File contentDetails = null;

        // Only a positive product id adds the productId parameter and names a cache file.
        if (PeriodReadActivity.productId > 0) {
            params.put("productId", String.valueOf(PeriodReadActivity.productId));
            contentDetails = new File(PeriodReadActivity.getPeriodDir(), String.valueOf(PeriodReadActivity.productId)
                    + "_" + PeriodReadActivity.PUB_LIST_DETAILS);
        }

        HttpResponse response = null;
        try {
            response = HttpUtils.doPost(mOrderedProductUrl, header, params);
            // If the server signals the user was kicked out, registration is requested through the
            // handler, but the body is still read and returned.
            PeriodReadActivity.isKickedOutServer = PeriodReadActivity.isKickedOutServer(response);
            if (PeriodReadActivity.isKickedOutServer) {
                Message m = new Message();
                m.what = USER_HAS_BEEN_UN_REGIST;
                mHandler.sendMessage(m);
            }
        } catch (ClientProtocolException e) {
            Message m = new Message();
            m.what = UNKNOW_ERROR;
            mHandler.sendMessage(m);
            // On transport failure it returns null, so the caller keeps the old list and the
            // handler shows the network error toast.
            return results;
        } catch (IOException e) {
            Message m = new Message();
            m.what = UNKNOW_ERROR;
            mHandler.sendMessage(m);
            return results;
        }

        try {
            // A body that fails to decode leaves results null; the error is only logged.
            results = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(results)) {
            try {
                // The cache file is overwritten (append false) with the latest non-empty response.
                FileSystem.writeFile(results, contentDetails, "UTF-8", false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The timestamp is stored whenever a response arrived, even an empty one, so for the next
        // hour non-manual loads try the cache file first.
        Preferences.getInstance(this).setLongPreference("PREF_PERIOD_PUB_LIST_LAST_UPDATE_TIME",
                System.currentTimeMillis());
        return results;
    }

    private void showConfirmDialog(Activity activity) {
        // The dialog is built on the parent activity's context, since this activity runs inside a
        // host activity.
        final Dialog exitConfirmDialog = new Dialog(this.getParent(), R.style.dialogStyle);
        exitConfirmDialog.setContentView(R.layout.heliar_ui_dialog_confirm_download);
        exitConfirmDialog.setTitle(R.string.period_pub_download_title);
        Button buttonYes = (Button) exitConfirmDialog.findViewById(R.id.buttonYes);
        buttonYes.setText(R.string.heliar_ok);
        Button buttonNo = (Button) exitConfirmDialog.findViewById(R.id.buttonNo);
        buttonNo.setText(R.string.heliar_cancel);

        buttonYes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and posts DOWNLOADING; the handler then starts the
                // download thread.
                exitConfirmDialog.cancel();
                Message downloading = new Message();
                downloading.what = DOWNLOADING;
                mHandler.sendMessage(downloading);
            }
        });
        buttonNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitConfirmDialog.cancel();
            }
        });
        exitConfirmDialog.show();
    }

    /**
     * Runs on its own named thread. It downloads the zip for the given pub id, unpacks it next to the
     * zip and stores the parsed publication, reporting every outcome through mHandler.
     */
    private void downloadPub(long downloadPubId, String downloadTitle) {
        HashMap<String, Object> header = new HashMap<String, Object>();
        header.put("user-agent", "android " + android.os.Build.VERSION.RELEASE);
        header.put("clientVer", HeliarUtils.getVersion());
        header.put("channel", HeliarUtils.getChannel());
        if (!TextUtils.isEmpty(PeriodReadActivity.phoneNumber)) {
            header.put("x-up-calling-line-id", PeriodReadActivity.phoneNumber);
        }
        header.put("x-uid", Heliar.deviceIMEI);

        HashMap<String, Object> params = new HashMap<String, Object>();
        // The pub id is sent as a long value under "pubId".
        params.put("pubId", downloadPubId);

        // Marked in progress before the request so repeat taps are ignored; each failure path
        // below removes the marker again.
        PeriodReadActivity.mIsDownloading.add(String.valueOf(downloadPubId));
        File localDir = PeriodReadActivity.getPeriodDir();
        // The archive name is the id plus ".zip", e.g. pub 345 gives "345.zip", unpacked into a
        // directory named "345".
        String downloadFile = String.valueOf(downloadPubId) + ".zip";
        File localFile = new File(localDir, downloadFile);

        try {
            HttpUtils.downloadFile(downloadUrl, header, params, localFile);
            // After a completed transfer, a set kicked-out flag also triggers registration, but
            // unpacking still continues.
            if (PeriodReadActivity.isKickedOutServer) {
                Message m = new Message();
                m.what = USER_HAS_BEEN_UN_REGIST;
                mHandler.sendMessage(m);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Message m = new Message();
            m.what = UNKNOW_ERROR;
            mHandler.sendMessage(m);
            PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
            // A partial zip is deleted so a retry does not find stale data under the same name.
            if (null != localFile && localFile.exists()) {
                localFile.delete();
            }
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Message m = new Message();
            m.what = UNKNOW_ERROR;
            mHandler.sendMessage(m);
            PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
            if (null != localFile && localFile.exists()) {
                localFile.delete();
            }
            return;
        } catch (HeliarNetworkErrorException e) {
            e.printStackTrace();
            Message m = new Message();
            m.what = UNKNOW_ERROR;
            mHandler.sendMessage(m);
            PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
            if (null != localFile && localFile.exists()) {
                localFile.delete();
            }
            return;
        }

        String fileName = localFile.getName();
        // Strips the extension: "345.zip" becomes "345".
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        File targetDir = new File(localDir, fileName);
        try {
            // Unzip errors are only logged; parsing below still runs on whatever was extracted,
            // and a parse failure reports DOWNLOAD_FAILED.
            ZipUtil.decompress(localFile, targetDir);
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Pub pub = PeriodPubAnalyzer.parsePeriodPubContent(targetDir.getPath());
            long id = ServiceManager.getInstance().getPubService().storePub(pub);
            Log.i("Heliar-Log", "Period_storePubId:" + id);
            // storePub returning -1 counts as failure; any other id records the title as
            // downloaded.
            if (id != -1) {
                PeriodReadActivity.mHasDownload.add(downloadTitle);

                String hasDownload = Preferences.getInstance(ContextFactory.getInstance()).getStringPreference(
                        "PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST", "");
                // Titles are stored comma-terminated, e.g. "A," then "A,B,";
                // removeTitleFromDownloadList removes an entry by deleting "title,".
                hasDownload += (downloadTitle + ",");
                Preferences.getInstance(ContextFactory.getInstance()).setStringPreference(
                        "PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST", hasDownload);
                isDownLoadOver = true;
                Message download = new Message();
                download.what = DOWNLOAD_SUCCESS;
                mHandler.sendMessage(download);

                // Marks this title so the next row bound with it is forced grey by the adapter.
                downloadPubIdForRefresh = downloadTitle;
            } else {
                PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
                Message failed = new Message();
                failed.what = DOWNLOAD_FAILED;
                mHandler.sendMessage(failed);
            }
        } catch (JSONException e) {
            PeriodReadActivity.mIsDownloading.remove(String.valueOf(downloadPubId));
            Message failed = new Message();
            failed.what = DOWNLOAD_FAILED;
            mHandler.sendMessage(failed);
        }

        // LOAD_OVER is sent after both success and failure, so the list is rebuilt and, unless the
        // list came from cache, the update toast is shown.
        Message refresh = new Message();
        refresh.what = LOAD_OVER;
        mHandler.sendMessage(refresh);
    }

    /**
     * Linear scan of PubListActivity.mAlreadyExist for an exact title match; the title must not be
     * null.
     */
    private static boolean isAlreadyExist(String title) {
        boolean isExist = false;
        for (int i = 0; i < PubListActivity.mAlreadyExist.size(); i++) {
            String lt = PubListActivity.mAlreadyExist.get(i);
            if (title.equals(lt)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Works only when the title is in the current ordered list. It drops the title from
     * mHasDownload and the stored comma list, so the row turns black and can be downloaded again.
     */
    public static void removeTitleFromDownloadList(String title) {
        int length = mOrderedProductsList.size();
        for (int i = 0; i < length; i++) {
            String tt = mOrderedProductsList.get(i).get(TITLE).toString();
            if (title.equals(tt)) {
                PeriodReadActivity.mHasDownload.remove(title);
                String hasDownload = Preferences.getInstance(ContextFactory.getInstance()).getStringPreference(
                        "PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST", "");
                hasDownload = hasDownload.replace(title + ",", "");
                Preferences.getInstance(ContextFactory.getInstance()).setStringPreference(
                        "PREF_PERIOD_PUB_HAS_DOWNLOAD_LIST", hasDownload);
            }
        }
    }

    /**
     * One PubDownLoadThread runnable is kept per activity and reused; each call refreshes its
     * context and runs it on a new Thread.
     */
    private void notifyUser() {
        if (downloadReceiver == null) {
            downloadReceiver = new PubDownLoadThread();
        }

        downloadReceiver.setContext(this);

        Thread thread = new Thread(downloadReceiver);
        thread.start();
    }

    /**
     * Holds a title, not an id, despite the name; cleared by getView once a row with that title is
     * drawn.
     */
    private String downloadPubIdForRefresh = "";

    /**
     * Binds title and pubTime through SimpleAdapter, then colors rows by download state.
     */
    class OrderedPubAdapter extends SimpleAdapter {

        public OrderedPubAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Reads the title from the static list by position, so the adapter's data must be that
            // same list.
            String pubTitle = (mOrderedProductsList.get(position)).get(TITLE).toString();
            boolean isDownload = PeriodReadActivity.mHasDownload.contains(pubTitle);
            boolean isAlreadyExist = isAlreadyExist(pubTitle);

            TextView title = (TextView) v.findViewById(R.id.period_ordered_product_title);
            TextView desc = (TextView) v.findViewById(R.id.period_ordered_product_desc);
            // Both colors are set explicitly because rows are recycled and would otherwise keep a
            // previous row's color.
            if (isDownload || isAlreadyExist) {
                title.setTextColor(Color.GRAY);
            } else {
                title.setTextColor(Color.BLACK);
            }

            // One-shot override: the first row drawn with the just-downloaded title is greyed and
            // the marker cleared; after that mHasDownload keeps it grey.
            if (downloadPubIdForRefresh.equals(String.valueOf(pubTitle))) {
                title.setTextColor(Color.GRAY);
                downloadPubIdForRefresh = "";
            }

            desc.setTextColor(Color.GRAY);
            return v;
        }
    }

    /**
     * Builds a new adapter over the shared list on every refresh instead of notifying the old one.
     */
    private void refreshList() {
        mAdapter = new OrderedPubAdapter(this, mOrderedProductsList, R.layout.period_ordered_product_list_item,
                new String[] { PeriodOrderedProductListActivity.TITLE, PeriodOrderedProductListActivity.PUB_TIME },
                new int[] { R.id.period_ordered_product_title, R.id.period_ordered_product_desc });
        mListView.setAdapter(mAdapter);

    }

    /**
     * Clears PeriodReadActivity's cache, then starts RegistActivity inside periodRead's local
     * activity manager under the id "RegistActivity". Its window's decor view becomes periodRead's
     * content, so periodRead must be set.
     */
    private void jumpToRegistPage() {
        PeriodReadActivity.clearCache();
        Intent intent = new Intent(this, RegistActivity.class);
        Window window = PeriodReadActivity.periodRead.getLocalActivityManager().startActivity("RegistActivity", intent);
        View view = window.getDecorView();
        PeriodReadActivity.periodRead.setContentView(view);
    }
}
