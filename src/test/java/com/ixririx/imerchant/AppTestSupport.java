package com.ixririx.imerchant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.ixririx.imerchant.Activity.LoginActivity;
import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Activity.SplashScreenActivity;
import com.ixririx.imerchant.Utils.ClickUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server once per test JVM and drives the app as its user does: from the splash
 * screen, with the start-up permissions granted, on to MainActivity.
 */
public final class AppTestSupport {

    private static StubServer server;

    private AppTestSupport() {
    }

    /**
     * The stub server, started on a free port the first time; the app is pointed at it (each
     * Robolectric sandbox has its own copy of this class, and so its own server).
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new AssertionError("the stub server did not start", e);
            }
        }
        System.setProperty("imerchant.server", server.getBaseUrl());
        return server;
    }

    /** A new stub server with only the data file's records, on the same port. */
    public static synchronized void resetServer() {
        int port = server().getPort();
        server.stop();
        try {
            server = StubServer.start(port);
        } catch (IOException e) {
            throw new AssertionError("the stub server did not restart", e);
        }
    }

    public static void grantStartPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Launches SplashScreenActivity and follows it to the MainActivity that it starts. */
    public static MainActivity startApp() {
        server();
        startAfresh();
        grantStartPermissions();
        forgetFileProviderFolders();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("the splash screen started no activity");
        }
        return waitForLoading(follow(next, MainActivity.class));
    }

    /** Whether the app's loading dialog is up: it is modal, so the user waits until it goes. */
    public static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static MainActivity waitForLoading(MainActivity main) {
        waitFor("the screen to load", () -> !loadingShown());
        return main;
    }

    /**
     * FileProvider keeps the folders it serves in a static cache, but each test gets new app folders:
     * forgets them, so that a photo file made in this test gets its content uri.
     */
    private static void forgetFileProviderFolders() {
        try {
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
            Field hub = LocalBroadcastManager.class.getDeclaredField("mInstance");
            hub.setAccessible(true);
            hub.set(null, null);
            Field backPressedOnce = ClickUtils.class.getDeclaredField("backPressedOnce");
            backPressedOnce.setAccessible(true);
            backPressedOnce.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ClickUtils.isFastClick(Long.MIN_VALUE);
        MainActivity.setNoInternetShown(false);
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Opens the drawer with the toolbar's menu button and chooses an item, as the user does. */
    public static void chooseDrawerItem(MainActivity main, int itemId) {
        tap(main.findViewById(R.id.ib_left));
        NavigationView nav = main.findViewById(R.id.nav_view);
        if (!nav.getMenu().findItem(itemId).isVisible()) {
            throw new AssertionError("the drawer does not show " + main.getResources().getResourceEntryName(itemId));
        }
        waitOutTapGuard();
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Starts the app and logs in through the drawer's login screen; returns the MainActivity it reopens. */
    public static MainActivity logIn(String email, String password) {
        MainActivity main = startApp();
        chooseDrawerItem(main, R.id.nav_login);
        LoginActivity login = follow(shadowOf(main).getNextStartedActivity(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_email)).setText(email);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        tap(login.findViewById(R.id.btn_login));
        Intent[] next = new Intent[1];
        waitFor("the login reply", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return waitForLoading(follow(next[0], MainActivity.class));
    }

    /** Builds and shows the activity that an intent the app started asks for. */
    public static <T extends Activity> T follow(Intent intent, Class<T> type) {
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Taps a view at a user's pace: the app ignores taps that come within a second of the last one. */
    public static void tap(View view) {
        waitOutTapGuard();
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's background tasks run until the condition holds (15 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the TextViews (buttons and fields included) that are shown under a view. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 320, h = root.getHeight() > 0 ? root.getHeight() : 470;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
