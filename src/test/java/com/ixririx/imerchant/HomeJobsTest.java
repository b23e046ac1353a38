/*
 * Drives the app under Robolectric from a cold start, using taps and typing on its real home,
 * category, map, store and useful-apps screens, and checks what those screens show or start. A
 * stub server supplies the data and is reset before each test. Every test follows the same order:
 * reset the seed data, start the app, wait for the home list, then act and wait again with polling
 * predicates, since list, carousel and map data arrive asynchronously. Private helpers turn
 * gestures (taps, drags, pulls, icon touches) into dispatched MotionEvents and read back rows,
 * pages and dialog text. A Geocoder shadow with a static country field decides which country every
 * location falls in.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.askServer;
import static com.ixririx.imerchant.AppTestSupport.giveLocation;
import static com.ixririx.imerchant.AppTestSupport.homeStores;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.search;
import static com.ixririx.imerchant.AppTestSupport.startApp;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.turn;
import static com.ixririx.imerchant.AppTestSupport.top;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.whileRepliesWait;
import static com.ixririx.imerchant.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Activity.RegisterActivity;
import com.ixririx.imerchant.Fragment.CategoryStoreFragment;
import com.ixririx.imerchant.Fragment.HomeCollapsingFragment;
import com.ixririx.imerchant.Fragment.NearbyStoreMapFragment;
import com.ixririx.imerchant.Fragment.StoreDetailsFragment;
import com.ixririx.imerchant.Fragment.UsefulAppsFragment;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Jobs J14-J25 of the home screen, the category screen, the store map and the useful apps, run as
 * their user runs them: from the app's start, by taps and typing on the real screens, against the
 * stub server. Then the rules these jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Runs before every test, so branches that one test adds or deletes, such as the paging
        // test's extra branches, never change the counts another test expects.
        resetServer();
    }

    /**
     * Checks the home list first without a location, then after one, and checks that the featured
     * marker shows on the first row only.
     */
    @Test
    public void j14_browseNearbyStores() {
        MainActivity main = startApp();
        // homeStores is called before any assertion, so the list has loaded by the time its
        // visible texts are read.
        RecyclerView list = homeStores(main);
        // Without a fix, the nearest stores to the app's default point come first.
        assertEquals(List.of("Kopi Corner", "No. 12, 12 Jalan Universiti, 46200 Petaling Jaya", "0.38 km"),
                visibleTexts(list).subList(0, 3));
        // The featured icon is set for each row, so the second row must hide it rather than keep
        // the first row's state.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_featured).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_featured).getVisibility());
        assertTrue(visibleTexts(main.findViewById(R.id.vp_category)).contains("Food & Drinks"));
        assertTrue(visibleTexts(main.findViewById(R.id.vp_neighbourhood_essential)).contains("Pharmacy"));

        // The first fix reloads the list around it.
        giveLocation(main, 3.0731, 101.6075);
        // count(list) > 0 is checked first, so get(0) is never called on a list that is empty
        // while it reloads.
        waitFor("the stores around the fix", () -> count(list) > 0 && storeNames(list).get(0).equals("Central Park Mall"));
        // A distance of 0.00 km shows that the list now measures from the given location, which
        // coincides with the first store's point.
        assertEquals("0.00 km", ((TextView) list.getChildAt(0).findViewById(R.id.tv_distance)).getText().toString());
    }

    @Test
    public void j15_searchStoresByKeyword() {
        MainActivity main = startApp();
        RecyclerView list = homeStores(main);
        search(main.findViewById(R.id.edt_search), "florist");
        // Waiting for exactly one row means the search has replaced the whole list rather than
        // appended to it.
        waitFor("the search results", () -> count(list) == 1);
        assertEquals(List.of("Bloom Florist"), storeNames(list));
    }

    @Test
    public void j16_browseTheStoresOfACategory() {
        MainActivity main = startApp();
        homeStores(main);
        // Tapping the category tile puts the category screen on top of the home screen.
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        View screen = top(main).getView();
        assertTrue(top(main) instanceof CategoryStoreFragment);
        assertEquals("Food & Drinks", ((TextView) screen.findViewById(R.id.tv_category)).getText().toString());
        // The hint is built from the category name with "Search " put before it.
        assertEquals("Search Food & Drinks", ((EditText) screen.findViewById(R.id.edt_search)).getHint().toString());
        // The seed data holds three stores in this category, and the call waits until all three
        // are listed.
        categoryStores(main, 3);
    }

    @Test
    public void j17_browseTheNeighbourhoodEssentials() {
        MainActivity main = startApp();
        homeStores(main);
        tapText(main.findViewById(R.id.vp_neighbourhood_essential), "Pharmacy");
        assertEquals(List.of("Sihat Pharmacy"), storeNames(categoryStores(main, 1)));
    }

    @Test
    public void j18_openACarouselAd() {
        MainActivity main = startApp();
        ViewPager carousel = main.findViewById(R.id.vp_advertisement);
        // The pager first holds the bundled ads, so waiting for a count of 2 waits for the remote
        // reply to replace them.
        waitFor("the remote ads", () -> carousel.getAdapter().getCount() == 2);
        // currentPage picks the page laid out at the current position, since a ViewPager also
        // keeps its neighbouring pages as children.
        tap(currentPage(carousel).findViewById(R.id.iv_image));
        // Robolectric records the intent the activity tried to start instead of opening a browser,
        // and getNextStartedActivity returns it.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The landing URL has no scheme: "http://" is put before it.
        assertEquals("http://www.example.com/sale", browser.getDataString());
    }

    @Test
    public void j19_showTheNearbyStoresOnTheMap() {
        MainActivity main = startApp();
        homeStores(main);
        // The right-hand toolbar button opens the map of the home list's stores.
        tap(main.findViewById(R.id.ib_right));
        NearbyStoreMapFragment map = (NearbyStoreMapFragment) top(main);
        // The markers come only after the map and store data load, so their titles are polled
        // rather than read at once.
        waitFor("the markers", () -> visibleTexts(map.getView()).contains("Kopi Corner"));
        List<String> texts = visibleTexts(map.getView());
        assertEquals("Merchants Nearby", texts.get(0));
        // With no location given, the camera is centred on the app's default point at zoom 15.
        assertEquals("Camera: lat/lng: (3.0556,101.6409), zoom 15.0", texts.get(1));
        assertTrue(texts.toString(), texts.containsAll(List.of("Bloom Florist", "3 Jalan Bunga, 46200 Petaling Jaya", "Penang Bakery")));

        // The map's left button goes back, and the home toolbar, hidden behind the map's own bar,
        // must show again.
        tap(map.getView().findViewById(R.id.ib_left));
        assertTrue(top(main) instanceof HomeCollapsingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void j20_openTheUsefulAppsForMyCountry() {
        UsefulAppsFragment screen = openUsefulApps("Malaysia");
        List<String> texts = visibleTexts(screen.getView());
        assertEquals("Useful Apps", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(List.of("Kaodim", "ServisHero")));
        // This country has three pages, against the single page of the other country in
        // usefulAppsFollowTheCountry.
        assertEquals(3, ((ViewPager) screen.getView().findViewById(R.id.vp_useful_app)).getAdapter().getCount());

        // Back on the home screen, its toolbar is there again.
        MainActivity main = (MainActivity) screen.getActivity();
        // idle() after onBackPressed lets the fragment transaction run before top(main) is read.
        main.onBackPressed();
        idle();
        assertTrue(top(main) instanceof HomeCollapsingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void j21_leaveTheAppWithBack() {
        MainActivity main = startApp();
        RecyclerView list = homeStores(main);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Scrolling to the last row moves the first visible position off 0, which is the condition
        // under which the first back scrolls instead of warning.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);

        // The first back goes to the top of the list, the next one warns, and the one after leaves.
        main.onBackPressed();
        // The first back smooth-scrolls, which takes several frames. Up to 30 steps of 50 ms, 1.5
        // s in all, are allowed for the list to reach the top before the check.
        for (int frames = 0; frames < 30 && rows.findFirstVisibleItemPosition() != 0; frames++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(0, rows.findFirstVisibleItemPosition());
        // No toast yet shows that the first back was taken by the scroll and not by the exit
        // warning.
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        idle();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After the warning the activity is still open; only another back inside the window
        // finishes it.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
        // The warning's 2 s window closes, as it would before the user comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void j22_browseACategorysStores() {
        MainActivity main = startApp();
        homeStores(main);
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        RecyclerView list = categoryStores(main, 3);
        // The rows come in order of distance from the default point, and 0.38 km is the nearest.
        assertEquals(List.of("Kopi Corner", "Kopi Corner Central Park", "Penang Bakery"), storeNames(list));
        assertTrue(visibleTexts(list).contains("0.38 km"));

        // The first fix reloads the list around it.
        giveLocation(main, 5.4141, 100.3288);
        // Both the count and the first name are checked, so the wait ends only once the reload
        // around the new location has replaced the three rows.
        waitFor("the stores around the fix", () -> count(list) == 3 && storeNames(list).get(0).equals("Penang Bakery"));
        assertTrue(visibleTexts(list).contains("0.00 km"));

        // Back from a store's page: the category keeps its own header, without the home toolbar.
        tapText(list, "Penang Bakery");
        waitFor("the store page", () -> top(main) instanceof StoreDetailsFragment && visibleTexts(top(main).getView()).contains("Penang Bakery"));
        // Going back from the store page returns the category screen, and the activity toolbar
        // stays GONE because that screen draws its own header.
        main.onBackPressed();
        idle();
        assertTrue(top(main) instanceof CategoryStoreFragment);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void j23_searchWithinACategory() {
        MainActivity main = startApp();
        homeStores(main);
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        RecyclerView list = categoryStores(main, 3);
        // This time the user taps the search icon at the box's right end.
        EditText box = top(main).getView().findViewById(R.id.edt_search);
        // setText alone starts no search; the icon tap on the next line does.
        box.setText("bakery");
        tapSearchIcon(box);
        waitFor("the search results", () -> count(list) == 1);
        assertEquals(List.of("Penang Bakery"), storeNames(list));
    }

    @Test
    public void j24_showACategorysStoresOnTheMapAndOpenAStore() {
        MainActivity main = startApp();
        homeStores(main);
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        categoryStores(main, 3);
        // On the category screen the right-hand button opens a map of that category's stores only.
        tap(top(main).getView().findViewById(R.id.ib_right));
        NearbyStoreMapFragment map = (NearbyStoreMapFragment) top(main);
        waitFor("the markers", () -> visibleTexts(map.getView()).contains("Penang Bakery"));
        List<String> texts = visibleTexts(map.getView());
        // After the header and the camera text, the first marker title is the nearest store in the
        // category.
        assertEquals(List.of("Merchants Nearby", "Camera: lat/lng: (3.0556,101.6409), zoom 15.0", "Kopi Corner"), texts.subList(0, 3));
        // A store of another category must be missing, which proves the map got the category's
        // list rather than the home list.
        assertFalse(texts.contains("Bloom Florist"));

        // Tapping a marker's title opens that store's detail screen on top of the map.
        tapText(map.getView(), "Penang Bakery");
        StoreDetailsFragment details = (StoreDetailsFragment) top(main);
        waitFor("the store page", () -> visibleTexts(details.getView()).contains("88 Lebuh Chulia, 10200 George Town, Penang"));
        assertTrue(visibleTexts(details.getView()).contains("Penang Bakery"));

        // Back to the map, under its own bar.
        main.onBackPressed();
        idle();
        // assertSame checks that the very same map fragment instance comes back, not a new one.
        assertSame(map, top(main));
        assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    @Config(shadows = CountryGeocoder.class)
    public void j25_launchASuggestedAppOrGetItFromThePlayStore() {
        UsefulAppsFragment screen = openUsefulApps("Malaysia");
        tapText(screen.getView(), "Kaodim");
        Intent store = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // By default Robolectric records any started intent without resolving it, so the first
        // choice, the market link, is what gets recorded.
        assertEquals("market://details?id=com.kaodim.kaodimuserapp", store.getDataString());
    }

    // ------------------------------------------------------------------ rules

    /** Home pages by 10 and the category list by 99; going back to the top starts again at page 1. */
    @Test
    public void listsLoadTheNextPageAtTheirEnd() throws Exception {
        // Holds the id of the last branch added, which the test deletes later so that the third
        // category page comes back empty.
        String branch = null;
        // The 196 extra branches and the three seed stores make 199 in the category. Pages of 99
        // give 99 rows, then 198, then a third page of 1, which the deletion empties.
        for (int i = 0; i < 196; i++) {
            branch = addPublishedBranch("Kopi Corner Pop-up " + i);
        }
        MainActivity main = startApp();
        RecyclerView list = homeStores(main);
        // The home list pages by 10, so only its first 10 stores load at first.
        waitFor("the first page", () -> count(list) == 10);
        // The finger drags on at the end while the next page is on its way: one page comes.
        whileRepliesWait(() -> dragOnAtTheEnd(list, 9), () -> { });
        assertEquals(20, count(list));

        // Back with more than a page loaded: to the top, with the first page only.
        main.onBackPressed();
        // Going back on a list scrolled past one page returns to the top and reloads page 1, so
        // the count falls from 20 to 10.
        waitFor("the first page again", () -> count(list) == 10);

        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        // Waits for the first category page of 99.
        RecyclerView categoryList = categoryStores(main, 99);
        whileRepliesWait(() -> dragOnAtTheEnd(categoryList, 98), () -> { });
        // One drag at index 98, the last row, loads the second page, giving 99 + 99 = 198.
        assertEquals(198, count(categoryList));

        // A branch goes meanwhile, so the third page comes back empty: the list stays.
        askServer("/rest/manage_branches.php", "sAction", "deleteBranch", "branchid", branch);
        whileRepliesWait(() -> dragOnAtTheEnd(categoryList, 197), () -> { });
        // An empty page neither clears nor shrinks the list.
        assertEquals(198, count(categoryList));
        // The list itself, not the empty-category page, stays on screen after the empty reply.
        assertEquals(View.VISIBLE, top(main).getView().findViewById(R.id.srl_refresh).getVisibility());
    }

    /** Both lists ask for the stores within the radius set in the settings. */
    @Test
    public void listsHoldTheStoresWithinTheRadius() {
        // The radius is stored before startApp, so the very first request of both lists already
        // uses it.
        new SettingsManager(RuntimeEnvironment.getApplication()).setRadius("1");
        MainActivity main = startApp();
        // Only two seed stores fall inside this radius, and distance order puts the nearer one
        // first.
        assertEquals(List.of("Kopi Corner", "Bloom Florist"), storeNames(homeStores(main)));
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        assertEquals(List.of("Kopi Corner"), storeNames(categoryStores(main, 1)));
    }

    /** A search that finds nothing says so and keeps the list; pull-to-refresh ends a search. */
    @Test
    public void homeSearchFindingNothingSaysSo() throws Exception {
        MainActivity main = startApp();
        RecyclerView list = homeStores(main);
        // Taken before any search, so it can be compared with the count after the failed search
        // and after the refresh.
        int all = count(list);
        EditText box = main.findViewById(R.id.edt_search);
        search(box, "zzz");
        // The message repeats the query in quotes. The dialog is found by its message view,
        // whichever dialog shows it.
        waitFor("the no-results message", () -> "No results found for \"zzz\".".equals(dialogMessage()));
        // The failed search leaves the previous rows in place.
        assertEquals(all, count(list));

        search(box, "florist");
        waitFor("the search results", () -> count(list) == 1);
        // A pull while search results are showing drops the search and reloads every store.
        pullToRefresh(main.findViewById(R.id.srl_refresh));
        waitFor("all stores again", () -> count(list) == all);
        // The refresh also clears the typed query.
        assertEquals("", box.getText().toString());
    }

    /**
     * In a category, a search that finds nothing says so and pull-to-refresh ends a search; a
     * category without stores shows its empty page.
     */
    @Test
    public void categorySearchFindingNothingSaysSo() throws Exception {
        MainActivity main = startApp();
        homeStores(main);
        tapText(main.findViewById(R.id.vp_category), "Food & Drinks");
        RecyclerView list = categoryStores(main, 3);
        EditText box = top(main).getView().findViewById(R.id.edt_search);
        search(box, "zzz");
        waitFor("the no-results message", () -> "No results found for \"zzz\".".equals(dialogMessage()));
        // All three category rows stay after the failed search.
        assertEquals(3, count(list));

        search(box, "bakery");
        waitFor("the search results", () -> count(list) == 1);
        pullToRefresh(top(main).getView().findViewById(R.id.srl_refresh));
        waitFor("the whole category again", () -> count(list) == 3);
        assertEquals("", box.getText().toString());

        // The left button goes back to the home screen, where the neighbourhood-essentials tiles
        // are.
        tap(top(main).getView().findViewById(R.id.ib_left));
        tapText(main.findViewById(R.id.vp_neighbourhood_essential), "Groceries");
        View screen = top(main).getView();
        // Groceries has no seed stores, so the category screen swaps its list for its empty page.
        waitFor("the empty page", () -> screen.findViewById(R.id.srl_refresh_no_data).getVisibility() == View.VISIBLE);
        // The empty page repeats the category name in its own title view.
        assertEquals("Groceries", ((TextView) screen.findViewById(R.id.tv_category_no_data)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.srl_refresh).getVisibility());
    }

    /** Remote ads are kept inside their date window; a landing URL with a scheme is used as it is. */
    @Test
    public void carouselShowsTheAdsOfToday() {
        MainActivity main = startApp();
        ViewPager carousel = main.findViewById(R.id.vp_advertisement);
        // Three bundled ads at first, then the two ads of today (the November one is over).
        waitFor("the remote ads", () -> carousel.getAdapter().getCount() == 2);
        // The carousel moves on by itself every 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // 5100 ms covers one 5 s step but not two, so the pager has moved from item 0 to item 1
        // exactly once.
        assertEquals(1, carousel.getCurrentItem());
        tap(currentPage(carousel).findViewById(R.id.iv_image));
        // This ad's URL already has a scheme, so it is opened unchanged, unlike the URL in j18.
        assertEquals("https://www.example.com/new", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The phone is turned while the ads are on their way: the old screen drops their late reply. */
    @Test
    public void carouselReplyAfterTheScreenWentIsDropped() throws Exception {
        MainActivity main = startApp();
        ViewPager carousel = main.findViewById(R.id.vp_advertisement);
        waitFor("the remote ads", () -> carousel.getAdapter().getCount() == 2);
        // Five minutes on, the ads are asked for again; the phone is turned before they come.
        Activity[] turnedScreen = new Activity[1];
        // Holding the replies lets the five-minute tick send the new ad request and lets the turn
        // happen before any reply arrives. The array carries the new activity out of the lambda,
        // because a lambda can't assign a local variable.
        whileRepliesWait(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            turnedScreen[0] = turn(main);
        }, () -> { });
        // The turned activity has its own pager, which must still get the two remote ads.
        ViewPager turned = turnedScreen[0].findViewById(R.id.vp_advertisement);
        waitFor("the turned screen's ads", () -> turned.getAdapter().getCount() == 2);
    }

    /** Without a network the three bundled ads stay; one opens registration for a user not logged in. */
    @Test
    public void bundledAdOpensRegistration() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Active network info is cleared before startApp, so the app sees no network from its
        // first check and the three bundled ads stay.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = startApp();
        ViewPager carousel = main.findViewById(R.id.vp_advertisement);
        assertEquals(3, carousel.getAdapter().getCount());
        // The first bundled page is the one that opens registration. No login step runs here, so
        // the user is not logged in.
        tap(currentPage(carousel).findViewById(R.id.iv_image));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The useful-apps tile comes and goes with the country; each country has its own pages. */
    @Test
    @Config(shadows = CountryGeocoder.class)
    public void usefulAppsFollowTheCountry() throws Exception {
        // Set before startApp, so the geocoder shadow places the first location in this country.
        CountryGeocoder.country = "Indonesia";
        MainActivity main = startApp();
        homeStores(main);
        giveLocation(main, 3.0731, 101.6075);
        waitFor("the stores around the fix", () -> storeNames(homeStores(main)).get(0).equals("Central Park Mall"));
        // The check on the first store confirms that the location was handled, and the country
        // looked up, before the tile's absence is asserted.
        assertFalse(visibleTexts(main.findViewById(R.id.vp_category)).contains("Useful Apps"));

        CountryGeocoder.country = "Singapore";
        // The geocoder now answers with another country, and the pull makes the home screen look
        // it up again.
        pullToRefresh(main.findViewById(R.id.srl_refresh));
        waitFor("the useful apps tile", () -> visibleTexts(main.findViewById(R.id.vp_category)).contains("Useful Apps"));
        tapText(main.findViewById(R.id.vp_category), "Useful Apps");
        View screen = top(main).getView();
        ViewPager pages = screen.findViewById(R.id.vp_useful_app);
        waitFor("the apps", () -> pages.getAdapter() != null);
        // This country has one page, against three in j20.
        assertEquals(1, pages.getAdapter().getCount());
        // The progress indicator is hidden once the pages have loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.cpi_useful_app).getVisibility());
    }

    /** An installed app is launched; else the Play Store app, else its web page; else a message. */
    @Test
    @Config(shadows = CountryGeocoder.class)
    public void usefulAppOpensWhatTheDeviceHas() {
        UsefulAppsFragment screen = openUsefulApps("Malaysia");
        MainActivity main = (MainActivity) screen.getActivity();
        // Registered with a MAIN/LAUNCHER filter so that the package manager can give a launch
        // intent for this package, which makes it count as installed.
        ComponentName servisHero = new ComponentName("com.servishero.consumer", "com.servishero.consumer.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(servisHero);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(servisHero, launcher);
        tapText(screen.getView(), "ServisHero");
        // The installed app is launched directly by its component, not through a store listing.
        assertEquals(servisHero, shadowOf(main).getNextStartedActivity().getComponent());

        // No Play Store app: the listing opens in the browser.
        shadowOf(main.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // The browser takes only https VIEW intents, so only the web listing resolves.
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        tapText(screen.getView(), "Kaodim");
        assertEquals("https://play.google.com/store/apps/details?id=com.kaodim.kaodimuserapp",
                shadowOf(main).getNextStartedActivity().getDataString());

        // Nothing can open it.
        shadowOf(main.getPackageManager()).removeActivity(browser);
        // With the browser removed, both links fail and the app shows its message dialog.
        tapText(screen.getView(), "Kaodim");
        assertEquals("No app available to open this.", dialogMessage());
    }

    // ------------------------------------------------------------------ helpers

    /** The device's geocoder, which places every point in the country set here. */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Tests set this before startApp, and the shadow reads it on each lookup.
         */
        static String country = "Malaysia";

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the country name is set; every other field of the Address stays empty.
            Address address = new Address(Locale.ENGLISH);
            address.setCountryName(country);
            return Collections.singletonList(address);
        }
    }

    /** Starts the app in a country and opens its useful apps from the home screen's tile. */
    private static UsefulAppsFragment openUsefulApps(String country) {
        // Set first, because the lookup happens when the location below arrives.
        CountryGeocoder.country = country;
        MainActivity main = startApp();
        homeStores(main);
        // The tile depends on the geocoded country, so a location is needed before it can appear.
        giveLocation(main, 3.0731, 101.6075);
        waitFor("the useful apps tile", () -> visibleTexts(main.findViewById(R.id.vp_category)).contains("Useful Apps"));
        tapText(main.findViewById(R.id.vp_category), "Useful Apps");
        UsefulAppsFragment screen = (UsefulAppsFragment) top(main);
        // Waits for an app title, because the pages load after the screen opens.
        waitFor("the apps", () -> visibleTexts(screen.getView()).contains("Kaodim"));
        return screen;
    }

    /** The store list of the category screen on top, once it holds that many stores. */
    private static RecyclerView categoryStores(MainActivity main, int count) {
        // Read from the fragment on top, so the caller must have opened the category screen first.
        RecyclerView list = top(main).getView().findViewById(R.id.rv_stores);
        // Waits for an exact count, so a list that loads more or fewer rows keeps the wait going.
        waitFor("the category's stores", () -> count(list) == count);
        return list;
    }

    /**
     * A null adapter counts as 0, so wait predicates can poll before the list is set up.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Scrolls to the last row, then the finger drags a little up and down there. */
    private static void dragOnAtTheEnd(RecyclerView list, int last) {
        // last is the index of the last loaded row, for example 9 for a first page of 10.
        list.scrollToPosition(last);
        idle();
        // The two small scrolls fire the list's scroll callbacks twice at the end without leaving
        // it.
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
    }

    /** A finger lifted over the search icon at the box's right end. */
    private static void tapSearchIcon(EditText box) {
        // Both events share the same down time, so they form one gesture.
        long now = SystemClock.uptimeMillis();
        // x is getRight() less 4 and y is half the height, which puts the touch at the box's right
        // end, where the icon sits.
        float x = box.getRight() - 4, y = box.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP is sent 50 ms after the DOWN at the same point, so the lift lands on the icon.
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * A finger drawn down the screen from the top of the list. The layout hands the pull on when its
     * spinner's animation ends, which happens in a drawn frame; Robolectric draws none, so the test
     * ends that animation.
     */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Starts 10 px below the top, where a list scrolled to position 0 lets the layout take the
        // pull.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves of 60 px carry the finger from y 10 to y 610, far past the distance at which
        // the layout commits to refreshing.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        // The UP at 610 matches the last move, so the release adds no extra drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 610, 0));
        // Fails at once if the gesture did not start a refresh, instead of timing out in a later
        // wait.
        assertTrue("the pull was not taken", layout.isRefreshing());
        // Read by reflection because the listener is a private field of SwipeRefreshLayout;
        // getDeclaredField throws NoSuchFieldException if the field is absent.
        Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinnerEnd.setAccessible(true);
        ((Animation.AnimationListener) spinnerEnd.get(layout)).onAnimationEnd(null);
        idle();
    }

    /** The page of a pager that is on screen (or coming onto it). */
    private static View currentPage(ViewPager pager) {
        // A ViewPager keeps neighbouring pages as children, each laid at its position times the
        // pager width. For example, item 1 in a 480 px pager is the child at left 480.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return pager.getChildAt(i);
            }
        }
        // No child at that offset means the pager has not laid out the page yet.
        throw new AssertionError("no page on screen");
    }

    /** The message of the app's message dialog on screen, or null. */
    private static String dialogMessage() {
        // Robolectric keeps every dialog shown so far in this list, including dismissed ones.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walked from newest to oldest, so the latest message wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            // Dialogs that are no longer showing, and those without a tv_msg view, are skipped.
            TextView message = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.tv_msg) : null;
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** Taps the tappable view around a text shown under root. */
    private static void tapText(View root, String text) {
        // withText finds the view showing the text; null means nothing under root shows it.
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + visibleTexts(root));
        }
        // The text view often has no listener of its own, so the walk climbs to the first ancestor
        // that has one, such as the row or tile.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** The store names of all the rows of a list, scrolling through it. */
    private static List<String> storeNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            // Each row is scrolled to first, because findViewHolderForAdapterPosition returns null
            // for rows that are not laid out.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.add(((TextView) row.itemView.findViewById(R.id.tv_store_name)).getText().toString());
        }
        // Scrolls back to the top so that later reads of the first child see row 0.
        list.scrollToPosition(0);
        idle();
        return names;
    }

    /** A branch of Kopi Corner (the store of owner@example.com), published, 1.4 km from the default point. */
    private static String addPublishedBranch(String name) throws Exception {
        // Adds the branch under user id 1, and the reply's data field holds the new branch id.
        String id = askServer("/rest/addbranch.php", "sAction", "addstore", "userid", "1", "sname", name,
                "address", "1 Jalan Pop", "lat", "3.0650", "lon", "101.6450").getString("data");
        // The branch is published before its id is returned; the paging test later deletes that
        // id.
        askServer("/rest/manage_branches.php", "sAction", "publishBranchAndroid", "branchid", id);
        return id;
    }
}
