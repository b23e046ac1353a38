/*
 * Drives the merchant's branch and product screens end to end under Robolectric. Each test logs
 * in, opens a list from the drawer and works on rows, forms and dialogs through the shared support
 * helpers. It then checks the result both on screen and by asking the stub server directly. The
 * private helpers at the end find rows by the name text in each RecyclerView child, wait for forms
 * to finish filling, and read server state back as Branch and Product models. Tests share only the
 * server, which is reset before each one, and the two name constants.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.answerPermissionPrompt;
import static com.ixririx.imerchant.AppTestSupport.askServer;
import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.error;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.leaveAndComeBack;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.pickEveryday;
import static com.ixririx.imerchant.AppTestSupport.pickFromSearchDialog;
import static com.ixririx.imerchant.AppTestSupport.pickPlace;
import static com.ixririx.imerchant.AppTestSupport.pickTime;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.screen;
import static com.ixririx.imerchant.AppTestSupport.search;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.shownDialog;
import static com.ixririx.imerchant.AppTestSupport.swipeLeft;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForDialog;
import static com.ixririx.imerchant.AppTestSupport.whileRepliesWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Model.Branch;
import com.ixririx.imerchant.Model.Product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The branch and product jobs J77-J90, run as the merchant (owner of store 1) runs them: from the
 * drawer, on the real screens, against the stub server. Each test starts from the seed data.
 * ClickUtils is instrumented so that its clock (System.currentTimeMillis) follows the looper's
 * clock, which tap() moves on by a user's pause.
 */
@RunWith(RobolectricTestRunner.class)
public class BranchProductJobsTest {

    /**
     * The two seed branches of store 1, in the order the branch list shows them. rowNames
     * comparisons and row lookups match these exact strings.
     */
    private static final String CENTRAL = "Kopi Corner Central Park", SUBANG = "Kopi Corner Subang";

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Resetting before every test keeps the tests independent of their order. Several of them
        // add, rename, publish or delete seed rows. Later checks such as
        // branchesOnServer().get(2), or a product list of size 3 after one delete, assume the
        // untouched seed set of two branches and four products.
        resetServer();
    }

    // ------------------------------------------------------------------ branches

    @Test
    public void j77_listAndSearchMyBranches() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // The seed list shows exactly two branches, Central first.
        assertEquals(List.of(CENTRAL, SUBANG), rowNames(main, R.id.rv_branch));
        // A quiet reload (as after a branch is saved) keeps the rows that the list shows until its reply comes.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("com.ixririx.imerchant.manage_branch.refresh"));
        // Read straight from the adapter, not through rowNames, because rows() idles the looper
        // and could let the reload's reply arrive first. Reading it here, while the reply is still
        // pending, shows that the reload kept both rows instead of clearing them.
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.rv_branch)).getAdapter().getItemCount());

        // The lower-case text "subang" still finds "Kopi Corner Subang", so the search ignores
        // case.
        search(main.findViewById(R.id.edt_search), "subang");
        // The search result comes from a server reply, so the rows are polled until they match
        // rather than checked once.
        waitFor("the search result", () -> rowNames(main, R.id.rv_branch).equals(List.of(SUBANG)));

        search(main.findViewById(R.id.edt_search), "nowhere");
        // A search with no hits opens a dialog that quotes the search text instead of leaving an
        // empty list.
        waitForDialog("No results found for \"nowhere\".");
    }

    @Test
    public void j78_viewABranchsPublicPage() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // The row's view button, not its edit button, opens the branch's public store page.
        tap(row(main, R.id.rv_branch, CENTRAL).findViewById(R.id.ib_view));
        // The page counts as shown once the branch name is among the current screen's visible
        // texts.
        waitFor("the branch's store page", () -> visibleTexts(screen(main)).contains(CENTRAL));
    }

    @Test
    public void j79_addABranch() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // The list's right-hand toolbar button opens an empty branch form.
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main);
        fillBranch(form, "Kopi Corner Bangsar", "bangsar@kopicorner.example", "0322820000", "Our third outlet.", "Bangsar");
        // Tapping the location row opens the place picker. pickPlace answers it with a name, an
        // address and coordinates.
        tap(form.findViewById(R.id.ll_location));
        pickPlace(main, "Bangsar Village", "1 Jalan Telawi 1, Bangsar", 3.1302, 101.6711);
        // The picked address replaces the "Bangsar" that fillBranch typed into the address field.
        assertEquals("1 Jalan Telawi 1, Bangsar", text(form, R.id.edt_address));
        pickEveryday(form.findViewById(R.id.edt_select_days));
        pickTime(form.findViewById(R.id.edt_from_hour), 9, 0);
        // Times go in as 24-hour values, so 21, 30 is half past nine in the evening.
        pickTime(form.findViewById(R.id.edt_to_hour), 21, 30);

        tap(form.findViewById(R.id.btn_save));
        // The success dialog must be closed with OK before the list can be checked for the new
        // row.
        closeMessage(main.getString(R.string.txt_branch_successfully_added));
        waitFor("the new branch in the list", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner Bangsar"));
        // Index 2 is the new branch only because the reset left exactly the two seed branches
        // ahead of it.
        Branch saved = branchesOnServer().get(2);
        assertEquals("Kopi Corner Bangsar", saved.getStoreName());
        // The latitude comes back as the same string passed to pickPlace, so the picked
        // coordinates reached the server as given.
        assertEquals("3.1302", saved.getLat());
    }

    @Test
    public void j80_editABranchsDetailsMallAndHours() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // openBranch returns only after the name and days fields are filled, so the hours are
        // already in place.
        View form = openBranch(main, SUBANG);
        // The form shows the seed opening hour in 12-hour form with AM/PM.
        assertEquals("08:00 AM", text(form, R.id.edt_from_hour));
        // the user looks something up in another app and comes back to the form
        leaveAndComeBack(main);
        // This branch has no e-mail yet, and the form asks for one.
        ((EditText) form.findViewById(R.id.edt_email)).setText("ss15@kopicorner.example");

        ((EditText) form.findViewById(R.id.edt_branch_name)).setText("Kopi Corner SS15");
        // Ticks the inside-mall box so that the mall and unit number chosen next are saved with
        // the branch, as the reopened form checks below.
        form.findViewById(R.id.cb_inside_mall).performClick();
        // The mall field opens a search dialog, and pickFromSearchDialog chooses an entry by its
        // shown text.
        tap(form.findViewById(R.id.edt_mall));
        pickFromSearchDialog("Riverside Mall");
        ((EditText) form.findViewById(R.id.edt_unit_no)).setText("L1-02");
        // Passing 10, 15 shows as "10:15 AM" when the branch is reopened further down.
        pickTime(form.findViewById(R.id.edt_from_hour), 10, 15);
        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_branch_successfully_updated));

        // Waiting for the new name shows that the list reloaded after the update.
        waitFor("the renamed branch", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner SS15"));
        // Reopening fills a fresh form, so the asserts below read what the server stored, not what
        // was typed.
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
        // Publishing works on the open form itself; the form stays on screen while the success
        // dialog shows.
        tap(form.findViewById(R.id.btn_publish));
        waitForDialog(main.getString(R.string.txt_branch_successfully_published));
        // The publish and unpublish buttons swap on the form as soon as publishing succeeds,
        // before the dialog is closed.
        assertTrue(form.findViewById(R.id.btn_unpublish).isShown());
        assertFalse(form.findViewById(R.id.btn_publish).isShown());

        closeMessage(main.getString(R.string.txt_branch_successfully_published));
        // A freshly opened form also shows the branch as published, so the state was stored on the
        // server.
        assertTrue(openBranch(main, SUBANG).findViewById(R.id.btn_unpublish).isShown());
    }

    @Test
    public void j82_unpublishABranch() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        View form = openBranch(main, CENTRAL);
        // Central starts out published in the seed data, so its form offers unpublish.
        tap(form.findViewById(R.id.btn_unpublish));
        waitForDialog(main.getString(R.string.txt_branch_successfully_unpublished));
        // After unpublishing, the same form switches back to offering publish.
        assertTrue(form.findViewById(R.id.btn_publish).isShown());

        closeMessage(main.getString(R.string.txt_branch_successfully_unpublished));
        assertTrue(openBranch(main, CENTRAL).findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void j83_deleteABranchBySwiping() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // A left swipe on a row starts a delete by asking for confirmation; it does not delete at
        // once.
        swipeLeft(main.findViewById(R.id.rv_branch), row(main, R.id.rv_branch, SUBANG));
        waitForDialog(main.getString(R.string.txt_delete_branch_confirmation));
        // shownDialog picks the dialog that carries this message, and its OK button confirms the
        // delete.
        tap(shownDialog(main.getString(R.string.txt_delete_branch_confirmation)).findViewById(R.id.btn_ok));

        waitForDialog(main.getString(R.string.txt_branch_successfully_deleted));
        // After the delete the list reloads from the server, leaving only Central.
        waitFor("the reloaded list", () -> rowNames(main, R.id.rv_branch).equals(List.of(CENTRAL)));
    }

    @Test
    public void deletingTheOnlyBranchThatASearchFoundEmptiesTheList() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        search(main.findViewById(R.id.edt_search), "subang");
        waitFor("the search result", () -> rowNames(main, R.id.rv_branch).equals(List.of(SUBANG)));
        swipeLeft(main.findViewById(R.id.rv_branch), row(main, R.id.rv_branch, SUBANG));
        // waitForDialog returns the dialog it waited for, so its OK button can be tapped right
        // away.
        tap(waitForDialog(main.getString(R.string.txt_delete_branch_confirmation)).findViewById(R.id.btn_ok));
        waitForDialog(main.getString(R.string.txt_branch_successfully_deleted));
        // Deleting the only result of a search shows the no-data layout instead of a stale row.
        waitFor("the emptied list", () -> main.findViewById(R.id.srl_refresh_no_data).isShown());
        // rows() skips a list that is not shown, so an empty result here also means rv_branch is
        // hidden.
        assertEquals(List.of(), rowNames(main, R.id.rv_branch));
    }

    // ------------------------------------------------------------------ products

    @Test
    public void j84_listAndSearchMyProducts() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        // The four seed products, in the order the list shows them.
        assertEquals(List.of("Iced Latte", "Teh Tarik", "Kaya Toast", "Kopi Corner Mug"), rowNames(main, R.id.rv_product));

        search(main.findViewById(R.id.edt_search), "toast");
        waitFor("the search result", () -> rowNames(main, R.id.rv_product).equals(List.of("Kaya Toast")));

        search(main.findViewById(R.id.edt_search), "durian");
        // A product search with no hits gives the same kind of dialog as the branch search.
        waitForDialog("No results found for \"durian\".");
    }

    @Test
    public void j85_viewAProduct() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Iced Latte").findViewById(R.id.ib_view));
        // The product's view button opens a dialog, so the texts are read from that dialog's
        // window rather than from the screen.
        List<String> texts = visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The price shows with an "RM" prefix and two decimals. The text list is passed as the
        // failure message so that a failure shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(List.of("Iced Latte", "RM 9.50", "Double shot with fresh milk.")));
    }

    @Test
    public void j86_addAProductWithAPicture() throws Exception {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(main.findViewById(R.id.ib_right));
        // openedProductForm returns only after the category spinner has an adapter, that is, after
        // the categories have loaded.
        View form = openedProductForm(main);
        ((EditText) form.findViewById(R.id.edt_product_name)).setText("Cold Brew");
        pickCategory(form, "Beverages", "Coffee");
        ((EditText) form.findViewById(R.id.edt_descriptions)).setText("Steeped for 18 hours.");
        ((EditText) form.findViewById(R.id.edt_price)).setText("12.90");

        // The picture area opens a chooser dialog. Its choose-photo entry leads to the gallery,
        // which is answered with an 800 by 600 picture that is then cropped.
        tap(form.findViewById(R.id.cl_product));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
        answerGallery(main, picture(main, 800, 600));
        cropAndHandBack(main);

        // On a new product, publish also adds it; the "added" message follows.
        tap(form.findViewById(R.id.btn_publish));
        closeMessage(main.getString(R.string.txt_product_successfully_added));
        waitFor("the new product in the list", () -> rowNames(main, R.id.rv_product).contains("Cold Brew"));
        // The server keeps the cropped picture: 500 px square.
        tap(row(main, R.id.rv_product, "Cold Brew").findViewById(R.id.ib_edit));
        // The edit form of the new product offers unpublish, so it was stored as published.
        assertTrue(openedProductForm(main).findViewById(R.id.btn_unpublish).isShown());
        // The picture address is read from the server, and the image is fetched and decoded there.
        // A width of 500, down from the 800 given to the gallery, shows that the cropped image is
        // what was uploaded. try-with-resources closes the stream.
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
        // The form fills from the server after it opens. Waiting for both the name and the
        // category means the fill is complete before the fields are edited.
        waitFor("the product's fields", () -> text(form, R.id.edt_product_name).equals("Teh Tarik") && text(form, R.id.edt_category).equals("Beverages"));
        ((EditText) form.findViewById(R.id.edt_product_name)).setText("Teh Tarik Kurang Manis");
        ((EditText) form.findViewById(R.id.edt_price)).setText("4.80");
        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_product_successfully_updated));

        waitFor("the renamed product", () -> rowNames(main, R.id.rv_product).contains("Teh Tarik Kurang Manis"));
        // The view dialog shows the new price, formatted as "RM 4.80".
        tap(row(main, R.id.rv_product, "Teh Tarik Kurang Manis").findViewById(R.id.ib_view));
        assertTrue(visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("RM 4.80"));
    }

    @Test
    public void j88_publishOrUnpublishAProduct() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        // The mug starts out unpublished in the seed data.
        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View form = openedProductForm(main);
        waitFor("the product's fields", () -> text(form, R.id.edt_product_name).equals("Kopi Corner Mug"));
        // Publishing an existing product reports the plain "updated" message, not a separate
        // published message.
        tap(form.findViewById(R.id.btn_publish));
        waitForDialog(main.getString(R.string.txt_product_successfully_updated));
        assertTrue(form.findViewById(R.id.btn_unpublish).isShown());
        closeMessage(main.getString(R.string.txt_product_successfully_updated));

        // Reopening checks that the published state was stored, and then the same form is used to
        // unpublish.
        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View again = openedProductForm(main);
        assertTrue(again.findViewById(R.id.btn_unpublish).isShown());
        tap(again.findViewById(R.id.btn_unpublish));
        waitForDialog(main.getString(R.string.txt_product_successfully_updated));
        // The buttons swap back on the form that is still open.
        assertTrue(again.findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void j89_deleteAProductBySwiping() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        swipeLeft(main.findViewById(R.id.rv_product), row(main, R.id.rv_product, "Kaya Toast"));
        waitForDialog(main.getString(R.string.txt_delete_product_confirmation));
        tap(shownDialog(main.getString(R.string.txt_delete_product_confirmation)).findViewById(R.id.btn_ok));

        waitForDialog(main.getString(R.string.txt_product_successfully_deleted));
        // A size of three, with Kaya Toast gone, shows that only the swiped product was removed.
        waitFor("the reloaded list", () -> !rowNames(main, R.id.rv_product).contains("Kaya Toast")
                && rowNames(main, R.id.rv_product).size() == 3);

        // The only product that a search found goes too, and the list is left empty.
        search(main.findViewById(R.id.edt_search), "latte");
        waitFor("the search result", () -> rowNames(main, R.id.rv_product).equals(List.of("Iced Latte")));
        swipeLeft(main.findViewById(R.id.rv_product), row(main, R.id.rv_product, "Iced Latte"));
        tap(waitForDialog(main.getString(R.string.txt_delete_product_confirmation)).findViewById(R.id.btn_ok));
        waitForDialog(main.getString(R.string.txt_product_successfully_deleted));
        // As with branches, deleting a search's only result switches to the no-data layout.
        waitFor("the emptied list", () -> main.findViewById(R.id.srl_refresh_no_data).isShown());
        assertEquals(List.of(), rowNames(main, R.id.rv_product));
    }

    @Test
    public void j90_grantOrRepairThePhotoPermissionsFromTheProductScreen() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        // Denying all three photo permissions makes the picture tap ask for them first instead of
        // opening the chooser.
        String[] photo = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(photo);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);

        // Refused once: the app explains and, on OK, asks again.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // With permissions missing, tapping the picture area raises the system prompt, which is
        // answered with a denial.
        tap(form.findViewById(R.id.cl_product));
        answerPermissionPrompt(main, PackageManager.PERMISSION_DENIED);
        // Because the camera rationale flag is set, the denial leads to an explanation dialog with
        // the permission_required message.
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_required), shadowOf(explain).getMessage().toString());
        // OK on the explanation asks for the permissions again; that second prompt is the one
        // answered below.
        tap(explain.getButton(DialogInterface.BUTTON_POSITIVE));

        // Refused for good: the app sends the user to its settings page.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // With the rationale flag now false, a denial counts as refused for good.
        answerPermissionPrompt(main, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_required_go_to_setting), shadowOf(settings).getMessage().toString());
        // OK on the settings dialog starts an activity; the shadow records it so the intent can be
        // read next.
        tap(settings.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The intent opens this app's own details page through a package: URI built from its
        // package name.
        assertEquals("package:" + main.getPackageName(), next.getDataString());

        // Allowed there: the next tap opens the photo chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(photo);
        // Once the permissions are granted, the same tap opens the photo chooser directly.
        tap(form.findViewById(R.id.cl_product));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo).isShown());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void branchForm_checksEachFieldInTurnAndMarksTheFieldAtFault() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main);
        // Saving an empty form marks only the first field checked, the branch name.
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_enter_branch_name), error(form, R.id.edt_branch_name));

        // "cheras@kopicorner" is refused as an e-mail, while the ".example" address set afterwards
        // passes.
        fillBranch(form, "Kopi Corner Cheras", "cheras@kopicorner", "0391000000", "Soon.", "2 Jalan Cheras");
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_invalid_email), error(form, R.id.edt_email));

        ((EditText) form.findViewById(R.id.edt_email)).setText("cheras@kopicorner.example");
        // Ticking inside-mall with no mall picked stops the save at the mall field.
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.btn_save));
        assertEquals(main.getString(R.string.txt_please_select_mall), error(form, R.id.edt_mall));

        // Outside a mall the hours row is checked next: days, then the opening time, each on its own field.
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.btn_save));
        // Only the first failing field gets an error, so the opening time has none yet.
        assertEquals(main.getString(R.string.txt_please_select_days), error(form, R.id.edt_select_days));
        assertNull(error(form, R.id.edt_from_hour));
        pickEveryday(form.findViewById(R.id.edt_select_days));
        tap(form.findViewById(R.id.btn_save));
        // Once the days are filled, the error moves to the opening time and the days error is
        // cleared.
        assertEquals(main.getString(R.string.txt_please_select_time), error(form, R.id.edt_from_hour));
        assertNull(error(form, R.id.edt_select_days));
        // None of the failed saves reached the server; it still holds the two seed branches.
        assertEquals(2, branchesOnServer().size());
    }

    @Test
    public void branchPublish_onANewBranchAddsItFirstThenPublishesIt() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        tap(main.findViewById(R.id.ib_right));
        View form = screen(main);
        fillBranch(form, "Kopi Corner Klang", "klang@kopicorner.example", "0333440000", "By the river.", "9 Jalan Klang");
        pickEveryday(form.findViewById(R.id.edt_select_days));
        pickTime(form.findViewById(R.id.edt_from_hour), 8, 0);
        pickTime(form.findViewById(R.id.edt_to_hour), 18, 0);
        // Publish on a new branch first adds it and then publishes it, ending with the published
        // message.
        tap(form.findViewById(R.id.btn_publish));
        closeMessage(main.getString(R.string.txt_branch_successfully_published));

        waitFor("the new branch in the list", () -> rowNames(main, R.id.rv_branch).contains("Kopi Corner Klang"));
        assertTrue(openBranch(main, "Kopi Corner Klang").findViewById(R.id.btn_unpublish).isShown());
    }

    @Test
    public void branchForm_openedOfflineTakesNewHours() {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // Clearing the active network makes the connectivity service report that there is no
        // connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(row(main, R.id.rv_branch, SUBANG).findViewById(R.id.ib_edit));
        View form = screen(main);
        // Even offline, the form shows the branch name taken from the row that was tapped.
        assertEquals(SUBANG, text(form, R.id.edt_branch_name));
        pickEveryday(form.findViewById(R.id.edt_select_days));
        // The days picker still fills its field when the hours were never loaded.
        assertFalse(text(form, R.id.edt_select_days).isEmpty());
    }

    @Test
    public void branchForm_whoseHoursFailToLoadIsStillFilledAndChecked() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        // Meanwhile the branch is deleted from another device, so its hours do not load.
        askServer("/rest/manage_branches.php", "sAction", "deleteBranch", "branchid", "11");
        tap(row(main, R.id.rv_branch, SUBANG).findViewById(R.id.ib_edit));
        View form = screen(main);
        // Waiting for the loading indicator to go means the failed hours request has finished.
        waitFor("the hours request", () -> !loadingShown());
        // The name is still filled even though the hours did not load.
        assertEquals(SUBANG, text(form, R.id.edt_branch_name));
        ((EditText) form.findViewById(R.id.edt_email)).setText("subang@kopicorner.example");
        tap(form.findViewById(R.id.btn_save));
        // With no hours loaded, a save stops at the days field.
        assertEquals(main.getString(R.string.txt_please_select_days), error(form, R.id.edt_select_days));
    }

    @Test
    public void branchForm_backInsideItsMallAfterAFailedSaveKeepsTheMall() throws Exception {
        MainActivity main = openList(R.id.nav_manage_branches, R.id.rv_branch);
        View form = openBranch(main, CENTRAL);
        EditText email = form.findViewById(R.id.edt_email);
        // Clearing the e-mail makes the first save fail.
        email.setText("");
        form.findViewById(R.id.cb_inside_mall).performClick();
        tap(form.findViewById(R.id.btn_save));
        // Ticking inside-mall again after the failed save must bring back the mall the form had
        // loaded.
        form.findViewById(R.id.cb_inside_mall).performClick();
        email.setText("centralpark@kopicorner.example");
        tap(form.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_branch_successfully_updated));
        // The server still holds mall id "100" for Central, so the second save kept the original
        // mall.
        assertEquals("100", branchesOnServer().get(0).getMallId());
    }

    @Test
    public void branchList_ofAStoreWithoutBranchesShowsTheEmptyLayout() {
        // This login is used directly because openList waits for at least one row and would never
        // finish for a store without branches.
        MainActivity main = logIn("florist@example.com", "Florist123");
        chooseDrawerItem(main, R.id.nav_manage_branches);
        waitFor("the empty layout", () -> main.findViewById(R.id.srl_refresh_no_data).isShown());
        // When there are no branches the list itself is hidden, not just left empty.
        assertFalse(main.findViewById(R.id.rv_branch).isShown());
    }

    @Test
    public void productForm_checksEachFieldInTurnAndKeepsTwoDecimals() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);
        // The product form checks its fields in turn: name, category, price, and then the picture.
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
        // Each character is appended on its own, as a user would type it, so the price field's
        // input handling runs after every keystroke.
        for (char c : "2.755".toCharArray()) {
            price.getText().append(c);
        }
        // The third decimal is dropped as it is typed rather than rounded, so "2.755" stays
        // "2.75".
        assertEquals("2.75", price.getText().toString());
        tap(form.findViewById(R.id.btn_save));
        // With every field valid but no picture, a toast asks for one; no field error is set.
        assertEquals(main.getString(R.string.txt_please_upload_product_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productForm_aCategoryWhoseSubCategoriesFailedToLoadOffersNoneOfTheOldOnes() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(main.findViewById(R.id.ib_right));
        View form = openedProductForm(main);
        // Choosing Beverages loads its sub-categories, including Coffee.
        pickCategory(form, "Beverages", "Coffee");
        // Stopping the stub server makes the next sub-category request fail.
        server().stop();
        tap(form.findViewById(R.id.edt_category));
        pickFromSearchDialog("Food");
        waitFor("the failed request", () -> !loadingShown());
        tap(form.findViewById(R.id.edt_sub_category));
        // After the failed load the sub-category dialog lists nothing, so none of the Beverages
        // sub-categories remain.
        assertTrue(dialogTexts().isEmpty());
    }

    @Test
    public void productPublishState_zeroIsPublishedAndAPlainSaveKeepsIt() {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Iced Latte").findViewById(R.id.ib_edit));
        View latte = openedProductForm(main);
        // Iced Latte starts out published: its form offers unpublish and hides publish.
        assertTrue(latte.findViewById(R.id.btn_unpublish).isShown());
        assertFalse(latte.findViewById(R.id.btn_publish).isShown());
        // The left toolbar button goes back to the list.
        tap(latte.findViewById(R.id.ib_left));

        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        View mug = openedProductForm(main);
        // Waiting for the category means the server fill has finished, so the save sends the
        // loaded values.
        waitFor("the product's fields", () -> text(mug, R.id.edt_category).equals("Merchandise"));
        tap(mug.findViewById(R.id.btn_save));
        closeMessage(main.getString(R.string.txt_product_successfully_updated));
        tap(row(main, R.id.rv_product, "Kopi Corner Mug").findViewById(R.id.ib_edit));
        // A plain save leaves the mug unpublished, so it still offers publish.
        assertTrue(openedProductForm(main).findViewById(R.id.btn_publish).isShown());
    }

    @Test
    public void productSave_thatTheServerRefusesShowsTryAgain() throws Exception {
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        tap(row(main, R.id.rv_product, "Kaya Toast").findViewById(R.id.ib_edit));
        View form = openedProductForm(main);
        waitFor("the product's fields", () -> text(form, R.id.edt_category).equals("Food"));
        // Meanwhile the product is deleted from another device.
        askServer("/rest/manage_products.php", "sAction", "deleteProduct", "iProductId", "22");
        tap(form.findViewById(R.id.btn_save));
        waitFor("the failure toast", () -> main.getString(R.string.txt_fail_try_again).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the form stays on screen, so the user's input is not lost.
        assertTrue(form.isShown());
    }

    /** A refresh or a search on its way: scrolling the long list meanwhile binds whole rows. */
    @Test
    public void productList_scrollsWhileARefreshOrSearchIsOnItsWay() throws Exception {
        // Twelve extra products make the list longer than the screen, so scrolling has to bind new
        // rows.
        for (int i = 1; i <= 12; i++) {
            askServer("/rest/manage_products.php", "sAction", "addProduct", "iStoreId", "1", "sProductName", "Bun " + i);
        }
        MainActivity main = openList(R.id.nav_manage_products, R.id.rv_product);
        RecyclerView list = main.findViewById(R.id.rv_product);
        // whileRepliesWait runs the first action while server replies are held back. The list is
        // scrolled while the refresh is still pending.
        whileRepliesWait(() -> {
            // The broadcast is sent asynchronously, and idle() delivers it so that the refresh
            // starts before the scroll.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.ixririx.imerchant.manage_product.refresh"));
            idle();
            list.scrollBy(0, 5000);
            // "Bun 12" can only be found after scrolling, because rows() reads only the children
            // currently attached.
            assertTrue(rowNames(main, R.id.rv_product).contains("Bun 12"));
        }, () -> { });
        // Here the search is the action whose reply is held back, and scrolling the list is the
        // second action given to whileRepliesWait.
        whileRepliesWait(() -> search(main.findViewById(R.id.edt_search), "toast"), () -> list.scrollBy(0, 5000));
        // Once the search reply is in, only the matching product is left.
        assertEquals(List.of("Kaya Toast"), rowNames(main, R.id.rv_product));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the owner of store 1 and opens a list screen from the drawer. */
    private static MainActivity openList(int navItem, int listId) {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        chooseDrawerItem(main, navItem);
        // Returns only once the list shows at least one row, so it suits only stores that have
        // rows.
        waitFor("the list", () -> !rowNames(main, listId).isEmpty());
        return main;
    }

    /** The names shown in the rows of a list, top to bottom. */
    private static List<String> rowNames(MainActivity main, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(main, listId)) {
            // The name view depends on the list: tv_branch inside the branch list, tv_product
            // inside any other list.
            names.add(((TextView) row.findViewById(listId == R.id.rv_branch ? R.id.tv_branch : R.id.tv_product)).getText().toString());
        }
        return names;
    }

    private static List<View> rows(MainActivity main, int listId) {
        // Idling the main looper for 20 ms runs pending posts, replies and layout first, so every
        // read sees the latest bound rows. It also moves the looper clock on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = main.findViewById(listId);
        List<View> rows = new ArrayList<>();
        // A missing or hidden list gives no rows; this is how the empty layout shows up as an
        // empty list.
        if (list != null && list.isShown()) {
            // Only attached children are read, so rows scrolled off screen are not included.
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static View row(MainActivity main, int listId, String name) {
        // The position in the names list is also the position in rows(), since both walk the same
        // children in order.
        int i = rowNames(main, listId).indexOf(name);
        if (i < 0) {
            // The error lists the names that were on screen, to help when a lookup fails.
            throw new AssertionError("no row " + name + " in " + rowNames(main, listId));
        }
        return rows(main, listId).get(i);
    }

    /** Taps a branch's edit button and waits for the form to be filled from the server. */
    private static View openBranch(MainActivity main, String name) {
        tap(row(main, R.id.rv_branch, name).findViewById(R.id.ib_edit));
        View form = screen(main);
        // Waiting for a non-empty days field as well means the hours request has finished, not
        // just the name fill.
        waitFor("the branch's fields", () -> text(form, R.id.edt_branch_name).equals(name) && !text(form, R.id.edt_select_days).isEmpty());
        return form;
    }

    private static View openedProductForm(MainActivity main) {
        View form = screen(main);
        // The spinner gets its adapter once the categories have arrived from the server.
        waitFor("the categories", () -> ((Spinner) form.findViewById(R.id.spin_category)).getAdapter() != null);
        return form;
    }

    /**
     * Fills the text fields directly, with no taps, so the looper clock is not moved on.
     */
    private static void fillBranch(View form, String name, String email, String phone, String description, String address) {
        ((EditText) form.findViewById(R.id.edt_branch_name)).setText(name);
        ((EditText) form.findViewById(R.id.edt_email)).setText(email);
        ((EditText) form.findViewById(R.id.edt_phone_number)).setText(phone);
        ((EditText) form.findViewById(R.id.edt_descriptions)).setText(description);
        ((EditText) form.findViewById(R.id.edt_address)).setText(address);
    }

    /** Picks a category and then one of the sub-categories the server sends for it. */
    private static void pickCategory(View form, String category, String subCategory) {
        tap(form.findViewById(R.id.edt_category));
        pickFromSearchDialog(category);
        // The sub-category spinner is enabled and given an adapter only after the server sends the
        // sub-categories for the chosen category.
        waitFor("the sub-categories", () -> form.findViewById(R.id.spin_sub_category).isEnabled()
                && ((Spinner) form.findViewById(R.id.spin_sub_category)).getAdapter() != null);
        tap(form.findViewById(R.id.edt_sub_category));
        pickFromSearchDialog(subCategory);
    }

    /** The picture address of a product of store 1, read from the server as the app reads it. */
    private static String productImageUrl(String name) throws Exception {
        // The product name is used as the search text, and the first match is taken, so the name
        // should find only that product.
        JSONObject reply = askServer("/rest/manage_products.php", "sAction", "getStoreProducts", "storeid", "1", "searchText", name);
        return new Product(reply.getJSONArray("Products").getJSONObject(0)).getImage();
    }

    private static List<Branch> branchesOnServer() throws Exception {
        // Reads store 1's branches from the server in the order it returns them; index 0 is
        // Central in the seed data.
        JSONArray branches = askServer("/rest/manage_branches.php", "sAction", "getBranches", "storeid", "1").getJSONArray("Branches");
        List<Branch> list = new ArrayList<>();
        for (int i = 0; i < branches.length(); i++) {
            list.add(new Branch(branches.getJSONObject(i)));
        }
        return list;
    }

    /** Waits for the app's message dialog and closes it with OK. */
    private static void closeMessage(String message) {
        // The OK button is found inside the app's own message dialog, which waitForDialog returns
        // once the message shows.
        tap(waitForDialog(message).findViewById(R.id.btn_ok));
    }
}
