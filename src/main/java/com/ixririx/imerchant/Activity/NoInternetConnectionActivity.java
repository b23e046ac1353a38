/*
 * Blocks the screen while the device is offline, and finishes itself once NetworkUtils reports a
 * connection. It rechecks whenever a network broadcast arrives and when it resumes after a pause.
 * On finishing it clears MainActivity's static flag, so the next disconnection can open it again.
 */
package com.ixririx.imerchant.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;

public class NoInternetConnectionActivity extends AppCompatActivity {

    public static final String TAG = NoInternetConnectionActivity.class.getSimpleName();

    private BroadcastReceiver connectivityReceiver;

    /**
     * Set in onPause so that onResume rechecks only when returning from a pause, not on the first
     * resume after onCreate.
     */
    private boolean wasPaused = false;

    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());

                try {
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                            intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {

                        finishIfConnected();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        };
        registerReceiver(connectivityReceiver, BroadcastUtils.createNetworkFilter());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_internet_connection);

        registerConnectivityReceiver();
    }

    /**
     * Empty on purpose: back is swallowed, so this screen leaves only through finishIfConnected or
     * the system.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");

        super.onDestroy();

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "pause");

        super.onPause();

        wasPaused = true;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "resume");

        super.onResume();

        if (wasPaused) {
            wasPaused = false;

            finishIfConnected();
        }
    }

    private void finishIfConnected() {
        boolean isConnected = NetworkUtils.isNetworkAvailable(NoInternetConnectionActivity.this);

        // The isFinishing check stops a second finish when both the receiver and onResume see the
        // connection return.
        if (isConnected && !isFinishing()) {
            finish();
            // Clearing the flag lets MainActivity's connectivity receiver launch this screen again
            // on a later disconnection.
            MainActivity.setNoInternetShown(false);
        }
    }
}
