/*
 * Draws a count badge: a backing image picked from one of two sets of three by the color given to
 * the constructor, with the count centered on it in black text. setCount stores the text and
 * whether there is anything to show, then asks for a redraw. draw reads those fields and picks the
 * image by text length. The image sits up and to the right of the drawable's own bounds, so it can
 * spill outside them.
 */
package ru.brarevel.library.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.eyescream.matthew.R;

public class BadgeDrawable extends Drawable{

    public enum BadgeColor {
        bcRed, bcYellow
    }

    /**
     * Index 0, 1 and 2 hold the images for counts of one, two and three characters; "99+" counts
     * as three.
     */
    private Drawable[] icons;
    private Paint paint;
    private Rect textBounds = new Rect();
    private float textSize;
    private String text = "";
    /**
     * Stays false until setCount gets a positive value, so a new badge draws nothing.
     */
    private boolean hasCount = false;
    private Context ctx;

    public BadgeDrawable(Context context, BadgeColor color) {
        ctx = context;
        // Text
        textSize = ctx.getResources().getDimension(R.dimen.badge_text_size);
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "roboto_regular.ttf"));
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        // Center alignment makes the x passed to drawText the middle of the text, which draw sets
        // to the middle of the image.
        paint.setTextAlign(Paint.Align.CENTER);
        // Icons stretching
        icons = new BitmapDrawable[3];
        // Any color other than bcYellow, including bcRed, takes the second image set.
        if (color.equals(BadgeColor.bcYellow)) {
            icons[0] = ctx.getResources().getDrawable(R.mipmap.ic_21);
            icons[1] = ctx.getResources().getDrawable(R.mipmap.ic_22);
            icons[2] = ctx.getResources().getDrawable(R.mipmap.ic_23);
        } else {
            icons[0] = ctx.getResources().getDrawable(R.mipmap.ic_24);
            icons[1] = ctx.getResources().getDrawable(R.mipmap.ic_25);
            icons[2] = ctx.getResources().getDrawable(R.mipmap.ic_26);
        }
    }

    // dpToPx function
    public int dpToPx(float dp) {
        // Scales by densityDpi / 160 and truncates toward zero, so 9 dp at 420 dpi gives 9 * 2.625
        // = 23.625, returned as 23 px.
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        return (int) (dp * (displayMetrics.densityDpi / 160f));
    }

    /**
     * Places the chosen image with its top 5 dp above the bounds and its right edge past the
     * bounds' right edge, sizes it to its intrinsic width and height, then draws the text over it.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        // A count of zero or less leaves the canvas untouched.
        if (!hasCount) {
            return;
        }
        Rect bounds = getBounds();
        int left;
        int right;
        int top = bounds.top - dpToPx(5);
        int bottom;
        // The badge is anchored to the right edge; longer counts use wider icons
        if (text.length() == 1) {
            // The overshoot past the right edge depends on the image: 9 dp for one digit, 15 dp
            // for two and 14 dp for "99+".
            right = bounds.right + dpToPx(9);
            left = right - icons[0].getIntrinsicWidth();
            bottom = top + icons[0].getIntrinsicHeight();
            icons[0].setBounds(left, top, right, bottom);
            icons[0].draw(canvas);
        } else if (text.length() == 2){
            right = bounds.right + dpToPx(15);
            left = right - icons[1].getIntrinsicWidth();
            bottom = top + icons[1].getIntrinsicHeight();
            icons[1].setBounds(left, top, right, bottom);
            icons[1].draw(canvas);
        } else {
            right = bounds.right + dpToPx(14);
            left = right - icons[2].getIntrinsicWidth();
            bottom = top + icons[2].getIntrinsicHeight();
            icons[2].setBounds(left, top, right, bottom);
            icons[2].draw(canvas);
        }
        // Horizontal middle of the image; for left 100 and right 140 the text is centered at x =
        // 120.
        float textX = left + (right - left) / 2f;
        // Starts from the vertical middle of the image, one pixel higher; an image from top 0 to
        // bottom 40 gives 19.
        float textY = top + (bottom - top) / 2f - 1;
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // drawText takes a baseline, so it is moved down by the text height / 2.5; text bounds 20
        // px tall add 8, giving 27 for the example above.
        textY += (textBounds.bottom-textBounds.top)/2.5f;
        // Draw text
        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Reports the pixel format as unknown rather than opaque or translucent.
        return PixelFormat.UNKNOWN;
    }

    /**
     * Sets the number to show and asks the attached callback to redraw.
     */
    public void setCount(int count) {
        // Values over 99 collapse to "99+", so 100 and 5000 both pick the widest image.
        text = count > 99 ? "99+" : Integer.toString(count);
        // Zero and negatives hide the badge; -3 still becomes the text "-3", but draw returns
        // early.
        hasCount = count > 0;
        invalidateSelf();
    }
}
