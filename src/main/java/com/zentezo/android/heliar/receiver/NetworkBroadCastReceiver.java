/*
 * Keeps HeliarApp.isNetworkEnable in step with connectivity broadcasts. If the connectivity
 * service is missing, or the active network is absent or unavailable, it sets the flag false,
 * shows a download-failed toast when PeriodReadActivity has downloads in progress and empties that
 * set. Otherwise it sets the flag true.
 */
package com.zentezo.android.heliar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.PeriodReadActivity;

public class NetworkBroadCastReceiver extends BroadcastReceiver {

	private NetworkInfo mNetworkInfo;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connManager == null){
			HeliarApp.isNetworkEnable = false;
			System.out.println("------clear downloading IDs------");
			if(PeriodReadActivity.mIsDownloading.size()>0){
				Toast.makeText(context, R.string.tip_download_failed_error, Toast.LENGTH_SHORT).show();
			}
			PeriodReadActivity.mIsDownloading.clear();
			return;
		}
		
		// Overwritten on every broadcast; a null result means there is no active network and takes
		// the offline branch.
		mNetworkInfo = connManager.getActiveNetworkInfo();

    	if(mNetworkInfo!=null && mNetworkInfo.isAvailable()){
    		HeliarApp.isNetworkEnable = true;
    	}
    	else{
    		HeliarApp.isNetworkEnable = false;
    		System.out.println("------clear downloading ids------");
    		if(PeriodReadActivity.mIsDownloading.size()>0){
    			Toast.makeText(context, R.string.tip_download_failed_error, Toast.LENGTH_SHORT).show();
    		}
    		PeriodReadActivity.mIsDownloading.clear();
    	}

	}

}
