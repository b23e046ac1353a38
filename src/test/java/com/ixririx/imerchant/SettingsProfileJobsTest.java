/*
 * Drives the settings and profile screens of MainActivity end to end under Robolectric, each test
 * starting from resetServer's seed data so that what one test changes on the stub server (a
 * password, a profile, a photo) never reaches the next. Every test enters through startApp or
 * logIn, reaches its screen through the drawer or the drawer header, and acts only by taps,
 * setText and slider moves. It then checks what the user would see: view texts, dialogs, toasts,
 * started intents and WebView load data. Anything that waits on the server or on posted work is
 * awaited with waitFor or waitForDialog instead of being asserted at once. The private helpers at
 * the end open the password form and the profile screens the same way every time, and turn a
 * WebView's load back into readable text.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerCamera;
import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.answerPermissionPrompt;
import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.drawerHeader;
import static com.ixririx.imerchant.AppTestSupport.drawerMenu;
import static com.ixririx.imerchant.AppTestSupport.follow;
import static com.ixririx.imerchant.AppTestSupport.giveLocation;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.pickFromSearchDialog;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.startApp;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.top;
import static com.ixririx.imerchant.AppTestSupport.view;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Fragment.SettingsFragment;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Jobs J44-J54 of the settings screen and the profile screens, run as their user runs them: from
 * the app's start (logged in where the job needs it), by taps and typing on the real screens,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileJobsTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Runs before every test; without it the password changed in j45 would make every later
        // login with the seed password fail.
        resetServer();
    }

    @Test
    public void j44_changeTheAppLanguage() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_language));
        // Choosing a language other than the current one starts a new MainActivity, so the test
        // follows the shadow's next started activity and never reads the old instance.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_chinese_simplified));

        // The app restarts its main screen, which applies the language and goes back to Settings.
        MainActivity restarted = follow(shadowOf(main).getNextStartedActivity(), MainActivity.class);
        waitFor("the settings screen", () -> top(restarted) instanceof SettingsFragment);
        assertEquals("Chinese (Simplified)", text(restarted, R.id.tv_language));
        // The locale is read from the restarted activity's configuration, because that new
        // activity is the one that applied the language.
        assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));
        ImageView drawerLogo = drawerHeader(restarted).findViewById(R.id.iv_logo);
        // getCreatedFromResId shows which drawable resource the logo was built from; the logo
        // differs per language, and traditional Chinese expects ic_menu_logo_za.
        assertEquals(R.drawable.ic_menu_logo_zh, shadowOf(drawerLogo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void j45_changeMyPassword() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        Dialog form = openPasswordForm(main);
        typePasswords(form, "Owner1234", "NewPass99", "NewPass99");
        tap(form.findViewById(R.id.btn_save));
        // waitForDialog matches a dialog by its message text, so this waits for the
        // change-password reply to come back as a success.
        Dialog done = waitForDialog(main.getString(R.string.txt_password_changed_success_message));

        tap(done.findViewById(R.id.btn_ok));
        // After OK, the drawer offers Login again, so the session is no longer logged in once the
        // password has changed.
        assertTrue(drawerMenu(main).findItem(R.id.nav_login).isVisible());
        // The server took the new password: logging in with it reaches the main screen again.
        assertNotNull(logIn("owner@example.com", "NewPass99"));
    }

    @Test
    public void j46_changeTheSearchRadius() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_radius));
        ((SeekBar) view(main, R.id.sb_radius)).setProgress(20);
        // setProgress runs outside any touch, so idle lets the posted listener work finish before
        // the label and the map are read.
        idle();
        assertEquals("20 km", text(main, R.id.tv_radius));
        // The map fragment's visible texts include one row per drawn circle; a 20 km choice must
        // appear as a radius of 20000.0 m, the kilometres times 1000.
        waitFor("the circle on the map", () -> visibleTexts(view(main, R.id.map_fragment)).stream()
                .anyMatch(row -> row.startsWith("Circle:") && row.endsWith("radius 20000.0 m")));

        // ib_right saves the choice; the label still reading 20 km afterwards shows that the value
        // was kept, not reset.
        tap(view(main, R.id.ib_right));
        assertEquals("20 km", text(main, R.id.tv_radius));
    }

    @Test
    public void j47_readAboutUs() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_about));
        WebView page = view(main, R.id.wv_about_us);
        // The WebView load arrives after the server answers, and shownPage would fail on a null
        // load, so the test waits for it first.
        waitFor("the about-us text", () -> shadowOf(page).getLastLoadData() != null);
        assertTrue(shownPage(page).contains("This app helps you find stores"));
        // The '%' and '#' in this sentence show that shownPage's decoding keeps escaped characters
        // and does not cut the text at '#'.
        assertTrue(shownPage(page).contains("Listing your store is 100% free. Questions? Call 03-7956 1234, ext. #2."));
    }

    @Test
    public void j48_readTheTermsAndConditions() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_terms_and_condition));
        WebView page = view(main, R.id.wv_about_us);
        waitFor("the terms", () -> shadowOf(page).getLastLoadData() != null);
        assertTrue(shownPage(page).contains("Keep your password private."));

        // Back on Settings, its toolbar (with the menu button) is shown again.
        tap(view(main, R.id.ib_left));
        // ib_left goes back from the terms page to Settings, which must again be the top fragment
        // and show its toolbar.
        assertTrue(top(main) instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void j49_contactTheAppTeamByEmail() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_contact_us));
        // The contact row starts a chooser; the actual mail intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.decode undoes any percent escapes in the mailto data, so the comparison does not
        // depend on how the address was encoded.
        assertEquals("mailto:support@example.com", Uri.decode(mail.getDataString()));
        assertEquals("Enquiries regarding i-Merchants", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void j50_openTheCompanyWebsite() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_website));
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://www.shop-portal.example", browse.getDataString());
    }

    @Test
    public void j51_seeTheAppVersion() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        // The label joins the version name and the version code as "v" + name + " (" + code + ")".
        assertEquals("v1.0 (1)", text(main, R.id.tv_app_version));
    }

    @Test
    public void j52_viewMyProfile() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        openProfile(main);
        // visibleTexts of the top fragment's view gathers every shown text, so the check does not
        // depend on which view holds each value.
        List<String> texts = visibleTexts(top(main).requireView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Aina Rahman", "owner@example.com", "0123456781",
                "Malaysia", "Owner", "Kopi Corner Sdn Bhd")));
    }

    @Test
    public void j53_editMyProfile() {
        MainActivity main = logIn("manager@example.com", "Manager123");
        openEditProfile(main);
        ((EditText) view(main, R.id.edt_full_name)).setText("Marcus Tan");
        ((EditText) view(main, R.id.edt_mobile_number)).setText("0199998888");
        tap(view(main, R.id.ll_country));
        // The country is picked through the search dialog; the field is filled later, hence the
        // wait.
        pickFromSearchDialog("Singapore");
        waitFor("the chosen country", () -> "Singapore".equals(text(main, R.id.tv_country)));
        tap(view(main, R.id.btn_register));
        Dialog done = waitForDialog(main.getString(R.string.txt_profile_updated_successfully));

        tap(done.findViewById(R.id.btn_ok));
        List<String> texts = visibleTexts(top(main).requireView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Marcus Tan", "0199998888", "Singapore")));
        // The server keeps the change: the next login brings it back.
        new SessionManager(main).logout(false);
        MainActivity again = logIn("manager@example.com", "Manager123");
        assertEquals("Singapore", new SessionManager(again).getUser(false).getCountry());
    }

    @Test
    public void j54_changeMyProfilePhoto() throws Exception {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        openEditProfile(main);
        tap(view(main, R.id.iv_profile));
        // tv_take_photo chooses the camera path; answerCamera and cropAndHandBack then answer the
        // camera and crop screens in turn.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));

        answerCamera(main);
        cropAndHandBack(main);

        tap(view(main, R.id.btn_register));
        waitForDialog(main.getString(R.string.txt_profile_updated_successfully));
        // "owner.png" is passed as the old photo name, so the session's image URL must no longer
        // end with it after the upload.
        assertUploadedPhoto(main, "owner.png");
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void language_theSameOneAgainChangesNothing_traditionalChineseHasItsOwnLogo() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_language));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_english));
        // Picking English while English is already current starts no activity at all.
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(view(main, R.id.rl_language));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_chinese_traditional));
        MainActivity restarted = follow(shadowOf(main).getNextStartedActivity(), MainActivity.class);
        waitFor("the settings screen", () -> top(restarted) instanceof SettingsFragment);
        assertEquals("Chinese (Traditional)", text(restarted, R.id.tv_language));
        assertEquals(Locale.TRADITIONAL_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));
        ImageView drawerLogo = drawerHeader(restarted).findViewById(R.id.iv_logo);
        // Traditional Chinese has its own drawer logo resource, separate from the simplified one
        // checked in j44.
        assertEquals(R.drawable.ic_menu_logo_za, shadowOf(drawerLogo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void changePasswordForm_checksTheFieldsAndTheServerChecksTheCurrentPassword() {
        MainActivity main = logIn("shopper@example.com", "Shopper123");
        Dialog form = openPasswordForm(main);
        EditText current = form.findViewById(R.id.edt_current_password);
        EditText confirm = form.findViewById(R.id.edt_confirm_pasword);
        tap(form.findViewById(R.id.btn_save));
        // Saving an empty form reports the current-password field first; String.valueOf turns a
        // missing error into "null", so the comparison fails rather than throws.
        assertEquals(main.getString(R.string.txt_please_enter_current_password), String.valueOf(current.getError()));

        // An all-lowercase new password fails the form's own password rule before anything is
        // sent.
        typePasswords(form, "Shopper123", "newpass99", "newpass99");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_password_validation_message),
                String.valueOf(((EditText) form.findViewById(R.id.edt_new_password)).getError()));

        // Matching current and valid new passwords with a different confirmation are stopped at
        // the confirm field.
        typePasswords(form, "Shopper123", "NewPass99", "NewPass98");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_new_password_confirmation_mismatch), String.valueOf(confirm.getError()));

        typePasswords(form, "Wrong1234", "NewPass99", "NewPass99");
        tap(form.findViewById(R.id.btn_save));
        // This attempt passes every form check; the error only comes from the server's reply, so
        // it is awaited.
        waitFor("the server's answer", () -> current.getError() != null);
        assertEquals("Current password is incorrect", String.valueOf(current.getError()));
    }

    @Test
    public void radius_isAtLeastFiveKmAndTheSliderEndIsWorldwide() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        // Before any choice the radius reads Worldwide, both on Settings and once the slider
        // screen is open.
        assertEquals("Worldwide", text(main, R.id.tv_radius));
        tap(view(main, R.id.rl_radius));
        assertEquals("Worldwide", text(main, R.id.tv_radius));
        SeekBar slider = view(main, R.id.sb_radius);
        slider.setProgress(2);
        // A low slider position shows 5 km, never less: 5 km is the smallest radius the label
        // offers.
        assertEquals("5 km", text(main, R.id.tv_radius));
        tap(view(main, R.id.ib_right));
        assertEquals("5 km", text(main, R.id.tv_radius));

        tap(view(main, R.id.rl_radius));
        SeekBar again = view(main, R.id.sb_radius);
        // The slider's last position means no limit and shows Worldwide, which ib_right then
        // keeps.
        again.setProgress(again.getMax());
        assertEquals("Worldwide", text(main, R.id.tv_radius));
        tap(view(main, R.id.ib_right));
        assertEquals("Worldwide", text(main, R.id.tv_radius));
    }

    @Test
    public void radiusMap_refusedAsksNoMoreAndGrantedCentresOnTheDevice() {
        MainActivity main = startApp();
        giveLocation(main, 3.0731, 101.6075);
        // The location permission is denied on the application's shadow after the fake location is
        // set, so opening the radius screen must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_radius));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        answerPermissionPrompt(main, PackageManager.PERMISSION_DENIED);
        // assertSame shows that no new permission request followed the refusal: the last request
        // is still the first one.
        assertSame(asked, shadowOf(main).getLastRequestedPermission());

        tap(view(main, R.id.ib_left));
        tap(view(main, R.id.rl_radius));
        // Reopening the screen asks again; this time the grant lets the map centre on the fake
        // location.
        answerPermissionPrompt(main, PackageManager.PERMISSION_GRANTED);
        waitFor("the circle around the device", () -> visibleTexts(view(main, R.id.map_fragment)).stream()
                .anyMatch(row -> row.startsWith("Circle: lat/lng: (3.0731,101.6075)")));
    }

    @Test
    public void aboutUsAndTerms_sayTryAgainWhenTheServerCannotBeReached() {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_settings);
        // The server is stopped only after Settings is shown, so only the page loads fail.
        server().stop();
        String tryAgain = main.getString(R.string.txt_fail_try_again);
        for (int row : new int[]{R.id.rl_about, R.id.rl_terms_and_condition}) {
            // The toast record is cleared on each pass; otherwise the first row's toast would
            // satisfy the second row's wait.
            ShadowToast.reset();
            tap(view(main, row));
            waitFor("the failure message", () -> tryAgain.equals(ShadowToast.getTextOfLatestToast()));
            // Goes back to Settings so the next row can be tapped.
            tap(view(main, R.id.ib_left));
        }
    }

    @Test
    public void profileRows_companyFieldsOnlyForCompanyUsers_companyNameOnlyForAdminsAndManagers() {
        MainActivity shopper = logIn("shopper@example.com", "Shopper123");
        openProfile(shopper);
        // A plain user sees neither designation nor company name, on the profile and on its edit
        // form.
        assertEquals(View.GONE, view(shopper, R.id.ll_designation).getVisibility());
        assertEquals(View.GONE, view(shopper, R.id.ll_company_name).getVisibility());
        tap(view(shopper, R.id.ib_right));
        // The edit form is checked only after its country field is filled, so the rows have their
        // final visibility.
        waitFor("the country list", () -> ((TextView) view(shopper, R.id.tv_country)).getText().length() > 0);
        assertEquals(View.GONE, view(shopper, R.id.ll_designation).getVisibility());
        assertEquals(View.GONE, view(shopper, R.id.ll_company_name).getVisibility());

        new SessionManager(shopper).logout(false);
        MainActivity staff = logIn("staff@example.com", "Staff1234");
        openEditProfile(staff);
        assertEquals(View.VISIBLE, view(staff, R.id.ll_designation).getVisibility());
        assertEquals("Kopi Corner Sdn Bhd", text(staff, R.id.edt_company_name));
        // A company user who is not the owner sees the company name, but the field cannot be
        // edited.
        assertFalse(view(staff, R.id.edt_company_name).isEnabled());
    }

    @Test
    public void editProfileForm_asksForTheNameAndForAnAdminsCompanyName() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        openEditProfile(main);
        EditText name = view(main, R.id.edt_full_name);
        EditText company = view(main, R.id.edt_company_name);
        // A name of only spaces is treated as empty.
        name.setText("  ");
        tap(view(main, R.id.btn_register));
        assertEquals(main.getString(R.string.txt_please_enter_full_name), String.valueOf(name.getError()));

        name.setText("Aina Rahman");
        // The owner's company name is required, so clearing it stops the save at that field.
        company.setText("");
        tap(view(main, R.id.btn_register));
        assertEquals(main.getString(R.string.txt_please_enter_company_name), String.valueOf(company.getError()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding, so that a file which is no image fails to decode
    public void galleryPhoto_aFileThatIsNoImageIsRefused_aPictureIsCroppedAndUploaded() throws Exception {
        MainActivity main = logIn("florist@example.com", "Florist123");
        openEditProfile(main);
        File notes = new File(main.getCacheDir(), "notes.txt");
        // A text file, not a picture, is offered as the gallery choice; under native graphics it
        // fails to decode.
        Files.write(notes.toPath(), "not a picture".getBytes());
        tap(view(main, R.id.iv_profile));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
        answerGallery(main, notes);
        cropAndHandBack(main);
        // The refusal is a toast after cropping, and the form stays open for another try.
        assertEquals(main.getString(R.string.txt_invalid_image_format), ShadowToast.getTextOfLatestToast());

        tap(view(main, R.id.iv_profile));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
        // A 640 by 900 picture is chosen; the server must still serve a 500 px square, checked by
        // assertUploadedPhoto.
        answerGallery(main, picture(main, 640, 900));
        cropAndHandBack(main);
        tap(view(main, R.id.btn_register));
        waitForDialog(main.getString(R.string.txt_profile_updated_successfully));
        assertUploadedPhoto(main, "");
    }

    // ------------------------------------------------------------------ helpers

    /** The session's photo is no longer the old one, and the server serves the 500 px square crop. */
    private static void assertUploadedPhoto(MainActivity main, String oldPhoto) throws Exception {
        String url = new SessionManager(main).getUser(false).getImageUrl();
        // The URL must be non-empty and must not end with the old photo's name, so a kept photo
        // fails the check.
        assertFalse(url, url.isEmpty() || url.endsWith("/" + oldPhoto));
        // The image is fetched from the URL itself, so the check covers what the server really
        // stores and serves.
        try (InputStream in = new URL(url).openStream()) {
            BufferedImage image = ImageIO.read(in);
            // Whatever the source size, the served image is exactly 500 by 500.
            assertEquals(500, image.getWidth());
            assertEquals(500, image.getHeight());
        }
    }

    /** The page that a WebView shows of what the app loaded: base64 decoded, else read as a data: URL ('#' ends it, %xx escapes). */
    private static String shownPage(WebView page) {
        ShadowWebView.LoadData load = shadowOf(page).getLastLoadData();
        // When the load is not base64, it is parsed as a data URI: for data "a%20b#c",
        // "data:,a%20b#c" has the scheme-specific part ",a b", and substring(1) drops the comma to
        // give "a b".
        return "base64".equals(load.encoding) ? new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.parse("data:," + load.data).getSchemeSpecificPart().substring(1);
    }

    private static Dialog openPasswordForm(MainActivity main) {
        chooseDrawerItem(main, R.id.nav_settings);
        tap(view(main, R.id.rl_change_password));
        // The form is taken as the latest dialog, so the tap must open it at once, with nothing
        // else opened after it.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * All three fields are overwritten on every call, so text from an earlier attempt never
     * carries over.
     */
    private static void typePasswords(Dialog form, String current, String next, String confirm) {
        ((EditText) form.findViewById(R.id.edt_current_password)).setText(current);
        ((EditText) form.findViewById(R.id.edt_new_password)).setText(next);
        ((EditText) form.findViewById(R.id.edt_confirm_pasword)).setText(confirm);
    }

    /** The profile screen, opened from the drawer header as the user does. */
    private static void openProfile(MainActivity main) {
        // ib_left opens the drawer, and the header's cl_profile opens the profile screen.
        tap(main.findViewById(R.id.ib_left));
        tap(drawerHeader(main).findViewById(R.id.cl_profile));
    }

    private static void openEditProfile(MainActivity main) {
        openProfile(main);
        // ib_right on the profile opens the edit form; the wait for the country text lets the form
        // finish loading before a test reads or types into it.
        tap(view(main, R.id.ib_right));
        waitFor("the country list", () -> ((TextView) view(main, R.id.tv_country)).getText().length() > 0);
    }
}
