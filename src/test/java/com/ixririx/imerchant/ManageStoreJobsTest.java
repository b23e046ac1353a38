/*
 * Drives the store-management screen end to end, as a user would, and checks each change twice:
 * once in the views and once in what the stub server saved. Each test logs in through
 * openManageStore, then fills fields, taps, and answers dialogs, pickers, gallery, camera and crop
 * screens. It waits for the success dialog before reading the store back with storeOf or
 * askServer. The server is reset before every test, so each one starts from the same seed stores,
 * hours and cover photos, and no test depends on another.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerCamera;
import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.askServer;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.follow;
import static com.ixririx.imerchant.AppTestSupport.handBack;
import static com.ixririx.imerchant.AppTestSupport.inDialog;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.nextForResult;
import static com.ixririx.imerchant.AppTestSupport.openCoverPhotos;
import static com.ixririx.imerchant.AppTestSupport.openManageStore;
import static com.ixririx.imerchant.AppTestSupport.pickEveryday;
import static com.ixririx.imerchant.AppTestSupport.pickPlace;
import static com.ixririx.imerchant.AppTestSupport.pickTime;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.storeOf;
import static com.ixririx.imerchant.AppTestSupport.string;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.tapInDialog;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.tick;
import static com.ixririx.imerchant.AppTestSupport.type;
import static com.ixririx.imerchant.AppTestSupport.view;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixririx.imerchant.Activity.MainActivity;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import stubserver.StubServer;

/** J60-J76: my store, its hours, logo and covers, publishing, and the extra cover photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageStoreJobsTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Runs before every test, so a store created, published or given photos by one test is
        // gone for the next.
        resetServer();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j60_createMyStore() throws Exception {
        // This account has no store yet, so saving the form creates one rather than updating it.
        MainActivity main = openManageStore("newmerchant@example.com", "Merchant123");
        type(main, R.id.edt_company_name, "Farid Hardware");
        type(main, R.id.edt_email, "shop@farid.example");
        type(main, R.id.edt_phone_number, "0355551234");
        type(main, R.id.edt_website, "www.example.com/farid");
        type(main, R.id.edt_descriptions, "Tools and paint.");
        type(main, R.id.edt_address, "9 Jalan Besi, Shah Alam");
        tap(view(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog(string(R.string.txt_ok));
        // Days must be picked on the first hours row before another row can be added; otherwise
        // the add link only sets an error on the days field.
        pickEveryday(view(main, R.id.edt_select_days));
        tap(view(main, R.id.tv_add_hour));
        ViewGroup hours = view(main, R.id.ll_business_hour);
        // ll_business_hour holds one child ahead of the rows, so row n sits at index n: the row
        // just added is at index 2, and the count becomes 3.
        pickEveryday(hours.getChildAt(2).findViewById(R.id.edt_select_days));
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));
        assertEquals(3, hours.getChildCount());

        // storeOf takes the account's user id, here 4 for the new merchant, and the store's fields
        // sit under "data".
        JSONObject store = storeOf("4").getJSONObject("data");
        assertEquals("Farid Hardware", store.getString("store_name"));
        assertEquals("http://www.example.com/farid", store.getString("website"));
        assertEquals("Farid Hardware", text(main, R.id.edt_company_name));
        // Closing the success dialog first lets the second edit and save run on the same form,
        // which now updates the store it just created.
        tapInDialog(string(R.string.txt_ok));
        type(main, R.id.edt_descriptions, "Tools, paint and keys cut.");
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));
        assertEquals("Tools, paint and keys cut.", storeOf("4").getJSONObject("data").getString("store_desc"));
    }

    @Test
    public void j61_editMyStoresDetails() throws Exception {
        // This seed account already owns a store, so the form opens filled with its saved values.
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        assertEquals("Kopi Corner", text(main, R.id.edt_company_name));
        type(main, R.id.edt_descriptions, "Kopi, teh tarik and oat-milk lattes.");
        type(main, R.id.edt_phone_number, "0379560000");
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONObject store = storeOf("1").getJSONObject("data");
        assertEquals("Kopi, teh tarik and oat-milk lattes.", store.getString("store_desc"));
        assertEquals("0379560000", store.getString("phone_no"));
    }

    @Test
    public void j62_chooseStoreCategories() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tap(view(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog("Services");
        tapInDialog(string(R.string.txt_ok));
        // Food & Drinks was already chosen for this store; the two picks are added after it, and
        // the field joins all three with ", ".
        assertEquals("Food & Drinks, Shopping, Services", text(main, R.id.edt_category));
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        assertTrue(storeOf("1").getJSONObject("data").getString("multi_categories").contains("Services"));
    }

    @Test
    public void j63_putTheStoreInsideAMall() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        // Ticking the mall box hides the free location row, because the place then comes from the
        // mall.
        tick(view(main, R.id.cb_inside_mall));
        assertEquals(View.GONE, view(main, R.id.ll_location).getVisibility());
        tap(view(main, R.id.edt_mall));
        tapInDialog("Riverside Mall");
        assertEquals("Riverside Mall", text(main, R.id.edt_mall));
        // Choosing a mall fills the address with that mall's address, without any typing.
        assertEquals("8 Jalan Sungai, 47500 Subang Jaya", text(main, R.id.edt_address));
        type(main, R.id.edt_unit_no, "B-2-1");
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONObject store = storeOf("1").getJSONObject("data");
        // The mall is saved by its id, 101, not by the name shown in the field.
        assertEquals("101", store.getString("mall_id"));
        assertEquals("B-2-1", store.getString("store_unit"));
    }

    @Test
    public void j64_suggestAMallThatIsNotListed() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tick(view(main, R.id.cb_inside_mall));
        tap(view(main, R.id.tv_mall_not_in_the_list));
        EditText name = inDialog(R.id.edt_input);
        name.setText("Sunway Pyramid");
        tapInDialog(string(R.string.txt_submit));
        // The dialog is checked only once loading has ended, since it is dismissed after the
        // suggestion is sent.
        waitFor("the suggestion to be sent", () -> !loadingShown());
        assertFalse(dialogTexts().contains(string(R.string.txt_enter_mall_name_we_will_add_it_for_you)));
        // StubServer keeps received mall suggestions in a private field, read here by reflection.
        // Its string form shows the posted form fields, such as name=Sunway Pyramid.
        Field received = StubServer.class.getDeclaredField("mallSuggestions");
        received.setAccessible(true);
        assertTrue(String.valueOf(received.get(server())).contains("name=Sunway Pyramid"));
    }

    @Test
    public void j65_setTheStoreLocationWithPlacesSearch() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        tap(view(main, R.id.ll_location));
        // pickPlace answers the places search the location row opened with this name, address and
        // coordinates.
        pickPlace(main, "Sunway Pyramid", "3 Jalan PJS 11/15, Bandar Sunway", 3.0733, 101.6071);

        assertEquals("Sunway Pyramid", text(main, R.id.tv_location));
        assertEquals("3 Jalan PJS 11/15, Bandar Sunway", text(main, R.id.edt_address));
        // The map frame lists the picked latitude, so 3.0733 appearing in its texts shows the
        // coordinates reached the map.
        assertTrue(visibleTexts(view(main, R.id.frame_map)).toString(),
                visibleTexts(view(main, R.id.frame_map)).toString().contains("3.0733"));
    }

    @Test
    public void j66_editStoreBusinessHours() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        ViewGroup hours = view(main, R.id.ll_business_hour);
        // The seeded first row opens at 08:00 AM, stored as 08:00:00 and shown in 12-hour time.
        assertEquals("08:00 AM", text(main, R.id.edt_from_hour));
        // Index 2 is the second seeded row; deleting it and adding a new one puts the fresh row at
        // the same index.
        tap(hours.getChildAt(2).findViewById(R.id.tv_delete));
        tap(view(main, R.id.tv_add_hour));
        View added = hours.getChildAt(2);
        tap(added.findViewById(R.id.edt_select_days));
        tick(inDialog(R.id.cb_sunday));
        tapInDialog(string(R.string.txt_ok));
        // With only Sunday ticked, the days field shows just that name.
        assertEquals("Sunday", ((TextView) added.findViewById(R.id.edt_select_days)).getText().toString());
        // 18:00 picked on the new row is shown as 06:00 PM; the new row's start time is left at
        // what the row opens with.
        pickTime(added.findViewById(R.id.edt_to_hour), 18, 0);
        pickTime(view(main, R.id.edt_from_hour), 7, 30);
        assertEquals("07:30 AM", text(main, R.id.edt_from_hour));
        assertEquals("06:00 PM", ((TextView) added.findViewById(R.id.edt_to_hour)).getText().toString());
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        // Unlike the other fields, business_hours is read from the top of the response, not from
        // under "data".
        JSONArray saved = storeOf("1").getJSONArray("business_hours");
        assertEquals(2, saved.length());
        assertEquals("Monday,Tuesday,Wednesday,Thursday,Friday", saved.getJSONObject(0).getString("days"));
        // Saved times use hour:minute:second with no leading zero on the hour: 7:30 is stored as
        // 7:30:00.
        assertEquals("7:30:00", saved.getJSONObject(0).getString("hours_from"));
        assertEquals("Sunday", saved.getJSONObject(1).getString("days"));
        // This start time was never picked, so 9:00:00 is the value a newly added row carries.
        assertEquals("9:00:00", saved.getJSONObject(1).getString("hours_from"));
        assertEquals("18:00:00", saved.getJSONObject(1).getString("hours_to"));
    }

    @Test
    public void j67_uploadTheStoreLogo() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        // The old logo name is read first, so the final assert can require a different one.
        String before = storeOf("1").getJSONObject("data").getString("store_logo");
        tap(view(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main, picture(main, 1200, 900));
        cropAndHandBack(main);
        waitFor("the logo preview", () -> view(main, R.id.iv_edit_store_logo).getVisibility() == View.VISIBLE);
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        String after = storeOf("1").getJSONObject("data").getString("store_logo");
        // The assert takes a changed name that starts with "up" as the sign of a fresh upload.
        assertTrue(before + " -> " + after, !after.equals(before) && after.startsWith("up"));
    }

    @Test
    public void j68_uploadTheMainCoverPhoto() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        String before = storeOf("1").getJSONObject("data").getString("thumb_img");
        // The logo is read before any picking so the last assert can show that only the cover
        // changed.
        String logo = storeOf("1").getJSONObject("data").getString("store_logo");
        tap(view(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main, picture(main, 1200, 900));
        // The logo crop is handed back through follow instead of cropAndHandBack; the final assert
        // checks that the stored logo still equals the one read before.
        Intent crop = nextForResult(main);
        handBack(main, crop, follow(crop, UCropActivity.class));
        tap(view(main, R.id.iv_cover_photo));
        // The cover goes through the camera path, while the logo above went through the gallery.
        tapInDialog(string(R.string.label_take_photo));
        answerCamera(main);
        cropAndHandBack(main);
        waitFor("the cover preview", () -> view(main, R.id.iv_edit_cover_photo).getVisibility() == View.VISIBLE);
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        String after = storeOf("1").getJSONObject("data").getString("thumb_img");
        assertTrue(before + " -> " + after, !after.equals(before) && after.startsWith("up"));
        assertEquals(logo, storeOf("1").getJSONObject("data").getString("store_logo"));
    }

    @Test
    public void j69_markMyselfAsTheTrueOwner() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        CheckBox owner = view(main, R.id.cb_owner);
        // The owner box shows for this account's role, and it starts ticked for this seeded store.
        assertEquals(View.VISIBLE, owner.getVisibility());
        assertTrue(owner.isChecked());
        // Ticking a checked box clears it, so the store is saved as not verified, "0".
        tick(owner);
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        assertEquals("0", storeOf("1").getJSONObject("data").getString("is_verified"));
    }

    @Test
    public void j70_publishMyStore() throws Exception {
        // Store 1 is unpublished on the server before the screen opens, so the form shows the
        // publish button and hides unpublish.
        askServer("/rest/storeInfo.php", "sAction", "unpublishStoreAndroid", "iStoreId", "1");
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        assertEquals(View.GONE, view(main, R.id.btn_unpublish).getVisibility());
        tap(view(main, R.id.btn_publish));
        waitForDialog(string(R.string.txt_store_successfully_published));

        // A successful publish swaps the two buttons' visibility.
        assertEquals(View.VISIBLE, view(main, R.id.btn_unpublish).getVisibility());
        assertEquals(View.GONE, view(main, R.id.btn_publish).getVisibility());
        assertEquals("1", storeOf("1").getJSONObject("data").getString("is_active"));
    }

    @Test
    public void j71_unpublishMyStore() throws Exception {
        // The florist's store, id 2, is published first so the unpublish button is there to tap.
        askServer("/rest/storeInfo.php", "sAction", "publishStoreIOS", "iStoreId", "2");
        MainActivity main = openManageStore("florist@example.com", "Florist123");
        tap(view(main, R.id.btn_unpublish));
        waitForDialog(string(R.string.txt_store_successfully_unpublished));

        assertEquals(View.VISIBLE, view(main, R.id.btn_publish).getVisibility());
        assertEquals(View.GONE, view(main, R.id.btn_unpublish).getVisibility());
        // The store is read back with the florist's user id, 6, not with the store id 2 used when
        // publishing it.
        assertEquals("0", storeOf("6").getJSONObject("data").getString("is_active"));
    }

    @Test
    public void j72_previewMyStoreAsCustomersSeeIt() {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        // The right header button opens the store's customer page in frame_container.
        tap(main.findViewById(R.id.ib_right));
        View page = main.findViewById(R.id.frame_container);
        // The page loads after the tap, so the test polls until both the name and the address are
        // shown.
        waitFor("the store page", () -> visibleTexts(page).contains("Kopi Corner")
                && visibleTexts(page).toString().contains("12 Jalan Universiti"));
    }

    // ------------------------------------------------------------------ extra cover photos

    @Test
    public void j73_openTheExtraCoverPhotos() {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        // The seed gives this store two extra cover photos, one per pager page.
        ViewPager pager = openCoverPhotos(main);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(string(R.string.txt_tap_on_the_image_to_edit_swipe_left_to_view), text(main, R.id.tv_description));
        // Only the pages a ViewPager has built are its children, so child 0 is the first photo's
        // page.
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void j74_addAnExtraCoverPhoto() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(view(main, R.id.cl_add_photo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main, picture(main, 1200, 900));
        cropAndHandBack(main);
        // The new photo becomes page 3, and the test waits for both that count and the end of
        // loading before reading the pager.
        waitFor("the new photo", () -> pager.getAdapter().getCount() == 3 && !loadingShown());
        // The pager moves to the added photo, the last index.
        assertEquals(2, pager.getCurrentItem());
        // The server list is fetched again so the count is checked where it is stored, not only in
        // the pager.
        assertEquals(3, askServer("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images").length());
    }

    @Test
    public void j75_replaceAnExtraCoverPhoto() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(pager.getChildAt(0).findViewById(R.id.iv_image));
        // Tapping a photo offers a change dialog first; the photo source is chosen in a second
        // dialog.
        tapInDialog(string(R.string.txt_change_image));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main, picture(main, 1200, 900));
        cropAndHandBack(main);
        waitFor("the reload", () -> !loadingShown());

        JSONArray photos = askServer("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images");
        // A replacement keeps the count at two but puts an uploaded name in one photo_url.
        assertEquals(2, photos.length());
        assertTrue(photos.toString(), photos.toString().contains("\"photo_url\":\"up"));
    }

    @Test
    public void j76_deleteAnExtraCoverPhoto() throws Exception {
        MainActivity main = openManageStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(pager.getChildAt(0).findViewById(R.id.iv_delete));
        // Delete asks for confirmation before anything is sent.
        assertTrue(dialogTexts().contains(string(R.string.txt_delete_photo_confirmation)));
        tapInDialog(string(R.string.txt_delete));
        // Both the pager and the server list drop to one photo once the reload ends.
        waitFor("the reload", () -> pager.getAdapter().getCount() == 1 && !loadingShown());
        assertEquals(1, askServer("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images").length());
    }
}
