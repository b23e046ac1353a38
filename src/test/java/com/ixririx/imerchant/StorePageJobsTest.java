/*
 * Drives the store page flows end to end under Robolectric against a stub server, with
 * AppTestSupport helpers to start the activity, tap views, wait on background work and read texts,
 * dialogs and toasts. Almost every test reaches a store through openRow, via openStore,
 * openReviews, openClaimForm or contactAction, and then acts on the page that openRow returns.
 * Results are read from Robolectric's shared shadows (latest dialog, next started activity, latest
 * toast), so each check comes right after the tap that produced it. The first group walks through
 * the user jobs in order; the second group pins the edge cases those jobs rely on.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerCamera;
import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.find;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.leaveAndComeBack;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.nextForResult;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.server;
import static com.ixririx.imerchant.AppTestSupport.startApp;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.top;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForStores;
import static com.ixririx.imerchant.AppTestSupport.waitOutTapGuard;
import static com.ixririx.imerchant.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Fragment.ClaimBusinessFragment;
import com.ixririx.imerchant.Fragment.ReviewFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The store page jobs J26-J43 (store details, products, shops, favourites, buzz, contact actions,
 * reviews and claims), run as their users run them against the stub server, then the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePageJobsTest {

    /**
     * Matched with contains against dialogTexts by both report tests, so a wording change in the
     * app must be copied here or both tests will time out in waitFor.
     */
    private static final String REPORT_THANKS =
            "Thank you! Your report has been submitted. We will look into it and reply to claim@company.example.";

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Restores the seed data so that favourites, replies and claims made by one test never
        // reach the next; the retry test also relies on it to bring a stopped server back.
        resetServer();
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void j26_viewAStoresDetails() {
        MainActivity main = startApp();
        // openRow matches on the start of a row's text and takes the first match in adapter order,
        // so a name that is also the start of another store's name depends on list order.
        View page = openStore(main, "Kopi Corner");
        // On this page tv_title carries the store's category, while tv_store_name carries its
        // name.
        assertEquals("Food & Drinks", text(page, R.id.tv_title));
        assertEquals("No. 12, 12 Jalan Universiti, 46200 Petaling Jaya", text(page, R.id.tv_store_address));
        // The cover ViewPager has one page per cover photo, and the seeded store has three.
        assertEquals(3, ((ViewPager) page.findViewById(R.id.vp_cover_photo)).getAdapter().getCount());

        // Hours, contact, description and map sit on the Details tab, which this store does not
        // open on because it has products.
        tap(page.findViewById(R.id.btn_details));
        // Days that share the same hours are joined into one block, and blocks are separated by a
        // blank line.
        assertEquals("Monday, Tuesday, Wednesday, Thursday, Friday\n08:00 AM - 10:00 PM\n\nSaturday, Sunday\n09:00 AM - 11:00 PM",
                text(page, R.id.tv_business_hour));
        assertEquals("0379561234", text(page, R.id.tv_contact));
        assertEquals("Local coffee, teh tarik and kaya toast since 1998.", text(page, R.id.tv_description));
        // The map's camera position is checked through the text found inside frame_map, which
        // gives the coordinates and the zoom.
        assertTrue(visibleTexts(page.findViewById(R.id.frame_map)).contains("Camera: lat/lng: (3.0556,101.6409), zoom 15.0"));
    }

    @Test
    public void j27_browseAStoresProductsAndViewOne() {
        MainActivity main = startApp();
        View page = openStore(main, "Kopi Corner");
        GridView grid = page.findViewById(R.id.gv_product);
        // The draft product (not published) is left out.
        assertEquals(List.of("Iced Latte", "RM 9.50", "Teh Tarik", "RM 4.50", "Kaya Toast", "RM 5.00"), visibleTexts(grid));

        // Position 1 is the second published cell, so the popup must show that product's name,
        // price and description.
        tapItem(grid, 1);
        // The product popup is the newest dialog, because tapItem idles until the click has been
        // handled.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(List.of("Teh Tarik", "RM 4.50", "Pulled milk tea."), visibleTexts(popup.getWindow().getDecorView()));
        // A tap anywhere on the popup's root view closes it.
        tap(popup.findViewById(R.id.layout_root));
        assertFalse(popup.isShowing());
    }

    @Test
    public void j28_browseAMallsShopsAndOpenOne() {
        MainActivity main = startApp();
        View mall = openStore(main, "Central Park Mall");
        // For a mall the product tab is relabelled and the grid lists the mall's shops instead of
        // its products.
        assertEquals("Stores", text(mall, R.id.btn_product));
        GridView grid = mall.findViewById(R.id.gv_product);
        assertEquals(List.of("TechFix Phone Repair", "Kopi Corner Central Park"), visibleTexts(grid));

        tapItem(grid, 0);
        // The shop page loads asynchronously, so the wait needs both a different top view and the
        // shop's name bound into it.
        waitFor("the shop's page", () -> top(main).getView() != mall && "TechFix Phone Repair".equals(text(top(main).getView(), R.id.tv_store_name)));
        assertEquals("LG-12, Central Park Mall, 1 Jalan Taman, 46150 Petaling Jaya", text(top(main).getView(), R.id.tv_store_address));

        // Back to the mall's page, under its own header; Back again to home and its toolbar.
        main.onBackPressed();
        // idle lets the back stack pop finish before the top fragment is checked.
        idle();
        // assertSame proves the mall page comes back as the same view instance and is not rebuilt.
        assertSame(mall, top(main).getView());
        // Store pages hide the activity's toolbar; only home shows it, as the second Back
        // confirms.
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
        main.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void j29_addAndRemoveTheStoreAsAFavourite() {
        MainActivity main = startApp();
        View heart = openStore(main, "Kopi Corner").findViewById(R.id.ib_favourite);
        // drawableOf compares the resource the heart's background was inflated from, so grey means
        // not a favourite.
        assertEquals(R.drawable.ic_love_grey, drawableOf(heart));
        tap(heart);
        assertEquals(R.drawable.ic_love_red, drawableOf(heart));
        // Each tap toggles the state, so two taps must restore the grey heart.
        tap(heart);
        assertEquals(R.drawable.ic_love_grey, drawableOf(heart));
    }

    @Test
    public void j30_buzzTheMerchant() {
        MainActivity main = startApp();
        View page = openStore(main, "Kopi Corner");
        tap(page.findViewById(R.id.btn_details));
        tap(page.findViewById(R.id.btn_buzz));
        // The buzz goes to the server, so the thanks dialog appears only after the request comes
        // back.
        waitFor("the thanks", () -> dialogTexts().contains(main.getString(R.string.txt_success_buzz_merchant)));
    }

    @Test
    public void j31_callTheStore() {
        // contactAction starts a fresh app each time and always uses the same store's Details tab.
        Intent dial = contactAction(R.id.cl_call);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0379561234", dial.getDataString());
    }

    @Test
    public void j32_getDirectionsToTheStore() {
        Intent map = contactAction(R.id.cl_direction);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The query repeats the coordinates, with the comma URL-encoded as %2C.
        assertEquals("geo:3.0556,101.6409?q=3.0556%2C101.6409", map.getDataString());
    }

    @Test
    public void j33_shareTheStore() {
        Intent chooser = contactAction(R.id.cl_share);
        // Share and enquiry go through a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("i-Merchants App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Check out Kopi Corner on i-Merchants!\nAddress: No. 12, 12 Jalan Universiti, 46200 Petaling Jaya\n"
                + "Location: 3.0556, 101.6409", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void j34_openTheStoresWebsite() {
        Intent browser = contactAction(R.id.cl_website);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/kopi", browser.getDataString());
    }

    @Test
    public void j35_sendAnEnquiryEmail() {
        Intent chooser = contactAction(R.id.btn_enquiry);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        // For a mailto URI the scheme-specific part is the bare address.
        assertEquals("hello@kopicorner.example", email.getData().getSchemeSpecificPart());
        assertEquals("Enquiries", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void j36_bookThroughTheBookingApp() {
        MainActivity main = startApp();
        // Category tabs arrive asynchronously, so the test waits until the Services label exists
        // before looking it up again to tap it.
        waitFor("the categories", () -> withText(main.findViewById(R.id.vp_category), "Services") != null);
        // The tap goes to the label's parent, the whole category cell, not to the TextView itself.
        tap((View) withText(main.findViewById(R.id.vp_category), "Services").getParent());
        // A store reached through a category list carries that category, and the deep link below
        // depends on it.
        View page = openRow(main, top(main).getView().findViewById(R.id.rv_stores), "Level 8, Menara Servis");
        tap(page.findViewById(R.id.btn_details));
        View book = withText(page, main.getString(R.string.label_book_now));
        assertTrue(book.isShown());

        tap(book);
        // A deep link into the booking app (named like the store) for the category's service group.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The deep link's scheme is the store's name in lower case.
        assertEquals(text(page, R.id.tv_store_name).toLowerCase(), link.getData().getScheme());
        // The data string is passed as the message so a failure prints the whole link.
        assertTrue(link.getDataString(), link.getDataString().contains("service-type-group?group_id=11"));
    }

    @Test
    public void j37_viewAStoresRatingsAndReviews() {
        MainActivity main = startApp();
        View reviews = openReviews(main, "Kopi Corner");
        // Worked out from the counts below: one five-star, one four-star and one three-star review
        // give (5 + 4 + 3) / 3 = 4.0.
        assertEquals("4.0", text(reviews, R.id.tv_overall_rate));
        assertEquals(List.of("1", "1", "1", "0", "0"), List.of(text(reviews, R.id.tv_five_star_count), text(reviews, R.id.tv_four_star_count),
                text(reviews, R.id.tv_three_star_count), text(reviews, R.id.tv_two_star_count), text(reviews, R.id.tv_one_star_count)));
        // The first row shows reviewer, date and text, then the store's reply block with its
        // title, text and date.
        assertEquals(List.of("Ben Lim", "10 Dec 2026, 10:15 am", "Best kopi in town!", "Reply from Kopi Corner", "Thank you, Ben!",
                "10 Dec 2026, 12:00 pm"), visibleTexts(row(reviews, 0)));
        // The third row is an edited review with no reply, so its date carries the Edited on
        // prefix and nothing follows the text.
        assertEquals(List.of("Dev Kumar", "Edited on 30 Nov 2026, 09:05 am", "Good coffee but slow service."), visibleTexts(row(reviews, 2)));
        // A visitor may read the replies but not write or edit one.
        assertFalse(row(reviews, 0).findViewById(R.id.iv_edit_reply).isShown());
        // With no login, the reply link on a review that has no reply is hidden as well.
        assertFalse(row(reviews, 1).findViewById(R.id.tv_reply).isShown());
    }

    @Test
    public void j38_startAClaimOnABusiness() {
        MainActivity main = startApp();
        View page = openStore(main, "Bloom Florist");
        tap(page.findViewById(R.id.btn_details));
        tap(page.findViewById(R.id.btn_claim));
        // dialogTexts lists title, message and then button labels; for a business awaiting
        // verification the second button starts a claim.
        assertEquals(List.of("iMerchant", main.getString(R.string.txt_merchant_pending_for_verification), "Close", "Claim This Business"),
                dialogTexts());
        // btn_ok is the Claim This Business button of that dialog.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(top(main) instanceof ClaimBusinessFragment);
        assertEquals("Claim My Business", text(top(main).getView(), R.id.tv_title));
    }

    @Test
    public void claimFormOfAMall_outlastsTheCameraScreen() throws Exception {
        MainActivity main = startApp();
        View form = openClaimForm(main, "Central Park Mall");
        tap(form.findViewById(R.id.ll_upload_business_license));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        // leaveAndComeBack runs between launching the camera and answering it, which is the order
        // a real camera app causes.
        leaveAndComeBack(main);
        answerCamera(main);
        // The licence field shows the file name of the copied photo, and licencePhoto resolves
        // that name under the cache directory.
        assertTrue(text(form, R.id.edt_upload_business_license).endsWith(".jpg"));
    }

    @Test
    public void j39_replyToAReview() {
        // Logged in as the owner, the page offers writing and editing replies, which the visitor
        // test showed hidden.
        MainActivity main = logIn("owner@example.com", "Owner1234");
        View reviews = openReviews(main, "Kopi Corner");
        // The second review has no reply yet, so it shows the reply link.
        View chloe = row(reviews, 1);
        tap(chloe.findViewById(R.id.tv_reply));
        ((EditText) chloe.findViewById(R.id.edt_reply)).setText("Thanks Chloe, see you soon!");
        // Sends the reply to the server; the thanks dialog confirms it was accepted.
        tap(chloe.findViewById(R.id.btn_reply));
        waitFor("the thanks", () -> dialogTexts().contains(main.getString(R.string.txt_you_have_successfully_replied_to_the_review)));
        // Closing the thanks dialog reloads the list; the wait checks the reply content through a
        // fresh row lookup.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor("the reloaded list", () -> row(reviews, 1).findViewById(R.id.tv_reply_content).isShown());
        // Rows are looked up again after the reload because the earlier row view may have been
        // rebound or replaced.
        assertEquals("Reply from Kopi Corner", text(row(reviews, 1), R.id.tv_reply_title));
        assertEquals("Thanks Chloe, see you soon!", text(row(reviews, 1), R.id.tv_reply_content));
    }

    @Test
    public void j40_editMyReply() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        View reviews = openReviews(main, "Kopi Corner");
        View ben = row(reviews, 0);
        tap(ben.findViewById(R.id.iv_edit_reply));
        EditText input = ben.findViewById(R.id.edt_reply);
        // Editing pre-fills the field with the current reply text.
        assertEquals("Thank you, Ben!", input.getText().toString());
        input.setText("Thank you, Ben! Try our new latte.");
        tap(ben.findViewById(R.id.btn_save_change));
        waitFor("the thanks", () -> dialogTexts().contains(main.getString(R.string.txt_you_have_successfully_replied_to_the_review)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor("the reloaded list", () -> row(reviews, 0).findViewById(R.id.tv_reply_content).isShown());
        assertEquals("Thank you, Ben! Try our new latte.", text(row(reviews, 0), R.id.tv_reply_content));
        // After an edit the reply date is shown with the Edited on prefix.
        assertTrue(text(row(reviews, 0), R.id.tv_reply_date).startsWith("Edited on "));
    }

    @Test
    public void j41_claimAPendingBusinessWithALicencePhoto() throws Exception {
        MainActivity main = startApp();
        // This store is still pending verification, so its claim needs the licence photo but no
        // selfie (compare the verified store's test).
        View form = openClaimForm(main, "Bloom Florist");
        fillClaimForm(form);
        tap(form.findViewById(R.id.ll_upload_business_license));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        // answerCamera delivers the camera result that the form waits for.
        answerCamera(main);
        assertTrue(text(form, R.id.edt_upload_business_license).endsWith(".jpg"));
        tap(form.findViewById(R.id.btn_submit));
        waitFor("the thanks", () -> dialogTexts().contains(
                "Thank you! Your claim has been submitted. We will verify it and reply to claim@company.example."));
    }

    @Test
    public void j42_reportIAmTheTrueOwnerWithASelfie() throws Exception {
        MainActivity main = startApp();
        // ownerReport uses a store that is already verified, so the claim form is titled as a true
        // owner report and asks for a selfie too.
        View form = ownerReport(main);
        assertEquals("I Am the True Owner", text(form, R.id.tv_title));
        assertTrue(text(form, R.id.edt_upload_selfie).endsWith(".jpg"));
        // Backing out of the camera for another selfie keeps the licence photo chosen before.
        tap(form.findViewById(R.id.ll_upload_selfie));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        // nextForResult takes the pending camera request, and answering it with RESULT_CANCELED
        // stands for backing out of the camera.
        shadowOf(main).receiveResult(nextForResult(main), Activity.RESULT_CANCELED, null);
        // The earlier licence copy must survive the cancelled selfie, or the report would upload
        // without it.
        assertTrue(licencePhoto(main, form).exists());
        tap(form.findViewById(R.id.btn_submit));
        waitFor("the thanks", () -> dialogTexts().contains(REPORT_THANKS));
    }

    @Test
    public void aReportThatFailsSaysTryAgainAndTheRetrySendsTheSamePhotos() throws Exception {
        MainActivity main = startApp();
        View form = ownerReport(main);
        // The server goes down after both photos are chosen, so only the submit request fails.
        server().stop();
        tap(form.findViewById(R.id.btn_submit));
        // The failure arrives asynchronously as a toast, so the test waits for it.
        waitFor("the failure", () -> main.getString(R.string.txt_fail_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialogTexts().contains(REPORT_THANKS));
        // The photo copy is kept after a failed send, which is what lets the retry send the same
        // files.
        assertTrue(licencePhoto(main, form).exists());
        // resetServer also brings the stopped server back up for the retry.
        resetServer();
        tap(form.findViewById(R.id.btn_submit));
        waitFor("the thanks", () -> dialogTexts().contains(REPORT_THANKS));
    }

    @Test
    public void j43_viewMyFavouriteStoresAndOpenOne() {
        MainActivity main = startApp();
        // Favourites a store from its page, then returns home before opening the favourites list.
        tap(openStore(main, "Bloom Florist").findViewById(R.id.ib_favourite));
        main.onBackPressed();
        idle();
        // The favourites screen is reached through the navigation drawer.
        chooseDrawerItem(main, R.id.nav_favourite);
        RecyclerView list = top(main).getView().findViewById(R.id.rv_stores);
        // The list loads asynchronously; exactly one row means only the favourited store came
        // back.
        waitFor("the favourites", () -> list.getChildCount() == 1);
        // Each row shows name, address and distance.
        assertEquals(List.of("Bloom Florist", "3 Jalan Bunga, 46200 Petaling Jaya", "0.61 km"), visibleTexts(list));

        tap(list.getChildAt(0).findViewById(R.id.cl_parent));
        waitFor("the store page", () -> "Bloom Florist".equals(text(top(main).getView(), R.id.tv_store_name)));

        // Taken off the favourites on its page and put back: back on the list, the store is there.
        View heart = top(main).getView().findViewById(R.id.ib_favourite);
        // Unfavouriting and favouriting again on the page must leave the store on the list when
        // Back returns to it.
        tap(heart);
        tap(heart);
        main.onBackPressed();
        idle();
        assertTrue(list.isShown());
        // The adapter count is checked as well, not only the visible rows, to be sure no second
        // copy was added.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void aStoreWithoutProductsSaysSoAndOpensOnItsDetails() {
        MainActivity main = startApp();
        // A store with no products opens straight on its details, so business hours show without a
        // tap.
        View page = openStore(main, "Sihat Pharmacy");
        assertTrue(page.findViewById(R.id.tv_business_hour).isShown());
        tap(page.findViewById(R.id.btn_product));
        // The empty products tab shows a message that invites the user to buzz the merchant.
        assertEquals(main.getString(R.string.txt_no_product_buzz_merchant), text(page, R.id.tv_no_product));
        assertTrue(page.findViewById(R.id.tv_no_product).isShown());
    }

    @Test
    public void buzzingAMallThanksTheMall() {
        MainActivity main = startApp();
        View mall = openStore(main, "Central Park Mall");
        tap(mall.findViewById(R.id.btn_details));
        tap(mall.findViewById(R.id.btn_buzz));
        // A mall's buzz is thanked with the mall message, not the merchant one.
        waitFor("the thanks", () -> dialogTexts().contains(main.getString(R.string.txt_success_buzz_mall)));
    }

    @Test
    public void aPageWhoseDetailsFailedToLoadIgnoresBuzzEnquiryAndDirections() {
        MainActivity main = startApp();
        // waitForStores returns the list once its rows have loaded, so the server is still up for
        // the home screen.
        RecyclerView list = waitForStores(main.findViewById(R.id.rv_stores));
        // Stopping the server now makes only the store details request fail.
        server().stop();
        tap(list.getChildAt(0).findViewById(R.id.cl_parent));
        // The end of the loading indicator marks the failed request as finished.
        waitFor("the failed load", () -> !loadingShown());
        View page = top(main).getView();
        tap(page.findViewById(R.id.btn_details));
        tap(page.findViewById(R.id.btn_buzz));
        tap(page.findViewById(R.id.btn_enquiry));
        tap(page.findViewById(R.id.cl_direction));
        // None of these taps may start an activity, because the page has no details to build an
        // intent from.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aPageWhoseProductsFailedToLoadStillShowsTheStore() {
        MainActivity main = startApp();
        RecyclerView list = waitForStores(main.findViewById(R.id.rv_stores));
        // The paused executor holds AsyncTasks until runAll, so the test can stop the server
        // between the details request and the products request.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        tap(list.getChildAt(0).findViewById(R.id.cl_parent));
        // Runs only the details request, while the server is still up.
        background.runAll();
        // The details came; the server goes down before the products are asked for.
        server().stop();
        // idle delivers the details result on the main looper, which is what queues the products
        // request.
        idle();
        // Runs the products request, which now fails against the stopped server.
        background.runAll();
        idle();
        // The store name and hours stay on screen although products failed.
        assertEquals("Kopi Corner", text(top(main).getView(), R.id.tv_store_name));
        assertTrue(top(main).getView().findViewById(R.id.tv_business_hour).isShown());
    }

    @Test
    public void myOwnStoreCannotBeAFavourite() {
        MainActivity main = logIn("florist@example.com", "Florist123");
        // Logged in as the store's owner, the favourite heart is hidden on that store's own page.
        assertFalse(openStore(main, "Bloom Florist").findViewById(R.id.ib_favourite).isShown());
    }

    @Test
    public void removingAFavouriteOnItsPageEmptiesTheFavouritesList() {
        MainActivity main = startApp();
        tap(openStore(main, "Kopi Corner").findViewById(R.id.ib_favourite));
        main.onBackPressed();
        idle();
        chooseDrawerItem(main, R.id.nav_favourite);
        // The fragment is kept so that after Back the test can check the same list fragment is
        // showing again.
        Fragment favourites = top(main);
        RecyclerView list = favourites.getView().findViewById(R.id.rv_stores);
        waitFor("the favourite", () -> list.getChildCount() == 1);
        tap(list.getChildAt(0).findViewById(R.id.cl_parent));
        waitFor("the store page", () -> top(main) instanceof StoreDetailsFragment && "Kopi Corner".equals(text(top(main).getView(), R.id.tv_store_name)));
        // Unfavourites the store on its own page; coming back must refresh the list to empty.
        tap(top(main).getView().findViewById(R.id.ib_favourite));
        main.onBackPressed();
        idle();
        assertTrue(favourites.isVisible());
        // The only visible text left is the empty-favourites label.
        assertEquals(List.of(main.getString(R.string.label_no_favourite)), visibleTexts(favourites.getView()));
    }

    @Test
    public void withNoAppForThemDirectionsAndEnquirySaySoAndTheWebsiteDoesNothing() {
        MainActivity main = startApp();
        View page = openStore(main, "Kopi Corner");
        tap(page.findViewById(R.id.btn_details));
        // With activity checking on, startActivity fails when nothing can handle the intent, so
        // the app's fallbacks run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(page.findViewById(R.id.cl_direction));
        // Index 1 of dialogTexts is the dialog's message, after its title.
        assertEquals(main.getString(R.string.txt_no_available_application), dialogTexts().get(1));
        // The dialog is closed first so that dialogTexts reads the next one.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        tap(page.findViewById(R.id.btn_enquiry));
        assertEquals(main.getString(R.string.txt_no_email_client_installed), dialogTexts().get(1));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        tap(page.findViewById(R.id.cl_website));
        // The website action shows no dialog and starts nothing when no browser resolves.
        assertTrue(dialogTexts().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bookingWithoutTheAppOpensItsStoreListingOrElseItsWebPage() {
        MainActivity main = startApp();
        // Opened from the nearby list, the page has no category: it launches the app itself.
        View page = openStore(main, "Level 8, Menara Servis");
        // The booking app's name is the store's name in lower case.
        String app = text(page, R.id.tv_store_name).toLowerCase();
        tap(page.findViewById(R.id.btn_details));
        View book = withText(page, main.getString(R.string.label_book_now));
        tap(book);
        Intent market = shadowOf(main).getNextStartedActivity();
        String id = market.getData().getQueryParameter("id");
        // Without the app, the first fallback is a market link whose id begins with com. followed
        // by that name.
        assertTrue(market.getDataString(), market.getDataString().startsWith("market://details?id=") && id.startsWith("com." + app));

        // Without a store app either, the same page opens in the browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The web intent this fallback is expected to start, for the same id.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "org.example.browser";
        browserApp.activityInfo.name = "Browser";
        // Only the web URL gets a resolving activity, so the market link fails and the web
        // fallback runs.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browserApp);
        tap(book);
        // Intents are compared by data only, since the started intent is a different object.
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void reviewSectionsCollapseAndExpand() {
        MainActivity main = startApp();
        View reviews = openReviews(main, "Kopi Corner");
        // Each title tap toggles its section, so one tap on each hides both.
        tap(reviews.findViewById(R.id.cl_overall_rate_title));
        tap(reviews.findViewById(R.id.cl_review_title));
        assertFalse(reviews.findViewById(R.id.cl_overall_rate_content).isShown());
        assertFalse(reviews.findViewById(R.id.rv_review).isShown());
        // A second tap on each title shows its section again.
        tap(reviews.findViewById(R.id.cl_overall_rate_title));
        tap(reviews.findViewById(R.id.cl_review_title));
        assertTrue(reviews.findViewById(R.id.cl_overall_rate_content).isShown());
        assertTrue(reviews.findViewById(R.id.rv_review).isShown());
    }

    @Test
    public void aStoreWithoutReviewsShowsNoRatingAndNoReview() {
        MainActivity main = startApp();
        View reviews = openReviews(main, "Sihat Pharmacy");
        // With no reviews, both empty placeholders show and the rating statistics are hidden.
        assertTrue(reviews.findViewById(R.id.cl_no_rating).isShown());
        assertTrue(reviews.findViewById(R.id.cl_no_review).isShown());
        assertFalse(reviews.findViewById(R.id.cl_statistics).isShown());
    }

    @Test
    public void replyFormRefusesAnEmptyReplyAndTheEnterKeyAndCountsCharacters() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        View chloe = row(openReviews(main, "Kopi Corner"), 1);
        tap(chloe.findViewById(R.id.tv_reply));
        EditText input = chloe.findViewById(R.id.edt_reply);
        // Spaces alone count as empty, so the reply is refused with no request sent.
        input.setText("   ");
        tap(chloe.findViewById(R.id.btn_reply));
        // The refusal is shown as the field's error, and no dialog opens.
        assertEquals(main.getString(R.string.txt_please_enter_reply), input.getError().toString());
        assertTrue(dialogTexts().isEmpty());

        input.setText("Thanks!");
        // The counter shows the length over the limit: Thanks! is 7 characters, so 7/150.
        assertEquals("7/150", text(chloe, R.id.tv_reply_count));
        // Enter is consumed by the field, and the unchanged text shows no line break was inserted.
        assertTrue(input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("Thanks!", input.getText().toString());
    }

    @Test
    public void aReplyAfterTheSessionEndedOnTheServerFails() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        View chloe = row(openReviews(main, "Kopi Corner"), 1);
        // Resetting the server after login drops the owner's session there, while the app still
        // holds it.
        resetServer();
        tap(chloe.findViewById(R.id.tv_reply));
        ((EditText) chloe.findViewById(R.id.edt_reply)).setText("Thanks Chloe!");
        tap(chloe.findViewById(R.id.btn_reply));
        // The server refuses the stale session, and the app reports that with the retry toast.
        waitFor("the failure", () -> main.getString(R.string.txt_fail_try_again).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void claimFormChecksTheEmailTheLicencePhotoAndForAVerifiedStoreTheSelfie() throws Exception {
        MainActivity main = startApp();
        View form = openClaimForm(main, "Kopi Corner");
        fillClaimForm(form);
        EditText email = form.findViewById(R.id.edt_email);
        // An address with no dot after the at sign is refused by the email check.
        email.setText("hana@bloom");
        tap(form.findViewById(R.id.btn_submit));
        assertEquals(main.getString(R.string.txt_invalid_email), email.getError().toString());

        email.setText("hana@bloom.example");
        tap(form.findViewById(R.id.btn_submit));
        // A valid address clears its error, and the next check to fail is the missing licence
        // photo.
        assertNull(email.getError());
        assertEquals(main.getString(R.string.txt_please_upload_your_business_license),
                ((EditText) form.findViewById(R.id.edt_upload_business_license)).getError().toString());

        tap(form.findViewById(R.id.ll_upload_business_license));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        answerCamera(main);
        tap(form.findViewById(R.id.btn_submit));
        // This store is verified, so after the licence photo the form also demands a selfie.
        assertEquals(main.getString(R.string.txt_please_take_a_selfie), ((EditText) form.findViewById(R.id.edt_upload_selfie)).getError().toString());
        // Nothing is sent: the selfie field takes the focus, which offers the photo choices.
        assertEquals(List.of("Take Photo", "Choose from Gallery", "Cancel"), dialogTexts());
    }

    @Test
    public void claimFormAsksForTheCameraBeforeTheFocusedLicenceFieldOffersPhotos() {
        MainActivity main = startApp();
        View form = openClaimForm(main, "Bloom Florist");
        fillClaimForm(form);
        // Camera permission is denied before submit, so focusing the licence field must ask for it
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tap(form.findViewById(R.id.btn_submit));
        // The failed submit moves focus to the empty licence field.
        assertTrue(form.findViewById(R.id.edt_upload_business_license).hasFocus());
        // The photo choices are held back until the permission request is answered.
        assertFalse(dialogTexts().contains("Take Photo"));
        // The next for-result intent is the platform's permission request, carrying only the
        // camera permission.
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(nextForResult(main).getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
    }

    // ------------------------------------------------------------------ helpers

    /** Scrolls a store list to the row that shows the text, taps it and waits for the store page. */
    private static View openRow(MainActivity main, RecyclerView list, String text) {
        // Waits for the list to load before counting its adapter items.
        waitForStores(list);
        // The current top fragment is kept to tell the new store page apart from it.
        Fragment before = top(main);
        // Every adapter position is scrolled into view in turn, because a RecyclerView only binds
        // rows near the screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            // findViewHolderForAdapterPosition gives a holder only for bound rows, hence the
            // scroll and idle first.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Matches any TextView in the row whose text starts with the given text.
            if (find(row, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) != null) {
                tap(row.findViewById(R.id.cl_parent));
                // The page counts as open only when a new StoreDetailsFragment is on top and its
                // name has loaded, since details arrive asynchronously.
                waitFor("the store page", () -> top(main) != before && top(main) instanceof StoreDetailsFragment
                        && text(top(main).getView(), R.id.tv_store_name).length() > 0);
                return top(main).getView();
            }
        }
        // Reached only when no row's text starts with the given text.
        throw new AssertionError("no store shows " + text);
    }

    /** Opens a store from the home screen's nearby list, found by the start of its name. */
    private static View openStore(MainActivity main, String name) {
        // The home screen's nearby list, so such pages have no category.
        return openRow(main, main.findViewById(R.id.rv_stores), name);
    }

    /** The opened store's page, on its Details tab, after a tap on one of its actions. */
    private static Intent contactAction(int actionId) {
        // A fresh app on the same store each time, so each contact test stands alone.
        MainActivity main = startApp();
        View page = openStore(main, "Kopi Corner");
        tap(page.findViewById(R.id.btn_details));
        tap(page.findViewById(actionId));
        // Gives null when the action started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a cell of a grid as the user does. */
    private static void tapItem(GridView grid, int position) {
        // Waits out the tap guard first, before the click is sent.
        waitOutTapGuard();
        // The position is also passed as the row id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    private static int drawableOf(View view) {
        // The resource id the background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Opens a store's reviews from its Details tab and waits for them. */
    private static View openReviews(MainActivity main, String store) {
        View page = openStore(main, store);
        tap(page.findViewById(R.id.btn_details));
        // cl_rate on the Details tab opens the reviews page.
        tap(page.findViewById(R.id.cl_rate));
        // Ready once the list has an adapter, or once the content area shows for a store with no
        // reviews.
        waitFor("the reviews", () -> top(main) instanceof ReviewFragment
                && (((RecyclerView) top(main).getView().findViewById(R.id.rv_review)).getAdapter() != null
                || top(main).getView().findViewById(R.id.cl_review_content).isShown()));
        return top(main).getView();
    }

    /** A row of the review list, scrolled into view. */
    private static View row(View reviews, int position) {
        RecyclerView list = reviews.findViewById(R.id.rv_review);
        // Scrolls so the row is bound before it is looked up.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a store's page, taps Claim and the dialog's claim button. */
    private static View openClaimForm(MainActivity main, String store) {
        View page = openStore(main, store);
        tap(page.findViewById(R.id.btn_details));
        tap(page.findViewById(R.id.btn_claim));
        // btn_ok is the dialog's claim button; the form is then the top fragment.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        return top(main).getView();
    }

    /** Kopi Corner's (verified) claim form, filled, with a licence photo from the gallery and a selfie from the camera. */
    private static View ownerReport(MainActivity main) throws IOException {
        // A verified store, so the form takes both a licence photo and a selfie.
        View form = openClaimForm(main, "Kopi Corner");
        fillClaimForm(form);
        tap(form.findViewById(R.id.ll_upload_business_license));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_choose_photo));
        // picture makes a 40 by 30 image that answerGallery returns as the gallery's choice.
        answerGallery(main, picture(main, 40, 30));
        tap(form.findViewById(R.id.ll_upload_selfie));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo));
        answerCamera(main);
        return form;
    }

    /** The app's copy of the licence photo that the form shows, which the claim uploads. */
    private static File licencePhoto(MainActivity main, View form) {
        // The licence field holds a file name that is resolved against the app's cache directory.
        return new File(main.getCacheDir(), text(form, R.id.edt_upload_business_license));
    }

    /**
     * Fills every text field with values that pass the form's checks, leaving only the photos for
     * the caller to add.
     */
    private static void fillClaimForm(View form) {
        ((EditText) form.findViewById(R.id.edt_full_name)).setText("Hana Yusof");
        ((EditText) form.findViewById(R.id.edt_email)).setText("hana@bloom.example");
        ((EditText) form.findViewById(R.id.edt_phone_number)).setText("0123456786");
        ((EditText) form.findViewById(R.id.edt_designation)).setText("Owner");
        ((EditText) form.findViewById(R.id.edt_business_license)).setText("SSM-123456");
    }
}
