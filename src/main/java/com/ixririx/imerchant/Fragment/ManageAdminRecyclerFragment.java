/*
 * Shows the signed-in user's admins and employees from "/rest/manage_admin.php" and lets the user
 * add one, open one, or swipe a row left to delete it after a confirmation dialog. onCreate reads
 * the session user and the caller's tag and registers a local refresh receiver. onCreateView binds
 * views, sets listeners and starts getEmployeesTask, whose onPostExecute refills the shared
 * employees list, builds a new adapter and attaches a new swipe helper. A swipe leads to
 * showDeleteDialog, then deleteEmployeeTask, which on success reloads the list quietly and shows a
 * message. The static backToHome pops the back stack and, when the caller was MainActivity, asks
 * home to reset its toolbar.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixririx.imerchant.Activity.MainActivity;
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

public class ManageAdminRecyclerFragment extends Fragment {

    /**
     * Besides logging, TAG is the "fragment_from" value and the back stack name for every fragment
     * this one opens.
     */
    public static final String TAG = ManageAdminRecyclerFragment.class.getSimpleName();
    /**
     * Static so that the static backToHome can read it without an instance; each instance created
     * with arguments overwrites it, and one created without arguments leaves the last value in
     * place.
     */
    private static String sourceFragment;
    /**
     * Both action names are sent twice, under "sAction" and under "action".
     */
    private String getUsersAction = "getUsers";
    private String deleteEmployeeAction = "deleteEmployee";

    private ConstraintLayout rootLayout;
    private SwipeRefreshLayout refreshLayoutWithData, refreshLayoutNoData;
    private RecyclerView employeeList;
    private EditText searchEdit;
    private TextView titleView;
    private ImageButton addButton;

    /**
     * Lives from onCreate to onDestroy, so it outlasts any single view of this fragment.
     */
    private BroadcastReceiver refreshReceiver;
    private User currentUser;
    private SessionManager sessionManager;

    private AlertDialog dialog;
    /**
     * Each task replaces these two fields from its own background thread.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> responseData;
    private EmployeeAdapter employeeAdapter;
    /**
     * Boxed flags written in doInBackground and read in onPostExecute; they are null until a task
     * of that kind has run.
     */
    private Boolean getEmployeesSuccess, deleteEmployeeSuccess;
    /**
     * This exact list object is handed to the adapter, so it is cleared and refilled in place,
     * only on the main thread.
     */
    private ArrayList<User> employees = new ArrayList<>();
    /**
     * Held so the previous helper can be detached before a new one is attached after the next
     * load.
     */
    private ItemTouchHelper touchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Read once per fragment; its id decides which row opens the profile, and its role is
        // copied into each holder.
        currentUser = sessionManager.getUser(false);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // Only set when arguments exist, otherwise the static value from an earlier instance
            // remains.
            sourceFragment = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }

        // Registered here rather than in onCreateView so that it pairs with the unregister in
        // onDestroy.
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_manage_admin_recycler, container, false);

        // bindViews must run first, because setupListeners and the load's onPostExecute use the
        // fields it fills.
        bindViews(myView);
        setupListeners();
        loadEmployees(true);

        return myView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        if(refreshReceiver != null) {
            // getActivity still returns the host here, since onDestroy runs before the fragment is
            // detached.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive: " + intent.getAction());
                // Only this action triggers a reload, without the loading overlay; any other
                // action the filter admits is just logged.
                if(intent.getAction().equals("com.ixririx.imerchant.manage_admin.refresh")) {
                    loadEmployees(false);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, BroadcastUtils.createManageAdminFilter());
    }

    private void setupListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When ClickUtils reports a repeat click within 1000 ms, the tap is dropped, so
                // one tap cannot open two screens.
                if (ClickUtils.isFastClick(1000L)) return;

                Fragment fragment = new EmployeeDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("fragment_from", TAG);
                // Passes a null employee, whereas a row tap passes the tapped user.
                bundle.putSerializable("employee", null);
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The new screen is added over this one, which is hidden rather than removed, so
                // its list stays; the back stack entry named TAG brings it back on back press.
                transaction.add(R.id.frame_container, fragment);
                transaction.hide(ManageAdminRecyclerFragment.this);
                transaction.addToBackStack(TAG);
                transaction.commit();
            }
        });

        refreshLayoutWithData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayoutWithData.setRefreshing(true);
                // The refresh spinner is turned off right after the task starts, before any reply;
                // the loading overlay from showProgress is what stays visible during the fetch.
                loadEmployees(true);
                refreshLayoutWithData.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshLayoutWithData);
            }
        });

        // There are two refresh layouts because onPostExecute shows exactly one of them, this one
        // when there is nothing to list.
        refreshLayoutNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayoutNoData.setRefreshing(true);
                loadEmployees(true);
                refreshLayoutNoData.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshLayoutNoData);
            }
        });
    }

    private void bindViews(View view) {
        // These three views come from the host activity's toolbar, not this fragment's layout, so
        // the changes below alter the shared toolbar.
        titleView = (TextView) getActivity().findViewById(R.id.tv_title);
        searchEdit = (EditText) getActivity().findViewById(R.id.edt_search);
        addButton = (ImageButton) getActivity().findViewById(R.id.ib_right);

        rootLayout = (ConstraintLayout) view.findViewById(R.id.cl_root);
        refreshLayoutWithData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_has_data);
        refreshLayoutNoData = (SwipeRefreshLayout) view.findViewById(R.id.srl_refresh_no_data);
        employeeList = (RecyclerView) view.findViewById(R.id.rv_employee);

        titleView.setText(getResources().getString(R.string.txt_manage_admin));

        // In this screen the toolbar shows a title instead of search, and its right button becomes
        // the add button.
        searchEdit.setVisibility(View.GONE);
        searchEdit.clearFocus();

        titleView.setVisibility(View.VISIBLE);
        addButton.setBackgroundResource(R.drawable.ic_add_white);
        addButton.setVisibility(View.VISIBLE);
    }

    /**
     * Binds User rows into the list; it keeps a reference to the list it is given, not a copy.
     */
    public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.ViewHolder> {
        private ArrayList<User> users;

        EmployeeAdapter(Context context, ArrayList<User> listUser) {
            this.users = listUser;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            // Fields are reset on recycle because onBindViewHolder only sets a field when the user
            // has a value; for example, a reused row whose new user has no image URL would
            // otherwise keep the previous user's picture.
            super.onViewRecycled(holder);

            Log.d(TAG, "recycled: " + holder.nameView.getText().toString());

            holder.avatarView.setImageResource(R.drawable.ic_no_image_round);
            holder.nameView.setText("-");
            holder.roleView.setText("-");
            holder.accessView.setText("-");
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.single_list_emploee_recycler, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            User user = users.get(position);

            // With an empty URL no load starts and the placeholder stays.
            if (!TextUtils.isEmpty(user.getImageUrl())) {
                ImageLoader.getInstance().displayImage(user.getImageUrl(), holder.avatarView);
            }

            // The literal text "null", in any case, is treated like a missing name and leaves the
            // placeholder.
            if (!TextUtils.isEmpty(user.getName()) && !user.getName().equalsIgnoreCase("null")) {
                holder.nameView.setText(user.getName());
            }

            // Both roles are kept on the holder and returned by its getters.
            holder.role = user.getRole();
            holder.currentRole = currentUser.getRole();

            // Matching ignores case; ADMIN and MANAGER both get full access text, EMPLOYEE gets
            // limited, and any other role leaves both texts as they were.
            if (!TextUtils.isEmpty(user.getRole()) && !user.getRole().equalsIgnoreCase("null")) {
                if (user.getRole().equalsIgnoreCase("ADMIN")) {
                    holder.roleView.setText(getResources().getString(R.string.txt_admin));
                    holder.accessView.setText(getResources().getString(R.string.txt_full_access_rights));
                } else if (user.getRole().equalsIgnoreCase("MANAGER")) {
                    holder.roleView.setText(getResources().getString(R.string.txt_manager));
                    holder.accessView.setText(getResources().getString(R.string.txt_full_access_rights));
                } else if (user.getRole().equalsIgnoreCase("EMPLOYEE")) {
                    holder.roleView.setText(getResources().getString(R.string.txt_employee));
                    holder.accessView.setText(getResources().getString(R.string.txt_limited_access_rights));
                }
            }

            // The listener is replaced on every bind and captures this position's user.
            holder.surfaceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickUtils.isFastClick(1000L)) return;

                    // The signed-in user opens their own profile; others open the employee details
                    if (currentUser.getUserId().equals(user.getUserId())) {
                        // The own profile screen gets only the caller tag, no employee.
                        Fragment fragment = new ViewUserProfileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(ManageAdminRecyclerFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    } else {
                        Fragment fragment = new EmployeeDetailsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fragment_from", TAG);
                        // The user travels as a Serializable, so User must be serializable for
                        // this to work.
                        bundle.putSerializable("employee", user);
                        fragment.setArguments(bundle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.frame_container, fragment);
                        transaction.hide(ManageAdminRecyclerFragment.this);
                        transaction.addToBackStack(TAG);
                        transaction.commit();
                    }
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ConstraintLayout surfaceLayout;
            private ImageView avatarView;
            private TextView nameView, roleView, accessView;
            private String currentRole, role;

            public ViewHolder(View v) {
                super(v);
                surfaceLayout = (ConstraintLayout) v.findViewById(R.id.cl_surface);
                LinearLayout deleteLayout =(LinearLayout) v.findViewById(R.id.ll_delete);
                avatarView = (ImageView) v.findViewById(R.id.iv_employee);
                nameView = (TextView) v.findViewById(R.id.tv_name);
                roleView = (TextView) v.findViewById(R.id.tv_role);
                accessView = (TextView) v.findViewById(R.id.tv_access);
            }

            public ConstraintLayout getSurfaceLayout() {
                return surfaceLayout;
            }

            public String getCurrentRole() {
                return currentRole;
            }

            public String getRole() {
                return role;
            }

        }
    }

    /**
     * The position is used only to redraw the swiped row back into place after either button; the
     * row disappears only when the reload after a deletion completes.
     */
    private void showDeleteDialog(String employeeId, int position) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_two_buttons, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so one of the two buttons must be pressed, which guarantees the row is
        // redrawn.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(layout);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        ImageView iconImg = (ImageView) layout.findViewById(R.id.iv_icon);
        TextView titleTxtView = (TextView) layout.findViewById(R.id.tv_title);
        TextView messageTxtView = (TextView) layout.findViewById(R.id.tv_msg);
        Button cancelBtn = (Button) layout.findViewById(R.id.btn_cancel);
        Button okBtn = (Button) layout.findViewById(R.id.btn_ok);

        try {
            // A failure while setting texts is logged and the dialog is still shown.
            titleTxtView.setText(getResources().getString(R.string.app_name));
            messageTxtView.setText(getResources().getString(R.string.txt_delete_admin_confirmation));
            cancelBtn.setText(getResources().getString(R.string.txt_cancel));
            okBtn.setText(getResources().getString(R.string.txt_delete));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        // The dialog is kept in a field shared with showMessageDialog, and the buttons dismiss
        // through that field.
        dialog = dialogBuilder.create();
        // A transparent window background lets the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss and restore the row first, then start the delete, which shows its own
                // loading overlay.
                dialog.dismiss();
                employeeAdapter.notifyItemChanged(position);
                new deleteEmployeeTask(employeeId).execute();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                employeeAdapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * A one-button notice; it is not cancelable, so only its OK button closes it.
     */
    private void showMessageDialog(String message) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(layout);
        dialogBuilder.setCancelable(false);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.layout_root);
        Button okBtn = (Button) layout.findViewById(R.id.btn_ok);
        TextView messageTxtView = (TextView) layout.findViewById(R.id.tv_msg);

        try {
            messageTxtView.setText(message);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = dialogBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Loads admins first, then employees, and puts them in place of the shared employees list
     * once the reply is in. Action and user id are captured when the task is built on the main
     * thread. Each array is parsed separately, so a bad "admin" array still lets "employees"
     * load, and a parse error midway keeps the users added before it.
     */
    private class getEmployeesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built on the main thread when the task is created, with the activity at that moment.
         */
        WebService webService = new WebService(getActivity());
        private final String action = getUsersAction;
        /**
         * currentUser must be non-null here, or constructing the task throws on the main thread.
         */
        private final String userId = currentUser.getUserId();
        private final boolean showProgress;
        /**
         * Background work fills this private list only; the shared list is touched in
         * onPostExecute.
         */
        private final ArrayList<User> loadedEmployees = new ArrayList<>();

        getEmployeesTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iUserId", userId);
            // The reply must contain "success"; Boolean.parseBoolean accepts only "true" in any
            // case, so "TRUE" succeeds while "1" or "yes" counts as failure.
            responseData = webService.fetchEndpoint("/rest/manage_admin.php", requestParams);
            getEmployeesSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if (getEmployeesSuccess) {
                try{
                    // The value's text is parsed again as JSON, so it works whether the map holds
                    // a JSONArray or a string with one.
                    JSONArray adminArray = new JSONArray(responseData.get("admin").toString());
                    for(int i = 0; i < adminArray.length(); i++){
                        // getJSONObject throws JSONException for an element that is not an object,
                        // which ends this array's loop.
                        User user = new User(adminArray.getJSONObject(i));
                        loadedEmployees.add(user);
                    }
                }catch (JSONException e){
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }

                try{
                    JSONArray employeeArray = new JSONArray(responseData.get("employees").toString());
                    for(int j = 0; j < employeeArray.length(); j++){
                        User employee = new User(employeeArray.getJSONObject(j));
                        loadedEmployees.add(employee);
                    }
                }catch (JSONException e){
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
            // When showProgress is false no overlay is shown, yet dismissLoading still runs in
            // onPostExecute.
            if (showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Dismissed before the isAdded check, so the overlay goes away even if the fragment
            // has left.
            CommonUtilities.dismissLoading();
            // The users fetched in the background replace the adapter's list here, on the main
            // thread, so no layout pass sees the list change before the adapter is told.
            employees.clear();
            // After a failed fetch loadedEmployees is empty, so the shared list ends empty.
            employees.addAll(loadedEmployees);

            // Views are only touched while the fragment is attached.
            if (isAdded()) {
                try {
                    // A successful reply with no users shows the no-data layout just like a
                    // failure.
                    if (getEmployeesSuccess && !employees.isEmpty()) {
                        // A new layout manager and adapter on each load put the list back at the
                        // top.
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        employeeList.setLayoutManager(linearLayoutManager);
                        // The adapter keeps the same list object as the employees field.
                        employeeAdapter = new EmployeeAdapter(getActivity(), employees);
                        employeeList.setAdapter(employeeAdapter);

                        SwipeToDeleteHelper.SwipeListener swipeListener = new SwipeToDeleteHelper.SwipeListener() {
                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                                // The swiped position indexes the shared list, which stays
                                // unchanged until the next load finishes.
                                User user = employees.get(position);

                                Log.d(TAG, "delete: " + user.getUserId() + ", " + user.getName());

                                // Nothing is removed here; the dialog decides whether the delete
                                // request is sent.
                                showDeleteDialog(user.getUserId(), position);
                            }
                        };

                        // Swipe is left only and dragging is off (0). A new helper is attached
                        // after every successful load, once the old one is detached.
                        if (touchHelper != null) {
                            touchHelper.attachToRecyclerView(null);
                        }
                        touchHelper = new ItemTouchHelper(new SwipeToDeleteHelper(0, ItemTouchHelper.LEFT, swipeListener));
                        touchHelper.attachToRecyclerView(employeeList);

                        employeeAdapter.notifyDataSetChanged();
                        // Exactly one of the two refresh layouts is visible after each branch.
                        refreshLayoutNoData.setVisibility(View.GONE);
                        refreshLayoutWithData.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayoutWithData.setVisibility(View.GONE);
                        refreshLayoutNoData.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // An exception here is logged and the layouts stay as they were.
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Sends one delete request for an employee id, and on success reloads the list without an
     * overlay and shows a confirmation; on failure it shows a toast.
     */
    private class deleteEmployeeTask extends AsyncTask<Void, Void, Void> {
        WebService webService = new WebService(getActivity());
        private final String action = deleteEmployeeAction;
        private final String employeeId;

        deleteEmployeeTask(String id) {
            this.employeeId = id;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Replaces the same shared request and response fields as the load task.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("iEmployeeId", employeeId);

            responseData = webService.fetchEndpoint("/rest/manage_admin.php", requestParams);
            // The same parse rule applies: only "true", in any case, counts as success.
            deleteEmployeeSuccess = Boolean.parseBoolean(responseData.get("success").toString());

            Log.d("RESPONSE", String.valueOf(responseData));

            if(!deleteEmployeeSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the load task, the overlay is always shown here.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            CommonUtilities.dismissLoading();

            if(isAdded()){
                try{
                    if(deleteEmployeeSuccess){
                        // The reload runs in the background, so the confirmation appears before
                        // the refreshed list does.
                        loadEmployees(false);
                        showMessageDialog(getResources().getString(R.string.txt_admin_successfully_deleted));
                    } else{
                        // The swiped row was already redrawn by the dialog, so only a toast is
                        // needed.
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
            }
        }
    }

    /**
     * Without a network nothing happens and the current list stays. The task replaces the list
     * when its reply is in, so the rows shown meanwhile stay as they are.
     */
    private void loadEmployees(boolean showProgress){
        if(NetworkUtils.isNetworkAvailable(getActivity(), true, false)){
            // showProgress only controls the loading overlay; the list is replaced in either case.
            new getEmployeesTask(showProgress).execute();
        }
    }

    /**
     * Static so it can be called with just an activity; it pops the top back stack entry, then
     * asks home to reset its toolbar only when the stored caller tag equals MainActivity.TAG.
     */
    public static void backToHome(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();

        // The emptiness check also covers a null tag, when no instance has received arguments.
        if(!TextUtils.isEmpty(sourceFragment) && sourceFragment.equals(MainActivity.TAG)){
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
        }
    }
}
