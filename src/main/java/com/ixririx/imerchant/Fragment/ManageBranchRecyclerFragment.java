/*
 * Shows the signed-in user's branches as a searchable list, loaded from a web endpoint, where a
 * left swipe on a row asks to delete that branch. onCreate reads the session user and the caller
 * tag and registers a local broadcast receiver; onCreateView binds the views, wires the listeners
 * and starts the first load. Every load, whether first, pull-to-refresh, search, broadcast or
 * after a delete, runs a getBranchTask, which merges its rows into the shared branches list and
 * rebuilds the adapter. Both tasks write shared result fields in doInBackground and read them back
 * in onPostExecute on the main thread.
 */
package com.ixririx.imerchant.Fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Model.Branch;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SwipeToDeleteHelper;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ManageBranchRecyclerFragment extends Fragment {
    /**
     * Used as the log tag, as the back-stack entry name and as the "fragment_from" value handed to
     * the screens opened from here.
     */
    public static final String TAG = ManageBranchRecyclerFragment.class.getSimpleName();

    /**
     * Set in onCreate; the tasks copy its ids in their field initializers, so no task may be
     * created before onCreate has run.
     */
    private User user;

    private TextView titleView;
    private EditText searchEdit;
    private ImageButton addButton;
    private ConstraintLayout rootLayout;
    private RecyclerView branchList;
    private SwipeRefreshLayout refreshHasData;
    private SwipeRefreshLayout refreshNoData;

    /**
     * Each action name is sent twice, under both "sAction" and "action".
     */
    private String actionGetBranches = "getBranches";
    private String actionDeleteBranch = "deleteBranch";

    /**
     * Replaced with a fresh instance at the start of each task's doInBackground, so parameters
     * never carry over between requests.
     */
    private RequestParams requestParams = new RequestParams();

    /**
     * Written by whichever task ran last and read back in that task's onPostExecute.
     */
    private HashMap<String, Object> responseMap;
    private JSONArray dataArray;
    private Boolean branchesSuccess;
    private Boolean deleteSuccess;

    /**
     * Set by a search and cleared by resetSearch; passed to getBranchTask as showNoResults, which
     * also decides whether an empty result clears the list.
     */
    private boolean searchActive = false;
    private String searchText = "";

    private BranchAdapter branchAdapter;
    /**
     * This one list instance is handed to every new BranchAdapter, so changes made in
     * onPostExecute are what the adapter shows, and swipe positions index into it.
     */
    private ArrayList<Branch> branches = new ArrayList<>();

    /**
     * Static so that the static closeFragment can read it; the instance created most recently with
     * arguments sets the value.
     */
    private static String fromFragment;

    private BroadcastReceiver refreshReceiver;
    private SessionManager sessionManager;

    /**
     * Holds the dialog shown most recently; the button listeners dismiss through this field.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is attached by onCreate, so the session can be built here.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Updated only when arguments exist, so a fragment created without them keeps the
            // earlier static value.
            fromFragment = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }

        // Registered in onCreate and removed in onDestroy, so refresh broadcasts still arrive
        // while this fragment is hidden behind a screen it opened.
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_branch_recycler, container, false);

        // The views must be bound before setupListeners, which attaches to these fields.
        bindViews(rootView);
        setupListeners();

        // Each new view starts a full load with the progress dialog.
        loadBranches(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        // The receiver is registered in onCreate, so this guard only matters if that registration
        // was skipped.
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    private void setupListeners() {
        // Sets up CommonUtilities to hide the keyboard on touches in the root layout.
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000)) {
                    Fragment fragment = new BranchDetailsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("fragment_from", TAG);
                    // A null branch here, where the edit button passes the row's Branch, is how
                    // the details screen is opened for adding rather than editing.
                    bundle.putSerializable("branch", null);
                    fragment.setArguments(bundle);

                    // The details screen is added on top and this fragment is hidden instead of
                    // replaced, so its view, list and search state survive; the back-stack entry
                    // named TAG lets a pop reveal it again.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.frame_container, fragment);
                    transaction.hide(ManageBranchRecyclerFragment.this);
                    transaction.addToBackStack(TAG);
                    transaction.commit();
                }
            }
        });

        refreshHasData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off right after the asynchronous load starts, so it ends
                // before the data arrives; the progress dialog from loadBranches(true) covers the
                // wait instead.
                refreshHasData.setRefreshing(true);
                // Clearing the search first makes the refresh load the full list and replace the
                // rows even when the response is empty.
                resetSearch();
                loadBranches(true);
                refreshHasData.setRefreshing(false);

                ClickUtils.disableRefreshTemporarily(refreshHasData);
            }
        });

        refreshNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshNoData.setRefreshing(true);
                resetSearch();
                loadBranches(true);
                refreshNoData.setRefreshing(false);

                ClickUtils.disableRefreshTemporarily(refreshNoData);
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = searchEdit.getText().toString().trim();

                    if (TextUtils.isEmpty(searchText)) {
                        searchText = "";
                    }

                    // Set even for empty text, so an empty search still counts as a search: empty
                    // results keep the current rows and show the no-results dialog.
                    searchActive = true;

                    loadBranches(true);

                    CommonUtilities.hideKeyboard(getActivity(), v);
                    searchEdit.clearFocus();

                    return true;
                }

                return false;
            }
        });

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the right-hand compound drawable starts the search
                if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (searchEdit.getRight() - searchEdit.getCompoundDrawables()[2].getBounds().width())) {
                    // Runs the same steps as the keyboard search action above.
                    searchText = searchEdit.getText().toString().trim();

                    if (TextUtils.isEmpty(searchText)) {
                        searchText = "";
                    }

                    searchActive = true;

                    loadBranches(true);

                    CommonUtilities.hideKeyboard(getActivity(), v);
                    searchEdit.clearFocus();

                    return true;
                }

                // Returning false lets every other touch reach the EditText, so typing and cursor
                // placement still work.
                return false;
            }
        });
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive: " + intent.getAction());
                // Only the manage-branch refresh action triggers a reload; other actions matched
                // by the filter are logged and ignored.
                if (intent.getAction().equals("com.ixririx.imerchant.manage_branch.refresh")){

                    resetSearch();
                    // A broadcast reload clears the search and runs without the progress dialog.
                    loadBranches(false);
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, BroadcastUtils.createManageBranchFilter());
    }

    private void resetSearch() {
        searchText = "";
        searchActive = false;
        // Passing null empties the field.
        searchEdit.setText(null);
        searchEdit.clearFocus();
    }

    private void bindViews(View rootView) {
        // These three views are looked up in the activity's layout, not in rootView, so this
        // fragment reconfigures the shared toolbar: search and add button shown, title hidden.
        titleView = getActivity().findViewById(R.id.tv_title);
        searchEdit = getActivity().findViewById(R.id.edt_search);
        addButton = getActivity().findViewById(R.id.ib_right);
        rootLayout = rootView.findViewById(R.id.cl_root);
        refreshHasData = rootView.findViewById(R.id.srl_refresh_has_data);
        refreshNoData = rootView.findViewById(R.id.srl_refresh_no_data);
        branchList = rootView.findViewById(R.id.rv_branch);

        titleView.setText(getResources().getString(R.string.txt_manage_branches));
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setText(null);
        searchEdit.setHint(getResources().getString(R.string.txt_search_branch));
        searchEdit.clearFocus();
        // The title text is set above but then hidden, leaving the search field in its place.
        titleView.setVisibility(View.GONE);
        addButton.setBackgroundResource(R.drawable.ic_add_white);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * position is the swiped row's index in branches, used to redraw that row when the dialog
     * closes.
     */
    private void showDeleteDialog(String branchId, int position) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_buttons, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so only the two buttons close it, and both of them redraw the swiped
        // row.
        builder.setCancelable(false);
        builder.setView(dialogView);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        ImageView iconImage = dialogView.findViewById(R.id.iv_icon);
        TextView titleTextView = dialogView.findViewById(R.id.tv_title);
        TextView messageTextView = dialogView.findViewById(R.id.tv_msg);
        Button cancelBtn = dialogView.findViewById(R.id.btn_cancel);
        Button okBtn = dialogView.findViewById(R.id.btn_ok);

        try {
            titleTextView.setText(getResources().getString(R.string.app_name));
            messageTextView.setText(getResources().getString(R.string.txt_delete_branch_confirmation));
            cancelBtn.setText(getResources().getString(R.string.txt_cancel));
            okBtn.setText(getResources().getString(R.string.txt_delete));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        dialog = builder.create();
        // A transparent window background lets the inflated layout's own shape show as the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Redrawing the row brings it back from its swiped-away state; the row stays in
                // the list until the reload after a successful delete.
                branchAdapter.notifyItemChanged(position);

                // The delete request is started only after the dialog has closed.
                new deleteBranchTask(branchId).execute();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                branchAdapter.notifyItemChanged(position);
            }
        });
    }

    private void showMessageDialog(String message) {

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialogView);
        builder.setCancelable(false);

        LinearLayout rootLayout = dialogView.findViewById(R.id.layout_root);
        Button okBtn = dialogView.findViewById(R.id.btn_ok);
        TextView messageTextView = dialogView.findViewById(R.id.tv_msg);

        try {
            // A failure setting the message is logged and the dialog is still shown.
            messageTextView.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void loadBranches(boolean showProgress) {
        // When no network is available, no request is made and the list stays as it is.
        boolean isConnected = NetworkUtils.isNetworkAvailable(getActivity(), true, false);

        if (isConnected) {
            // While a search is active the current list is kept unless the new results have rows,
            // so an empty search result leaves the previous rows on screen. Without a search the
            // list is replaced, so an empty response ends with an empty list.
            new getBranchTask(showProgress, searchActive, searchText).execute();
        }
    }

    /**
     * Fetches branches for the user's store, filtered by the search text; the ids and action are
     * captured when the task is constructed on the main thread.
     */
    private class getBranchTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String action = actionGetBranches;
        /**
         * Both store ids are taken from user.getStoreId().
         */
        private final String storeId = user.getStoreId();
        private final String employeeStoreId = user.getStoreId();
        private final String userId = user.getUserId();
        private final String searchText;
        private final boolean showProgress;
        private final boolean showNoResults;
        private final ArrayList<Branch> loadedBranches = new ArrayList<>();
        /**
         * Starts true unless a search is active, and a non-empty response forces it true. For
         * example, a search returning 0 rows leaves it false, so the rows stay and the no-results
         * dialog opens; a refresh returning 0 rows clears the list and shows the no-data layout.
         */
        private boolean replaceBranches;

        getBranchTask(boolean showProgress, boolean showNoResults, String searchText) {
            this.searchText = searchText;
            this.showProgress = showProgress;
            this.showNoResults = showNoResults;
            this.replaceBranches = !showNoResults;
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();

            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("storeid", storeId);
            requestParams.addParam("iEmployeeStoreId", employeeStoreId);
            requestParams.addParam("userid", userId);
            requestParams.addParam("searchText", searchText);

            responseMap = webService.fetchEndpoint("/rest/manage_branches.php", requestParams);
            // Boolean.parseBoolean yields true only for the text "true" in any case; any other
            // value takes the failure branch.
            branchesSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (branchesSuccess) {
                try {
                    // The "data" value is parsed from its string form.
                    dataArray = new JSONArray(responseMap.get("data").toString());

                    // An empty array leaves replaceBranches as the constructor set it.
                    if (dataArray.length() > 0) {
                        replaceBranches = true;
                        for (int i=0; i<dataArray.length(); i++) {
                            // If one element fails to parse, the JSONException ends the loop and
                            // the rows parsed before it are kept, with replaceBranches already
                            // true.
                            Branch branch = new Branch(dataArray.getJSONObject(i));
                            loadedBranches.add(branch);
                        }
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
            // The progress dialog appears only when the caller asked for it.
            if (showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // dismissLoading is called on every completion, including when no dialog was shown.
            CommonUtilities.dismissLoading();
            // The branches fetched in the background join the adapter's list here, on the main
            // thread, so no layout pass or swipe sees the list change before the adapter is told.
            if (replaceBranches) {
                branches.clear();
            }
            branches.addAll(loadedBranches);

            // The list above is updated even when the fragment is no longer added; only the view
            // work is skipped.
            if (isAdded()) {
                try {
                    // Reads the shared result fields written by the task's background step.
                    if (branchesSuccess && dataArray.length() > 0) {
                        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                        branchList.setLayoutManager(manager);

                        // Each non-empty load builds a new adapter and swipe helper around the
                        // same branches list.
                        branchAdapter = new BranchAdapter(getActivity(), branches);
                        branchList.setAdapter(branchAdapter);

                        // Drag is disabled (0) and only left swipes are handled.
                        SwipeToDeleteHelper swipeHandler = new SwipeToDeleteHelper(0, ItemTouchHelper.LEFT, new SwipeToDeleteHelper.SwipeListener() {
                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                                // The swiped position indexes the shared list, which the adapter
                                // displays.
                                Branch branch = branches.get(position);

                                Log.d(TAG, "delete: " + branch.getBranchId() + ", " + branch.getStoreName());

                                showDeleteDialog(branch.getBranchId(), position);
                            }
                        });

                        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
                        itemTouchHelper.attachToRecyclerView(branchList);

                        branchAdapter.notifyDataSetChanged();

                        refreshNoData.setVisibility(View.GONE);
                        refreshHasData.setVisibility(View.VISIBLE);

                    } else {
                        // With a search active, an empty result only shows the no-results dialog
                        // and leaves the layouts alone; otherwise the no-data layout replaces the
                        // list.
                        if (showNoResults) {
                            CommonUtilities.showNoResultsDialog(getActivity(), searchText);
                        } else {
                            refreshHasData.setVisibility(View.GONE);
                            refreshNoData.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Sends a single branch id for deletion and, on success, reloads the list.
     */
    private class deleteBranchTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String action = actionDeleteBranch;
        private final String branchId;

        deleteBranchTask(String branchId) {
            this.branchId = branchId;
        }

        @Override
        protected Void doInBackground(Void... args) {
            requestParams = new RequestParams();

            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("branchid", branchId);

            responseMap = webService.fetchEndpoint("/rest/manage_branches.php", requestParams);
            // Success is parsed the same way as in getBranchTask, and false leads to the failure
            // toast.
            deleteSuccess = Boolean.parseBoolean(responseMap.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseMap));

            if (deleteSuccess) {
                try {
                    dataArray = new JSONArray(responseMap.get("data").toString());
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
            // Unlike the fetch, the delete always shows the progress dialog.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissLoading();

            if (isAdded()) {
                try {
                    if (deleteSuccess) {

                        // The reload keeps the search text, so a delete made while searching
                        // reloads the filtered list, and replaces the list even when nothing
                        // matches any more.
                        new getBranchTask(false, false, searchText).execute();
                        // The confirmation dialog opens while the reload is still running.
                        showMessageDialog(getResources().getString(R.string.txt_branch_successfully_deleted));

                    } else {
                        // On failure nothing was removed locally, so the row stays as it was.
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Pops the top back-stack entry; if this screen was opened from MainActivity, it also sends
     * the home set_toolbar local broadcast.
     */
    public static void closeFragment(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();

        // TextUtils.isEmpty is true for null, so an unset fromFragment skips the broadcast.
        if (!TextUtils.isEmpty(fromFragment) && fromFragment.equals(MainActivity.TAG)){
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
        }
    }

    /**
     * Shows one row per branch, with view and edit buttons that open other screens on top of this
     * fragment.
     */
    public class BranchAdapter extends RecyclerView.Adapter<BranchAdapter.ViewHolder> {
        private ArrayList<Branch> branches;

        BranchAdapter(Context context, ArrayList<Branch> branches) {
            // Keeps the caller's list reference, so it shows whatever the fragment adds to or
            // clears from that list.
            this.branches = branches;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout surface;
            private ImageButton viewButton, editButton;
            private TextView branchName;

            public ViewHolder(View itemView) {
                super(itemView);
                surface = itemView.findViewById(R.id.cl_surface);
                LinearLayout deleteBtn = itemView.findViewById(R.id.ll_delete);
                viewButton = itemView.findViewById(R.id.ib_view);
                editButton = itemView.findViewById(R.id.ib_edit);
                branchName = itemView.findViewById(R.id.tv_branch);
            }

            public ConstraintLayout getSurface() {
                return surface;
            }

        }

        @Override
        public void onViewRecycled(BranchAdapter.ViewHolder holder) {
            super.onViewRecycled(holder);
            Log.d(TAG, "recycled: " + holder.branchName.getText().toString());
            // Clearing the name matters because onBindViewHolder sets it only for valid names;
            // without this, a reused row could show the previous branch's name.
            holder.branchName.setText(null);
        }

        @Override
        public int getItemCount() {
            return branches.size();
        }

        @Override
        public BranchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_list_branch_recycler,
                    parent, false);
            return new BranchAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BranchAdapter.ViewHolder holder, int position) {

            final Branch branch = branches.get(position);

            // Names that are empty or the literal text "null" are not shown.
            if (!TextUtils.isEmpty(branch.getStoreName()) &&
                    !branch.getStoreName().equalsIgnoreCase("null")) {
                holder.branchName.setText(branch.getStoreName());
            }

            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastClick(1000)) {
                        Fragment fragment = new StoreDetailsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        // The store id comes from the user rather than the branch, and distance
                        // and rating are fixed at "0".
                        bundle.putString("store_id", user.getStoreId());
                        bundle.putString("branch_id", branch.getBranchId());
                        bundle.putString("distance", "0");
                        bundle.putString("rating", "0");
                        fragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(ManageBranchRecyclerFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                }
            });

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastClick(1000)) {
                        Fragment fragment = new BranchDetailsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        // The row's Branch is passed as a Serializable, so the details screen
                        // edits it instead of adding a new one.
                        bundle.putSerializable("branch", branch);
                        fragment.setArguments(bundle);

                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(ManageBranchRecyclerFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                }
            });
        }
    }
}
