/*
 * Taps the mosques menu row and checks that a VIEW intent with query=mosque is started while the
 * activity stays on page 1.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's nearby mosques: a maps search, while the app stays on its page. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMosquesTest {

    @Test
    public void theMenuOpensAMapsSearchForMosques() throws Exception {
        MyActivity activity = AppHost.start().get();
        AppHost.tap(activity, "mosquesMN");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("mosque", maps.getData().getQueryParameter("query"));
        assertEquals(1, activity.currentPageID);
    }
}
