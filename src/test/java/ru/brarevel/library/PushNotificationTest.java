/*
 * Checks the push path from the notification library into the app. A payload is passed to
 * OneSignal.openNotification or receiveNotification, and the Intent this produces is read off the
 * Robolectric application shadow. That Intent is then handed to MainActivity or
 * NotificationExtender to see what the user ends up with. An opened payload ends in a message
 * dialog whose buttons are checked; a received one ends as a posted system notification. Every
 * payload has the same title and body, and messageDialog relies on that body to pick out the right
 * dialog.
 */
package ru.brarevel.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.brarevel.library.helpers.NotificationHelper;


/** Issue 12: push notifications as the SDK stand-in delivers them to the app. */
@RunWith(ProbeTestRunner.class)
public class PushNotificationTest {
    /**
     * The application the Robolectric runtime created; activities and services started from it are
     * queued on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openedElitsyLinkShowsMessageWhoseButtonOpensOnlineRequests() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity();

        // The payload's url is expected to come back as a MainActivity intent whose data is
        // rewritten into the query form asserted below, without the www host.
        OneSignal.openNotification(payload("https://www.app-site.example/inapp/elitsy"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://app-site.example/?type=elitsy", opened.getDataString());

        activity.onNewIntent(opened); // SINGLE_TOP: the running MainActivity gets it
        AlertDialog dialog = messageDialog();
        assertTrue(dialog.isShowing());
        // For this link, the positive button both closes the dialog and makes the activity start
        // TrebsActivity, as the two checks after idling show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals(TrebsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openedWithoutLinksStartsMainActivityWithMessageOnly() throws Exception {
        // Without a url the intent still targets MainActivity but carries no data. The activity is
        // then started fresh with that intent.
        OneSignal.openNotification(payload(null));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getData());

        MainActivity activity = AppTestSupport.startMainActivity(opened);
        // The dialog shows up after startup work on the looper, so the test polls until a dialog
        // with the payload's message exists instead of idling once.
        AppTestSupport.idleUntil(() -> messageDialog() != null);
        AlertDialog dialog = messageDialog();
        // With no link the negative button is hidden, and the positive one only closes the dialog
        // without starting anything.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void incomingNotificationIsPostedWithLargeIcon() throws Exception {
        // receiveNotification must return true and queue a service start. That Intent is then run
        // through NotificationExtender by hand to post the notification.
        assertTrue(OneSignal.receiveNotification(app, payload(null)));
        Intent started = shadowOf(app).getNextStartedService();
        // create followed by startCommand with start id 1 runs the service's command path once, as
        // a delivery would.
        Robolectric.buildService(NotificationExtender.class, started).create().startCommand(0, 1);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Exactly one notification comes from the single payload, and it must carry a large icon.
        assertNotNull(posted.get(0).getLargeIcon());
    }

    @Test
    public void eachShownNotificationOpensTheAppAfterAnotherWasTapped() throws Exception {
        // Two notifications are posted back to back, and their PendingIntents are sent in posting
        // order. Both must start MainActivity, so sending the first must not leave the second
        // unable to open the app.
        NotificationHelper.showNotification(app, "Title", "One");
        NotificationHelper.showNotification(app, "Title", "Two");
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        posted.get(0).contentIntent.send();
        posted.get(1).contentIntent.send();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Title and body are fixed so messageDialog can recognise the dialog. additionalData is set
     * only when a url is given, so a null url leaves it untouched.
     */
    private static OSNotificationPayload payload(String url) throws Exception {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = "Title";
        payload.body = "Message";
        if (url != null) payload.additionalData = new JSONObject().put("url", url);
        return payload;
    }

    /** The shown dialog carrying the payload's message, or null. */
    private static AlertDialog messageDialog() {
        // A latest dialog that is null or not an AppCompat AlertDialog gives null. Otherwise the
        // message must equal the fixed body exactly.
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null && "Message".contentEquals(message.getText()) ? dialog : null;
    }
}
