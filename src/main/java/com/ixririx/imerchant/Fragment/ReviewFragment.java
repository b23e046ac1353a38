/*
 * Shows one store's review page: an overall-rating summary with per-star bars, and a list of
 * single reviews in which a user whose store id matches the shown store can write or edit the
 * store's reply. onCreate reads the session user and the bundle's store id and name, and
 * onCreateView binds the views, attaches listeners and starts the first load. getStoreReviewTask
 * fetches reviews off the main thread into the shared storeReview field, and then bindStoreReview
 * pushes that into the summary and into a fresh ReviewAdapter. A reply sent from a row goes
 * through submitReply and addStoreReviewResponseTask. On success a dialog opens, and its close
 * button reloads the reviews so the new reply appears in the list.
 */
package com.ixririx.imerchant.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Model.StoreReview;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.Model.UserReview;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReviewFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Log tag used by every message this class writes, the adapter's included.
     */
    public static final String TAG = ReviewFragment.class.getSimpleName();

    /**
     * Holds the "fragment_from" argument, which onDestroy compares to decide whether to restore
     * the dark status bar. Being static, it is shared by all instances, and the latest onCreate
     * that has arguments overwrites it.
     */
    private static String fragmentFrom;

    private ConstraintLayout rootLayout, overallRateTitleLayout, overallRateContentLayout,
            noRatingLayout, statisticsLayout, reviewTitleLayout, reviewContentLayout;
    private LinearLayout fiveStarBarLayout;
    private ImageButton backButton;
    private SwipeRefreshLayout refreshLayout;
    private AppBarLayout appBarLayout;
    private TextView titleText, overallRateText, fiveStarCountText, fourStarCountText, threeStarCountText, twoStarCountText, oneStarCountText;
    private RecyclerView reviewRecycler;
    private ImageView overallRateHorizArrow, overallRateVertArrow, reviewHorizArrow, reviewVertArrow;
    private RatingBar overallRatingBar;
    private ProgressBar fiveStarProgress, fourStarProgress, threeStarProgress, twoStarProgress, oneStarProgress;

    private User user;
    private SessionManager sessionManager;
    /**
     * storeId and storeName start empty and are replaced from the arguments. storeId is sent with
     * each fetch and compared with the user's store id to decide reply rights, and storeName fills
     * the merchant-reply title.
     */
    private String responseError, storeId = "", storeName = "";
    /**
     * Written by both background tasks in doInBackground, each of which replaces it with the web
     * service's result map.
     */
    private HashMap<String, Object> responseData;
    private RequestParams requestParams = new RequestParams();

    /**
     * Set only by getStoreReviewTask, and only when the response's data array has at least one
     * element. An empty array leaves the previous value in place, and bindStoreReview then binds
     * that.
     */
    private StoreReview storeReview;
    private ReviewAdapter reviewAdapter;
    /**
     * Boxed flags written on the background thread in doInBackground and read on the main thread
     * in onPostExecute of the same task.
     */
    private Boolean getReviewsSuccess, replySuccess;
    /**
     * overallExpanded and reviewExpanded track the two sections' collapse state, and both start
     * expanded. hasReviews, set by bindStoreReview, tells the review toggle whether to hide the
     * recycler or the empty-content layout.
     */
    private boolean overallExpanded = true, reviewExpanded = true, hasReviews = false;
    private JSONArray reviewsJson;
    /**
     * Kept in a field so the OK button's listener, created after the dialog, can dismiss it.
     */
    private AlertDialog reviewDialog;

    /**
     * Values sent as "sAction" by getStoreReviewTask and addStoreReviewResponseTask respectively.
     */
    private String storeReviewAction = "getStoreReview", addReplyAction = "addStoreReviewResponse";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // The user may be null. Both tasks then send an empty token, and the adapter hides every
        // reply control.
        user = sessionManager.getUser(false);
        Bundle args = getArguments();

        // Without arguments, storeId and storeName stay "" and fragmentFrom keeps whatever an
        // earlier instance set.
        if (args != null) {
            fragmentFrom = args.getString("fragment_from");
            storeId = args.getString("store_id");
            storeName = args.getString("store_name");
            Log.d(TAG, "bundle: " + args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_review, container, false);

        // Order matters: bindViews fills the view fields that setupListeners and loadStoreReviews
        // read, and before it runs they are all null.
        bindViews(view);
        setupListeners();
        // true shows the blocking loading indicator for the first load.
        loadStoreReviews(true);

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();

        // fragmentFrom must be non-null here, so this fragment is expected to be created with a
        // "fragment_from" argument. When the caller was StoreDetailsFragment, the status bar goes
        // back to the dark color.
        if (fragmentFrom.equals(StoreDetailsFragment.TAG)) {
            CommonUtilities.setStatusBarColor(getActivity(), getResources().getColor(R.color.colorDarkStatusBar));
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "pause");
        super.onPause();

        // Paired with the add in onResume, so the offset listener is registered only while the
        // fragment is resumed and is never added twice.
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "resume");
        super.onResume();

        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded. Pull-to-refresh is enabled only
        // then, so a downward drag while the bar is partly collapsed is not taken as a refresh.
        if (verticalOffset == 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    private void setupListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popBackStack(getActivity());
            }
        });

        // Replaces the app bar's behavior with one whose drag callback refuses every drag, so the
        // bar cannot be dragged by touching it directly. It still responds to setExpanded. The
        // cast requires the bar's parent to be a CoordinatorLayout.
        if (appBarLayout.getLayoutParams() != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
            appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return false;
                }
            });
            layoutParams.setBehavior(appBarLayoutBehaviour);
        }

        overallRateTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the overall section. Expanded hides the content and swaps the vertical
                // arrow for the horizontal one, and the other branch undoes exactly that.
                if (overallExpanded) {
                    overallRateContentLayout.setVisibility(View.GONE);
                    overallRateVertArrow.setVisibility(View.GONE);
                    overallRateHorizArrow.setVisibility(View.VISIBLE);
                    overallExpanded = false;
                } else {
                    overallRateContentLayout.setVisibility(View.VISIBLE);
                    overallRateHorizArrow.setVisibility(View.GONE);
                    overallRateVertArrow.setVisibility(View.VISIBLE);
                    overallExpanded = true;
                }
            }
        });

        reviewTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reviewExpanded) {
                    // Which view is hidden depends on the latest load. With reviews the recycler
                    // goes; without them the empty-content layout goes.
                    if (hasReviews) {
                        reviewRecycler.setVisibility(View.GONE);
                    } else {
                        reviewContentLayout.setVisibility(View.GONE);
                    }

                    reviewVertArrow.setVisibility(View.GONE);
                    reviewHorizArrow.setVisibility(View.VISIBLE);
                    reviewExpanded = false;

                    // After collapsing the list, the app bar is expanded again with animation, so
                    // the header shows in full above the shortened content.
                    appBarLayout.setExpanded(true, true);
                } else {
                    if (hasReviews) {
                        reviewRecycler.setVisibility(View.VISIBLE);
                    } else {
                        reviewContentLayout.setVisibility(View.VISIBLE);
                    }
                    reviewHorizArrow.setVisibility(View.GONE);
                    reviewVertArrow.setVisibility(View.VISIBLE);
                    reviewExpanded = true;
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // setRefreshing(false) runs as soon as execute() returns, which is before the task
                // finishes. The swipe spinner therefore stops at once, and the loading indicator
                // from showLoading covers the wait.
                refreshLayout.setRefreshing(true);

                loadStoreReviews(true);

                refreshLayout.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshLayout);
            }
        });
    }

    /**
     * Binds the summary and then the list in two separate try blocks, so an exception while
     * binding the summary is logged and the list is still bound. Callers must ensure storeReview
     * is non-null.
     */
    private void bindStoreReview() {
        try {
            // The formatted overall rating "0.0" is treated as "no ratings yet". The statistics
            // are hidden and the no-rating layout is shown instead of bars of zero length.
            if (storeReview.getFormattedOverallRating().equalsIgnoreCase("0.0")) {
                statisticsLayout.setVisibility(View.GONE);
                noRatingLayout.setVisibility(View.VISIBLE);
            } else {
                noRatingLayout.setVisibility(View.GONE);
                statisticsLayout.setVisibility(View.VISIBLE);

                overallRateText.setText(storeReview.getFormattedOverallRating());
                // The formatted text is parsed back to a float for the star bar, so "4.3" becomes
                // 4.3f, and the bar shows the same value as the text.
                overallRatingBar.setRating(Float.parseFloat(storeReview.getFormattedOverallRating()));

                // Posted so it runs after layout, when getWidth() returns the row's measured width
                // instead of 0.
                fiveStarBarLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Bars share 60% of the row's width and scale linearly with their count
                        // over getMaxCount(). For example, a 500 px row gives maxWidth 300. With
                        // getMaxCount() 8, a count of 8 gets 300 px and a count of 2 gets 2*300/8
                        // = 75 px. Integer division truncates, so a count of 1 out of 7 gets 42
                        // px.
                        int maxWidth = (fiveStarBarLayout.getWidth() * 60) / 100;
                        int oneStarWidth = (storeReview.getOneStarCount() * maxWidth) / storeReview.getMaxCount();
                        int twoStarWidth = (storeReview.getTwoStarCount() * maxWidth) / storeReview.getMaxCount();
                        int threeStarWidth = (storeReview.getThreeStarCount() * maxWidth) / storeReview.getMaxCount();
                        int fourStarWidth = (storeReview.getFourStarCount() * maxWidth) / storeReview.getMaxCount();
                        int fiveStarWidth = (storeReview.getFiveStarCount() * maxWidth) / storeReview.getMaxCount();

                        // Each width is written into the existing layout params and then set back,
                        // so the bar is laid out again at its new width.
                        ViewGroup.LayoutParams oneStarParam = oneStarProgress.getLayoutParams();
                        oneStarParam.width = oneStarWidth;
                        oneStarProgress.setLayoutParams(oneStarParam);

                        ViewGroup.LayoutParams twoStarParam = twoStarProgress.getLayoutParams();
                        twoStarParam.width = twoStarWidth;
                        twoStarProgress.setLayoutParams(twoStarParam);

                        ViewGroup.LayoutParams threeStarParam = threeStarProgress.getLayoutParams();
                        threeStarParam.width = threeStarWidth;
                        threeStarProgress.setLayoutParams(threeStarParam);

                        ViewGroup.LayoutParams fourStarParam = fourStarProgress.getLayoutParams();
                        fourStarParam.width = fourStarWidth;
                        fourStarProgress.setLayoutParams(fourStarParam);

                        ViewGroup.LayoutParams fiveStarParam = fiveStarProgress.getLayoutParams();
                        fiveStarParam.width = fiveStarWidth;
                        fiveStarProgress.setLayoutParams(fiveStarParam);

                        // Max and progress are both set to the count, so each bar is drawn fully
                        // filled. Its visible length comes only from the width set above.
                        oneStarProgress.setMax(storeReview.getOneStarCount());
                        oneStarProgress.setProgress(storeReview.getOneStarCount());

                        twoStarProgress.setMax(storeReview.getTwoStarCount());
                        twoStarProgress.setProgress(storeReview.getTwoStarCount());

                        threeStarProgress.setMax(storeReview.getThreeStarCount());
                        threeStarProgress.setProgress(storeReview.getThreeStarCount());

                        fourStarProgress.setMax(storeReview.getFourStarCount());
                        fourStarProgress.setProgress(storeReview.getFourStarCount());

                        fiveStarProgress.setMax(storeReview.getFiveStarCount());
                        fiveStarProgress.setProgress(storeReview.getFiveStarCount());

                        // The numeric counts are shown beside the bars as plain integers.
                        oneStarCountText.setText(String.valueOf(storeReview.getOneStarCount()));
                        twoStarCountText.setText(String.valueOf(storeReview.getTwoStarCount()));
                        threeStarCountText.setText(String.valueOf(storeReview.getThreeStarCount()));
                        fourStarCountText.setText(String.valueOf(storeReview.getFourStarCount()));
                        fiveStarCountText.setText(String.valueOf(storeReview.getFiveStarCount()));
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        try {
            // An empty review list shows the empty-content layout and clears hasReviews. The
            // collapse toggle then acts on that layout.
            if (storeReview.getUserReviews().isEmpty()) {
                hasReviews = false;
                reviewRecycler.setVisibility(View.GONE);
                reviewContentLayout.setVisibility(View.VISIBLE);
            } else {
                // hasReviews follows the latest load, so the collapse toggle acts on the recycler
                // only while there are reviews.
                hasReviews = true;
                // Each load installs a new layout manager and a new adapter, replacing the
                // previous ones rather than updating them.
                LinearLayoutManager appLayoutManager = new LinearLayoutManager(getActivity());
                reviewRecycler.setLayoutManager(appLayoutManager);
                DividerItemDecoration itemDecorator = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
                // Only the first load adds the divider, so reloads do not stack more of them.
                if (reviewRecycler.getItemDecorationCount() == 0) {
                    reviewRecycler.addItemDecoration(itemDecorator);
                }
                // The adapter keeps a reference to storeReview's own list, not a copy.
                reviewAdapter = new ReviewAdapter(getContext(), storeReview.getUserReviews());
                reviewRecycler.setAdapter(reviewAdapter);
                reviewAdapter.notifyDataSetChanged();

                reviewContentLayout.setVisibility(View.GONE);
                reviewRecycler.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    /**
     * Resolves every view field from the inflated layout. It must run before any method that
     * touches those fields. It also sets the fixed title text and the back icon.
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.cl_root);
        overallRateTitleLayout = view.findViewById(R.id.cl_overall_rate_title);
        overallRateContentLayout = view.findViewById(R.id.cl_overall_rate_content);
        noRatingLayout = view.findViewById(R.id.cl_no_rating);
        statisticsLayout = view.findViewById(R.id.cl_statistics);
        reviewTitleLayout = view.findViewById(R.id.cl_review_title);
        reviewContentLayout = view.findViewById(R.id.cl_review_content);
        ConstraintLayout noReviewLayout = view.findViewById(R.id.cl_no_review);
        fiveStarBarLayout = view.findViewById(R.id.ll_five_star_progress);
        LinearLayout fourStarBarLayout = view.findViewById(R.id.ll_four_star_progress);
        LinearLayout threeStarBarLayout = view.findViewById(R.id.ll_three_star_progress);
        LinearLayout twoStarBarLayout = view.findViewById(R.id.ll_two_star_progress);
        LinearLayout oneStarBarLayout = view.findViewById(R.id.ll_one_star_progress);
        backButton = view.findViewById(R.id.ib_left);
        refreshLayout = view.findViewById(R.id.srl_refresh);
        appBarLayout = view.findViewById(R.id.appBarLayout);
        titleText = view.findViewById(R.id.tv_title);
        overallRateText = view.findViewById(R.id.tv_overall_rate);
        fiveStarCountText = view.findViewById(R.id.tv_five_star_count);
        fourStarCountText = view.findViewById(R.id.tv_four_star_count);
        threeStarCountText = view.findViewById(R.id.tv_three_star_count);
        twoStarCountText = view.findViewById(R.id.tv_two_star_count);
        oneStarCountText = view.findViewById(R.id.tv_one_star_count);
        reviewRecycler = view.findViewById(R.id.rv_review);
        overallRateHorizArrow = view.findViewById(R.id.iv_overall_rate_horiz);
        overallRateVertArrow = view.findViewById(R.id.iv_overall_rate_vert);
        reviewHorizArrow = view.findViewById(R.id.iv_review_horiz);
        reviewVertArrow = view.findViewById(R.id.iv_review_vert);
        overallRatingBar = view.findViewById(R.id.rb_overall_rate);
        fiveStarProgress = view.findViewById(R.id.pb_five_star);
        fourStarProgress = view.findViewById(R.id.pb_four_star);
        threeStarProgress = view.findViewById(R.id.pb_three_star);
        twoStarProgress = view.findViewById(R.id.pb_two_star);
        oneStarProgress = view.findViewById(R.id.pb_one_star);

        titleText.setText(getResources().getString(R.string.txt_review));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * Static and activity-based, so callers outside this fragment can use it as well. It pops the
     * top entry of the support fragment manager's back stack.
     */
    public static void popBackStack(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
    }

    private void loadStoreReviews(boolean showLoading) {
        // Nothing is fetched when NetworkUtils reports no network, so the current content stays on
        // screen.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            try {
                // Scrolls the list back to the top before the reload. A failure here is only
                // logged, so the fetch still starts.
                reviewRecycler.smoothScrollToPosition(0);
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            // A new task is created per call, because an AsyncTask instance can be executed only
            // once.
            new getStoreReviewTask(showLoading).execute();
        }
    }

    /**
     * Uses the same network gate as loadStoreReviews. Without network the reply is not sent and
     * the typed text stays in the field.
     */
    private void submitReply(String reply, String reviewId) {
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new addStoreReviewResponseTask(reply, reviewId).execute();
        }
    }

    /**
     * Builds a non-cancelable dialog from dialog_common, so only its button closes it. That button
     * dismisses the dialog and reloads the reviews, which is how a sent reply shows up in the
     * list.
     */
    private void showMessageDialog(String message) {
        View reviewDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(reviewDialogView);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = reviewDialogView.findViewById(R.id.layout_root);
        Button okButton = reviewDialogView.findViewById(R.id.btn_ok);
        TextView contentText = reviewDialogView.findViewById(R.id.tv_msg);

        try {
            contentText.setText(message);
            okButton.setText(getResources().getString(R.string.txt_close));
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        // getWindow() is called after create() because the dialog's window exists only from then
        // on. The transparent background leaves the inflated layout's own background as the only
        // visible frame.
        reviewDialog = dialogBuilder.create();
        reviewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reviewDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                reviewDialog.dismiss();

                loadStoreReviews(true);
            }
        });
    }

    /**
     * Fetches the store's reviews. The token and store id are captured on the main thread at
     * construction, and doInBackground sends them with the "getStoreReview" action. It leaves
     * getReviewsSuccess and, when data is present, storeReview for onPostExecute to bind.
     */
    private class getStoreReviewTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String token;
        private final String action = storeReviewAction;
        private final String storeId;
        private final boolean showLoading;

        getStoreReviewTask(boolean showLoading) {
            this.showLoading = showLoading;

            // Without a session user, the request goes out with an empty token.
            if (user != null) {
                this.token = user.getSessionToken();
            } else {
                this.token = "";
            }
            this.storeId = ReviewFragment.this.storeId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fresh RequestParams is made per run, and it replaces the fragment's field, which
            // the other task also writes.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("sToken", token);
            requestParams.addParam("iStoreId", storeId);

            responseData = webService.fetchWebService(requestParams);
            // The response map must hold "success" and "error" entries, or toString() on them
            // fails. Boolean.parseBoolean yields true only for "true" in any case, so "1" or "yes"
            // count as failure.
            getReviewsSuccess = Boolean.parseBoolean(responseData.get("success").toString());
            responseError = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (getReviewsSuccess) {
                try {
                    // "data" must be a JSON array in string form. Only its first object becomes
                    // the StoreReview; for "[{...},{...}]" the second object is ignored. A parse
                    // error is only logged, and onPostExecute still binds whatever storeReview
                    // holds.
                    reviewsJson = new JSONArray(responseData.get("data").toString());

                    if (reviewsJson.length() > 0) {
                        storeReview = new StoreReview(reviewsJson.getJSONObject(0));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            } else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showLoading) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Called whether or not showLoading displayed an indicator.
            CommonUtilities.dismissLoading();

            // Result handling is skipped once the fragment is detached, since getResources() and
            // the views need an attached fragment.
            if (isAdded()) {
                try {
                    if (getReviewsSuccess) {
                        bindStoreReview();
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Sends a store reply to one review. The same action serves both a new reply and an edit of an
     * existing one, because the only inputs are the review id and the text.
     */
    private class addStoreReviewResponseTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String token;
        private final String reviewId;
        private final String message;
        private final String action = addReplyAction;

        addStoreReviewResponseTask(String message, String reviewId) {
            // Like the fetch task, it falls back to an empty token when there is no session user.
            if (user != null) {
                this.token = user.getSessionToken();
            } else {
                this.token = "";
            }
            this.reviewId = reviewId;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("sToken", token);
            requestParams.addParam("iReviewId", reviewId);
            // The reply text goes through CommonUtilities.escapeJavaString before it is added as
            // "sMessage".
            requestParams.addParam("sMessage", CommonUtilities.escapeJavaString(message));

            responseData = webService.fetchWebService(requestParams);
            // The same rules as the fetch apply: only a "success" value of "true" in any case
            // counts as success, and the "success" and "error" entries must be present.
            replySuccess = Boolean.parseBoolean(responseData.get("success").toString());
            responseError = responseData.get("error").toString();

            Log.d("RESPONSE", String.valueOf(responseData));

            if (!replySuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the fetch, this task shows the loading indicator on every run.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            CommonUtilities.dismissLoading();

            if (isAdded()) {
                try {
                    // On success the dialog opens, and its button triggers the reload. On failure
                    // only a toast appears, and the row keeps the typed reply.
                    if (replySuccess) {
                        showMessageDialog(getResources().getString(R.string.txt_you_have_successfully_replied_to_the_review));
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Binds each UserReview to a single_review row. A row shows the name, photo, star row, review
     * text and dates, plus the store reply area. That area can be in one of three states: reply
     * link, input box, or shown reply with an edit icon.
     */
    private class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {
        private Context context;
        private ArrayList<UserReview> reviews;

        public ReviewAdapter(Context context, ArrayList<UserReview> reviews) {
            this.context = context;
            this.reviews = reviews;
        }

        @Override
        public int getItemCount() {
            // The list given to the constructor must be non-null. The row count tracks that list
            // directly.
            return reviews.size();
        }

        @Override
        public ReviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated against the parent for its layout params but not attached, as RecyclerView
            // attaches rows itself.
            View view = layoutInflater.inflate(R.layout.single_review, parent, false);

            return new ReviewAdapter.ViewHolder(view);
        }

        @Override
        public void onViewRecycled(final ReviewAdapter.ViewHolder holder) {
            super.onViewRecycled(holder);
            Log.d(TAG, "recycled: " + holder.nameText.getText().toString());

            holder.photoImage.setImageResource(R.drawable.ic_no_image_round);
            holder.fiveStarLayout.setVisibility(View.GONE);
            holder.fourStarLayout.setVisibility(View.GONE);
            holder.threeStarLayout.setVisibility(View.GONE);
            holder.twoStarLayout.setVisibility(View.GONE);
            holder.oneStarLayout.setVisibility(View.GONE);
            holder.replyInputLayout.setVisibility(View.GONE);
            holder.replyContentLayout.setVisibility(View.GONE);
            holder.replyText.setVisibility(View.GONE);
            holder.replyTitleText.setVisibility(View.GONE);
            holder.replyButton.setVisibility(View.GONE);
            holder.saveChangeButton.setVisibility(View.GONE);
            holder.nameText.setText(null);
            holder.reviewText.setText(null);
            holder.reviewDateText.setText(null);
            holder.replyContentText.setText(null);
            holder.replyDateText.setText(null);
            holder.replyEdit.setText(null);
            // The counter template's "[count]" is set to 0, matching the now-empty reply field.
            holder.replyCountText.setText(getResources().getString(R.string.txt_text_counter_150).replace("[count]", "0"));
        }

        @Override
        public void onBindViewHolder(final ReviewAdapter.ViewHolder holder, int position) {
            final UserReview review = reviews.get(position);

            // The hint template's "[coloredText]" is replaced by a string wrapped in a font tag.
            // Html.fromHtml turns that into styled text, so that part of the hint shows in the
            // given color.
            final String reviewHint = getResources().getString(R.string.txt_reply_review_hint)
                    .replace("[coloredText]", "<font color=\"#00baf2\">" + getResources()
                            .getString(R.string.txt_respond_to_the_review_here) + "</font>");

            // The counter is reset on each bind, since the holder may carry a count from an
            // earlier row.
            holder.replyCountText.setText(getResources().getString(R.string.txt_text_counter_150).replace("[count]", "0"));
            holder.replyEdit.setHint(Html.fromHtml(reviewHint));

            // The reply title fills "[merchant]" with storeName, or with the app name when
            // storeName is empty. For storeName "Cafe", it becomes the template with "Cafe" in
            // place of "[merchant]".
            if (!TextUtils.isEmpty(storeName)) {
                holder.replyTitleText.setText(getResources().getString(R.string.txt_merchant_reply).replace("[merchant]", storeName));
            } else {
                holder.replyTitleText.setText(getResources().getString(R.string.txt_merchant_reply).replace("[merchant]", getResources().getString(R.string.app_name)));
            }

            // Glide loads only a non-empty photo. Otherwise the image stays as it is, which after
            // recycling is the round no-image placeholder.
            if (!TextUtils.isEmpty(review.getPhoto())) {
                GlideApp.with(context)
                        .load(review.getPhoto())
                        .placeholder(R.drawable.ic_no_image_round)
                        .into(holder.photoImage);
            }

            try {
                // Exactly one star layout is shown for ratings 1 to 5. A rating of 4, for example,
                // shows only fourStarLayout. Any other value hides all five.
                switch (review.getRating()) {
                    case 1:
                        holder.oneStarLayout.setVisibility(View.VISIBLE);
                        holder.twoStarLayout.setVisibility(View.GONE);
                        holder.threeStarLayout.setVisibility(View.GONE);
                        holder.fourStarLayout.setVisibility(View.GONE);
                        holder.fiveStarLayout.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.oneStarLayout.setVisibility(View.GONE);
                        holder.twoStarLayout.setVisibility(View.VISIBLE);
                        holder.threeStarLayout.setVisibility(View.GONE);
                        holder.fourStarLayout.setVisibility(View.GONE);
                        holder.fiveStarLayout.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.oneStarLayout.setVisibility(View.GONE);
                        holder.twoStarLayout.setVisibility(View.GONE);
                        holder.threeStarLayout.setVisibility(View.VISIBLE);
                        holder.fourStarLayout.setVisibility(View.GONE);
                        holder.fiveStarLayout.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.oneStarLayout.setVisibility(View.GONE);
                        holder.twoStarLayout.setVisibility(View.GONE);
                        holder.threeStarLayout.setVisibility(View.GONE);
                        holder.fourStarLayout.setVisibility(View.VISIBLE);
                        holder.fiveStarLayout.setVisibility(View.GONE);
                        break;
                    case 5:
                        holder.oneStarLayout.setVisibility(View.GONE);
                        holder.twoStarLayout.setVisibility(View.GONE);
                        holder.threeStarLayout.setVisibility(View.GONE);
                        holder.fourStarLayout.setVisibility(View.GONE);
                        holder.fiveStarLayout.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.oneStarLayout.setVisibility(View.GONE);
                        holder.twoStarLayout.setVisibility(View.GONE);
                        holder.threeStarLayout.setVisibility(View.GONE);
                        holder.fourStarLayout.setVisibility(View.GONE);
                        holder.fiveStarLayout.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            // A name that is empty or the literal text "null" in any case shows as "-". The date
            // and review text below follow the same rule.
            if (!TextUtils.isEmpty(review.getName()) && !review.getName().equalsIgnoreCase("null")) {
                holder.nameText.setText(review.getName());
            } else {
                holder.nameText.setText("-");
            }

            if (!TextUtils.isEmpty(review.getFormattedLastUpdatedDate()) && !review.getFormattedLastUpdatedDate().equalsIgnoreCase("null")) {
                // An edited review puts its date into the "[date]" slot of the edited-on template.
                // An unedited one shows the bare date.
                if (review.isEdited()) {
                    holder.reviewDateText.setText(getResources().getString(R.string.txt_edited_on_date).replace("[date]", review.getFormattedLastUpdatedDate()));
                } else {
                    holder.reviewDateText.setText(review.getFormattedLastUpdatedDate());
                }
            } else {
                holder.reviewDateText.setText("-");
            }

            if (!TextUtils.isEmpty(review.getReview()) && !review.getReview().equalsIgnoreCase("null")) {
                holder.reviewText.setText(review.getReview());
            } else {
                holder.reviewText.setText("-");
            }

            // Returning true consumes the event, so an Enter key-down never reaches the field and
            // no line break is typed by key. All other keys return false and behave normally.
            holder.replyEdit.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    return (event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER);
                }
            });

            // A holder bound again drops the watcher of its earlier bind, so one watcher runs per edit.
            holder.replyEdit.removeTextChangedListener(holder.replyWatcher);
            // afterTextChanged deletes the last character whenever the field's layout shows more
            // than 10 lines. getLayout() is null before the first layout, so the check is skipped
            // then. onTextChanged hides the colored hint while there is text and restores it when
            // the field empties. It also writes the length into the counter, so typing "Thanks"
            // shows 6 in the "[count]" slot.
            holder.replyWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (null != holder.replyEdit.getLayout() && holder.replyEdit.getLayout().getLineCount() > 10) {
                        holder.replyEdit.getText().delete(holder.replyEdit.getText().length() - 1, holder.replyEdit.getText().length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() > 0) {
                        holder.replyEdit.setHint(null);
                    } else {
                        holder.replyEdit.setHint(Html.fromHtml(reviewHint));
                    }

                    holder.replyCountText.setText(getResources().getString(R.string.txt_text_counter_150).replace("[count]", String.valueOf(s.length())));
                }
            };
            holder.replyEdit.addTextChangedListener(holder.replyWatcher);

            // Tapping the row closes an open input. In new-reply mode (reply button shown), it
            // goes back to the reply link and hides the title. In edit mode (save button shown),
            // it shows the existing reply and the edit icon again. Either way the typed text stays
            // in the field and the keyboard is hidden.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.replyInputLayout.getVisibility() == View.VISIBLE) {
                        if (holder.replyButton.getVisibility() == View.VISIBLE) {
                            holder.replyTitleText.setVisibility(View.GONE);
                            holder.replyInputLayout.setVisibility(View.GONE);
                            holder.replyText.setVisibility(View.VISIBLE);
                        } else if (holder.saveChangeButton.getVisibility() == View.VISIBLE) {
                            holder.replyInputLayout.setVisibility(View.GONE);
                            holder.replyContentLayout.setVisibility(View.VISIBLE);
                            holder.editReplyIcon.setVisibility(View.VISIBLE);
                        }

                        CommonUtilities.hideKeyboard(getActivity(), holder.rootLayout);
                    }
                }
            });

            // A stored reply that is not empty and not the literal "null" is shown with its title.
            // Only a user whose store id equals this page's storeId, ignoring case, gets the edit
            // icon. user.getStoreId() must be non-null for that check.
            if (!TextUtils.isEmpty(review.getStoreReply()) && !review.getStoreReply().equalsIgnoreCase("null")) {
                holder.replyContentText.setText(review.getStoreReply());
                holder.replyText.setVisibility(View.GONE);
                holder.replyInputLayout.setVisibility(View.GONE);
                holder.replyTitleText.setVisibility(View.VISIBLE);
                holder.replyContentLayout.setVisibility(View.VISIBLE);

                if (user != null && user.getStoreId().equalsIgnoreCase(storeId)) {
                    holder.editReplyIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.editReplyIcon.setVisibility(View.GONE);
                }
            } else {
                holder.replyContentText.setText(null);
                holder.replyTitleText.setVisibility(View.GONE);
                holder.replyContentLayout.setVisibility(View.GONE);
                holder.replyInputLayout.setVisibility(View.GONE);

                if (user != null && user.getStoreId().equalsIgnoreCase(storeId)) {
                    holder.replyText.setVisibility(View.VISIBLE);
                } else {
                    holder.replyText.setVisibility(View.GONE);
                }
            }

            // The reply date follows the same empty or "null" rule as the review date, but a
            // missing date clears the text instead of showing "-".
            if (!TextUtils.isEmpty(review.getFormattedStoreLastUpdatedDate()) && !review.getFormattedStoreLastUpdatedDate().equalsIgnoreCase("null")) {
                if (review.isStoreReplyEdited()) {
                    holder.replyDateText.setText(getResources().getString(R.string.txt_edited_on_date).replace("[date]", review.getFormattedStoreLastUpdatedDate()));
                } else {
                    holder.replyDateText.setText(review.getFormattedStoreLastUpdatedDate());
                }
            } else {
                holder.replyDateText.setText(null);
            }

            // Opens an empty input in new-reply mode: the reply button is shown and the save
            // button hidden. The root-tap handler uses this difference to know which state to
            // return to.
            holder.replyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.replyText.setVisibility(View.GONE);
                    holder.replyContentLayout.setVisibility(View.GONE);
                    holder.replyTitleText.setVisibility(View.VISIBLE);
                    holder.replyInputLayout.setVisibility(View.VISIBLE);
                    holder.replyEdit.setText(null);
                    holder.replyButton.setVisibility(View.VISIBLE);
                    holder.saveChangeButton.setVisibility(View.GONE);
                }
            });

            // Opens the input pre-filled with the current reply in edit mode, with only the save
            // button shown.
            holder.editReplyIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.editReplyIcon.setVisibility(View.GONE);
                    holder.replyContentLayout.setVisibility(View.GONE);
                    holder.replyTitleText.setVisibility(View.VISIBLE);
                    holder.replyInputLayout.setVisibility(View.VISIBLE);
                    holder.replyEdit.setText(review.getStoreReply());
                    holder.replyButton.setVisibility(View.GONE);
                    holder.saveChangeButton.setVisibility(View.VISIBLE);
                }
            });

            // One listener serves both buttons, so a new reply and an edited reply are sent the
            // same way. Clicks that ClickUtils.isFastClick(1000L) flags are ignored. The text is
            // trimmed first, so an input of "   " becomes empty, gets an error on the field, and
            // is not sent.
            View.OnClickListener replyOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastClick(1000L)) {
                        holder.replyEdit.setError(null);
                        final String reply = holder.replyEdit.getText().toString().trim();
                        final String reviewId = review.getReviewId();

                        if (TextUtils.isEmpty(reply)) {
                            holder.replyEdit.setError(getResources().getString(R.string.txt_please_enter_reply));
                            holder.replyEdit.requestFocus();
                        } else {
                            submitReply(reply, reviewId);
                        }
                    }
                }
            };

            holder.replyButton.setOnClickListener(replyOnClickListener);
            holder.saveChangeButton.setOnClickListener(replyOnClickListener);
        }

        /**
         * Caches one row's views. replyWatcher holds the watcher that the latest bind added, so
         * the next bind of this holder can remove it before adding its own.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout rootLayout;
            private ImageView photoImage;
            private LinearLayout fiveStarLayout, fourStarLayout, threeStarLayout, twoStarLayout, oneStarLayout, replyInputLayout, replyContentLayout;
            private TextView nameText, reviewText, reviewDateText, replyText, replyTitleText, replyContentText, replyDateText, replyCountText;
            private EditText replyEdit;
            private TextWatcher replyWatcher;
            private ImageView editReplyIcon;
            private Button replyButton, saveChangeButton;

            public ViewHolder(View view) {
                super(view);

                rootLayout = view.findViewById(R.id.cl_root);
                photoImage = view.findViewById(R.id.iv_photo);
                fiveStarLayout = view.findViewById(R.id.ll_user_review_five_star);
                fourStarLayout = view.findViewById(R.id.ll_user_review_four_star);
                threeStarLayout = view.findViewById(R.id.ll_user_review_three_star);
                twoStarLayout = view.findViewById(R.id.ll_user_review_two_star);
                oneStarLayout = view.findViewById(R.id.ll_user_review_one_star);
                replyInputLayout = view.findViewById(R.id.ll_reply_input);
                replyContentLayout = view.findViewById(R.id.ll_reply_content);
                nameText = view.findViewById(R.id.tv_name);
                reviewText = view.findViewById(R.id.tv_review);
                reviewDateText = view.findViewById(R.id.tv_review_date);
                replyText = view.findViewById(R.id.tv_reply);
                replyTitleText = view.findViewById(R.id.tv_reply_title);
                replyContentText = view.findViewById(R.id.tv_reply_content);
                replyDateText = view.findViewById(R.id.tv_reply_date);
                replyCountText = view.findViewById(R.id.tv_reply_count);
                replyEdit = view.findViewById(R.id.edt_reply);
                editReplyIcon = view.findViewById(R.id.iv_edit_reply);
                replyButton = view.findViewById(R.id.btn_reply);
                saveChangeButton = view.findViewById(R.id.btn_save_change);
            }
        }
    }
}
