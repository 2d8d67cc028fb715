/*
 * A WebView that turns short, nearly still touches into clicks and shows its own copy, play and
 * share menu on a supplied toolbar. Each menu choice stores the action mode, then loads a
 * javascript: URL carrying a random id to ask the page for its selected text. The page answers
 * through JsBridge, which looks up the callback by id, posts it to the handler, ends the action
 * mode and drops the entry. Call setToolBar before any selection, and setOnClickPlayFromPosition
 * before play is chosen.
 */
package ru.brarevel.library.widgets;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.Tracker;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.eyescream.matthew.R;

public class BrareVelWebView extends WebView {

    private float downX, downY;
    private long downTime;
    /**
     * Largest movement in pixels on each axis that still counts as a tap; a move of exactly 5
     * passes.
     */
    private int tolerance = 5;

    /**
     * Action mode of the current selection menu; it is finished after a page reply is handled and
     * cleared when the mode is destroyed.
     */
    private ActionMode actionMode;
    private PlayerListener playFromPositionListener;
    private Toolbar toolbar;

    private ClipboardManager clipboardManager;
    /**
     * Keyed by a random id so a reply from the page finds its own callback; entries are removed
     * when the page answers. Synchronized, since the page answers on the bridge thread.
     */
    private Map<BigInteger, PlayerListener> pendingCallbacks = Collections.synchronizedMap(new HashMap<BigInteger, PlayerListener>());
    /**
     * Created with the view, so it posts to the Looper of the thread that built it; JsBridge uses
     * it to leave the bridge thread.
     */
    private Handler handler = new Handler();


    public BrareVelWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        // Exposes JsBridge to the page as window.CustomWebView, the name that requestSelection's
        // script calls back into.
        addJavascriptInterface(new JsBridge(), "CustomWebView");

        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    // Asks the page for its selected text; the callback is invoked from JsBridge with the result
    private void requestSelection(PlayerListener onReadyCallback) {
        // Draws a non-negative id below 2^32, sent as a decimal string and parsed back by
        // JsBridge; if two pending ids collide, the later put replaces the earlier callback.
        BigInteger identifier = new BigInteger(32, new Random(System.currentTimeMillis()));
        pendingCallbacks.put(identifier, onReadyCallback);
        // Passes the id and the result of the page's getSelectionText() to onGetSelection; because
        // the reply is posted, the callback never runs inside this method.
        loadUrl("javascript:window.CustomWebView.onGetSelection(\"" + identifier.toString() + "\",getSelectionText());");

        // The cast throws unless the context is a BillingActivity; this event is sent for every
        // request, whichever menu item started it.
        Tracker t = (((BillingActivity) getContext()).getAnalyticsTracker());
        ButtonPressedEvent event = new ButtonPressedEvent();
        event.setAction("PLAYER.PLAY_FROM_SELECTION");
        t.send(event.build());
    }

    /**
     * For example, a touch down at (10,10) and up at (15,12) gives deltas of 5 and 2, neither
     * above 5, so it counts as a tap.
     */
    private boolean isTap(float downX, float upX, float downY, float upY) {
        float deltaX = Math.abs(downX - upX);
        float deltaY = Math.abs(downY - upY);
        if (deltaX > tolerance || deltaY > tolerance)
            return false;
        return true;
    }

    public void copySelection(ActionMode mode) {
        actionMode = mode;
        this.requestSelection(new PlayerListener() {
            @Override
            public void onEvent(Object eventData) {
                ClipData clip = ClipData.newPlainText("CustomWebView", eventData.toString());
                clipboardManager.setPrimaryClip(clip);
                Toast
                    .makeText(getContext(), R.string.message_success_copy_to_clipboard, Toast.LENGTH_SHORT)
                    .show();
            }
        });
    }

    public void playFromSelection(ActionMode mode) {
        actionMode = mode;
        // If no listener was set, the reply finds no callback, so nothing plays and the reply does
        // not finish the action mode.
        this.requestSelection(playFromPositionListener);
    }

    public void shareSelection(ActionMode mode) {
        actionMode = mode;
        this.requestSelection(new PlayerListener() {
            @Override
            public void onEvent(Object eventData) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the selection in double quotes, then a blank line, then the
                // store page for this app's package name.
                String appLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                sendIntent.putExtra(Intent.EXTRA_TEXT, "\"" + eventData.toString() + "\"\n\n" + appLink);
                sendIntent.setType("text/plain");
                getContext().startActivity(Intent.createChooser(sendIntent, getContext().getResources().getText(R.string.message_share_to)));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                float upX = event.getX();
                float upY = event.getY();
                // Clicks only when the finger moved within tolerance and stayed down at most 300
                // ms; for example, 250 ms gives 0.25, which passes.
                if (isTap(downX, upX, downY, upY) && (System.currentTimeMillis() - downTime) / 1000.0f <= 0.3) {
                    performClick();
                }
                break;
        }
        // WebView still handles every event, and its result is what gets returned.
        return super.onTouchEvent(event);
    }

    public void setOnClickPlayFromPosition(PlayerListener value) {
        playFromPositionListener = value;
    }

    public void setToolBar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    private class JsBridge {

        /**
         * Page script calls this on a WebView background thread, not the UI thread, so the
         * callback is posted to the handler.
         */
        @JavascriptInterface
        public void onGetSelection(String identifierStr, final String selectionText) {
            BigInteger identifier = new BigInteger(identifierStr);
            final PlayerListener callback = pendingCallbacks.get(identifier);
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEvent(selectionText);
                        // actionMode is read when the runnable runs, so it finishes whichever mode
                        // is current at that point, or none if the mode was already destroyed.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
            }
            // The entry is removed whether or not a callback was found, so each id is answered at
            // most once.
            pendingCallbacks.remove(identifier);
        }

    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Without a toolbar the request is refused by returning null.
        if (toolbar == null) {
            return null;
        }
        // The caller's callback is ignored, and the toolbar's mode uses ActionModeCallback with
        // this view's own menu.
        ActionMode.Callback toolbarCallback = new ActionModeCallback();
        return toolbar.startActionMode(toolbarCallback);
    }

    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

            actionMode = mode;

            if (item.getItemId() == R.id.menu_copy) {
                copySelection(actionMode);
            }
            if (item.getItemId() == R.id.menu_play_from_position) {
                playFromSelection(actionMode);
            }
            if (item.getItemId() == R.id.menu_share_prayer) {
                shareSelection(actionMode);
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            final MenuInflater menuInflater = mode.getMenuInflater();
            // Fills the mode with prayer_menu and forces every item onto the bar instead of an
            // overflow menu.
            menuInflater.inflate(R.menu.prayer_menu, menu);

            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared so that a page reply arriving after the mode closes does not finish it
            // again.
            actionMode = null;
            clearFocus();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }

}
