/*
 * Static helpers around the photo flow. createImageFile gives the camera a target, and
 * getBitmapFromUri and getPathFromUri turn a picked Uri into a Bitmap or a readable local file.
 * saveBitmap and getDefaultUserImagePath write JPEGs into the cache folder, while getFileName,
 * withJpgExtension and deleteFile handle names and cleanup. No state is kept between calls, and
 * files made here are left for the caller to delete.
 */
package com.ixririx.imerchant.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixririx.imerchant.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for picked and captured photos. Camera photos go to the app's external Pictures folder
 * (shared through the FileProvider as "pictures"); copies and the default user image go to the
 * cache folder.
 */
public class FileUtils {

    public static final String TAG = "FileUtils";

    /**
     * An empty, uniquely named .jpg in the app's external Pictures folder, for the camera to write
     * to through the FileProvider.
     */
    public static File createImageFile(Context context) throws IOException {
        // createTempFile adds its own random part between the prefix and ".jpg", so two calls
        // within the same second still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // getExternalFilesDir can return null when external storage is unavailable; createTempFile
        // then falls back to the system temp folder.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Decodes the image behind a file or content Uri. Null when it is not an image.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        // An IOException from opening the Uri reaches the caller. The finally block closes the
        // stream even when decoding throws.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG into the cache folder, under fileName or, when it is null, under
     * a new unique name.
     */
    public static File saveBitmap(Context context, Bitmap bitmap, String fileName) throws IOException {
        File file;
        // TextUtils.isEmpty also treats "" as no name, so an empty fileName gets a unique name
        // too.
        if (TextUtils.isEmpty(fileName)) {
            file = File.createTempFile("img_", ".jpg", context.getCacheDir());
        } else {
            // A fixed name overwrites any earlier cache file with that name.
            file = new File(context.getCacheDir(), fileName);
        }

        OutputStream outputStream = new FileOutputStream(file);
        try {
            // Quality 100 is the highest JPEG setting. JPEG keeps no alpha, so any transparency is
            // not preserved.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } finally {
            outputStream.close();
        }
        return file;
    }

    /**
     * The local path of a file Uri. A content Uri is copied into the cache folder and the copy's
     * path is returned. Null when the Uri cannot be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already names a path, so no copy is made and nothing needs deleting; every
        // other scheme is copied.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        try {
            // The copy always gets a .jpg name, whatever the source type.
            File file = File.createTempFile("img_", ".jpg", context.getCacheDir());
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks. read returns -1 only at the end of the stream, and write
                // uses the count read, since the last chunk is usually shorter.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
            return file.getPath();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
        return null;
    }

    /**
     * The part after the last '/', so a path or a URL gives its file name.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // lastIndexOf returns -1 when there is no '/', so +1 gives 0 and "img.png" comes back
        // whole. A trailing '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file name of path with its extension replaced by ".jpg", e.g. "/a/img_1.png" gives
     * "img_1.jpg".
     */
    public static String withJpgExtension(String path) {
        String fileName = getFileName(path);
        int i = fileName.lastIndexOf('.');
        // Using i > 0 rather than i >= 0 keeps a leading-dot name whole, so ".png" becomes
        // ".png.jpg". A name without a dot just gets ".jpg" added.
        if (i > 0) {
            fileName = fileName.substring(0, i);
        }
        return fileName + ".jpg";
    }

    /**
     * Deletes the file if there is one. False for null or when nothing was deleted.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            // file.delete() returns false when the file could not be removed, and that result is
            // passed through.
            boolean deleted = file.delete();
            Log.d(TAG, "delete " + file.getName() + ": " + deleted);
            return deleted;
        }
        return false;
    }

    /**
     * Writes the app's round no-image picture, on white, as a JPEG into the cache folder and
     * returns its path. It is uploaded when the user picked no photo; callers delete it afterwards.
     * Empty when it cannot be written.
     */
    public static String getDefaultUserImagePath(Context context) {
        try {
            Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_no_image_round);
            // An ARGB_8888 bitmap the size of the drawable is filled white first, so the round
            // image's transparent parts get a color in the JPEG.
            Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(image, 0, 0, null);
            // A null file name makes each call produce a new unique img_*.jpg.
            return saveBitmap(context, bitmap, null).getPath();
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
        // Returns empty rather than null on failure, so callers must check for an empty path.
        return "";
    }
}
