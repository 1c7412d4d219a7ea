package ua.calvemex.sync;

import static org.junit.Assert.assertEquals;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void resourcesAndManifestAreLinked() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("ua.calvemex.at", app.getPackageName());
        assertEquals("AT Sales Agent", app.getString(R.string.app_name));
        Robolectric.buildActivity(ScannerActivity.class).setup();
    }
}
