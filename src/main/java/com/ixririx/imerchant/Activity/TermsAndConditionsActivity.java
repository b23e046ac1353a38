/*
 * Shows terms and conditions text fetched from the server in a WebView. onCreate binds the views,
 * sets the listeners and starts a load, and swipe-to-refresh starts another. Each load checks the
 * network and runs a background task that sends the action "getTermsAndCondition" to
 * /rest/termsandconditions.php. The task stores the success flag and the data text in activity
 * fields, which onPostExecute reads on the main thread to render the page or show a failure toast.
 * Back, from either the button or the system, closes the activity without an exit animation.
 */
package com.ixririx.imerchant.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class TermsAndConditionsActivity extends AppCompatActivity
{
    public static final String logTag = TermsAndConditionsActivity.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView titleView;
    private WebView webView;
    private ImageButton backButton;
    
    /**
     * These three fields are written by the background task and read in onPostExecute; AsyncTask
     * runs onPostExecute after doInBackground, so the reads see the written values.
     */
    private HashMap<String, Object> response;
    private Boolean success;
    private String data;
    private String action = "getTermsAndCondition";
    private RequestParams requestParams = new RequestParams();


    @Override
    public void onBackPressed()
    {
        finish();
        // Passing 0 for both animations turns off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        bindViews();
        setListeners();
        loadTermsAndConditions();
    }

    private void loadTermsAndConditions()
    {
        // With no network, no task starts and the WebView keeps whatever it already shows.
        if (NetworkUtils.isNetworkAvailable(TermsAndConditionsActivity.this, true, false))
        {
            new getTermsAndConditionsTask().execute();
        }
    }

    private void setListeners()
    {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // loadTermsAndConditions only starts the task and returns at once, so the
                // indicator is turned off again before the data arrives.
                swipeRefreshLayout.setRefreshing(true);

                loadTermsAndConditions();

                swipeRefreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(swipeRefreshLayout);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }

    private void bindViews()
    {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_refresh);
        titleView = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.wv_about_us);
        backButton = (ImageButton) findViewById(R.id.ib_left);

        titleView.setText(getResources().getString(R.string.txt_terms_and_conditions));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }
    
    private class getTermsAndConditionsTask extends AsyncTask<Void, Void, Void>
    {
        WebService webService = new WebService(TermsAndConditionsActivity.this);
        /**
         * Copies the outer action at construction, so the request uses the value held when the
         * task was created.
         */
        private final String action = TermsAndConditionsActivity.this.action;

        @Override
        protected Void doInBackground(Void... voids)
        {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            response = webService.fetchEndpoint("/rest/termsandconditions.php", requestParams);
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
            // Runs on the main thread before doInBackground; onPostExecute dismisses the same
            // indicator.
            CommonUtilities.showLoading(TermsAndConditionsActivity.this);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismissed before rendering, so the indicator goes away even when the code below
            // throws.
            CommonUtilities.dismissLoading();
            try
            {
                if (success)
                {
                    // fromHtml decodes the escaped markup into text, which the WebView then
                    // renders as HTML. For example, "&lt;b&gt;Hi&lt;/b&gt;" becomes "<b>Hi</b>".
                    // It goes in base64, since the WebView reads other data as a URL, where "%"
                    // and "#" would garble or cut the page.
                    webView.loadData(Base64.encodeToString(String.valueOf(Html.fromHtml(data)).getBytes(StandardCharsets.UTF_8),
                            Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
                }
                else
                {
                    CommonUtilities.showToast(TermsAndConditionsActivity.this, getResources().getString(R.string.txt_fail_try_again));
                }
            }
            catch (Exception e)
            {
                // Any exception while rendering is only logged, and the WebView keeps its previous
                // content.
                Log.e(logTag, "exception", e);
            }
        }
    }
}
