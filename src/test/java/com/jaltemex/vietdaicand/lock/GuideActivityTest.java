/*
 * Drives GuideActivity by its buttons and checks the ViewPager's page, the Back button's
 * visibility and the Next button's drawable. The first test walks a first run from page 0 to the
 * last page and on to MainActivity. The second opens the guide twice and shows that the second
 * launch skips the pages. AppTestBase clears the store before each test, so each test begins as a
 * first run.
 */
package com.jaltemex.vietdaicand.lock;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jaltemex.vietdaicand.lock.data.LockSharedData;
import com.jaltemex.vietdaicand.lock.ui.GuideActivity;
import com.jaltemex.vietdaicand.lock.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideActivityTest extends AppTestBase {
    private GuideActivity guide;

    /**
     * Idles the main looper so work the click posts, such as a page change, has run before
     * anything is asserted.
     */
    private void press(int id) {
        guide.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int page() {
        return ((ViewPager) guide.findViewById(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void firstRunPagesThroughTheGuideToTheSettings() {
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Opening the guide already marks the first run as done, which the second test depends on.
        assertEquals("false", stored(LockSharedData.KEY_FIRST_TIME));
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.bt_back).getVisibility());

        press(R.id.bt_next);
        assertEquals(1, page());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.bt_back).getVisibility());
        press(R.id.bt_back);
        assertEquals(0, page());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.bt_back).getVisibility());

        // From page 0, three presses reach page 3, the last one, where Next shows ic_done; one
        // more press leaves the guide.
        for (int i = 0; i < 3; i++) press(R.id.bt_next);
        assertEquals(3, page());
        assertEquals(R.drawable.ic_done, shadowOf(guide.findViewById(R.id.bt_next).getBackground()).getCreatedFromResId());
        assertFalse(guide.isFinishing());
        press(R.id.bt_next);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheSettings() {
        // The first instance only writes "false" under KEY_FIRST_TIME; the second reads it and
        // forwards to MainActivity at once.
        Robolectric.buildActivity(GuideActivity.class).setup();
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
