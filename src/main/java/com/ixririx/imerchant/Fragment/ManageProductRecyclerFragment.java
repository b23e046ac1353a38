/*
 * Lists a store's products fetched from a web endpoint and lets the user search, refresh, add,
 * edit, view and swipe-to-delete them. onCreate reads the signed-in user and the arguments and
 * registers a local refresh receiver. onCreateView binds views, of which the search box, title and
 * add button belong to the activity's toolbar, wires listeners and starts the first load.
 * Refreshes, searches and the receiver go through loadProducts, which captures the current search
 * state into a getStoreProductTask. That task's onPostExecute refills the shared products list,
 * builds the adapter and swipe helper, and picks the data or no-data layout. A confirmed swipe
 * runs deleteProductTask, which on success starts a new listing task and shows a message.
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
import com.ixririx.imerchant.Model.Product;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.CustomWidget.CustomDialog.ProductDialog;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SwipeToDeleteHelper;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ManageProductRecyclerFragment extends Fragment {

    /**
     * Used as the log tag, as the back-stack entry name, and as the "fragment_from" value handed
     * to ProductDetailsFragment.
     */
    public static final String TAG = ManageProductRecyclerFragment.class.getSimpleName();

    private SessionManager sessionManager;
    private User currentUser;

    /**
     * Static, so one value is shared by every instance. onCreate writes it from the
     * "fragment_from" argument, and the static popBackStackAndResetToolbar reads it without an
     * instance. An instance created without that argument leaves the earlier value in place.
     */
    private static String fromFragment;

    private TextView titleView;
    private EditText searchEdit;
    private ImageButton addButton;
    private ConstraintLayout rootLayout;
    private SwipeRefreshLayout refreshWithData;
    private SwipeRefreshLayout refreshNoData;
    private RecyclerView productList;

    /**
     * Set by the two search handlers and cleared by resetSearch. loadProducts hands both values to
     * the listing task, where searchActive decides what an empty reply shows: the no-results
     * dialog when true, the no-data layout when false.
     */
    private boolean searchActive = false;
    private String searchText = "";

    /**
     * Sent as "sAction" to /rest/manage_products.php. The delete task sends its value under both
     * "sAction" and "action".
     */
    private String storeProductsAction = "getStoreProducts";
    private String deleteProductAction = "deleteProduct";

    /**
     * Both tasks replace requestParams and overwrite responseMap in doInBackground, so these hold
     * only the latest request and reply.
     */
    private RequestParams requestParams = new RequestParams();
    private HashMap<String, Object> responseMap;
    /**
     * Delete writes deleteSuccess and listing writes success, so a delete result never overwrites
     * the flag that the listing's onPostExecute reads.
     */
    private Boolean success, deleteSuccess;
    /**
     * Written only by the listing task; its onPostExecute reads the length to choose the data
     * layout.
     */
    private JSONArray productsJson;

    /**
     * The one list the adapter shows. Only the listing task's onPostExecute changes it, and
     * onSwiped looks products up in it by position.
     */
    private ArrayList<Product> products = new ArrayList<>();
    private ProductAdapter adapter;
    /**
     * Kept so the next successful load can detach it before attaching a new helper, leaving one
     * helper on the list.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps working while this
     * fragment is hidden behind the details screen.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Shared by both dialog methods; each button listener dismisses whatever dialog the field
     * holds when it is clicked.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        // Read once; each listing task takes its store and user ids from this object when the task
        // is constructed.
        currentUser = sessionManager.getUser(false);

        Bundle bundle = getArguments();
        if(bundle != null) {
            fromFragment = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }
        registerRefreshReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manage_product_recycler, container, false);

        bindViews(v);
        setupListeners();
        // Runs on every view creation and shows the loading dialog while the first list arrives.
        loadProducts(true);
        return v;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        if (refreshReceiver != null) {
            // Uses the same LocalBroadcastManager instance that registration used in onCreate.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        }
    }

    //set listeners for views
    private void setupListeners() {
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation runs only when ClickUtils.isFastClick(1000L) returns false;
                // otherwise the tap does nothing.
                if (!ClickUtils.isFastClick(1000L)) {
                    Fragment fragment = new ProductDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("fragment_from", TAG);
                    Product product = null;
                    // The add path puts a null product under the same key that the edit button
                    // fills with the bound product.
                    args.putSerializable("product", product);
                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Add plus hide, rather than replace, keeps this fragment with its list and
                    // receiver alive, and popping the TAG entry shows it again.
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.hide(ManageProductRecyclerFragment.this);
                    fragmentTransaction.addToBackStack(TAG);
                    fragmentTransaction.commit();
                }
            }
        });

        refreshWithData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWithData.setRefreshing(true);
                // The search is cleared first so the reply replaces the list with every product.
                resetSearch();
                loadProducts(true);
                // The listing task runs asynchronously, so the swipe spinner stops at once; the
                // loading dialog from loadProducts(true) covers the wait.
                refreshWithData.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshWithData);
            }
        });

        refreshNoData.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same flow as the data layout's refresh, used when the empty layout is showing.
                refreshNoData.setRefreshing(true);
                resetSearch();
                loadProducts(true);
                refreshNoData.setRefreshing(false);
                ClickUtils.disableRefreshTemporarily(refreshNoData);
            }
        });

        // Search
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; any other action returns false so
                // the default editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = searchEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(searchText)) {
                        searchText = "";
                    }
                    // Set even for empty text, so an empty search sends "" and an empty reply
                    // opens the no-results dialog rather than the no-data layout.
                    searchActive = true;
                    loadProducts(true);
                    CommonUtilities.hideKeyboard(getActivity(), v);
                    searchEdit.clearFocus();
                    return true;
                }
                return false;
            }
        });

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable. A release counts as a
                    // tap on it when rawX lies within its width of the box's right edge: with
                    // right 1000 and width 60, rawX 940 searches and 939 falls through.
                    if (event.getRawX() >= (searchEdit.getRight() - searchEdit.getCompoundDrawables()[2].getBounds().width())) {
                        searchText = searchEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(searchText)) {
                            searchText = "";
                        }
                        searchActive = true;
                        loadProducts(true);
                        CommonUtilities.hideKeyboard(getActivity(), view);
                        searchEdit.clearFocus();
                        return true;
                    }
                }
                // Returning false leaves the touch to the EditText itself, for cursor placement
                // and focus.
                return false;
            }
        });
    }

    private void registerRefreshReceiver() {
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive: " + intent.getAction());
                // Only this action reloads. The reload shows no loading dialog, and after
                // resetSearch it is a non-search load, so an empty reply switches to the no-data
                // layout.
                if(intent.getAction().equals("com.ixririx.imerchant.manage_product.refresh")) {
                    resetSearch();
                    loadProducts(false);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, BroadcastUtils.createManageProductFilter());
    }

    private void resetSearch() {
        // After this, loadProducts sends "" and treats the load as a non-search load.
        searchText = "";
        searchActive = false;
        searchEdit.setText(null);
        searchEdit.clearFocus();
    }

    //binding views
    private void bindViews(View v) {
        // These three views are looked up on the activity rather than in this fragment's view, so
        // each view creation rewrites their text, hint and visibility.
        titleView = getActivity().findViewById(R.id.tv_title);
        searchEdit = getActivity().findViewById(R.id.edt_search);
        addButton = getActivity().findViewById(R.id.ib_right);
        rootLayout = v.findViewById(R.id.cl_root);
        refreshWithData = v.findViewById(R.id.srl_refresh_has_data);
        refreshNoData = v.findViewById(R.id.srl_refresh_no_data);
        productList = v.findViewById(R.id.rv_product);

        titleView.setText(getResources().getString(R.string.txt_manage_products));
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.setText(null);
        searchEdit.setHint(getResources().getString(R.string.txt_search_product));
        searchEdit.clearFocus();
        // The title text is set and then hidden, leaving the search box and add button visible in
        // the toolbar.
        titleView.setVisibility(View.GONE);
        addButton.setBackgroundResource(R.drawable.ic_add_white);
        addButton.setVisibility(View.VISIBLE);
    }

    private void showDeleteConfirmDialog(final String productId, final int position) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialogLayout = inflater.inflate(R.layout.dialog_common_two_buttons, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back or an outside touch leaves it open; only the two buttons close
        // it, and both restore the row.
        builder.setCancelable(false);
        builder.setView(dialogLayout);

        LinearLayout rootLayout = dialogLayout.findViewById(R.id.layout_root);
        ImageView iconImage = dialogLayout.findViewById(R.id.iv_icon);
        TextView titleText = dialogLayout.findViewById(R.id.tv_title);
        TextView messageText = dialogLayout.findViewById(R.id.tv_msg);
        Button cancelButton = dialogLayout.findViewById(R.id.btn_cancel);
        Button okButton = dialogLayout.findViewById(R.id.btn_ok);

        // A failed string lookup is logged and the dialog still shows, with the layout's own texts
        // for anything not set.
        try {
            titleText.setText(getResources().getString(R.string.app_name));
            messageText.setText(getResources().getString(R.string.txt_delete_product_confirmation));
            cancelButton.setText(getResources().getString(R.string.txt_cancel));
            okButton.setText(getResources().getString(R.string.txt_delete));
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }

        dialog = builder.create();
        // A transparent window background lets only the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A swipe leaves the row moved out of place; notifying the change rebinds it so it
                // comes back before the delete runs.
                adapter.notifyItemChanged(position);
                // The id captured at swipe time is sent; on success the reload replaces the list,
                // removing the row.
                new deleteProductTask(productId).execute();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                adapter.notifyItemChanged(position);
            }
        });
    }

    //Dialog showing a single message with an OK button
    private void showMessageDialog(String msg) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dialog_layout = inflater.inflate(R.layout.dialog_common, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(dialog_layout);
        builder.setCancelable(false);

        LinearLayout rootLayout = dialog_layout.findViewById(R.id.layout_root);
        Button okButton = dialog_layout.findViewById(R.id.btn_ok);
        TextView message = dialog_layout.findViewById(R.id.tv_msg);

        try {
            // A failure here is logged and the dialog still opens.
            message.setText(msg);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
        }

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showProductDialog(Product product) {
        ProductDialog productDialog = new ProductDialog(getActivity());
        // Fills the dialog from the product's image, name, price and description before showing
        // it.
        productDialog.loadImage(product.getImage());
        productDialog.setName(product.getName());
        productDialog.setPrice(product.getPrice());
        productDialog.setDescription(product.getDescription());
        productDialog.show();
    }

    private void loadProducts(boolean showProgress) {
        // Without network, no task starts, and the list and search state stay as they are.
        if (!NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            return;
        }
        // searchActive becomes the task's showEmptyMessage, and both values are captured now, so
        // later edits to the search box don't change this request.
        new getStoreProductTask(showProgress, searchActive, searchText).execute();
    }

    public static void popBackStackAndResetToolbar(FragmentActivity activity) {
        // Pops the top back-stack entry of the activity's fragment manager.
        activity.getSupportFragmentManager().popBackStack();
        // Broadcasts only when the stored fromFragment equals MainActivity.TAG; a null or empty
        // value skips it. Because the field is static, the value comes from the most recent
        // instance created with the argument.
        if (!TextUtils.isEmpty(fromFragment) && fromFragment.equals(MainActivity.TAG)) {
            LocalBroadcastManager.getInstance(activity)
                    .sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
        }
    }

    //recyclerview product adapter
    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

        /**
         * The fragment's own products list, shared by reference.
         */
        private ArrayList<Product> products;

        //constructor recyclerview adapter
        ProductAdapter(Context context, ArrayList<Product> data) {
            // Keeps a reference to the fragment's list rather than a copy, so what onPostExecute
            // puts in that list is what the adapter shows.
            this.products = data;
        }

        /**
         * Caches the row's views and the image loader so each bind only sets values.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout surface;
            private ImageView productImage;
            private TextView nameText;
            private ImageButton viewButton;
            private ImageButton editButton;
            private ImageLoader imageLoader;

            public ViewHolder(View itemView) {
                super(itemView);
                surface = itemView.findViewById(R.id.cl_surface);
                LinearLayout deleteLayout = itemView.findViewById(R.id.ll_delete);
                productImage = itemView.findViewById(R.id.iv_product);
                nameText = itemView.findViewById(R.id.tv_product);
                viewButton = itemView.findViewById(R.id.ib_view);
                editButton = itemView.findViewById(R.id.ib_edit);
                // getInstance returns the library's shared loader, so every holder uses the same
                // one.
                imageLoader = ImageLoader.getInstance();
            }

            public ConstraintLayout getSurface(){
                return surface;
            }
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            // onBindViewHolder sets the image and name only when present, so this reset keeps a
            // reused row from showing the previous product's picture and name.
            Log.d(TAG, "recycled: " + holder.nameText.getText().toString());
            holder.productImage.setImageResource(R.drawable.ic_product_name);
            holder.nameText.setText("-");
        }

        //return size of products
        @Override
        public int getItemCount() {
            // Read from the shared list, which onPostExecute refills before calling
            // notifyDataSetChanged.
            return products.size();
        }

        //inflate the layout here (return viewholder)
        @Override
        public ProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.single_list_product_recycler, parent, false);
            return new ProductAdapter.ViewHolder(view);
        }

        //return the value to the view (onBindViewHolder)
        @Override
        public void onBindViewHolder(ProductAdapter.ViewHolder holder, int position) {
            // Final so the listeners below capture this row's product; they are reassigned on each
            // bind, so a reused holder's buttons act on the newly bound product.
            final Product product = products.get(position);

            if (!TextUtils.isEmpty(product.getImage())){
                // The loader fetches the image asynchronously into the view; an empty URL leaves
                // the placeholder.
                holder.imageLoader.displayImage(product.getImage(), holder.productImage);
            }
            // A name equal to the text "null" in any case counts as missing, so "-" or the
            // layout's text stays.
            if (!TextUtils.isEmpty(product.getName()) && !product.getName().equalsIgnoreCase("null")){
                holder.nameText.setText(product.getName());
            }

            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit and view use a 500 ms threshold, where the add button uses 1000 ms.
                    if (!ClickUtils.isFastClick(500L)) {
                        Fragment fragment = new ProductDetailsFragment();
                        Bundle args = new Bundle();
                        args.putString("fragment_from", TAG);
                        args.putSerializable("product", product);
                        fragment.setArguments(args);
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.frame_container, fragment);
                        fragmentTransaction.hide(ManageProductRecyclerFragment.this);
                        fragmentTransaction.addToBackStack(TAG);
                        fragmentTransaction.commit();
                    }
                }
            });

            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!ClickUtils.isFastClick(500L)) {
                        showProductDialog(product);
                    }
                }
            });
        }
    }

    //To delete products
    private class deleteProductTask extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task is constructed, on the thread that creates it, using the current
         * activity.
         */
        WebService webService = new WebService(getActivity());
        private final String action = deleteProductAction;
        private final String productId;

        deleteProductTask(String productId) {
            this.productId = productId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Build the request parameters
            requestParams = new RequestParams();
            // The delete action string goes under both the "sAction" and "action" keys.
            requestParams.addParam("sAction",action);
            requestParams.addParam("action",action);
            //send product id to URL because delete products
            requestParams.addParam("iProductId", productId);
            responseMap = webService.fetchEndpoint("/rest/manage_products.php", requestParams);
            // Boolean.parseBoolean gives true only for "true" in any case; a reply of "1" counts
            // as a failure.
            deleteSuccess = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            // A failure is only logged here; onPostExecute shows the toast.
            if (!deleteSuccess) {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Deletes always show the loading dialog, unlike listing loads, which do so only when
            // asked.
            CommonUtilities.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check, so the loading dialog closes even after the
            // fragment is detached; then the UI work is skipped.
            CommonUtilities.dismissLoading();
            if (!isAdded()) {
                return;
            }
            try {
                if (deleteSuccess) {
                    // If success, reload products. The reload keeps the search text but replaces
                    // the list even when nothing matches any more, as after deleting the only match.
                    new getStoreProductTask(false, false, searchText).execute();
                    // The message opens right after the reload starts, so it shows while the list
                    // is being fetched.
                    showMessageDialog(getResources().getString(R.string.txt_product_successfully_deleted));
                } else {
                    // On failure the list is left unchanged; the swiped row was already restored
                    // in the dialog.
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                }
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }
        }
    }

    //To get the list of products
    private class getStoreProductTask extends AsyncTask<Void, Void, Void> {

        WebService webService = new WebService(getActivity());
        private final String action = storeProductsAction;
        /**
         * Read on the creating thread at construction; the same store id is sent under "storeid"
         * and "iEmployeeStoreId".
         */
        private final String storeId = currentUser.getStoreId();
        private final String employeeStoreId = currentUser.getStoreId();
        private final String userId = currentUser.getUserId();
        /**
         * The captured search text, which is sent and also named in the no-results dialog.
         */
        private final String searchTextValue;
        private final boolean showProgress;
        private final boolean showEmptyMessage;
        /**
         * Filled in the background and copied into products only on the main thread.
         */
        private final ArrayList<Product> loadedProducts = new ArrayList<>();
        private boolean replaceProducts;

        getStoreProductTask(boolean showProgress, boolean showEmptyMessage, String searchText) {
            this.searchTextValue = searchText;
            this.showProgress = showProgress;
            this.showEmptyMessage = showEmptyMessage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Build the request parameters
            requestParams = new RequestParams();
            requestParams.addParam("sAction",action);
            requestParams.addParam("storeid",storeId);
            requestParams.addParam("iEmployeeStoreId",employeeStoreId);
            requestParams.addParam("userid",userId);
            requestParams.addParam("searchText", searchTextValue);
            responseMap = webService.fetchEndpoint("/rest/manage_products.php", requestParams);
            // Same parse rule as the delete task: only "true", in any case, counts as success.
            success = Boolean.parseBoolean(responseMap.get("success").toString());
            Log.d("RESPONSE", String.valueOf(responseMap));

            if (success) {
                try {
                    //get product data in json array
                    productsJson = new JSONArray(responseMap.get("data").toString());
                    // The list is replaced, in onPostExecute, only when the server returns at
                    // least one product. An empty result or a JSON error leaves products as it
                    // was, unless the load was no search: then onPostExecute empties it.
                    if (productsJson.length() > 0) {
                        replaceProducts = true;
                        for (int i = 0; i < productsJson.length(); i++) {
                            // If parsing throws partway through, replaceProducts is already true,
                            // so onPostExecute shows the products parsed before the error.
                            Product product = new Product(productsJson.getJSONObject(i));
                            loadedProducts.add(product);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                    Log.d(TAG, "Fail to catch json data. ");
                }
            }
            else {
                Log.e(TAG, "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Refresh-receiver loads and post-delete reloads pass false and run without the
            // dialog.
            if (showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Called whether or not the dialog was shown.
            CommonUtilities.dismissLoading();
            // The products fetched in the background replace the adapter's list here, on the main
            // thread, so no layout pass sees the list change before the adapter is told. A load
            // that is no search empties the list even when nothing comes back.
            if (replaceProducts || !showEmptyMessage) {
                products.clear();
                products.addAll(loadedProducts);
            }
            // The list was already updated above, even for a detached fragment; only the view work
            // stops here.
            if (!isAdded()) {
                return;
            }
            try {
                // The data layout is chosen only for a successful reply with at least one item;
                // failures, empty replies and unmatched searches go to the else branch.
                if (success && productsJson.length() > 0) {
                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    productList.setLayoutManager(layoutManager);
                    // The adapter holds the shared products list itself, which was refilled above.
                    adapter = new ProductAdapter(getActivity(), products);
                    productList.setAdapter(adapter);

                    //swipe to delete item
                    SwipeToDeleteHelper swipeHelper = new SwipeToDeleteHelper(0, ItemTouchHelper.LEFT, new SwipeToDeleteHelper.SwipeListener() {
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                            // The position from the swipe indexes the shared list; its id and the
                            // position go to the confirmation dialog.
                            final Product product = products.get(position);
                            Log.d(TAG, "delete: " + product.getProductId() + ", " + product.getName());
                            showDeleteConfirmDialog(product.getProductId(), position);
                        }
                    });
                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    itemTouchHelper = new ItemTouchHelper(swipeHelper);
                    itemTouchHelper.attachToRecyclerView(productList);
                    // A new adapter and swipe helper are made on every successful load, the old
                    // helper detached first, and they use the list filled above.
                    adapter.notifyDataSetChanged();
                    refreshNoData.setVisibility(View.GONE);
                    refreshWithData.setVisibility(View.VISIBLE);
                }
                else {
                    // A search with no match opens a dialog naming the search text and leaves the
                    // layouts as they are; a non-search load switches to the no-data layout.
                    if (showEmptyMessage) {
                        CommonUtilities.showNoResultsDialog(getActivity(), searchTextValue);
                    } else {
                        refreshWithData.setVisibility(View.GONE);
                        refreshNoData.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // An exception while setting up the list is logged and the current layout stays.
                Log.e(TAG, "exception", e);
            }
        }
    }
}
