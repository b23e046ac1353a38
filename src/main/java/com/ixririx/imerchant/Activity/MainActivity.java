/*
 * Hosts the navigation drawer and one fragment container, and swaps fragments in response to
 * drawer picks, header taps and local broadcasts. onCreate registers the receivers, then calls
 * bindViews, then refreshMenu and initListeners, because the last two use the views that bindViews
 * looks up. refreshMenu shows or hides menu items by fixed index from the stored user, and
 * loadFragment maps the same indices 0–6 to fragments, so the menu order and that switch must
 * agree. Back presses close the drawer first, then go to the top fragment's own static back
 * helper, and otherwise are broadcast to the home screen. A connectivity receiver opens
 * NoInternetConnectionActivity once, guarded by a static flag that the opened activity clears.
 */
package com.ixririx.imerchant.Activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.navigation.NavigationView;
import com.ixririx.imerchant.Fragment.AboutUsFragment;
import com.ixririx.imerchant.Fragment.AddMoreCoverPhotosFragment;
import com.ixririx.imerchant.Fragment.BranchDetailsFragment;
import com.ixririx.imerchant.Fragment.CategoryStoreFragment;
import com.ixririx.imerchant.Fragment.ClaimBusinessFragment;
import com.ixririx.imerchant.Fragment.EditUserProfileFragment;
import com.ixririx.imerchant.Fragment.EmployeeDetailsFragment;
import com.ixririx.imerchant.Fragment.FavouriteStoreFragment;
import com.ixririx.imerchant.Fragment.HomeCollapsingFragment;
import com.ixririx.imerchant.Fragment.ManageAdminRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageBranchRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageProductRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageStoreFragment;
import com.ixririx.imerchant.Fragment.NearbyStoreMapFragment;
import com.ixririx.imerchant.Fragment.ProductDetailsFragment;
import com.ixririx.imerchant.Fragment.RadiusSettingFragment;
import com.ixririx.imerchant.Fragment.ReviewFragment;
import com.ixririx.imerchant.Fragment.SettingsFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;
import com.ixririx.imerchant.Fragment.TermsAndConditionFragment;
import com.ixririx.imerchant.Fragment.UsefulAppsFragment;
import com.ixririx.imerchant.Fragment.ViewUserProfileFragment;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.AppDialog;
import com.ixririx.imerchant.Utils.MyApp;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The drawer button, the drawer and the menu are static so that the public static
     * setDrawerButtonListener and checkMenuItem can reach them without an instance; each new
     * activity overwrites them in bindViews.
     */
    @SuppressLint("StaticFieldLeak")
    private static ImageButton leftButton;

    @SuppressLint("StaticFieldLeak")
    private static DrawerLayout drawerLayout;

    /**
     * Index of the drawer item last loaded through loadFragment. It stays -1 after the
     * just-registered start path, which never calls loadFragment, and updateToolbarForFragment
     * resets it to 0.
     */
    private int currentPosition = -1;

    @SuppressLint("StaticFieldLeak")
    private static Menu navMenu;

    private LinearLayout toolbarLayout;

    private BroadcastReceiver menuReceiver;

    /**
     * Read from the launching intent's "just_register" extra. It makes onCreate open
     * ManageStoreFragment instead of home, and makes the next loadFragment(0) replace the
     * container instead of only broadcasting; that replace clears it.
     */
    private boolean justRegistered = false;


    /**
     * Re-checks the drawer item at currentPosition; run when the check_current_fragment broadcast
     * arrives.
     */
    private void checkCurrentMenuItem(){
        MenuItem menuItem = navMenu.getItem(currentPosition);
        menuItem.setChecked(true);
    }

    public static void setDrawerButtonListener() {
        // The drawer is locked closed by bindViews, so swipe gestures can't open it; this
        // programmatic openDrawer is the way in. The method is public so other code can put this
        // listener back on the shared button.
        leftButton.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START, true));
    }

    private void initListeners() {
        setDrawerButtonListener();

        CommonUtilities.setupHideKeyboardOnTouch(this, toolbarLayout);
        // Hides the soft keyboard whenever the toolbar search field loses focus.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                CommonUtilities.hideKeyboard(this, searchEdit);
            }
        });

        navigationView.setNavigationItemSelectedListener(this);

        profileLayout.setOnClickListener(view -> {
            // Taps for which ClickUtils.isFastClick(1000) returns true are ignored, so repeated
            // taps don't stack duplicate fragments.
            if (!ClickUtils.isFastClick(1000)) {
                Fragment viewUserProfileFragment = new ViewUserProfileFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                viewUserProfileFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, viewUserProfileFragment);
                // The current fragment is hidden rather than replaced, so it stays in the manager
                // with its state, and popping this back-stack entry shows it again.
                fragmentTransaction.hide(CommonUtilities.getCurrentFragment(MainActivity.this));
                fragmentTransaction.addToBackStack(HomeCollapsingFragment.TAG);
                fragmentTransaction.commit();

                // The drawer is closed 50 ms after the transaction is committed, not inline.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }, 50);
            }
        });

        viewStoreText.setOnClickListener(view -> {
            if (!ClickUtils.isFastClick(1000)) {
                Fragment storeDetailsFragment = new StoreDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                // Opens the signed-in user's own store. The branch, distance and rating arguments
                // are fixed values, since this screen isn't reached from a store list.
                bundle.putString("store_id", user.getStoreId());
                bundle.putString("branch_id", "0");
                bundle.putString("distance", "0.00");
                bundle.putString("rating", "0");

                storeDetailsFragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.frame_container, storeDetailsFragment);
                fragmentTransaction.hide(CommonUtilities.getCurrentFragment(MainActivity.this));
                fragmentTransaction.addToBackStack(HomeCollapsingFragment.TAG);
                fragmentTransaction.commit();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }, 50);
            }
        });
    }

    private void showLogoutDialog() {
        AppDialog dialog = new AppDialog(this);
        dialog.setMessage(getResources().getString(R.string.txt_logout_confirmation));
        dialog.setPositiveButton(getResources().getString(R.string.txt_logout), view -> {
            dialog.dismiss();
            // Logout runs in logoutTask, which clears the session off the main thread and then
            // rebuilds the menu.
            new logoutTask().execute();
        });
        dialog.show();
    }

    private void showToolbar() {
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer takes the back press by itself, so the back stack is left alone.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
           // super.onBackPressed is never called. With entries on the back stack, the top
           // fragment's static helper does the popping. With none, the home screen gets a
           // broadcast and handles back itself.
           int backStackCount = CommonUtilities.getBackStackCount(this);
           if(backStackCount > 0) {
               Fragment fragment = CommonUtilities.getCurrentFragment(MainActivity.this);
               updateToolbarForFragment(fragment);
           }
           else{
               Intent backIntent = new Intent("com.ixririx.imerchant.home.on_back_pressed");
               LocalBroadcastManager.getInstance(this).sendBroadcast(backIntent);
           }
        }
    }


    private TextView nameText, viewStoreText;
    private ImageView logoImage;


    /**
     * Static so it lasts across MainActivity instances and NoInternetConnectionActivity can clear
     * it through setNoInternetShown.
     */
    private static boolean noInternetShown;

    private BroadcastReceiver connectivityReceiver;
    private SessionManager sessionManager;
    private SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registers this instance as the app's current activity in MyApp.
        MyApp.getInstance().setCurrentActivity(this);

        setContentView(R.layout.activity_main);

        sessionManager = new SessionManager(getApplicationContext());
        settingsManager = new SettingsManager(getApplicationContext());

        // The receivers are registered before the views are bound. This is workable because both
        // run on the main thread, so no broadcast can be handled until onCreate returns.
        justRegistered = getIntent().getBooleanExtra("just_register",false);
        registerReceivers();
        bindViews();
        refreshMenu();
        initListeners();

        if(justRegistered){
            Fragment manageStoreFragment = new ManageStoreFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragment_from", TAG);
            bundle.putBoolean("just_register", justRegistered);
            manageStoreFragment.setArguments(bundle);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.frame_container, manageStoreFragment);
            ft.addToBackStack(ManageStoreFragment.TAG);
            ft.commit();

            // Index 2 is the manage-store item. It is checked directly because loadFragment isn't
            // called, so currentPosition stays -1 on this path.
            navMenu.getItem(2).setChecked(true);
        }
        else{
            loadFragment(0);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");

        super.onDestroy();

        // The menu receiver was registered with LocalBroadcastManager and the connectivity
        // receiver with the activity, so each is unregistered through its own API.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(menuReceiver);

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    private NavigationView navigationView;
    private LinearLayout loginLayout;
    private EditText searchEdit;
    private View headerView;
    private ConstraintLayout noLoginLayout, profileLayout;
    private CircleImageView profileImage;
    private User user;

    private void bindViews() {

        toolbarLayout = (LinearLayout) findViewById(R.id.toolbar);

        searchEdit = (EditText) findViewById(R.id.edt_search);

        // The static fields are reassigned here, so they always point at the most recently created
        // activity's views.
        leftButton = (ImageButton) findViewById(R.id.ib_left);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        headerView = navigationView.getHeaderView(0);

        logoImage = (ImageView) headerView.findViewById(R.id.iv_logo);
        loginLayout = (LinearLayout) headerView.findViewById(R.id.ll_login);
        noLoginLayout = (ConstraintLayout) headerView.findViewById(R.id.cl_no_login);
        profileLayout = (ConstraintLayout) headerView.findViewById(R.id.cl_profile);
        profileImage = (CircleImageView) headerView.findViewById(R.id.iv_profile);
        nameText = (TextView) headerView.findViewById(R.id.tv_name);
        viewStoreText = (TextView) headerView.findViewById(R.id.tv_view_store);

        // Indices 0–6 match loadFragment's cases. refreshMenu shows items 8 and 9, which are the
        // ones passed to openAuthActivity, only when no user is stored.
        navMenu = navigationView.getMenu();

        // LOCK_MODE_LOCKED_CLOSED blocks user swipes but still allows openDrawer and closeDrawer
        // calls from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void hideToolbar() {
        toolbarLayout.setVisibility(View.GONE);
    }

    private void registerReceivers() {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive: " + intent.getAction());
                try {
                    // Dispatches on the action string. A null action or an unbound view throws
                    // NullPointerException, which is logged and then ignored. load_settings maps
                    // to index 6, the SettingsFragment case.
                    if (intent.getAction().equals("com.ixririx.imerchant.main_activity.refresh_menu")) {
                        refreshMenu();
                    }
                    else if(intent.getAction().equals("com.ixririx.imerchant.main_activity.check_current_fragment")){
                        checkCurrentMenuItem();
                    }
                    else if (intent.getAction().equals("com.ixririx.imerchant.activity.show_toolbar")) {
                        showToolbar();
                    }
                    else if (intent.getAction().equals("com.ixririx.imerchant.activity.hide_toolbar")) {
                        hideToolbar();
                    }
                    else if(intent.getAction().equals("com.ixririx.imerchant.main_activity.load_home")){
                        loadFragment(0);
                    }
                    else if(intent.getAction().equals("com.ixririx.imerchant.main_activity.load_settings")){
                        loadFragment(6);
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "exception", e);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(menuReceiver, BroadcastUtils.createMainActivityFilter());

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "received: " + intent.getAction());

                try {
                    // Either action triggers a fresh availability check. Only the first
                    // disconnection starts NoInternetConnectionActivity: if two
                    // CONNECTIVITY_CHANGE broadcasts arrive while offline, the first starts it and
                    // sets the flag, and the second is skipped until that activity clears the
                    // flag.
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ||
                            intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
                        boolean isConnected = NetworkUtils.isNetworkAvailable(context);

                        if (!isConnected && !noInternetShown) {

                            Intent intentActivity = new Intent(MainActivity.this, NoInternetConnectionActivity.class);
                            startActivity(intentActivity);
                            noInternetShown = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        };

        // Registered on the activity rather than with LocalBroadcastManager, because connectivity
        // changes are system broadcasts.
        registerReceiver(connectivityReceiver, BroadcastUtils.createNetworkFilter());

    }

    private void refreshMenu() {
        // A null user means nobody is signed in, and the logged-out branch below runs.
        user = sessionManager.getUser(false);

        if (user != null) {
            Log.d(TAG, "user profile pic: " + user.getImageUrl());

            Crashlytics.setUserIdentifier(user.getUserId());
            Crashlytics.setUserEmail(user.getEmail());
            Crashlytics.setUserName(user.getName());

            nameText.setText(user.getName());
            user.loadImage(profileImage);

            loginLayout.setVisibility(View.VISIBLE);
            noLoginLayout.setVisibility(View.GONE);

            boolean hideManageStoreMenu=false;

            // A store id that is empty or "0" counts as no store. The View store link is then
            // hidden, and item 3 is hidden even for company admins and managers.
            if (!TextUtils.isEmpty(user.getStoreId()) && !user.getStoreId().equalsIgnoreCase("0")) {
                viewStoreText.setVisibility(View.VISIBLE);
                hideManageStoreMenu=false;
            } else {
                viewStoreText.setVisibility(View.GONE);
                hideManageStoreMenu=true;
            }

            // Visibility of items 1–3 follows this table. Company type with role ADMIN or MANAGER
            // shows 1 and 2, and shows 3 only with a store. Company with any other role hides all
            // three. Every other type shows only 2. For example, a "company" "manager" with store
            // id "0" gets 1 and 2 but not 3. Matching ignores case.
            if(user.getUserType().equalsIgnoreCase("Company")) {
                if (user.getRole().equalsIgnoreCase("ADMIN") || user.getRole().equalsIgnoreCase("MANAGER")) {
                    navMenu.getItem(1).setVisible(true);
                    navMenu.getItem(2).setVisible(true);
                    if (hideManageStoreMenu) {
                        navMenu.getItem(3).setVisible(false);
                    } else {
                        navMenu.getItem(3).setVisible(true);
                    }
                } else {
                    navMenu.getItem(1).setVisible(false);
                    navMenu.getItem(2).setVisible(false);
                    navMenu.getItem(3).setVisible(false);
                }
            }
            else{
                navMenu.getItem(1).setVisible(false);
                navMenu.getItem(2).setVisible(true);
                navMenu.getItem(3).setVisible(false);
            }

            // Items 0, 5 and 6 are never touched here, so they keep whatever visibility the menu
            // layout gives them in both branches.
            navMenu.getItem(4).setVisible(true);
            navMenu.getItem(7).setVisible(true);
            navMenu.getItem(8).setVisible(false);
            navMenu.getItem(9).setVisible(false);

        } else {

            loginLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
            navMenu.getItem(1).setVisible(false);
            navMenu.getItem(2).setVisible(false);
            navMenu.getItem(3).setVisible(false);
            navMenu.getItem(4).setVisible(false);
            navMenu.getItem(7).setVisible(false);
            navMenu.getItem(8).setVisible(true);
            navMenu.getItem(9).setVisible(true);

            // The drawer logo is chosen only in the logged-out branch: "zh" and "za" have their
            // own drawables, and any other language code uses the default.
            switch (settingsManager.getLanguage()) {
                case "zh":
                    logoImage.setImageResource(R.drawable.ic_menu_logo_zh);
                    break;
                case "za":
                    logoImage.setImageResource(R.drawable.ic_menu_logo_za);
                    break;
                default:
                    logoImage.setImageResource(R.drawable.ic_menu_logo);
                    break;
            }

            // The Crashlytics "Server" key is set only when no user is signed in.
            Crashlytics.setString("Server", CommonUtilities.getBaseUrl());
        }
    }

    public static void setNoInternetShown(boolean noInternetShown) {
        MainActivity.noInternetShown = noInternetShown;
    }

    /**
     * Maps a drawer index to a new fragment. Indices outside 0–6 create nothing, and the drawer is
     * still closed below.
     */
    private void loadFragment(int position){
        Fragment fragment=null;

        currentPosition = position;

        switch (position){
            case 0:
                fragment = new HomeCollapsingFragment();
                break;
            case 1:
                fragment = new ManageAdminRecyclerFragment();
                break;
            case 2:
                fragment = new ManageStoreFragment();
                break;
            case 3:
                fragment = new ManageBranchRecyclerFragment();
                break;
            case 4:
                fragment = new ManageProductRecyclerFragment();
                break;
            case 5:
                fragment = new FavouriteStoreFragment();
                break;
            case 6:
                fragment = new SettingsFragment();
                break;
            default:
                break;
        }

        if(fragment != null){
            MenuItem menuItem = navMenu.getItem(position);
            menuItem.setChecked(true);


            // When the back stack has any entries, popBackStackToIndex(this, 0) is called before
            // the new screen is added.
            if(CommonUtilities.getBackStackCount(this)>0){
                CommonUtilities.popBackStackToIndex(this,0);
            }

            Bundle bundle = new Bundle();
            bundle.putString("fragment_from", TAG);
            fragment.setArguments(bundle);

            try {
                if (fragment instanceof HomeCollapsingFragment) {
                    FragmentManager fm = getSupportFragmentManager();

                    // If the manager already holds fragments and this isn't the post-registration
                    // start, home is taken to be present already. In that case the new
                    // HomeCollapsingFragment is discarded and only a set_toolbar broadcast is
                    // sent. On a first launch, or while justRegistered is true
                    // (ManageStoreFragment is on screen but home was never created), the container
                    // is replaced instead.
                    if ((fm.getFragments()) != null && !(fm.getFragments().isEmpty()) && !justRegistered) {
                        // fragments already loaded, only reset the home toolbar
                        Intent changeToolbarIntent = new Intent("com.ixririx.imerchant.home.set_toolbar");
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(changeToolbarIntent);
                    } else {

                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, fragment);
                        fragmentTransaction.commit();
                        justRegistered = false;
                    }
                } else {

                    // Both branches add the fragment on top of the container under the back-stack
                    // name HomeCollapsingFragment.TAG; non-home screens are never put in with
                    // replace.
                    if (HomeCollapsingFragment.getInstance() != null) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        // Add this transaction to the back stack
                        fragmentTransaction.addToBackStack(HomeCollapsingFragment.TAG);
                        fragmentTransaction.commit();

                    } else {

                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        // Add this transaction to the back stack
                        fragmentTransaction.addToBackStack(HomeCollapsingFragment.TAG);
                        fragmentTransaction.commit();
                    }
                }
            }catch (NullPointerException e){
                Log.e(TAG,"exception",e);
            }

        }

        // Runs for every index, including ones that loaded nothing, so picking a drawer item
        // always ends with the drawer closed after 50 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    drawerLayout.closeDrawer(GravityCompat.START);
                }catch(Exception e){
                    Log.e(TAG, "exception", e);
                }
            }
        }, 50);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // A debounced tap returns false, so NavigationView doesn't mark the item as selected. Any
        // other tap returns true, even for ids not handled below.
        if (!ClickUtils.isFastClick(1000)) {

            if (id == R.id.nav_home) {
                loadFragment(0);
            } else if (id == R.id.nav_manage_admin) {
               loadFragment(1);
            }  else if (id == R.id.nav_manage_store) {
               loadFragment(2);

            } else if (id == R.id.nav_manage_branches) {
                loadFragment(3);

            }  else if (id == R.id.nav_manage_products) {
                loadFragment(4);

            } else if (id == R.id.nav_favourite) {
               loadFragment(5);

            }  else if (id == R.id.nav_settings) {
               loadFragment(6);

            } else if (id == R.id.nav_logout) {
                showLogoutDialog();

            } else if (id == R.id.nav_login) {
               // 8 and 9 are both the request codes openAuthActivity switches on and the menu
               // indices of the login and register items.
               openAuthActivity(8);
            } else if (id == R.id.nav_register) {
               openAuthActivity(9);
            }
            return true;
        }

        return false;
    }

    /**
     * Static so fragments can mark a drawer item as checked; it uses the navMenu of the latest
     * MainActivity.
     */
    public static void checkMenuItem(int itemNumber){
        MenuItem menuItem = navMenu.getItem(itemNumber);
        menuItem.setChecked(true);
    }

    private void openAuthActivity(int requestCode) {

        Intent intent = null;

        switch (requestCode) {
            case 8:
                intent = new Intent(this, LoginActivity.class);
                break;
            case 9:
                intent = new Intent(this, RegisterActivity.class);
                break;
        }

        // Codes other than 8 or 9 start nothing, but the drawer still closes.
        if (intent != null) {
            startActivity(intent);
        }

        // This delay is 300 ms, longer than the 50 ms used elsewhere, and the close is queued
        // after startActivity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }, 300);
    }

    /**
     * Hands the back press to the top fragment's static helper, which pops it and fixes the
     * toolbar. The six types that keep shouldUpdateMenu true are exactly the ones loadFragment
     * creates for indices 1–6. Leaving one of those moves the drawer check and currentPosition
     * back to home (0).
     */
    private void updateToolbarForFragment(Fragment currentFragment){

        boolean shouldUpdateMenu = true;

        if(currentFragment instanceof SettingsFragment){
            SettingsFragment.restoreToolbar(this);
        }
        else if(currentFragment instanceof AboutUsFragment){
            AboutUsFragment.goBackToHost(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof TermsAndConditionFragment){
            TermsAndConditionFragment.navigateBack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof RadiusSettingFragment){
            RadiusSettingFragment.goBack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof EditUserProfileFragment){
            EditUserProfileFragment.popBackStack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof ManageStoreFragment){
            ManageStoreFragment.returnToHome(this);
        }
        else if(currentFragment instanceof AddMoreCoverPhotosFragment){
            AddMoreCoverPhotosFragment.goBack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof NearbyStoreMapFragment){
            NearbyStoreMapFragment.returnToPrevious(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof CategoryStoreFragment){
            CategoryStoreFragment.popToRoot(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof StoreDetailsFragment){
            StoreDetailsFragment.handleBackNavigation(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof ClaimBusinessFragment){
            ClaimBusinessFragment.popBackStack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof FavouriteStoreFragment){
            FavouriteStoreFragment.restoreHomeToolbar(this);
        }
        else if(currentFragment instanceof ProductDetailsFragment){
            ProductDetailsFragment.closeFragment(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof BranchDetailsFragment){
            BranchDetailsFragment.returnToPreviousScreen(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof EmployeeDetailsFragment){
            EmployeeDetailsFragment.returnToPrevious(this);
            shouldUpdateMenu= false;
        }
        else if(currentFragment instanceof ManageProductRecyclerFragment){
            ManageProductRecyclerFragment.popBackStackAndResetToolbar(this);
        }
        else if(currentFragment instanceof ManageBranchRecyclerFragment){
            ManageBranchRecyclerFragment.closeFragment(this);
        }
        else if(currentFragment instanceof ManageAdminRecyclerFragment){
            ManageAdminRecyclerFragment.backToHome(this);
        }
        else if(currentFragment instanceof UsefulAppsFragment){
            UsefulAppsFragment.navigateBack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof ViewUserProfileFragment){
            ViewUserProfileFragment.popBackStack(this);
            shouldUpdateMenu = false;
        }
        else if(currentFragment instanceof ReviewFragment){
            ReviewFragment.popBackStack(this);
            shouldUpdateMenu = false;
        }
        else{
            // For any unlisted fragment type, no helper runs and the back press has no effect.
            shouldUpdateMenu = false;
        }


        if(shouldUpdateMenu){
            checkMenuItem(0);
            currentPosition = 0;
        }
    }

    /**
     * Logout flow: onPreExecute shows the loading dialog on the UI thread, doInBackground calls
     * sessionManager.logout off the main thread, and onPostExecute removes the dialog and resets
     * the UI.
     */
    private class logoutTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            CommonUtilities.showLoading(MainActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {

            sessionManager.logout(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);

            CommonUtilities.dismissLoading();

            // refreshMenu re-reads the session after logout, and loadFragment(0) then returns to
            // home.
            refreshMenu();
            loadFragment(0);
        }
    }
}
