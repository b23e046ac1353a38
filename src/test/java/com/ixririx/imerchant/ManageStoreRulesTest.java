/*
 * Covers the store screen's refusals and limits, each with its message. It checks the order in
 * which the form validates fields, the caps on categories, hours rows and extra photos, and the
 * photos a store needs before it can be published. It also covers a bad image, a failed place
 * search, a form opened offline, and which role sees the owner box. The tests use the same helpers
 * and reset server as the job tests. Some of them change the server directly first, through
 * askServer or a raw OkHttp upload, to reach a state the screen alone cannot make.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.askServer;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.error;
import static com.ixririx.imerchant.AppTestSupport.handBack;
import static com.ixririx.imerchant.AppTestSupport.inDialog;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.nextForResult;
import static com.ixririx.imerchant.AppTestSupport.openCoverPhotos;
import static com.ixririx.imerchant.AppTestSupport.openManageStore;
import static com.ixririx.imerchant.AppTestSupport.pickEveryday;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.searchPlaces;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.storeOf;
import static com.ixririx.imerchant.AppTestSupport.string;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.tapAfterPause;
import static com.ixririx.imerchant.AppTestSupport.tapInDialog;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.tick;
import static com.ixririx.imerchant.AppTestSupport.type;
import static com.ixririx.imerchant.AppTestSupport.view;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForDialog;
import static com.ixririx.imerchant.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Utils.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The rules, branches and error paths under J60-J76. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageStoreRulesTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Resetting before each test keeps one test's saves from reaching the next.
        resetServer();
    }

    /**
     * Taps the save button and nothing more, so each test decides what to wait for or check after
     * it.
     */
    private static void save(MainActivity main) {
        tap(view(main, R.id.btn_save));
    }

    /** The fields are checked top to bottom; the first mistake gets the message and nothing is sent. */
    @Test
    public void storeFormChecksItsFieldsInOrder() throws Exception {
        // The account has no store, so a request that reached the server would create one; the
        // final assert relies on that.
        MainActivity main = openManageStore("newmerchant@example.com", "Merchant123");
        save(main);
        assertEquals(string(R.string.txt_please_enter_store_name), error(main, R.id.edt_company_name));
        type(main, R.id.edt_company_name, "Farid Hardware");
        save(main);
        // Fixing a field clears its error on the next save, and the error then moves to the next
        // field down.
        assertNull(error(main, R.id.edt_company_name));
        assertEquals(string(R.string.txt_please_enter_email_address), error(main, R.id.edt_email));
        // "shop@farid" has no dot after the @, and it gets the invalid-email message instead of
        // the empty-field one.
        type(main, R.id.edt_email, "shop@farid");
        save(main);
        assertEquals(string(R.string.txt_invalid_email), error(main, R.id.edt_email));
        type(main, R.id.edt_email, "shop@farid.example");
        save(main);
        assertEquals(string(R.string.txt_please_enter_phone_number), error(main, R.id.edt_phone_number));
        type(main, R.id.edt_phone_number, "0355551234");
        save(main);
        assertEquals(string(R.string.txt_please_enter_website), error(main, R.id.edt_website));
        type(main, R.id.edt_website, "www.example.com/farid");
        save(main);
        assertEquals(string(R.string.txt_please_select_category), error(main, R.id.edt_category));
        tapAfterPause(view(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog(string(R.string.txt_ok));
        save(main);
        assertEquals(string(R.string.txt_please_enter_description), error(main, R.id.edt_descriptions));
        type(main, R.id.edt_descriptions, "Tools and paint.");
        tick(view(main, R.id.cb_inside_mall));
        save(main);
        assertEquals(string(R.string.txt_please_select_mall), error(main, R.id.edt_mall));
        tapAfterPause(view(main, R.id.edt_mall));
        tapInDialog("Riverside Mall");
        save(main);
        assertEquals(string(R.string.txt_please_enter_unit_no), error(main, R.id.edt_unit_no));
        type(main, R.id.edt_unit_no, "G-12");
        // Picking a mall filled in its address, so the address is cleared on purpose to reach the
        // address check.
        type(main, R.id.edt_address, "");
        save(main);
        assertEquals(string(R.string.txt_please_enter_address), error(main, R.id.edt_address));
        type(main, R.id.edt_address, "8 Jalan Sungai, Subang Jaya");
        save(main);
        assertEquals(string(R.string.txt_please_select_days), error(main, R.id.edt_select_days));
        // No loading was shown and store 4 is still not found, which shows that no failed save
        // sent anything.
        assertFalse(loadingShown());
        assertEquals("Store not found", storeOf("4").getString("message"));
    }

    /** A fourth category is refused with a message and stays unticked. */
    @Test
    public void atMostThreeCategories() {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        // The store already has Food & Drinks, so the two picks fill the limit of three and the
        // third pick is the fourth category.
        tap(view(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog("Services");
        tapInDialog("Health & Beauty");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(string(R.string.txt_maximum_category_added)));
        // The refused row stays unticked in the list, not just missing from the saved field.
        assertFalse(((CheckBox) withText(inDialog(R.id.lv_category), "Health & Beauty")).isChecked());
        // The first OK closes the limit message and the second closes the category dialog.
        tapInDialog(string(R.string.txt_ok));
        tapInDialog(string(R.string.txt_ok));
        assertEquals("Food & Drinks, Shopping, Services", text(main, R.id.edt_category));
    }

    /** Rows need days on the first row first; the add link goes away at five rows and comes back on a delete. */
    @Test
    public void atMostFiveBusinessHourRows() {
        MainActivity main = openManageStore("newmerchant@example.com", "Merchant123");
        View addHour = view(main, R.id.tv_add_hour);
        ViewGroup hours = view(main, R.id.ll_business_hour);
        // The first row has no days yet, so adding a row only sets an error on its days field.
        tap(addHour);
        assertEquals(string(R.string.txt_please_select_days), error(main, R.id.edt_select_days));
        // Two children means the one leading child plus the single row.
        assertEquals(2, hours.getChildCount());

        tap(view(main, R.id.edt_select_days));
        tick(inDialog(R.id.cb_monday));
        tapInDialog(string(R.string.txt_ok));
        // Four more adds bring the rows from one to five.
        for (int row = 2; row <= 5; row++) {
            tap(addHour);
        }
        // Five rows plus the leading child makes six, and at that count the add link is hidden.
        assertEquals(6, hours.getChildCount());
        assertEquals(View.GONE, addHour.getVisibility());
        // Deleting the last row brings the count back below the limit, and the add link shows
        // again.
        tap(hours.getChildAt(5).findViewById(R.id.tv_delete));
        assertEquals(5, hours.getChildCount());
        assertEquals(View.VISIBLE, addHour.getVisibility());
    }

    /** Hours are kept as H:mm:ss and shown as hh:mm a; text that is no time is shown as it is. */
    @Test
    public void hoursAreShownInTwelveHourTime() {
        // 17:05:00 read as HH:mm:ss comes out as 05:05 PM.
        assertEquals("05:05 PM", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "17:05:00"));
        // Text that does not parse as a time is returned as it was given.
        assertEquals("closed", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "closed"));
    }

    /** Suggesting a mall needs its name; the dialog stays open until then. */
    @Test
    public void suggestingAMallNeedsItsName() {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tick(view(main, R.id.cb_inside_mall));
        tap(view(main, R.id.tv_mall_not_in_the_list));
        // Submitting with the name left empty puts an error on the input rather than sending
        // anything.
        tapInDialog(string(R.string.txt_submit));
        EditText name = inDialog(R.id.edt_input);
        assertEquals(string(R.string.txt_please_enter_mall_name), name.getError().toString());
        // The prompt text is still among the dialog texts, so the dialog stayed open.
        assertTrue(dialogTexts().contains(string(R.string.txt_enter_mall_name_we_will_add_it_for_you)));
    }

    /** A store without pictures cannot get extra covers or be published: first the logo, then the cover. */
    @Test
    public void picturesComeBeforeExtraCoversAndPublishing() throws Exception {
        // Gives user 4 a store with only a name, so it has a store but no logo or cover.
        askServer("/rest/storeInfo.php", "sAction", "addStore", "iUserId", "4", "sName", "Farid Hardware");
        MainActivity main = openManageStore("newmerchant@example.com", "Merchant123");
        tap(view(main, R.id.btn_add_more_cover_photos));
        waitForDialog(string(R.string.txt_please_add_main_cover_photo_first));
        tapInDialog(string(R.string.txt_ok));
        tap(view(main, R.id.btn_publish));
        // Publishing checks the logo first; with neither picture, this is the message the user
        // gets.
        waitForDialog(string(R.string.txt_you_have_not_uploaded_store_logo));
        tapInDialog(string(R.string.txt_ok));
        tap(view(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main, picture(main, 1200, 900));
        cropAndHandBack(main);
        tap(view(main, R.id.btn_publish));
        // Once a logo is added, the same publish tap reports the missing cover instead.
        waitForDialog(string(R.string.txt_you_have_not_uploaded_cover_photo));
    }

    /** A file that is no picture ends the crop with an error message. */
    @Test
    public void aFileThatIsNoPictureIsRefused() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tap(view(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        // A plain text file is placed in the app's cache and offered as if it were a gallery
        // picture.
        File notes = File.createTempFile("notes", ".txt", main.getCacheDir());
        Files.write(notes.toPath(), "not a picture".getBytes());
        answerGallery(main, notes);
        cropAndHandBack(main);
        waitForDialog(string(R.string.txt_invalid_image_format));
    }

    /** With no extra photos a text says so; with five, adding one more is refused. */
    @Test
    public void atMostFiveExtraCoverPhotos() throws Exception {
        MainActivity main = openManageStore("florist@example.com", "Florist123");
        openCoverPhotos(main);
        // With no extra photos, a text takes the place of the pager.
        assertEquals(View.VISIBLE, view(main, R.id.tv_no_cover_photo).getVisibility());
        assertEquals(View.GONE, view(main, R.id.vp_image).getVisibility());

        // Five images are posted straight to the stub server for user 6, so the screen can be
        // tested at the limit without adding them one by one.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("sAction", "addImages").addFormDataPart("iUserId", "6");
        for (int i = 0; i < 5; i++) {
            body.addFormDataPart("file[]", "p" + i + ".png",
                    RequestBody.create(MediaType.parse("image/png"), picture(main, 80, 50)));
        }
        Request request = new Request.Builder().post(body.build())
                .url(server().getBaseUrl() + "/rest/storeMultiImages.php").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The response is closed by try-with-resources once success is checked.
            assertTrue(response.isSuccessful());
        }
        // Going back and opening the photos again makes the screen load the list with the five new
        // images.
        tap(view(main, R.id.ib_left));
        ViewPager pager = openCoverPhotos(main);
        assertEquals(5, pager.getAdapter().getCount());
        tap(view(main, R.id.cl_add_photo));
        // A sixth photo is refused before any photo source is offered.
        waitForDialog(string(R.string.txt_maximum_image_msg));
    }

    /** A failed place search tells the user. */
    @Test
    public void aFailedPlaceSearchIsShown() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tap(view(main, R.id.ll_location));
        Intent search = nextForResult(main);
        // The search is set to fail with an error message, so the places screen finishes without a
        // place.
        AutocompleteActivity places = searchPlaces(search, "sunway", geocoder -> geocoder.setErrorMessage("no network"));
        // The result can be handed back only once the places screen is finishing.
        waitFor("the search to end", () -> places.isFinishing());
        handBack(main, search, places);
        waitForDialog(string(R.string.txt_place_selection_failed));
    }

    /** With no store yet (as just registered) there is no page to preview, nor a main cover for extra covers. */
    @Test
    public void withoutAStoreThereIsNoPageNorMainCover() {
        MainActivity main = openManageStore("newmerchant@example.com", "Merchant123");
        // Tapping preview with no store leaves the form in place: the next tap still finds the
        // cover button on the same screen.
        tap(main.findViewById(R.id.ib_right));
        tap(view(main, R.id.btn_add_more_cover_photos));
        waitForDialog(string(R.string.txt_please_add_main_cover_photo_first));
    }

    /** Opened offline, the form still has its first hours row: its days can be picked and save checks the fields. */
    @Test
    public void theFormOpenedOfflineKeepsItsFirstHoursRow() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        // The active network is removed after login but before the store screen opens, so the
        // screen is built with no connection.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        chooseDrawerItem(main, R.id.nav_manage_store);
        // The first hours row exists offline; its days can still be picked.
        pickEveryday(view(main, R.id.edt_select_days));
        save(main);
        // Save still runs the field checks offline, starting with the store name.
        assertEquals(string(R.string.txt_please_enter_store_name), error(main, R.id.edt_company_name));
    }

    /** Only an ADMIN sees the "I am the owner" box. */
    @Test
    public void onlyAnAdminMayClaimTheStore() {
        // This account sees the same store, Kopi Corner, as the owner account.
        MainActivity main = openManageStore("manager@example.com", "Manager123");
        assertEquals("Kopi Corner", text(main, R.id.edt_company_name));
        // For this non-admin account the owner box is hidden, while the owner account in the job
        // tests sees it.
        assertEquals(View.GONE, view(main, R.id.cb_owner).getVisibility());
    }
}
