package com.dralerix.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**********************************************************************************************************
 * Description : BroadcastReceiver to check for internet
 *
 */
public class AFMConnectionReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();  //will give status of network from various providers like, wifi and mobile network
        if (info != null) {
            if (info.isConnectedOrConnecting()) {
                AFMScreenTracker.getInstance(context).trackAll();//if server urls are post to send if network is connected
            }
        }
    }
}
