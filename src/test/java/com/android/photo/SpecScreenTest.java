/*
 * Drives PhotoDetailActivity under Robolectric through its storage permission request, the camera
 * capture and the gallery pick. Each route must end with PhotoUploadActivity started with the
 * photo's file path and with the photo shown. Host opens the screen with chosen permissions
 * granted beforehand and plays the gallery's answer. The nested Gallery provider, registered under
 * the media authority, records the path the screen inserts and answers queries with a stored path.
 */
package com.android.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.photo.activity.PhotoDetailActivity;
import com.android.photo.activity.PhotoUploadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 3, 4 and 5: the storage permission, taking a photo and picking one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecScreenTest {

    @Test
    public void storagePermissionIsAskedAndAnswered() {
        // Nothing is granted here, so creating the screen asks for both storage permissions with
        // request code 1.
        PhotoDetailActivity activity = Host.specScreen().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(Host.STORAGE, request.requestedPermissions);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The answers are fed in directly; a grant and a denial each leave their own toast.
        activity.onRequestPermissionsResult(1, Host.STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("获得授权", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, Host.STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请开启存储读写权限", ShadowToast.getTextOfLatestToast());

        // With both storage permissions granted beforehand, the screen asks for nothing.
        assertNull(shadowOf(Host.specScreen(Host.STORAGE).get()).getLastRequestedPermission());
    }

    @Test
    public void captureAsksForCameraThenHandsThePhotoOn() throws Exception {
        ActivityController<PhotoDetailActivity> screen = Host.specScreen(Host.STORAGE);
        PhotoDetailActivity activity = screen.get();
        activity.findViewById(R.id.btn_capture).performClick();
        // Without camera permission, a tap asks only for CAMERA and does not start the camera.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btn_capture).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write into a file under imgapp/image on external storage; the test
        // plays the camera by moving a JPEG to that path.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "imgapp/image"), photo.getParentFile());
        Host.jpeg("taken.jpg").renameTo(photo);
        activity = screen.recreate().get(); // as when the system recreates it while the camera is open

        // Registering Gallery before the result arrives means the screen's insert into the media
        // store is recorded in Gallery.path, which must then hold the photo's path.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), Gallery.path);
        assertUploadScreenOpened(activity, photo.getPath());

        // A cancelled capture finishes the screen.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedFileAndContentUrisAreHandedOn() throws Exception {
        PhotoDetailActivity activity = Host.specScreen(Host.STORAGE).get();
        String path = Host.jpeg("picked.jpg").getPath();
        // The picked URI is first a bare path with no scheme, then the same file as a file URI;
        // both must hand on the same path.
        Intent pick = Host.pick(activity, Uri.parse(path));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertUploadScreenOpened(activity, path);
        Host.pick(activity, Uri.fromFile(new File(path)));
        assertUploadScreenOpened(activity, path);

        // A content URI is resolved through Gallery.query, which answers the DATA column with this
        // path.
        Gallery.path = Host.jpeg("gallery.jpg").getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Host.pick(activity, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        assertUploadScreenOpened(activity, Gallery.path);
    }

    /** Checks that the upload screen was started with the path, and that the spec screen shows it. */
    private static void assertUploadScreenOpened(PhotoDetailActivity activity, String path) throws InterruptedException {
        // A one-element array lets the lambda keep what it fetched; Host.await also runs the main
        // looper, so a start that happens after queued work runs is still seen.
        Intent[] started = new Intent[1];
        Host.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PhotoUploadActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(path, started[0].getStringExtra("path"));
        ImageView iv_photo = activity.findViewById(R.id.iv_photo);
        assertNotNull(iv_photo.getDrawable());
        // Clearing the image makes the next call prove that the screen set it again.
        iv_photo.setImageDrawable(null);
    }

    /** The media provider's part: keeps the DATA of an inserted image, and serves it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric makes the provider instance; both tests share it, with insert
         * setting it in the capture test and the pick test setting it directly.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query gets one row holding path, whatever the URI, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            path = values.getAsString(MediaStore.Images.Media.DATA);
            // The returned URI only needs to be a valid row URI; its id is always 1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
