/*
 * Shows the user's favourite stores, parsed from a JSON array string that SettingsManager returns,
 * as store cards in a RecyclerView. The list sits in one of two swipe-to-refresh layouts: one
 * holds the filled list and the other the empty state. onCreate reads the caller tag from the
 * arguments and registers a local broadcast receiver; onCreateView binds the views and runs the
 * first load. Both swipe gestures and a refresh broadcast rerun that same load. Each row sets its
 * logo and rating bar on ConstraintLayout circle constraints, with sizes measured from the first
 * laid-out row and kept in fragment fields for later rows. Tapping a row opens
 * StoreDetailsFragment on top of this one through the back stack.
 */
package com.ixririx.imerchant.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Model.FavouriteStore;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.GlideApp;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FavouriteStoreFragment extends Fragment {
    public static final String TAG = FavouriteStoreFragment.class.getSimpleName();
    /**
     * Static so that restoreHomeToolbar can read it without an instance; it holds the
     * "fragment_from" argument of the most recently created instance that had arguments, and stays
     * null if none did.
     */
    private static String fragmentFrom;

    private BroadcastReceiver receiver;
    private SessionManager sessionManager;
    private SettingsManager settingsManager;

    private TextView titleView;
    private ImageButton rightButton;
    private EditText searchEditText;

    private SwipeRefreshLayout hasDataRefresh;
    private SwipeRefreshLayout noDataRefresh;
    private RecyclerView storeList;

    /**
     * Parsed favourite stores; it is only replaced when a new string parses, and stores is rebuilt
     * from it on each load.
     */
    JSONArray storesJson;
    /**
     * The adapter keeps this same list object, so loadStores clears and refills it before building
     * a new adapter.
     */
    ArrayList<FavouriteStore> stores = new ArrayList<>();
    private StoreAdapter adapter;

    /**
     * All stay 0 until the first row is laid out; each is set only while still 0, so the first
     * measured row fixes the sizes for every row after it.
     */
    private int bannerWidth = 0, bannerHeight = 0, logoWidth = 0, logoHeight = 0;
    /**
     * Angle in degrees for ConstraintLayout's circle constraint, which counts clockwise from the
     * top, so 229 puts the logo below and to the left of the cover photo's centre.
     */
    int logoAngle = 229;
    /**
     * 49 degrees in radians, used only by the margin formulas in onBindViewHolder.
     */
    double angleRadians = Math.toRadians(49);
    /**
     * infoOffset is half the logo height plus half the rating-bar height, so a 120 px logo and a
     * 40 px bar give (120 + 40) / 2 = 80.
     */
    int horizontalMargin = 0, verticalMargin = 0, infoOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers take the application context rather than the activity.
        sessionManager = new SessionManager(getActivity().getApplicationContext());
        sessionManager.getUser(false);

        settingsManager = new SettingsManager(getActivity().getApplicationContext());

        Bundle bundle = getArguments();
        if (bundle != null) {
            fragmentFrom = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }

        // The receiver is registered here and unregistered in onDestroy, so it spans the
        // fragment's whole life rather than only its view's.
        registerReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favourite_store, container, false);

        bindViews(view);
        // Listeners go on before loadStores so a swipe can rerun the load as soon as the view is
        // shown.
        setRefreshListeners();
        loadStores();

        return view;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();

        // Guards against a receiver that was never created.
        if (receiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void bindViews(View view) {
        // The title, right button and search field live in the host activity's toolbar, not in
        // this fragment's layout, so they are looked up on the activity.
        titleView = getActivity().findViewById(R.id.tv_title);
        rightButton = getActivity().findViewById(R.id.ib_right);
        searchEditText = getActivity().findViewById(R.id.edt_search);

        ConstraintLayout layout = view.findViewById(R.id.cl_root);
        hasDataRefresh = view.findViewById(R.id.srl_refresh_has_data);
        noDataRefresh = view.findViewById(R.id.srl_refresh_no_data);
        storeList = view.findViewById(R.id.rv_stores);

        titleView.setText(getResources().getString(R.string.txt_favourite));
        searchEditText.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the button keeps its space in the toolbar.
        rightButton.setVisibility(View.INVISIBLE);

        // Turns off nested scrolling for the list.
        storeList.setNestedScrollingEnabled(false);
        storeList.setDrawingCacheEnabled(true);
        storeList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
    }

    private void loadStores() {
        // Cleared first so a reload never appends to the previous load's rows.
        stores.clear();

        //Load Favourite Stores
        try {
            storesJson = new JSONArray(settingsManager.getFavouriteStores());
        } catch (JSONException e) {
            // An unparseable string shows the empty layout; the check below then decides again
            // from storesJson.
            Log.e(TAG, "exception", e);
            hasDataRefresh.setVisibility(View.GONE);
            noDataRefresh.setVisibility(View.VISIBLE);
        }

        // Null or an empty array both show the empty layout, e.g. a stored string of "[]" yields
        // length 0.
        if (storesJson == null || storesJson.length() == 0) {
            hasDataRefresh.setVisibility(View.GONE);
            noDataRefresh.setVisibility(View.VISIBLE);
        } else {
            // The list comes back in front of the empty layout that an earlier load showed.
            noDataRefresh.setVisibility(View.GONE);
            hasDataRefresh.setVisibility(View.VISIBLE);

            for (int i = 0; i < storesJson.length(); i++) {
                // Each entry is parsed on its own, so a bad entry is logged and skipped and the
                // list can end up shorter than the array.
                try {
                    FavouriteStore store = new FavouriteStore(storesJson.getJSONObject(i));
                    stores.add(store);
                } catch (JSONException e) {
                    Log.e(TAG, "exception", e);
                }
            }

            // A new layout manager and adapter are built on every load, so the RecyclerView starts
            // from a fresh adapter each time.
            LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
            storeList.setLayoutManager(llm);
            adapter = new StoreAdapter(getContext(), stores);
            storeList.setAdapter(adapter);

            adapter.notifyDataSetChanged();
        }
    }

    private void setRefreshListeners() {
        hasDataRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadStores runs synchronously, so the spinner is set and cleared within this one
                // callback.
                hasDataRefresh.setRefreshing(true);
                loadStores();
                hasDataRefresh.setRefreshing(false);

                // Passes the layout to ClickUtils.disableRefreshTemporarily after each refresh.
                ClickUtils.disableRefreshTemporarily(hasDataRefresh);
            }
        });

        // The empty layout needs its own listener because only one of the two refresh layouts is
        // visible at a time.
        noDataRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                noDataRefresh.setRefreshing(true);
                loadStores();
                noDataRefresh.setRefreshing(false);

                ClickUtils.disableRefreshTemporarily(noDataRefresh);
            }
        });
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive: " + intent.getAction());
                // A refresh broadcast reloads from SettingsManager; a show_toolbar broadcast is
                // passed on to the activity through CommonUtilities.
                if (intent.getAction().equals("com.ixririx.imerchant.favourite.refresh")) {
                    loadStores();
                } else if (intent.getAction().equalsIgnoreCase("com.ixririx.imerchant.favourite.show_toolbar")) {
                    CommonUtilities.sendShowToolbarBroadcast(getActivity());
                }
            }
        };
        // The receiver only gets actions that BroadcastUtils.createFavouriteFilter matches.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, BroadcastUtils.createFavouriteFilter());
    }

    /**
     * Pops the top back-stack entry, then asks the home screen to reset its toolbar only when this
     * fragment was opened from MainActivity.
     */
    public static void restoreHomeToolbar(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        if (!TextUtils.isEmpty(fragmentFrom) && fragmentFrom.equals(MainActivity.TAG))
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
    }

    /**
     * Binds FavouriteStore items to single_store rows; it reads the fragment's measured-size
     * fields and getResources, so it must stay an inner class.
     */
    private class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {

        private Context context;
        private ArrayList<FavouriteStore> stores;

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout parentLayout;
            private ImageView coverPhoto, logoImage, featuredImage;
            private RatingBar ratingBar;
            private TextView nameText, addressText, distanceText;

            /**
             * False until the first post-layout bind of this holder has finished, which makes
             * later binds use the fast path.
             */
            private boolean bound = false;

            public ViewHolder(View view) {
                super(view);

                parentLayout = view.findViewById(R.id.cl_parent);
                ConstraintLayout infoLayout = view.findViewById(R.id.cl_info);
                coverPhoto = view.findViewById(R.id.iv_cover_photo);
                logoImage = view.findViewById(R.id.iv_store_logo);
                featuredImage = view.findViewById(R.id.iv_featured);
                ratingBar = view.findViewById(R.id.rb_store);
                LinearLayout storeInfoLayout = view.findViewById(R.id.ll_store_info);
                LinearLayout otherInfoLayout = view.findViewById(R.id.ll_other_info);
                nameText = view.findViewById(R.id.tv_store_name);
                addressText = view.findViewById(R.id.tv_store_address);
                distanceText = view.findViewById(R.id.tv_distance);
            }
        }

        /**
         * Stores the list reference itself, so changes to the fragment's stores list show up here.
         */
        public StoreAdapter(Context context, ArrayList<FavouriteStore> stores) {
            this.context = context;
            this.stores = stores;
        }

        @Override
        public void onViewRecycled(FavouriteStoreFragment.StoreAdapter.ViewHolder holder) {
            super.onViewRecycled(holder);
            Log.d(TAG, "recycled: " + holder.nameText.getText().toString());

            // Resets the row to placeholders so a reused holder does not briefly show the previous
            // store's images, text, rating or featured mark.
            holder.coverPhoto.setImageBitmap(null);
            holder.logoImage.setImageResource(R.drawable.ic_store);

            holder.nameText.setText(null);
            holder.addressText.setText(null);
            holder.ratingBar.setRating(0.00F);
            holder.distanceText.setText(null);

            holder.featuredImage.setVisibility(View.GONE);
        }

        @Override
        public FavouriteStoreFragment.StoreAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View storeView = inflater.inflate(R.layout.single_store, parent, false);
            return new ViewHolder(storeView);
        }

        @Override
        public void onBindViewHolder(final FavouriteStoreFragment.StoreAdapter.ViewHolder holder, int position) {
            FavouriteStore store = stores.get(position);

            // Fast path: this holder has been laid out and the shared margins are known, so
            // constraints and images are applied at once without waiting for layout.
            if (holder.bound && horizontalMargin != 0 && verticalMargin != 0 && infoOffset != 0) {
                ConstraintSet set1 = new ConstraintSet();
                set1.clone(holder.parentLayout);
                set1.constrainCircle(holder.logoImage.getId(), holder.coverPhoto.getId(), horizontalMargin, logoAngle);
                set1.applyTo(holder.parentLayout);

                ConstraintSet set2 = new ConstraintSet();
                set2.clone(holder.parentLayout);
                // 180 degrees places the rating bar directly below the logo's centre, infoOffset
                // away.
                set2.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), infoOffset, 180);
                set2.applyTo(holder.parentLayout);

                GlideApp.with(context)
                        .load(store.getCoverPhoto())
                        .placeholder(R.drawable.storebannerbw)
                        .skipMemoryCache(true)
                        .override(bannerWidth, bannerHeight)
                        .into(holder.coverPhoto);

                GlideApp.with(context)
                        .load(store.getStoreLogo())
                        .placeholder(R.drawable.ic_store)
                        .skipMemoryCache(true)
                        .override(logoWidth, logoHeight)
                        .into(holder.logoImage);

                holder.bound = true;
            } else {
                // Sizes are only known after layout, so measure once the cover photo is laid out
                holder.coverPhoto.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a 300 px cover height, cos 49° is about 0.656, so 300 / 0.656 / 2
                        // gives about 228 px as the circle radius for the logo.
                        if (horizontalMargin == 0)
                            horizontalMargin = (int) ((holder.coverPhoto.getHeight() / Math.cos(angleRadians)) / 2);
                        // With the same 300 px height, tan 49° is about 1.150, so 300 × 1.150 / 2
                        // gives about 172 px; here it only has to be non-zero for later binds to
                        // take the fast path.
                        if (verticalMargin == 0)
                            verticalMargin = (int) ((holder.coverPhoto.getHeight() * Math.tan(angleRadians)) / 2);

                        ConstraintSet set1 = new ConstraintSet();
                        set1.clone(holder.parentLayout);
                        set1.constrainCircle(holder.logoImage.getId(), holder.coverPhoto.getId(), horizontalMargin, logoAngle);
                        set1.applyTo(holder.parentLayout);

                        // Measured after set1 is applied, once the logo and rating bar have sizes.
                        if (infoOffset == 0)
                            infoOffset = (holder.logoImage.getHeight() + holder.ratingBar.getHeight()) / 2;

                        ConstraintSet set2 = new ConstraintSet();
                        set2.clone(holder.parentLayout);
                        set2.constrainCircle(holder.ratingBar.getId(), holder.logoImage.getId(), infoOffset, 180);
                        set2.applyTo(holder.parentLayout);

                        // Shows the logo and rating bar once their circle positions are set.
                        holder.logoImage.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.VISIBLE);

                        Log.d(TAG, "\nstore: " + store.getStoreName());

                        // A 1000 × 300 px cover photo gives a 600 × 180 px banner decode size.
                        if (bannerWidth == 0)
                            bannerWidth = (int) (holder.coverPhoto.getWidth() * 0.6);
                        if (bannerHeight == 0)
                            bannerHeight = (int) (holder.coverPhoto.getHeight() * 0.6);
                        if (logoWidth == 0)
                            logoWidth = (int) (holder.logoImage.getWidth() * 0.6);
                        if (logoHeight == 0)
                            logoHeight = (int) (holder.logoImage.getHeight() * 0.6);

                        GlideApp.with(context)
                                .load(store.getCoverPhoto())
                                .placeholder(R.drawable.storebannerbw)
                                .skipMemoryCache(true)
                                .override(bannerWidth, bannerHeight)
                                .into(holder.coverPhoto);

                        GlideApp.with(context)
                                .load(store.getStoreLogo())
                                .placeholder(R.drawable.ic_store)
                                .skipMemoryCache(true)
                                .override(logoWidth, logoHeight)
                                .into(holder.logoImage);

                        holder.bound = true;
                    }
                });
            }

            // Text, featured mark, rating and click handling are set on every bind, whichever
            // branch ran above.
            holder.nameText.setText(store.getStoreName());
            holder.addressText.setText(store.getStoreAddress());
            // The string resource holds a "[distance]" placeholder that is replaced with the
            // store's distance text.
            holder.distanceText.setText(getResources().getString(R.string.txt_distance_km)
                    .replace("[distance]", store.getDistance()));

            if (store.isFeatured())
                holder.featuredImage.setVisibility(View.VISIBLE);
            else
                holder.featuredImage.setVisibility(View.GONE);

            try {
                // A null rating or one that is not a number throws; the exception is logged and
                // the bar keeps whatever rating it had.
                holder.ratingBar.setRating(Float.parseFloat(store.getRating()));
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
            }

            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens details only when ClickUtils.isFastClick(1000L) returns false.
                    if (!ClickUtils.isFastClick(1000L)) {
                        Fragment fragment = new StoreDetailsFragment();
                        Bundle bundle = new Bundle();
                        // Tags the caller as this fragment so StoreDetailsFragment knows where it
                        // came from.
                        bundle.putString("fragment_from", TAG);
                        bundle.putString("store_id", store.getStoreId());
                        bundle.putString("branch_id", store.getBranchId());
                        bundle.putString("distance", store.getDistance());
                        bundle.putString("rating", store.getRating());
                        fragment.setArguments(bundle);

                        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                        // Adds the details fragment and hides this one instead of replacing it, so
                        // this fragment's view and list survive and are shown again when the back
                        // stack pops.
                        trans.add(R.id.frame_container, fragment);
                        trans.hide(FavouriteStoreFragment.this);
                        trans.addToBackStack(TAG);
                        trans.commit();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it reflects the fragment's latest load.
            return stores.size();
        }
    }
}
