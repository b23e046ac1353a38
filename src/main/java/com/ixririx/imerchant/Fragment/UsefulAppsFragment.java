/*
 * Shows a paged grid of suggested apps for the country carried in the "result" argument, and opens
 * each app when tapped or sends the user to its store page. onCreate reads the argument and hides
 * the toolbar; onCreateView binds the views and starts initUsefulAppTask, whose background step
 * fills apps through UsefulAppUtils and whose main-thread step builds the pager through showApps.
 * Each page is a list of rows, and UsefulAppAdapter lays out up to three rows of up to four apps
 * on fixed views. appUtils and apps are written in the background and read by the adapter, which
 * showApps creates only after the task ends.
 */
package com.ixririx.imerchant.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.imerchant.Model.UsefulApp;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.UsefulAppUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class UsefulAppsFragment extends Fragment {

    public static final String TAG = UsefulAppsFragment.class.getSimpleName();

    private SessionManager sessionManager;
    private ImageButton backButton;
    private TextView titleView;
    /**
     * Pager that shows one page per outer entry of apps once showApps gives it an adapter.
     */
    private ViewPager viewPager;
    /**
     * Dot indicator bound to viewPager in showApps and shown only when there is more than one
     * page.
     */
    private CirclePageIndicator pageIndicator;

    /**
     * Created in loadApps and used later by the adapter for the title and apps keys of each row
     * map, so it is set before any page is built.
     */
    private UsefulAppUtils appUtils;
    /**
     * Supplied through the "result" argument; loadApps reads its country, so this fragment needs
     * that argument to load anything.
     */
    private UsefulAppUtils.Result result;
    /**
     * Pages of rows: each outer entry is one pager page, and each inner map is one row holding a
     * title and a list of UsefulApp under the keys from appUtils. It starts empty and is replaced
     * in loadApps.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> apps = new ArrayList<>();
    /**
     * Created on each showApps call that finds at least one page; stays null when nothing loads.
     */
    private UsefulAppAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Session Manager
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.getUser(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
            result = (UsefulAppUtils.Result) bundle.getSerializable("result");
            Log.d(TAG, "bundle: " + bundle);
        }
        // Paired with the show broadcast in navigateBack, which restores the toolbar when the user
        // goes back.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_useful_apps, container, false);

        bindViews(view);
        setListeners();
        // Loading runs in the background; showApps runs from onPostExecute once apps has been
        // filled.
        new initUsefulAppTask().execute();

        return view;
    }

    private void bindViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.ib_left);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        viewPager = (ViewPager) view.findViewById(R.id.vp_useful_app);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.cpi_useful_app);

        // Bind Data
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
        titleView.setText(getResources().getString(R.string.txt_useful_apps));
    }

    /**
     * Runs loadApps off the main thread behind the loading overlay, then builds the pager on the
     * main thread.
     */
    private class initUsefulAppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadApps();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            CommonUtilities.dismissLoading();

            // If the fragment was detached while loading, the pager is not built, since showApps
            // needs resources and the bound views.
            if (isAdded()) {
                showApps();
            }
        }
    }

    /**
     * Main-thread step that attaches the adapter and indicator; it relies on loadApps having run
     * first.
     */
    private void showApps() {
        // With no pages the pager is left without an adapter, so the screen shows only its title
        // bar and no error is raised.
        if (apps != null && !apps.isEmpty()) {
            adapter = new UsefulAppAdapter(getContext(), apps);
            viewPager.setAdapter(adapter);
            // Bound after setAdapter so the indicator reads the page count of the new adapter.
            pageIndicator.setViewPager(viewPager);
            // Radius in pixels for 4 dp: a display with density 2.0 gets dots of radius 8 px, and
            // one with density 3.0 gets 12 px.
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(density * 4.0F);

            // A single page needs no position dots, so the indicator is shown only from two pages
            // up.
            if (apps.size() > 1) {
                pageIndicator.setVisibility(View.VISIBLE);
            } else {
                pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the background thread and replaces apps with the pages built for the country of
     * result.
     */
    private void loadApps() {
        appUtils = new UsefulAppUtils(getActivity());
        apps = appUtils.getAppsForCountry(result.getCountry());
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack(getActivity());
            }
        });
    }

    /**
     * Static so it needs only an activity: it pops the top back-stack entry, shows the toolbar
     * hidden in onCreate and hides the keyboard.
     */
    public static void navigateBack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        // Show Toolbar
        CommonUtilities.sendShowToolbarBroadcast(activity);

        // Hide digital keyboard
        CommonUtilities.hideKeyboard(activity);
    }

    /**
     * Builds one page view for each entry of apps on demand; the object returned for each page is
     * the view itself, and isViewFromObject and destroyItem rely on that.
     */
    private class UsefulAppAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private Context context;
        /**
         * The list passed in by showApps; getCount and instantiateItem both read it.
         */
        private ArrayList<ArrayList<HashMap<String, Object>>> apps;

        public UsefulAppAdapter(Context context, ArrayList<ArrayList<HashMap<String, Object>>> apps) {
            this.context = context;
            this.apps = apps;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, keeping the container's children
            // in step with the pages the pager holds.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One pager page for each outer entry; showApps creates the adapter only when this is
            // at least 1.
            return apps.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; it is added to the container at the end, after all of
            // its slots are filled.
            View view = inflater.inflate(R.layout.single_sliding_useful_app, container, false);

            // Rows
            TextView row1 = (TextView) view.findViewById(R.id.tv_row_1);
            TextView row2 = (TextView) view.findViewById(R.id.tv_row_2);
            TextView row3 = (TextView) view.findViewById(R.id.tv_row_3);

            // App L1
            ConstraintLayout app11 = (ConstraintLayout) view.findViewById(R.id.cl_app_11);
            ConstraintLayout app12 = (ConstraintLayout) view.findViewById(R.id.cl_app_12);
            ConstraintLayout app13 = (ConstraintLayout) view.findViewById(R.id.cl_app_13);
            ConstraintLayout app14 = (ConstraintLayout) view.findViewById(R.id.cl_app_14);

            // App L2
            ConstraintLayout app21 = (ConstraintLayout) view.findViewById(R.id.cl_app_21);
            ConstraintLayout app22 = (ConstraintLayout) view.findViewById(R.id.cl_app_22);
            ConstraintLayout app23 = (ConstraintLayout) view.findViewById(R.id.cl_app_23);
            ConstraintLayout app24 = (ConstraintLayout) view.findViewById(R.id.cl_app_24);

            // App L3
            ConstraintLayout app31 = (ConstraintLayout) view.findViewById(R.id.cl_app_31);
            ConstraintLayout app32 = (ConstraintLayout) view.findViewById(R.id.cl_app_32);
            ConstraintLayout app33 = (ConstraintLayout) view.findViewById(R.id.cl_app_33);
            ConstraintLayout app34 = (ConstraintLayout) view.findViewById(R.id.cl_app_34);

            // App L1 Logo
            ImageView logo_11 = (ImageView) view.findViewById(R.id.iv_app_11);
            ImageView logo_12 = (ImageView) view.findViewById(R.id.iv_app_12);
            ImageView logo_13 = (ImageView) view.findViewById(R.id.iv_app_13);
            ImageView logo_14 = (ImageView) view.findViewById(R.id.iv_app_14);

            // App L2 Logo
            ImageView logo_21 = (ImageView) view.findViewById(R.id.iv_app_21);
            ImageView logo_22 = (ImageView) view.findViewById(R.id.iv_app_22);
            ImageView logo_23 = (ImageView) view.findViewById(R.id.iv_app_23);
            ImageView logo_24 = (ImageView) view.findViewById(R.id.iv_app_24);

            // App L3 Logo
            ImageView logo_31 = (ImageView) view.findViewById(R.id.iv_app_31);
            ImageView logo_32 = (ImageView) view.findViewById(R.id.iv_app_32);
            ImageView logo_33 = (ImageView) view.findViewById(R.id.iv_app_33);
            ImageView logo_34 = (ImageView) view.findViewById(R.id.iv_app_34);

            // App L1 Label
            TextView label_11 = (TextView) view.findViewById(R.id.tv_app_11);
            TextView label_12 = (TextView) view.findViewById(R.id.tv_app_12);
            TextView label_13 = (TextView) view.findViewById(R.id.tv_app_13);
            TextView label_14 = (TextView) view.findViewById(R.id.tv_app_14);

            // App L2 Label
            TextView label_21 = (TextView) view.findViewById(R.id.tv_app_21);
            TextView label_22 = (TextView) view.findViewById(R.id.tv_app_22);
            TextView label_23 = (TextView) view.findViewById(R.id.tv_app_23);
            TextView label_24 = (TextView) view.findViewById(R.id.tv_app_24);

            // App L3 Label
            TextView label_31 = (TextView) view.findViewById(R.id.tv_app_31);
            TextView label_32 = (TextView) view.findViewById(R.id.tv_app_32);
            TextView label_33 = (TextView) view.findViewById(R.id.tv_app_33);
            TextView label_34 = (TextView) view.findViewById(R.id.tv_app_34);

            // Get page
            final ArrayList<HashMap<String, Object>> pageRows = apps.get(position);

            // Row
            int index = 0;
            // Each row index picks its own title view and slot set, and rows past index 2 match no
            // case and are skipped. Example: a page with two rows fills row1 and row2 and leaves
            // row3 and its cells as the layout defines them.
            while (index < pageRows.size()) {
                // Get Row
                final HashMap<String, Object> row = pageRows.get(index);

                switch (index) {
                    case 0:
                        // An empty or missing title hides only the row heading; the row's apps are
                        // still placed in their cells.
                        String title_1 = (String) row.get(appUtils.getTitleKey());
                        ArrayList<UsefulApp> rowApp_1 = (ArrayList<UsefulApp>) row.get(appUtils.getAppsKey());

                        if (!TextUtils.isEmpty(title_1)) {
                            row1.setText(title_1);
                            row1.setVisibility(View.VISIBLE);
                        } else {
                            row1.setVisibility(View.GONE);
                        }

                        // Loop all app in first section
                        int app1Index = 0;
                        // Apps are placed by position: indices 0 to 3 go to columns 1 to 4, and a
                        // fifth or later app matches no case and is not shown. Cells are only ever
                        // set VISIBLE here, never hidden.
                        while (app1Index < rowApp_1.size()) {
                            // final so the click listener below captures this app; each app gets
                            // its own listener.
                            final UsefulApp app = rowApp_1.get(app1Index);

                            // Open App
                            View.OnClickListener openApp = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // When isFastClick reports true for the 1000L argument, the
                                    // tap does nothing.
                                    if (!ClickUtils.isFastClick(1000L)) {

                                        // Open App if existed
                                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                                        if (launchIntent != null) {
                                            startActivity(launchIntent);
                                        } else {
                                            // Fallback order: the market: URI for a store app,
                                            // then the https store page in a browser when no
                                            // activity handles market:, then an error dialog.
                                            try {
                                                // Open Play Store in Apps
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + app.getPackageName())));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                // In this row any exception from the browser
                                                // fallback is logged and leads to the error dialog;
                                                // rows two and three catch only
                                                // ActivityNotFoundException there.
                                                try {
                                                    // Open Play Store in Browser
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName())));
                                                } catch (Exception e) {
                                                    Log.e(TAG, "exception", e);
                                                    // Show Error Message if fail
                                                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_available_application),
                                                            false);
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            switch (app1Index) {
                                case 0:
                                    label_11.setText(app.getName());
                                    // Glide loads the icon asynchronously into this cell's image
                                    // view, using the adapter's context.
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_11);
                                    app11.setOnClickListener(openApp);
                                    app11.setVisibility(View.VISIBLE);
                                    break;

                                case 1:
                                    label_12.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_12);
                                    app12.setOnClickListener(openApp);
                                    app12.setVisibility(View.VISIBLE);
                                    break;

                                case 2:
                                    label_13.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_13);
                                    app13.setOnClickListener(openApp);
                                    app13.setVisibility(View.VISIBLE);
                                    break;

                                case 3:
                                    label_14.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_14);
                                    app14.setOnClickListener(openApp);
                                    app14.setVisibility(View.VISIBLE);
                                    break;
                            }

                            app1Index++;
                        }
                        break;

                    case 1:
                        // Same title rule as the first row: an empty or missing title hides only
                        // row2.
                        String title_2 = (String) row.get(appUtils.getTitleKey());
                        ArrayList<UsefulApp> rowApp_2 = (ArrayList<UsefulApp>) row.get(appUtils.getAppsKey());

                        if (!TextUtils.isEmpty(title_2)) {
                            row2.setText(title_2);
                            row2.setVisibility(View.VISIBLE);
                        } else {
                            row2.setVisibility(View.GONE);
                        }

                        // Loop all app in second section
                        int app2Index = 0;
                        // Same column mapping as the first row, applied to the second row's cells.
                        while (app2Index < rowApp_2.size()) {
                            final UsefulApp app = rowApp_2.get(app2Index);

                            // Open App
                            View.OnClickListener openApp = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Same click behavior as the first row, with the listener
                                    // bound to this row's app.
                                    if (!ClickUtils.isFastClick(1000L)) {
                                        // Open App if existed
                                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                                        if (launchIntent != null) {
                                            startActivity(launchIntent);
                                        } else {
                                            try {
                                                // Open Play Store in Apps
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + app.getPackageName())));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                try {
                                                    // Open Play Store in Browser
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName())));
                                                } catch (android.content.ActivityNotFoundException e) {
                                                    // Show Error Message if fail
                                                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_available_application),
                                                            false);
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            // Indices 0 to 3 fill cells 21 to 24; a fifth or later app in this row
                            // is not shown.
                            switch (app2Index) {
                                case 0:
                                    label_21.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_21);
                                    app21.setOnClickListener(openApp);
                                    app21.setVisibility(View.VISIBLE);
                                    break;

                                case 1:
                                    label_22.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_22);
                                    app22.setOnClickListener(openApp);
                                    app22.setVisibility(View.VISIBLE);
                                    break;

                                case 2:
                                    label_23.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_23);
                                    app23.setOnClickListener(openApp);
                                    app23.setVisibility(View.VISIBLE);
                                    break;

                                case 3:
                                    label_24.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_24);
                                    app24.setOnClickListener(openApp);
                                    app24.setVisibility(View.VISIBLE);
                                    break;
                            }

                            app2Index++;
                        }
                        break;

                    case 2:
                        // Same title rule as the first row, applied to row3.
                        String title_3 = (String) row.get(appUtils.getTitleKey());
                        ArrayList<UsefulApp> rowApp_3 = (ArrayList<UsefulApp>) row.get(appUtils.getAppsKey());

                        if (!TextUtils.isEmpty(title_3)) {
                            row3.setText(title_3);
                            row3.setVisibility(View.VISIBLE);
                        } else {
                            row3.setVisibility(View.GONE);
                        }

                        // Loop all app in third section
                        int app3Index = 0;
                        // Same column mapping as the first row, applied to the third row's cells.
                        while (app3Index < rowApp_3.size()) {
                            final UsefulApp app = rowApp_3.get(app3Index);

                            // Open App
                            View.OnClickListener openApp = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Same click behavior as the second row, including catching
                                    // only ActivityNotFoundException in the browser fallback.
                                    if (!ClickUtils.isFastClick(1000L)) {
                                        // Open App if existed
                                        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                                        if (launchIntent != null) {
                                            startActivity(launchIntent);
                                        } else {
                                            try {
                                                // Open Play Store in Apps
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + app.getPackageName())));
                                            } catch (android.content.ActivityNotFoundException anfe) {
                                                try {
                                                    // Open Play Store in Browser
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName())));
                                                } catch (android.content.ActivityNotFoundException e) {
                                                    // Show Error Message if fail
                                                    CommonUtilities.showErrorDialog(getActivity(), getResources().getString(R.string.txt_no_available_application),
                                                            false);
                                                }
                                            }
                                        }
                                    }
                                }
                            };

                            // Indices 0 to 3 fill cells 31 to 34; further apps in this row are not
                            // shown.
                            switch (app3Index) {
                                case 0:
                                    label_31.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_31);
                                    app31.setOnClickListener(openApp);
                                    app31.setVisibility(View.VISIBLE);
                                    break;

                                case 1:
                                    label_32.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_32);
                                    app32.setOnClickListener(openApp);
                                    app32.setVisibility(View.VISIBLE);
                                    break;

                                case 2:
                                    label_33.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_33);
                                    app33.setOnClickListener(openApp);
                                    app33.setVisibility(View.VISIBLE);
                                    break;

                                case 3:
                                    label_34.setText(app.getName());
                                    GlideApp.with(context).load(app.getIconUrl()).into(logo_34);
                                    app34.setOnClickListener(openApp);
                                    app34.setVisibility(View.VISIBLE);
                                    break;
                            }

                            app3Index++;
                        }
                        break;
                }

                // Increase index to loop next item
                index++;
            }
            // Added at child index 0 and then returned as this page's key object.
            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, and View keeps Object's equals, so this is an
            // identity check against the object returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null here and ignoring restoreState means the adapter keeps no state across
         * recreation; pages are always rebuilt from apps.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
