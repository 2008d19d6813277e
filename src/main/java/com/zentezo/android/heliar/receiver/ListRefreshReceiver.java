/*
 * Passes the refresh-list broadcast, which MMSReceiverSyncThread and PubDownLoadThread send, to
 * the DataActivity given at construction. That activity reloads its UI and data and a long toast
 * is shown; any other action is ignored.
 */
package com.zentezo.android.heliar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.DataActivity;

/**
 * 内置Intent对列表进行刷新
 */
public class ListRefreshReceiver extends BroadcastReceiver {

	private DataActivity dataActivity;
	
	public ListRefreshReceiver(DataActivity activity) {
		this.dataActivity =  activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals(
				MMSReceiver.ACTION_REFRESH_LIST)) {
			Log.d("Heliar-Log", "Refresh ListActivity UI");
			dataActivity.refreshUIAndData();
			// The activity itself is the toast's context, not the receiver's context argument.
			Toast.makeText((Context) dataActivity, R.string.pub_list_refresh_list,
					Toast.LENGTH_LONG).show();
		}
	}
}
