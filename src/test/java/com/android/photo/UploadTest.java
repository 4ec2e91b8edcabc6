/*
 * Starts the UploadService source file as a separate Java process on a free local port, once for
 * the class. It points the static HTTP clients of PhotoUploadActivity and PhotoDetailActivity at
 * that process and drives both screens' upload buttons. upload taps the button and checks the
 * loading view and the disabled button while the request runs. It then waits for the button to be
 * enabled again and returns the screen started next, if any. Tests reach success, a rejected file
 * and an unreachable server by their choice of file and port.
 */
package com.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.android.photo.activity.PhotoActivity;
import com.android.photo.activity.PhotoDetailActivity;
import com.android.photo.activity.PhotoUploadActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import androidx.appcompat.app.AppCompatActivity;

/** Jobs 6, 7 and 8: the upload screen, the spec screen's upload and the result screen, against stubs/UploadService.java. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    private static int port;
    private static Process service;

    @BeforeClass
    public static void startService() throws Exception {
        port = freePort();
        // The file runs in source-file mode with the running JVM's java, and its output goes to
        // the test's output.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UploadService.java", String.valueOf(port))
                .inheritIO().start();
        // Connection attempts 100 ms apart, up to 301 of them, wait for the service to listen; the
        // last failure is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Test
    public void uploadScreenOpensResultOrTellsWhy() throws Exception {
        point(port);
        PhotoUploadActivity activity = uploadScreen(Host.jpeg("upload.jpg").getPath());
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable());
        Intent result = upload(activity);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PhotoActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(result.getStringExtra("photo").isEmpty());

        // A text file is no image, so the service answers 400, which the screen reports as no face
        // found.
        upload(uploadScreen(text("face.txt").getPath()));
        assertEquals("未检测到人脸，请上传标准人脸图片", ShadowToast.getTextOfLatestToast());

        // A free port that was closed again has no listener, so the request fails and the screen
        // shows the server error toast.
        point(freePort());
        upload(uploadScreen(Host.jpeg("offline.jpg").getPath()));
        assertEquals("服务器内部错误", ShadowToast.getTextOfLatestToast());

        // With no path the upload is refused before any request is made, so upload is not used
        // here.
        activity = uploadScreen(null);
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.iv_arrow).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void specScreenUploadShowsReturnedIdPhoto() throws Exception {
        point(port);
        PhotoDetailActivity activity = Host.specScreen(Host.STORAGE).get();
        activity.findViewById(R.id.btn_upload).performClick();
        assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());

        // From the spec screen the same non-image file ends in the server error toast, not the
        // no-face one.
        Host.pick(activity, Uri.fromFile(text("face.txt")));
        upload(activity);
        assertEquals("服务器内部错误", ShadowToast.getTextOfLatestToast());

        Host.pick(activity, Uri.fromFile(Host.jpeg("spec.jpg")));
        Intent result = upload(activity);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, result).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
        // The size comes from the service, which scales every image to 260*378.
        assertEquals(260, bitmap.getWidth());
        assertEquals(378, bitmap.getHeight());
    }

    /** Taps upload, checks the wait shows, and returns the latest screen started once the answer came. */
    private static Intent upload(AppCompatActivity activity) throws InterruptedException {
        View button = activity.findViewById(R.id.btn_upload);
        View loading = activity.findViewById(R.id.view_loading);
        button.performClick();
        // These checks run straight after the click, before the main looper has handled the
        // answer.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertFalse(button.isEnabled());
        Host.await(button::isEnabled);
        assertEquals(View.GONE, loading.getVisibility());
        // This is null when the answer opened no screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static PhotoUploadActivity uploadScreen(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoUploadActivity.class).putExtra("path", path);
        return Robolectric.buildActivity(PhotoUploadActivity.class, intent).setup().get();
    }

    private static void point(int port) {
        PhotoUploadActivity.genericClient = Host.clientTo(port);
        PhotoDetailActivity.genericClient = PhotoUploadActivity.genericClient;
    }

    private static File text(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("no image");
        }
        return file;
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes on return.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
