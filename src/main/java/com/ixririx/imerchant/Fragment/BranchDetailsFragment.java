/*
 * Shows a form for adding or editing a merchant branch: name, contact details, an optional mall
 * with unit number, an address with a map location, and up to five business-hour rows. It can also
 * publish or unpublish the branch through the web service. On view creation getMallTask loads the
 * mall list; for an existing branch it then starts getBusinessHourTask, which fills the form, and
 * it attaches the map fragment. Save and publish both go through saveBranch, which validates the
 * fields in order and starts updateStoreTask; a publish saves first and then chains
 * publishStoreTask. The AsyncTasks share the response, requestParams and dataArray fields plus one
 * success flag each, writing them in doInBackground and reading them in onPostExecute.
 */
package com.ixririx.imerchant.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.ixririx.imerchant.Model.Branch;
import com.ixririx.imerchant.Model.BusinessHour;
import com.ixririx.imerchant.Model.StoreInformation;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.DateUtils;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SearchableSpinner.SearchableSpinner;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchDetailsFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Tag for every Log call in this class except the raw response dumps, which log under
     * "RESPONSE".
     */
    public static final String logTag = BranchDetailsFragment.class.getSimpleName();

    /**
     * Fallback location: the marker shown when nothing has been chosen, and the lat/lon that
     * updateStoreTask sends when selectedLatLng is still null.
     */
    private static final LatLng defaultLatLng = new LatLng(3.053396, 101.638271);

    /**
     * Created in onCreate; its user supplies the userid that updateStoreTask sends with every
     * save.
     */
    private SessionManager sessionManager;

    /**
     * All view fields are filled by bindViews, which has to run before updatePublishButtons and
     * setupListeners because both dereference them.
     */
    private LinearLayout rootLayout, mallLayout, unitNoLayout, locationLayout, businessHourLayout, selectDaysLayout;
    private ScrollView contentScrollView;
    private TextView titleView, mallNotListedView, locationView, addHourView;
    private ImageButton backButton;
    private EditText branchNameEdit, emailEdit, phoneEdit, descriptionEdit, unitNoEdit, addressEdit, mallEdit, selectDaysEdit, fromHourEdit, toHourEdit;
    private CheckBox insideMallCheckBox;
    private SearchableSpinner mallSpinner;
    private Button saveButton, publishButton, unpublishButton;

    /**
     * Created only in getMallTask.onPostExecute, so the map is attached only after the mall
     * request has returned.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady. updateMapLocation returns early while it is null, and onMapReady
     * calls it again, so a location picked before the map loaded still gets its marker.
     */
    private GoogleMap googleMap;
    /**
     * Kept in fields so the dialogs' own button listeners can dismiss them. Each show method
     * replaces the reference with the dialog it just created.
     */
    private AlertDialog promptDialog, messageDialog, dayDialog;

    /**
     * Filled by a spinner selection or by populateBranchFields. saveBranch refuses an inside-mall
     * save unless both are non-empty, and it sends the id rather than the text shown in mallEdit.
     */
    private String selectedMallName, selectedMallId;
    /**
     * Mirrors the inside-mall checkbox and is written only by its listener. setChecked fires that
     * listener only when the state actually changes.
     */
    private boolean insideMall = false;
    /**
     * mallSelectionCount counts onItemSelected calls so the first, programmatic one can be
     * ignored. businessHourCount counts hour rows on screen: it starts at 1 for the row built into
     * the layout and is capped at 5 by the add link.
     */
    private int mallSelectionCount = 0, businessHourCount = 1;

    /**
     * Scratch lists that each updateStoreTask constructor replaces with fresh lists before it
     * builds the JSON parameters.
     */
    private List<List<String>> dayLists = new ArrayList<>();
    private List<String> fromHourList = new ArrayList<>(), toHourList = new ArrayList<>();

    /**
     * Action names sent as both sAction and action by the task that reads each one.
     */
    private String businessHourAction = "getBranchHours";
    private String mallAction = "getMall";
    private String suggestMallAction = "suggestMall";

    /**
     * Shared by all the tasks. Each doInBackground replaces requestParams and response, and its
     * onPostExecute reads the success flag it set. Tasks are chained from onPostExecute so that
     * their uses do not overlap.
     */
    private HashMap<String, Object> response;
    private JSONArray dataArray;
    private RequestParams requestParams = new RequestParams();
    /**
     * Boxed flags parsed from the response's "success" value; each is null until its task's
     * doInBackground has run.
     */
    private Boolean businessHourSuccess, mallSuccess, branchSaveSuccess, publishSuccess;
    /**
     * Holds only stores with a real name, in response order. A spinner position is used directly
     * as an index into this list.
     */
    private ArrayList<StoreInformation> storeList;
    /**
     * One model per hour row on screen. Entry 0 is bound to the fields built into the layout;
     * later entries belong to rows inflated by addBusinessHourView.
     */
    private ArrayList<BusinessHour> businessHours;
    /**
     * Set by a mall selection, a place pick or populateBranchFields. Null means the default
     * location is used for both the marker and the saved coordinates.
     */
    private LatLng selectedLatLng;
    /**
     * Null while adding a new branch. It is created in doInBackground when a new branch is
     * published, with the id returned by the server.
     */
    private Branch branch;
    private User user;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled autocomplete leaves the location text, address and marker untouched.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // 103: place autocomplete request started from the location row
        if (requestCode == 103) {
            // Any result code other than OK or the autocomplete error code is ignored.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    onPlaceSelected(Autocomplete.getPlaceFromIntent(data));
                    break;
                case AutocompleteActivity.RESULT_ERROR:
                    onPlaceSelectionFailed(Autocomplete.getStatusFromIntent(data));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionManager = new SessionManager(getActivity().getApplicationContext());
        user = sessionManager.getUser(false);

        Bundle bundle = getArguments();

        if (bundle != null) {
            bundle.getString("fragment_from");
            branch = (Branch) bundle.getSerializable("branch");
            Log.d(logTag, "bundle: " + bundle);
        }

        // Hides the host toolbar while this screen is shown; returnToPreviousScreen sends the
        // matching show broadcast.
        CommonUtilities.sendHideToolbarBroadcast(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_branch_details, container, false);

        bindViews(rootView);
        // Needs bindViews first. In add mode branch is null here, so only the publish button is
        // visible.
        updatePublishButtons();
        setupListeners();

        // Every form starts with one empty business-hour row bound to the fields built into the
        // layout. An existing branch's saved rows replace it once getBusinessHourTask loads them;
        // offline, or when that load fails, the form keeps this row.
        if (businessHours == null) {
            businessHours = new ArrayList<>();
            BusinessHour businessHour = new BusinessHour();
            businessHour.setFromHoursField(fromHourEdit);
            businessHour.setDaysField(selectDaysEdit);
            businessHour.setToHoursField(toHourEdit);
            businessHours.add(businessHour);
        }

        // Online path: getMallTask, then for an existing branch getBusinessHourTask, whose
        // onPostExecute calls populateBranchFields.
        if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
            new getMallTask().execute();
        } else if (branch != null) {
            // Offline, the branch's fields are copied straight from the arguments. No mall list or
            // map is loaded.
            populateBranchFields();

            if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                new getBusinessHourTask(branch.getBranchId()).execute();
            }
        }

        return rootView;
    }

    /**
     * Builds the mall spinner from storeList, which getMallTask calls only once the list holds at
     * least one named store. Entry 0 is hidden from the spinner's own drop-down, which
     * SearchableSpinner never opens: its search dialog lists every mall, the first included.
     */
    private void setupMallSpinner() {
        mallSpinner.setPrompt(getResources().getString(R.string.txt_select_mall));
        mallSpinner.setTitle(getResources().getString(R.string.txt_select_mall));
        mallSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view can be null, for example when nothing is shown, so the resize to the
                // common_font dimension, in pixels, is guarded.
                TextView selectedText = (TextView) view;
                float scaled = getResources().getDimension(R.dimen.common_font);
                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled);
                }

                ++mallSelectionCount;

                // the first selection event comes from the spinner setup, not from the user
                if (mallSelectionCount > 1) {
                    // mallNames was built in storeList order, so the spinner position indexes
                    // straight into storeList.
                    StoreInformation store = storeList.get(position);

                    selectedMallName = store.getStoreName();
                    mallEdit.setText(selectedMallName);

                    selectedMallId = store.getStoreId();

                    // The address field is overwritten only when the mall has an address that is
                    // not the literal text "null"; otherwise whatever the user typed stays.
                    if (!TextUtils.isEmpty(store.getStoreAddress()) && !store.getStoreAddress().equalsIgnoreCase("null")) {
                        addressEdit.setText(store.getStoreAddress());
                    }

                    // Both coordinates must be present and not the text "null" before they are
                    // parsed. The marker then moves to the mall's position.
                    if (!TextUtils.isEmpty(store.getLatitude()) && !store.getLatitude().equalsIgnoreCase("null") && !TextUtils.isEmpty(store.getLongitude()) && !store.getLongitude().equalsIgnoreCase("null")) {
                        selectedLatLng = new LatLng(Double.parseDouble(store.getLatitude()), Double.parseDouble(store.getLongitude()));
                        updateMapLocation();
                    }

                    Log.d(logTag, "selected mall: " + selectedMallId + ", " + selectedMallName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Names are added in storeList order so that spinner positions and list indexes stay
        // aligned.
        List<String> mallNames = new ArrayList<>();

        for (int i = 0; i < storeList.size(); i++) {
            mallNames.add(storeList.get(i).getStoreName());
        }

        ArrayAdapter<String> mallAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mallNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view;

                // the first entry is hidden from the drop-down list
                if (position == 0) {
                    TextView textView = new TextView(getContext());
                    textView.setHeight(0);
                    textView.setVisibility(View.GONE);
                    view = textView;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }

                // Hides the vertical scroll bar of the list that hosts the drop-down rows.
                parent.setVerticalScrollBarEnabled(false);

                return view;
            }
        };
        mallAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mallSpinner.setAdapter(mallAdapter);
        mallSpinner.setSelection(-1);
    }

    /**
     * Lets the user suggest a mall that is missing from the list. An empty name shows an error and
     * keeps the dialog open. A non-empty name starts suggestMallTask and closes the dialog, but
     * only when the network check passes; otherwise the dialog stays open.
     */
    private void showMallSuggestDialog() {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common_prompt_two_buttons, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setCancelable(false);
        dialog.setView(dialogView);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView promptTextView = (TextView) dialogView.findViewById(R.id.tv_prompt);
        final EditText inputEditText = (EditText) dialogView.findViewById(R.id.edt_input);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button submitButton = (Button) dialogView.findViewById(R.id.btn_ok);

        // If setting any of these texts throws, the exception is logged and the dialog is still
        // shown with whatever text was set.
        try {
            titleTextView.setText(getResources().getString(R.string.app_name));
            promptTextView.setText(getResources().getString(R.string.txt_enter_mall_name_we_will_add_it_for_you));
            inputEditText.setHint(getResources().getString(R.string.txt_mall_name));
            submitButton.setText(getResources().getString(R.string.txt_submit));
        } catch (Exception ex) {
            Log.e(logTag, "exception", ex);
        }

        promptDialog = dialog.create();
        // The transparent window background lets the inflated layout's own background and shape
        // show.
        promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        promptDialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptDialog.cancel();
            }
        });

        // Listeners are attached after show(), which is fine because the buttons belong to the
        // inflated dialog view.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.setError(null);

                String mallName = inputEditText.getText().toString();

                if (TextUtils.isEmpty(mallName)) {
                    inputEditText.setError(getResources().getString(R.string.txt_please_enter_mall_name));
                    inputEditText.requestFocus();
                } else {
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                        new suggestMallTask(mallName).execute();
                        promptDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Clears every marker and places exactly one, at the selected position or at the default, then
     * moves the camera there at zoom 15. The move is instant, not animated.
     */
    private void updateMapLocation() {
        if (googleMap == null) {
            return;
        }

        googleMap.clear();

        if (selectedLatLng != null) {
            googleMap.addMarker(new MarkerOptions().position(selectedLatLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15.0f));
        } else {
            googleMap.addMarker(new MarkerOptions().position(defaultLatLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 15.0f));
        }
    }

    /**
     * Keeps exactly one of publish and unpublish visible. With branch null publish is shown; an
     * active branch (not inactive) shows unpublish, an inactive one shows publish.
     */
    private void updatePublishButtons() {
        if (branch != null) {
            if (!branch.isInactive()) {
                publishButton.setVisibility(View.GONE);
                unpublishButton.setVisibility(View.VISIBLE);
            } else {
                unpublishButton.setVisibility(View.GONE);
                publishButton.setVisibility(View.VISIBLE);
            }
        } else {
            publishButton.setVisibility(View.VISIBLE);
            unpublishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Wires every control on the form. Several pickers are reachable both by click and by focus,
     * and each of these pairs is guarded by ClickUtils.isFastClick with a 1000 ms window.
     */
    private void setupListeners() {
        // Touching the form outside a text field hides the soft keyboard.
        CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToPreviousScreen(getActivity());
            }
        });

        // opens the mall spinner by sending it a synthetic touch
        View.OnClickListener mallClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick(1000L)) {
                    mallEdit.setError(null);

                    // An ACTION_UP at (0,0) is dispatched straight to the spinner, which handles
                    // it as a tap and opens its search dialog. The event is obtained from
                    // MotionEvent.obtain and is not recycled.
                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP, 0, 0, 0
                    );

                    mallSpinner.dispatchTouchEvent(motionEvent);
                }
            }
        };

        mallLayout.setOnClickListener(mallClickListener);
        mallEdit.setOnClickListener(mallClickListener);
        // Focus reaching the mall field opens the spinner the same way as a click. The shared
        // fast-click guard keeps one gesture that both focuses and clicks from opening it twice.
        mallEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    mallEdit.setError(null);

                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis() + 100,
                            MotionEvent.ACTION_UP, 0, 0, 0
                    );

                    mallSpinner.dispatchTouchEvent(motionEvent);
                }
            }
        });

        // Opens the full-screen Places autocomplete. Places is initialised once per process with
        // the key from resources.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick(1000L)) {
                    try {
                        if (!Places.isInitialized()) {
                            Log.d(logTag, "initialized places api");
                            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.places_access));
                        }

                        // These four fields cover everything onPlaceSelected reads: the name, the
                        // address and the coordinates.
                        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

                        Intent intent = new Autocomplete.IntentBuilder(
                                AutocompleteActivityMode.FULLSCREEN, fields)
                                .build(getActivity());
                        // The result returns to onActivityResult under request code 103. Any
                        // exception here, such as a failed initialisation, is logged and nothing
                        // opens.
                        startActivityForResult(intent, 103);
                    } catch (Exception ex) {
                        Log.e(logTag, "exception", ex);
                    }
                }
            }
        });

        // The built-in row's handlers look up businessHours.get(0) on each call rather than
        // capturing a model. After getBusinessHourTask swaps in the loaded list, index 0 is the
        // loaded model, bound to these same fields.
        View.OnClickListener businessHourClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    showDaySelectionDialog(businessHours.get(0), selectDaysEdit);
                }
            }
        };

        selectDaysLayout.setOnClickListener(businessHourClickListener);
        selectDaysEdit.setOnClickListener(businessHourClickListener);
        selectDaysEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    showDaySelectionDialog(businessHours.get(0), selectDaysEdit);
                }
            }
        });

        // Switches the form between mall mode (mall picker, not-listed link and unit number) and
        // street mode (location row). saveBranch reads insideMall to decide which fields to check
        // and send.
        insideMallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mallLayout.setVisibility(View.VISIBLE);
                    mallNotListedView.setVisibility(View.VISIBLE);
                    unitNoLayout.setVisibility(View.VISIBLE);
                    locationLayout.setVisibility(View.GONE);
                    insideMall = true;
                } else {
                    mallLayout.setVisibility(View.GONE);
                    mallNotListedView.setVisibility(View.GONE);
                    unitNoLayout.setVisibility(View.GONE);
                    locationLayout.setVisibility(View.VISIBLE);
                    insideMall = false;
                }
            }
        });

        mallNotListedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMallSuggestDialog();
            }
        });

        // Opens a 12-hour time picker for the built-in row's opening time. It starts at 9:00, or
        // at the stored time parsed with the pattern HH:mm:ss.
        fromHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 9, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHours.get(0).getFromHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getFromHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            // Builds the stored HH:mm:ss string with a zero-padded minute only;
                            // the hour is not padded. Hour 14 and minute 5 give "14:05:00", minute
                            // 0 gives "14:00:00", and hour 9 with minute 30 gives "9:30:00".
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            // The model keeps the 24-hour string, and the field shows it converted
                            // from HH:mm:ss to hh:mm a, so the stored value and the displayed text
                            // differ in format.
                            businessHours.get(0).setFromHours(time);
                            fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getFromHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Repeats the click handler for focus, so keyboard or tab navigation also opens the
        // picker. A change to one copy has to be made to the other.
        fromHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 9, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHours.get(0).getFromHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getFromHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHours.get(0).setFromHours(time);
                            fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getFromHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Same as the opening-time picker, but for the closing time, with a default of 22:00.
        toHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 22, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHours.get(0).getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getToHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHours.get(0).setToHours(time);
                            toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getToHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Focus copy of the closing-time picker; it writes to the same model entry and field as
        // the click handler.
        toHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 22, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHours.get(0).getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHours.get(0).getToHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHours.get(0).setToHours(time);
                            toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHours.get(0).getToHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Adds an empty model and its row. addBusinessHourView raises the count and hides this
        // link at 5: the built-in row plus four added rows. The toast only shows if the link is
        // reached at the limit.
        addHourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (businessHourCount >= 5) {
                    CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_maximum_hour_added));
                } else {
                    BusinessHour businessHour = new BusinessHour();
                    businessHours.add(businessHour);

                    addBusinessHourView(businessHour);
                }
            }
        });

        // With no branch the form adds a new one; otherwise it updates the existing branch. Both
        // go through the same validation in saveBranch.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    if (branch == null) {
                        saveBranch("addstore");
                    } else {
                        saveBranch("updatebranch");
                    }
                }
            }
        });

        // Publishing validates and saves the form first. updateStoreTask then starts
        // publishStoreTask only after the save succeeds.
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick(1000L)) {
                    saveBranch("publishBranchAndroid");
                }
            }
        });

        // Unpublish skips validation and saving. It is visible only while branch is non-null, so
        // publishStoreTask always has a branch id to send.
        unpublishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick(1000L)) {
                    if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                        new publishStoreTask("unpublishBranchAndroid", true).execute();
                    }
                }
            }
        });
    }

    /**
     * Copies the branch into the form, skipping any value that is empty or the literal text
     * "null"; such fields keep their current text.
     */
    private void populateBranchFields() {
        if (!TextUtils.isEmpty(branch.getStoreName()) && !branch.getStoreName().equalsIgnoreCase("null")) {
            branchNameEdit.setText(branch.getStoreName());
        }

        if (!TextUtils.isEmpty(branch.getEmail()) && !branch.getEmail().equalsIgnoreCase("null")) {
            emailEdit.setText(branch.getEmail());
        }

        if (!TextUtils.isEmpty(branch.getPhone()) && !branch.getPhone().equalsIgnoreCase("null")) {
            phoneEdit.setText(branch.getPhone());
        }

        if (!TextUtils.isEmpty(branch.getStoreDesc()) && !branch.getStoreDesc().equalsIgnoreCase("null")) {
            descriptionEdit.setText(branch.getStoreDesc());
        }

        // A mall id that is present and parses to a non-zero number ticks the checkbox, whose
        // listener switches to mall mode and sets insideMall. For example, "12" ticks it and "0"
        // or an empty id leaves it unticked.
        if (!TextUtils.isEmpty(branch.getMallId()) && Integer.parseInt(branch.getMallId()) != 0) {
            insideMallCheckBox.setChecked(true);
        } else {
            insideMallCheckBox.setChecked(false);
        }

        // The id is taken only together with a name. A branch with a mall id but no mall name
        // leaves the selection empty, so an inside-mall save stops with the select-mall error.
        if (!TextUtils.isEmpty(branch.getMallName()) && !branch.getMallName().equalsIgnoreCase("null")) {
            selectedMallName = branch.getMallName();
            selectedMallId = branch.getMallId();
            mallEdit.setText(selectedMallName);
        }

        if (!TextUtils.isEmpty(branch.getStoreUnit()) && !branch.getStoreUnit().equalsIgnoreCase("null")) {
            unitNoEdit.setText(branch.getStoreUnit());
        }

        if (!TextUtils.isEmpty(branch.getStoreAddress()) && !branch.getStoreAddress().equalsIgnoreCase("null")) {
            addressEdit.setText(branch.getStoreAddress());
        }

        // Restores the saved marker. With the map not ready yet, updateMapLocation returns early,
        // and onMapReady shows the marker later.
        if (!TextUtils.isEmpty(branch.getLat()) && !branch.getLat().equalsIgnoreCase("null") && !TextUtils.isEmpty(branch.getLon()) && !branch.getLon().equalsIgnoreCase("null")) {
            selectedLatLng = new LatLng(Double.parseDouble(branch.getLat()), Double.parseDouble(branch.getLon()));
            updateMapLocation();
        }
    }

    /**
     * Clears old errors, then checks the fields in a fixed order. The first failure sets an error,
     * focuses that field and stops. Only a fully valid form with the network available starts
     * updateStoreTask with the given action.
     */
    private void saveBranch(final String action) {
        branchNameEdit.setError(null);
        emailEdit.setError(null);
        phoneEdit.setError(null);
        descriptionEdit.setError(null);
        mallEdit.setError(null);
        unitNoEdit.setError(null);
        addressEdit.setError(null);

        // Every row needs its fields bound for this loop. Rows get them in onCreateView, in
        // getBusinessHourTask or in addBusinessHourView.
        for (int i = 0; i < businessHours.size(); i++) {
            BusinessHour businessHour = businessHours.get(i);

            businessHour.getDaysField().setError(null);
            businessHour.getFromHoursField().setError(null);
            businessHour.getToHoursField().setError(null);
        }

        String name = branchNameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String description = descriptionEdit.getText().toString().trim();
        String unitNo = unitNoEdit.getText().toString().trim();
        String address = addressEdit.getText().toString().trim();
        // Uses the stored selection, not mallEdit's text, because the text can come from a branch
        // whose id was not kept.
        String mallId = selectedMallId;

        // Outside a mall, the mall id sent is "0" and the unit number empty, whatever the hidden
        // fields still hold. The chosen mall is kept for when the box is ticked again.
        if (!insideMall) {
            mallId = "0";
            unitNo = "";
        }

        // Order of checks: name, email present, email valid, phone, description, then the mall and
        // unit when inside a mall, then the address, then each hour row.
        if (TextUtils.isEmpty(name)) {
            branchNameEdit.setError(getResources().getString(R.string.txt_please_enter_branch_name));
            branchNameEdit.requestFocus();
        } else if (TextUtils.isEmpty(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_please_enter_email_address));
            emailEdit.requestFocus();
        } else if (!ValidationUtils.isValidEmail(email)) {
            emailEdit.setError(getResources().getString(R.string.txt_invalid_email));
            emailEdit.requestFocus();
        } else if (TextUtils.isEmpty(phone)) {
            phoneEdit.setError(getResources().getString(R.string.txt_please_enter_phone_number));
            phoneEdit.requestFocus();
        } else if (TextUtils.isEmpty(description)) {
            descriptionEdit.setError(getResources().getString(R.string.txt_please_enter_description));
            descriptionEdit.requestFocus();
        } else if (insideMall && (TextUtils.isEmpty(selectedMallName) || TextUtils.isEmpty(selectedMallId))) {
            mallEdit.setError(getResources().getString(R.string.txt_please_select_mall));
            mallEdit.requestFocus();
        } else if (insideMall && TextUtils.isEmpty(unitNo)) {
            unitNoEdit.setError(getResources().getString(R.string.txt_please_enter_unit_no));
            unitNoEdit.requestFocus();
        } else if (TextUtils.isEmpty(address)) {
            addressEdit.setError(getResources().getString(R.string.txt_please_enter_address));
            addressEdit.requestFocus();
        } else if (businessHours != null && !businessHours.isEmpty()) {
            boolean isBusinessHourValid = true;

            for (int i = 0; i < businessHours.size(); i++) {
                BusinessHour businessHour = businessHours.get(i);

                // An empty day list happens when the dialog was never confirmed or was confirmed
                // with no day ticked.
                if (businessHour.getDayList() == null || businessHour.getDayList().isEmpty()) {
                    businessHour.getDaysField().setError(getResources().getString(R.string.txt_please_select_days));
                    businessHour.getDaysField().requestFocus();
                    isBusinessHourValid = false;
                    break;
                } else if (TextUtils.isEmpty(businessHour.getFromHours())) {
                    businessHour.getFromHoursField().setError(getResources().getString(R.string.txt_please_select_time));
                    businessHour.getFromHoursField().requestFocus();
                    isBusinessHourValid = false;
                    break;
                } else if (TextUtils.isEmpty(businessHour.getToHours())) {
                    businessHour.getToHoursField().setError(getResources().getString(R.string.txt_please_select_time));
                    businessHour.getToHoursField().requestFocus();
                    isBusinessHourValid = false;
                    break;
                }
            }

            // A single invalid row blocks the save even when every other field is valid.
            if (isBusinessHourValid && NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                new updateStoreTask(action, name, email, phone, description, mallId, unitNo, address).execute();
            }
        } else {
            // Reached only when businessHours is null or empty; the branch is then sent without
            // any hour checks.
            if (NetworkUtils.isNetworkAvailable(getActivity(), true, false)) {
                new updateStoreTask(action, name, email, phone, description, mallId, unitNo, address).execute();
            }
        }
    }

    /**
     * Looks up every view used by the class; the rest of the class assumes none of these is null.
     * It also sets the fixed title and the back icon.
     */
    private void bindViews(View rootView) {
        rootLayout = rootView.findViewById(R.id.ll_root);
        mallLayout = rootView.findViewById(R.id.ll_mall);
        unitNoLayout = rootView.findViewById(R.id.ll_unit_no);
        locationLayout = rootView.findViewById(R.id.ll_location);
        businessHourLayout = rootView.findViewById(R.id.ll_business_hour);
        selectDaysLayout = rootView.findViewById(R.id.ll_select_days);
        contentScrollView = rootView.findViewById(R.id.sv_content);
        titleView = rootView.findViewById(R.id.tv_title);
        mallNotListedView = rootView.findViewById(R.id.tv_mall_not_in_the_list);
        locationView = rootView.findViewById(R.id.tv_location);
        addHourView = rootView.findViewById(R.id.tv_add_hour);
        backButton = rootView.findViewById(R.id.ib_left);
        branchNameEdit = rootView.findViewById(R.id.edt_branch_name);
        emailEdit = rootView.findViewById(R.id.edt_email);
        phoneEdit = rootView.findViewById(R.id.edt_phone_number);
        descriptionEdit = rootView.findViewById(R.id.edt_descriptions);
        unitNoEdit = rootView.findViewById(R.id.edt_unit_no);
        addressEdit = rootView.findViewById(R.id.edt_address);
        mallEdit = rootView.findViewById(R.id.edt_mall);
        selectDaysEdit = rootView.findViewById(R.id.edt_select_days);
        fromHourEdit = rootView.findViewById(R.id.edt_from_hour);
        toHourEdit = rootView.findViewById(R.id.edt_to_hour);
        insideMallCheckBox = rootView.findViewById(R.id.cb_inside_mall);
        mallSpinner = rootView.findViewById(R.id.spin_mall);
        saveButton = rootView.findViewById(R.id.btn_save);
        publishButton = rootView.findViewById(R.id.btn_publish);
        unpublishButton = rootView.findViewById(R.id.btn_unpublish);

        // The title and back icon are set here because the layout is shared with the generic
        // header views.
        titleView.setText(getResources().getString(R.string.txt_branch_information));
        backButton.setBackgroundResource(R.drawable.ic_arrow_back);
    }

    /**
     * Inflates one extra hour row, fills it from the model, binds its fields to the model so
     * saveBranch can mark errors, and wires its own pickers and delete link. It appends the row
     * and raises businessHourCount.
     */
    private void addBusinessHourView(final BusinessHour businessHour) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.single_business_hour, null);

        LinearLayout selectDaysLayout = view.findViewById(R.id.ll_select_days);
        EditText selectDaysEdit = view.findViewById(R.id.edt_select_days);
        EditText fromHourEdit = view.findViewById(R.id.edt_from_hour);
        EditText toHourEdit = view.findViewById(R.id.edt_to_hour);
        TextView deleteTextView = view.findViewById(R.id.tv_delete);

        // A null model still gets a row and a delete link, but its fields are not bound.
        if (businessHour != null) {
            // Days are shown through formatDays only when the stored string is not empty and not
            // "null"; the times are converted from HH:mm:ss to hh:mm a.
            if (!TextUtils.isEmpty(businessHour.getDays()) && !businessHour.getDays().equalsIgnoreCase("null")) {
                selectDaysEdit.setText(businessHour.formatDays(getActivity(), false));
            }

            if (!TextUtils.isEmpty(businessHour.getFromHours()) && !businessHour.getFromHours().equalsIgnoreCase("null")) {
                fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()));
            }

            if (!TextUtils.isEmpty(businessHour.getToHours()) && !businessHour.getToHours().equalsIgnoreCase("null")) {
                toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours()));
            }

            businessHour.setFromHoursField(fromHourEdit);
            businessHour.setDaysField(selectDaysEdit);
            businessHour.setToHoursField(toHourEdit);
        }

        // The handlers capture this row's model and fields. Unlike the built-in row, they do not
        // look the model up by index, so deleting other rows does not affect them.
        View.OnClickListener selectDaysClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    showDaySelectionDialog(businessHour, selectDaysEdit);
                }
            }
        };

        selectDaysLayout.setOnClickListener(selectDaysClickListener);
        selectDaysEdit.setOnClickListener(selectDaysClickListener);
        selectDaysEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    showDaySelectionDialog(businessHour, selectDaysEdit);
                }
            }
        });

        // Same picker logic as the built-in row: default 9:00, minute padded, hour not, written to
        // this row's model only.
        fromHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 9, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHour.getFromHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHour.getFromHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHour.setFromHours(time);
                            fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        fromHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 9, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHour.getFromHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHour.getFromHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHour.setFromHours(time);
                            fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Closing-time picker for this row, default 22:00; its focus copy below must stay in step.
        toHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 22, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHour.getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHour.getToHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHour.setToHours(time);
                            toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        toHourEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && !ClickUtils.isFastClick(1000L)) {
                    Calendar calendar = Calendar.getInstance();
                    int defaultHour = 22, defaultMinute = 0;

                    if (!TextUtils.isEmpty(businessHour.getToHours())) {
                        calendar.setTime(DateUtils.parseDate("HH:mm:ss", businessHour.getToHours()));
                        defaultHour = calendar.get(Calendar.HOUR_OF_DAY);
                        defaultMinute = calendar.get(Calendar.MINUTE);
                    }

                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                            String time = "";

                            if (minute == 0) {
                                time = hour + ":00:00";
                            } else {
                                if (minute < 10) {
                                    time = hour + ":0" + minute + ":00";
                                } else {
                                    time = hour + ":" + minute + ":00";
                                }
                            }

                            businessHour.setToHours(time);
                            toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours()));
                        }
                    }, defaultHour, defaultMinute, false);

                    timePickerDialog.setTitle(getResources().getString(R.string.txt_select_time));
                    timePickerDialog.show();
                }
            }
        });

        // Removes the row's view, lowers the count and shows the add link again, because there is
        // now room below the cap of 5.
        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                businessHourLayout.removeView(view);
                --businessHourCount;
                addHourView.setVisibility(View.VISIBLE);

                if (businessHour != null) {
                    // List.remove(Object) drops the first entry equal to this model, so the list
                    // stays in step with the rows on screen.
                    businessHours.remove(businessHour);
                }
            }
        });

        // Only inflated rows get a visible delete link; the built-in first row has no delete
        // handler here.
        deleteTextView.setVisibility(View.VISIBLE);
        businessHourLayout.addView(view);
        // Counted after the view is added. For example, a branch loaded with 3 rows gives counts 2
        // and 3 as rows 2 and 3 are added.
        ++businessHourCount;

        if (businessHourCount >= 5) {
            addHourView.setVisibility(View.GONE);
        }
    }

    /**
     * Edits the days of one row in a dialog of two radio buttons and seven day boxes. Ticks are
     * gathered in selectedDays, and only OK writes them to the model; Cancel, back or tapping
     * outside leaves the model unchanged.
     */
    private void showDaySelectionDialog(final BusinessHour businessHour, final EditText selectDaysEdit) {
        // Starts empty for each dialog and is filled by the day listeners. That includes the
        // pre-ticking at the end, which is why the listeners are installed before it.
        final List<String> selectedDays = new ArrayList<>();
        selectDaysEdit.setError(null);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_business_hour, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(view);
        dialog.setCancelable(true);

        LinearLayout layoutRoot = (LinearLayout) view.findViewById(R.id.layout_root);
        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        final RadioButton everyDayRadioButton = (RadioButton) view.findViewById(R.id.rb_everyday);
        final RadioButton selectDaysRadioButton = (RadioButton) view.findViewById(R.id.rb_select_days);
        final CheckBox mondayCheckBox = (CheckBox) view.findViewById(R.id.cb_monday);
        final CheckBox tuesdayCheckBox = (CheckBox) view.findViewById(R.id.cb_tuesday);
        final CheckBox wednesdayCheckBox = (CheckBox) view.findViewById(R.id.cb_wednesday);
        final CheckBox thursdayCheckBox = (CheckBox) view.findViewById(R.id.cb_thursday);
        final CheckBox fridayCheckBox = (CheckBox) view.findViewById(R.id.cb_friday);
        final CheckBox saturdayCheckBox = (CheckBox) view.findViewById(R.id.cb_saturday);
        final CheckBox sundayCheckBox = (CheckBox) view.findViewById(R.id.cb_sunday);

        dayDialog = dialog.create();
        dayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dayDialog.show();

        // Closes without touching the model; the local selectedDays is discarded with the dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dayDialog.dismiss();
                Log.d(logTag, "business hour list: " + businessHours);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the days with commas in the order they were ticked, not weekday order.
                // Ticking Friday then Monday gives "Friday,Monday", and nothing ticked gives an
                // empty string.
                String days = "";

                for (int i = 0; i < selectedDays.size(); i++) {
                    if (i == selectedDays.size() - 1) {
                        days = days + selectedDays.get(i);
                    } else {
                        days = days + selectedDays.get(i) + ",";
                    }
                }

                // The joined string goes to the model, and the field shows formatDays' rendering
                // of it. saveBranch later checks the model's day list.
                businessHour.setDays(days);
                selectDaysEdit.setText(businessHour.formatDays(getActivity(), false));

                dayDialog.dismiss();
                Log.d(logTag, "business hour list: " + businessHours);
            }
        });

        mondayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unticking any day moves the radio to select-days and drops the day from
                // selectedDays. Monday's removal uses an explicit loop; the others use
                // remove(Object), with the same effect on the first match.
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);

                    for (int i = 0; i < selectedDays.size(); i++) {
                        if (selectedDays.get(i).equals("Monday")) {
                            selectedDays.remove(i);
                            break;
                        }
                    }
                } else {
                    // Ticking the last missing day flips the radio to every-day; otherwise
                    // select-days is chosen. The day is added either way.
                    if (tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Monday");
                }
            }
        });

        tuesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Tuesday");
                } else {
                    if (mondayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Tuesday");
                }
            }
        });

        wednesdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Wednesday");
                } else {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Wednesday");
                }
            }
        });

        thursdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Thursday");
                } else {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Thursday");
                }
            }
        });

        fridayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Friday");
                } else {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && saturdayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Friday");
                }
            }
        });

        saturdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Saturday");
                } else {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && sundayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Saturday");
                }
            }
        });

        sundayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (!isChecked) {
                    selectDaysRadioButton.setChecked(true);
                    selectedDays.remove("Sunday");
                } else {
                    if (mondayCheckBox.isChecked() && tuesdayCheckBox.isChecked() && wednesdayCheckBox.isChecked() && thursdayCheckBox.isChecked() && fridayCheckBox.isChecked() && saturdayCheckBox.isChecked()) {
                        everyDayRadioButton.setChecked(true);
                    } else {
                        selectDaysRadioButton.setChecked(true);
                    }

                    selectedDays.add("Sunday");
                }
            }
        });

        // Ticks each unticked day. Each tick fires that day's listener, which adds it to
        // selectedDays; days already ticked are skipped so they are not added twice. The
        // select-days radio is then cleared.
        everyDayRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!mondayCheckBox.isChecked()) {
                        mondayCheckBox.setChecked(true);
                    }

                    if (!tuesdayCheckBox.isChecked()) {
                        tuesdayCheckBox.setChecked(true);
                    }

                    if (!wednesdayCheckBox.isChecked()) {
                        wednesdayCheckBox.setChecked(true);
                    }

                    if (!thursdayCheckBox.isChecked()) {
                        thursdayCheckBox.setChecked(true);
                    }

                    if (!fridayCheckBox.isChecked()) {
                        fridayCheckBox.setChecked(true);
                    }

                    if (!saturdayCheckBox.isChecked()) {
                        saturdayCheckBox.setChecked(true);
                    }

                    if (!sundayCheckBox.isChecked()) {
                        sundayCheckBox.setChecked(true);
                    }

                    selectDaysRadioButton.setChecked(false);
                }
            }
        });

        // The two radio buttons are kept exclusive by these listeners rather than by a group:
        // choosing select-days clears every-day.
        selectDaysRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    everyDayRadioButton.setChecked(false);
                }
            }
        });

        // Pre-ticks the boxes from the model's current day list. The ticks fire the listeners,
        // which fill selectedDays. A null day list throws the caught NullPointerException, leaving
        // every box unticked.
        try {
            for (int i = 0; i < businessHour.getDayList().size(); i++) {
                String day = businessHour.getDayList().get(i);

                if (day.contains("Monday")) {
                    mondayCheckBox.setChecked(true);
                }

                if (day.contains("Tuesday")) {
                    tuesdayCheckBox.setChecked(true);
                }

                if (day.contains("Wednesday")) {
                    wednesdayCheckBox.setChecked(true);
                }

                if (day.contains("Thursday")) {
                    thursdayCheckBox.setChecked(true);
                }

                if (day.contains("Friday")) {
                    fridayCheckBox.setChecked(true);
                }

                if (day.contains("Saturday")) {
                    saturdayCheckBox.setChecked(true);
                }

                if (day.contains("Sunday")) {
                    sundayCheckBox.setChecked(true);
                }
            }
        } catch (NullPointerException ex) {
            Log.e(logTag, "exception", ex);
        }
    }

    /**
     * Shows the place name in the location row and overwrites the address field with the place
     * address. It stores the coordinates and moves the marker.
     */
    public void onPlaceSelected(Place place) {
        locationView.setText(place.getName());
        addressEdit.setText(place.getAddress());
        selectedLatLng = place.getLatLng();
        updateMapLocation();
    }

    /**
     * Logs the status message and shows a toast; the current address and marker stay as they were.
     */
    public void onPlaceSelectionFailed(Status status) {
        Log.d(logTag, "failed to select place: " + status.getStatusMessage());
        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_place_selection_failed));
    }

    /**
     * Stores the map, stops the scroll view from taking over gestures that start on the map, and
     * shows whatever location is already selected.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int code) {
                if (code == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    Log.d(logTag, "The user gestured on the map.");
                    // Stops the scroll view from intercepting the touch stream of a user drag, so
                    // dragging the map pans it instead of scrolling the form.
                    contentScrollView.requestDisallowInterceptTouchEvent(true);
                } else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                    Log.d(logTag, "The user tapped something on the map.");
                } else if (code == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                    Log.d(logTag, "The app moved the camera.");
                }
            }
        });

        updateMapLocation();
    }

    /**
     * Saves the branch. The constructor, run on the caller's thread, snapshots the hour rows and
     * location into strings. doInBackground posts them, and onPostExecute reports the result or,
     * for publish, chains publishStoreTask.
     */
    private class updateStoreTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService(getActivity());

        private final String action, name, email, phone, description, mallId, unitNo, address, daysJson, fromHoursJson, toHoursJson, businessHoursJson, latitude, longitude;

        /**
         * Receives values already trimmed and validated by saveBranch.
         */
        updateStoreTask(String action, String name, String email, String phone, String description, String mallId, String unitNo, String address) {
            this.action = action;
            this.name = name;
            this.email = email;
            this.phone = phone;
            this.description = description;

            // An empty mall id is sent as "0", the same value saveBranch uses outside a mall.
            if (TextUtils.isEmpty(mallId)) {
                this.mallId = "0";
            } else {
                this.mallId = mallId;
            }

            this.unitNo = unitNo;
            this.address = address;

            // The shared lists are rebuilt on each save so that rows deleted since the last save
            // are not sent.
            dayLists = new ArrayList<>();
            fromHourList = new ArrayList<>();
            toHourList = new ArrayList<>();

            for (int i = 0; i < businessHours.size(); i++) {
                dayLists.add(businessHours.get(i).getDayList());
                fromHourList.add(businessHours.get(i).getFromHours());
                toHourList.add(businessHours.get(i).getToHours());
            }

            // Nested JSON arrays. Two rows with days Monday and Tuesday, and Sunday, opening at
            // 9:00 and 10:30, give days [["Monday","Tuesday"],["Sunday"]] and fromHours
            // ["9:00:00","10:30:00"].
            daysJson = (new JSONArray(dayLists)).toString();
            fromHoursJson = (new JSONArray(fromHourList)).toString();
            toHoursJson = (new JSONArray(toHourList)).toString();

            // The same rows as objects, each with the joined days string and both times, for
            // example {"days":"Monday,Tuesday","hours_from":"9:00:00","hours_to":"22:00:00"}. A
            // row whose put throws is logged and left out.
            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < businessHours.size(); i++) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("days", businessHours.get(i).getDays());
                    jsonObject.put("hours_from", businessHours.get(i).getFromHours());
                    jsonObject.put("hours_to", businessHours.get(i).getToHours());
                    jsonArray.put(jsonObject);
                } catch (JSONException ex) {
                    Log.e(logTag, "exception", ex);
                }
            }

            businessHoursJson = jsonArray.toString();

            // With no location chosen, the default coordinates are saved.
            if (selectedLatLng == null) {
                latitude = String.valueOf(defaultLatLng.latitude);
                longitude = String.valueOf(defaultLatLng.longitude);
            } else {
                latitude = String.valueOf(selectedLatLng.latitude);
                longitude = String.valueOf(selectedLatLng.longitude);
            }
        }

        /**
         * Builds the POST parameters and picks the endpoint. A publish is sent as an update when
         * the branch exists and as an add when it does not, so the server only ever sees the
         * addstore or updatebranch action.
         */
        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");

            // publishing first saves the branch, then publishes it in onPostExecute
            if (action.equals("publishBranchAndroid")) {
                if (branch != null) {
                    requestParams.addParam("sAction", "updatebranch");
                    requestParams.addParam("action", "updatebranch");
                } else {
                    requestParams.addParam("sAction", "addstore");
                    requestParams.addParam("action", "addstore");
                }
            } else {
                requestParams.addParam("sAction", action);
                requestParams.addParam("action", action);
            }

            // user comes from the session in onCreate; every save sends its id.
            requestParams.addParam("userid", user.getUserId());
            requestParams.addParam("iMallId", mallId);
            requestParams.addParam("sname", name);
            requestParams.addParam("email", email);
            requestParams.addParam("sUnitNo", unitNo);
            requestParams.addParam("address", address);
            requestParams.addParam("description", description);
            requestParams.addParam("lat", latitude);
            requestParams.addParam("lon", longitude);
            requestParams.addParam("phone", phone);
            requestParams.addParam("arrBisHours", businessHoursJson);
            requestParams.addParam("days", daysJson);
            requestParams.addParam("fromHours", fromHoursJson);
            requestParams.addParam("toHours", toHoursJson);

            // addstore always posts to the add endpoint. Update and publish post to the edit
            // endpoint, with branchid, only when a branch exists, and otherwise to the add
            // endpoint.
            switch (action) {
                case "addstore":
                    response = ws.postEndpoint("/rest/addbranch.php", requestParams);
                    break;
                case "updatebranch":
                case "publishBranchAndroid":
                    if (branch != null) {
                        requestParams.addParam("branchid", branch.getBranchId());
                        response = ws.postEndpoint("/rest/editbranch.php", requestParams);
                    } else {
                        response = ws.postEndpoint("/rest/addbranch.php", requestParams);
                    }

                    break;
            }

            // Boolean.parseBoolean is true only for the text "true", ignoring case, so any other
            // value counts as a failure.
            branchSaveSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            // For a new branch being published, the response's data is taken as the new id, so
            // that publishStoreTask can send a branchid.
            if (branchSaveSuccess) {
                if (action.equals("publishBranchAndroid")) {
                    if (branch == null) {
                        branch = new Branch();
                        branch.setBranchId(response.get("data").toString());
                    }
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        /**
         * Shows the loading indicator. On the publish path it stays up until publishStoreTask's
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CommonUtilities.showLoading(getActivity());
        }

        /**
         * Does nothing once the fragment is detached. Add and update dismiss the loading, show a
         * message whose OK leaves the screen, and broadcast a refresh.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isAdded()) {
                try {
                    // A failed save of any kind dismisses the loading and shows a retry toast; the
                    // form keeps its contents.
                    if (branchSaveSuccess) {
                        switch (action) {
                            case "addstore":
                                CommonUtilities.dismissLoading();
                                showMessageDialog(getResources().getString(R.string.txt_branch_successfully_added));
                                // A local broadcast with this action lets other screens in the app
                                // that listen for it reload their branch lists.
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_branch.refresh"));
                                break;
                            case "updatebranch":
                                CommonUtilities.dismissLoading();
                                showMessageDialog(getResources().getString(R.string.txt_branch_successfully_updated));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_branch.refresh"));
                                break;
                            case "publishBranchAndroid":
                                // The loading is not dismissed here; publishStoreTask runs with
                                // showProgress false and dismisses it when it finishes.
                                new publishStoreTask("publishBranchAndroid", false).execute();
                                break;
                        }
                    } else {
                        CommonUtilities.dismissLoading();
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "exception", ex);
                }
            }
        }
    }

    /**
     * Fetches the mall list, keeps only named stores, and then on the main thread either builds
     * the spinner or hides the inside-mall checkbox. It continues with the hours load or ends the
     * loading, and attaches the map.
     */
    private class getMallTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService(getActivity());
        private final String action = mallAction;

        @Override
        protected Void doInBackground(Void... params) {
            // Uses fetchEndpoint rather than postEndpoint, and sends no user or branch parameters.
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);

            response = ws.fetchEndpoint("/rest/storeInfo.php", requestParams);
            mallSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (mallSuccess) {
                try {
                    dataArray = new JSONArray(response.get("data").toString());

                    storeList = new ArrayList<StoreInformation>();

                    // Each JSON object goes through the StoreInformation constructor.
                    for (int i = 0; i < dataArray.length(); ++i) {
                        JSONObject jsonObject = dataArray.getJSONObject(i);
                        StoreInformation store = new StoreInformation(jsonObject);

                        // Stores with an empty name or the literal "null" are dropped, so spinner
                        // entries never show blank names.
                        if (!TextUtils.isEmpty(store.getStoreName()) && !store.getStoreName().equalsIgnoreCase("null")) {
                            storeList.add(store);
                        }
                    }
                } catch (JSONException ex) {
                    // A parse failure part-way keeps the stores read so far, and mallSuccess stays
                    // true, so the spinner is built from that partial list.
                    Log.e(logTag, "exception", ex);
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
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

            if (isAdded()) {
                try {
                    // An empty list counts as a failure: the checkbox is hidden, so the user
                    // cannot switch to mall mode.
                    if (mallSuccess) {
                        if (storeList != null && !storeList.isEmpty()) {
                            setupMallSpinner();
                        } else {
                            insideMallCheckBox.setVisibility(View.GONE);
                            mallSuccess = false;
                        }
                    } else {
                        insideMallCheckBox.setVisibility(View.GONE);
                    }

                    // For an existing branch the loading stays up, and getBusinessHourTask
                    // dismisses it; in add mode it ends here.
                    if (branch != null) {
                        new getBusinessHourTask(branch.getBranchId()).execute();
                    } else {
                        CommonUtilities.dismissLoading();
                    }

                    // The map goes into frame_map through the child fragment manager; getMapAsync
                    // later calls onMapReady on this fragment.
                    mapFragment = new SupportMapFragment();
                    mapFragment.getMapAsync(BranchDetailsFragment.this);

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.frame_map, mapFragment);
                    transaction.commit();
                } catch (Exception ex) {
                    Log.e(logTag, "exception", ex);
                }
            }
        }
    }

    /**
     * Loads an existing branch's hours into the branch model. onPostExecute then fills the form
     * fields and rebuilds the hour rows, with the first loaded row in the built-in fields and the
     * rest as added rows.
     */
    private class getBusinessHourTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService(getActivity());
        private final String action = businessHourAction, branchId;

        getBusinessHourTask(String branchId) {
            this.branchId = branchId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("branchid", branchId);

            // The hours come from the edit endpoint under the getBranchHours action, as a POST.
            response = ws.postEndpoint("/rest/editbranch.php", requestParams);
            businessHourSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (businessHourSuccess) {
                try {
                    // The data array is handed to the branch model, which builds its BusinessHour
                    // list.
                    dataArray = new JSONArray(response.get("data").toString());
                    branch.setBusinessHours(dataArray);
                } catch (JSONException ex) {
                    Log.e(logTag, "exception", ex);
                    Log.d(logTag, "Fail to catch json data. ");
                }
            } else {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check, so the loading ends even if the fragment has
            // been detached.
            CommonUtilities.dismissLoading();

            if (isAdded()) {
                try {
                    // The branch's own fields come with its arguments, so they are filled even
                    // when its hours fail to load; the form then keeps its empty hours row.
                    populateBranchFields();

                    if (businessHourSuccess) {
                        try {
                            // The loaded list replaces the placeholder. Its first entry is bound
                            // to the built-in fields; later entries get inflated rows. Three
                            // loaded rows give the built-in row plus two added rows, and
                            // businessHourCount 3.
                            if (branch.getBusinessHours() != null && !branch.getBusinessHours().isEmpty()) {
                                businessHours = branch.getBusinessHours();
                                BusinessHour businessHour = businessHours.get(0);

                                businessHour.setFromHoursField(fromHourEdit);
                                businessHour.setDaysField(selectDaysEdit);
                                businessHour.setToHoursField(toHourEdit);

                                if (!TextUtils.isEmpty(businessHour.getDays()) && !businessHour.getDays().equalsIgnoreCase("null")) {
                                    selectDaysEdit.setText(businessHour.formatDays(getActivity(), false));
                                }

                                if (!TextUtils.isEmpty(businessHour.getFromHours()) && !businessHour.getFromHours().equalsIgnoreCase("null")) {
                                    fromHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getFromHours()));
                                }

                                if (!TextUtils.isEmpty(businessHour.getToHours()) && !businessHour.getToHours().equalsIgnoreCase("null")) {
                                    toHourEdit.setText(DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", businessHour.getToHours()));
                                }

                                // Starts at 1 because entry 0 is already shown in the built-in
                                // row.
                                for (int i = 1; i < businessHours.size(); i++) {
                                    addBusinessHourView(businessHours.get(i));
                                }
                            } else {
                                // With no saved hours the form gets a fresh empty row, exactly
                                // like the one onCreateView creates.
                                businessHours = new ArrayList<>();
                                BusinessHour businessHour = new BusinessHour();
                                businessHour.setFromHoursField(fromHourEdit);
                                businessHour.setDaysField(selectDaysEdit);
                                businessHour.setToHoursField(toHourEdit);
                                businessHours.add(businessHour);
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "exception", e);
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "exception", e);
                }
            }
        }
    }

    /**
     * Sends a suggested mall name to the store-info endpoint. The response is stored but not
     * inspected, and the user sees only the loading indicator come and go.
     */
    private class suggestMallTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService(getActivity());
        private final String action = suggestMallAction;
        private final String mallName;

        suggestMallTask(String mallName) {
            this.mallName = mallName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            requestParams.addParam("sMallName", mallName);

            // Uses fetchEndpoint like the mall list request, not a POST.
            response = ws.fetchEndpoint("/rest/storeInfo.php", requestParams);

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

            // Dismisses without checking isAdded and without showing any message.
            CommonUtilities.dismissLoading();
        }
    }

    /**
     * Publishes or unpublishes branch by id through the manage-branches endpoint. On success it
     * flips the inactive flag, refreshes the buttons, shows a message and broadcasts a refresh.
     */
    private class publishStoreTask extends AsyncTask<Void, Void, Void> {
        WebService ws = new WebService(getActivity());

        private final String action;
        /**
         * False when chained from updateStoreTask, whose loading indicator is still showing; true
         * for the direct unpublish click.
         */
        private final boolean showProgress;

        publishStoreTask(String action, boolean showProgress) {
            this.action = action;
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void... params) {
            requestParams = new RequestParams();
            requestParams.addParam("sRequestType", "POST");
            requestParams.addParam("sAction", action);
            requestParams.addParam("action", action);
            // branch must be non-null here. The unpublish button is only visible with a branch,
            // and a publish sets branch before this task starts.
            requestParams.addParam("branchid", branch.getBranchId());

            response = ws.postEndpoint("/rest/manage_branches.php", requestParams);
            // Parsed the same way as the other success flags: only the text "true", ignoring case,
            // counts as success.
            publishSuccess = Boolean.parseBoolean(response.get("success").toString());
            Log.d("RESPONSE", String.valueOf(response));

            if (!publishSuccess) {
                Log.e(logTag, "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown only when no earlier task already put the loading indicator up.
            if (showProgress) {
                CommonUtilities.showLoading(getActivity());
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed before the isAdded check, so the publish path's loading always ends here.
            CommonUtilities.dismissLoading();

            if (isAdded()) {
                try {
                    if (publishSuccess) {
                        // Guards the flag update if branch is somehow still null; the new object
                        // would have no id.
                        if (branch == null) {
                            branch = new Branch();
                        }

                        switch (action) {
                            case "publishBranchAndroid":
                                // Publishing sets the inactive flag to false and unpublishing sets
                                // it to true. updatePublishButtons shows the unpublish button
                                // while the flag is false.
                                branch.setInactive(false);
                                updatePublishButtons();
                                showMessageDialog(getResources().getString(R.string.txt_branch_successfully_published));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_branch.refresh"));
                                break;
                            case "unpublishBranchAndroid":
                                branch.setInactive(true);
                                updatePublishButtons();
                                showMessageDialog(getResources().getString(R.string.txt_branch_successfully_unpublished));
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_branch.refresh"));
                                break;
                        }
                    } else {
                        CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_fail_try_again));
                    }
                } catch (Exception ex) {
                    Log.e(logTag, "exception", ex);
                }
            }
        }
    }

    /**
     * Shows a message that cannot be cancelled. Its OK closes the dialog and leaves this screen,
     * so every successful save, publish or unpublish ends back on the previous screen.
     */
    private void showMessageDialog(String msg) {
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setView(dialogView);
        // Not cancellable, so the back key or an outside tap cannot skip the navigation done by
        // OK.
        dialog.setCancelable(false);

        LinearLayout layoutRoot = (LinearLayout) dialogView.findViewById(R.id.layout_root);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_ok);
        TextView messageTextView = (TextView) dialogView.findViewById(R.id.tv_msg);

        try {
            messageTextView.setText(msg);
        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }

        messageDialog = dialog.create();
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before popping the fragment, so the dialog does not outlive
                // the screen it belongs to.
                messageDialog.dismiss();
                returnToPreviousScreen(getActivity());
            }
        });
    }

    /**
     * Pops this fragment off the back stack and sends the broadcast that shows the toolbar again,
     * undoing the hide done in onCreate. It is static so callers can use it with any
     * FragmentActivity.
     */
    public static void returnToPreviousScreen(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        CommonUtilities.sendShowToolbarBroadcast(activity);
    }
}
