/*
 * Shows the terms and conditions fetched from the server in a web view, under a fixed title and a
 * back button. onCreateView binds the views, sets the listeners and calls loadTerms, which starts
 * getTermsAndConditionsTask only when NetworkUtils reports a connection; swipe-to-refresh calls
 * loadTerms again. The task posts sAction to the terms endpoint in the background and stores
 * success and content on the fragment, and onPostExecute then renders content or shows a failure
 * toast. onCreate hides the toolbar by broadcast and navigateBack pops the fragment and shows the
 * toolbar again.
 */
package com.ixririx.imerchant.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class TermsAndConditionFragment extends Fragment {

    public static final String TAG = TermsAndConditionFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView titleView;
    private WebView webView;
    private ImageButton backButton;
    /**
     * Raw "data" text from the last successful fetch, written by the task in the background and
     * read in onPostExecute on the main thread.
     */
    private String content;

    /**
     * Parsed "success" flag of the current fetch, set in doInBackground before onPostExecute
     * unboxes it.
     */
    private Boolean success;
    private HashMap<String, Object> response;
    private RequestParams requestParams = new RequestParams();

    /**
     * Value sent as sAction; each task copies it into its own final field when the task is
     * created.
     */
    private String action = "getTermsAndCondition";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }
        // Paired with the show broadcast in navigateBack, which undoes this hide when the user
        // leaves the screen.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_and_condition, container, false);

        bindViews(view);
        setListeners();
        loadTerms();

        return view;
    }

    private void loadTerms() {
        // With no network no task starts, so the web view keeps whatever it last showed, which is
        // blank on the first load.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            // Load Terms
            new getTermsAndConditionsTask().execute();
        }
    }

    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // execute() returns at once, so the spinner is cleared right after the task is
                // queued; the loading overlay from onPreExecute covers the fetch instead.
                swipeRefreshLayout.setRefreshing(true);
                loadTerms();
                swipeRefreshLayout.setRefreshing(false);

                ClickUtils.disableRefreshTemporarily(swipeRefreshLayout);
            }
        });

        // Left Button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateBack(getActivity());
            }
        });
    }

    private void bindViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        webView = (WebView) view.findViewById(R.id.wv_about_us);
        backButton = (ImageButton) view.findViewById(R.id.ib_left);

        // Bind Data
        titleView.setText(getResources().getString(R.string.txt_terms_and_conditions));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * Static so it needs only an activity: it pops the top back-stack entry, shows the toolbar
     * that onCreate hid and hides the keyboard.
     */
    public static void navigateBack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        // Show Toolbar
        CommonUtilities.sendShowToolbarBroadcast(activity);

        // Hide digital keyboard
        CommonUtilities.hideKeyboard(activity);
    }

    /**
     * Runs the fetch off the main thread; results reach onPostExecute through the outer fields
     * response, success and content, not through the Void result.
     */
    private class getTermsAndConditionsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built with the activity when the task is constructed, on the thread that creates the
         * task.
         */
        WebService webService = new WebService(getActivity());
        private final String action = TermsAndConditionFragment.this.action;

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh RequestParams for each run, so repeated refreshes never carry params left
            // over from earlier runs.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);

            // Request the details from URL
            response = webService.fetchEndpoint("/rest/termsandconditions.php", requestParams);
            // parseBoolean gives true only for "true" in any letter case, so "1", "yes" or any
            // other value counts as a failed fetch.
            success = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (success) {

                try {

                    // Only replaced on success; after a failed fetch content keeps its earlier
                    // value, but onPostExecute does not use it because success is false.
                    content = response.get("data").toString();

                } catch (NullPointerException ex) {
                    Log.e(TAG, "exception", ex);
                }

            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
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

            // Dismissed before the isAdded check, so the overlay is removed even when the user has
            // already left this screen.
            CommonUtilities.dismissLoading();

            // The fragment may be detached by the time the fetch ends, and getResources and the
            // web view are touched only while it is still added.
            if (isAdded()) {
                try {

                    if (success) {
                        // The server sends the markup entity-escaped (&lt;p&gt;), so the text of
                        // the Spanned result is the markup itself, which the web view renders.
                        CharSequence textFromHtml = Html.fromHtml(content);
                        // Sent as base64, so a '#' or '%' in the text is not read as part of a URL.
                        webView.loadData(Base64.encodeToString(String.valueOf(textFromHtml).getBytes(StandardCharsets.UTF_8),
                                Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                    } else {
                        CommonUtilities.showToast(getContext(), getResources().getString(R.string.txt_fail_try_again));
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
        }
    }
}
