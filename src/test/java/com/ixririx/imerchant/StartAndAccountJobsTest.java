/*
 * Drives the app end to end under Robolectric: each test reaches a screen through the shared
 * support helpers, acts with taps and typed text, then checks the activity or fragment shown, the
 * drawer menu, dialog text, or what the stub server stored. Tests that register accounts change
 * the server's data, so it is reset before each test. The private helpers build on one another:
 * openSplash keeps the splash controller that the permission test later pauses and resumes,
 * answerPermissions feeds the shadow's last permission request back into the activity, and
 * setConnected changes the shadow network and then broadcasts so registered receivers react. Where
 * a test checks the shape of a server reply rather than a screen, it calls WebService directly.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerCamera;
import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.drawerHeader;
import static com.ixririx.imerchant.AppTestSupport.drawerMenu;
import static com.ixririx.imerchant.AppTestSupport.follow;
import static com.ixririx.imerchant.AppTestSupport.grantStartPermissions;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.leaveAndComeBack;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.nextForResult;
import static com.ixririx.imerchant.AppTestSupport.openLogin;
import static com.ixririx.imerchant.AppTestSupport.pickFromSearchDialog;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.startApp;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.type;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForStoreForm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ixririx.imerchant.Activity.ForgotPasswordActivity;
import com.ixririx.imerchant.Activity.LoginActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Activity.NoInternetConnectionActivity;
import com.ixririx.imerchant.Activity.RegisterActivity;
import com.ixririx.imerchant.Activity.SplashScreenActivity;
import com.ixririx.imerchant.Activity.TermsAndConditionsActivity;
import com.ixririx.imerchant.Fragment.FavouriteStoreFragment;
import com.ixririx.imerchant.Fragment.HomeCollapsingFragment;
import com.ixririx.imerchant.Fragment.ManageAdminRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageBranchRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageProductRecyclerFragment;
import com.ixririx.imerchant.Fragment.ManageStoreFragment;
import com.ixririx.imerchant.Fragment.SettingsFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;
import com.ixririx.imerchant.Fragment.ViewUserProfileFragment;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.ValidationUtils;
import com.ixririx.imerchant.Utils.WebServiceUtils.RequestParams;
import com.ixririx.imerchant.Utils.WebServiceUtils.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs J01-J13: start-up, the drawer, log in and out, registration, forgotten password and terms,
 * each run from the splash screen against the stub server as its user runs it, then the rules and
 * error paths they rest on. Photos are decoded and cropped, so graphics are native. ClickUtils is
 * instrumented so that its clock follows the looper's, which tap() moves on by a user's pause.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndAccountJobsTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Registration adds accounts to the stub server, and the login tests rely on the seeded
        // accounts and their passwords, so every test starts from the same data.
        resetServer();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j01_grantStartPermissionsAndEnterTheApp() {
        // openSplash denies the three start permissions first, so the splash screen has to ask for
        // them as soon as it is set up.
        SplashScreenActivity splash = openSplash();
        // The shadow records the last requestPermissions call, and the permission array is
        // compared as an ordered list, so the splash must ask for camera, storage and location in
        // exactly that order.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));

        // Answering with PERMISSION_GRANTED also grants the permissions at the application level,
        // so later permission checks agree with the answer the activity received.
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);

        // With every permission granted the splash finishes itself; nextStarted skips the recorded
        // permission-prompt intent so that follow receives the intent for MainActivity.
        assertTrue(splash.isFinishing());
        MainActivity main = follow(nextStarted(splash), MainActivity.class);
        assertTrue(CommonUtilities.getCurrentFragment(main) instanceof HomeCollapsingFragment);
    }

    /**
     * Walks every drawer destination while logged in as an account that sees all the management
     * items, checking both the fragment shown and the checked menu item.
     */
    @Test
    public void j02_navigateWithTheDrawer() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        // LinkedHashMap keeps insertion order, so the drawer is walked in a fixed sequence that
        // ends on Home, which also checks that Home can be reached again from another screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.nav_manage_admin, ManageAdminRecyclerFragment.class);
        screens.put(R.id.nav_manage_store, ManageStoreFragment.class);
        screens.put(R.id.nav_manage_branches, ManageBranchRecyclerFragment.class);
        screens.put(R.id.nav_manage_products, ManageProductRecyclerFragment.class);
        screens.put(R.id.nav_favourite, FavouriteStoreFragment.class);
        screens.put(R.id.nav_settings, SettingsFragment.class);
        screens.put(R.id.nav_home, HomeCollapsingFragment.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            chooseDrawerItem(main, screen.getKey());
            // The comparison is on the exact class rather than instanceof, so a subclass shown in
            // place of the expected fragment fails.
            assertEquals(screen.getValue(), CommonUtilities.getCurrentFragment(main).getClass());
            // The drawer must mark the chosen item as checked, not only show its fragment.
            assertTrue(drawerMenu(main).findItem(screen.getKey()).isChecked());
            // The user lets each screen finish loading before choosing the next one.
            if (screen.getKey() == R.id.nav_manage_store) {
                // Only the store screen gets this extra wait; every other screen counts as ready
                // once no loading dialog shows.
                waitForStoreForm(main);
            }
            // Waiting until the loading dialog is gone means no request from this screen is still
            // pending when the next drawer item is chosen.
            waitFor("the screen to load", () -> !loadingShown());
        }
    }

    @Test
    public void j03_logOut() {
        MainActivity main = logIn("manager@example.com", "Manager123");
        chooseDrawerItem(main, R.id.nav_logout);
        // Logging out asks for confirmation first; dialogTexts collects the text of the dialog
        // currently showing.
        assertTrue(dialogTexts().contains(main.getString(R.string.txt_logout_confirmation)));

        // The drawer changes only after the logout finishes, so the test waits for the login item
        // to appear instead of checking straight after the tap.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor("the logged-out drawer", () -> drawerMenu(main).findItem(R.id.nav_login).isVisible());

        // After logout the logout item is hidden, the header's no-login section is visible, and
        // Home is the fragment shown.
        assertFalse(drawerMenu(main).findItem(R.id.nav_logout).isVisible());
        assertEquals(View.VISIBLE, drawerHeader(main).findViewById(R.id.cl_no_login).getVisibility());
        assertTrue(CommonUtilities.getCurrentFragment(main) instanceof HomeCollapsingFragment);
    }

    @Test
    public void j04_openMyProfileFromTheDrawerHeader() {
        MainActivity main = logIn("staff@example.com", "Staff1234");
        // ib_left opens the drawer, so the header is tapped the way a user reaches it.
        tap(main.findViewById(R.id.ib_left));
        tap(drawerHeader(main).findViewById(R.id.cl_profile));

        Fragment shown = CommonUtilities.getCurrentFragment(main);
        assertTrue(shown instanceof ViewUserProfileFragment);
        // The account's email among the visible texts shows that the profile belongs to the
        // signed-in user.
        assertTrue(visibleTexts(shown.getView()).contains("staff@example.com"));
    }

    @Test
    public void j05_openMyOwnStorePageFromTheDrawerHeader() {
        MainActivity main = logIn("florist@example.com", "Florist123");
        tap(main.findViewById(R.id.ib_left));
        // This account has a store, so the header offers the view-store link; for an account
        // without one the link is GONE, as drawerItemsFollowLoginStateAndRole checks.
        tap(drawerHeader(main).findViewById(R.id.tv_view_store));

        Fragment shown = CommonUtilities.getCurrentFragment(main);
        assertTrue(shown instanceof StoreDetailsFragment);
        TextView storeName = shown.getView().findViewById(R.id.tv_store_name);
        // The store name arrives from the server after the fragment appears, so it is waited for;
        // contentEquals compares the CharSequence from getText directly.
        waitFor("the store details", () -> "Bloom Florist".contentEquals(storeName.getText()));
    }

    @Test
    public void j06_waitOutALostConnection() {
        MainActivity main = startApp();
        // Losing the network makes MainActivity start the offline screen, which follow then brings
        // up.
        setConnected(false);
        NoInternetConnectionActivity offline = follow(shadowOf(main).getNextStartedActivity(), NoInternetConnectionActivity.class);
        assertTrue(visibleTexts(offline.getWindow().getDecorView()).contains(main.getString(R.string.label_no_internet_connection)));

        setConnected(true);

        // When the connection returns, the offline screen finishes on its own.
        assertTrue(offline.isFinishing());
    }

    @Test
    public void j07_logInWithEmailAndPassword() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        // The drawer header takes the user's name from the account that logged in.
        assertEquals("Aina Rahman", ((TextView) drawerHeader(main).findViewById(R.id.tv_name)).getText().toString());

        logOut(main);
        LoginActivity next = openLogin(main);
        // After logout the login form comes back filled with the email and password last used, so
        // those values outlive the logout.
        assertEquals("owner@example.com", text(next, R.id.edt_email));
        assertEquals("Owner1234", text(next, R.id.edt_password));
    }

    @Test
    public void j08_goToRegistrationFromLogin() {
        LoginActivity login = openLogin(startApp());
        tap(login.findViewById(R.id.tv_register));

        RegisterActivity register = follow(shadowOf(login).getNextStartedActivity(), RegisterActivity.class);
        // The heading text shows that the merchant registration form opened.
        assertTrue(visibleTexts(register.getWindow().getDecorView()).contains(register.getString(R.string.txt_merchant_registration)));
    }

    @Test
    public void j09_recoverAForgottenPassword() {
        ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.edt_email, "owner@example.com");
        tap(forgot.findViewById(R.id.btn_submit));

        // The dialog shows the server's message word for word, including the email that was
        // submitted.
        waitFor("the reset reply", () -> dialogTexts().contains("A link to reset your password has been sent to owner@example.com"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // OK on the success reply closes the screen; after an unknown email it stays open, as
        // forgotPasswordForm_mistakeAndAnUnknownEmail checks.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void j10_registerANewAccount() {
        RegisterActivity register = openRegister();
        // Choosing the individual type hides the company name row, and this registration then ends
        // in the plain success message rather than the create-store offer.
        register.findViewById(R.id.rb_individual).performClick();
        assertEquals(View.GONE, register.findViewById(R.id.ll_company_name).getVisibility());
        // The country row opens a searchable list, and pickFromSearchDialog chooses the entry with
        // this text.
        tap(register.findViewById(R.id.ll_country));
        pickFromSearchDialog("Singapore");
        // reading the terms and coming back keeps the chosen country
        tap(register.findViewById(R.id.tv_agreement));
        // The form must keep its values through the trip to the terms screen and back.
        leaveAndComeBack(register);
        assertEquals("Singapore", text(register, R.id.tv_country));
        // A fresh email for every run, because the server refuses an email that is already
        // registered.
        String email = newEmail();
        fillRegister(register, "Ivy Tan", "0123000111", email, "Secret123");
        tap(register.findViewById(R.id.btn_register));

        waitFor("the success dialog", () -> dialogTexts().contains(register.getString(R.string.txt_registration_success_message)));
        // Logging in as the new account through WebService shows that the server stored it, and
        // the login reply carries its type and country.
        JSONObject account = serverAccount(email, "Secret123");
        assertEquals("Individual", account.optString("user_type"));
        assertEquals("Singapore", account.optString("country"));
    }

    @Test
    public void j11_pickAndCropARegistrationPhoto() throws Exception {
        RegisterActivity register = openRegister();
        // Tapping the profile circle opens a sheet that offers the camera or the gallery.
        tap(register.findViewById(R.id.iv_profile));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        // answerCamera returns a picture as the camera result, and cropAndHandBack runs the crop
        // screen and returns its output to the register screen.
        answerCamera(register);
        cropAndHandBack(register);

        // The camera picture is expected to be red at its centre; centreColour rounds each channel
        // so JPEG noise does not break the comparison.
        waitFor("the photo in the circle", () -> centreColour(register.findViewById(R.id.iv_profile)) == Color.RED);

        // registering sends the cropped photo
        String email = newEmail();
        // The individual type is not chosen here, so designation and company name are filled, and
        // success then offers to create a store.
        fillRegister(register, "Ravi Kumar", "0123000444", email, "Secret123");
        ((EditText) register.findViewById(R.id.edt_designation)).setText("Owner");
        ((EditText) register.findViewById(R.id.edt_company_name)).setText("Ravi Tailors");
        tap(register.findViewById(R.id.btn_register));
        waitFor("the success dialog", () -> dialogTexts().contains(register.getString(R.string.txt_create_store_now)));
        // The server keeps uploaded profile images under this folder, named by the fullimage field
        // of the login reply.
        String photo = server().getBaseUrl() + "/uploads/images/mobileuser/"
                + serverAccount(email, "Secret123").optString("fullimage");
        try (InputStream in = new URL(photo).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            // The uploaded photo is 500 by 500 pixels, so the crop result is sent at that square
            // size.
            assertEquals(List.of(500, 500), List.of(sent.getWidth(), sent.getHeight()));
        }
    }

    @Test
    public void j12_afterRegisteringGoStraightToCreatingTheStore() {
        RegisterActivity register = openRegister();
        fillRegister(register, "Omar Malik", "0123000222", newEmail(), "Secret123");
        ((EditText) register.findViewById(R.id.edt_designation)).setText("Director");
        ((EditText) register.findViewById(R.id.edt_company_name)).setText("Malik Trading");
        tap(register.findViewById(R.id.btn_register));
        waitFor("the success dialog", () -> dialogTexts().contains(register.getString(R.string.txt_create_store_now)));

        // OK on the create-store offer starts MainActivity on the store form, with the drawer
        // already showing the new user as logged in.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));

        MainActivity main = follow(shadowOf(register).getNextStartedActivity(), MainActivity.class);
        assertTrue(CommonUtilities.getCurrentFragment(main) instanceof ManageStoreFragment);
        assertTrue(drawerMenu(main).findItem(R.id.nav_manage_store).isChecked());
        assertEquals("Omar Malik", ((TextView) drawerHeader(main).findViewById(R.id.tv_name)).getText().toString());

        waitFor("the store form to load", () -> !loadingShown());
        // Back from the store form returns to Home inside MainActivity; idle lets the fragment
        // change run before the check.
        main.onBackPressed();
        idle();
        assertTrue(CommonUtilities.getCurrentFragment(main) instanceof HomeCollapsingFragment);
    }

    @Test
    public void j13_readTheTermsWhileRegistering() {
        RegisterActivity register = openRegister();
        tap(register.findViewById(R.id.tv_agreement));

        TermsAndConditionsActivity terms = follow(shadowOf(register).getNextStartedActivity(), TermsAndConditionsActivity.class);
        WebView page = terms.findViewById(R.id.wv_about_us);
        // getLastLoadData stays null until the page calls loadData, so this waits for the terms
        // text to arrive.
        waitFor("the terms", () -> shadowOf(page).getLastLoadData() != null);
        // a WebView reads data in any other encoding as a URL, where "%" is an escape and "#" ends the page
        assertEquals("base64", shadowOf(page).getLastLoadData().encoding);
        // Decoding with Base64.DEFAULT and reading the bytes as UTF-8 gives back the HTML, and the
        // line with "100%" shows that a percent sign comes through the encoding intact.
        String shown = new String(Base64.decode(shadowOf(page).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(shown.contains("<h3>Terms and Conditions</h3>"));
        assertTrue(shown.contains("4. Reviews must be 100% your own."));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void startRefused_rationaleDialogThenSettingsDialog() {
        // The helper refuses every permission while the camera rationale flag is true, so the
        // splash explains why it needs them before asking again.
        SplashScreenActivity splash = openSplashRefusedWithRationale();
        assertTrue(dialogTexts().contains(splash.getString(R.string.permission_required)));

        // OK asks again; refused for good this time, the settings dialog sends the user to the app's page
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With the rationale flag false, the second refusal counts as permanent, and the splash
        // offers the system settings instead of asking again.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        assertTrue(dialogTexts().contains(splash.getString(R.string.permission_required_go_to_setting)));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The settings intent opens this app's detail page through a package: URI built from the
        // package name.
        Intent settings = nextStarted(splash);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.ixririx.imerchant", settings.getDataString());

        // granted there: coming back goes on to the app
        grantStartPermissions();
        // Pausing and resuming the stored controller mimics returning from settings, and the
        // splash then finds the permissions granted and continues to MainActivity.
        splashController.pause().resume();
        follow(nextStarted(splash), MainActivity.class);

        // Cancel on the rationale dialog closes the app
        SplashScreenActivity again = openSplashRefusedWithRationale();
        // A new splash refused again shows the rationale dialog, and Cancel there finishes the
        // activity.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    /**
     * Compares the visible drawer items, in menu order, for a guest and for several seeded
     * accounts; each logOut returns the drawer to its guest state before the next login.
     */
    @Test
    public void drawerItemsFollowLoginStateAndRole() {
        MainActivity main = startApp();
        assertEquals(List.of("nav_home", "nav_favourite", "nav_settings", "nav_login", "nav_register"), shownItems(main));

        main = logIn("staff@example.com", "Staff1234");
        assertEquals(List.of("nav_home", "nav_manage_products", "nav_favourite", "nav_settings", "nav_logout"), shownItems(main));
        logOut(main);

        main = logIn("newmerchant@example.com", "Merchant123");
        // This account sees the admin and store items, yet its header hides the view-store link.
        assertEquals(List.of("nav_home", "nav_manage_admin", "nav_manage_store", "nav_manage_products", "nav_favourite",
                "nav_settings", "nav_logout"), shownItems(main));
        assertEquals(View.GONE, drawerHeader(main).findViewById(R.id.tv_view_store).getVisibility());
        logOut(main);

        main = logIn("shopper@example.com", "Shopper123");
        // This account sees the store and product items but not the admin item.
        assertEquals(List.of("nav_home", "nav_manage_store", "nav_manage_products", "nav_favourite", "nav_settings",
                "nav_logout"), shownItems(main));
    }

    @Test
    public void offlineScreen_opensOncePerLossAndChecksAgainOnResume() {
        MainActivity main = startApp();
        setConnected(false);
        // Building the offline activity from the started intent lets the test drive its lifecycle
        // through the controller; the call also takes that intent off the started list.
        ActivityController<NoInternetConnectionActivity> offline = Robolectric.buildActivity(NoInternetConnectionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        setConnected(false);
        // A second loss while the offline screen is already up starts nothing new.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Back is ignored while offline, so the screen stays open.
        offline.get().onBackPressed();
        assertFalse(offline.get().isFinishing());

        // the network came back while the screen was away: it closes when it shows again
        offline.pause();
        // The network is restored without the broadcast that setConnected sends, so only the check
        // on resume can notice it.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connectedWifi());
        offline.resume();
        assertTrue(offline.get().isFinishing());

        // a new loss opens it again
        setConnected(false);
        // Once the screen has closed, a new loss starts it again.
        assertNotNull(shadowOf(main).getNextStartedActivity());
        setConnected(true);
    }

    /**
     * The login form checks fields in order: email present, email format, then password, and it
     * sends a request only when all three pass.
     */
    @Test
    public void loginForm_mistakesAndWrongPassword() {
        LoginActivity login = openLogin(startApp());
        EditText email = login.findViewById(R.id.edt_email), password = login.findViewById(R.id.edt_password);
        email.setText("");
        tap(login.findViewById(R.id.btn_login));
        // getError returns a CharSequence, so String.valueOf makes it comparable with the string
        // resource.
        assertEquals(login.getString(R.string.txt_please_enter_email_address), String.valueOf(email.getError()));

        email.setText("owner@example");
        tap(login.findViewById(R.id.btn_login));
        assertEquals(login.getString(R.string.txt_invalid_email), String.valueOf(email.getError()));

        email.setText("owner@example.com");
        password.setText("");
        tap(login.findViewById(R.id.btn_login));
        // Fixing the email clears its error when the form is checked again.
        assertNull(email.getError());
        assertEquals(login.getString(R.string.txt_please_enter_password), String.valueOf(password.getError()));

        password.setText("Wrong1234");
        tap(login.findViewById(R.id.btn_login));
        waitFor("the refusal", () -> dialogTexts().contains(login.getString(R.string.txt_incorrect_email_or_password)));
        // A refused login shows the server's refusal in a dialog and leaves the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerForm_mistakesAndAnEmailInUse() {
        RegisterActivity register = openRegister();
        // The email already belongs to a seeded account, so the form passes its own checks only to
        // be refused by the server at the end.
        fillRegister(register, "Lee Wei", "0123000333", "owner@example.com", "Secret123");
        EditText designation = register.findViewById(R.id.edt_designation), password = register.findViewById(R.id.edt_password),
                confirm = register.findViewById(R.id.edt_confirm_pasword);
        tap(register.findViewById(R.id.btn_register));
        // Without the individual type, designation is required, and it is checked before the
        // password.
        assertEquals(register.getString(R.string.txt_please_enter_designation), String.valueOf(designation.getError()));

        designation.setText("Manager");
        ((EditText) register.findViewById(R.id.edt_company_name)).setText("Lee Holdings");
        password.setText("secret123");
        tap(register.findViewById(R.id.btn_register));
        // An all-lowercase password breaks the password rule, which needs an uppercase letter (see
        // emailAndPasswordRules).
        assertEquals(register.getString(R.string.txt_password_validation_message), String.valueOf(password.getError()));

        password.setText("Secret123");
        confirm.setText("Secret124");
        tap(register.findViewById(R.id.btn_register));
        // The confirmation must match exactly; the two passwords differ only in the last
        // character.
        assertEquals(register.getString(R.string.txt_password_confirmation_mismatch), String.valueOf(confirm.getError()));

        confirm.setText("Secret123");
        tap(register.findViewById(R.id.btn_register));
        waitFor("the refusal", () -> dialogTexts().contains(register.getString(R.string.txt_email_registered)));
    }

    @Test
    public void forgotPasswordForm_mistakeAndAnUnknownEmail() {
        ForgotPasswordActivity forgot = openForgotPassword();
        EditText email = forgot.findViewById(R.id.edt_email);
        // An email with nothing after the @ fails the format check before any request is sent.
        email.setText("nobody@");
        tap(forgot.findViewById(R.id.btn_submit));
        assertEquals(forgot.getString(R.string.txt_invalid_email), String.valueOf(email.getError()));

        email.setText("nobody@example.com");
        tap(forgot.findViewById(R.id.btn_submit));
        waitFor("the refusal", () -> dialogTexts().contains("No account uses this email"));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        // After an unknown email the screen stays open so the user can try another address.
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void registrationPhoto_fromTheGalleryAndACropError() throws Exception {
        RegisterActivity register = openRegister();
        tapChooseFromGallery(register);
        // picture builds a test image of 800 by 600 pixels for the gallery to return; its centre
        // is expected to be blue after cropping.
        answerGallery(register, picture(register, 800, 600));
        cropAndHandBack(register);
        waitFor("the photo in the circle", () -> centreColour(register.findViewById(R.id.iv_profile)) == Color.BLUE);

        // leaving the gallery without a pick changes nothing and says nothing
        tapChooseFromGallery(register);
        // A canceled result with no data plays back a gallery closed without a pick; nextForResult
        // finds the request it answers.
        shadowOf(register).receiveResult(nextForResult(register), Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, centreColour(register.findViewById(R.id.iv_profile)));

        // a picked file that is no image: the crop screen fails and says so
        File notAnImage = new File(register.getCacheDir(), "notes.txt");
        // A text file passed off as a gallery pick lets the crop screen fail to decode it.
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        tapChooseFromGallery(register);
        answerGallery(register, notAnImage);
        cropAndHandBack(register);
        // The failure is reported in a toast, and since the earlier cancel left no toast, this one
        // comes from the crop failure.
        assertEquals(register.getString(R.string.txt_invalid_image_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webServiceReplies_failedStatusAndMissingKeys() {
        // server() is called first, as openSplash also does, before any request is sent.
        server();
        // No activity runs in this test, so the shared utilities are set up on the application
        // directly before WebService is built.
        CommonUtilities.initOnAppStart(RuntimeEnvironment.getApplication());
        WebService webService = new WebService(RuntimeEnvironment.getApplication());
        // fetchEndpoint sends the parameters to a given path, while fetchWebService sends them to
        // the default page; the same login parameters are used for both.
        RequestParams login = params("sAction", "login", "username", "owner@example.com", "password", "Owner1234");

        // a reply other than 2xx: its body is not read
        Map<String, Object> reply = webService.fetchEndpoint("/rest/missing.php", login);
        // Replies hold success as the strings "true" or "false", and a reply that is not 2xx gives
        // the fixed error text without reading the body.
        assertEquals(List.of("false", "Fail to get http response."), List.of(reply.get("success"), reply.get("error")));

        // the login reply on the page that marks success by "status": no "status" key, so no success and no error text
        reply = webService.fetchWebService(login);
        assertEquals(List.of("false", ""), List.of(reply.get("success"), reply.get("error")));

        // a refused login: the error is the first "Status" entry's id
        reply = webService.fetchEndpoint("/rest/login.php", params("sAction", "login", "username", "owner@example.com", "password", "x"));
        // The login page reports a refusal inside a "Status" array, and the error text is the id
        // of its first entry.
        assertEquals(List.of("false", "Invalid email or password"), List.of(reply.get("success"), reply.get("error")));

        // status other than "Success": the error is the reply's message
        reply = webService.fetchWebService(params("sAction", "updtPassword", "sToken", "none"));
        // A token the server does not accept yields a non-"Success" status, and its message
        // becomes the error text.
        assertEquals(List.of("false", "Please log in"), List.of(reply.get("success"), reply.get("error")));
    }

    /**
     * Two show calls from one screen followed by a single dismiss leave no loading dialog, so the
     * calls share one dialog rather than stacking.
     */
    @Test
    public void loadingDialog_twoRequestsOfOneScreenShareIt() {
        LoginActivity login = openLogin(startApp());
        CommonUtilities.showLoading(login);
        CommonUtilities.showLoading(login);
        CommonUtilities.dismissLoading();
        assertFalse(loadingShown());
    }

    @Test
    public void emailAndPasswordRules() {
        // A plus sign and a domain with several parts are accepted; a domain without a dot after
        // the @ and an empty string are refused.
        assertTrue(ValidationUtils.isValidEmail("ivy.tan+shop@example.com.my"));
        assertFalse(ValidationUtils.isValidEmail("ivy@example"));
        assertFalse(ValidationUtils.isValidEmail(""));

        // Passwords need an uppercase and a lowercase letter plus a digit or a symbol, allow no
        // space, and six characters are too few while eight pass.
        assertTrue(ValidationUtils.isValidPassword("Abcdefg1"));
        assertTrue(ValidationUtils.isValidPassword("Abcdefg!"));
        assertFalse(ValidationUtils.isValidPassword("abcdefg1"));
        assertFalse(ValidationUtils.isValidPassword("ABCDEFG1"));
        assertFalse(ValidationUtils.isValidPassword("Abcdefgh"));
        assertFalse(ValidationUtils.isValidPassword("Abc defg1"));
        assertFalse(ValidationUtils.isValidPassword("Abcde1"));
    }

    // ------------------------------------------------------------------ helpers

    private ActivityController<SplashScreenActivity> splashController;

    /** The splash screen on a device where the app holds no permission yet. */
    private SplashScreenActivity openSplash() {
        // server() is called before the splash is built, as
        // webServiceReplies_failedStatusAndMissingKeys also does.
        server();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup runs create, start and resume, and the splash asks for permissions along that
        // path; the controller is kept in the field so a later test step can pause and resume the
        // same activity.
        splashController = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return splashController.get();
    }

    /**
     * A splash whose first request was refused while the rationale flag was set, so the rationale
     * dialog is showing when it returns.
     */
    private SplashScreenActivity openSplashRefusedWithRationale() {
        SplashScreenActivity splash = openSplash();
        // Only the camera's rationale flag is set, which is enough for the rationale dialog to
        // show.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        return splash;
    }

    /** Hands the system's answer to the last permission request back to the activity. */
    private static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // One answer per requested permission, all the same value, as a user who allows or refuses
        // everything would give.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting at the application level as well keeps later permission checks in step with
            // the answer handed to the activity.
            grantStartPermissions();
        }
        // The recorded request code and permissions are passed back unchanged, as the system would
        // after its prompt; idle then runs any dialog or activity start the answer posts.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    /**
     * Only AlertDialog offers getButton for the positive and negative buttons, hence the cast of
     * the latest dialog.
     */
    private static void pressDialogButton(int which) {
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    /** The next activity started, past the system's permission prompts. */
    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the permission prompt as a started activity with
        // ACTION_REQUEST_PERMISSIONS, so those are skipped; the result is null when nothing else
        // was started.
        while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Gives the resource names of the visible drawer items in menu order, for example nav_home,
     * nav_favourite, nav_settings, nav_login and nav_register for a guest.
     */
    private static List<String> shownItems(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < drawerMenu(main).size(); i++) {
            MenuItem item = drawerMenu(main).getItem(i);
            if (item.isVisible()) {
                shown.add(main.getResources().getResourceEntryName(item.getItemId()));
            }
        }
        return shown;
    }

    /**
     * The same confirm-and-wait steps as j03, for tests that only need to be logged out.
     */
    private static void logOut(MainActivity main) {
        chooseDrawerItem(main, R.id.nav_logout);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor("the logged-out drawer", () -> drawerMenu(main).findItem(R.id.nav_login).isVisible());
    }

    /**
     * A connected, available Wi-Fi network with subtype 0, used wherever the tests need the device
     * online.
     */
    private static NetworkInfo connectedWifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /** Switches the network and lets the system tell the registered receivers. */
    private static void setConnected(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(connected ? connectedWifi() : null);
        // The broadcast reaches the registered receivers, and idle lets them run, including any
        // activity they start.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    private static ForgotPasswordActivity openForgotPassword() {
        LoginActivity login = openLogin(startApp());
        tap(login.findViewById(R.id.tv_forgot_password));
        return follow(shadowOf(login).getNextStartedActivity(), ForgotPasswordActivity.class);
    }

    private static RegisterActivity openRegister() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_register);
        RegisterActivity register = follow(shadowOf(main).getNextStartedActivity(), RegisterActivity.class);
        // The register screen fills the country row once its list has loaded, so tests wait for
        // non-empty text before touching the form.
        waitFor("the countries", () -> ((TextView) register.findViewById(R.id.tv_country)).getText().length() > 0);
        return register;
    }

    /**
     * nanoTime makes each generated email distinct, so repeated registrations never collide with
     * an earlier one.
     */
    private static String newEmail() {
        return "new" + System.nanoTime() + "@example.com";
    }

    /**
     * The confirm field always gets the same password, so a mismatch only happens where a test
     * sets one on purpose.
     */
    private static void fillRegister(RegisterActivity register, String name, String mobile, String email, String password) {
        ((EditText) register.findViewById(R.id.edt_full_name)).setText(name);
        ((EditText) register.findViewById(R.id.edt_mobile_number)).setText(mobile);
        ((EditText) register.findViewById(R.id.edt_email)).setText(email);
        ((EditText) register.findViewById(R.id.edt_password)).setText(password);
        ((EditText) register.findViewById(R.id.edt_confirm_pasword)).setText(password);
    }

    private static RequestParams params(String... keyValues) {
        RequestParams params = new RequestParams();
        // Arguments are read as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.addParam(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The account as the server gives it at login. */
    private static JSONObject serverAccount(String email, String password) {
        Map<String, Object> reply = new WebService(RuntimeEnvironment.getApplication()).fetchEndpoint("/rest/login.php",
                params("sAction", "login", "username", email, "password", password));
        // The data value is a JSON array in text form whose first element is the account; a
        // JSONException becomes an AssertionError so callers need no throws clause.
        assertEquals("true", reply.get("success"));
        try {
            return new JSONArray(String.valueOf(reply.get("data"))).getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour at the centre of the picture an image view shows, or 0 for no picture. */
    private static int centreColour(ImageView view) {
        // Without a bitmap the result is 0, which matches neither RED nor BLUE, so a waitFor on
        // the colour keeps waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Each channel is rounded to 0 or 255; for example a pixel of 250, 6, 3 gives 250/255 =
        // 0.98, rounded to 1 and so 255 for red, while green and blue round to 0, giving
        // Color.RED.
        int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // JPEG moves a plain colour by a few steps
        return Color.rgb(Math.round(Color.red(c) / 255f) * 255, Math.round(Color.green(c) / 255f) * 255,
                Math.round(Color.blue(c) / 255f) * 255);
    }

    /** Taps the photo circle and chooses "Choose from Gallery" in the sheet. */
    private static void tapChooseFromGallery(RegisterActivity register) {
        // The same sheet as the camera path in j11, choosing the gallery entry instead.
        tap(register.findViewById(R.id.iv_profile));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
    }
}
