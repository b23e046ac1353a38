package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** J60-J76: my store, its hours, logo and covers, publishing, and the extra cover photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageStoreJobsTest {

    // ------------------------------------------------------------------ shared helpers

    /** Logs in, opens "Manage store" from the drawer and waits until the form is filled. */
    static MainActivity openStore(String email, String password) {
        MainActivity main = logIn(email, password);
        chooseDrawerItem(main, R.id.nav_manage_store);
        EditText from = find(main, R.id.edt_from_hour);
        waitFor("the store form", () -> from.getText().length() > 0 && !loadingShown());
        return main;
    }

    static boolean loadingShown() {
        return AppTestSupport.loadingShown();
    }

    /** The texts of the dialogs (alerts, bottom sheets) that are showing now. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                texts.addAll(visibleTexts(d.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    /** Waits, with the app running, until a showing dialog says the text. */
    static void waitForDialog(String text) {
        waitFor("a dialog saying \"" + text + "\"", () -> !loadingShown() && dialogTexts().contains(text));
    }

    /** The view with this id in the newest showing dialog that has one. */
    @SuppressWarnings("unchecked")
    static <T extends View> T inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewById(id) : null;
            if (v != null) {
                return (T) v;
            }
        }
        throw new AssertionError("no showing dialog has " + idName(id) + "; dialogs say " + dialogTexts());
    }

    /** The shown view under root whose text is exactly this. */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text field under root (the stand-in search screens build theirs in code). */
    static EditText firstEditText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown view with this text in the newest showing dialog that has one. */
    static void tapInDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            if (v != null && v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                list.performItemClick(v, list.getPositionForView(v), 0);
                idle();
                return;
            }
            if (v != null) {
                tap(v);
                return;
            }
        }
        throw new AssertionError("no showing dialog has \"" + text + "\"; dialogs say " + dialogTexts());
    }

    /** Ticks or unticks a check box or radio button (they handle the tap without a click listener). */
    static void tick(View box) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        box.performClick();
        idle();
    }

    /** The view with this id on the screen in front (the newest shown fragment, else the window). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity activity, int id) {
        View root = activity.getWindow().getDecorView();
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                if (fragments.get(i).isVisible() && fragments.get(i).getView() != null) {
                    root = fragments.get(i).getView();
                    break;
                }
            }
        }
        T view = (T) root.findViewById(id);
        assertNotNull("the screen has no " + idName(id), view);
        return view;
    }

    /**
     * Taps a field that the app has just focused: its focus listener counted as a tap, so this
     * waits out the tap guard once more.
     */
    static void tapAfterPause(View view) {
        AppTestSupport.waitOutTapGuard();
        tap(view);
    }

    static String text(Activity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) find(activity, id)).setText(text);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((EditText) find(activity, id)).getError();
        return error == null ? null : error.toString();
    }

    static String idName(int id) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A GET to the stub server, as a JSON object. */
    static JSONObject ask(String path, String... keyValues) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(AppTestSupport.server().getBaseUrl() + path + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The store of a user, as the server keeps it. */
    static JSONObject storeOf(String userId) throws Exception {
        return ask("/rest/storeInfo.php", "sAction", "getStore", "userId", userId);
    }

    /** The request the app started for a result (camera, document picker, crop, places). */
    static Intent nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the app started no activity for a result", next);
        return next.intent;
    }

    /** A plain picture of this size, as a file in the app's cache. */
    static File picture(Activity activity, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the document picker that the app opened with a picture, as the system does. */
    static void answerGallery(Activity activity) throws Exception {
        Intent pick = nextForResult(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File file = picture(activity, 1200, 900);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Answers the camera that the app opened: the photo is written where EXTRA_OUTPUT points. */
    static void answerCamera(Activity activity) throws Exception {
        Intent take = nextForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** Opens the crop screen the app started, taps its "Done" and hands its result back. */
    static void cropDone(Activity activity) {
        Intent crop = nextForResult(activity);
        UCropActivity uCrop = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        if (!uCrop.isFinishing()) {
            tap(withText(uCrop.getWindow().getDecorView(), "Done"));
        }
        shadowOf(activity).receiveResult(crop, shadowOf(uCrop).getResultCode(), shadowOf(uCrop).getResultIntent());
        idle();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void j60_createMyStore() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("newmerchant@example.com", "Merchant123");
        type(main, R.id.edt_company_name, "Farid Hardware");
        type(main, R.id.edt_email, "shop@farid.example");
        type(main, R.id.edt_phone_number, "0355551234");
        type(main, R.id.edt_website, "www.example.com/farid");
        type(main, R.id.edt_descriptions, "Tools and paint.");
        type(main, R.id.edt_address, "9 Jalan Besi, Shah Alam");
        tap(find(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog(string(R.string.txt_ok));
        tap(find(main, R.id.edt_select_days));
        tick(inDialog(R.id.rb_everyday));
        tapInDialog(string(R.string.txt_ok));
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONObject store = storeOf("4").getJSONObject("data");
        assertEquals("Farid Hardware", store.getString("store_name"));
        assertEquals("http://www.example.com/farid", store.getString("website"));
        assertEquals("Farid Hardware", text(main, R.id.edt_company_name));
        tapInDialog(string(R.string.txt_ok));
        type(main, R.id.edt_descriptions, "Tools, paint and keys cut.");
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));
        assertEquals("Tools, paint and keys cut.", storeOf("4").getJSONObject("data").getString("store_desc"));
    }

    @Test
    public void j61_editMyStoresDetails() throws Exception {
        MainActivity main = openStore("owner@example.com", "Owner1234");
        assertEquals("Kopi Corner", text(main, R.id.edt_company_name));
        type(main, R.id.edt_descriptions, "Kopi, teh tarik and oat-milk lattes.");
        type(main, R.id.edt_phone_number, "0379560000");
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONObject store = storeOf("1").getJSONObject("data");
        assertEquals("Kopi, teh tarik and oat-milk lattes.", store.getString("store_desc"));
        assertEquals("0379560000", store.getString("phone_no"));
    }

    @Test
    public void j62_chooseStoreCategories() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(find(main, R.id.edt_category));
        tapInDialog("Shopping");
        tapInDialog("Services");
        tapInDialog(string(R.string.txt_ok));
        assertEquals("Food & Drinks, Shopping, Services", text(main, R.id.edt_category));
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        assertTrue(storeOf("1").getJSONObject("data").getString("multi_categories").contains("Services"));
    }

    @Test
    public void j63_putTheStoreInsideAMall() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tick(find(main, R.id.cb_inside_mall));
        assertEquals(View.GONE, find(main, R.id.ll_location).getVisibility());
        tap(find(main, R.id.edt_mall));
        tapInDialog("Riverside Mall");
        assertEquals("Riverside Mall", text(main, R.id.edt_mall));
        assertEquals("8 Jalan Sungai, 47500 Subang Jaya", text(main, R.id.edt_address));
        type(main, R.id.edt_unit_no, "B-2-1");
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONObject store = storeOf("1").getJSONObject("data");
        assertEquals("101", store.getString("mall_id"));
        assertEquals("B-2-1", store.getString("store_unit"));
    }

    @Test
    public void j64_suggestAMallThatIsNotListed() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tick(find(main, R.id.cb_inside_mall));
        tap(find(main, R.id.tv_mall_not_in_the_list));
        EditText name = inDialog(R.id.edt_input);
        name.setText("Sunway Pyramid");
        tapInDialog(string(R.string.txt_submit));
        waitFor("the suggestion to be sent", () -> !loadingShown());
        assertFalse(dialogTexts().contains(string(R.string.txt_enter_mall_name_we_will_add_it_for_you)));
        Field received = StubServer.class.getDeclaredField("mallSuggestions");
        received.setAccessible(true);
        assertTrue(String.valueOf(received.get(AppTestSupport.server())).contains("name=Sunway Pyramid"));
    }

    @Test
    public void j65_setTheStoreLocationWithPlacesSearch() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(find(main, R.id.ll_location));
        Intent request = nextForResult(main);
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, request).setup().get();
        Address address = new Address(Locale.US);
        address.setFeatureName("Sunway Pyramid");
        address.setAddressLine(0, "3 Jalan PJS 11/15, Bandar Sunway");
        address.setLatitude(3.0733);
        address.setLongitude(101.6071);
        geocoderOf(places).setFromLocation(Collections.singletonList(address));
        View root = places.getWindow().getDecorView();
        firstEditText(root).setText("sunway pyramid");
        tap(withText(root, "Search"));
        waitFor("the place list", () -> withText(root, "Sunway Pyramid\n3 Jalan PJS 11/15, Bandar Sunway") != null);
        tap(withText(root, "Sunway Pyramid\n3 Jalan PJS 11/15, Bandar Sunway"));
        shadowOf(main).receiveResult(request, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();

        assertEquals("Sunway Pyramid", text(main, R.id.tv_location));
        assertEquals("3 Jalan PJS 11/15, Bandar Sunway", text(main, R.id.edt_address));
        assertTrue(visibleTexts(find(main, R.id.frame_map)).toString(),
                visibleTexts(find(main, R.id.frame_map)).toString().contains("3.0733"));
    }

    @Test
    public void j66_editStoreBusinessHours() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        ViewGroup hours = find(main, R.id.ll_business_hour);
        assertEquals("08:00 AM", text(main, R.id.edt_from_hour));
        tap(hours.getChildAt(2).findViewById(R.id.tv_delete));
        tap(find(main, R.id.tv_add_hour));
        View added = hours.getChildAt(2);
        tap(added.findViewById(R.id.edt_select_days));
        tick(inDialog(R.id.cb_sunday));
        tapInDialog(string(R.string.txt_ok));
        assertEquals("Sunday", ((TextView) added.findViewById(R.id.edt_select_days)).getText().toString());
        tap(added.findViewById(R.id.edt_to_hour));
        setTime(18, 0);
        tap(find(main, R.id.edt_from_hour));
        setTime(7, 30);
        assertEquals("07:30 AM", text(main, R.id.edt_from_hour));
        assertEquals("06:00 PM", ((TextView) added.findViewById(R.id.edt_to_hour)).getText().toString());
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        JSONArray saved = storeOf("1").getJSONArray("business_hours");
        assertEquals(2, saved.length());
        assertEquals("Monday,Tuesday,Wednesday,Thursday,Friday", saved.getJSONObject(0).getString("days"));
        assertEquals("7:30:00", saved.getJSONObject(0).getString("hours_from"));
        assertEquals("Sunday", saved.getJSONObject(1).getString("days"));
        assertEquals("9:00:00", saved.getJSONObject(1).getString("hours_from"));
        assertEquals("18:00:00", saved.getJSONObject(1).getString("hours_to"));
    }

    /** The Geocoder that the stand-in search screen asks (Robolectric's shadow gives its answer). */
    static ShadowGeocoder geocoderOf(AutocompleteActivity places) throws Exception {
        Field geocoder = AutocompleteActivity.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        return shadowOf((Geocoder) geocoder.get(places));
    }

    /** Picks a time in the time picker that the app opened and presses its OK. */
    static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void j67_uploadTheStoreLogo() throws Exception {
        MainActivity main = openStore("owner@example.com", "Owner1234");
        String before = storeOf("1").getJSONObject("data").getString("store_logo");
        tap(find(main, R.id.iv_store_logo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main);
        cropDone(main);
        waitFor("the logo preview", () -> find(main, R.id.iv_edit_store_logo).getVisibility() == View.VISIBLE);
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        String after = storeOf("1").getJSONObject("data").getString("store_logo");
        assertTrue(before + " -> " + after, !after.equals(before) && after.startsWith("up"));
    }

    @Test
    public void j68_uploadTheMainCoverPhoto() throws Exception {
        MainActivity main = openStore("owner@example.com", "Owner1234");
        String before = storeOf("1").getJSONObject("data").getString("thumb_img");
        tap(find(main, R.id.iv_cover_photo));
        tapInDialog(string(R.string.label_take_photo));
        answerCamera(main);
        cropDone(main);
        waitFor("the cover preview", () -> find(main, R.id.iv_edit_cover_photo).getVisibility() == View.VISIBLE);
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        String after = storeOf("1").getJSONObject("data").getString("thumb_img");
        assertTrue(before + " -> " + after, !after.equals(before) && after.startsWith("up"));
    }

    @Test
    public void j69_markMyselfAsTheTrueOwner() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        CheckBox owner = find(main, R.id.cb_owner);
        assertEquals(View.VISIBLE, owner.getVisibility());
        assertTrue(owner.isChecked());
        tick(owner);
        tap(find(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_store_successfully_updated));

        assertEquals("0", storeOf("1").getJSONObject("data").getString("is_verified"));
    }

    @Test
    public void j70_publishMyStore() throws Exception {
        ask("/rest/storeInfo.php", "sAction", "unpublishStoreAndroid", "iStoreId", "1");
        MainActivity main = openStore("owner@example.com", "Owner1234");
        assertEquals(View.GONE, find(main, R.id.btn_unpublish).getVisibility());
        tap(find(main, R.id.btn_publish));
        waitForDialog(string(R.string.txt_store_successfully_published));

        assertEquals(View.VISIBLE, find(main, R.id.btn_unpublish).getVisibility());
        assertEquals(View.GONE, find(main, R.id.btn_publish).getVisibility());
        assertEquals("1", storeOf("1").getJSONObject("data").getString("is_active"));
    }

    @Test
    public void j71_unpublishMyStore() throws Exception {
        ask("/rest/storeInfo.php", "sAction", "publishStoreIOS", "iStoreId", "2");
        MainActivity main = openStore("florist@example.com", "Florist123");
        tap(find(main, R.id.btn_unpublish));
        waitForDialog(string(R.string.txt_store_successfully_unpublished));

        assertEquals(View.VISIBLE, find(main, R.id.btn_publish).getVisibility());
        assertEquals(View.GONE, find(main, R.id.btn_unpublish).getVisibility());
        assertEquals("0", storeOf("6").getJSONObject("data").getString("is_active"));
    }

    @Test
    public void j72_previewMyStoreAsCustomersSeeIt() {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        tap(main.findViewById(R.id.ib_right));
        View page = main.findViewById(R.id.frame_container);
        waitFor("the store page", () -> visibleTexts(page).contains("Kopi Corner")
                && visibleTexts(page).toString().contains("12 Jalan Universiti"));
    }

    // ------------------------------------------------------------------ extra cover photos

    /** From the store form, opens the extra cover photos and waits for the pager. */
    static ViewPager openCoverPhotos(MainActivity main) {
        tap(find(main, R.id.btn_add_more_cover_photos));
        ViewPager pager = find(main, R.id.vp_image);
        waitFor("the cover photos", () -> pager.getAdapter() != null && !loadingShown());
        return pager;
    }

    static View page(ViewPager pager, int index) {
        return pager.getChildAt(index);
    }

    @Test
    public void j73_openTheExtraCoverPhotos() {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(string(R.string.txt_tap_on_the_image_to_edit_swipe_left_to_view), text(main, R.id.tv_description));
        assertEquals(View.VISIBLE, page(pager, 0).findViewById(R.id.iv_delete).getVisibility());
    }

    @Test
    public void j74_addAnExtraCoverPhoto() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(find(main, R.id.cl_add_photo));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main);
        cropDone(main);
        waitFor("the new photo", () -> pager.getAdapter().getCount() == 3 && !loadingShown());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, ask("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images").length());
    }

    @Test
    public void j75_replaceAnExtraCoverPhoto() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(page(pager, 0).findViewById(R.id.iv_image));
        tapInDialog(string(R.string.txt_change_image));
        tapInDialog(string(R.string.label_choose_photo));
        answerGallery(main);
        cropDone(main);
        waitFor("the reload", () -> !loadingShown());

        JSONArray photos = ask("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images");
        assertEquals(2, photos.length());
        assertTrue(photos.toString(), photos.toString().contains("\"photo_url\":\"up"));
    }

    @Test
    public void j76_deleteAnExtraCoverPhoto() throws Exception {
        AppTestSupport.resetServer();
        MainActivity main = openStore("owner@example.com", "Owner1234");
        ViewPager pager = openCoverPhotos(main);
        tap(page(pager, 0).findViewById(R.id.iv_delete));
        assertTrue(dialogTexts().contains(string(R.string.txt_delete_photo_confirmation)));
        tapInDialog(string(R.string.txt_delete));
        waitFor("the reload", () -> pager.getAdapter().getCount() == 1 && !loadingShown());
        assertEquals(1, ask("/rest/storeMultiImages.php", "sAction", "getStoreMultiImages", "iUserId", "1")
                .getJSONArray("multi_images").length());
    }
}
