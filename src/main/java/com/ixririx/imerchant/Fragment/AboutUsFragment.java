/*
 * Shows about-us text fetched from the server in a WebView, inside a fragment that sends a
 * hide-toolbar broadcast when it is created. onCreateView inflates and binds the views, sets the
 * listeners and starts a load, and swipe-to-refresh starts another. Each load checks the network
 * and runs a background task that sends the action "getAboutUs" to /rest/aboutus.php. The success
 * flag and data text land in fragment fields that onPostExecute reads to render the page or show a
 * toast. The back button calls goBackToHost, which pops the back stack and sends the matching
 * show-toolbar broadcast.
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

public class AboutUsFragment extends Fragment
{
    public static final String logTag = AboutUsFragment.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView titleView;
    private WebView webView;
    private ImageButton backButton;
    
    /**
     * Written by the background task and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String data;
    private String action = "getAboutUs";
    private RequestParams requestParams = new RequestParams();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get bundle
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            bundle.getString("fragment_from");
            Log.d(logTag, "bundle: " + bundle);
        }
        // Paired with the show-toolbar broadcast in goBackToHost, which runs when the back button
        // leaves this fragment.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        bindViews(view);
        setListeners();
        // The load starts on every view creation, so the text is fetched again whenever this view
        // is rebuilt, for example on return from the back stack.
        loadAboutUs();
        return view;
    }

    private void loadAboutUs()
    {
        // The host activity is used for the network check; with no network, no task starts and the
        // WebView is left as it is.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false))
        {
            new getAboutUsTask().execute();
        }
    }

    private void setListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                swipeRefreshLayout.setRefreshing(true);

                // loadAboutUs only starts the task and returns at once, so the indicator is turned
                // off again before the data arrives.
                loadAboutUs();

                swipeRefreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(swipeRefreshLayout);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goBackToHost(getActivity());
            }
        });
    }

    private void bindViews(View view)
    {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        webView = (WebView) view.findViewById(R.id.wv_about_us);
        backButton = (ImageButton) view.findViewById(R.id.ib_left);



        titleView.setText(getResources().getString(R.string.txt_about_us));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }
    
    private class getAboutUsTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Created together with the task on the main thread, from the activity the fragment is
         * attached to at that moment.
         */
        WebService webService = new WebService(getActivity());
        /**
         * Copies the outer action so the request uses the value held when the task was created.
         */
        private final String action = AboutUsFragment.this.action;

        @Override
        protected Void doInBackground(Void... voids)
        {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            response = webService.fetchEndpoint("/rest/aboutus.php", requestParams);
            // parseBoolean yields true only for the text "true" in any letter case; any other
            // success value counts as a failure.
            success = Boolean.parseBoolean(response.get("success").toString());
            
            Log.d("RESPONSE", String.valueOf(response));

            if (success)
            {
                try {
                    // A missing data entry throws NullPointerException, which is logged here and
                    // leaves data at its previous value.
                    data = response.get("data").toString();
                }catch (NullPointerException e){
                    Log.e(logTag, "exception", e);
                }

            }
            else
            {
                Log.e(logTag, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismissed before the isAdded check, so the indicator goes away even if the fragment
            // was detached while the request ran.
            CommonUtilities.dismissLoading();
            // The getResources and getContext calls below need an attached fragment, so a detached
            // one skips rendering and the toast altogether.
            if (isAdded())
            {
                try
                {
                    if (success)
                    {
                        Log.d(logTag, "about us: " + data);
                        // Removes the escaped font tag before decoding, so its colour never
                        // reaches the WebView. Only this exact colour string is matched. For
                        // example, "&lt;font color=&quot;#97BAF2&quot;&gt;Hi&lt;/font&gt;" becomes
                        // "Hi".
                        data = data.replace("&lt;font color=&quot;#97BAF2&quot;&gt;", "").replace("&lt;/font&gt;", "");
                        // Sent as base64, so a '#' or '%' in the text is not read as part of a URL.
                        webView.loadData(Base64.encodeToString(String.valueOf(Html.fromHtml(data)).getBytes(StandardCharsets.UTF_8),
                                Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                    }
                    else
                    {
                        CommonUtilities.showToast(getContext(), getResources().getString(R.string.txt_fail_try_again));
                    }
                }
                catch (Exception e)
                {
                    // Any exception while rendering is only logged, and the WebView keeps its
                    // previous content.
                    Log.e(logTag, "exception", e);
                }
            }
        }
    }

    /**
     * Static, so any code holding the host activity can leave this screen: it pops the top
     * back-stack entry, then sends the show-toolbar broadcast that undoes the hide sent in
     * onCreate.
     */
    public static void goBackToHost(FragmentActivity activity)
    {
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
