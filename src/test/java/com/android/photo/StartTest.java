/*
 * Opens MainActivity, taps its second row and follows the started intent into PhotoDetailActivity.
 * It checks the PhotoVo extra and the size, pixel size and name the spec screen shows, then that
 * the back arrow finishes the screen.
 */
package com.android.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.android.photo.activity.MainActivity;
import com.android.photo.activity.PhotoDetailActivity;
import com.android.photo.entity.PhotoVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the launcher lists the specs, and a spec opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSpecScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.lv_photo);
        // Three specs are listed, and row 1 is "一寸" at 25*35 mm.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), intent.getComponent().getClassName());
        PhotoVo photoVo = (PhotoVo) intent.getSerializableExtra("photo");
        assertEquals("一寸", photoVo.getDES());

        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        assertEquals("25*35mm", ((TextView) detail.findViewById(R.id.tv_size)).getText().toString());
        // For 25*35 mm the screen shows 260*378 px, the same size the upload service scales its
        // answer to.
        assertEquals("260*378px", ((TextView) detail.findViewById(R.id.tv_xs_size)).getText().toString());
        assertEquals("一寸", ((TextView) detail.findViewById(R.id.tv_photo_type)).getText().toString());
        detail.findViewById(R.id.iv_arrow).performClick();
        assertTrue(detail.isFinishing());
    }
}
