package ru.brarevel.library.dialogs;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import ru.eyescream.matthew.R;

/**
 * Wraps a PopupWindow anchored to a view. A content view must be set before showAt, otherwise
 * prepare throws.
 */
public class PopupBase {
    protected final View anchor;
    private final PopupWindow popupWindow;
    private View contentView;
    private Drawable background = null;

    /**
     * Create a popup.
     *
     * @param anchor the view that the popup will be displaying its content relative to.
     */
    public PopupBase(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());
        // A touch outside the popup closes it and consumes the event; every other touch goes
        // through normally.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Called before the popup is shown; does nothing by default.
     */
    protected void onPrepare() {
    }

    /**
     * Configures the popup window before it is shown. Requires a content view to be set.
     */
    private void prepare() {
        // Fails early rather than showing an empty window.
        if (contentView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }

        onPrepare();

        if (background == null) {
            // An empty drawable is set when no background was given; with a null background the
            // outside-touch setting below would not close the popup.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void dismiss(){
        popupWindow.dismiss();
    }

    /**
     * Displays the popup relative to anchor using offset values given.
     *
     * @param xOffset The popup menu's horizontal offset against the given {@code anchor}
     * @param yOffset The popup menu's vertical offset against the given {@code anchor}
     */
    public void showAt(int xOffset, int yOffset) {
        // Window settings are reapplied on every show, so changes made in onPrepare take effect.
        prepare();
        popupWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void setContentView(View view) {
        contentView = view;
        popupWindow.setContentView(view);
    }

    public void showAlignedRight() {
        // The window's width is 0 or WRAP_CONTENT before it shows, so the content is measured for
        // the offset that puts the popup's right edge on the anchor's.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAt(anchor.getWidth() - contentView.getMeasuredWidth(), 0);
    }
}
