/*
 * Builds the IntentFilter for each screen's broadcast receiver, so senders and receivers share the
 * same action strings. Each call returns a new filter holding only that screen's actions. The
 * main-activity filter includes the show and hide toolbar actions that CommonUtilities sends
 * through LocalBroadcastManager.
 */
package com.ixririx.imerchant.Utils;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class BroadcastUtils {

    public static IntentFilter createFavouriteFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.favourite.refresh");
        intentFilter.addAction("com.ixririx.imerchant.favourite.show_toolbar");
        return intentFilter;
    }

    /**
     * Groups the home screen's back-press, toolbar and useful-app-check actions; a sender must use
     * exactly these strings to reach that receiver.
     */
    public static IntentFilter createHomeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.home.on_back_pressed");
        intentFilter.addAction("com.ixririx.imerchant.home.set_toolbar");
        intentFilter.addAction("com.ixririx.imerchant.home.check_useful_app");
        return intentFilter;
    }

    public static IntentFilter createMainActivityFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Mixes main_activity actions with the shared activity toolbar actions. One receiver
        // therefore handles menu refresh, the fragment check, toolbar visibility, and loading home
        // or settings.
        intentFilter.addAction("com.ixririx.imerchant.main_activity.refresh_menu");
        intentFilter.addAction("com.ixririx.imerchant.main_activity.check_current_fragment");
        intentFilter.addAction("com.ixririx.imerchant.activity.show_toolbar");
        intentFilter.addAction("com.ixririx.imerchant.activity.hide_toolbar");
        intentFilter.addAction("com.ixririx.imerchant.main_activity.load_home");
        intentFilter.addAction("com.ixririx.imerchant.main_activity.load_settings");
        return intentFilter;
    }

    public static IntentFilter createManageAdminFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.manage_admin.refresh");
        return intentFilter;
    }

    public static IntentFilter createManageBranchFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.manage_branch.refresh");
        return intentFilter;
    }

    public static IntentFilter createManageProductFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.manage_product.refresh");
        return intentFilter;
    }

    public static IntentFilter createNetworkFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Unlike the other filters, these are platform actions that the system broadcasts when
        // connectivity or Wi-Fi state changes, not actions this app defines.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    public static IntentFilter createSettingsFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.settings.update_radius");
        return intentFilter;
    }

    public static IntentFilter createViewProfileFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ixririx.imerchant.view_profile.refresh");
        return intentFilter;
    }
}
