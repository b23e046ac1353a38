/*
 * Shows the signed-in user's profile, read from SessionManager, in a full-screen fragment that
 * hides the app toolbar when it is created. Text fields show "-" for empty or "null" values, and
 * the company rows appear only for company users. The edit button opens EditUserProfileFragment on
 * top of this fragment and hides this one without removing it. A local broadcast receiver lives
 * from onCreate to onDestroy and rebinds the data whenever a refresh action arrives. onCreate must
 * create the session manager before onCreateView binds data, and initViews must run before the
 * listeners and the binding touch the views.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.TranslationUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class ViewUserProfileFragment extends Fragment {

    /**
     * Holds the simple class name, used as the log tag and, through getLogTag, as the back-stack
     * entry name and the "fragment_from" value handed to the edit screen.
     */
    private static final String TAG = ViewUserProfileFragment.class.getSimpleName();

    static String getLogTag() {
        return TAG;
    }

    private ImageButton leftButton;
    private ImageButton rightButton;
    private TextView titleView;

    private TextView countryView;
    private CircleImageView profileImage;

    //general
    private TextView fullNameView;
    private TextView emailView;
    private TextView mobileNoView;

    //if company
    private TextView designationView;
    private TextView companyNameView;
    private LinearLayout designationLayout;
    private LinearLayout companyNameLayout;

    /**
     * Created in onCreate and unregistered in onDestroy; stays null if registration never ran,
     * which is why onDestroy checks it.
     */
    private BroadcastReceiver receiver;
    private User user;
    /**
     * Built from the application context, so the manager does not keep a reference to the hosting
     * Activity.
     */
    private SessionManager sessionManager;


    public ViewUserProfileFragment(){
        super();
    }

    /**
     * Fetches the user again on every call, so a refresh broadcast shows the latest saved data.
     * Each field shows "-" when its value is empty or is the text "null" in any case, so an email
     * of "NULL" displays "-". If no user is stored, every view keeps whatever it showed before.
     */
    private void bindUserData(){
        user = sessionManager.getUser(false);
        if(user != null){

            user.loadImage(profileImage);

            if(!TextUtils.isEmpty(user.getCountry())
                    && !user.getCountry().equalsIgnoreCase("null")){
                // The stored country value is passed through TranslationUtils with the Activity
                // context rather than shown raw.
                countryView.setText(TranslationUtils.translateCountry(getActivity(), user.getCountry()));
            } else {
                countryView.setText("-");
            }

            if(!TextUtils.isEmpty(user.getName())
                    && !user.getName().equalsIgnoreCase("null")){
                fullNameView.setText(user.getName());
            } else {
                fullNameView.setText("-");
            }

            if(!TextUtils.isEmpty(user.getEmail())
                    && !user.getEmail().equalsIgnoreCase("null")){
                emailView.setText(user.getEmail());
            } else {
                emailView.setText("-");
            }

            if(!TextUtils.isEmpty(user.getMobileNo())
                    && !user.getMobileNo().equalsIgnoreCase("null")){
                mobileNoView.setText(user.getMobileNo());
            } else {
                mobileNoView.setText("-");
            }

            // A user type of "company" in any letter case shows the designation and company rows.
            // Any other type, or an empty one, sets both rows to GONE so they take no space in the
            // layout.
            if(!TextUtils.isEmpty(user.getUserType())
                    && user.getUserType().equalsIgnoreCase("Company")){
                if(!TextUtils.isEmpty(user.getDesignation())
                        && !user.getDesignation().equalsIgnoreCase("null")){
                    designationView.setText(user.getDesignation());
                } else {
                    designationView.setText("-");
                }

                if(!TextUtils.isEmpty(user.getCompany())
                        && !user.getCompany().equalsIgnoreCase("null")){
                    companyNameView.setText(user.getCompany());
                } else {
                    companyNameView.setText("-");
                }

                designationLayout.setVisibility(View.VISIBLE);
                companyNameLayout.setVisibility(View.VISIBLE);
            } else {
                designationLayout.setVisibility(View.GONE);
                companyNameLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setClickListeners(){
        // Back arrow: pops the top back-stack entry and broadcasts that the toolbar should show
        // again.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack(getActivity());
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prevent double click
                if(!ClickUtils.isFastClick(1000L)) {
                    EditUserProfileFragment fragment = new EditUserProfileFragment();
                    Bundle bundle = new Bundle();
                    // The edit screen is told it was opened from this fragment through its tag.
                    bundle.putString("fragment_from", getLogTag());
                    fragment.setArguments(bundle);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // Uses add plus hide instead of replace, so this fragment keeps its views and
                    // receiver while the edit screen is on top. A refresh broadcast can therefore
                    // rebind the hidden profile before the user returns.
                    fragmentTransaction.add(R.id.frame_container, fragment);
                    fragmentTransaction.hide(ViewUserProfileFragment.this);
                    // Recording the transaction under this fragment's tag lets a back-stack pop
                    // remove the edit screen and unhide this fragment in one step.
                    fragmentTransaction.addToBackStack(getLogTag());
                    fragmentTransaction.commit();
                }
            }
        });
    }

    /**
     * Registers with LocalBroadcastManager, so only broadcasts sent inside this app process reach
     * the receiver, filtered by BroadcastUtils.createViewProfileFilter.
     */
    private void registerReceiver() {
        // Reload the profile when a refresh broadcast arrives
        receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getLogTag(), "receive: " + intent.getAction());
                // Only the refresh action triggers a rebind; any other action reaching the
                // receiver is just logged.
                if (intent.getAction().equals("com.ixririx.imerchant.view_profile.refresh")) {
                    bindUserData();
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, BroadcastUtils.createViewProfileFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            String fragmentFrom = bundle.getString("fragment_from");
            Log.d(TAG, "bundle: " + bundle);
        }

        // Hides the shared toolbar as soon as the fragment is created; popBackStack sends the
        // matching show broadcast.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());

        registerReceiver();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(R.layout.fragment_view_user_profile, container, false);
        // Order matters: views must be looked up before listeners are set on them and before data
        // is written into them.
        initViews(rootView);
        setClickListeners();
        bindUserData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "destroy");
        super.onDestroy();
        // Unregisters with the same LocalBroadcastManager instance used in registerReceiver, so
        // refresh broadcasts stop once the fragment is destroyed.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    private void initViews(View rootView){
        designationLayout = (LinearLayout) rootView.findViewById(R.id.ll_designation);
        companyNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_company_name);
        leftButton = (ImageButton) rootView.findViewById(R.id.ib_left);
        rightButton = (ImageButton) rootView.findViewById(R.id.ib_right);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);

        countryView = (TextView) rootView.findViewById(R.id.tv_country);
        fullNameView = (TextView) rootView.findViewById(R.id.tv_full_name);
        emailView = (TextView) rootView.findViewById(R.id.tv_email);
        designationView = (TextView) rootView.findViewById(R.id.tv_designation);
        companyNameView = (TextView) rootView.findViewById(R.id.tv_company_name);
        mobileNoView = (TextView) rootView.findViewById(R.id.tv_mobile_no);

        profileImage = (CircleImageView) rootView.findViewById(R.id.iv_profile);

        // Sets up the shared header for this screen: a title, a back arrow on the left and an edit
        // icon on the right, which is explicitly made visible here.
        titleView.setText(getResources().getString(R.string.txt_view_profile));
        leftButton.setBackgroundResource(R.drawable.ic_arrow_back);
        rightButton.setBackgroundResource(R.drawable.ic_edit_white);
        rightButton.setVisibility(View.VISIBLE);

    }

    /**
     * Static so any screen holding the Activity can leave the profile flow. It pops the most
     * recent back-stack transaction (the pop is queued and runs later) and broadcasts that the
     * toolbar should show again, undoing the hide sent in onCreate.
     */
    public static void popBackStack(FragmentActivity activity){
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
