/*
 * Decides what to open when a push notification is tapped. The handler reads a "url" field from
 * the notification's additional data. It first tries parseInAppUrl, which turns a site link whose
 * path is inapp followed by a known name into an internal link, and otherwise uses the raw URL.
 * When a URI results, MainActivity opens with it as data. Failing that, a non-empty launch URL
 * opens with ACTION_VIEW, and otherwise MainActivity opens with only the title and body as extras.
 */
package ru.brarevel.library.notification;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenResult;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brarevel.library.MainActivity;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    /**
     * Every startActivity call uses this application context, which is why each intent carries
     * FLAG_ACTIVITY_NEW_TASK: Android requires it when starting an activity from outside an
     * activity.
     */
    private Application application;

    public NotificationOpenedHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        Uri url = null;

        //noinspection EmptyCatchBlock
        try {
            // A missing "url" key, or any other exception in this block, is swallowed and leaves
            // url null, which sends control to the launch-URL or plain branches.
            String notificationUrl = result.notification.payload.additionalData.getString("url");
            url = parseInAppUrl(notificationUrl);
            if (url == null) {
                // Uri.parse gives a non-null Uri for any non-null string, so once "url" is present
                // the first branch below is taken even for links that are not in-app.
                url = Uri.parse(notificationUrl);
            }
        } catch (Exception ignore) {}

        if (url != null) {                      // handle internal link
            Intent intent = new Intent(application.getApplicationContext(), MainActivity.class);
            // SINGLE_TOP lets a MainActivity already at the top of the task receive this intent
            // instead of a new instance being created.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            intent.setData(url);
            intent.putExtra("TITLE", result.notification.payload.title);	// notification title
            intent.putExtra("MESSAGE", result.notification.payload.body);  // notification body
            application.startActivity(intent);

        } else if (result.notification.payload.launchURL != null && !result.notification.payload.launchURL.isEmpty()) {   // handle external link
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.notification.payload.launchURL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);

        } else {                        // handle general notification
            Intent intent = new Intent(application.getApplicationContext(), MainActivity.class);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );
            intent.putExtra("TITLE", result.notification.payload.title);	// notification title
            intent.putExtra("MESSAGE", result.notification.payload.body);  // notification body
            application.startActivity(intent);
        }
    }

    private Uri parseInAppUrl(String notificationUrl) {
        // Only these three names, compared case-insensitively, become in-app links; any other name
        // returns null.
        List<String> inAppLinks = new ArrayList<>();
        inAppLinks.add("vk");
        inAppLinks.add("facebook");
        inAppLinks.add("elitsy");

        String url = null;

        try {
            URL u = new URL(notificationUrl);
            String host = u.getHost();
            // Any other host skips the parsing and returns null, so the caller falls back to the
            // raw URL.
            if (host.equals("www.app-site.example") || host.equals("app-site.example")) {
                String path = u.getPath();
                // For the path "/inapp/VK", split gives "", "inapp", "VK". The loop removes empty
                // segments and steps i back so the element shifted into the freed slot is still
                // checked, leaving "inapp", "VK".
                List<String> tmp = new ArrayList<>(Arrays.asList(path.split("/")));
                for (int i = 0; i < tmp.size(); i++) {
                    if (tmp.get(i).isEmpty()) {
                        tmp.remove(i);
                        i--;
                    }
                }
                if (tmp.size() > 1) {
                    // The "inapp" segment must match in exact case, while the second segment is
                    // lowercased before it is compared.
                    if (tmp.get(0).equals("inapp")) {
                        String inAppLink = tmp.get(1).toLowerCase();
                        boolean isHave = false;
                        for (int i = 0; i < inAppLinks.size(); i++) {
                            if (inAppLinks.get(i).toLowerCase().equals(inAppLink)) {
                                isHave = true;
                                break;
                            }
                        }
                        if (isHave) {
                            // Continuing the example with the query "id=5", the result is the site
                            // root with the query type=vk&id=5; the original query is appended
                            // unchanged.
                            url = "https://app-site.example/?type=" + inAppLink;
                            if (u.getQuery() != null && !u.getQuery().isEmpty()) {
                                url += "&" + u.getQuery();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A null or malformed URL ends up here, and the method then returns null.
            Log.e("NotificationOpened", "Parse link error");
        }

        return url != null ? Uri.parse(url) : null;
    }
}
