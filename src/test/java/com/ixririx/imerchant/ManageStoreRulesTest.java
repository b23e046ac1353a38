package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.ManageStoreJobsTest.answerGallery;
import static com.ixririx.imerchant.ManageStoreJobsTest.ask;
import static com.ixririx.imerchant.ManageStoreJobsTest.cropDone;
import static com.ixririx.imerchant.ManageStoreJobsTest.dialogTexts;
import static com.ixririx.imerchant.ManageStoreJobsTest.error;
import static com.ixririx.imerchant.ManageStoreJobsTest.find;
import static com.ixririx.imerchant.ManageStoreJobsTest.firstEditText;
import static com.ixririx.imerchant.ManageStoreJobsTest.geocoderOf;
import static com.ixririx.imerchant.ManageStoreJobsTest.inDialog;
import static com.ixririx.imerchant.ManageStoreJobsTest.loadingShown;
import static com.ixririx.imerchant.ManageStoreJobsTest.nextForResult;
import static com.ixririx.imerchant.ManageStoreJobsTest.openCoverPhotos;
import static com.ixririx.imerchant.ManageStoreJobsTest.openStore;
import static com.ixririx.imerchant.ManageStoreJobsTest.picture;
import static com.ixririx.imerchant.ManageStoreJobsTest.storeOf;
import static com.ixririx.imerchant.ManageStoreJobsTest.string;
import static com.ixririx.imerchant.ManageStoreJobsTest.tapAfterPause;
import static com.ixririx.imerchant.ManageStoreJobsTest.tapInDialog;
import static com.ixririx.imerchant.ManageStoreJobsTest.text;
import static com.ixririx.imerchant.ManageStoreJobsTest.tick;
import static com.ixririx.imerchant.ManageStoreJobsTest.type;
import static com.ixririx.imerchant.ManageStoreJobsTest.waitForDialog;
import static com.ixririx.imerchant.ManageStoreJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private static void save(MainActivity main) {
        tap(find(main, R.id.btn_save));
    }

    /** The fields are checked top to bottom; the first mistake gets the message and nothing is sent. */
    @Test
    public void storeFormChecksItsFieldsInOrder() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("newmerchant@example.com", "Merchant123");
        save(main);
        assertEquals(string(R.string.txt_please_enter_store_name), error(main, R.id.edt_company_name));
        type(main, R.id.edt_company_name, "Farid Hardware");
        save(main);
        assertNull(error(main, R.id.edt_company_name));
        assertEquals(string(R.string.txt_please_enter_email_address), error(main, R.id.edt_email));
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
        tapAfterPause(find(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog(string(R.string.txt_ok));
        save(main);
        assertEquals(string(R.string.txt_please_enter_description), error(main, R.id.edt_descriptions));
        type(main, R.id.edt_descriptions, "Tools and paint.");
        tick(find(main, R.id.cb_inside_mall));
        save(main);
        assertEquals(string(R.string.txt_please_select_mall), error(main, R.id.edt_mall));
        tapAfterPause(find(main, R.id.edt_mall));
        tapInDialog("Riverside Mall");
        save(main);
        assertEquals(string(R.string.txt_please_enter_unit_no), error(main, R.id.edt_unit_no));
        type(main, R.id.edt_unit_no, "G-12");
        type(main, R.id.edt_address, "");
        save(main);
        assertEquals(string(R.string.txt_please_enter_address), error(main, R.id.edt_address));
        type(main, R.id.edt_address, "8 Jalan Sungai, Subang Jaya");
        save(main);
        assertEquals(string(R.string.txt_please_select_days), error(main, R.id.edt_select_days));
        assertFalse(loadingShown());
        assertEquals("Store not found", storeOf("4").getString("message"));
    }

    /** A fourth category is refused with a message and stays unticked. */
    @Test
    public void atMostThreeCategories() {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(find(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog("Services");
        tapInDialog("Health & Beauty");
        assertTrue(dialogTexts().toString(), dialogTexts().contains(string(R.string.txt_maximum_category_added)));
        assertFalse(((CheckBox) withText(inDialog(R.id.lv_category), "Health & Beauty")).isChecked());
        tapInDialog(string(R.string.txt_ok));
        tapInDialog(string(R.string.txt_ok));
        assertEquals("Food & Drinks, Shopping, Services", text(main, R.id.edt_category));
    }

    /** Rows need days on the first row first; the add link goes away at five rows and comes back on a delete. */
    @Test
    public void atMostFiveBusinessHourRows() {
        AppTestSupport.resetServer();
        MainActivity main = openStore("newmerchant@example.com", "Merchant123");
        View addHour = find(main, R.id.tv_add_hour);
        ViewGroup hours = find(main, R.id.ll_business_hour);
        tap(addHour);
        assertEquals(string(R.string.txt_please_select_days), error(main, R.id.edt_select_days));
        assertEquals(2, hours.getChildCount());

        tap(find(main, R.id.edt_select_days));
        tick(inDialog(R.id.cb_monday));
        tapInDialog(string(R.string.txt_ok));
        for (int row = 2; row <= 5; row++) {
            tap(addHour);
        }
        assertEquals(6, hours.getChildCount());
        assertEquals(View.GONE, addHour.getVisibility());
        tap(hours.getChildAt(5).findViewById(R.id.tv_delete));
        assertEquals(5, hours.getChildCount());
        assertEquals(View.VISIBLE, addHour.getVisibility());
    }

    /** Hours are kept as H:mm:ss and shown as hh:mm a; text that is no time is shown as it is. */
    @Test
    public void hoursAreShownInTwelveHourTime() {
        assertEquals("09:00 AM", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "9:00:00"));
        assertEquals("05:05 PM", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "17:05:00"));
        assertEquals("12:00 AM", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "0:00:00"));
        assertEquals("closed", DateUtils.convertDateFormat("HH:mm:ss", "hh:mm a", "closed"));
    }

    /** Suggesting a mall needs its name; the dialog stays open until then. */
    @Test
    public void suggestingAMallNeedsItsName() {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tick(find(main, R.id.cb_inside_mall));
        tap(find(main, R.id.tv_mall_not_in_the_list));
        tapInDialog(string(R.string.txt_submit));
        EditText name = inDialog(R.id.edt_input);
        assertEquals(string(R.string.txt_please_enter_mall_name), name.getError().toString());
        assertTrue(dialogTexts().contains(string(R.string.txt_enter_mall_name_we_will_add_it_for_you)));
    }

    /** A store without pictures cannot get extra covers or be published: first the logo, then the cover. */
    @Test
    public void picturesComeBeforeExtraCoversAndPublishing() throws Exception {
        AppTestSupport.resetServer();
        ask("/rest/storeInfo.php", "sAction", "addStore", "iUserId", "4", "sName", "Farid Hardware");
        MainActivity main = openStore("newmerchant@example.com", "Merchant123");
        tap(find(main, R.id.btn_add_more_cover_photos));
        waitForDialog(string(R.string.txt_please_add_main_cover_photo_first));
        tapInDialog(string(R.string.txt_ok));
        tap(find(main, R.id.btn_publish));
        waitForDialog(string(R.string.txt_you_have_not_uploaded_store_logo));
        tapInDialog(string(R.string.txt_ok));
        tap(find(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main);
        cropDone(main);
        tap(find(main, R.id.btn_publish));
        waitForDialog(string(R.string.txt_you_have_not_uploaded_cover_photo));
    }

    /** A file that is no picture ends the crop with an error message. */
    @Test
    public void aFileThatIsNoPictureIsRefused() throws Exception {
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(find(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        Intent pick = nextForResult(main);
        File notes = File.createTempFile("notes", ".txt", main.getCacheDir());
        Files.write(notes.toPath(), "not a picture".getBytes());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        idle();
        cropDone(main);
        waitForDialog(string(R.string.txt_invalid_image_format));
    }

    /** With no extra photos a text says so; with five, adding one more is refused. */
    @Test
    public void atMostFiveExtraCoverPhotos() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("florist@example.com", "Florist123");
        openCoverPhotos(main);
        assertEquals(View.VISIBLE, find(main, R.id.tv_no_cover_photo).getVisibility());
        assertEquals(View.GONE, find(main, R.id.vp_image).getVisibility());

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("sAction", "addImages").addFormDataPart("iUserId", "6");
        for (int i = 0; i < 5; i++) {
            body.addFormDataPart("file[]", "p" + i + ".png",
                    RequestBody.create(MediaType.parse("image/png"), picture(main, 80, 50)));
        }
        Request request = new Request.Builder().post(body.build())
                .url(AppTestSupport.server().getBaseUrl() + "/rest/storeMultiImages.php").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
        tap(find(main, R.id.ib_left));
        ViewPager pager = openCoverPhotos(main);
        assertEquals(5, pager.getAdapter().getCount());
        tap(find(main, R.id.cl_add_photo));
        waitForDialog(string(R.string.txt_maximum_image_msg));
    }

    /** A failed place search tells the user. */
    @Test
    public void aFailedPlaceSearchIsShown() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(find(main, R.id.ll_location));
        Intent search = nextForResult(main);
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, search).setup().get();
        geocoderOf(places).setErrorMessage("no network");
        View root = places.getWindow().getDecorView();
        firstEditText(root).setText("sunway");
        tap(withText(root, "Search"));
        waitFor("the search to end", () -> places.isFinishing());
        shadowOf(main).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
        waitForDialog(string(R.string.txt_place_selection_failed));
    }

    /** Only an ADMIN sees the "I am the owner" box. */
    @Test
    public void onlyAnAdminMayClaimTheStore() {
        MainActivity main = openStore("manager@example.com", "Manager123");
        assertEquals("Kopi Corner", text(main, R.id.edt_company_name));
        assertEquals(View.GONE, find(main, R.id.cb_owner).getVisibility());
    }
}
