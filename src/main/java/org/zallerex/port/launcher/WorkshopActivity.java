/*
 * Runs the mod workshop screen with three tabs: Explore pages through a remote catalog with
 * search, categories and sorting; Installed lists downloaded mods in load order with enable and
 * reorder controls; Downloads tracks transfers that have not finished installing. Network reads
 * run on a three-thread pool and preview images on a small bounded pool, while store mutations go
 * through one single-threaded executor. All results are posted back to the main thread, which owns
 * the views and the screen state. A generation counter drops catalog and thumbnail results that a
 * newer request has superseded, and a polling loop that runs only while the screen is visible
 * re-reads the store and redraws only what changed. Tab, query, filters, page, per-tab scroll
 * offsets and an open item dialog survive recreation through the saved instance state.
 */
package org.zallerex.port.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zallerex.port.PortText;
import org.zallerex.port.launcher.WorkshopApi.Page;
import org.zallerex.port.launcher.WorkshopStore.Entry;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Render methods mostly rebuild views from the fields below instead of patching them; catalog
 * action labels, the summary line and the health badge are updated in place.
 */
public final class WorkshopActivity extends Activity
{
	/**
	 * A store mutation run on the changes executor; if it throws, change() shows the message as a
	 * toast and still re-reads the store.
	 */
	private interface Change
	{
		void apply() throws Exception;
	}

	/**
	 * Main-thread handler that every worker uses to hand results back and that also runs the watch
	 * loop; onDestroy removes all of its callbacks and messages at once.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Three threads for catalog pages, item details, link resolution and the API probe, so a slow
	 * page load does not hold up a probe; shutdownNow in onDestroy interrupts whatever is running.
	 */
	private final ExecutorService remote = Executors.newFixedThreadPool(3);
	/**
	 * One thread, so store mutations run one at a time in the order the user triggered them; for
	 * example, tapping move up twice and then a toggle applies both moves before the toggle.
	 */
	private final ExecutorService changes = Executors.newSingleThreadExecutor();
	/**
	 * Two fixed threads and a queue of 48 waiting previews; when the queue is full the oldest
	 * waiting request is discarded, so the most recently built cards keep priority. loadCatalog
	 * also empties the queue whenever a new page is requested.
	 */
	private final ThreadPoolExecutor thumbnails = new ThreadPoolExecutor(
		2,
		2,
		0,
		TimeUnit.MILLISECONDS,
		new ArrayBlockingQueue<>(48),
		new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * Item id to the install button on its catalog card, filled by catalogCard and emptied by
	 * every renderBodyAt, so updateCatalogActions can relabel buttons without rebuilding the list.
	 */
	private final Map<String, TextView> catalogActions = new HashMap<>();
	/**
	 * Preview bitmaps keyed by URL with a budget of 8,388,608 bytes; a 768 by 432 RGB_565 preview
	 * costs 768 × 432 × 2 = 663,552 bytes, so about twelve such previews fit before the least
	 * recently used one is evicted.
	 */
	private final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override protected int sizeOf(String key, Bitmap value)
		{
			// Must return bytes to match the byte budget passed to the constructor;
			// getAllocationByteCount counts the bitmap's whole backing allocation.
			return value.getAllocationByteCount();
		}
	};

	private Ui ui;
	/**
	 * Null only when opening it failed in onCreate, which then finishes the activity; onResume
	 * checks for that case.
	 */
	private WorkshopStore store;
	/**
	 * Last list read from the store, in store order; the Installed tab takes its load order from
	 * this order. Replaced only when refreshEntries sees a changed fingerprint or is forced.
	 */
	private List<Entry> entries = new ArrayList<>();
	/**
	 * Last page the API returned; it is kept after a failed reload, so the error card is drawn
	 * above the previous results.
	 */
	private Page catalog;
	/**
	 * Committed search text; renderBodyAt, selectTab and the catalog controls copy the live field
	 * into it before the field is discarded or a request is made.
	 */
	private String query = "";
	private String category = "";
	/**
	 * Default sort key; it matches the first of the three values offered by chooseSort and the
	 * fallback of sortName.
	 */
	private String sort = "trend";
	private String language;
	/**
	 * True from the start of loadCatalog until its posted result or error; while true,
	 * renderCatalog shows a spinner card and hides the results.
	 */
	private boolean loading;
	/**
	 * Result of the last finished probe; a worker exception counts as false.
	 */
	private boolean available;
	/**
	 * True between onResume and onPause; watch returns without rescheduling itself once it is
	 * false.
	 */
	private boolean visible;
	/**
	 * Volatile because thumbnail workers read it off the main thread; it is set first in onDestroy
	 * so every posted callback and worker check sees it.
	 */
	private volatile boolean dead;
	/**
	 * Guards against overlapping probes; cleared only in the probe's posted result.
	 */
	private boolean probing;
	/**
	 * Start time of the last probe in wall-clock milliseconds; onResume and watch probe again only
	 * after 60,000 ms have passed.
	 */
	private long lastProbe;
	/**
	 * Message of the last failed catalog load; emptied whenever a new load starts.
	 */
	private String catalogError = "";
	/**
	 * Fingerprint of the store state last rendered; refreshEntries compares against it to skip
	 * redundant redraws.
	 */
	private String snapshot = "";
	/**
	 * Fingerprint of the tab bar last drawn, in the form tab:installed:pending, for example 1:4:2.
	 */
	private String tabsSnapshot = "";
	/**
	 * Selected tab: 0 Explore, 1 Installed, 2 Downloads; clamped to that range on restore.
	 */
	private int tab;
	/**
	 * One-based catalog page; replaced by the page number the API returns.
	 */
	private int page = 1;
	/**
	 * Incremented by each loadCatalog on the main thread and read by thumbnail workers, hence
	 * volatile; a result whose captured token differs belongs to a superseded request and is
	 * dropped.
	 */
	private volatile int generation;
	/**
	 * Main-thread counter of body renders; a posted scroll restore runs only if no newer render
	 * happened in between.
	 */
	private int bodyGeneration;
	/**
	 * Vertical offset per tab, indexed like tab, so switching tabs returns each one to where it
	 * was left.
	 */
	private final int[] tabScroll = new int[3];
	/**
	 * Between 1 and 3, from columnsFor; the Installed and Downloads tabs use at most two of them,
	 * and only on tablets.
	 */
	private int cardColumns = 1;
	/**
	 * Id of the item whose details dialog is open; saved as details so a recreated activity can
	 * fetch and reopen it.
	 */
	private String detailId = "";
	private TextView summary;
	private TextView health;
	private LinearLayout tabs;
	private LinearLayout body;
	private ScrollView scroll;
	private EditText search;
	/**
	 * Most recent dialog opened through show(); onDestroy dismisses it.
	 */
	private AlertDialog shownDialog;
	/**
	 * Held as Object and cast back only after the API 33 check, where the callback type exists.
	 */
	private Object backCallback;

	/**
	 * Restores saved fields, opens the store, builds the views, then starts the first catalog load
	 * and health probe.
	 */
	@Override protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		language = GameOptions.language(this);
		ui = new Ui(this);
		if (state != null)
		{
			query = state.getString("query", "");
			category = state.getString("category", "");
			sort = state.getString("sort", "trend");
			page = state.getInt("page", 1);
			tab = state.getInt("tab", 0);
			// Clamps a saved tab to 0..2 so it can always index tabScroll.
			tab = Math.max(0, Math.min(2, tab));
			int[] saved = state.getIntArray("tabScroll");
			// Only an array of exactly three offsets is copied; anything else leaves the offsets
			// at zero.
			if (saved != null && saved.length == tabScroll.length)
				System.arraycopy(saved, 0, tabScroll, 0, tabScroll.length);
		}
		try
		{
			// Opening the store can fail; the dialog then finishes the activity, and the early
			// return leaves body null, which onResume checks.
			store = WorkshopStore.get(this);
		}
		catch (Exception e)
		{
			show(ui.dialog()
				.setTitle(word("Cannot open mods", "Не удалось открыть моды"))
				.setMessage(message(e))
				.setPositiveButton("OK", (d, i) -> finish())
				.setOnCancelListener(d -> finish()));
			return;
		}
		// build() ends with refreshEntries(true), which renders through renderBody(false) and
		// writes the fresh view's zero offset into tabScroll[tab]; saving the restored offset
		// first and putting it back keeps it, and renderBodyAt then scrolls there after layout.
		int savedScroll = tabScroll[tab];
		build();
		tabScroll[tab] = savedScroll;
		renderBodyAt(savedScroll);
		// On Android 13+ the system back gesture closes this page.
		if (Build.VERSION.SDK_INT >= 33)
		{
			android.window.OnBackInvokedCallback callback = this::finish;
			backCallback = callback;
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
				callback);
		}
		// False keeps the restored Explore offset instead of resetting it to the top.
		loadCatalog(false);
		probe();
		// A dialog that was open at save time is rebuilt by id from the network, not from saved
		// content.
		String openDetails = state == null ? "" : state.getString("details", "");
		if (!openDetails.isEmpty())
			resolveLink(openDetails);
	}

	@Override protected void onResume()
	{
		super.onResume();
		visible = true;
		// A missing store or body means onCreate returned early, so there is nothing to refresh.
		if (store == null || body == null)
			return;
		try
		{
			// A failure here is shown as a toast and does not stop the resume.
			store.kick();
		}
		catch (Exception e)
		{
			toast(message(e));
		}
		// Probes again only if the last probe started more than a minute ago.
		if (System.currentTimeMillis() - lastProbe > 60_000)
			probe();
		// Removing first keeps a single watch loop even after repeated resumes.
		main.removeCallbacks(watch);
		main.post(watch);
	}

	@Override protected void onPause()
	{
		// Cleared before removing the pending watch so a run already dispatched also stops.
		visible = false;
		main.removeCallbacks(watch);
		super.onPause();
	}

	@Override protected void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Reads the live field because the user may have typed without submitting.
		state.putString("query", search == null ? query : search.getText().toString());
		state.putString("category", category);
		state.putString("sort", sort);
		state.putInt("page", page);
		state.putInt("tab", tab);
		// Captures the current tab's offset; the other tabs' offsets were stored when the user
		// left them.
		if (scroll != null)
			tabScroll[tab] = scroll.getScrollY();
		state.putIntArray("tabScroll", tabScroll);
		// detailId is set only by details(), after show() has cleared it, so other dialogs save no
		// details key.
		if (shownDialog != null && shownDialog.isShowing())
			state.putString("details", detailId);
	}

	@Override protected void onDestroy()
	{
		// Set before anything else so workers and posted callbacks that check it stop touching
		// views.
		dead = true;
		if (shownDialog != null)
			shownDialog.dismiss();
		// A null token removes every pending runnable, including watch and scroll restores.
		main.removeCallbacksAndMessages(null);
		// Interrupts running network work; any result it still posts finds dead set and returns.
		remote.shutdownNow();
		// shutdown rather than shutdownNow, so store mutations already queued still run to the
		// end.
		changes.shutdown();
		// Drops queued thumbnail work and interrupts running loads.
		thumbnails.shutdownNow();
		images.evictAll();
		if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
			getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
				(android.window.OnBackInvokedCallback)backCallback);
		super.onDestroy();
	}

	/**
	 * Returns the English or Russian string for the language read in onCreate.
	 */
	private String word(String english, String russian)
	{
		return PortText.get(language, english, russian);
	}

	/**
	 * Builds the fixed frame: a header with back button, title, summary and health badge, the tab
	 * row, and a scroll view around the body column that the render methods refill.
	 */
	private void build()
	{
		LinearLayout page = column();
		page.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
		// Card columns follow the usable width, capped at 1280dp.
		int maxDp = Math.min(1280, getResources().getConfiguration().screenWidthDp);
		// The 32 removes the 16dp side padding on each side; a screenWidthDp of 800 gives 768dp
		// and 768 / 360 = 2 columns, while 1400 is capped to 1280, giving 1248dp and 3 columns.
		cardColumns = columnsFor(maxDp - 32);
		// Split-screen and resizable windows keep changing their available width.
		page.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			// Converts the laid-out pixel width to dp; 2160 px at density 3 is 720dp, minus 32 is
			// 688dp, one column. The body is re-rendered only when the column count changes, so a
			// render that triggers another layout does not render again.
			int width = Math.round((r - l) / getResources().getDisplayMetrics().density) - 32;
			int columns = columnsFor(width);
			if (columns != cardColumns && body != null)
			{
				cardColumns = columns;
				renderBody(false);
			}
		});
		LinearLayout head = row();
		TextView back = button("‹", 2, this::finish);
		back.setTextSize(32);
		back.setContentDescription(word("Back to launcher", "Назад в лаунчер"));
		head.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(52)));
		LinearLayout titles = column();
		TextView title = ui.label("Workshop", 25, ui.text);
		title.setTypeface(ui.titleFont);
		titles.addView(title);
		summary = ui.label(word("ZALLEREX COMMUNITY", "СООБЩЕСТВО ZALLEREX"), 11, ui.muted);
		summary.setLetterSpacing(.05f);
		summary.setMaxLines(1);
		summary.setEllipsize(TextUtils.TruncateAt.END);
		titles.addView(summary);
		head.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		health = ui.label(word("● Checking API", "● Проверка API"), 12, ui.muted);
		health.setGravity(Gravity.CENTER);
		health.setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6));
		health.setMinimumHeight(ui.dp(48));
		health.setFocusable(true);
		// Tapping the badge probes at once, skipping the one-minute wait but not the one-at-a-time
		// rule.
		health.setOnClickListener(v -> probe());
		head.addView(health, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		page.addView(head);
		tabs = row();
		LinearLayout.LayoutParams tabsLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		tabsLayout.topMargin = ui.dp(8);
		page.addView(tabs, tabsLayout);
		scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		body = column();
		body.setPadding(0, 0, 0, ui.dp(12));
		scroll.addView(body);
		page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		FrameLayout content = new FrameLayout(this);
		content.setBackground(ui.backdrop());
		// Wide windows get a constrained column; compact/split windows keep every device pixel.
		int maxWidth = ui.dp(1280);
		// The 1280dp cap and centring apply only when the display is wider than that.
		int pageWidth = getResources().getDisplayMetrics().widthPixels <= maxWidth ? MATCH_PARENT : maxWidth;
		// At density 2 the cap is 2560 px, so a 1920 px wide display gets the full width and a
		// 3000 px one a centred 2560 px column.
		content.addView(page, new FrameLayout.LayoutParams(pageWidth, MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		setContentView(content);
		ui.edgeToEdge(content);
		// A forced refresh draws the tabs and the first body.
		refreshEntries(true);
	}

	/**
	 * One column per full 360dp, clamped to 1..3; 300dp gives 0, raised to 1, and 1248dp gives 3.
	 */
	private int columnsFor(int widthDp)
	{
		return Math.max(1, Math.min(3, widthDp / 360));
	}

	/**
	 * Uses the smallest width, so rotating the device does not change the answer.
	 */
	private boolean tablet()
	{
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * One column adds the cards straight to the body; otherwise rows of columns cells are built
	 * and the last row is padded with blank views, so 5 cards in 2 columns make rows [0,1], [2,3],
	 * [4, blank] and the last card keeps the width of the others.
	 */
	private void addCards(List<View> cards, int columns)
	{
		if (columns == 1)
		{
			for (View card : cards)
				body.addView(card);
			return;
		}
		// Equal-weight cells keep text wrapping and card heights predictable.
		for (int top = 0; top < cards.size(); top += columns)
		{
			LinearLayout current = row();
			current.setGravity(Gravity.TOP);
			body.addView(current);
			for (int i = 0; i < columns; i++)
			{
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
				layout.topMargin = ui.dp(12);
				if (i > 0)
					layout.leftMargin = ui.dp(12);
				int index = top + i;
				current.addView(index < cards.size() ? cards.get(index) : new View(this), layout);
			}
		}
	}

	private LinearLayout column()
	{
		LinearLayout result = new LinearLayout(this);
		result.setOrientation(LinearLayout.VERTICAL);
		return result;
	}

	private LinearLayout row()
	{
		LinearLayout result = new LinearLayout(this);
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setGravity(Gravity.CENTER_VERTICAL);
		return result;
	}

	private TextView button(String text, int kind, Runnable action)
	{
		// Every button keeps the 48dp minimum touch target.
		TextView result = ui.button(text, kind, action);
		result.setMinHeight(ui.dp(48));
		return result;
	}

	private TextView smallButton(String text, String description, Runnable action)
	{
		TextView result = button(text, 1, action);
		result.setTextSize(15);
		// Screen readers announce the action instead of the symbol.
		result.setContentDescription(description);
		return result;
	}

	/**
	 * Polls every 650 ms while visible: it kicks the store, redraws on changes and reprobes after
	 * a minute. It reschedules itself only at the end, so an early return ends the loop until
	 * onResume posts it again.
	 */
	private final Runnable watch = new Runnable() {
		@Override public void run()
		{
			// A transition or worker callback can arrive while the view is leaving.
			if (!visible || dead)
				return;
			try
			{
				store.kick();
			}
			catch (Exception e)
			{
				toast(message(e));
			}
			refreshEntries(false);
			if (System.currentTimeMillis() - lastProbe > 60_000)
				probe();
			main.postDelayed(this, 650);
		}
	};

	/**
	 * Reads the store and fingerprints the master and development switches plus each entry's id,
	 * flags, status, progress, error and update time; when nothing differs and force is false it
	 * returns without redrawing.
	 */
	private void refreshEntries(boolean force)
	{
		try
		{
			List<Entry> fresh = store.entries();
			String next = store.disabled() + "" + store.development();
			for (Entry entry : fresh)
				next += '|' + entry.item.id + ':' + entry.enabled + ':' + entry.installed + ':' +
					entry.status + ':' + entry.done + ':' + entry.total + ':' + entry.error + ':' +
					entry.item.updated;
			// A forced call redraws even when unchanged, as change() does after every mutation.
			if (!force && snapshot.equals(next))
				return;
			snapshot = next;
			entries = fresh;
			int installed = 0;
			int activeMods = 0;
			for (Entry entry : entries)
				if (entry.installed)
				{
					installed += 1;
					// Counts only installed, enabled mods while the master switch is on; three
					// installed, two enabled and the master off shows 0/3.
					if (entry.enabled && !store.disabled())
						activeMods += 1;
				}
			summary.setText(word("ZALLEREX  ·  ", "ZALLEREX  ·  ") + activeMods + "/" +
				installed + word(" mods active", " модов включено"));
			renderTabs();
			// Any other tab, or any forced call, rebuilds the whole body at its current scroll
			// offset.
			if (!force && tab == 0)
				// Do not rebuild the catalog under the user's scroll/keyboard while a
				// background transfer advances. Only visible action labels need to change.
				updateCatalogActions();
			else
				renderBody(false);
		}
		catch (Exception e)
		{
			toast(message(e));
		}
	}

	/**
	 * Counts installed and pending entries and rebuilds the three tab buttons only when the
	 * selected tab or either count changed.
	 */
	private void renderTabs()
	{
		int installed = 0;
		int active = 0;
		for (Entry entry : entries)
		{
			if (entry.installed)
				installed += 1;
			if (pending(entry))
				active += 1;
		}
		String nextTabs = tab + ":" + installed + ":" + active;
		// For example 0:3:1 means Explore selected, three installed and one pending; download
		// progress alone never rebuilds the tabs.
		if (nextTabs.equals(tabsSnapshot))
			return;
		tabsSnapshot = nextTabs;
		tabs.removeAllViews();
		// Three peers must all fit on a phone in either language.
		String[] labels = {
			word("Explore", "Каталог"),
			word("Installed", "Установлено") + " " + installed,
			word("Downloads", "Загрузки") + (active == 0 ? "" : " " + active)
		};
		for (int i = 0; i < labels.length; i++)
		{
			final int index = i;
			// Kind 0 marks the selected tab and kind 2 the others.
			TextView tabButton = button(labels[i], tab == i ? 0 : 2, () -> selectTab(index));
			tabButton.setTextSize(13);
			tabButton.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(8));
			tabButton.setSelected(tab == i);
			// Equal weights split the row into three equal cells.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ui.dp(48), 1);
			if (i > 0)
				layout.leftMargin = ui.dp(5);
			tabs.addView(tabButton, layout);
		}
	}

	/**
	 * Re-renders the current tab either from the top or from its present offset, storing that
	 * offset for the tab first.
	 */
	private void renderBody(boolean resetScroll)
	{
		int y = resetScroll ? 0 : scroll.getScrollY();
		tabScroll[tab] = y;
		renderBodyAt(y);
	}

	/**
	 * Stores the outgoing tab's offset and the committed query before switching, then redraws the
	 * bar and restores the incoming tab's saved offset.
	 */
	private void selectTab(int next)
	{
		if (next == tab)
			return;
		tabScroll[tab] = scroll.getScrollY();
		if (search != null)
			query = search.getText().toString().trim();
		hideKeyboard();
		tab = next;
		renderTabs();
		renderBodyAt(tabScroll[tab]);
	}

	private void renderBodyAt(int y)
	{
		// Each render takes a new token; the posted scroll below applies only to the latest
		// render.
		final int token = ++bodyGeneration;
		// The search field is about to be discarded, so its text is committed first.
		if (search != null)
			query = search.getText().toString().trim();
		body.removeAllViews();
		catalogActions.clear();
		// Cleared so no later read uses the text of a detached field; only renderCatalog creates a
		// new one.
		search = null;
		if (tab == 0)
			renderCatalog();
		else if (tab == 1)
			renderInstalled();
		else
			renderDownloads();
		// Restore the offset after layout, unless a newer render replaced this one.
		scroll.post(() -> {
			if (!dead && token == bodyGeneration)
				scroll.scrollTo(0, y);
		});
	}

	/**
	 * Draws the search, category, sort and link controls, then a loading card and an error card
	 * when they apply, and finally the results and pager only when a page is loaded and no load is
	 * running.
	 */
	private void renderCatalog()
	{
		LinearLayout controls = ui.card(body);
		LinearLayout searchRow = row();
		search = input(word("Search cars, tracks, mods…", "Поиск машин, трасс, модов…"), query);
		search.setSingleLine(true);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		search.setOnEditorActionListener((v, action, event) -> {
			submitSearch();
			return true;
		});
		searchRow.addView(search, new LinearLayout.LayoutParams(0, ui.dp(50), 1));
		TextView go = button(word("Search", "Найти"), 1, this::submitSearch);
		LinearLayout.LayoutParams goLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(50));
		goLayout.leftMargin = ui.dp(8);
		searchRow.addView(go, goLayout);
		controls.addView(searchRow);
		HorizontalScrollView categories = new HorizontalScrollView(this);
		categories.setHorizontalScrollBarEnabled(false);
		LinearLayout categoryRow = row();
		categoryRow.setPadding(0, ui.dp(6), 0, ui.dp(4));
		addCategory(categoryRow, "", word("All", "Все"));
		// Category chips come from the last loaded page, so before the first response only All is
		// offered.
		if (catalog != null)
			for (String item : catalog.categories)
				addCategory(categoryRow, item, categoryName(item));
		categories.addView(categoryRow);
		controls.addView(categories);
		LinearLayout sortRow = row();
		TextView sortButton = button(sortName() + "  ▾", 2, this::chooseSort);
		sortButton.setTextSize(13);
		sortRow.addView(sortButton, new LinearLayout.LayoutParams(
			0,
			ui.dp(48),
			1));
		TextView byLink = button(word("Add by link", "По ссылке"), 2, this::addByLink);
		byLink.setTextSize(13);
		sortRow.addView(byLink, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
		controls.addView(sortRow);
		if (loading)
		{
			LinearLayout loadingCard = ui.card(body);
			ProgressBar progress = ui.progress();
			progress.setIndeterminate(true);
			loadingCard.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(5)));
			loadingCard.addView(ui.label(word("Finding your next favourite mod…", "Ищем моды для следующего заезда…"), 14, ui.muted));
		}
		if (!catalogError.isEmpty())
		{
			LinearLayout error = ui.card(body);
			error.addView(ui.label(word("Workshop did not respond", "Workshop не ответил"), 17, ui.text));
			error.addView(ui.label(catalogError, 13, ui.muted));
			error.addView(ui.buttons(
				button(word("Try again", "Повторить"), 1, this::loadCatalog),
				button(word("Open Steam", "Открыть Steam"), 2, () -> open("https://steamcommunity.com/app/" + WorkshopApi.APP_ID + "/workshop/"))));
		}
		// While a load runs, the previous results are hidden rather than shown under the spinner.
		if (catalog == null || loading)
			return;
		TextView count = ui.label(catalog.total + word(" community creations", " работ сообщества"), 13, ui.muted);
		count.setPadding(ui.dp(4), ui.dp(14), 0, 0);
		body.addView(count);
		if (catalog.items.isEmpty())
		{
			empty(
				word("Nothing here yet", "Ничего не найдено"),
				word("Try a different category or a shorter search.", "Попробуй другую категорию или более короткий запрос."));
			return;
		}
		List<View> cards = new ArrayList<>();
		for (WorkshopItem item : catalog.items)
			cards.add(catalogCard(item));
		addCards(cards, cardColumns);
		LinearLayout pager = row();
		TextView prev = button(word("Previous", "Назад"), 1, () -> {
			if (page > 1)
			{
				page -= 1;
				loadCatalog();
			}
		});
		Ui.enable(prev, page > 1);
		pager.addView(prev, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
		// The maximum keeps the counter consistent when the page passes the reported page count,
		// so page 4 with 3 reported pages reads 4 / 4.
		TextView current = ui.label(page + " / " + Math.max(page, catalog.pages), 13, ui.muted);
		current.setGravity(Gravity.CENTER);
		pager.addView(current, new LinearLayout.LayoutParams(ui.dp(74), ui.dp(48)));
		TextView next = button(word("Next", "Далее"), 1, () -> {
			page += 1;
			loadCatalog();
		});
		// Next depends on the page's hasMore rather than on the page count.
		Ui.enable(next, catalog.hasMore());
		pager.addView(next, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
		LinearLayout.LayoutParams pagerLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		pagerLayout.topMargin = ui.dp(16);
		body.addView(pager, pagerLayout);
	}

	private void addCategory(LinearLayout row, String value, String label)
	{
		// Choosing a chip commits the query, restarts at page 1 and reloads; the current
		// category's chip is drawn with kind 0 and marked selected.
		TextView item = button(label, category.equals(value) ? 0 : 2, () -> {
			if (search != null)
				query = search.getText().toString().trim();
			category = value;
			page = 1;
			hideKeyboard();
			loadCatalog();
		});
		item.setTextSize(13);
		item.setSelected(category.equals(value));
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP_CONTENT, ui.dp(48));
		layout.rightMargin = ui.dp(5);
		row.addView(item, layout);
	}

	/**
	 * Tablets stack a full-width 180dp artwork above the text; phones keep a 96dp tall side
	 * thumbnail that is 108dp wide in one column and 96dp wide in a grid.
	 */
	private View catalogCard(WorkshopItem item)
	{
		LinearLayout card = ui.card(null);
		card.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
		LinearLayout row = row();
		row.setGravity(Gravity.TOP);
		boolean expanded = tablet();
		if (expanded)
			row.setOrientation(LinearLayout.VERTICAL);
		// Fixed thumbnail; text column takes the rest of the width with wrapping.
		FrameLayout artwork = preview(item, ui.dp(expanded ? 180 : 96), false);
		// Artwork, title and the Details button all open the same details dialog.
		artwork.setOnClickListener(v -> details(item));
		artwork.setFocusable(true);
		artwork.setContentDescription(word("Details: ", "Подробнее: ") + item.title);
		row.addView(artwork, new LinearLayout.LayoutParams(
			expanded ? MATCH_PARENT : ui.dp(cardColumns > 1 ? 96 : 108),
			ui.dp(expanded ? 180 : 96)));
		LinearLayout copy = column();
		TextView title = ui.label(item.title, 17, ui.text);
		title.setTypeface(ui.bold);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setFocusable(true);
		title.setOnClickListener(v -> details(item));
		copy.addView(title);
		TextView tags = ui.label(tags(item), 12, categoryColor(item));
		tags.setMaxLines(2);
		copy.addView(tags);
		copy.addView(ui.label(item.size > 0 ? Texts.size(this, item.size) : "Workshop", 12, ui.muted));
		LinearLayout.LayoutParams copyLayout = expanded ?
			new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) :
			new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
		if (expanded)
			copyLayout.topMargin = ui.dp(8);
		else
			copyLayout.leftMargin = ui.dp(12);
		row.addView(copy, copyLayout);
		card.addView(row);
		TextView install = button(actionName(item), 1, () -> installOrShow(item));
		install.setTextSize(14);
		// Registered so progress polls can relabel this button in place.
		catalogActions.put(item.id, install);
		card.addView(ui.buttons(button(word("Details", "Подробнее"), 2, () -> details(item)), install));
		return card;
	}

	private void updateCatalogActions()
	{
		if (catalog == null)
			return;
		// Relabels the buttons of the loaded page from the current entries; items with no
		// registered button are skipped.
		for (WorkshopItem item : catalog.items)
		{
			TextView action = catalogActions.get(item.id);
			if (action != null)
				action.setText(actionName(item));
		}
	}

	private String actionName(WorkshopItem item)
	{
		// The order matters: a pending entry wins over an installed one, and installed wins over
		// failed. An installed entry reads Update when the catalog copy is newer, for example
		// updated 120 against installedUpdated 100, and Installed otherwise.
		Entry entry = entry(item.id);
		if (entry != null && pending(entry))
			return word("In downloads", "В загрузках");
		if (entry != null && entry.installed)
			return word(item.updated > entry.installedUpdated ? "Update" : "Installed",
				item.updated > entry.installedUpdated ? "Обновить" : "Установлен");
		if (entry != null && "failed".equals(entry.status))
			return word("Retry", "Повторить");
		return word("Download", "Скачать");
	}

	private void submitSearch()
	{
		// Commits the query and hides the keyboard, then either resolves an item id or link or
		// reloads the catalog from page 1.
		query = search == null ? query : search.getText().toString().trim();
		hideKeyboard();
		// A Workshop number or share link is a precise install request, not text to
		// search. Resolve and confirm it instead of returning unrelated search results.
		if (query.matches("[0-9]{5,20}") || query.contains("steamcommunity.com/"))
		{
			// For example 1234567 or a share link opens the item's details, while 1234 has too few
			// digits and is searched as text.
			resolveLink(query);
			return;
		}
		page = 1;
		loadCatalog();
	}

	private void loadCatalog()
	{
		loadCatalog(true);
	}

	/**
	 * Starts a browse request for the current query, category, sort and page, shows the loading
	 * state, and posts the page or error back only if no newer request started meanwhile.
	 */
	private void loadCatalog(boolean resetScroll)
	{
		if (search != null)
			query = search.getText().toString().trim();
		// The parameters are copied before the worker starts, so later changes to the fields
		// cannot alter this request.
		int token = ++generation;
		int requestedPage = page;
		String requestedQuery = query;
		String requestedCategory = category;
		String requestedSort = sort;
		// Old thumbnails must not keep a background queue busy while the user pages.
		thumbnails.getQueue().clear();
		loading = true;
		catalogError = "";
		if (resetScroll)
			tabScroll[0] = 0;
		// Redraws only while Explore is showing; other tabs see the new state when Explore is
		// selected again.
		if (body != null && tab == 0)
			renderBodyAt(tabScroll[0]);
		remote.execute(() -> {
			try
			{
				Page result = WorkshopApi.browse(requestedQuery, requestedCategory, requestedSort, requestedPage);
				main.post(() -> {
					// Tapping Next twice quickly creates tokens 5 and 6; the response for 5 then
					// finds generation 6 and is dropped.
					if (dead || token != generation)
						return;
					catalog = result;
					// The page number the API returns replaces the requested one, so the pager
					// shows the page actually loaded.
					page = result.page;
					loading = false;
					if (tab == 0)
						renderBodyAt(tabScroll[0]);
				});
			}
			catch (Exception e)
			{
				main.post(() -> {
					if (dead || token != generation)
						return;
					loading = false;
					catalogError = message(e);
					if (tab == 0)
						renderBodyAt(tabScroll[0]);
				});
			}
		});
	}

	private void chooseSort()
	{
		if (search != null)
			query = search.getText().toString().trim();
		// Values and labels share indexes; an unknown sort leaves the first option checked, and
		// any choice restarts at page 1.
		String[] values = {"trend", "mostrecent", "totaluniquesubscribers"};
		String[] labels = {
			word("Trending", "Популярное сейчас"),
			word("Newest", "Сначала новые"),
			word("Most subscribed", "Больше всего подписок")
		};
		int selected = 0;
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(sort))
				selected = i;
		show(ui.dialog()
			.setTitle(word("Sort Workshop", "Сортировка Workshop"))
			.setSingleChoiceItems(labels, selected, (d, which) -> {
				sort = values[which];
				page = 1;
				d.dismiss();
				hideKeyboard();
				loadCatalog();
			})
			.setNegativeButton(word("Cancel", "Отмена"), null));
	}

	private String sortName()
	{
		if ("mostrecent".equals(sort))
			return word("Newest", "Сначала новые");
		if ("totaluniquesubscribers".equals(sort))
			return word("Most subscribed", "Больше подписок");
		return word("Trending", "Популярное сейчас");
	}

	private void addByLink()
	{
		EditText field = input(
			word("Workshop link or item ID", "Ссылка Workshop или ID материала"),
			"");
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		LinearLayout padded = column();
		padded.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0);
		padded.addView(field);
		// The positive button gets its listener only after the dialog is shown, so an invalid
		// entry marks the field with an error while the dialog stays open.
		AlertDialog dialog = show(ui.dialog()
			.setTitle(word("Add from Steam", "Добавить из Steam"))
			.setView(padded)
			.setPositiveButton(word("Find", "Найти"), null)
			.setNegativeButton(word("Cancel", "Отмена"), null));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String link = field.getText().toString().trim();
			try
			{
				// Called only to validate; the result is discarded and resolveLink extracts the id
				// again.
				WorkshopApi.extractId(link);
			}
			catch (Exception e)
			{
				field.setError(word(
					"Enter a Zallerex Workshop link or numeric ID",
					"Введи ссылку Workshop или числовой ID"));
				return;
			}
			dialog.dismiss();
			resolveLink(link);
		});
	}

	private void resolveLink(String link)
	{
		toast(word("Reading item details…", "Получаем информацию о моде…"));
		// On a worker, turns the link or id into an id, fetches that item and opens its details;
		// any failure, including an invalid link, shows as a toast.
		remote.execute(() -> {
			try
			{
				WorkshopItem item = WorkshopApi.details(WorkshopApi.extractId(link));
				main.post(() -> {
					if (!dead)
						details(item);
				});
			}
			catch (Exception e)
			{
				main.post(() -> {
					if (!dead)
						toast(message(e));
				});
			}
		});
	}

	private void renderInstalled()
	{
		LinearLayout master = ui.card(body);
		// The master toggle shows the inverse of the store's disabled flag and writes it back
		// inverted.
		master.addView(ui.toggle(
			word("Workshop mods enabled", "Моды Workshop включены"),
			word("Changes apply after a complete restart of the game", "Изменения применятся после полного перезапуска игры"),
			!store.disabled(),
			enabled -> change(() -> store.setDisabled(!enabled))));
		master.addView(ui.buttons(
			button(word("Enable all", "Включить все"), 1, () -> change(() -> store.setAllEnabled(true))),
			button(word("Disable all", "Выключить все"), 2, () -> change(() -> store.setAllEnabled(false)))));
		TextView deleteAll = button(word("Delete all", "Удалить всё"), 2, () -> show(ui.dialog()
			.setTitle(word("Delete all downloaded mods?", "Удалить все скачанные моды?"))
			.setMessage(word("All downloaded mods will be removed. Their current updates will be cancelled.", "Все скачанные моды будут удалены. Их текущие обновления будут отменены."))
			.setNegativeButton(word("Cancel", "Отмена"), null)
			.setPositiveButton(word("Delete all", "Удалить всё"), (d, w) -> change(store::removeAllInstalled))));
		// Delete all is enabled only when at least one entry is installed.
		boolean hasMods = false;
		for (Entry entry : entries)
			if (entry.installed)
			{
				hasMods = true;
				break;
			}
		Ui.enable(deleteAll, hasMods);
		master.addView(deleteAll);
		TextView options = button(word("Local mod options  ▾", "Параметры локальных модов  ▾"), 2, this::localOptions);
		options.setTextSize(13);
		master.addView(options);

		// Only installed entries get a card, in store order, and their running number is the load
		// order.
		int installed = 0;
		for (Entry entry : entries)
			if (entry.installed)
				installed += 1;
		if (installed == 0)
		{
			empty(
				word("Your garage is waiting", "Гараж ждёт пополнения"),
				word("Download a car, track or mod from Explore. Installed items stay available offline.", "Скачай машину, трассу или мод в каталоге. Установленные материалы доступны без интернета."));
			TextView browse = button(word("Explore Workshop", "Открыть каталог"), 0, () -> selectTab(0));
			body.addView(browse);
			return;
		}
		TextView intro = ui.label(word("LOAD ORDER  ·  Earlier items load first", "ПОРЯДОК  ·  Верхние материалы загружаются первыми"), 11, ui.muted);
		intro.setPadding(ui.dp(4), ui.dp(16), 0, 0);
		body.addView(intro);
		List<View> cards = new ArrayList<>();
		int position = 0;
		for (Entry entry : entries)
		{
			if (!entry.installed)
				continue;
			WorkshopItem item = entry.item;
			LinearLayout card = ui.card(null);
			LinearLayout heading = row();
			// A two-digit position starting at 01, so the fourth installed card shows 04.
			TextView number = ui.label(String.format(Locale.ROOT, "%02d", ++position), 20, ui.accent);
			number.setTypeface(ui.bold);
			heading.addView(number, new LinearLayout.LayoutParams(ui.dp(42), WRAP_CONTENT));
			TextView title = ui.label(item.title, 17, ui.text);
			title.setTypeface(ui.bold);
			title.setMaxLines(2);
			heading.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
			card.addView(heading);
			card.addView(ui.label(tags(item) + "  ·  " + Texts.size(this, item.size), 12, categoryColor(item)));
			card.addView(ui.toggle(
				word("Enabled", "Включён"),
				store.disabled() ? word("All Workshop mods are currently disabled", "Все моды Workshop сейчас отключены") : null,
				entry.enabled,
				enabled -> change(() -> store.setEnabled(item.id, enabled))));
			LinearLayout actions = row();
			actions.addView(button(word("Details", "Подробнее"), 2, () -> details(item)), new LinearLayout.LayoutParams(0, ui.dp(48), 1));
			TextView up = smallButton("↑", word("Move up: ", "Поднять выше: ") + item.title, () -> change(() -> store.move(item.id, -1)));
			TextView down = smallButton("↓", word("Move down: ", "Опустить ниже: ") + item.title, () -> change(() -> store.move(item.id, 1)));
			// With three installed mods the first card cannot move up and the third cannot move
			// down; store.move receives -1 or +1.
			Ui.enable(up, position > 1);
			Ui.enable(down, position < installed);
			LinearLayout.LayoutParams move = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
			move.leftMargin = ui.dp(6);
			actions.addView(up, move);
			actions.addView(down, new LinearLayout.LayoutParams(move));
			actions.addView(smallButton("×", word("Remove: ", "Удалить: ") + item.title, () -> remove(item)), new LinearLayout.LayoutParams(move));
			card.addView(actions);
			cards.add(card);
		}
		// Phones get one column and tablets at most two.
		addCards(cards, tablet() ? Math.min(2, cardColumns) : 1);
	}

	private void localOptions()
	{
		LinearLayout content = column();
		content.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
		content.addView(ui.toggle(
			word("Mod development mode", "Режим разработки модов"),
			word("Also load your local testing mods", "Также загружать локальные тестовые моды"),
			store.development(),
			enabled -> change(() -> store.setDevelopment(enabled))));
		show(ui.dialog()
			.setTitle(word("Local mods", "Локальные моды"))
			.setView(content)
			.setPositiveButton(word("Done", "Готово"), null));
	}

	/**
	 * Lists every entry whose status is not installed, such as queued, downloading, failed and
	 * cancelled items, each with controls for its state.
	 */
	private void renderDownloads()
	{
		LinearLayout current = ui.card(body);
		current.addView(ui.label(word("Ready for the next race", "Готовим следующий заезд"), 19, ui.text));
		current.addView(ui.label(word(
			"Downloads continue when you return to the launcher. Failed downloads can be retried.",
			"Загрузки продолжаются при возврате в лаунчер. Неудавшуюся загрузку можно повторить."),
			13,
			ui.muted));
		List<View> cards = new ArrayList<>();
		for (Entry entry : entries)
		{
			if ("installed".equals(entry.status))
				continue;
			LinearLayout card = ui.card(null);
			TextView title = ui.label(entry.item.title, 17, ui.text);
			title.setTypeface(ui.bold);
			card.addView(title);
			// Pending entries get Cancel; all others get Retry and Remove.
			boolean active = pending(entry);
			card.addView(ui.label(statusName(entry.status), 13, active ? ui.accent : "failed".equals(entry.status) ? ui.error : ui.muted));
			ProgressBar progress = ui.progress();
			// Without a known size the bar stays indeterminate.
			progress.setIndeterminate("queued".equals(entry.status) || (active && entry.total <= 0));
			// Progress is in thousandths and capped at 1000; 3,000,000 done of 12,000,000 gives
			// 250.
			if (entry.total > 0)
				progress.setProgress((int)Math.min(1000.0, entry.done * 1000.0 / entry.total));
			card.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(7)));
			if (entry.total > 0)
				card.addView(ui.label(Texts.size(this, entry.done) + " / " + Texts.size(this, entry.total), 12, ui.muted));
			if (entry.error != null && !entry.error.isEmpty())
				card.addView(ui.label(entry.error, 12, ui.error));
			if (active)
				card.addView(ui.buttons(button(word("Cancel download", "Отменить загрузку"), 2, () -> change(() -> store.cancel(entry.item.id)))));
			else
				card.addView(ui.buttons(
					button(word("Retry", "Повторить"), 1, () -> change(() -> store.retry(entry.item.id))),
					button(word("Remove", "Убрать"), 2, () -> remove(entry.item))));
			cards.add(card);
		}
		addCards(cards, tablet() ? Math.min(2, cardColumns) : 1);
		// Checked after addCards, which adds nothing for an empty list.
		if (cards.isEmpty())
			empty(
				word("All clear", "Всё готово"),
				word("New downloads will appear here. Your installed mods are in the next tab.", "Здесь появятся новые загрузки. Скачанные моды находятся на вкладке «Установлено»."));
	}

	/**
	 * Queued or downloading; every other status counts as settled.
	 */
	private boolean pending(Entry entry)
	{
		return "queued".equals(entry.status) || "downloading".equals(entry.status);
	}

	/**
	 * Any status not named below falls through to Installed.
	 */
	private String statusName(String status)
	{
		if ("queued".equals(status))
			return word("Waiting in queue", "Ожидает в очереди");
		if ("downloading".equals(status))
			return word("Downloading and verifying", "Скачивание и проверка");
		if ("failed".equals(status))
			return word("Download failed", "Загрузка не удалась");
		if ("cancelled".equals(status))
			return word("Cancelled", "Отменено");
		return word("Installed", "Установлен");
	}

	private void empty(String heading, String text)
	{
		LinearLayout card = ui.card(body);
		card.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24));
		TextView title = ui.label(heading, 21, ui.text);
		title.setTypeface(ui.titleFont);
		card.addView(title);
		card.addView(ui.label(text, 14, ui.muted));
	}

	/**
	 * Linear search over the current entries; null when the store holds no entry for the id.
	 */
	private Entry entry(String id)
	{
		for (Entry entry : entries)
			if (entry.item.id.equals(id))
				return entry;
		return null;
	}

	private void installOrShow(WorkshopItem item)
	{
		// A pending item switches to Downloads, a current installed item opens its details, and
		// anything else, including an installed item with a newer catalog copy, is enqueued.
		Entry entry = entry(item.id);
		if (entry != null && pending(entry))
		{
			selectTab(2);
			return;
		}
		// An installed, current item opens its details instead of downloading again.
		if (entry != null && entry.installed && item.updated <= entry.installedUpdated)
		{
			details(item);
			return;
		}
		// The after step runs only after a successful enqueue and after refreshEntries(true), so
		// child 2 is the freshly drawn Downloads tab.
		change(() -> store.enqueue(item), () -> {
			// Make the otherwise background enqueue visible without stealing the
			// user's place in the catalog.
			View target = tabs.getChildAt(2);
			// Cancelling a running pulse first lets repeated taps restart it from the dimmed
			// state.
			target.animate().cancel();
			target.setAlpha(.35f);
			target.setScaleX(.9f);
			target.setScaleY(.9f);
			target.animate().alpha(1).scaleX(1).scaleY(1)
				.setDuration(450).start();
			target.announceForAccessibility(word("Download started", "Загрузка началась"));
		});
	}

	private void details(WorkshopItem item)
	{
		LinearLayout content = column();
		content.setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(12));
		// Cap the height so the title and buttons stay visible; the cap does not
		// depend on the preview image, which loads after the first layout.
		ScrollView scroller = new ScrollView(this) {
			// Opens the dialog with the item already known, then refetches it and redraws the
			// content if the dialog is still open.
			@Override protected void onMeasure(int width, int height)
			{
				// At density 2 on a 1600 px tall screen the limit is min(1300, 1600 − 360) = 1240
				// px; a smaller size from the parent wins, and 100dp is the floor.
				int limit = Math.min(
					ui.dp(650),
					getResources().getDisplayMetrics().heightPixels - ui.dp(180));
				if (MeasureSpec.getMode(height) != MeasureSpec.UNSPECIFIED)
					limit = Math.min(limit, MeasureSpec.getSize(height));
				super.onMeasure(width, MeasureSpec.makeMeasureSpec(Math.max(ui.dp(100), limit), MeasureSpec.AT_MOST));
			}
		};
		scroller.addView(content);
		// The positive label here is provisional; renderDetails sets the final text, enabled state
		// and click handler.
		AlertDialog dialog = show(ui.dialog()
			.setTitle(item.title)
			.setView(scroller)
			.setNegativeButton(word("Close", "Закрыть"), null)
			.setNeutralButton("Steam", (d, which) -> open(itemUrl(item.id)))
			.setPositiveButton(actionName(item), null));
		// Rotation, process death and external task transitions must not lose the
		// modal's chosen mod. Its content is rebuilt from Steam on restore.
		detailId = item.id;
		// On tablets the details dialog is widened to min(820dp, screen width − 64dp), replacing
		// the 640dp cap that show() applied.
		if (tablet() && dialog.getWindow() != null)
			dialog.getWindow().setLayout(
				Math.min(ui.dp(820), getResources().getDisplayMetrics().widthPixels - ui.dp(64)),
				WindowManager.LayoutParams.WRAP_CONTENT);
		renderDetails(content, item, dialog);
		remote.execute(() -> {
			try
			{
				WorkshopItem fresh = WorkshopApi.details(item.id);
				main.post(() -> {
					// The refetched copy is drawn only while this dialog is still showing.
					if (!dead && dialog.isShowing())
						renderDetails(content, fresh, dialog);
				});
			}
			catch (Exception e)
			{
				main.post(() -> {
					// The dialog keeps the details it already shows.
					if (!dead && dialog.isShowing())
						toast(word("Showing saved details. ", "Показана сохранённая информация. ") + message(e));
				});
			}
		});
	}

	private void renderDetails(LinearLayout content, WorkshopItem item, AlertDialog dialog)
	{
		// Clears and refills the content, then sets the positive button's label, enabled state and
		// click handler for the item's current state.
		content.removeAllViews();
		content.addView(preview(item, ui.dp(180), true), new LinearLayout.LayoutParams(MATCH_PARENT, ui.dp(180)));
		content.addView(ui.label(tags(item), 13, categoryColor(item)));
		String meta = "ID " + item.id + (item.size > 0 ? "  ·  " + Texts.size(this, item.size) : "");
		// updated is in seconds, so it is multiplied by 1000 for Date.
		if (item.updated > 0)
			meta += "  ·  " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.updated * 1000));
		content.addView(ui.label(meta, 12, ui.muted));
		if (!item.fileName.isEmpty())
		{
			TextView file = ui.label(item.fileName, 12, ui.muted);
			file.setTextIsSelectable(true);
			content.addView(file);
		}
		TextView description = ui.label(item.description.isEmpty() ?
			word("No description provided.", "Автор не добавил описание.") :
			cleanDescription(item.description), 14, ui.text);
		description.setTextIsSelectable(true);
		// Inline markup is stripped instead of exposing raw tags.
		content.addView(description);

		Entry entry = entry(item.id);
		TextView action = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Installed here means installed and not older than the catalog copy; such an item gets an
		// Enable or Disable toggle instead of a download.
		boolean installed = entry != null && entry.installed && item.updated <= entry.installedUpdated;
		action.setText(installed ?
			(entry.enabled ? word("Disable", "Выключить") : word("Enable", "Включить")) :
			actionName(item));
		// Enabled when the item can be toggled, downloaded, or is pending, in which case the click
		// opens Downloads through installOrShow.
		Ui.enable(action, installed || item.downloadable() || entry != null && pending(entry));
		if (!item.downloadable() && !installed)
			content.addView(ui.label(word("Steam has not provided a public download for this item.", "Steam не предоставил публичную ссылку на скачивание этого материала."), 13, 0xFFFFD166));
		// Replaced on every render so a refetch rebinds the button to the fresh item and entry.
		action.setOnClickListener(v -> {
			dialog.dismiss();
			if (installed)
				change(() -> store.setEnabled(item.id, !entry.enabled));
			else
				installOrShow(item);
		});
	}

	private String cleanDescription(String value)
	{
		// Removes image and video embeds together with their contents, across lines and
		// case-insensitively.
		value = value.replaceAll("(?is)\\[(?:img|previewyoutube)(?:=[^\\]]*)?\\].*?\\[/(?:img|previewyoutube)\\]", "");
		// Drops formatting tags, opening or closing, with or without an =value, keeping the text
		// between them.
		value = value.replaceAll("(?i)\\[/?(?:b|i|u|h[1-6]|list|olist|quote|code|spoiler|strike|table|tr|td|th|hr|previewyoutube)(?:=[^\\]]*)?\\]", "");
		// List items become bullets.
		value = value.replace("[*]", "• ");
		// A link with a target becomes its text followed by the target in parentheses, so
		// [url=X]site[/url] becomes site (X).
		value = value.replaceAll("(?i)\\[url=([^\\]]+)\\]([^\\[]*)\\[/url\\]", "$2 ($1)");
		// Bare url and img tags left over are removed, keeping their inner text.
		value = value.replaceAll("(?i)\\[/?(?:url|img)\\]", "");
		// Text longer than 24,000 characters is cut there and ends with an ellipsis.
		return value.length() > 24_000 ? value.substring(0, 24_000) + "…" : value;
	}

	/**
	 * The placeholder sits under the image view and is hidden once a bitmap arrives; a cached
	 * bitmap is used at once, otherwise a load is queued on the thumbnail pool.
	 */
	private FrameLayout preview(WorkshopItem item, int height, boolean detail)
	{
		FrameLayout frame = new FrameLayout(this);
		GradientDrawable background = new GradientDrawable(
			GradientDrawable.Orientation.TL_BR,
			new int[] {ui.cell, ui.card});
		background.setCornerRadius(ui.dp(10));
		frame.setBackground(background);
		frame.setClipToOutline(true);
		TextView placeholder = ui.label("ZALLEREX\nWORKSHOP", 11, ui.muted);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setLetterSpacing(.08f);
		frame.addView(placeholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		ImageView image = new ImageView(this);
		image.setScaleType(detail ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
		image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		frame.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		frame.setMinimumHeight(height);
		// No preview URL keeps the placeholder.
		if (item.previewUrl.isEmpty())
			return frame;
		Bitmap cached = images.get(item.previewUrl);
		if (cached != null)
		{
			image.setImageBitmap(cached);
			placeholder.setVisibility(View.GONE);
			return frame;
		}
		// Token of the catalog request that was current when this card was built.
		int token = generation;
		thumbnails.execute(() -> {
			// Catalog thumbnails are skipped once a newer catalog load has started; detail
			// previews always load.
			if (dead || !detail && token != generation)
				return;
			try
			{
				byte[] bytes = WorkshopApi.preview(item.previewUrl);
				// The first pass reads only the dimensions, without allocating pixels.
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
				if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
					return;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// The sample size doubles until the longer side is at most 768; 3000 by 2000 goes
				// 3000, 1500, 750, giving inSampleSize 4.
				while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 768)
					options.inSampleSize *= 2;
				// RGB_565 stores two bytes per pixel and has no alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				if (bitmap == null)
					return;
				// The staleness check is repeated on the main thread because a newer load may have
				// started during the decode.
				main.post(() -> {
					if (dead || !detail && token != generation)
						return;
					// Cached only once the result is accepted, and only on the main thread.
					images.put(item.previewUrl, bitmap);
					image.setImageBitmap(bitmap);
					placeholder.setVisibility(View.GONE);
				});
			}
			catch (IOException | RuntimeException ignored)
			{
				// A failed preview leaves the placeholder in place.
			}
		});
		return frame;
	}

	private String tags(WorkshopItem item)
	{
		// Localized tag names joined with middle dots; an item without tags reads Community mod.
		List<String> names = new ArrayList<>();
		for (String tag : item.tags)
			names.add(categoryName(tag));
		return names.isEmpty() ? word("Community mod", "Мод сообщества") : TextUtils.join(" · ", names);
	}

	private String categoryName(String tag)
	{
		// Matches singular and plural spellings case-insensitively, so cars maps to Cars.
		if ("Car".equalsIgnoreCase(tag) || "Cars".equalsIgnoreCase(tag))
			return word("Cars", "Машины");
		if ("Track".equalsIgnoreCase(tag) || "Tracks".equalsIgnoreCase(tag))
			return word("Tracks", "Трассы");
		if ("Track Piece".equalsIgnoreCase(tag) || "Track Pieces".equalsIgnoreCase(tag))
			return word("Track Pieces", "Блоки трасс");
		if ("Ambience".equalsIgnoreCase(tag) || "Ambiences".equalsIgnoreCase(tag))
			return word("Ambience", "Окружение");
		if ("Misc".equalsIgnoreCase(tag))
			return word("Misc", "Разное");
		if ("Mixed".equalsIgnoreCase(tag))
			return word("Mixed", "Смешанное");
		// Unknown tags are shown as they are.
		return tag;
	}

	private int categoryColor(WorkshopItem item)
	{
		// The first known tag picks the accent colour.
		for (String tag : item.tags)
		{
			// Only singular spellings match here, so an item tagged only Cars falls back to the
			// accent colour.
			if ("Car".equalsIgnoreCase(tag)) return 0xFFFFA38C;
			if ("Track Piece".equalsIgnoreCase(tag)) return 0xFFB0D799;
			if ("Ambience".equalsIgnoreCase(tag)) return 0xFF91D7ED;
			if ("Track".equalsIgnoreCase(tag)) return 0xFFFFD38D;
			if ("Misc".equalsIgnoreCase(tag)) return 0xFFD4B0EF;
		}
		return ui.accent;
	}

	private void remove(WorkshopItem item)
	{
		// Asks for confirmation before the store removes the item.
		show(ui.dialog()
			.setTitle(word("Remove mod?", "Удалить мод?"))
			.setMessage(item.title + "\n\n" + word("The downloaded copy will be removed. You can download it again from Workshop.", "Скачанная копия будет удалена. Её можно снова скачать из Workshop."))
			.setNegativeButton(word("Keep", "Оставить"), null)
			.setPositiveButton(word("Remove", "Удалить"), (d, which) -> change(() -> store.remove(item.id))));
	}

	private void probe()
	{
		// Only one health check runs at a time.
		if (probing || dead || health == null)
			return;
		// Marked busy and timestamped before the worker starts, so the one-minute wait counts from
		// the start of the check.
		probing = true;
		lastProbe = System.currentTimeMillis();
		renderHealth();
		// Any exception from the API counts as offline.
		remote.execute(() -> {
			boolean ok = false;
			try
			{
				ok = WorkshopApi.probe();
			}
			catch (Exception ignored)
			{
			}
			// Copied into a final local so the posted lambda can capture it.
			boolean result = ok;
			main.post(() -> {
				// Do not update or notify a detached TextView after leaving the page.
				if (dead)
					return;
				// probing is cleared only here, so a probe whose result arrives after destruction
				// leaves it set.
				available = result;
				probing = false;
				renderHealth();
			});
		});
	}

	private void renderHealth()
	{
		if (health == null)
			return;
		// The text shows checking while a probe runs, otherwise online or offline from the last
		// result.
		health.setText("● Steam API\n" + word(
			probing ? "checking…" : (available ? "online" : "offline"),
			probing ? "проверка…" : (available ? "доступен" : "недоступен")));
		health.setTextColor(probing ? ui.muted : (available ? ui.good : 0xFFFFD166));
		health.setContentDescription(health.getText() +
			word(". Tap to check again", ". Нажми для повторной проверки"));
	}

	private EditText input(String hint, String value)
	{
		EditText result = new EditText(this);
		result.setTextColor(ui.text);
		result.setHintTextColor(ui.muted);
		result.setTextSize(15);
		result.setHint(hint);
		result.setText(value);
		result.setSelectAllOnFocus(false);
		result.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ui.accent));
		result.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
		return result;
	}

	private void hideKeyboard()
	{
		// Hides the soft keyboard for the focused view and then clears that focus; with nothing
		// focused it does neither.
		View focused = getCurrentFocus();
		InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (focused != null && manager != null)
			manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		if (focused != null)
			focused.clearFocus();
	}

	private void change(Change action)
	{
		change(action, null);
	}

	private void change(Change action, Runnable after)
	{
		// Runs the mutation on the single changes thread; on success the main thread forces a
		// refresh and then runs after, while on failure it shows the message, still refreshes, and
		// skips after.
		changes.execute(() -> {
			try
			{
				action.apply();
				main.post(() -> {
					if (dead)
						return;
					refreshEntries(true);
					if (after != null)
						after.run();
				});
			}
			catch (Exception e)
			{
				main.post(() -> {
					if (dead)
						return;
					toast(message(e));
					// Keep the UI model synchronized with any partial store update.
					refreshEntries(true);
				});
			}
		});
	}

	private String message(Throwable error)
	{
		// A missing or empty message falls back to the class's simple name, so an IOException
		// without a message shows IOException.
		String value = error.getMessage();
		return value == null || value.isEmpty() ? error.getClass().getSimpleName() : value;
	}

	private AlertDialog show(AlertDialog.Builder builder)
	{
		// Makes the new dialog current and clears detailId; details() sets detailId again after
		// this returns.
		AlertDialog result = ui.show(builder);
		shownDialog = result;
		detailId = "";
		// Clears the state only if this dialog is still the current one.
		result.setOnDismissListener(d -> {
			// A newer dialog may already have replaced this one;
			// do not erase that replacement.
			if (shownDialog == result)
			{
				shownDialog = null;
				detailId = "";
			}
		});
		// On tablets the dialog is capped at min(640dp, screen width − 64dp).
		if (tablet() && result.getWindow() != null)
			result.getWindow().setLayout(
				Math.min(ui.dp(640), getResources().getDisplayMetrics().widthPixels - ui.dp(64)),
				WindowManager.LayoutParams.WRAP_CONTENT);
		return result;
	}

	private void toast(String value)
	{
		Toast.makeText(this, value, Toast.LENGTH_LONG).show();
	}

	private String itemUrl(String id)
	{
		return "https://steamcommunity.com/sharedfiles/filedetails/?id=" + id;
	}

	private void open(String url)
	{
		try
		{
			// Opens the URL through a view intent; with no app to handle it, a toast says no
			// browser is available.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			toast(word("No browser is available", "На устройстве нет браузера"));
		}
	}
}
