/*
 * Test helpers that run the app in Robolectric as a user would, against a local stub server. Each
 * test calls startApp or logIn, which reset the app's static state, start from the splash screen
 * and return the MainActivity reached; the other helpers then tap, type, wait and answer system
 * screens on it. Screens are built through follow, which records their controllers for
 * leaveAndComeBack and turn. Time is driven two ways: the main looper's clock is advanced for taps
 * and delays, while waitFor polls in real time so the app's background requests can finish.
 */
package com.ixririx.imerchant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;
import com.ixririx.imerchant.Activity.LoginActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Activity.SplashScreenActivity;
import com.ixririx.imerchant.Utils.ClickUtils;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Starts the stub server once per test JVM and drives the app as its user does: from the splash
 * screen, with the start-up permissions granted, on to MainActivity. Holds the helpers that the
 * test classes share (screens, dialogs, photos, places, the server's data); each test class resets
 * the server before each test.
 */
public final class AppTestSupport {

    /**
     * Null until server() first runs; resetServer replaces it.
     */
    private static StubServer server;
    /** The screens that follow() built in this test, with their controllers. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /**
     * No instances: only static helpers.
     */
    private AppTestSupport() {
    }

    /**
     * The stub server, started on a free port the first time; the app is pointed at it (each
     * Robolectric sandbox has its own copy of this class, and so its own server).
     */
    public static synchronized StubServer server() {
        // Port 0 lets the system pick a free port, so no fixed port has to be available.
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                // A server that does not start fails the calling test at once, not later at the
                // app's first request.
                throw new AssertionError("the stub server did not start", e);
            }
        }
        // Set on every call, so any caller of server() has the property in place before the app
        // reads it.
        System.setProperty("imerchant.server", server.getBaseUrl());
        return server;
    }

    /** A new stub server with only the data file's records, on the same port. */
    public static synchronized void resetServer() {
        // server() starts one if none exists yet, so a reset before any start still works, and it
        // gives the port to reuse.
        int port = server().getPort();
        // Stopping first frees the port for the new server to bind; data that earlier tests added
        // goes with the old instance.
        server.stop();
        try {
            server = StubServer.start(port);
        } catch (IOException e) {
            throw new AssertionError("the stub server did not restart", e);
        }
    }

    /**
     * Granted on the application, so every activity's checks for these four permissions pass and
     * no prompt is expected for them.
     */
    public static void grantStartPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Launches SplashScreenActivity and follows it to the MainActivity that it starts. */
    public static MainActivity startApp() {
        // Started before any screen exists, so the property the app reads is already set.
        server();
        // The resets run before the splash screen is built, so it starts from the same state as in
        // any other test.
        startAfresh();
        grantStartPermissions();
        // Must run before a photo file is shared in this test.
        forgetFileProviderFolders();
        // setup() takes the splash screen through create, start, resume and visible.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the looper clock by one second and runs whatever the splash screen scheduled
        // within that time; anything scheduled later has not run, and with no activity started yet
        // the check below fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash screen started no activity");
        }
        // The splash screen itself is not recorded in controllers, since follow did not build it.
        return waitForLoading(follow(next, MainActivity.class));
    }

    /** Whether the app's loading dialog is up: it is modal, so the user waits until it goes. */
    public static boolean loadingShown() {
        // getShownDialogs also lists dialogs already dismissed, hence the isShowing check; only
        // ProgressDialogs count, so other dialogs never hold up waitForLoading.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static MainActivity waitForLoading(MainActivity main) {
        // Fails after waitFor's 15 s if the dialog never closes.
        waitFor("the screen to load", () -> !loadingShown());
        return main;
    }

    /**
     * FileProvider keeps the folders it serves in a static cache, but each test gets new app folders:
     * forgets them, so that a photo file made in this test gets its content uri.
     */
    private static void forgetFileProviderFolders() {
        try {
            // A private field of the library, reached by reflection; if it is not found, the
            // AssertionError below fails every test at start-up.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new process for the app: static fields outlive a test, and the screens of earlier tests are
     * never destroyed. So the broadcast hub (with their receivers) and the double-back flag go, the
     * tap guard's last tap is set to this test's clock, and the offline screen counts as not shown.
     * Spinners report a selection as on a device (on layout), not at once from setSelection.
     */
    private static void startAfresh() {
        try {
            // Nulling the singleton makes the next getInstance build a new hub with no receivers
            // from earlier tests.
            Field hub = LocalBroadcastManager.class.getDeclaredField("mInstance");
            hub.setAccessible(true);
            hub.set(null, null);
            // Reset to false so the first back press in this test counts as the first one.
            Field backPressedOnce = ClickUtils.class.getDeclaredField("backPressedOnce");
            backPressedOnce.setAccessible(true);
            backPressedOnce.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ClickUtils.isFastClick(Long.MIN_VALUE);
        // Screens of the last test are dropped, so leaveAndComeBack and turn can no longer find
        // them.
        controllers.clear();
        MainActivity.setNoInternetShown(false);
        // Set here, before the splash screen, so every screen of the test is built with it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Opens the drawer with the toolbar's menu button and chooses an item, as the user does. */
    public static void chooseDrawerItem(MainActivity main, int itemId) {
        // The menu button is tapped instead of opening the drawer directly, so the button's own
        // handler runs.
        tap(main.findViewById(R.id.ib_left));
        // An item hidden for the current user fails the test here instead of being chosen through
        // the menu anyway.
        if (!drawerMenu(main).findItem(itemId).isVisible()) {
            throw new AssertionError("the drawer does not show " + idName(itemId));
        }
        // The menu button tap just counted for the tap guard, so choosing the item at once would
        // fall within its second.
        waitOutTapGuard();
        // performIdentifierAction runs the item's selection as a touch on it would.
        drawerMenu(main).performIdentifierAction(itemId, 0);
        idle();
    }

    /** The drawer's menu. */
    public static Menu drawerMenu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /** The drawer's header, with the user's name, photo and links. */
    public static View drawerHeader(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    /** Chooses "Login" in the drawer and follows to the login screen. */
    public static LoginActivity openLogin(MainActivity main) {
        chooseDrawerItem(main, R.id.nav_login);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // is followed once.
        return follow(shadowOf(main).getNextStartedActivity(), LoginActivity.class);
    }

    /** Starts the app and logs in through the drawer's login screen; returns the MainActivity it reopens. */
    public static MainActivity logIn(String email, String password) {
        // Starts the app from scratch, then opens the login screen from its drawer.
        LoginActivity login = openLogin(startApp());
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        // The reply may come from background work, hence the polling wait below instead of a
        // single idle.
        tap(login.findViewById(R.id.btn_login));
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda; the wait ends as soon as the
        // login screen starts any activity, and follow then fails if it is not MainActivity.
        waitFor("the login reply", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return waitForLoading(follow(next[0], MainActivity.class));
    }

    /** Builds and shows the activity that an intent the app started asks for. */
    public static <T extends Activity> T follow(Intent intent, Class<T> type) {
        // An implicit intent (no component) or one for another class fails here, with the intent
        // in the message.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Recorded so leaveAndComeBack and turn can drive this screen's lifecycle later.
        controllers.put(controller.get(), controller);
        // Runs what the new screen posted to the main looper during setup.
        idle();
        return controller.get();
    }

    /**
     * The user leaves the screen (for the camera, another screen or app) and comes back: it stops,
     * the system saves its state and parcels it, and it starts again.
     */
    public static void leaveAndComeBack(Activity activity) {
        Bundle state = new Bundle();
        // Only screens built by follow are in controllers; for any other activity get returns null
        // and this line throws a NullPointerException.
        ActivityController<?> screen = controllers.get(activity).pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the state to a parcel makes a value that cannot be parcelled throw here, as it
        // would on a device. The parcel is then discarded, and the activity never reads it back.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // restart, not recreate: the same instance keeps its fields, as when the system keeps the
        // process alive.
        screen.restart().resume();
        idle();
    }

    /** The phone is turned: the screen is built anew from its saved state; returns the new one. */
    public static Activity turn(Activity activity) {
        // The rebuilt activity is not added to controllers, so a later leaveAndComeBack or turn on
        // the returned activity finds nothing. The old key still maps to the controller, whose get
        // now gives the new instance.
        Activity turned = controllers.get(activity).recreate().get();
        idle();
        return turned;
    }

    /** Taps a view at a user's pace: the app ignores taps that come within a second of the last one. */
    public static void tap(View view) {
        waitOutTapGuard();
        // performClick returns false when the view has no click listener, which usually means the
        // wrong view was found.
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a tap on " + view);
        }
        idle();
    }

    /**
     * A user's pause between taps: 1.1 s on the looper's clock, which the app's tap guard
     * (ClickUtils, instrumented, see robolectric.properties) reads.
     */
    public static void waitOutTapGuard() {
        // 100 ms more than the guard's second, so the next tap is clearly past it; the looper also
        // runs anything that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A location fix from the device's GPS. */
    public static void giveLocation(Activity activity, double latitude, double longitude) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The time is set to the current wall clock, so the location is reported as just taken.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the location to the manager's registered listeners; idle then
        // runs what they post.
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** Lets the main looper and the app's background tasks run until the condition holds (15 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Real time, not the looper clock: background threads need wall time to finish, and idle
        // alone does not advance the clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before each check delivers results that background work posted to the main
            // thread.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A short real sleep lets other threads run between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A slow network: the app's requests wait while the user does the first thing; then their
     * replies are in, but the user does the second thing before the screen takes them in.
     */
    public static void whileRepliesWait(Runnable meanwhile, Runnable beforeTheyShow) {
        CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this task, blocked on gate, keeps every
        // AsyncTask queued after it from starting.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> await(gate));
        // Requests the app starts here queue behind the blocked task.
        meanwhile.run();
        gate.countDown();
        // Queued after the app's tasks, this marker runs only once they have all finished. Their
        // results are then posted but not delivered, since the main looper has not idled.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await(done);
        // With one request started in meanwhile: it runs once the gate opens, the marker follows
        // it, await returns, and beforeTheyShow acts while that request's result still waits on
        // the main looper; the idle below then delivers it.
        beforeTheyShow.run();
        idle();
    }

    private static void await(CountDownLatch latch) {
        try {
            // await returns false on timeout; a timeout and an interrupt both become an assertion
            // failure.
            if (!latch.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out waiting for the app's requests");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ views and screens

    /** The views under root (itself included) that are shown there: they and their parents up to root are VISIBLE. */
    public static List<View> allViews(View root) {
        List<View> views = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited; the
        // order is depth-first, parent before children.
        if (root.getVisibility() == View.VISIBLE) {
            views.add(root);
            // The instanceof check sits in the loop condition, so a leaf view ends the loop at
            // once.
            for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(allViews(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /** The first shown view under root (itself included) that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        // Builds the whole list first, then returns the first match in depth-first order.
        for (View view : allViews(root)) {
            if (match.test(view)) {
                return view;
            }
        }
        return null;
    }

    /** The shown view under root whose text is exactly this, or null. */
    public static View withText(View root, String text) {
        // contentEquals compares a styled CharSequence with the string by its characters. There is
        // no trimming, so "Done " would not match "Done".
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The texts of the TextViews (buttons and fields included) that are shown under a view. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : allViews(root)) {
            // getText only, so the hints of empty fields are not included.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            // Blank texts are dropped and the rest trimmed, so "  Login " is reported as "Login".
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        return texts;
    }

    /** The screen on top: the shown fragment added last to the main container. */
    public static Fragment top(FragmentActivity activity) {
        Fragment top = null;
        // The last visible one in getFragments is kept; fragments in other containers, or hidden
        // ones, are skipped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.frame_container && fragment.isVisible()) {
                top = fragment;
            }
        }
        return top;
    }

    /** The screen in front: the view of the fragment on top, else the activity's window. */
    public static View screen(Activity activity) {
        Fragment top = activity instanceof FragmentActivity ? top((FragmentActivity) activity) : null;
        // Falls back to the window when no fragment is on top or its view is not created yet.
        return top != null && top.getView() != null ? top.getView() : activity.getWindow().getDecorView();
    }

    /** The view with this id on the screen in front. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, int id) {
        // The cast is unchecked, so a wrong T only fails where the caller uses the result.
        T view = (T) screen(activity).findViewById(id);
        if (view == null) {
            throw new AssertionError("the screen has no " + idName(id));
        }
        return view;
    }

    /** The text of the text view (or field) with this id under root. */
    public static String text(View root, int id) {
        // Throws NullPointerException for an id not under root, and ClassCastException for a view
        // that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the text view (or field) with this id on the screen in front. */
    public static String text(Activity activity, int id) {
        return text(screen(activity), id);
    }

    /** Types into the field with this id on the screen in front. */
    public static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /** The error that the field with this id under root shows, or null. */
    public static String error(View root, int id) {
        // The view must be an EditText, or the cast fails.
        CharSequence error = ((EditText) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The error that the field with this id on the screen in front shows, or null. */
    public static String error(Activity activity, int id) {
        return error(screen(activity), id);
    }

    public static String idName(int id) {
        // Throws Resources.NotFoundException for an id that is not a resource; used to name views
        // in failure messages.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    public static String string(int id) {
        // Read through the application, so texts follow its current configuration.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Ticks or unticks a check box or radio button (they handle the tap without a click listener). */
    public static void tick(View box) {
        waitOutTapGuard();
        // Unlike in tap, the result of performClick is not checked here, since a box with no click
        // listener reports false.
        box.performClick();
        idle();
    }

    /**
     * Taps a field that the app has just focused: its focus listener counted as a tap, so this
     * waits out the tap guard once more.
     */
    public static void tapAfterPause(View view) {
        // Together with tap's own wait this makes 2.2 s on the looper clock.
        waitOutTapGuard();
        tap(view);
    }

    /** Types into a search box and presses the keyboard's search key. */
    public static void search(EditText box, String text) {
        box.setText(text);
        // Calls the field's editor-action listener as the keyboard's search key would; no key
        // events are sent.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** A store list, once its first stores are there. */
    public static RecyclerView waitForStores(RecyclerView list) {
        // The adapter can be null until the screen sets it, hence the null check.
        waitFor("the stores", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The home screen's store list, once its first stores are there. */
    public static RecyclerView homeStores(MainActivity main) {
        // rv_stores is looked up on the whole activity, not on the screen in front.
        return waitForStores(main.findViewById(R.id.rv_stores));
    }

    /** Drags a row leftwards across the list with the finger, as a swipe does. */
    public static void swipeLeft(RecyclerView list, View row) {
        // Starts at mid-height and at 90% of the row's width; for a 720 px row, x starts at 648.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each 8.5% of the width further left (61.2 px for a 720 px row).
        // Advancing the clock gives the moves real timestamps, so the touch handling sees a fast
        // leftward drag.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - i * row.getWidth() * 0.085f, y, 0));
        }
        // Lifts 85% of the width left of the start, at 5% of the width (36 px for a 720 px row).
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x - row.getWidth() * 0.85f, y, 0));
        // One second for the swipe's animation and any reaction to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    // ------------------------------------------------------------------ dialogs

    /** The texts of the dialog in front (alert, bottom sheet): the one shown last, or none when it is closed. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read: if it is dismissed, nothing is reported even when an
        // older dialog still shows.
        return dialog == null || !dialog.isShowing() ? List.of() : visibleTexts(dialog.getWindow().getDecorView());
    }

    /** The newest showing dialog that says this text, or null. */
    public static Dialog shownDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so when two dialogs say the same text, the one on top is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && visibleTexts(dialogs.get(i).getWindow().getDecorView()).contains(text)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Waits, with the app running, until a showing dialog says the text; returns that dialog. */
    public static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        // The array holder carries the found dialog out of the lambda.
        waitFor("a dialog saying \"" + text + "\"", () -> (found[0] = shownDialog(text)) != null);
        return found[0];
    }

    /** The view with this id in the newest showing dialog that has one. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T inDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Dismissed dialogs are skipped; findViewById searches the whole dialog, views that
            // are not visible included.
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).getWindow().getDecorView().findViewById(id) : null;
            if (v != null) {
                return (T) v;
            }
        }
        // The message lists what the front dialog says, to show what was on screen instead.
        throw new AssertionError("no showing dialog has " + idName(id) + "; dialogs say " + dialogTexts());
    }

    /** Taps the shown view with this text in the newest showing dialog that has one. */
    public static void tapInDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? withText(dialogs.get(i).getWindow().getDecorView(), text) : null;
            // Entries of a list in a dialog have no click listener of their own, so tap would
            // fail; the click goes through the list to its item listener instead.
            if (v != null && v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                // This path bypasses tap, so it waits out the guard itself.
                waitOutTapGuard();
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

    /** Chooses an entry in the list of the searchable list dialog that is open. */
    public static void pickFromSearchDialog(String entry) {
        // The first ListView in the latest dialog, which is not checked for showing; with no
        // ListView there, the next line throws NullPointerException.
        ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares with the adapter's items, so an item must equal entry exactly, as a String
            // does.
            if (entry.equals(list.getAdapter().getItem(i))) {
                // No view is passed and the tap guard is not waited out, unlike in tapInDialog.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Opens the day picker of an hours row and chooses "Everyday". */
    public static void pickEveryday(View daysField) {
        tap(daysField);
        // The radio button and OK are looked up in the newest showing dialog, the one the tap just
        // opened.
        tick(inDialog(R.id.rb_everyday));
        tap(inDialog(R.id.btn_ok));
    }

    /** Opens the time picker of a field, sets the time and presses its OK. */
    public static void pickTime(View field, int hour, int minute) {
        tap(field);
        // Cast from the latest dialog: if the tap opened another kind of dialog, this throws
        // ClassCastException.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        if (!picker.isShowing()) {
            throw new AssertionError("the time picker is not showing");
        }
        // updateTime sets the picker's hour (0 to 23) and minute before OK hands them to its
        // listener.
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    // ------------------------------------------------------------------ screens started for a result

    /** The request the app started for a result (camera, document picker, crop, places). */
    public static Intent nextForResult(Activity activity) {
        // Takes the request off Robolectric's queue, so each request is answered once and a second
        // call sees the next one.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        if (next == null) {
            throw new AssertionError("the app started no activity for a result");
        }
        return next.intent;
    }

    /** Hands the result of a screen that the activity started for a result back to it. */
    public static void handBack(Activity activity, Intent request, Activity started) {
        // Passes on whatever result code and data the started screen set.
        shadowOf(activity).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    /** Answers the system's permission prompt that the app opened: every permission granted, or every one refused. */
    public static void answerPermissionPrompt(Activity activity, int result) {
        Intent request = nextForResult(activity);
        // These are the extras the platform's permission request carries; a request without them
        // throws NullPointerException at names.length.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted before the result is delivered, so checks the app makes in its result
            // handler agree with the answer; a refusal leaves earlier grants in place.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // RESULT_OK with the names and one result per name, as the system's prompt returns them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** A plain blue picture of this size, as a file in the app's cache. */
    public static File picture(Activity activity, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // createTempFile gives each picture a unique name in the cache folder, so repeated calls
        // do not overwrite each other.
        File file = File.createTempFile("picked", ".png", activity.getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Answers the document picker that the app opened with this file, as the system does. */
    public static void answerGallery(Activity activity, File picked) {
        Intent pick = nextForResult(activity);
        // Only ACTION_OPEN_DOCUMENT is accepted; any other request fails here.
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction())) {
            throw new AssertionError("expected the document picker but got " + pick);
        }
        // The picked file's uri goes in the result's data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
    }

    /** Answers the camera that the app opened: a plain red photo is written where EXTRA_OUTPUT points. */
    public static void answerCamera(Activity activity) throws IOException {
        Intent take = nextForResult(activity);
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(take.getAction())) {
            throw new AssertionError("expected the camera but got " + take);
        }
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The photo is written to the uri that the app's request named in EXTRA_OUTPUT, through
        // the content resolver.
        try (OutputStream out = activity.getContentResolver().openOutputStream(take.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent: the photo is already at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(take, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** Shows the crop screen the app started, taps its "Done" (unless it ended at once) and hands its result back. */
    public static void cropAndHandBack(Activity activity) {
        Intent crop = nextForResult(activity);
        // follow also checks that the request names UCropActivity.
        UCropActivity cropScreen = follow(crop, UCropActivity.class);
        // A crop screen that finished during setup already holds its result, so Done is not
        // tapped.
        if (!cropScreen.isFinishing()) {
            tap(withText(cropScreen.getWindow().getDecorView(), "Done"));
        }
        // The app receives the crop screen's own result code and data.
        handBack(activity, crop, cropScreen);
    }

    /**
     * Opens the stand-in Places search that the app started, lets its geocoder (Robolectric's shadow)
     * answer as set here, types the query and taps "Search".
     */
    public static AutocompleteActivity searchPlaces(Intent request, String query, Consumer<ShadowGeocoder> answer) {
        AutocompleteActivity places = follow(request, AutocompleteActivity.class);
        try {
            // The private geocoder field is read by reflection so the test can set the shadow's
            // answers before the search runs.
            Field geocoder = AutocompleteActivity.class.getDeclaredField("geocoder");
            geocoder.setAccessible(true);
            answer.accept(shadowOf((Geocoder) geocoder.get(places)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        View root = places.getWindow().getDecorView();
        ((EditText) find(root, v -> v instanceof EditText)).setText(query);
        tap(withText(root, "Search"));
        return places;
    }

    /** The Places search that the app opened: the place typed, found, chosen and handed back. */
    public static void pickPlace(Activity activity, String name, String street, double lat, double lon) {
        Intent request = nextForResult(activity);
        // Locale.US only sets the address's locale; the fields below set what the search finds.
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, street);
        address.setLatitude(lat);
        address.setLongitude(lon);
        // The geocoder answers with this one address, whatever the query.
        AutocompleteActivity places = searchPlaces(request, name, geocoder -> geocoder.setFromLocation(List.of(address)));
        View root = places.getWindow().getDecorView();
        // A list row shows the name and the street on two lines, so the text to find is the name,
        // a newline, then the street.
        waitFor("the place list", () -> withText(root, name + "\n" + street) != null);
        tap(withText(root, name + "\n" + street));
        handBack(activity, request, places);
    }

    // ------------------------------------------------------------------ my store

    /** Logs in, opens "Manage store" from the drawer and waits until the form is filled. */
    public static MainActivity openManageStore(String email, String password) {
        MainActivity main = logIn(email, password);
        chooseDrawerItem(main, R.id.nav_manage_store);
        waitForStoreForm(main);
        return main;
    }

    /** Waits until the store form on top is filled from the server, the end of its load chain. */
    public static void waitForStoreForm(MainActivity main) {
        EditText from = view(main, R.id.edt_from_hour);
        // Both must hold: a filled from-hour field with the loading dialog still up means the
        // chain has not ended.
        waitFor("the store form", () -> from.getText().length() > 0 && !loadingShown());
    }

    /** The store of a user, as the server keeps it. */
    public static JSONObject storeOf(String userId) throws Exception {
        // The server's JSON reply for the store, fetched like any other outside request.
        return askServer("/rest/storeInfo.php", "sAction", "getStore", "userId", userId);
    }

    /** From the store form, opens the extra cover photos and waits for the pager. */
    public static ViewPager openCoverPhotos(MainActivity main) {
        tap(view(main, R.id.btn_add_more_cover_photos));
        ViewPager pager = view(main, R.id.vp_image);
        // The adapter must be set and the loading dialog gone before the pager counts as ready.
        waitFor("the cover photos", () -> pager.getAdapter() != null && !loadingShown());
        return pager;
    }

    // ------------------------------------------------------------------ the server's data

    /** A GET to the stub server, as another device sends it; the reply as a JSON object. */
    public static JSONObject askServer(String path, String... keyValues) throws IOException, JSONException {
        StringBuilder query = new StringBuilder();
        // The arguments are key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. Values are URL-encoded but keys are not: ("a", "x y",
        // "b", "1") gives "?a=x+y&b=1".
        for (int i = 0; i < keyValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        }
        // server() also starts a server if none is running; the reply must be a JSON object, or
        // JSONObject throws JSONException.
        try (InputStream in = new URL(server().getBaseUrl() + path + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out (width or height 0) is drawn at 320 by 470 instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 470;
        // Measured and laid out at exactly this size before drawing, which also changes the live
        // window's layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path's folder must already exist; FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
