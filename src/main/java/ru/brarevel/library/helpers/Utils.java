/*
 * Static Android helpers convert display units, query free storage on internal or removable
 * volumes, and format durations, file sizes and prices as display strings. They also pick which
 * installed variant of a library package to use, put a count badge onto a layered icon, open a
 * store listing and copy files. The methods keep no shared state; storage queries go through
 * getExternalSdCardDir, and package resolution goes through isPackageInstalled.
 */
package ru.brarevel.library.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.drawables.BadgeDrawable;
import ru.brarevel.library.helpers.q.StreamUtils;
import ru.eyescream.matthew.R;

public class Utils {
    public static int dpToPx(float dp, Context ctx) {
        // The scale is densityDpi over the 160 dpi baseline, so at 480 dpi 10 dp becomes 30 px;
        // the int cast truncates fractions.
        float scale = ctx.getResources().getDisplayMetrics().densityDpi / 160f;
        return (int) (dp * scale);
    }

    /**
     * Returns free bytes for the chosen volume, or 0 when no removable card is found or StatFs
     * rejects the path.
     */
    public static long getAvailableStorageSize(Context ctx, StorageType type) {
        long availableStorage = 0;
        StatFs statFs = null;

        try {
            switch (type) {
                case stInternal:
                    statFs = new StatFs(Environment.getDataDirectory().getPath());
                    break;
                case stSD:
                    File sdCardDir = Utils.getExternalSdCardDir(ctx);
                    if (sdCardDir != null) {
                        statFs = new StatFs(sdCardDir.getAbsolutePath());
                    } else return 0;
                    break;
            }
        } catch (NullPointerException | IllegalArgumentException ignored) {
            // A null type makes the switch itself throw NullPointerException, so it also ends up
            // here with 0.
            return availableStorage;
        }
        // The cast to long comes before the multiply so that large volumes do not overflow int
        // arithmetic.
        availableStorage = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        return availableStorage;
    }

    /**
     * Returns the app's files directory on a removable volume, or null if there is none or
     * external storage is not mounted.
     */
    public static File getExternalSdCardDir(Context ctx) {
        File[] list = ContextCompat.getExternalFilesDirs(ctx, null);

        if (list == null) return null;

        File result = null;
        for (int i = 0; i < list.length; i++) {
            // Paths containing "emulated" belong to built-in shared storage; if several entries
            // remain, the last one in the list wins.
            if (list[i] != null && list[i].getPath().indexOf("emulated") == -1) {
                result = list[i];
            }
        }
        if ((result == null) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;
        return result;
    }

    /**
     * Splits a count of seconds into minutes and seconds, so 125 gives "02:05"; minutes are not
     * capped, so 3700 gives "61:40".
     */
    public static String formatDuration(int duration) {
        int seconds = duration % 60;
        int minutes = duration / 60;
        return String.format("%1$02d:%2$02d", minutes, seconds);
    }

    /**
     * Sizes below 1 GiB (1073741824 bytes) print as whole MiB, truncated. Larger sizes print as
     * GiB with two decimals, so 1610612736 gives "1.50 GB".
     */
    public static String formatFileSize(long size) {
        if (size / 0x40000000 < 1) {
            return String.format("%d MB", size / 0x100000);
        } else {
            DecimalFormat df = new DecimalFormat("0.00 GB");
            return df.format((double) size / 0x40000000);
        }
    }

    /**
     * Returns the installed package name, or null when neither the free nor the paid variant is
     * installed.
     */
    public static String resolveInstalledPackage(Context context, Library library) {
        String packageName = library.getPackageName();
        boolean isFree = library.getIsFree();
        boolean isFound = true;

        // The variant matching the library's free flag is checked first, and the other variant is
        // the fallback.
        if (isFree) {
            if (Utils.isPackageInstalled(context, library.getFreePackageName())) {
                packageName = library.getFreePackageName();
            } else if (Utils.isPackageInstalled(context, library.getPaidPackageName())) {
                packageName = library.getPaidPackageName();
            } else isFound = false;
        } else {
            if (Utils.isPackageInstalled(context, library.getPaidPackageName())) {
                packageName = library.getPaidPackageName();
            } else if (Utils.isPackageInstalled(context, library.getFreePackageName())) {
                packageName = library.getFreePackageName();
            } else isFound = false;
        }

        return isFound ? packageName : null;
    }

    public static String formatPrice(PrayerGroup group, String currencySuffix) {
        String price = group.getPrice();
        // Only RUB groups get their price rebuilt from the micros amount; every other group returns
        // its price unchanged.
        if (group.getPriceCurrencyCode().equals("RUB")) {
            // The micros amount packs the price as whole units times 1,000,000 plus the fraction,
            // e.g. 149500000 gives 149 and 500000, printed as "149.500000" because the fraction
            // has no zero padding or trimming.
            int beforeDelimiter = group.getPriceAmountMicros().intValue() / 1000000;
            int afterDelimiter = group.getPriceAmountMicros().intValue() % 1000000;

            price = (afterDelimiter == 0) ?
                    String.format("%d " + currencySuffix, beforeDelimiter) :
                    String.format("%1$d.%2$d " + currencySuffix, beforeDelimiter, afterDelimiter);
        }
        return price;
    }

    public static void setBadgeCount(Context context, LayerDrawable icon, BadgeDrawable.BadgeColor color, int count) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge = null;
        // An existing badge layer is reused with its own colour, so the color argument only
        // applies when a new badge is created.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context, color);
        }

        badge.setCount(count);
        // mutate keeps the layer change from spreading to other drawables that share this icon's
        // constant state.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    public static void configureToolbar(Resources res, Toolbar toolbar) {
    }

    /**
     * The market: scheme is tried first; if no activity can handle it, the web store page is
     * opened instead.
     */
    public static void openStoreListing(final Context context, final String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public enum  StorageType {stInternal, stSD}

    public static void copyFile(String inputPath, String outputPath) throws IOException {
        File resultFile = new File(outputPath);
        // Missing parent directories are created first so that FileOutputStream can create the
        // target file.
        if (!resultFile.getParentFile().exists()) resultFile.getParentFile().mkdirs();

        // try-with-resources closes both streams even when the copy throws.
        try (InputStream in = new FileInputStream(inputPath);
             OutputStream out = new FileOutputStream(outputPath)) {
            StreamUtils.copyStream(in, out);
            out.flush();
        }
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            // The lookup succeeds only for installed packages; NameNotFoundException turns it into
            // false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
