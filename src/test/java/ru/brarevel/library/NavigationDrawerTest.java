/*
 * Opens the navigation drawer after a library sync and checks its rows and what tapping them
 * starts. The test waits until the drawer adapter holds 11 entries, then opens the drawer with the
 * toolbar's navigation button while drawing frames so the slide finishes. It then reads each row's
 * text and uses Robolectric's record of started activities to see the support mail chooser and the
 * launch of another installed library. navigationButton finds that button by type, because the
 * test has no other handle on it.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import contentserver.ContentServer;
import ru.eyescream.matthew.R;

@RunWith(ProbeTestRunner.class)
public class NavigationDrawerTest {

    @Test
    public void drawerListsLibrariesThenItemsAndSupportStartsMail() throws Exception {
        ContentServer server = AppTestSupport.startContentServer();
        try {
            MainActivity activity = AppTestSupport.startMainActivity();
            ListView drawerList = activity.findViewById(R.id.lvNavigationList);
            // after the sync: 2 libraries + footer + 7 items + footer
            AppTestSupport.idleUntil(() -> drawerList.getAdapter().getCount() == 11);

            navigationButton(activity.findViewById(R.id.toolbar)).performClick();
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // A bitmap the size of the drawer is drawn into on each pass; drawing the decor view
            // is what advances the slide.
            Canvas canvas = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
            // Allows at most 40 rounds of 50 ms, that is two seconds of fake time, before the open
            // check fails.
            for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                activity.getWindow().getDecorView().draw(canvas); // frames run the slide
            }
            assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

            List<String> rows = new ArrayList<>();
            for (int i = 0; i < drawerList.getAdapter().getCount(); i++) {
                TextView text = drawerList.getAdapter().getView(i, null, drawerList).findViewById(R.id.tvText);
                // Rows without a tvText, the two footers, are recorded as "-".
                rows.add(text == null ? "-" : text.getText().toString());
            }
            assertEquals(Arrays.asList("Молитвослов", "Псалтирь", "-",
                    activity.getString(R.string.navigation_restore_purchases), activity.getString(R.string.navigation_estimate),
                    activity.getString(R.string.navigation_support), activity.getString(R.string.navigation_vk_group),
                    activity.getString(R.string.navigation_fb_group), activity.getString(R.string.navigation_app_site),
                    activity.getString(R.string.navigation_eyescream), "-"), rows);

            // the footer between the two parts does nothing (it used to reach items.get(-1))
            drawerList.performItemClick(drawerList.getAdapter().getView(2, null, drawerList), 2, 2);
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Child 5 is the support row, matching index 5 in the expected list. Its tap starts a
            // chooser that wraps a SENDTO mail intent to the expected address.
            drawerList.getChildAt(5).findViewById(R.id.llItem).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("support@example-app.example", mail.getData().getSchemeSpecificPart());

            // an installed library of another package starts in its own task, as its launch intent asks
            ComponentName psalter = AppTestSupport.installOtherLibrary(activity.getApplication());
            // Child 1 is the second library. With its package installed, the tap launches that
            // package's component rather than anything inside this app.
            drawerList.getChildAt(1).findViewById(R.id.llItem).performClick();
            Intent launch = shadowOf(activity).getNextStartedActivity();
            assertEquals(psalter, launch.getComponent());
            // The flags must equal exactly NEW_TASK combined with CLEAR_TOP, no more.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.getFlags());
        } finally {
            AppTestSupport.stopContentServer(server);
        }
    }

    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        // Fails the test when the toolbar has no ImageButton child.
        throw new AssertionError("no navigation button");
    }
}
