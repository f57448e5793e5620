package app.viewids;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that the code uses as numbers resolve to the same views in the app's resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewIdsTest {

    @Test
    public void numericIdsNameTheAppsResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("progressBar1", res.getResourceEntryName(ViewIds.progressBar1));
        assertEquals("avatarsContainer", res.getResourceEntryName(ViewIds.avatarsContainer));
        assertEquals("com.melvovio.mkusapp300000470", res.getResourcePackageName(ViewIds.zxing_viewfinder_view));
    }
}
