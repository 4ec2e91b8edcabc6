package com.android.photo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.photo.activity.PhotoDetailActivity;
import com.android.photo.entity.PhotoVo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The host's part in the tests: the launcher's intent, the gallery's answer, files and waiting. */
class Host {

    /**
     * Same order as PermissionUtils asks for them, so tests can compare the requested array
     * exactly.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Opens the spec screen as the launcher does, with the given permissions granted before. */
    static ActivityController<PhotoDetailActivity> specScreen(String... granted) {
        // Granted before setup, so the check in onCreate already sees them. No arguments grants
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // 25*35 is the size StartTest expects for this spec.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class)
                .putExtra("photo", new PhotoVo("一寸", "25*35"));
        return Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup();
    }

    /** Writes a 100*150 JPEG to the app's cache folder. */
    static File jpeg(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A blank RGB image, since JPEG has no alpha channel.
        ImageIO.write(new BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Taps the gallery button, answers the pick with the given URI and returns the pick's intent. */
    static Intent pick(PhotoDetailActivity activity, Uri uri) {
        activity.findViewById(R.id.btn_picture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picked Uri goes in the result's data, where an ACTION_PICK answer carries it.
        shadowOf(activity).receiveResult(pick, PhotoDetailActivity.RESULT_OK, new Intent().setData(uri));
        return pick;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Sleeps between idles so work on other threads, such as the HTTP call, can post its
        // result to the main looper.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** A client that sends every request to 127.0.0.1:port, same path. */
    static OkHttpClient clientTo(int port) {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // Keeps path and query but swaps scheme, host and port, so whatever base URL the app
            // uses reaches the local service.
            return chain.proceed(request.newBuilder()
                    .url(request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                    .build());
        }).build();
    }
}
