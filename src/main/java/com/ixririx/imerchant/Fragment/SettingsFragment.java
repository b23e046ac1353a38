/*
 * Shows the app's settings screen and handles its actions. It inflates its own layout, retitles
 * the toolbar views that belong to the host activity, and wires each row to one of three things: a
 * child fragment added over this one on the back stack, an external email or browser intent, or a
 * dialog. The language dialog stores the chosen code through SettingsManager and relaunches
 * MainActivity. The radius text is rebuilt from SettingsManager whenever a matching local
 * broadcast arrives. Changing the password validates the form, then an AsyncTask sends hashed
 * passwords to the web service and, on success, offers to log out.
 */
package com.ixririx.imerchant.Fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Model.User;
import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.BroadcastUtils;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.NetworkUtils;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import java.util.HashMap;

public class SettingsFragment extends Fragment {
	public static final String TAG = SettingsFragment.class.getSimpleName();
	/**
	 * Static so that the static restoreToolbar can read it without an instance. Each instance
	 * created with arguments overwrites it, so it holds the origin passed to the most recently
	 * created SettingsFragment that had arguments.
	 */
	private static String fragmentFrom;

	private LinearLayout rootLayout;
	private RelativeLayout aboutLayout, termsLayout, languageLayout, changePasswordLayout, radiusLayout, contactUsLayout, websiteLayout;
	private TextView appVersionText,languageText, radiusText;
	private BroadcastReceiver radiusUpdateReceiver;

	private User user;
	private SessionManager sessionManager;
	private SettingsManager settingsManager;
	/**
	 * Sent as the sAction parameter by updatePasswordTask.
	 */
	private String actionName = "updtPassword";
	/**
	 * doInBackground replaces this with a fresh instance on every run, so parameters from an
	 * earlier request are never carried over.
	 */
	private RequestParams requestParams = new RequestParams();
	/**
	 * These three are written on the background thread in doInBackground and read in
	 * onPostExecute. AsyncTask makes the background writes visible to the UI thread callback.
	 */
	private HashMap<String, Object> responseData;
	private Boolean success;
	private String errorMessage;

	/**
	 * Kept as a field, unlike the other two password inputs, because onPostExecute puts the
	 * server's error message on it.
	 */
	private EditText currentPasswordEdit;
	/**
	 * These three views come from the host activity's layout, not from this fragment's view, so
	 * changing them alters the shared toolbar.
	 */
	private EditText searchEdit;
	private TextView titleText;
	private ImageButton rightButton;

	/**
	 * passwordDialog holds whichever password dialog was shown last, either the change form or the
	 * success prompt, and dismissPasswordDialog closes that one.
	 */
	private AlertDialog passwordDialog, languageDialog;
	private ImageView logoImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionManager = new SessionManager(getActivity().getApplicationContext());
		// A null user hides the change-password row in bindViews. updatePasswordTask reads the
		// session token and id from this object, and it can only be started from that row.
		user = sessionManager.getUser(false);
		settingsManager = new SettingsManager(getActivity().getApplicationContext());
		Bundle extras = getArguments();
		if (extras != null) {
			fragmentFrom = extras.getString("fragment_from");
			Log.d(TAG, "bundle: " + extras);
		}
		// Registered in onCreate and unregistered in onDestroy, so the receiver stays active while
		// this fragment is hidden behind a child fragment. A radius broadcast that arrives then
		// still updates the text.
		registerRadiusReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		bindViews(rootView);
		setupClickListeners();
		updateLanguageDisplay();
		return rootView;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "destroy");
		super.onDestroy();
		// Skipped when onCreate never got as far as creating the receiver.
		if (radiusUpdateReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(radiusUpdateReceiver);
		}
	}

	private void bindViews(View rootView) {
		rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
		aboutLayout = (RelativeLayout) rootView.findViewById(R.id.rl_about);
		termsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_terms_and_condition);
		languageLayout = (RelativeLayout) rootView.findViewById(R.id.rl_language);
		changePasswordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_change_password);
		radiusLayout = (RelativeLayout) rootView.findViewById(R.id.rl_radius);
		contactUsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_contact_us);
		websiteLayout = (RelativeLayout) rootView.findViewById(R.id.rl_website);

		appVersionText = (TextView) rootView.findViewById(R.id.tv_app_version);
		languageText = (TextView) rootView.findViewById(R.id.tv_language);
		radiusText = (TextView) rootView.findViewById(R.id.tv_radius);

		titleText = (TextView) getActivity().findViewById(R.id.tv_title);
		searchEdit = (EditText) getActivity().findViewById(R.id.edt_search);
		rightButton = (ImageButton) getActivity().findViewById(R.id.ib_right);

		logoImage = (ImageView) rootView.findViewById(R.id.iv_logo);

		// The shared toolbar is switched to the plain title mode: search hidden, title shown,
		// right button invisible but still taking up its space.
		titleText.setText(getResources().getString(R.string.txt_settings));
		searchEdit.setVisibility(View.GONE);
		titleText.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE);

		// The version string gets a "v" prefix, so a version of 2.1 is shown as "v2.1".
		appVersionText.setText("v" + CommonUtilities.getAppVersion(getActivity()));
		updateRadiusText();

		// Password change needs a session token, so the row only shows when a user is loaded.
		if (user != null) {
			changePasswordLayout.setVisibility(View.VISIBLE);
		} else {
			changePasswordLayout.setVisibility(View.GONE);
		}
	}

	private void setupClickListeners() {
		CommonUtilities.setupHideKeyboardOnTouch(getActivity(), rootLayout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that ClickUtils.isFastClick flags for the 1000 argument are ignored, so a
				// quick double tap cannot stack two fragments.
				if (!ClickUtils.isFastClick(1000)) {
					AboutUsFragment fragment = new AboutUsFragment();
					Bundle bundle = new Bundle();
					bundle.putString("fragment_from", TAG);
					fragment.setArguments(bundle);

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					// The transaction uses add plus hide instead of replace, so this fragment
					// keeps its views and state. Popping the back stack entry named TAG shows it
					// again.
					transaction.add(R.id.frame_container, fragment);
					transaction.hide(SettingsFragment.this);
					transaction.addToBackStack(TAG);
					transaction.commit();
				}
			}
		});

		termsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					TermsAndConditionFragment fragment = new TermsAndConditionFragment();
					Bundle bundle = new Bundle();
					bundle.putString("fragment_from", TAG);
					fragment.setArguments(bundle);

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.frame_container, fragment);
					transaction.hide(SettingsFragment.this);
					transaction.addToBackStack(TAG);
					transaction.commit();
				}
			}
		});

		languageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					showLanguageDialog();
				}
			}
		});

		changePasswordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					showChangePasswordDialog();
				}
			}
		});

		radiusLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					RadiusSettingFragment fragment = new RadiusSettingFragment();
					Bundle bundle = new Bundle();
					bundle.putString("fragment_from", TAG);
					fragment.setArguments(bundle);

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.add(R.id.frame_container, fragment);
					transaction.hide(SettingsFragment.this);
					transaction.addToBackStack(TAG);
					transaction.commit();
				}
			}
		});

		contactUsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					String emailAddress = getResources().getString(R.string.txt_recipient_email);
					String mailSubject = getResources().getString(R.string.txt_enquiries_regarding_i_merchants);

					String[] send_to = new String[]{emailAddress};
					// ACTION_SENDTO with a mailto URI limits the handlers to email clients. The
					// address is also put in EXTRA_EMAIL and the subject in EXTRA_SUBJECT.
					Uri uri = Uri.fromParts("mailto", emailAddress, null);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra(Intent.EXTRA_EMAIL, send_to);
					intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
					intent.putExtra(Intent.EXTRA_TEXT, "");
					try {
						startActivity(Intent.createChooser(intent, getString(R.string.txt_choose_email_client_from)));
					} catch (ActivityNotFoundException ex) {
						CommonUtilities.showToast(getActivity(), getResources().getString(R.string.txt_no_email_client_installed));
					}
				}
			}
		});

		websiteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ClickUtils.isFastClick(1000)) {
					// Unlike the email row, this startActivity call has no
					// ActivityNotFoundException handler.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop-portal.example"));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Shows a dialog that cannot be cancelled and offers to log out now or later. "Later" only
	 * closes the dialog and leaves the session as it is.
	 */
	private void showPasswordChangedDialog(String newPassword) {
		// custom dialog
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View view = factory.inflate(R.layout.dialog_common_two_buttons, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		Button okButton = (Button) view.findViewById(R.id.btn_ok);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
		TextView titleText = (TextView) view.findViewById(R.id.tv_title);
		TextView messageText = (TextView) view.findViewById(R.id.tv_msg);

		// Only the text setup is inside the try. If a string lookup fails, the failure is logged
		// and the dialog still opens with the layout's default texts.
		try {
			titleText.setText(getResources().getString(R.string.app_name));
			messageText.setText(getResources().getString(R.string.txt_password_changed_success_message));

			cancelButton.setText(getResources().getString(R.string.txt_later));
			okButton.setText(getResources().getString(R.string.txt_logout_now));
		}catch (Exception e){
			Log.e(TAG, ""+e.getMessage());
		}

		passwordDialog = builder.create();
		// The transparent window background lets the inflated layout's own background show instead
		// of the default dialog frame.
		passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		passwordDialog.show();

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After logout there is no user, so the row is hidden to match the rule in
				// bindViews.
				changePasswordLayout.setVisibility(View.GONE);
				passwordDialog.dismiss();
				sessionManager.logout(true);
				// The refresh_menu action is sent after logout, so its receivers can rebuild the
				// menu for the logged-out state.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.ixririx.imerchant.main_activity.refresh_menu"));
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
			}
		});
	}

	/**
	 * Builds the change-password form. The new and confirm fields are local finals captured by the
	 * save listener, while the current-password field is stored on the fragment for the async
	 * result.
	 */
	private void showChangePasswordDialog() {
		// custom dialog
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View view = factory.inflate(R.layout.dialog_change_password, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		currentPasswordEdit = (EditText) view.findViewById(R.id.edt_current_password);
		final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edt_new_password);
		final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edt_confirm_pasword);
		TextView errorText = (TextView) view.findViewById(R.id.tv_error);
		Button saveButton = (Button) view.findViewById(R.id.btn_save);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		// errorText is never shown here, because each validation error goes on its own field
		// through setError.
		errorText.setVisibility(View.GONE);

		passwordDialog = builder.create();
		passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		passwordDialog.show();

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Errors from the previous attempt are cleared first, so only the first failing
				// check below shows a message.
				currentPasswordEdit.setError(null);
				newPasswordEdit.setError(null);
				confirmPasswordEdit.setError(null);

				// Inputs are trimmed before they are checked and sent, so " abc1 " and "abc1"
				// count as the same password.
				String currentPassword = currentPasswordEdit.getText().toString().trim();
				String newPassword = newPasswordEdit.getText().toString().trim();
				String confirmPassword = confirmPasswordEdit.getText().toString().trim();

				// Checks run in order and stop at the first failure: current empty, new empty, new
				// rejected by isValidPassword, confirm empty, and then a mismatch. For example, if
				// current is filled, new is accepted, and confirm differs from new, only the
				// confirm field gets the mismatch error.
				if(TextUtils.isEmpty(currentPassword)){
					currentPasswordEdit.setError(getResources().getString(R.string.txt_please_enter_current_password));
					currentPasswordEdit.requestFocus();
				} else if(TextUtils.isEmpty(newPassword)){
					newPasswordEdit.setError(getResources().getString(R.string.txt_please_enter_new_password));
					newPasswordEdit.requestFocus();
				} else if( !ValidationUtils.isValidPassword(newPassword)){
					newPasswordEdit.setError(getResources().getString(R.string.txt_password_validation_message));
					newPasswordEdit.requestFocus();
				} else if (TextUtils.isEmpty(confirmPassword)){
					confirmPasswordEdit.setError(getResources().getString(R.string.txt_please_confirm_new_password));
					confirmPasswordEdit.requestFocus();
				} else if (!newPassword.equals(confirmPassword)){
					confirmPasswordEdit.setError(getResources().getString(R.string.txt_new_password_confirmation_mismatch));
					confirmPasswordEdit.requestFocus();
				} else {
					// When NetworkUtils reports no connection, nothing is sent and the form stays
					// open for another try.
					if(NetworkUtils.isNetworkAvailable(getActivity(),true,false)){
						// The form stays open while the request runs. onPostExecute closes it only
						// on success or after an exception.
						new updatePasswordTask(currentPassword, newPassword).execute();
					}
				}
			}
		});
	}

	/**
	 * Builds the language picker. All ten language buttons share one listener that tells them
	 * apart by view id.
	 */
	private void showLanguageDialog() {
		// custom dialog
		LayoutInflater factory = LayoutInflater.from(getActivity());
		View view = factory.inflate(R.layout.dialog_switch_language, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setCancelable(false);

		Button arabicButton = (Button) view.findViewById(R.id.btn_arabic);
		Button chineseSimplifiedButton = (Button) view.findViewById(R.id.btn_chinese_simplified);
		Button chineseTraditionalButton = (Button) view.findViewById(R.id.btn_chinese_traditional);
		Button englishButton = (Button) view.findViewById(R.id.btn_english);
		Button hindiButton = (Button) view.findViewById(R.id.btn_hindi);
		Button malayButton = (Button) view.findViewById(R.id.btn_melayu);
		Button spanishButton = (Button) view.findViewById(R.id.btn_spanish);
		Button thaiButton = (Button) view.findViewById(R.id.btn_thai);
		Button turkishButton = (Button) view.findViewById(R.id.btn_turkish);
		Button vietnameseButton = (Button) view.findViewById(R.id.btn_vietnamese);
		Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);

		languageDialog = builder.create();
		languageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		languageDialog.show();

		View.OnClickListener languageButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				languageDialog.dismiss();
				// Each of the ten buttons given this listener has a case below, so the empty
				// default is only left in place for a view id with no case.
				String selectedLanguageId = "";
				switch (v.getId()) {
					case R.id.btn_arabic:
						// arabic
						selectedLanguageId = "ar";
						break;
					case R.id.btn_chinese_simplified:
						// simplified chinese
						selectedLanguageId = "zh";
						break;
					case R.id.btn_chinese_traditional:
						// traditional chinese
						selectedLanguageId = "za";
						break;
					case R.id.btn_english:
						// english
						selectedLanguageId = "en";
						break;
					case R.id.btn_hindi:
						// hindi
						selectedLanguageId = "hi";
						break;
					case R.id.btn_melayu:
						// bahasa malay
						selectedLanguageId = "ms";
						break;
					case R.id.btn_spanish:
						// spanish
						selectedLanguageId = "es";
						break;
					case R.id.btn_thai:
						// thai
						selectedLanguageId = "th";
						break;
					case R.id.btn_turkish:
						// turkish
						selectedLanguageId = "tr";
						break;
					case R.id.btn_vietnamese:
						// vietnamese
						selectedLanguageId = "vi";
						break;
				}

				// Picking the language that is already stored only closes the dialog. There is no
				// save and no relaunch.
				if(!selectedLanguageId.equals(settingsManager.getLanguage())){
					settingsManager.setLanguage(selectedLanguageId);
					// The "updated" flag is stored next to the code for code elsewhere that reads
					// it through SettingsManager.
					settingsManager.setLanguageUpdated(true);
					updateLanguageDisplay();

					Intent intent = new Intent(getActivity(), MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and
					// closes the activities above it. overridePendingTransition(0, 0) turns off
					// the switch animation.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
				}
			}
		};

		arabicButton.setOnClickListener(languageButtonListener);
		chineseSimplifiedButton.setOnClickListener(languageButtonListener);
		chineseTraditionalButton.setOnClickListener(languageButtonListener);
		englishButton.setOnClickListener(languageButtonListener);
		hindiButton.setOnClickListener(languageButtonListener);
		malayButton.setOnClickListener(languageButtonListener);
		spanishButton.setOnClickListener(languageButtonListener);
		thaiButton.setOnClickListener(languageButtonListener);
		turkishButton.setOnClickListener(languageButtonListener);
		vietnameseButton.setOnClickListener(languageButtonListener);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				languageDialog.dismiss();
			}
		});
	}

	private void updateRadiusText(){
		// 200 is both the fallback when the stored value cannot be parsed and the threshold for
		// "worldwide".
		int radius = 200;
		try {
			// The cast truncates the parsed value. "35.7" becomes 35 and is shown by putting 35 in
			// place of "[distance]". "250" becomes 250, which is 200 or more, so the worldwide
			// text is shown.
			radius = (int) Double.parseDouble(settingsManager.getRadius());
		}catch (Exception e){
			Log.e(TAG, "exception", e);
		}
		if(radius >= 200){
			radiusText.setText(getResources().getString(R.string.txt_worldwide));
		}else {
			radiusText.setText(getResources().getString(R.string.txt_distance_km).replace("[distance]", String.valueOf(radius)));
		}
	}

	private void updateLanguageDisplay() {
		// Only "zh" and "za" get their own logo; every other listed code uses the default logo. A
		// code with no case leaves the text and logo as the layout set them.
		switch (settingsManager.getLanguage()) {
			case "en":
				// english
				languageText.setText(getResources().getString(R.string.txt_english));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "zh":
				// simplified chinese
				languageText.setText(getResources().getString(R.string.txt_chinese_simplified));
				logoImage.setImageResource(R.drawable.ic_menu_logo_zh);
				break;
			case "za":
				// traditional chinese
				languageText.setText(getResources().getString(R.string.txt_chinese_traditional));
				logoImage.setImageResource(R.drawable.ic_menu_logo_za);
				break;
			case "ms":
				// bahasa malay
				languageText.setText(getResources().getString(R.string.txt_bahasa_melayu));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "th":
				// thai
				languageText.setText(getResources().getString(R.string.txt_thai));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "vi":
				// vietnamese
				languageText.setText(getResources().getString(R.string.txt_vietnamese));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "ar":
				// arabic
				languageText.setText(getResources().getString(R.string.txt_arabic));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "hi":
				// hindi
				languageText.setText(getResources().getString(R.string.txt_hindi));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "es":
				// spanish
				languageText.setText(getResources().getString(R.string.txt_spanish));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
			case "tr":
				// turkish
				languageText.setText(getResources().getString(R.string.txt_turkish));
				logoImage.setImageResource(R.drawable.ic_menu_logo);
				break;
		}
	}

	/**
	 * Pops the top entry of the activity's back stack. It then sends set_toolbar only when the
	 * stored origin is MainActivity.TAG, so a settings screen opened from anywhere else leaves the
	 * toolbar alone.
	 */
	public static void restoreToolbar(FragmentActivity activity){
		activity.getSupportFragmentManager().popBackStack();

		if (!TextUtils.isEmpty(fragmentFrom) &&  fragmentFrom.equals(MainActivity.TAG)) {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ixririx.imerchant.home.set_toolbar"));
		}
	}

	private void registerRadiusReceiver(){
		radiusUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "receive: " + intent.getAction());

				// The filter from BroadcastUtils.createSettingsFilter can match other actions, so
				// only the update_radius action triggers a redraw.
				if (intent.getAction().equals("com.ixririx.imerchant.settings.update_radius")){
					updateRadiusText();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(radiusUpdateReceiver, BroadcastUtils.createSettingsFilter());
	}

	private void dismissPasswordDialog(){
		// Guards against no dialog having been created yet and against dismissing one that is
		// already closed.
		if (passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
	}

	/*
	 * Web Service
	 */
	private class updatePasswordTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These fields are set when the task is constructed on the UI thread, so the token and
		 * user id are taken at the moment Save is pressed.
		 */
		WebService webService = new WebService(getActivity());
		private final String action = actionName;
		private final String token = user.getSessionToken();
		private final String companyUserId = user.getUserId();
		private final String password;
		private final String newPassword;

		updatePasswordTask(String currentPassword, String newPassword) {
			this.password = currentPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Prepare the parameters
			requestParams = new RequestParams();
			// The request carries the action name, session token, company user id, and both
			// passwords.
			requestParams.addParam("sAction", this.action);
			requestParams.addParam("sToken", this.token);
			requestParams.addParam("iCompanyUserId", this.companyUserId);
			// Both passwords are passed through ValidationUtils.md5Hash before being sent.
			requestParams.addParam("sPassword", ValidationUtils.md5Hash(password));
			requestParams.addParam("sNewPassword", ValidationUtils.md5Hash(newPassword));
			// fetchWebService runs here on the background thread. The response map is expected to
			// contain "success" and "error" entries.
			responseData = webService.fetchWebService(requestParams);
			// Boolean.parseBoolean returns true only for the text "true", ignoring case, so any
			// other value counts as a failure.
			success = Boolean.parseBoolean(responseData.get("success").toString());
			errorMessage = responseData.get("error").toString();
			Log.d("RESPONSE", String.valueOf(responseData));

			// A failure is only logged here; the UI reaction happens in onPostExecute.
			if (!success) {
				Log.e(TAG, "Couldn't get any data from the url");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The loading indicator is shown on the UI thread before the background work starts.
			CommonUtilities.showLoading(getActivity());
		}

		@Override
		protected void onPostExecute(Void args) {
			super.onPostExecute(args);
			// The loading indicator is dismissed before the isAdded check, so it closes even when
			// the fragment has already gone.
			CommonUtilities.dismissLoading();

			// A detached fragment cannot reach its resources or activity, so the result is
			// dropped.
			if (!SettingsFragment.this.isAdded()) {
				return;
			}

			try {
				// On success the form closes and the logout prompt opens. On failure the server's
				// message goes on the current-password field, and the form stays open with the
				// keyboard shown.
				if (success) {
					dismissPasswordDialog();
					showPasswordChangedDialog(newPassword);
				} else {
					currentPasswordEdit.setError(errorMessage);
					currentPasswordEdit.requestFocus();
					CommonUtilities.showKeyboard(getActivity(), currentPasswordEdit);
				}

			} catch (NullPointerException ex) {
				Log.e(TAG, "exception", ex);
				dismissPasswordDialog();
				CommonUtilities.showToast(getContext(), getResources().getString(R.string.txt_fail_try_again));
			}
		}
	}
}
