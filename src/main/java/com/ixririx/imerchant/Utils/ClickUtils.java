/*
 * Holds small helpers for tap debouncing, exiting on a second Back press and briefly pausing
 * pull-to-refresh. Their state lives in static fields shared by every caller.
 */
package com.ixririx.imerchant.Utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.imerchant.R;

public class ClickUtils {

    public static final String TAG = "ClickUtils";
    /**
     * Shared across all callers, so a tap on one view can make a tap on another view count as too
     * fast.
     */
    private static long lastClickTime;
    private static boolean backPressedOnce;

    public static boolean isFastClick(long ms) {
        long curClickTime = System.currentTimeMillis();
        // The gap must be strictly greater than ms, and the time is updated on both branches. With
        // ms 500, taps at 1000, 1300 and 1700 ms give false, true, true, because each rejected tap
        // restarts the window.
        if (curClickTime - lastClickTime > ms) {
            lastClickTime = curClickTime;
            return false;
        } else {
            Log.d(TAG, "click too fast, speed: " + (curClickTime - lastClickTime) + "ms");
            lastClickTime = curClickTime;
            return true;
        }
    }

    public static void exitOnDoubleBack(Activity activity) {
        // allow exit on double back
        if (backPressedOnce) {
            activity.finishAffinity();
        } else {
            backPressedOnce = true;
            CommonUtilities.showToast(activity, activity.getResources().getString(R.string.press_back_again_to_exit));
            // Clears the flag after 2000 ms, so the second press must come within two seconds. The
            // no-argument Handler needs a looper on the calling thread, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    public static void disableRefreshTemporarily(final SwipeRefreshLayout swipeRefreshLayout) {
        // disable for 0.5s temporarily
        swipeRefreshLayout.setEnabled(false);
        // Total time and interval are both 500 ms, so onTick does nothing and onFinish re-enables
        // refresh after about half a second.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                swipeRefreshLayout.setEnabled(true);
            }
        }.start();
    }
}
