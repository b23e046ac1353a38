package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.follow;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Fragment.BranchDetailsFragment;
import com.ixririx.imerchant.Fragment.ProductDetailsFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;
import com.ixririx.imerchant.Model.Branch;
import com.ixririx.imerchant.Model.Product;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The branch and product jobs J77-J90, run as the merchant (owner of store 1) runs them: from the
 * drawer, on the real screens, against the stub server. Each test starts from the seed data.
 * ClickUtils is instrumented so that its clock (System.currentTimeMillis) follows the looper's
 * clock, which tap() moves on by a user's pause.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchProductJobsTest {

    private static final String CENTRAL = "Kopi Corner Central Park", SUBANG = "Kopi Corner Subang";

    @Before
    public void seedData() {
        AppTestSupport.resetServer();
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void j77_listAndSearchMyBranches() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        assertEquals(List.of(CENTRAL, SUBANG), rowNames(main, R.id.rv_branch));

        search(main, "subang");
        waitFor("the search result", () -> rowNames(main, R.id.rv_branch).equals(List.of(SUBANG)));

        search(main, "nowhere");
        waitFor("the no-results dialog", () -> dialogShows("No results found for \"nowhere\"."));
    }

    @Test
    public void j78_viewABranchsPublicPage() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(row(main, R.id.rv_branch, CENTRAL).findViewById(R.id.ib_view));
        waitFor("the branch's store page", () -> visibleTexts(screen(main, StoreDetailsFragment.class)).contains(CENTRAL));
    }

    @Test
    public void j79_addABranch() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main, BranchDetailsFragment.class);
        fillBranch(form, "Kopi Corner Bangsar", "bangsar@kopicorner.example", "0322820000", "Our third outlet.", "Bangsar");
        tap(form.findViewById(R.id.ll_location));
        pickPlace(main, "Bangsar Village", "1 Jalan Telawi 1, Bangsar", 3.1302, 101.6711);
        assertEquals("1 Jalan Telawi 1, Bangsar", text(form, R.id.edt_address));
        pickEveryday(form.findViewById(R.id.edt_select_days));
        pickTime(form.findViewById(R.id.edt_from_hour), 9, 0);
        pickTime(form.findViewById(R.id.edt_to_hour), 21, 30);

        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_branch_successfully_added));
        waitFor("the new branch in the list", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner Bangsar"));
        Branch saved = branchesOnServer().get(2);
        assertEquals("Kopi Corner Bangsar", saved.getStoreName());
        assertEquals("3.1302", saved.getLat());
    }

    @Test
    public void j80_editABranchsDetailsMallAndHours() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        View form = openBranch(main, SUBANG);
        assertEquals("08:00 AM", text(form, R.id.edt_from_hour));
        // This branch has no e-mail yet, and the form asks for one.
        ((EditText) form.findViewById(R.id.edt_email)).setText("ss15@kopicorner.example");

        ((EditText) form.findViewById(R.id.edt_branch_name)).setText("Kopi Corner SS15");
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.edt_mall));
        pickFromSearchDialog("Riverside Mall");
        ((EditText) form.findViewById(R.id.edt_unit_no)).setText("L1-02");
        pickTime(form.findViewById(R.id.edt_from_hour), 10, 15);
        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_branch_successfully_updated));

        waitFor("the renamed branch", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner SS15"));
        View again = openBranch(main, "Kopi Corner SS15");
        assertEquals("Riverside Mall", text(again, R.id.edt_mall));
        assertEquals("L1-02", text(again, R.id.edt_unit_no));
        assertEquals("10:15 AM", text(again, R.id.edt_from_hour));
    }

    @Test
    public void j81_publishABranch() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        View form = openBranch(main, SUBANG);
        // This branch has no e-mail yet, and the form asks for one.
        ((EditText) form.findViewById(R.id.edt_email)).setText("subang@kopicorner.example");
        tap(form.findViewById(R.id.btn_publish));
        waitFor("the published message", () -> dialogShows(main.getString(R.string.txt_branch_successfully_published)));
        assertTrue(form.findViewById(R.id.btn_unpublish).isShown());
        assertFalse(form.findViewById(R.id.btn_publish).isShown());

        closeMessage(main.getString(R.string.txt_branch_successfully_published));
        assertTrue(openBranch(main, SUBANG).findViewById(R.id.btn_unpublish).isShown());
    }

    @Test
    public void j82_unpublishABranch() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        View form = openBranch(main, CENTRAL);
        tap(form.findViewById(R.id.btn_unpublish));
        waitFor("the unpublished message", () -> dialogShows(main.getString(R.string.txt_branch_successfully_unpublished)));
        assertTrue(form.findViewById(R.id.btn_publish).isShown());

        closeMessage(main.getString(R.string.txt_branch_successfully_unpublished));
        assertTrue(openBranch(main, CENTRAL).findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void j83_deleteABranchBySwiping() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        swipeLeft(main, R.id.rv_branch, SUBANG);
        waitFor("the confirmation", () -> dialogShows(main.getString(R.string.txt_delete_branch_confirmation)));
        tap(shownDialog(main.getString(R.string.txt_delete_branch_confirmation)).findViewById(R.id.btn_ok));

        waitFor("the deleted message", () -> dialogShows(main.getString(R.string.txt_branch_successfully_deleted)));
        waitFor("the reloaded list", () -> rowNames(main, R.id.rv_branch).equals(List.of(CENTRAL)));
    }

    // ------------------------------------------------------------------ products

    @Test
    public void j84_listAndSearchMyProducts() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        assertEquals(List.of("Iced Latte", "Teh Tarik", "Kaya Toast", "Kopi Corner Mug"), rowNames(main, R.id.rv_product));

        search(main, "toast");
        waitFor("the search result", () -> rowNames(main, R.id.rv_product).equals(List.of("Kaya Toast")));

        search(main, "durian");
        waitFor("the no-results dialog", () -> dialogShows("No results found for \"durian\"."));
    }

    @Test
    public void j85_viewAProduct() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Iced Latte").findViewById(R.id.ib_view));
        List<String> texts = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Iced Latte", "RM 9.50", "Double shot with fresh milk.")));
    }

    @Test
    public void j86_addAProductWithAPicture() throws Exception {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);
        ((EditText) form.findViewById(R.id.edt_product_name)).setText("Cold Brew");
        pickCategory(form, "Beverages", "Coffee");
        ((EditText) form.findViewById(R.id.edt_descriptions)).setText("Steeped for 18 hours.");
        ((EditText) form.findViewById(R.id.edt_price)).setText("12.90");

        tap(form.findViewById(R.id.cl_product));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture(main)));
        idle();
        cropAndReturn(main);

        tap(form.findViewById(R.id.btn_publish));
        closeMessage(main.getString(R.string.txt_product_successfully_added));
        waitFor("the new product in the list", () -> rowNames(main, R.id.rv_product).contains("Cold Brew"));
        // The server keeps the cropped picture: 500 px square.
        tap(row(main, R.id.rv_product, "Cold Brew").findViewById(R.id.ib_edit));
        assertTrue(openedProductForm(main).findViewById(R.id.btn_unpublish).isShown());
        String image = productImageUrl("Cold Brew");
        try (InputStream in = new URL(image).openStream()) {
            assertEquals(500, ImageIO.read(in).getWidth());
        }
    }

    @Test
    public void j87_editAProduct() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Teh Tarik").findViewById(R.id.ib_edit));
        View form = openedProductForm(main);
        waitFor("the product's fields", () -> text(form, R.id.edt_product_name).equals("Teh Tarik") && text(form, R.id.edt_category).equals("Beverages"));
        ((EditText) form.findViewById(R.id.edt_product_name)).setText("Teh Tarik Kurang Manis");
        ((EditText) form.findViewById(R.id.edt_price)).setText("4.80");
        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_product_successfully_updated));

        waitFor("the renamed product", () -> rowNames(main, R.id.rv_product).contains("Teh Tarik Kurang Manis"));
        tap(row(main, R.id.rv_product, "Teh Tarik Kurang Manis").findViewById(R.id.ib_view));
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("RM 4.80"));
    }

    @Test
    public void j88_publishOrUnpublishAProduct() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View form = openedProductForm(main);
        waitFor("the product's fields", () -> text(form, R.id.edt_product_name).equals("Kopi Corner Mug"));
        tap(form.findViewById(R.id.btn_publish));
        waitFor("the updated message", () -> dialogShows(main.getString(R.string.txt_product_successfully_updated)));
        assertTrue(form.findViewById(R.id.btn_unpublish).isShown());
        closeMessage(main.getString(R.string.txt_product_successfully_updated));

        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View again = openedProductForm(main);
        assertTrue(again.findViewById(R.id.btn_unpublish).isShown());
        tap(again.findViewById(R.id.btn_unpublish));
        waitFor("the updated message", () -> dialogShows(main.getString(R.string.txt_product_successfully_updated)));
        assertTrue(again.findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void j89_deleteAProductBySwiping() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        swipeLeft(main, R.id.rv_product, "Kaya Toast");
        waitFor("the confirmation", () -> dialogShows(main.getString(R.string.txt_delete_product_confirmation)));
        tap(shownDialog(main.getString(R.string.txt_delete_product_confirmation)).findViewById(R.id.btn_ok));

        waitFor("the deleted message", () -> dialogShows(main.getString(R.string.txt_product_successfully_deleted)));
        waitFor("the reloaded list", () -> !rowNames(main, R.id.rv_product).contains("Kaya Toast")
                && rowNames(main, R.id.rv_product).size() == 3);
    }

    @Test
    public void j90_grantOrRepairThePhotoPermissionsFromTheProductScreen() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        String[] photo = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(photo);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);

        // Refused once: the app explains and, on OK, asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        tap(form.findViewById(R.id.cl_product));
        refuse(main);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_required), shadowOf(explain).getMessage().toString());
        tap(explain.getButton(DialogInterface.BUTTON_POSITIVE));

        // Refused for good: the app sends the user to its settings page.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        refuse(main);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_required_go_to_setting), shadowOf(settings).getMessage().toString());
        tap(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + main.getPackageName(), next.getDataString());

        // Allowed there: the next tap opens the photo chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(photo);
        tap(form.findViewById(R.id.cl_product));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo).isShown());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void branchForm_checksEachFieldInTurnAndMarksTheFieldAtFault() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main, BranchDetailsFragment.class);
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_enter_branch_name), error(form, R.id.edt_branch_name));

        fillBranch(form, "Kopi Corner Cheras", "cheras@kopicorner", "0391000000", "Soon.", "2 Jalan Cheras");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_invalid_email), error(form, R.id.edt_email));

        ((EditText) form.findViewById(R.id.edt_email)).setText("cheras@kopicorner.example");
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_select_mall), error(form, R.id.edt_mall));

        // Outside a mall the hours row is checked next: days, then the opening time, each on its own field.
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_select_days), error(form, R.id.edt_select_days));
        assertEquals("", error(form, R.id.edt_from_hour));
        pickEveryday(form.findViewById(R.id.edt_select_days));
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_select_time), error(form, R.id.edt_from_hour));
        assertEquals("", error(form, R.id.edt_select_days));
        assertEquals(2, branchesOnServer().size());
    }

    @Test
    public void branchPublish_onANewBranchAddsItFirstThenPublishesIt() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main, BranchDetailsFragment.class);
        fillBranch(form, "Kopi Corner Klang", "klang@kopicorner.example", "0333440000", "By the river.", "9 Jalan Klang");
        pickEveryday(form.findViewById(R.id.edt_select_days));
        pickTime(form.findViewById(R.id.edt_from_hour), 8, 0);
        pickTime(form.findViewById(R.id.edt_to_hour), 18, 0);
        tap(form.findViewById(R.id.btn_publish));
        closeMessage(main.getString(R.string.txt_branch_successfully_published));

        waitFor("the new branch in the list", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner Klang"));
        assertTrue(openBranch(main, "Kopi Corner Klang").findViewById(R.id.btn_unpublish).isShown());
    }

    @Test
    public void branchList_ofAStoreWithoutBranchesShowsTheEmptyLayout() {
        MainActivity main = logIn("florist@example.com", "Florist123");
        chooseDrawerItem(main, R.id.nav_manage_branches);
        waitFor("the empty layout", () -> main.findViewById(R.id.srl_refresh_no_data).isShown());
        assertFalse(main.findViewById(R.id.rv_branch).isShown());
    }

    @Test
    public void productForm_checksEachFieldInTurnAndKeepsTwoDecimals() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_enter_product_name), error(form, R.id.edt_product_name));

        ((EditText) form.findViewById(R.id.edt_product_name)).setText("Kopi O");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_select_category), error(form, R.id.edt_category));

        pickCategory(form, "Food", "Bakery");
        ((EditText) form.findViewById(R.id.edt_descriptions)).setText("Black coffee.");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_enter_price), error(form, R.id.edt_price));

        EditText price = form.findViewById(R.id.edt_price);
        for (char c : "2.755".toCharArray()) {
            price.getText().append(c);
        }
        assertEquals("2.75", price.getText().toString());
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_upload_product_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productPublishState_zeroIsPublishedAndAPlainSaveKeepsIt() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Iced Latte").findViewById(R.id.ib_edit));
        View latte = openedProductForm(main);
        assertTrue(latte.findViewById(R.id.btn_unpublish).isShown());
        assertFalse(latte.findViewById(R.id.btn_publish).isShown());
        tap(latte.findViewById(R.id.ib_left));

        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View mug = openedProductForm(main);
        waitFor("the product's fields", () -> text(mug, R.id.edt_category).equals("Merchandise"));
        tap(mug.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_product_successfully_updated));
        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        assertTrue(openedProductForm(main).findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void productSave_thatTheServerRefusesShowsTryAgain() throws Exception {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Kaya Toast").findViewById(R.id.ib_edit));
        View form = openedProductForm(main);
        waitFor("the product's fields", () -> text(form, R.id.edt_category).equals("Food"));
        // Meanwhile the product is deleted from another device.
        get("/rest/manage_products.php?sAction=deleteProduct&iProductId=22");
        tap(form.findViewById(R.id.btn_save));
        waitFor("the failure toast", () -> main.getString(R.string.txt_fail_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(form.isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the owner of store 1 and opens a list screen from the drawer. */
    private static MainActivity openList(int navItem, int listId) {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        chooseDrawerItem(main, navItem);
        waitFor("the list", () -> !rowNames(main, listId).isEmpty());
        return main;
    }

    /** Types a query into the toolbar's search box and presses the keyboard's search key. */
    private static void search(MainActivity main, String query) {
        EditText box = main.findViewById(R.id.edt_search);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The names shown in the rows of a list, top to bottom. */
    private static List<String> rowNames(MainActivity main, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main, listId)) {
            names.add(((TextView) row.findViewById(listId == R.id.rv_branch ? R.id.tv_branch : R.id.tv_product)).getText().toString());
        }
        return names;
    }

    private static List<View> rows(MainActivity main, int listId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = main.findViewById(listId);
        List<View> rows = new ArrayList<>();
        if (list != null && list.isShown()) {
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static View row(MainActivity main, int listId, String name) {
        int i = rowNames(main, listId).indexOf(name);
        if (i < 0) {
            throw new AssertionError("no row " + name + " in " + rowNames(main, listId));
        }
        return rows(main, listId).get(i);
    }

    /** The view of the screen (fragment) of this type that is shown. */
    private static View screen(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Taps a branch's edit button and waits for the form to be filled from the server. */
    private static View openBranch(MainActivity main, String name) {
        tap(row(main, R.id.rv_branch, name).findViewById(R.id.ib_edit));
        View form = screen(main, BranchDetailsFragment.class);
        waitFor("the branch's fields", () -> text(form, R.id.edt_branch_name).equals(name) && !text(form, R.id.edt_select_days).isEmpty());
        return form;
    }

    private static View openedProductForm(MainActivity main) {
        View form = screen(main, ProductDetailsFragment.class);
        waitFor("the categories", () -> ((Spinner) form.findViewById(R.id.spin_category)).getAdapter() != null);
        return form;
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void fillBranch(View form, String name, String email, String phone, String description, String address) {
        ((EditText) form.findViewById(R.id.edt_branch_name)).setText(name);
        ((EditText) form.findViewById(R.id.edt_email)).setText(email);
        ((EditText) form.findViewById(R.id.edt_phone_number)).setText(phone);
        ((EditText) form.findViewById(R.id.edt_descriptions)).setText(description);
        ((EditText) form.findViewById(R.id.edt_address)).setText(address);
    }

    /** Opens the day picker of an hours row and chooses "Everyday". */
    private static void pickEveryday(View daysField) {
        tap(daysField);
        Dialog days = ShadowDialog.getLatestDialog();
        days.findViewById(R.id.rb_everyday).performClick();
        tap(days.findViewById(R.id.btn_ok));
    }

    /** Opens the time picker of a field, sets the time and presses OK. */
    private static void pickTime(View field, int hour, int minute) {
        tap(field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Chooses an entry in the searchable spinner's dialog that is open. */
    private static void pickFromSearchDialog(String entry) {
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The first view under root (itself included) that matches. */
    private static View find(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks a category and then one of the sub-categories the server sends for it. */
    private static void pickCategory(View form, String category, String subCategory) {
        tap(form.findViewById(R.id.edt_category));
        pickFromSearchDialog(category);
        waitFor("the sub-categories", () -> form.findViewById(R.id.spin_sub_category).isEnabled()
                && ((Spinner) form.findViewById(R.id.spin_sub_category)).getAdapter() != null);
        tap(form.findViewById(R.id.edt_sub_category));
        pickFromSearchDialog(subCategory);
    }

    private static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The Places search that the app opened: the place typed, found, chosen and handed back. */
    private static void pickPlace(MainActivity main, String name, String street, double lat, double lon) throws Exception {
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        AutocompleteActivity places = follow(search, AutocompleteActivity.class);
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, street);
        address.setLatitude(lat);
        address.setLongitude(lon);
        Field geocoder = AutocompleteActivity.class.getDeclaredField("geocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(places)).setFromLocation(List.of(address));
        View root = places.getWindow().getDecorView();
        ((EditText) find(root, v -> v instanceof EditText)).setText(name);
        tap(withText(root, "Search"));
        waitFor("the place list", () -> withText(root, name + "\n" + street) != null);
        tap(withText(root, name + "\n" + street));
        shadowOf(main).receiveResult(search, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
    }

    /** A photo in the device's storage, as the gallery hands it back. */
    private static Uri picture(MainActivity main) throws Exception {
        File file = new File(main.getCacheDir(), "gallery_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The uCrop screen the app started: shown, "Done" tapped, and its result handed back. */
    private static void cropAndReturn(MainActivity main) {
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        UCropActivity cropper = follow(crop, UCropActivity.class);
        tap(withText(cropper.getWindow().getDecorView(), "Done"));
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** The picture address of a product of store 1, read from the server as the app reads it. */
    private static String productImageUrl(String name) throws Exception {
        JSONObject reply = get("/rest/manage_products.php?sAction=getStoreProducts&storeid=1&searchText=" + Uri.encode(name));
        return new Product(reply.getJSONArray("Products").getJSONObject(0)).getImage();
    }

    private static List<Branch> branchesOnServer() throws Exception {
        JSONArray branches = get("/rest/manage_branches.php?sAction=getBranches&storeid=1").getJSONArray("Branches");
        List<Branch> list = new ArrayList<>();
        for (int i = 0; i < branches.length(); i++) {
            list.add(new Branch(branches.getJSONObject(i)));
        }
        return list;
    }

    /** A request to the stub server, as another device of the merchant sends it. */
    private static JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(AppTestSupport.server().getBaseUrl() + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String error(View form, int id) {
        CharSequence error = ((EditText) form.findViewById(id)).getError();
        return error == null ? "" : error.toString();
    }

    /** Whether a dialog that is showing holds this text. */
    private static boolean dialogShows(String text) {
        return shownDialog(text) != null;
    }

    private static Dialog shownDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** Waits for the app's message dialog and closes it with OK. */
    private static void closeMessage(String message) {
        waitFor(message, () -> dialogShows(message));
        tap(shownDialog(message).findViewById(R.id.btn_ok));
    }

    /** The system's permission screen that the app opened, answered with "Deny" for every permission. */
    private static void refuse(MainActivity main) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied));
        idle();
    }

    /** Drags a row leftwards across the list with the finger, as a swipe does. */
    private static void swipeLeft(MainActivity main, int listId, String name) {
        RecyclerView list = main.findViewById(listId);
        View row = row(main, listId, name);
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.085f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 0.85f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
