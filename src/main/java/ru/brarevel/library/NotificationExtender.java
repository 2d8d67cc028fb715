/*
 * Push-notification extender service for OneSignal that displays each received notification
 * itself. It uses the app's launcher icon, scaled to 256x256, as the large icon. Returning true
 * tells the library the notification has been handled, so it is not shown a second time.
 */
package ru.brarevel.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import ru.eyescream.matthew.R;

public class NotificationExtender extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notificationReceivedResult) {

        OverrideSettings overrideSettings = new OverrideSettings();
        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // крупная иконка уведомления - иконка приложения 256x256
                try {
                    Bitmap icon = BitmapFactory.decodeResource(NotificationExtender.this.getResources(), R.mipmap.ic_launcher);
                    // The last argument turns off filtering, so scaling uses nearest-neighbour
                    // sampling.
                    builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 256, 256, false));

                    return builder;
                }
                catch (Exception ex) {
                    // If decoding or scaling fails, the builder is returned unchanged and the
                    // notification appears without a large icon.
                    return builder;
                }
            }
        };

        Log.d("OneSignalExample", "Notification displayed with id: " + displayNotification(overrideSettings).androidNotificationId);

        return true;
    }
}
