/*
 * Shows a web page in a WebView with a loading bar, and offers a menu item that shares the current
 * page's address with a partner query parameter. From onActivityCreated it keeps a weak reference
 * to the host's toolbar, if the host is a ToolbarHost. After each page load the toolbar gets a
 * back arrow that steps the WebView back, or the host hides the icon when there is no history.
 * setHasOptionsMenu in onCreate makes the share menu appear.
 */
package ru.brarevel.library.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ru.brarevel.library.ToolbarHost;
import ru.eyescream.matthew.R;

public class TrebsFragment extends Fragment {
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Held weakly so this fragment does not keep the activity's toolbar in memory; it is null when
     * the host is not a ToolbarHost.
     */
    private WeakReference<Toolbar> toolbarRef;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View trebsView = inflater.inflate(R.layout.trebs_online, container, false);
        progressBar = (ProgressBar) trebsView.findViewById(R.id.loader);
        webView = (WebView) trebsView.findViewById(R.id.web_view);
        // The bar is shown when a page starts, follows load progress, and is hidden when the page
        // finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // toolbarRef is set in onActivityCreated, which runs after onCreateView has
                // started the load; a null toolbar skips all icon changes.
                Toolbar toolbar = toolbarRef.get();

                if (toolbar != null){
                    // With history, the navigation icon becomes a back arrow whose click goes one
                    // page back in the WebView.
                    if (webView.canGoBack()) {
                        toolbar.setNavigationIcon(R.mipmap.back);
                        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                webView.goBack();
                            }
                        });
                    } else {
                        // Without history, the host hides the icon; getContext is null once the
                        // fragment is detached, and that case is skipped.
                        if (getContext() != null) {
                            ((ToolbarHost) getContext()).hideNavigationIcon();
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this WebView, not in another app, and reports the URL as
                // handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // JavaScript is turned on for the loaded pages.
        webView.getSettings()
               .setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            // Progress arrives as 0 to 100 and goes straight into the bar.
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });
        // The first page already carries the partner parameter that sharing checks for.
        webView.loadUrl("https://zapiski.elitsy.ru?partner=your-partner-id");
        return trebsView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.trebs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a ToolbarHost host supplies a toolbar; otherwise the reference holds null.
        Toolbar toolbar = (getContext() instanceof ToolbarHost) ? ((ToolbarHost)getContext()).getToolbar() : null;
        toolbarRef = new WeakReference<>(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shares the current page address through a text/plain chooser, first making sure it
        // carries the partner parameter.
        if (item.getItemId() == R.id.action_trebs_share) {
            if (getActivity() != null) {
                String requestedUrl = webView.getUrl();

                Uri uri = Uri.parse(requestedUrl);

                // Reads the partner value; it is null when the parameter is absent.
                String partner = uri.getQueryParameter("partner");

                // Appends the partner parameter when it is missing or holds another value; a
                // matching value leaves the address as it is.
                if (!"your-partner-id".equals(partner)) {
                    Uri updatedUri = uri.buildUpon().appendQueryParameter("partner", "your-partner-id").build();

                    requestedUrl = updatedUri.toString();
                }

                StringBuilder stringBuilder = new StringBuilder(requestedUrl);
                // Removes a slash that ends the path just before the query, as the WebView adds
                // after a bare host; other slashes of the link stay.
                if (stringBuilder.lastIndexOf("/") == stringBuilder.indexOf("?") - 1) {
                    stringBuilder.deleteCharAt(stringBuilder.lastIndexOf("/"));
                }

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                builder.setType("text/plain");
                builder.setChooserTitle("Поделиться");
                builder.setText(stringBuilder.toString());
                builder.startChooser();
            }
            // The share item is reported as handled even when no activity is attached; other items
            // return false so other handlers can take them.
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
