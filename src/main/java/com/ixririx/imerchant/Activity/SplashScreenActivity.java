/*
 * Gates entry to MainActivity on three runtime permissions: camera, write external storage and
 * fine location. onCreate sets up the session and settings managers and app-wide utilities, then
 * calls checkPermissions. If all three are already granted, MainActivity opens after a one-second
 * delay; if not, the missing ones are requested under code 1. The result callback opens
 * MainActivity once all three are granted, or else offers a retry dialog while the system may
 * still ask, or a dialog that sends the user to the app's settings page. The returnedFromSettings
 * flag is set only when that settings page is opened, and it makes onResume recheck the
 * permissions on the way back.
 */
package com.ixririx.imerchant.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixririx.imerchant.R;
import com.ixririx.imerchant.Utils.CommonUtilities;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SessionManager;
import com.ixririx.imerchant.Utils.SharedPreferenceUtils.SettingsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreenActivity extends AppCompatActivity
{
    public static final String logTag = SplashScreenActivity.class.getSimpleName();
    /**
     * True only between tapping the settings dialog's positive button and the next
     * checkPermissions call, which clears it; onResume uses it to tell a return from settings
     * apart from any other resume.
     */
    private boolean returnedFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Setup managers
        new SessionManager(getApplicationContext());
        new SettingsManager(getApplicationContext());

        CommonUtilities.initOnAppStart(this);

        // When a permission is missing, checkPermissions has already fired the system request and
        // returns false, so navigation waits for onRequestPermissionsResult instead of this timer.
        if (checkPermissions()){
            // The one-second delay keeps the splash layout on screen before MainActivity replaces
            // it.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startMainActivity();
                }
            }, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(logTag, "Permission callback called-------");
        // Only request code 1, the code checkPermissions uses, is handled; any other code is
        // ignored.
        switch (requestCode) {
            case 1: {

                // Seeding all three as granted lets permissions that were already granted, and so
                // absent from this request, pass the check below; for example, if only CAMERA was
                // requested and granted, storage and location keep their seeded PERMISSION_GRANTED
                // value.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                if (grantResults.length > 0) {
                    // Overwrites the seeded values with the real results, pairing each permission
                    // with the result at the same index; when grantResults is empty none of this
                    // runs and the activity stays on the splash screen.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // All Permissions Granted
                        startMainActivity();
                    } else {
                        Log.d(logTag, "Some permissions are not granted, ask again ");
                        //permission is denied (this is the first time, when "never ask again" is not checked) so ask again explaining the usage of permission
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Both buttons share this listener and are told apart by which;
                            // retrying calls checkPermissions, which asks only for the permissions
                            // still missing, while cancelling closes the activity.
                            showPermissionDialog( getResources().getString(R.string.permission_required),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkPermissions();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            finish();
                                            break;
                                    }
                                }
                            });
                        } else {
                            //permission is denied (and never ask again is  checked)
                            showSettingsDialog( getResources().getString(R.string.permission_required_go_to_setting));
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the flag, every resume, including the first one right after onCreate, would
        // recheck and possibly request the permissions a second time.
        if (returnedFromSettings) { //returning from app settings
            // checkPermissions clears the flag, and if something is still missing it issues a new
            // request whose result arrives in onRequestPermissionsResult.
            if (checkPermissions()) {
                startMainActivity();
            }
        }
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from MainActivity does
        // not return here.
        finish();
    }

    /**
     * Returns true when camera, storage and location are all granted; otherwise it requests only
     * the missing ones under code 1 and returns false, leaving the outcome to
     * onRequestPermissionsResult. Every call also clears returnedFromSettings.
     */
    private boolean checkPermissions() {
        returnedFromSettings = false;
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> missingPermissions = new ArrayList<>();

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if(!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
            return false;
        }
        return true;
    }
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), okListener);
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), okListener);
        // Not cancelable, so the dialog can only be closed by choosing one of its two buttons.
        builder.setCancelable(false);
        builder.show();
    }


    /**
     * Showing Alert Dialog with Settings option
     * Navigates user to app settings
     */
    private void showSettingsDialog( String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.txt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before leaving, so onResume rechecks the permissions when the user comes
                // back from the settings page.
                returnedFromSettings = true;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI points the settings screen at this app's own details page.
                Uri uri = Uri.parse("package:" + CommonUtilities.getAppPackageName(SplashScreenActivity.this));
                startActivity(intent.setData(uri));
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining leaves the app without the permissions, so the splash screen closes
                // instead of continuing.
                finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

}
