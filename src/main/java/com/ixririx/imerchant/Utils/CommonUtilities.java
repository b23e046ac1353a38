/*
 * Gathers app-wide helpers: start-up setup of the server URL, language and image loader; version
 * lookup; a shared loading dialog; keyboard, toast and dialog helpers; Java string escaping;
 * fragment back-stack queries; and status-bar colour. initOnAppStart sets state the rest of the
 * app reads, so it runs first. showLoading and dismissLoading work as a pair through one static
 * dialog. Toolbar visibility is changed by local broadcasts that the main-activity filter from
 * BroadcastUtils matches.
 */
package com.ixririx.imerchant.Utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixririx.imerchant.Fragment.CategoryStoreFragment;
import com.ixririx.imerchant.Fragment.NearbyStoreMapFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.SimpleAppDialog;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.text.StringEscapeUtils;

public class CommonUtilities {

    public static final String TAG = "CommonUtilities";
    /**
     * Default server address, replaced only in initOnAppStart and read through getBaseUrl.
     */
    private static String baseUrl = "https://www.app-server.example";
    /**
     * Static, so it outlives the screen that showed it and is reused by later calls.
     */
    private static ProgressDialog progressDialog;

    public static String getAppVersion(Context context) {
        // Joins the two values as "name (code)"; a failed lookup leaves its part empty, e.g. " ()"
        // when both fail.
        String version = getVersionName(context) + " (" + getVersionCode(context) + ")";
        Log.d(TAG, "app version: " + version);
        return version;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Called once from the splash screen. The JVM system property "imerchant.server" (for example
     * http://127.0.0.1:8080), when set, replaces the base URL; without it the URL above stays. This
     * has to happen before any model class is used, since those build their image URLs from the
     * base URL once. Then the saved language is applied and Universal Image Loader is set up.
     */
    public static void initOnAppStart(Context context) {
        String server = System.getProperty("imerchant.server");
        // An empty or absent property keeps the default address.
        if (!TextUtils.isEmpty(server)) {
            baseUrl = server;
        }

        applyLanguage(context.getApplicationContext());

        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(displayImageOptions)
                .build();
        // ImageLoader.getInstance() is a process-wide singleton; displayImage calls such as the
        // one in User.loadImage need this init first.
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Switches the context's resources to the language saved in settings. "za" is the app's code
     * for traditional Chinese. The JVM default locale is left alone, so dates and numbers sent to
     * the server keep their format.
     */
    static void applyLanguage(Context context) {
        String language = new SettingsManager(context).getLanguage();
        Locale locale;
        // Codes other than "zh" and "za" are used directly as a language with no country, e.g.
        // "en" gives English.
        switch (language) {
            case "zh":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "za":
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            default:
                locale = new Locale(language);
                break;
        }

        Resources resources = context.getResources();
        // A copy of the configuration is changed and then applied, so the object the resources
        // currently hold is not edited in place.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * What Back from a store page uncovers in MainActivity, the only host activity: 0 for a screen
     * with its own header (a category's stores, a map or another store page), which keeps the home
     * toolbar hidden, and 1 for the others, which show it.
     */
    public static int getActivityType(FragmentActivity activity) {
        List<Fragment> screens = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments placed in frame_container count as screens. For the screens home,
            // category list and store page, the second-to-last is the category list, giving 0;
            // with a single screen the result is 1.
            if (fragment.getId() == R.id.frame_container) {
                screens.add(fragment);
            }
        }
        // The store page is still the last screen: its pop has only been asked for.
        Fragment uncovered = screens.size() > 1 ? screens.get(screens.size() - 2) : null;
        return uncovered instanceof CategoryStoreFragment || uncovered instanceof NearbyStoreMapFragment
                || uncovered instanceof StoreDetailsFragment ? 0 : 1;
    }

    public static String getAppPackageName(Context context) {
        if (context instanceof Application) {
            return context.getPackageName();
        } else {
            // Both branches return the same package name; a non-application context goes through
            // its application context.
            return context.getApplicationContext().getPackageName();
        }
    }

    public static String getVersionCode(Context context) {
        try {
            // Converts versionCode to text; an unknown package yields an empty string.
            return String.valueOf(context.getPackageManager().getPackageInfo(getAppPackageName(context), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception", e);
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(getAppPackageName(context), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "exception", e);
            return "";
        }
    }

    public static void sendHideToolbarBroadcast(Context context) {
        Intent intent = new Intent("com.ixririx.imerchant.activity.hide_toolbar");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * One dialog is shared by the whole app. It is reused only when it was created for the same
     * context (the dialog wraps that context in its theme), and is rebuilt otherwise. It cannot be
     * cancelled, so only dismissLoading() closes it.
     */
    public static void showLoading(Context context) {
        if (progressDialog == null || ((ContextWrapper) progressDialog.getContext()).getBaseContext() != context) {
            progressDialog = new ProgressDialog(context);
        }

        progressDialog.setCancelable(false);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.show();
        // The first show() installs ProgressDialog's own layout, so the custom layout is set after
        // it; set earlier, it would be replaced. The transparent window background leaves only the
        // custom indicator visible.
        progressDialog.setContentView(R.layout.loading_indicator_view);
    }

    public static void sendShowToolbarBroadcast(Context context) {
        Intent intent = new Intent("com.ixririx.imerchant.activity.show_toolbar");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void dismissLoading() {
        if (progressDialog != null) {
            // The dialog is kept after dismissal, so the next showLoading with the same context
            // reuses it.
            progressDialog.dismiss();
        }
    }

    public static int getScreenHeight(FragmentActivity activity) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Height in pixels of the default display; 0 if the display cannot be read.
            return displayMetrics.heightPixels;
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        return 0;
    }

    public static void logScreenInfo(FragmentActivity activity) {
        try {
            // get screen info
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Log.e(TAG, "\n " +
                    "Screen Display Information\n" +
                    "----------------------------\n" +
                    "display width : " + displayMetrics.widthPixels + "\n" +
                    "display height: " + displayMetrics.heightPixels + "\n" +
                    "density       : " + displayMetrics.density + "\n" +
                    "density dpi   : " + displayMetrics.densityDpi);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // A null view makes this line throw NullPointerException, which is caught and only
            // logged.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (NullPointerException ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Hides the keyboard from the activity's window, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        hideKeyboard(activity, activity.getWindow().getDecorView());
    }

    public static void showKeyboard(Context context, EditText editText) {
        // Focus comes first because the input method shows only for the focused view;
        // SHOW_IMPLICIT lets the system decline or later hide it.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void setupHideKeyboardOnTouch(final Context context, View view) {
        // set up touch listener for non-text box views to hide keyboard
        if (!(view instanceof EditText) && !(view instanceof SearchableSpinner)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(context, view);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            // Only children present at call time are covered; views added later get no listener.
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View innerView = viewGroup.getChildAt(i);
                setupHideKeyboardOnTouch(context, innerView);
            }
        }
    }

    public static void showErrorDialog(Context context, String message, boolean finishActivity) {
        final SimpleAppDialog dialog = new SimpleAppDialog(context);
        dialog.setMessage(message);

        // When finishActivity is true, the context must be a FragmentActivity, because the click
        // casts it and finishes it after closing the dialog.
        if (finishActivity) {
            dialog.setPositiveButton(null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((FragmentActivity) context).finish();
                }
            });
        }
        dialog.show();
    }

    public static void showNoResultsDialog(Context context, String query) {
        final SimpleAppDialog dialog = new SimpleAppDialog(context);
        if (!TextUtils.isEmpty(query)) {
            // The "[search]" marker in the string resource is replaced by the query, so query
            // "tea" appears there; an empty or null query uses the default message.
            dialog.setMessage(context.getResources().getString(R.string.txt_search_no_results).replace("[search]", query));
        } else {
            dialog.setMessage(context.getResources().getString(R.string.txt_search_no_results_default));
        }
        dialog.setPositiveButton(context.getResources().getString(R.string.txt_close), null);
        dialog.show();
    }

    public static String escapeJavaString(String input) {
        try {
            // Turns control and quote characters into Java escapes, e.g. a line break into
            // backslash-n; unescapeJavaString reverses this, and UserReview uses it on review
            // text. On any exception, the input comes back unchanged.
            return StringEscapeUtils.escapeJava(input);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        return input;
    }

    public static void popBackStackToIndex(FragmentActivity activity, int index) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Pops the entry at index and every entry above it, so index 0 empties the back stack.
            // The index must be below the entry count. The pop is queued rather than done at once,
            // and an empty stack is left alone.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static String unescapeJavaString(String input) {
        try {
            return StringEscapeUtils.unescapeJava(input);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
        return input;
    }

    public static Fragment getCurrentFragment(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Whatever fragment now occupies frame_container, or null if it holds none.
        Fragment fragment = fragmentManager.findFragmentById(R.id.frame_container);
        Log.d(TAG, "current fragment: " + fragment);
        return fragment;
    }

    public static int getBackStackCount(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Counts back-stack transactions, not fragments.
        int count = fragmentManager.getBackStackEntryCount();
        Log.d(TAG, "backstack count: " + count);
        return count;
    }

    public static void setStatusBarColor(FragmentActivity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Colouring needs API 21, so older devices keep their bar. The translucent flag is
            // cleared and the draw-backgrounds flag set because setStatusBarColor has no effect
            // otherwise.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
