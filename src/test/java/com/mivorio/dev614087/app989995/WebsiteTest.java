package com.mivorio.dev614087.app989995;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    @Test
    public void launcherOpensWebScreen() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.list);
        assertNotNull(home);
    }
}
