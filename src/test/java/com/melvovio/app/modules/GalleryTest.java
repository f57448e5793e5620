package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.Device;
import com.melvovio.mkusapp300000470.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The image gallery (issue 24). */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void theGalleryHasAPageForEachUrl() {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, Gallery.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("urls", "a,b,"));
        Gallery gallery = new Device(System.out).runUntilOnTop(Gallery.class);
        ViewPager pager = gallery.findViewById(R.id.ga);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
