/*
 * Drives the company staff list ("Manage admin") through the UI as an owner or a manager, against
 * reset seed data, and asks the server directly through askServer to confirm what was stored. The
 * static helpers open the list and wait until it has loaded, find a shown row by its name, test
 * whether a swipe offers deletion (cancelling it so the list stays as it was), pick a role on the
 * form's spinner, and look a person up in the server's getUsers reply. The first tests cover
 * listing, adding, editing, read-only viewing and swipe deletion. The later ones check which roles
 * may delete which, that a reload keeps the rows, and the add form's checks.
 */
package com.ixririx.imerchant;

import static com.ixririx.imerchant.AppTestSupport.answerGallery;
import static com.ixririx.imerchant.AppTestSupport.askServer;
import static com.ixririx.imerchant.AppTestSupport.chooseDrawerItem;
import static com.ixririx.imerchant.AppTestSupport.cropAndHandBack;
import static com.ixririx.imerchant.AppTestSupport.dialogTexts;
import static com.ixririx.imerchant.AppTestSupport.error;
import static com.ixririx.imerchant.AppTestSupport.idle;
import static com.ixririx.imerchant.AppTestSupport.inDialog;
import static com.ixririx.imerchant.AppTestSupport.loadingShown;
import static com.ixririx.imerchant.AppTestSupport.logIn;
import static com.ixririx.imerchant.AppTestSupport.picture;
import static com.ixririx.imerchant.AppTestSupport.resetServer;
import static com.ixririx.imerchant.AppTestSupport.string;
import static com.ixririx.imerchant.AppTestSupport.swipeLeft;
import static com.ixririx.imerchant.AppTestSupport.tap;
import static com.ixririx.imerchant.AppTestSupport.tapAfterPause;
import static com.ixririx.imerchant.AppTestSupport.tapInDialog;
import static com.ixririx.imerchant.AppTestSupport.text;
import static com.ixririx.imerchant.AppTestSupport.type;
import static com.ixririx.imerchant.AppTestSupport.view;
import static com.ixririx.imerchant.AppTestSupport.visibleTexts;
import static com.ixririx.imerchant.AppTestSupport.waitFor;
import static com.ixririx.imerchant.AppTestSupport.waitForDialog;
import static com.ixririx.imerchant.AppTestSupport.whileRepliesWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixririx.imerchant.Activity.MainActivity;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J55-J59: the admins and employees of a company, as an ADMIN or MANAGER manages them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StaffJobsTest {

    /** Each test starts against the seed data. */
    @Before
    public void seedData() {
        // Resetting before every test means additions, edits and deletions made by one test never
        // show up in another.
        resetServer();
    }

    /** Opens "Manage admin" from the drawer and waits for the list. */
    static RecyclerView openStaffList(MainActivity main) {
        chooseDrawerItem(main, R.id.nav_manage_admin);
        RecyclerView list = main.findViewById(R.id.rv_employee);
        // All three conditions must hold, so the test never acts on an empty adapter or while the
        // loading indicator is still up.
        waitFor("the staff list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && !loadingShown());
        return list;
    }

    /** The shown row of the list with this name. */
    static RecyclerView.ViewHolder row(RecyclerView list, String name) {
        // Only rows that are currently attached are searched, so a row scrolled out of view counts
        // as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildViewHolder(child);
            }
        }
        // The failure lists the visible texts, which shows which names were on screen instead.
        throw new AssertionError("no row for " + name + " in " + visibleTexts(list));
    }

    /** Whether a swipe on the row asks to delete it; the question is cancelled, which puts the row back. */
    static boolean swipeAsksToDelete(RecyclerView list, String name) {
        swipeLeft(list, row(list, name).itemView);
        // A swipe that asks shows the delete confirmation; a swipe on a protected row shows none.
        boolean asked = dialogTexts().contains(string(R.string.txt_delete_admin_confirmation));
        if (asked) {
            // Cancelling restores the row, so later probes in the same test find the list
            // unchanged.
            tap(inDialog(R.id.btn_cancel));
        }
        return asked;
    }

    /** Taps the role field, which opens the role list, and picks a role (1 Manager, 2 Employee). */
    static void chooseRole(MainActivity main, int position) {
        // The role field is tapped first to open the role list; setSelection then picks the role
        // directly on the spinner.
        tapAfterPause(view(main, R.id.edt_role));
        ((Spinner) view(main, R.id.spin_role)).setSelection(position);
        // idle lets the spinner's selection listener fill the role field before the next step.
        idle();
    }

    /** The user as the server lists it for the owner's company, or null. */
    static JSONObject staffMember(String name) throws Exception {
        // The getUsers reply for user id 1 holds the company's staff under "employees"; the first
        // entry whose name matches is returned.
        JSONObject reply = askServer("/rest/manage_admin.php", "sAction", "getUsers", "iUserId", "1");
        JSONArray all = reply.getJSONArray("employees");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void j55_listMyCompanysAdminsAndEmployees() {
        RecyclerView list = openStaffList(logIn("owner@example.com", "Owner1234"));
        String texts = visibleTexts(list).toString();
        assertTrue(texts, texts.contains("Aina Rahman, Admin, Full access rights"));
        assertTrue(texts, texts.contains("Marcus Lee, Manager, Full access rights"));
        assertTrue(texts, texts.contains("Siti Noor, Employee, Limited access rights"));
    }

    @Test
    public void j56_addAnAdminOrEmployee() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        RecyclerView list = openStaffList(main);
        tap(main.findViewById(R.id.ib_right));
        chooseRole(main, 2);
        // System.nanoTime gives an e-mail address no existing user has, so the server does not
        // reject it as one already in use.
        String email = "ali" + System.nanoTime() + "@example.com";
        type(main, R.id.edt_full_name, "Ali Hamzah");
        type(main, R.id.edt_designation, "Cashier");
        type(main, R.id.edt_mobile_number, "0129998877");
        type(main, R.id.edt_email, email);
        type(main, R.id.edt_password, "Abcdefg1");
        type(main, R.id.edt_confirm_pasword, "Abcdefg1");
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_admin_successfully_added));
        tapInDialog(string(R.string.txt_ok));
        // The new row only appears after the list reloads, so it is awaited instead of being read
        // at once.
        waitFor("the new employee in the list", () -> visibleTexts(list).toString().contains("Ali Hamzah, Employee"));
    }

    @Test
    public void j57_editAnEmployee() throws Exception {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        RecyclerView list = openStaffList(main);
        // Tapping a row's cl_surface opens that person's form, prefilled from the row's data.
        tap(row(list, "Siti Noor").itemView.findViewById(R.id.cl_surface));
        assertEquals("staff@example.com", text(main, R.id.tv_email));
        chooseRole(main, 1);
        type(main, R.id.edt_designation, "Head Barista");
        tap(view(main, R.id.iv_profile));
        tapInDialog(string(R.string.label_choose_photo));
        // A 1200 by 900 picture is chosen and cropped, so the save also uploads a new photo.
        answerGallery(main, picture(main, 1200, 900));
        cropAndHandBack(main);
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_admin_successfully_updated));
        tapInDialog(string(R.string.txt_ok));
        waitFor("the edited row", () -> visibleTexts(list).toString().contains("Siti Noor, Manager"));

        JSONObject siti = staffMember("Siti Noor");
        assertEquals("Head Barista", siti.getString("designation"));
        // The stored image name must begin with "up" once the upload has been saved.
        assertTrue(siti.getString("fullimage"), siti.getString("fullimage").startsWith("up"));
    }

    @Test
    public void j58_viewAnAdminsDetailsReadOnly() {
        MainActivity main = logIn("manager@example.com", "Manager123");
        RecyclerView list = openStaffList(main);
        tap(row(list, "Aina Rahman").itemView.findViewById(R.id.cl_surface));
        assertEquals("Aina Rahman", text(main, R.id.tv_full_name));
        assertEquals(string(R.string.txt_admin), text(main, R.id.tv_role));
        // A manager opening an admin's row gets a read-only view: the edit field and the save
        // button are gone.
        assertEquals(View.GONE, view(main, R.id.edt_full_name).getVisibility());
        assertEquals(View.GONE, view(main, R.id.btn_save).getVisibility());
    }

    @Test
    public void j59_deleteAnEmployeeBySwiping() throws Exception {
        String email = "temp" + System.nanoTime() + "@example.com";
        // The person to delete is created straight on the server before login, so the list shows
        // them and no seed person is removed.
        askServer("/rest/employee.php", "sAction", "addEmployee", "iOwnerUserId", "1", "name", "Temp Worker",
                "email", email, "pass", "Abcdefg1", "role", "EMPLOYEE");
        MainActivity main = logIn("owner@example.com", "Owner1234");
        RecyclerView list = openStaffList(main);
        swipeLeft(list, row(list, "Temp Worker").itemView);
        assertTrue(dialogTexts().contains(string(R.string.txt_delete_admin_confirmation)));
        tapInDialog(string(R.string.txt_delete));
        waitForDialog(string(R.string.txt_admin_successfully_deleted));
        // Both conditions are required: the name must be gone and the list must not be empty, so a
        // half-loaded list does not pass.
        waitFor("the reloaded list", () -> !visibleTexts(list).contains("Temp Worker") && list.getAdapter().getItemCount() > 0);
        // The server no longer lists the deleted person.
        assertNull(staffMember("Temp Worker"));
    }

    // ------------------------------------------------------------------ rules

    /** An ADMIN may swipe away managers and employees, but not an ADMIN; a MANAGER may swipe away employees only. */
    @Test
    public void adminAndManagerSwipeAwayOnlyTheRolesBelowThem() {
        RecyclerView list = openStaffList(logIn("owner@example.com", "Owner1234"));
        assertFalse(swipeAsksToDelete(list, "Aina Rahman"));
        assertTrue(swipeAsksToDelete(list, "Marcus Lee"));
        assertTrue(swipeAsksToDelete(list, "Siti Noor"));

        // The first user is logged out through the list's context before logging in again as the
        // manager.
        new SessionManager(list.getContext()).logout(false);
        list = openStaffList(logIn("manager@example.com", "Manager123"));
        assertFalse(swipeAsksToDelete(list, "Aina Rahman"));
        assertFalse(swipeAsksToDelete(list, "Marcus Lee"));
        assertTrue(swipeAsksToDelete(list, "Siti Noor"));
    }

    /** While a reload (as a saved edit sends) is on its way, the rows stay and a swipe still asks. */
    @Test
    public void staffListStaysWholeWhileItReloads() {
        RecyclerView list = openStaffList(logIn("owner@example.com", "Owner1234"));
        int all = list.getAdapter().getItemCount();
        // The first block runs while the reload's reply is still outstanding; the swipe must still
        // ask, so the rows are kept during the reload.
        whileRepliesWait(() -> {
            // This broadcast action is the refresh that a saved edit sends to the staff list.
            LocalBroadcastManager.getInstance(list.getContext()).sendBroadcast(new Intent("com.ixririx.imerchant.manage_admin.refresh"));
            idle();
            assertTrue(swipeAsksToDelete(list, "Siti Noor"));
        }, () -> { });
        // Once the reply arrives, the list has the same number of rows as before the reload.
        assertEquals(all, list.getAdapter().getItemCount());
    }

    /** The add form's checks: no role, a bad e-mail, an unmatched confirmation, an e-mail in use. */
    @Test
    public void employeeFormShowsItsMistakes() {
        MainActivity main = logIn("owner@example.com", "Owner1234");
        openStaffList(main);
        tap(main.findViewById(R.id.ib_right));
        tap(view(main, R.id.btn_save));
        // A save with no role chosen stops at the role field before any other check.
        assertEquals(string(R.string.txt_please_select_admin_role), error(main, R.id.edt_role));

        chooseRole(main, 1);
        type(main, R.id.edt_full_name, "Bee Lin");
        type(main, R.id.edt_designation, "Supervisor");
        type(main, R.id.edt_mobile_number, "0121112222");
        // An address with no dot after the '@' is refused by the form's own check.
        type(main, R.id.edt_email, "bee.lin@example");
        tap(view(main, R.id.btn_save));
        // Choosing a role clears the role error that the first save set.
        assertNull(error(main, R.id.edt_role));
        assertEquals(string(R.string.txt_invalid_email), error(main, R.id.edt_email));

        // An address already in use passes every form check; only the server refuses it.
        type(main, R.id.edt_email, "owner@example.com");
        type(main, R.id.edt_password, "Abcdefg1");
        type(main, R.id.edt_confirm_pasword, "Abcdefg2");
        tap(view(main, R.id.btn_save));
        assertEquals(string(R.string.txt_password_confirmation_mismatch), error(main, R.id.edt_confirm_pasword));

        type(main, R.id.edt_confirm_pasword, "Abcdefg1");
        tap(view(main, R.id.btn_save));
        waitForDialog(string(R.string.txt_admin_existing));
        // The refusal comes as the "already existing" dialog, and no success dialog appears with
        // it.
        assertFalse(dialogTexts().contains(string(R.string.txt_admin_successfully_added)));
    }
}
