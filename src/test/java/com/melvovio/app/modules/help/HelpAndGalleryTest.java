package com.melvovio.app.modules.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.Device;
import com.melvovio.app.modules.Gallery;
import com.melvovio.mkusapp300000470.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help screens and the image gallery (issue 24). */
@RunWith(RobolectricTestRunner.class)
public class HelpAndGalleryTest {

    private final Device device = new Device(System.out);
    private final Application app = RuntimeEnvironment.getApplication();

    private static int count(android.view.View v, int id) {
        int n = v.getId() == id ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += count(((ViewGroup) v).getChildAt(i), id);
            }
        }
        return n;
    }

    @Test
    public void theGalleryHasAPageForEachUrl() {
        app.startActivity(new Intent(app, Gallery.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("urls", "a,b,"));
        Gallery gallery = device.runUntilOnTop(Gallery.class);
        ViewPager pager = gallery.findViewById(R.id.ga);
        assertEquals(2, pager.getAdapter().getCount());
    }
}
