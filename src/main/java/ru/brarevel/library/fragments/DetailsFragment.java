/*
 * Shows one prayer's text in a WebView and ties it to audio playback, search inside the text, and
 * the download and purchase panels. loadPrayer resolves the prayer's HTML URI, registers
 * statusListener with the audio status controller and loads the page. onPageFinished then injects
 * margins, font size and a script that sends the page HTML back through the JavascriptBridge
 * exposed as window.Android. The bridge parses per-word start times, which are used to highlight
 * the word under the playback position and to seek from a selection or a search hit. It also
 * receives search contexts, which fill the toolbar badge and the results panel or dialog. Audio
 * status codes decide which fragment fills the action area, and phone and tablet layouts differ in
 * menu, search UI and navigation.
 */
package ru.brarevel.library.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.brarevel.library.LibraryApplication;
import ru.brarevel.library.adapters.SearchInTextAdapter;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.PrayerRepository;
import ru.brarevel.library.dialogs.AdvancedMenu;
import ru.brarevel.library.dialogs.SearchInTextDialog;
import ru.brarevel.library.dialogs.SearchUtils;
import ru.brarevel.library.drawables.BadgeDrawable;
import ru.brarevel.library.helpers.AudioStatusController;
import ru.brarevel.library.helpers.BillingActivity;
import ru.brarevel.library.helpers.BillingFragment;
import ru.brarevel.library.helpers.IdNameListener;
import ru.brarevel.library.helpers.PlayerListener;
import ru.brarevel.library.helpers.PrayerGroup;
import ru.brarevel.library.helpers.PreferenceStore;
import ru.brarevel.library.helpers.Utils;
import ru.brarevel.library.helpers.p.ButtonPressedEvent;
import ru.brarevel.library.http.data.SearchInTextData;
import ru.brarevel.library.widgets.BrareVelWebView;
import ru.eyescream.matthew.R;

public class DetailsFragment extends BillingFragment
{

	/**
	 * When true, onGetContextsResults drops incoming results. It is cleared in onCreateView and
	 * each time search mode is entered.
	 */
	private Boolean searchCancelled;
	private boolean searchMode = false;
	private Toolbar toolbar;
	private PlayerFragment playerControlsFragment;
	private DownloadAudioFragment downloadAudioFragment;
	private DownloadAudioInQueueFragment inQueueFragment;
	private DownloadProgressFragment progressFragment;
	private AudioPurchaseFragment audioPurchaseFragment;
	private SearchInTextFragment searchPanelFragment;
	private EditText searchEditText;
	private String searchQuery;
	/**
	 * Set by toggleSearchMode while it writes a stored query back into the edit box, so the text
	 * watcher and the IME action start no new search during that restore.
	 */
	private Boolean searchInProgress;
	private DownloadPaidAudioFragment downloadPaidAudioFragment;
	private String prayerTextUri;
	private IdNameListener detailsListener;
	private SearchInTextDialog searchDialogFragment;
	private Fragment thisFragment;
	private MenuItem advancedMenuItem;
	private MenuItem sizesMenuItem;
	/**
	 * Position last tapped in the results list, passed back when the phone panel is reopened with
	 * the old results.
	 */
	private int selectedSearchIndex;
	private TextView toolbarTitle;
	private LinearLayout loadingLayout;
	/**
	 * Last parsed search contexts. onCreateView and loadPrayer reset this to an empty array, so
	 * the badge and the dialog get an array rather than null before any search.
	 */
	private SearchInTextData[] searchResults;
	private BrareVelWebView prayerWebView;
	private int prayerTextSize;
	private Long prayerId;
	/**
	 * Word start times in milliseconds by word index, filled by processHTML. loadPrayer nulls it
	 * until the new page reports its times.
	 */
	private Long[] wordTimes;
	/**
	 * Index last sent to selectWord. processHTML and loadPrayer set it to -1, so the first tracked
	 * position after a page load always triggers a highlight.
	 */
	private Integer highlightedWordIndex;
	private Timer searchTimer;
	private MenuItem searchMenuItem;
	private MenuItem clearSearchMenuItem;
	private PlayerListener backClickListener;
	private PlayerListener sizesClickListener;
	private Handler handler;
	/**
	 * True from loadSearchContexts until results arrive. While it is true, the margin and font
	 * callbacks do not reveal the page, and onGetContextsResults does it instead.
	 */
	private Boolean contextsPending;
	private Boolean fontSizeApplied;
	private LinearLayout actionsShadowLayout;
	/**
	 * Counts onChangeMargin callbacks since the last onPageFinished. showPageWhenReady waits for
	 * 4, matching the four margin scripts injected there.
	 */
	private Integer marginChangeCount;	
	/**
	 * Arguments from a loadPrayer call made while getActivity() was null. onCreateView replays
	 * them.
	 */
	private Bundle pendingArguments;
	private LinearLayout topPanel;
	private PreferenceStore settings;
	/**
	 * True once processHTML has run for the current page. onPageStarted and loadPrayer clear it.
	 * It gates word tracking and decides whether a query runs now or waits for the page.
	 */
	private Boolean pageLoaded;
	/**
	 * Read from the R.bool.isTablet resource. Some branches test this field and others test
	 * LibraryApplication.isTablet().
	 */
	private Boolean isTablet;
	
	public DetailsFragment()
	{
		super();
		// The search panel, dialog and handler are created once per instance, so the listeners
		// attached in onCreateView reach the same objects when the view is recreated.
		searchPanelFragment = new SearchInTextFragment();
		searchDialogFragment = new SearchInTextDialog();
		// A Handler made with no arguments binds to the looper of the constructing thread. The
		// bridge callbacks post their UI work through it.
		handler = new Handler();
		pageLoaded = false;
	}	
	
	/**
	 * Finds the index of the last entry in an ascending array of word start times (ms) that is at
	 * or before value. A null array gives 0. A value before the first entry gives -1, and a value
	 * at or past the last entry gives the last index. For example, {0, 500, 1200} with value
	 * 700 gives 1.
	 */
	private int findWordIndex(Long[] arr, long value)
	{		
		if (arr == null)
		{
			Log.d("DetailsFragment", "Binary search array is null");
			return 0;
		}
	    // end is exclusive, so the search covers indices start to end-1.
	    int start = 0, mid = 0, end = arr.length;
	    	    
		while (start < end)
		{
			mid = start + ((end - start)/2);	    		
			// Index 0 has no earlier entry to compare with, so the first start time alone decides
			// between 0 and -1 (value before the first word).
			if (mid == 0)
				return arr[mid] <= value ? mid : -1;
			else if (arr[mid - 1] <= value && arr[mid] > value)	    		
				return mid - 1;
			else if(arr[mid] > value) 
				end = mid;
			else 
				start = mid + 1;
		}
	
		// Reached when the loop runs out without a bracketing pair, for example a value of 1500
		// with {0, 500, 1200}, which returns the last index, 2.
		if (value >= arr[arr.length - 1])
			return arr.length - 1;
		return -1;
	}
	
	/**
	 * Returns a file URI for the prayer's HTML. A downloaded copy at files/prayers/text/<id>.html
	 * wins over the bundled asset with the same relative path. Null arguments, or a prayer found
	 * in neither place, give null.
	 */
	public static String getPrayerTextUri(Context context, Long prayerId)
	{
		if (context == null)
		{
			Log.e("DetailsFragment", "getPrayerTextUri: Context can't be nullable value");
			return null;
		}
		
		if (prayerId == null)
		{
			Log.e("DetailsFragment", "getPrayerTextUri: Prayer can't be nullable value");
			return null;
		}
		
		File file = new File (context.getFilesDir().getPath() + "/prayers/text/", prayerId + ".html");
		String prayerTextUri;
		if (file.exists())
		{
			prayerTextUri = "file://" + file.getAbsolutePath();
		}
		else
		{
			AssetManager mngr = context.getAssets();
			try
			{
				// The asset stream is opened only to prove the asset exists and is closed right
				// away. A missing asset throws IOException and gives null.
				InputStream stream = mngr.open("prayers/text/" + prayerId + ".html");
				prayerTextUri = "file:///android_asset/prayers/text/" + prayerId + ".html";
				stream.close();
			}
			catch (IOException ioe)
			{
				return null;
			}
		}		
		return prayerTextUri;
	}
		
	/**
	 * Puts the player controls into the llActions container unless they are already added, then
	 * sets the track id and, when a position is given, the time. data must be a PlaybackPosition
	 * or null, otherwise the cast throws.
	 */
	private void showPlayerActions(Object data)
	{
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		if(!playerControlsFragment.isAdded())
			fragmentTransaction.replace(R.id.llActions, playerControlsFragment);
		
		playerControlsFragment.setTrackId(prayerId);
		
		AudioStatusController.PlaybackPosition position = (AudioStatusController.PlaybackPosition) data;
		if(position != null)
			playerControlsFragment.setTrackTime(position.getPosition(), position.getDuration());
		else
			Log.d("DetailsFragment", "ERROR");
		
		fragmentTransaction.commit();
	}
	
	/**
	 * On a result tap, records the selection, then asks the page to select the hit using the
	 * escaped query, the match index and the direction from the result.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
		{
			SearchInTextAdapter adapter = (SearchInTextAdapter)parent.getAdapter();
			adapter.setSelectedPosition(position);
			selectedSearchIndex = position;
			SearchInTextData data = adapter.getItem(position);
			String javascriptQuery = String.format("javascript:selectSearchString(\"%1$s\",%2$d,%3$d);", escapeJsString(data.searchQuery), data.index, data.direction);
			
			try
			{
				// Seeks the audio to the matched word's start time, converting ms to seconds,
				// unless the status code is 9. An index past the end of wordTimes is swallowed by
				// the catch, so only the seek is skipped.
				if (getAudioStatusController().getStatus(prayerId).getCode() != 9)
					getAudioStatusController().seek(prayerId, wordTimes[data.index]/1000f);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{				
			}
			
			prayerWebView.loadUrl(javascriptQuery);			
			// searchMenuItem is set only in the phone menu, so a phone leaves search mode while a
			// tablet dismisses the dialog.
			if(searchMenuItem != null)
				toggleSearchMode();
			else
				searchDialogFragment.dismiss();
		}
		
	};
	
	/**
	 * Starts a live search on each edit once the text has at least 3 characters, unless a restore
	 * is running. For example, "ab" does nothing and "abc" searches.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher()
	{
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{			
			String query = s.toString();
			// searchInProgress is unboxed here, so it must be non-null. onCreateView sets it to
			// false before any view can edit the text.
			if (query.length() > 2 && !searchInProgress)
				loadSearchContexts(query, false);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{	
			
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			
		}
	};
	
	private View.OnClickListener navigationClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Does nothing if no back listener was set. The fragment itself is passed so the host
			// can tell which details screen sent the event.
			if (backClickListener != null)
				backClickListener.onEvent(thisFragment);
		}
	};
	
	public AudioStatusController.StatusListener statusListener = new AudioStatusController.StatusListener()
	{
		
		@Override
		public void onStatusChanged(AudioStatusController.StatusInfo data)
		{
			// On a phone, status updates are ignored while the search panel is attached. Leaving
			// search mode redraws the action area from the current status.
			if (!isTablet && searchPanelFragment.isAdded())
				return;
			handlePlayerState(data, true);			
			// status codes as reported by AudioStatusController
			switch (data.getCode())
			{
				case 7:
				case 8:
				{
					AudioStatusController.DownloadProgress download = (AudioStatusController.DownloadProgress) data.getData();
					
					// Percentage of the download. For example, 300 loaded of 1200 total gives
					// round(100/1200*300) = 25.
					int progress = Math.round(100f / download.getTotal() * download.getLoaded());
					
					progressFragment.updateProgress(progress, 100);
				}
				break;
				case 11:
				{
					if (playerControlsFragment.isAdded())
						playerControlsFragment.showPauseButton();
					// Word tracking runs only after processHTML has parsed the current page's
					// times, and only when the "trackPrayerText" setting is on (default true).
					if (pageLoaded && settings.getBoolean("trackPrayerText", true))
					{
						AudioStatusController.PlaybackPosition position = (AudioStatusController.PlaybackPosition) data.getData();
						
						playerControlsFragment.setTrackTime(position.getPosition(), position.getDuration());
						
						// Converts the position from seconds to ms. For example, 0.7 s gives 700,
						// which maps to word 1 with times {0, 500, 1200}.
						int newHighlightedWordIndex = findWordIndex(wordTimes, (long)(position.getPosition() * 1000.0));
						// Sends the script only when the word changes and lies within the text, so
						// ticks inside the same word cause no page calls. highlightedWordIndex is
						// non-null here because processHTML sets it before pageLoaded.
						if (newHighlightedWordIndex != highlightedWordIndex && newHighlightedWordIndex > -1)
						{
							String javascriptQuery = "javascript:window.Android.playHighlightUpdate(selectWord(" + newHighlightedWordIndex + ",false))";
							prayerWebView.loadUrl(javascriptQuery);
							highlightedWordIndex = newHighlightedWordIndex;
						}
					}
				}
				break;
				case 12:				
					playerControlsFragment.showPlayButton();
				break;
			}
		}
	};
	
	public void copySelection(ActionMode mode)
	{	
		prayerWebView.copySelection(mode);			
	}
		
	/**
	 * Builds a fresh badge drawable on each call and puts it on the search item. loadPrayer passes
	 * 0, and the search callback passes the result count.
	 */
	private void setSearchBadge(int count)
	{	
		MenuItem itemMenu = toolbar.getMenu().findItem(R.id.menu_search_in_prayer);		
		LayerDrawable ld = (LayerDrawable)getResources().getDrawable(R.drawable.ic_search_badge);		
		Utils.setBadgeCount(getActivity(), ld, BadgeDrawable.BadgeColor.bcYellow, count);
		itemMenu.setIcon(ld);	
		toolbar.invalidate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.details, container, false);
		// These per-view flags are reset because the view, and the page loaded into it, start over
		// on each onCreateView.
		pageLoaded = false;
		searchCancelled = false;
		searchInProgress = false;
		thisFragment = this;
		settings = new PreferenceStore(getActivity());
		isTablet = getResources().getBoolean(R.bool.isTablet);
		
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbarTitle = (TextView)view.findViewById(R.id.tvToolbarTitle);
		int menuLayout;
		// The menu variant depends on LibraryApplication.isTablet(). Later branches on it expect the
		// matching item set. searchMenuItem and advancedMenuItem stay null in the tablet case.
		if(LibraryApplication.isTablet())
			menuLayout =  R.menu.details_tablet_menu;
		else
			menuLayout =  R.menu.details_menu;
		topPanel = (LinearLayout)view.findViewById(R.id.topPanel);
		searchResults = new SearchInTextData[0];
		toolbar.inflateMenu(menuLayout);		
		// Only the advanced item and the tablet search item return true. Every other item falls
		// through to return false.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (item.getItemId() == R.id.menu_advanced)
				{					
					SearchUtils.setValue(false);														
					if (!isTablet)
						SearchUtils.setDismissListener(null);
						
					// A new AdvancedMenu is built on each tap and anchored to the toolbar. Its
					// text-size callback reapplies the saved size to the page.
					AdvancedMenu advancedMenu = new AdvancedMenu(getActivity(), toolbar, getFragmentManager());					
					
					advancedMenu.setTextSizeListener(new PlayerListener()
					{						
						@Override
						public void onEvent(Object e)
						{
							applyTextSize();
						}
					});
					
					advancedMenu.setActionListener(new AdvancedMenu.OnMenuItemSelectedListener()
					{
						
						@Override
						public void performAction(int action)
						{
						}
					});

					advancedMenu.showAlignedRight();
					return true;
				}
				
				if (item.getItemId() == R.id.menu_sizes)
				{
					// sizesClickListener must be set through setSizesListener before the sizes
					// item is tapped, because it is called without a null check.
					sizesClickListener.onEvent(null);
				}
				
				if (item.getItemId() == R.id.menu_search_in_prayer)
				{					
					// In the tablet layout, search opens as a dialog seeded with the current results
					// and selection. Otherwise the toolbar switches into search mode.
					if (LibraryApplication.isTablet())
					{
						searchDialogFragment.setResults(getActivity(), searchResults, selectedSearchIndex);
						searchDialogFragment.show(getFragmentManager(), "SearchInTextDialog");
						return true;
					}
					else
					{
						toggleSearchMode();
					}
				}								
				
				if (item.getItemId() == R.id.menu_clear_search)
				{					
					// searchEditText is assigned only when search mode is first entered, and the
					// clear item is shown only in search mode.
					clearSearchText();
				}
				
				return false;
			}
		});
		
		// The items are looked up after inflation. Items absent from the inflated menu come back
		// null, which is why later uses check them.
		sizesMenuItem = toolbar.getMenu().findItem(R.id.menu_sizes);
		clearSearchMenuItem = toolbar.getMenu().findItem(R.id.menu_clear_search);
				
		if (!LibraryApplication.isTablet())
		{
			searchMenuItem = toolbar.getMenu().findItem(R.id.menu_search_in_prayer);
			advancedMenuItem = toolbar.getMenu().findItem(R.id.menu_advanced);
		}
		
		// Only layouts without the tablet resource flag get the back arrow, which forwards to
		// backClickListener.
		if (!isTablet)
		{
			toolbar.setNavigationIcon(R.mipmap.ic_04);
			toolbar.setNavigationOnClickListener(navigationClickListener);
		}
		
		loadingLayout = (LinearLayout)view.findViewById(R.id.llLoading);		
		prayerWebView = (BrareVelWebView) view.findViewById(R.id.wvPrayerText);		
		prayerWebView.setToolBar(toolbar);
		prayerWebView.setBackgroundColor(Color.TRANSPARENT);
		prayerWebView.setBackgroundResource(R.drawable.bg_prayer);
		// Hardware layer on KitKat (API 19) and above, software layer below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)		 	
		  prayerWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		else 
		  prayerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		prayerWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		prayerWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every window.Android.* call in the injected scripts below lands in a JavascriptBridge
		// method.
		prayerWebView.addJavascriptInterface(new JavascriptBridge(), "Android");
		
		prayerWebView.setWebViewClient(new WebViewClient()
		{
			// Resets the reveal counters, then injects four margin scripts and one font-size
			// script, each reporting back through the bridge. The page is shown only when all five
			// have reported.
			public void onPageFinished(WebView view, String url)
			{
				// The page can finish after the fragment is detached. In that case nothing is
				// injected.
				if(!isAdded())
					return;
				marginChangeCount = 0;
				fontSizeApplied = false;
				int marginTopPx = 72;
				String javascriptQuery = "javascript:window.Android.onChangeMargin(document.body.style.marginTop=\"" + marginTopPx + "px" + "\")";
				prayerWebView.loadUrl(javascriptQuery);
				
				int marginLessPx = 19;
				javascriptQuery = "javascript:window.Android.onChangeMargin(document.body.style.marginLeft=\"" + marginLessPx + "px" + "\")";
				prayerWebView.loadUrl(javascriptQuery);
				javascriptQuery = "javascript:window.Android.onChangeMargin(document.body.style.marginRight=\"" + marginLessPx + "px" + "\")";
				prayerWebView.loadUrl(javascriptQuery);
				
				int marginBottomPx = 90;
				javascriptQuery = "javascript:window.Android.onChangeMargin(document.body.style.marginBottom=\"" + marginBottomPx + "px" + "\")";
				
				prayerWebView.loadUrl(javascriptQuery);
				// Sends the whole document back so processHTML can pull out the Array(...) list of
				// word times.
				javascriptQuery = "javascript:window.Android.processHTML('<head>'+" +
							"document.getElementsByTagName('html')[0].innerHTML+'</head>');";
				prayerWebView.loadUrl(javascriptQuery);
				applyTextSize();
			}			
			
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Clears pageLoaded so word tracking and queued searches wait for the new page's
				// times.
				pageLoaded = false;
			}
		});
		
		// A tap toggles the chrome. When the actions bar is visible, it slides down and the top
		// panel slides up, and each is hidden when its animation ends. Otherwise both slide back
		// in and become visible.
		prayerWebView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Animation anim;
				if (actionsShadowLayout.getVisibility() == View.VISIBLE)
				{
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_down);
					anim.setAnimationListener(new Animation.AnimationListener()
					{					
						@Override
						public void onAnimationStart(Animation animation){}					
						@Override
						public void onAnimationRepeat(Animation animation){}					
						@Override
						public void onAnimationEnd(Animation animation)
						{
							actionsShadowLayout.setVisibility(View.GONE);
						}
					});
					actionsShadowLayout.startAnimation(anim);
					
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_up);
					anim.setAnimationListener(new Animation.AnimationListener()
					{					
						@Override
						public void onAnimationStart(Animation animation){}					
						@Override
						public void onAnimationRepeat(Animation animation){}					
						@Override
						public void onAnimationEnd(Animation animation)
						{
							topPanel.setVisibility(View.GONE);
						}
					});					
				}
				else
				{
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_up);
					anim.setAnimationListener(new Animation.AnimationListener()
					{					
						@Override
						public void onAnimationStart(Animation animation){}					
						@Override
						public void onAnimationRepeat(Animation animation){}					
						@Override
						public void onAnimationEnd(Animation animation)
						{
							actionsShadowLayout.setVisibility(View.VISIBLE);
						}
					});
					actionsShadowLayout.startAnimation(anim);
					
					anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_down);
					anim.setAnimationListener(new Animation.AnimationListener()
					{					
						@Override
						public void onAnimationStart(Animation animation){}					
						@Override
						public void onAnimationRepeat(Animation animation){}					
						@Override
						public void onAnimationEnd(Animation animation)
						{
							topPanel.setVisibility(View.VISIBLE);
						}
					});
					toolbar.setAnimation(anim);
				}
				topPanel.setAnimation(anim);
			}
		});
		prayerWebView.setOnClickPlayFromPosition(new PlayerListener()
		{			
			@Override
			public void onEvent(Object e)
			{				
				// The page works out the word index of the user's selection and returns it to
				// onGetIndexFromSelection, which starts playback there.
				prayerWebView.loadUrl("javascript:window.Android.onGetIndexFromSelection(getWordIndexByUserSelection());");
			}
		});
		// When the view is recreated while a prayer is already selected, its text is reloaded into
		// the new WebView.
		if (prayerTextUri != null)
		{
			prayerWebView.loadUrl(prayerTextUri);
		}
		
		LinearLayout llActions = (LinearLayout)view.findViewById(R.id.llActions);		
		actionsShadowLayout = (LinearLayout)view.findViewById(R.id.llActionsShadow);
		
		playerControlsFragment = new PlayerFragment();
		playerControlsFragment.setPlayPauseListener(new PlayerListener()
		{			
			@Override
			public void onEvent(Object e)
			{
				// The button's tag decides the action: false pauses, and null or true plays from
				// the slider progress divided by 1000. Analytics records which one happened.
				Boolean tag = (Boolean) ((ImageButton)e).getTag();
				if (tag != null && !tag)
				{
					getAudioStatusController().pausePlayback();
					Tracker tracker = getAnalyticsTracker();
					ButtonPressedEvent event = new ButtonPressedEvent();
					event.setAction("PLAYER.PAUSE");
					event.setPrayerId(prayerId);
					tracker.send(event.build());
				}
				else
				{
					getAudioStatusController().play(prayerId, (float) playerControlsFragment.getProgress() / 1000, true);
					Tracker tracker = getAnalyticsTracker();
					ButtonPressedEvent event = new ButtonPressedEvent();
					event.setAction("PLAYER.PLAY");
					event.setPrayerId(prayerId);
					tracker.send(event.build());
				}								
			}
		});
		
		playerControlsFragment.setPrevListener(new PlayerListener()
		{			
			@Override
			public void onEvent(Object e)
			{
				Long id = getAudioStatusController().findPreviousId(prayerId);			
				// -1 means there is no previous item, and the Long is unboxed for the comparison.
				// When an item exists, it starts playing and its text is loaded. Analytics records
				// the press either way.
				if (id != -1)
				{
					getAudioStatusController().playElement(id);
					Bundle args = new Bundle();
					args.putLong("elementId", id);
					loadPrayer(args);
				}
				Tracker tracker = getAnalyticsTracker();
				ButtonPressedEvent event = new ButtonPressedEvent();
				event.setAction("PLAYER.PREV");
				event.setPrayerId(prayerId);
				tracker.send(event.build());
			}
		});
		
		playerControlsFragment.setNextListener(new PlayerListener()
		{			
			@Override
			public void onEvent(Object e)
			{
				Long id = getAudioStatusController().findNextId(prayerId);			
				if (id != -1)
				{
					getAudioStatusController().playElement(id);
					Bundle args = new Bundle();
					args.putLong("elementId", id);
					loadPrayer(args);
				}
				Tracker tracker = getAnalyticsTracker();
				ButtonPressedEvent event = new ButtonPressedEvent();
				event.setAction("PLAYER.NEXT");
				event.setPrayerId(prayerId);
				tracker.send(event.build());
			}
		});		
		
		downloadAudioFragment = new DownloadAudioFragment();
		downloadAudioFragment.setDownloadListener(new PlayerListener()
		{
			@Override
			public void onEvent(Object e)
			{
				// Wraps the current prayer in a one-element array for the activity's download
				// callback. The host activity must be a BillingActivity or the cast throws.
				Prayer prayers[] = {PrayerRepository.getPrayerForId(prayerId)};
				((BillingActivity)(getActivity())).getDownloadCallback().onPrayers(prayers);						
			}
		});
		
		downloadPaidAudioFragment = new DownloadPaidAudioFragment();
		downloadPaidAudioFragment.setDownloadListener(new PlayerListener()
		{
			@Override
			public void onEvent(Object e)
			{
				Prayer prayers[] = {PrayerRepository.getPrayerForId(prayerId)};
				((BillingActivity)(getActivity())).getDownloadCallback().onPrayers(prayers);						
			}
		});
							
		inQueueFragment = new DownloadAudioInQueueFragment();
		progressFragment = new DownloadProgressFragment();
		searchPanelFragment.setItemClickListener(itemClickListener);
		searchDialogFragment.setItemClickListener(itemClickListener);
		searchDialogFragment.setQueryListener(new SearchInTextDialog.OnQueryChangedListener()
		{			
			@Override
			public void onQueryChanged(String query)
			{
				// Queries from the dialog start a search with no length check, unlike the phone
				// text watcher.
				loadSearchContexts(query, false);
			}
		});
				
		audioPurchaseFragment = new AudioPurchaseFragment();
		audioPurchaseFragment.setClickListener(new PlayerListener()
		{
			@Override
			public void onEvent(Object e)
			{
				AudioStatusController.StatusInfo status = getAudioStatusController().getStatus(prayerId);
				// check at which level we want to buy
				if (!getActivity().getResources().getBoolean(R.bool.is_pay_only_library))
				{
					// Purchases only when the status data is a PrayerGroup. Any other data does
					// nothing.
					if (status.getData() instanceof PrayerGroup)
					{
						PrayerGroup group = (PrayerGroup)status.getData();					
						((BillingActivity)(getActivity())).purchasePrayer(group);
					}
				}
				else // pay only library
				{
					Prayer prayer = PrayerRepository.getPrayerForId(prayerId);					
					((BillingActivity)(getActivity())).purchaseProduct(prayer.getLibrary().getProductId()); 
				}
			}
		});
		// Replays, once, a loadPrayer call that arrived before the fragment had an activity. A null
		// value only resets state.
		loadPrayer(pendingArguments);
		pendingArguments = null;
		return view;
	}
	
	@Override
	public void onStart(){		
		super.onStart();		
		// Re-registers statusListener and redraws the action area on each start, pairing with the
		// removal in onStop.
		refreshPrayerState();	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Fills the host's options menu, which is separate from the menu inflated into the
		// fragment's own toolbar.
		inflater.inflate(R.menu.details_menu, menu);
	}
	
	public void setBackListener(PlayerListener listener){
		this.backClickListener = listener;
	}
	
	public void setDetailsListener(IdNameListener listener){
		this.detailsListener = listener;
	}
	
	public void playFromSelection(ActionMode mode)
	{
		prayerWebView.playFromSelection(mode);
	}
	
	public void setSizesListener(PlayerListener sizesClickListener)
	{
		this.sizesClickListener = sizesClickListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	public void shareSelection(ActionMode mode)
	{
		prayerWebView.shareSelection(mode);
	}
	
	/**
	 * Receives calls from page scripts. JavascriptInterface methods run on a WebView background
	 * thread, not the UI thread, so view work is posted through handler or prayerWebView.
	 */
	private class JavascriptBridge{	
		
		/**
		 * Reveals the text 1000 ms after the font size and all four margins have been applied,
		 * hiding the loading layout at the same time. It is called from each callback, and only
		 * the call that sees both conditions met schedules the reveal.
		 */
		private void showPageWhenReady()
		{			
			synchronized (marginChangeCount)
			{
				synchronized (fontSizeApplied)
				{
					if (fontSizeApplied && marginChangeCount.equals(4))
					{
						prayerWebView.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{								
								prayerWebView.setVisibility(View.VISIBLE);
								loadingLayout.setVisibility(View.GONE);							
							}
						}, 1000);					
					}
				}
			}			
		}
		
		@JavascriptInterface public void onChangeFontSize(String success){
			Log.d("DetailsFragment", "Change font size successfully");
			synchronized (fontSizeApplied)
			{
				fontSizeApplied = true;
			}
			// While a search is pending, the reveal waits for onGetContextsResults.
			if (!contextsPending)
				showPageWhenReady();
		}
		
		@JavascriptInterface public void onChangeMargin(String success)
		{			
			Log.d("DetailsFragment", "Change margin successfully");
			synchronized (marginChangeCount)
			{
				marginChangeCount++;
			}
			if (!contextsPending)
				showPageWhenReady();			
		}
		
		@JavascriptInterface public void processHTML(String html)
		{		
			// Reset before pageLoaded is set, so status updates that pass the pageLoaded check
			// compare against a non-null index.
			highlightedWordIndex = -1;
			// The greedy group captures everything from the first "Array(" to the last ")" on that
			// line. For example, "Array(0,500,1200)" gives {0, 500, 1200}. Each part must parse as
			// a long.
			Pattern pattern = Pattern.compile("Array\\((.*)\\)");
			Matcher matcher = pattern.matcher(html);
			String wordsWithPosition;
			if (matcher.find())
			{
				wordsWithPosition = matcher.group(1);
				String[] parts = wordsWithPosition.split(",");
				wordTimes = new Long[parts.length];
				for(int i = 0;i < parts.length;i++)
					wordTimes[i] = Long.parseLong(parts[i]);
			}
			synchronized (pageLoaded)
			{
				pageLoaded = true;
			}
			// A query stored by loadPrayer before the page was ready is run now in cache mode,
			// which selects its first hit instead of reopening the panel.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{					
					if (searchQuery != null && searchQuery.length() > 0)
						loadSearchContexts(searchQuery, true);					
				}
			});
		}
		
		@JavascriptInterface public void onGetContextsResults(String forQuery, String data, String fromCache){
			
			// fromCache is the "true" or "false" string that loadSearchContexts put into the
			// script.
			Boolean cached = fromCache.equals("true");
			synchronized (searchCancelled)
			{
				if (searchCancelled)
					return;
			}
			// Results for a query that has since been replaced are dropped.
			if (!forQuery.equals(searchQuery))
				return;
			Gson gson = new GsonBuilder().create();
			searchResults = gson.fromJson(data, SearchInTextData[].class);
			for(int i = 0;i < searchResults.length;i++)
			{
				searchResults[i].searchQuery = forQuery;
				// Case-insensitive position of the query inside its context, or -1 if absent. For
				// example, context "Our Father" with query "father" gives 4.
				searchResults[i].wordIndexInContext = searchResults[i].context.toLowerCase().indexOf(forQuery.toLowerCase());
				searchResults[i].wordLength = forQuery.length();
			}
			synchronized (contextsPending)
			{
				contextsPending = false;
			}
			// The badge, the panels and the reveal all touch views, so they run on the handler's
			// thread after the fragment is checked as still added.
			handler.post(new Runnable()
			{				
				@Override
				public void run()
				{
					if (!isAdded())
						return;
					showPageWhenReady();					
					setSearchBadge(searchResults.length);					
					// A live search cancels the delayed loading indicator and shows the list with
					// no selection (-1). A cached replay selects the first hit directly in the
					// page.
					if (!cached)
					{
						cancelSearchTimer();
						if (!LibraryApplication.isTablet())
						{
							if (searchPanelFragment.isAdded())
								searchPanelFragment.showResults(getActivity(), searchResults, -1);
						}
						else
						{
							if (searchDialogFragment.isAdded())
								searchDialogFragment.setResults(getActivity(), searchResults, -1);
						}
					}
					else if (searchResults.length > 0)
					{
						String javascriptQuery = String.format("javascript:selectSearchString(\"%1$s\",%2$d,%3$d);",
			 					escapeJsString(searchResults[0].searchQuery),
			 					searchResults[0].index,
			 					searchResults[0].direction);
						prayerWebView.loadUrl(javascriptQuery);
					}
				}
			});
		}
					
		@JavascriptInterface public void playHighlightUpdate(Integer index)
		{
		}
		
		@JavascriptInterface public void onGetIndexFromSelection(final String index)
		{
			// The index string is parsed on the bridge thread, and playback is started on the
			// handler.
			final int wordIndex = Integer.parseInt(index);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						long time = wordTimes[wordIndex];
						// Negative times are skipped. An index outside wordTimes is swallowed by
						// the catch, so nothing plays.
						if (time > -1)
						{							
							getAudioStatusController().play(prayerId, (float) time / 1000, true);
						}
					}
					catch (ArrayIndexOutOfBoundsException e)
					{
					}
				}
			});
		}
		
	}
	
	private void clearSearchText()
	{
		// The watcher is detached during the clear so that emptying the box does not start a
		// search.
		searchEditText.removeTextChangedListener(searchTextWatcher);
		searchEditText.getText().clear();
		searchEditText.addTextChangedListener(searchTextWatcher);
	}
	
	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJsString(String value)
	{
		if (value == null)
			return null;
		// Backslashes are escaped first so the backslashes added for quotes are not doubled. For
		// example, a"b\c becomes a\"b\\c.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Stores the query and marks contexts as pending, then has the page run getContexts and pass
	 * its result, the query and the cache flag to onGetContextsResults.
	 */
	private void loadSearchContexts(String query, Boolean fromCache)
	{
		searchQuery = query;
		contextsPending = true;
		// A live search opens the results panel with a delayed loading indicator. A cached replay
		// leaves the panel alone.
		if(!fromCache)
			showSearchPanel(true);
		String escapedQuery = escapeJsString(query);
		String javascriptQuery = "javascript:window.Android.onGetContextsResults(\"" + escapedQuery + "\"," +  "getContexts(\"" + escapedQuery + "\")"+ ",\""+fromCache+"\");";
		prayerWebView.loadUrl(javascriptQuery);
	}
	
	/**
	 * Stops a pending loading indicator. It is safe to call when no timer exists.
	 */
	private void cancelSearchTimer()
	{
		if (searchTimer != null)
		{
			searchTimer.cancel();
			searchTimer.purge();
			searchTimer = null;
		}
	}
	
	/**
	 * On a phone, adds the results panel to flSearch with a back-stack entry. It executes the
	 * transaction at once so the panel counts as added before any results arrive.
	 */
	private void showSearchPanel(boolean delayed)
	{
		if(!LibraryApplication.isTablet())
		{
			if(!searchPanelFragment.isAdded())
			{			
				FragmentManager fm = getFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.add(R.id.flSearch, searchPanelFragment);			
				fragmentTransaction.addToBackStack("DetailsFragment");
				fragmentTransaction.commit();
				fm.executePendingTransactions();		
			}
		}
		
		cancelSearchTimer();		
		// The loading indicator appears only if results have not arrived within 500 ms. The timer
		// thread hands the view change to the handler.
		if (delayed)
		{
			searchTimer = new Timer();
			searchTimer.schedule(new TimerTask()
			{			
				@Override
				public void run()
				{
					handler.post(new Runnable()
					{												
						@Override
						public void run()
						{
							if(!LibraryApplication.isTablet())
								searchPanelFragment.showLoading();
							else
								searchDialogFragment.showLoading();
						}
					});
				}
			}, 500);
		}
	}
	
	private void handlePlayerState(AudioStatusController.StatusInfo data, boolean animate)
	{
		// Keep-screen-on is cleared first and set again only for code 11.
		prayerWebView.setKeepScreenOn(false);
		if (data.getCode() == 9)
		{
			// INVISIBLE hides the action area but keeps its space. The return skips every panel
			// change for code 9.
			actionsShadowLayout.setVisibility(View.INVISIBLE);
			return;
		}
		else
		{
			if (actionsShadowLayout.getVisibility() == View.INVISIBLE)
				actionsShadowLayout.setVisibility(View.VISIBLE);
		}
		FragmentTransaction fragmentTransaction = null;
		BillingFragment fragment = null;
		// Codes 3, 11 and 12 show the player controls. Codes 7, 8, 1, 5, 13 and 6 choose a panel
		// that replaces llActions below, and code 14 loads the next item.
		switch(data.getCode())
		{
		case 3: 
			playerControlsFragment.showPlayButton();
			prayerWebView.loadUrl("javascript:clearWordHighlighting();");
			showPlayerActions(data.getData());
			break;
		case 11:
			playerControlsFragment.showPauseButton();
			showPlayerActions(data.getData());
			prayerWebView.setKeepScreenOn(true);
			break;
		case 12:
			playerControlsFragment.showPlayButton();
			showPlayerActions(data.getData());
			break;
		case 7:
		case 8:
			fragment = progressFragment;
			break;
		case 1:
			fragment = inQueueFragment;
		
			break;
		case 5:
			audioPurchaseFragment.showPrice((PrayerGroup) data.getData());
			fragment = audioPurchaseFragment;
			break; 
		case 13:
			fragment = downloadPaidAudioFragment;
			break;
		case 6:
			fragment = downloadAudioFragment;
			break;
		case 14:
			// Automatic advance is skipped when the "playAutoNext" setting is off (default on).
			// Otherwise the id carried in the status data, if any, is loaded.
			if (!settings.getBoolean("playAutoNext", true))
				break;
			Long id = (Long) data.getData();
			if (id != null)
			{
				Bundle args = new Bundle();
				args.putLong("elementId", id);
				loadPrayer(args);
			}

			break;
		}
		// A panel that is already added is not replaced again, so repeated updates with the same
		// code do not rebuild it.
		if (fragment != null && !fragment.isAdded())
		{
			fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.llActions, fragment);
			fragmentTransaction.commit();
		}
		
	}

	@Override
	public void onPause()
	{		
		super.onPause();
		// Stops a pending loading indicator so it cannot post into a paused fragment.
		cancelSearchTimer();
	}

	@Override
	public void onStop()
	{ 
		super.onStop();
		// The listener is re-added by refreshPrayerState in onStart.
		getAudioStatusController().removeStatusListener(prayerId, statusListener);
	}

	@Override
	public void onResume()
	{		
		super.onResume();
		// Clears the window-wide flag. Screen-on during playback is handled by the WebView's own
		// keepScreenOn in handlePlayerState.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void loadPrayer(Bundle args)
	{
		// Per-page state is cleared before anything else, even for null arguments, which is how
		// onCreateView resets state when nothing is pending.
		searchQuery = null;
		wordTimes = null;
		pageLoaded = false;
		prayerTextUri = null;
		contextsPending = false;		
		if (args == null)
			return;
		// A missing elementId gives -1, and an absent queryString gives null.
		Long id = args.getLong("elementId", -1L);
		String query = args.getString("queryString", null);		
		// On tablets the details listener hears about the selection before the activity check, so
		// it is notified even when the call is deferred.
		if (LibraryApplication.isTablet())
		{
			if (detailsListener != null)
				detailsListener.onResult(id, query);			
		}
		if (getActivity() == null)
		{
			// Deferred until onCreateView, which replays these arguments once and then clears
			// them.
			pendingArguments = args;
			return;
		}
		if (searchMode)
			toggleSearchMode();
		
		searchResults = new SearchInTextData[0];
		setSearchBadge(0);
		highlightedWordIndex = -1;
		// Unregisters from the previous prayer before switching, so status updates for it stop
		// reaching this screen.
		if (prayerId != null)
		{
			getAudioStatusController().removeStatusListener(prayerId, statusListener);			
		}
		Prayer prayer = PrayerRepository.getPrayerForId(id);
		// An id with no stored prayer stops here, after the old listener has been removed and the
		// badge cleared.
		if (prayer == null)
			return;
		prayerId = id;
		getAudioStatusController().addStatusListener(prayerId, statusListener, "DetailsFragment");
		prayerTextUri = getPrayerTextUri(getActivity(), id);
		Log.d("DetailsFragment", "Current prayer text will be loaded from " + prayerTextUri);		
		if (prayerWebView != null)
		{						
			// Hidden until showPageWhenReady has counted the font and margin callbacks for the new
			// page.
			prayerWebView.setVisibility(View.INVISIBLE);			
			prayerWebView.loadUrl(prayerTextUri);
		}
		toolbarTitle.setText(prayer.getTitle());
		loadingLayout.setVisibility(View.VISIBLE);
		if(isVisible())
			refreshPrayerState();
		// pageLoaded was cleared at the top, so a query is normally stored here and run by
		// processHTML once the new page reports.
		if (pageLoaded)
		{
			if (query != null)
				loadSearchContexts(query, true);
		}
		else
		{
			searchQuery = query;
		}
	}
	
	public boolean isSearchMode()
	{
		return searchMode;
	}
	
	/**
	 * Switches the toolbar between title mode and search mode, and searchMode records which one is
	 * showing.
	 */
	protected void toggleSearchMode()
	{	
		if (searchMode)
		{			
			toolbar.setBackgroundResource(R.drawable.toolbar_background);
			toolbar.setNavigationIcon(R.mipmap.ic_04);
			toolbar.setNavigationOnClickListener(navigationClickListener);
			
			if (advancedMenuItem != null)
				advancedMenuItem.setVisible(true);
			if (sizesMenuItem != null)
				sizesMenuItem.setVisible(true);
			if (clearSearchMenuItem != null)
				clearSearchMenuItem.setVisible(false);
			if (searchMenuItem != null)
				searchMenuItem.setVisible(true);
			
			// Leaving search mode hides the keyboard, shows the title again and removes the
			// results panel. On a phone it also redraws the action area, because statusListener
			// ignored updates while the panel was attached.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);			
			toolbarTitle.setVisibility(View.VISIBLE);
			searchEditText.setVisibility(View.GONE);
			
			if (!isTablet && searchPanelFragment.isAdded())
			{
				handlePlayerState(getAudioStatusController().getStatus(prayerId), false);				
			}
			
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(searchPanelFragment);
			fragmentTransaction.commit();
			
			searchMode = false;
		}
		else
		{
			Tracker tracker = getAnalyticsTracker();
			ButtonPressedEvent event = new ButtonPressedEvent();
			event.setAction("PLAYER.SEARCH");
			tracker.send(event.build());
			
			toolbar.setBackgroundResource(R.drawable.search_in_actionbar);
			toolbar.setNavigationIcon(R.mipmap.ic_05);
			// In search mode the navigation button leaves search mode instead of calling the back
			// listener.
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v)
				{
					toggleSearchMode();					
				}
			});
			searchCancelled = false;
			
			if (advancedMenuItem != null)
				advancedMenuItem.setVisible(false);
			if (sizesMenuItem != null)
				sizesMenuItem.setVisible(false);
			if (searchMenuItem != null)
				searchMenuItem.setVisible(false);
			if (clearSearchMenuItem != null)
				clearSearchMenuItem.setVisible(true);
			TextView tvCaption = (TextView)toolbar.findViewById(R.id.tvToolbarTitle);
			tvCaption.setVisibility(View.GONE);
			searchEditText = (EditText)toolbar.findViewById(R.id.edtSearch);
			searchEditText.setVisibility(View.VISIBLE);
			searchEditText.setHint(R.string.menu_search_in_prayer);
			// The box is cleared before the watcher is attached, so clearing it triggers no
			// search.
			searchEditText.getText().clear();
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            	// The IME search action runs only when the text differs from the current
		            	// query, then drops focus and hides the keyboard.
		            	if(!searchInProgress && !searchEditText.getText().toString().equals(searchQuery))
		            		loadSearchContexts(searchEditText.getText().toString(), false);
		            	searchEditText.clearFocus();
						hideKeyboard(searchEditText);
		                handled = true;
		            }
		            return handled;
		        }
		    });
			searchEditText.addTextChangedListener(searchTextWatcher);
			searchEditText.requestFocus();
			
				
			// Restores the previous query and its results. searchInProgress stays true during
			// setText so the watcher does not start a fresh search, and the panel opens without a
			// delay on the stored selection.
			if (searchQuery != null)
			{
				searchInProgress = true;
				searchEditText.setText(searchQuery);				
				searchEditText.clearFocus();
				showSearchPanel(false);
				searchPanelFragment.showResults(getActivity(), searchResults, selectedSearchIndex);
				searchInProgress = false;
			}
			else
			{
				// With no previous query, the keyboard is offered so the user can type right away.
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			}
			
			searchMode = true;
		}		
	}
	
	public void setSizesIconLarge()
	{
		toolbar.getMenu().findItem(R.id.menu_sizes).setIcon(R.mipmap.ic_11);
	}
		
	public void setSizesIconSmall()
	{
		toolbar.getMenu().findItem(R.id.menu_sizes).setIcon(R.mipmap.ic_10);
	}
		
	public void applyTextSize()
	{
		// The saved size defaults to 30. The page's setFontsize result goes to onChangeFontSize,
		// which counts toward revealing the page.
		prayerTextSize = settings.getInt("prayerTextSize", 30);
		prayerWebView.loadUrl("javascript:window.Android.onChangeFontSize(setFontsize(" + prayerTextSize + "))");
		
	}
	
	public void refreshPrayerState()
	{
		if (prayerId != null)
		{
			// Removing before adding keeps the listener from being registered twice. The redraw
			// then runs without animation.
			getAudioStatusController().removeStatusListener(prayerId, statusListener);
			getAudioStatusController().addStatusListener(prayerId, statusListener, "DetailsFragment");
			handlePlayerState(getAudioStatusController().getStatus(prayerId), false);
		}
	}
	
}
