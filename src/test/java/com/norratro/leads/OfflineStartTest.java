/*
 * Without the server rule no server answers, yet the launcher must still start the login screen;
 * waitUntil throws after ten seconds if the login intent never appears.
 */
package com.norratro.leads;

import static com.norratro.leads.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {

    @Test
    public void firstStartWithNoServerStillOpensTheLoginScreen() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }
}
