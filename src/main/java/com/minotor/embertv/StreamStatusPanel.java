/*
 * Builds a D-pad friendly stream status screen inside a host LinearLayout and keeps it current
 * while it is open. refresh runs fetch on a single background thread and posts the result back to
 * the main handler, which stores snapshot and channels, draws the summary and the paged channel
 * list, and then lets schedule queue the next poll 15 seconds later. The busy flag allows one
 * fetch at a time, and the generation counter drops results that arrive after close. Search,
 * filter and channel dialogs set modal, which pauses polling; their dismiss callback clears it and
 * refreshes. Callers run start once the views exist and close when leaving.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreamStatusPanel {
    /**
     * Host callbacks. fetch calls request from the io thread and expects the JSON for a server
     * path. showDialog relies on dialog running onDismiss when the dialog closes, because that is
     * what clears modal and resumes polling. current and visible gate every fetch and poll, and
     * error turns an exception into the text shown in notice.
     */
    interface Api {
        JSONObject request(String path) throws Exception;
        void dialog(AlertDialog dialog, Runnable onDismiss);
        void back();
        boolean current();
        boolean visible();
        String error(Exception error);
    }

    /**
     * Delay from the end of one handled fetch to the next poll, since schedule only runs inside
     * refresh's main-thread callback.
     */
    private static final long REFRESH_MS = 15_000L;
    private final Activity activity;
    private final LinearLayout host;
    private final Api api;
    private final TvAppearance appearance;
    /**
     * Every view and field change runs on this handler. Only fetch runs on io, and because io is
     * single-threaded there are never two fetches at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Last successfully parsed channel list. It is replaced as a whole on each successful refresh
     * and read by the summary, the filter and the detail dialog.
     */
    private final List<JSONObject> channels = new ArrayList<>();
    /**
     * Maps channel id to row button for the rows now shown, in display order. renderRows compares
     * its key order with the wanted ids to decide whether to rebuild, and walks its values to
     * chain focus.
     */
    private final Map<String, Button> rowViews = new LinkedHashMap<>();
    /**
     * Each pager list holds one entry per pager in construction order: index 0 is the top pager
     * and index 1 the bottom one, which renderRows uses as the focus target below the last row.
     */
    private final List<Button> previousButtons = new ArrayList<>();
    private final List<Button> nextButtons = new ArrayList<>();
    private final List<TextView> pageLabels = new ArrayList<>();
    private TextView summary;
    private TextView progress;
    private TextView updated;
    private TextView discovery;
    private TextView count;
    private TextView notice;
    private Button searchButton;
    private Button filterButton;
    private final LinearLayout rows;
    /**
     * Whole last response, with the merged channels and the truncated flag. It is null before the
     * first success and after close, which selects the loading or waiting texts.
     */
    private JSONObject snapshot;
    /**
     * Open dialog. While it is set, visible() is false, so polls and refreshes stop, and no second
     * dialog can open.
     */
    private AlertDialog modal;
    /**
     * Changed only by close. A fetch callback compares it with the value it captured and gives up
     * on a mismatch.
     */
    private int generation;
    /**
     * Zero-based page of 36 rows into the filtered list. It can go out of range in movePage and is
     * clamped in renderRows.
     */
    private int page;
    private String query = "";
    private String filter = "";
    /**
     * Set when refresh starts and cleared in the main-thread callback, so a poll or dialog
     * dismissal during a fetch does not start another.
     */
    private boolean busy;
    /**
     * Volatile because fetch reads it through current() on the io thread.
     */
    private volatile boolean closed;

    /**
     * Appends all views to host once, in screen order: back button, title, summary, progress,
     * update line, discovery line, controls row, count, top pager, rows, bottom pager and notice.
     * No data is loaded until start.
     */
    StreamStatusPanel(Activity activity, LinearLayout host, Api api) {
        this.activity = activity;
        this.host = host;
        this.api = api;
        this.appearance = TvAppearance.current(activity);
        add(host, button(t("‹ Bandeja de ayuda", "‹ Support inbox"), "signals-back", api::back));
        add(host, label(t("Estado de señales", "Stream status"), 18, appearance.ink));
        summary = label(t("Cargando señales…", "Loading signals…"), 15, appearance.accent);
        add(host, summary);
        progress = label("", 14, appearance.ink);
        add(host, progress);
        updated = label(t("Esta página se actualiza cada 15 segundos mientras está abierta.",
                "This page refreshes every 15 seconds while it is open."), 12, appearance.muted);
        add(host, updated);
        discovery = label("", 12, appearance.muted);
        add(host, discovery);

        LinearLayout controls = row();
        searchButton = button(t("Buscar canal", "Search channels"), "signals-search", this::search);
        filterButton = button(t("Estado: Todos", "Status: All"), "signals-filter", this::chooseFilter);
        Button refresh = button(t("Actualizar", "Refresh"), "signals-refresh", this::refresh);
        controls.addView(searchButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
        controls.addView(filterButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1f));
        controls.addView(refresh, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Gives the three control buttons left and right focus links for D-pad travel.
        linkHorizontal(searchButton, filterButton, refresh);
        add(host, controls);
        count = label("", 12, appearance.muted);
        add(host, count);
        // The top pager is created before the bottom one, so it takes index 0 in the pager lists.
        addPager("top");

        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        add(host, rows);
        addPager("bottom");
        notice = label("", 13, appearance.accent);
        add(host, notice);
    }

    /**
     * Picks the English or Spanish text depending on TvText.english for this activity.
     */
    private String t(String es, String en) { return TvText.english(activity) ? en : es; }
    /**
     * Converts density-independent units to pixels, for example dp(7) is 14 pixels at density 2.0.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Checked on both threads: true only while the panel is not closed, the host reports it
     * current and the activity is neither finishing nor destroyed.
     */
    private boolean current() { return !closed && api.current() && !activity.isFinishing() && !activity.isDestroyed(); }
    private boolean visible() { return api.visible() && modal == null; }

    void start() { refresh(); }

    /**
     * Repeat calls do nothing. The generation bump invalidates callbacks already posted, removing
     * handler messages drops a queued poll and pending results, and shutdownNow interrupts a
     * running fetch, which checks the interrupt flag before each page request.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        main.removeCallbacksAndMessages(null);
        if (modal != null) { modal.dismiss(); modal = null; }
        io.shutdownNow();
        channels.clear();
        rowViews.clear();
        snapshot = null;
    }

    /**
     * Cancels any queued poll first so at most one is pending, then re-arms it only while current
     * and visible. With a dialog open nothing is queued, and the dialog's dismiss callback
     * restarts polling.
     */
    private void schedule() {
        main.removeCallbacks(poll);
        if (current() && visible()) main.postDelayed(poll, REFRESH_MS);
    }

    /**
     * Rechecks the state because it may have changed during the 15-second delay.
     */
    private final Runnable poll = () -> { if (current() && visible()) refresh(); };

    /**
     * Returns early when hidden, closed, covered by a dialog or already fetching. Otherwise it
     * starts a fetch whose result is handled on the main thread.
     */
    void refresh() {
        if (!current() || !visible() || busy) return;
        busy = true;
        // Cancels the pending poll now; schedule queues a fresh one once this fetch is handled.
        main.removeCallbacks(poll);
        int expected = generation;
        // Shows a loading message on the first load and a refreshing message when data is already
        // on screen.
        notice.setText(snapshot == null ? t("Cargando señales…", "Loading signals…") : t("Actualizando estado…", "Refreshing status…"));
        io.execute(() -> {
            Exception error = null;
            JSONObject result = null;
            try { result = fetch(); } catch (Exception e) { error = e; }
            Exception finalError = error;
            JSONObject finalResult = result;
            main.post(() -> {
                // Results that outlive close are dropped here. busy stays set, which does not
                // matter once the panel is closed.
                if (!current() || expected != generation) return;
                busy = false;
                // The panel is hidden or a dialog is open, so the result is discarded. busy is
                // cleared so the dismiss callback's refresh can fetch again. No poll is queued
                // here.
                if (!visible()) return;
                // On a fetch failure the old snapshot and channels stay on screen, and the notice
                // says so when earlier data exists.
                if (finalError != null) {
                    String message = api.error(finalError);
                    if (current()) notice.setText((snapshot == null ? "" : t("Se muestran los últimos datos recibidos. ", "Showing the last received data. ")) + message);
                    schedule();
                    return;
                }
                try {
                    // The new snapshot must be set before renderSummary, which reads it directly.
                    snapshot = finalResult;
                    channels.clear();
                    JSONArray rawChannels = finalResult.getJSONArray("channels");
                    for (int i = 0; i < rawChannels.length(); i++) channels.add(rawChannels.getJSONObject(i));
                    notice.setText("");
                    renderSummary();
                    renderRows(true);
                } catch (Exception e) {
                    String message = api.error(e);
                    if (current()) notice.setText(message);
                }
                // Queues the next poll after a success and also after a parse failure, so polling
                // continues.
                schedule();
            });
        });
    }

    /**
     * Runs on the io thread. It reads up to 10 pages of at most 2000 channels each, following
     * nextCursor, and merges them by id in a LinkedHashMap: a repeated id keeps its first position
     * but takes the later data. It stops at 20000 distinct ids and returns the first page's object
     * with channels replaced by the merged list. Ten full pages give exactly 20000 ids, so the
     * page limit and the size cap are reached together.
     */
    private JSONObject fetch() throws Exception {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        JSONObject first = null;
        String cursor = "";
        boolean truncated = false;
        // Only a page without a next cursor means the whole list was read.
        boolean complete = false;
        for (int page = 0; page < 10; page++) {
            // Aborts between pages once the panel is closed, hidden or interrupted by shutdownNow.
            // It uses api.visible() rather than visible(), so opening a dialog does not abort a
            // fetch that is already running.
            if (!current() || !api.visible() || Thread.currentThread().isInterrupted()) {
                throw new Exception("Signal view closed");
            }
            String path = "/api/support/stream-health?limit=" + 2000 +
                    (cursor.isEmpty() ? "" : "&cursor=" + cursor);
            JSONObject next = api.request(path);
            if (first == null) first = next;
            JSONArray rawChannels = next.getJSONArray("channels");
            // A page larger than the requested limit fails the whole fetch rather than being
            // trimmed.
            if (rawChannels.length() > 2000) {
                throw new Exception("Invalid signal page");
            }
            for (int i = 0; i < rawChannels.length(); i++) {
                JSONObject channel = rawChannels.getJSONObject(i);
                String id = channel.optString("id");
                // One invalid id fails the whole fetch, so no partial list replaces the current
                // one.
                if (!StreamStatusRules.channelId(id)) throw new Exception("Invalid channel identity");
                // The first new id beyond 20000 stops reading this page and marks the result
                // truncated. Ids already held keep updating until that point.
                if (merged.size() >= 20000 && !merged.containsKey(id)) {
                    truncated = true;
                    break;
                }
                merged.put(id, channel);
            }
            // A null or missing nextCursor becomes an empty string, which marks the last page.
            String nextCursor = next.isNull("nextCursor") ? "" : next.optString("nextCursor");
            if (nextCursor.isEmpty()) {
                complete = true;
                break;
            }
            // Each cursor must be a valid id and sort strictly after the previous one. For
            // example, "b" may follow "a", but getting "a" again fails, so a server that repeats a
            // cursor cannot loop through the 10 pages.
            if (!StreamStatusRules.channelId(nextCursor) ||
                    (!cursor.isEmpty() && nextCursor.compareTo(cursor) <= 0)) {
                throw new Exception("Invalid signal cursor");
            }
            // The list is already full, so no more pages are requested even though the server has
            // more.
            if (merged.size() >= 20000) {
                truncated = true;
                break;
            }
            cursor = nextCursor;
        }
        if (first == null) throw new Exception("Missing signal status");
        // The result is marked truncated when the id cap stopped reading, and also when 10 pages
        // ended without an empty cursor.
        return first.put("channels", new JSONArray(merged.values())).put("truncated", truncated || !complete);
    }

    /**
     * Counts channels by normalized status, with any status other than up, down or unscanned
     * counted as unconfirmed, then fills the progress, update and discovery lines from snapshot.
     * It must run after snapshot is set.
     */
    private void renderSummary() {
        int up = 0;
        int down = 0;
        int unknown = 0;
        int unchecked = 0;
        int enabled = 0;
        int quarantined = 0;
        for (JSONObject channel : channels) {
            String status = StreamStatusRules.status(channel.optString("status"));
            if (status.equals("up")) up++;
            else if (status.equals("down")) down++;
            else if (status.equals("unscanned")) unchecked++;
            else unknown++;
            if (channel.optBoolean("enabled")) enabled++;
        }
        summary.setText(t("Con señal: ", "Up: ") + up + "  ·  " +
                t("Sin señal: ", "Down: ") + down + "  ·  " +
                t("Sin confirmar: ", "Unconfirmed: ") + unknown + "  ·  " +
                t("Sin revisar: ", "Unscanned: ") + unchecked + "\n" +
                t("Activados globalmente: ", "Globally enabled: ") + enabled + " / " + channels.size());
        JSONObject progressInfo = snapshot.optJSONObject("progress");
        String statusLine = snapshot.optBoolean("running")
                ? t("Revisión en curso", "Scan in progress") : t("Sin revisión en curso", "No scan in progress");
        // Scan counts are shown only while a scan is running, and negative values are shown as 0.
        if (progressInfo != null && snapshot.optBoolean("running")) {
            statusLine += "  ·  " + Math.max(0, progressInfo.optInt("checked")) + " / " + Math.max(0, progressInfo.optInt("total")) +
                    "  ·  " + t("En proceso: ", "In flight: ") + Math.max(0, progressInfo.optInt("inFlight"));
        }
        if (progressInfo != null && progressInfo.optBoolean("circuitBroken")) {
            statusLine += "\n" + t("Se detectó un problema general de conexión.",
                    "A general connection problem was detected.");
        }
        progress.setText(statusLine);
        // The "showing the first N of total" note uses the total from the first page's object and
        // the size of the merged list.
        updated.setText(t("Actualizado: ", "Updated: ") + time(snapshot.optString("generatedAt")) +
                t("  ·  Se actualiza cada 15 s", "  ·  Refreshes every 15 s") +
                (snapshot.optBoolean("truncated")
                        ? "\n" + t("Mostrando los primeros ", "Showing the first ") + channels.size() +
                        t(" de ", " of ") + snapshot.optInt("total") : ""));
        JSONObject discoveryStatus = snapshot.optJSONObject("discovery");
        // The discovery line is hidden whenever the response has no discovery object.
        discovery.setVisibility(discoveryStatus == null ? View.GONE : View.VISIBLE);
        if (discoveryStatus != null) {
            JSONObject retention = discoveryStatus.optJSONObject("retention");
            String state = discoveryStatus.optBoolean("running") ? t("buscando", "searching") :
                    (discoveryStatus.optBoolean("enabled") ? t("activada", "on") : t("pausada", "paused"));
            String retentionText = discoveryStatus.optBoolean("cleanupEnabled")
                    ? t("Se retiran tras 14 días sin señal confirmada y otros 2 meses sin recuperar.",
                    "Removed after 14 confirmed down days and another 2 months without recovery.")
                    : t("La limpieza automática está pausada.", "Automatic cleanup is paused.");
            discovery.setText(t("Búsqueda de canales públicos: ", "Public channel discovery: ") + state +
                    "  ·  " + t("Añadidos: ", "Added: ") +
                    Math.max(0, discoveryStatus.optInt("totalAdded")) + "  ·  " +
                    t("Retirados: ", "Removed: ") +
                    Math.max(0, discoveryStatus.optInt("totalRemoved")) + "\n" +
                    t("En espera por caída: ", "Held for outage: ") +
                    (retention == null ? quarantined : Math.max(0, retention.optInt("quarantined"))) + ". " +
                    retentionText + " " +
                    t("Sin tickets del bot.", "No bot tickets."));
        }
    }

    /**
     * Keeps channel order and leaves each match decision to StreamStatusRules.matches, using the
     * current query and status filter.
     */
    private List<JSONObject> filtered() {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject channel : channels) {
            if (StreamStatusRules.matches(channel.optString("title"), channel.optString("country"),
                    channel.optString("id"), channel.optString("status"), query, filter)) matches.add(channel);
        }
        return matches;
    }

    /**
     * Shows one page of the filtered channels. When restoreFocus is set, which happens only on a
     * data refresh, it keeps the focused channel focused and in view.
     */
    private void renderRows(boolean restoreFocus) {
        List<JSONObject> matches = filtered();
        View currentFocus = activity.getCurrentFocus();
        boolean focusInside = inside(rows, currentFocus);
        // Row tags have the form "signal-" followed by the id. Focus outside the rows, or a tag
        // that is not text, gives an empty id.
        String focusedChannel = focusInside && currentFocus.getTag() instanceof String
                ? ((String) currentFocus.getTag()).replaceFirst("^signal-", "") : "";
        // Position of the focused row among the old rows, or -1. It is the fallback when that
        // channel leaves the page.
        int focusedIndex = new ArrayList<>(rowViews.keySet()).indexOf(focusedChannel);
        int oldPage = page;
        // Jumps to the page that now holds the focused channel. For example, a channel at match
        // index 80 is on page 80 / 36 = 2.
        if (restoreFocus && !focusedChannel.isEmpty()) {
            for (int i = 0; i < matches.size(); i++) {
                if (focusedChannel.equals(matches.get(i).optString("id"))) {
                    page = i / 36;
                    break;
                }
            }
        }
        // Clamps page using StreamStatusRules.page and the match count.
        page = StreamStatusRules.page(page, matches.size());
        // For example, page 2 with 100 matches gives start 72 and end min(100, 108) = 100, so 28
        // rows.
        int start = page * 36;
        int end = Math.min(matches.size(), start + 36);
        List<String> visibleIds = new ArrayList<>();
        for (int i = start; i < end; i++) visibleIds.add(matches.get(i).optString("id"));
        // When the same ids appear in the same order, the buttons are kept and only their text
        // changes, so a refresh does not disturb focus or scrolling.
        boolean sameRows = visibleIds.equals(new ArrayList<>(rowViews.keySet()));
        ScrollView scroll = ancestorScroll();
        // Read before any rebuild so the scroll position can be put back afterwards.
        int scrollY = scroll == null ? 0 : scroll.getScrollY();
        if (!sameRows) {
            rows.removeAllViews();
            rowViews.clear();
            for (String id : visibleIds) {
                Button channelButton = button("", "signal-" + id, () -> showChannel(id));
                rowViews.put(id, channelButton);
                add(rows, channelButton);
            }
        }
        for (int i = start; i < end; i++) {
            JSONObject channel = matches.get(i);
            Button channelButton = rowViews.get(channel.optString("id"));
            String text = rowText(channel);
            channelButton.setText(text);
            channelButton.setContentDescription(text);
        }
        // With no matches, the rows hold either nothing or the placeholder label from an earlier
        // empty render. The label is added or its text updated in place.
        if (matches.isEmpty()) {
            String empty = snapshot == null ? t("Esperando datos…", "Waiting for data…")
                    : t("No hay canales que coincidan.", "No matching channels.");
            if (rows.getChildCount() == 0) add(rows, label(empty, 14, appearance.muted));
            else if (rows.getChildAt(0) instanceof TextView) ((TextView) rows.getChildAt(0)).setText(empty);
        }
        // Ceiling division with a minimum of one page, for example 73 matches give (73 + 35) / 36
        // = 3 pages.
        int total = Math.max(1, (matches.size() + 36 - 1) / 36);
        for (TextView label : pageLabels) label.setText((page + 1) + " / " + total);
        for (Button button : previousButtons) button.setEnabled(page > 0);
        for (Button button : nextButtons) button.setEnabled(page + 1 < total);
        count.setText(matches.size() + t(" canales", " channels") + (query.isEmpty() ? "" : "  ·  " + query));
        // Builds the vertical focus chain. Up from the first row goes to the filter button. Down
        // from the last row goes to the bottom Next button if it is enabled, otherwise the bottom
        // Previous button, otherwise the filter button.
        List<Button> orderedRows = new ArrayList<>(rowViews.values());
        for (int i = 0; i < orderedRows.size(); i++) {
            Button channelButton = orderedRows.get(i);
            Button previous = i > 0 ? orderedRows.get(i - 1) : filterButton;
            channelButton.setNextFocusUpId(previous.getId());
            Button next = i + 1 < orderedRows.size() ? orderedRows.get(i + 1)
                    : (nextButtons.get(1).isEnabled() ? nextButtons.get(1)
                    : (previousButtons.get(1).isEnabled() ? previousButtons.get(1) : filterButton));
            channelButton.setNextFocusDownId(next.getId());
        }
        // Runs only after a rebuild during a refresh while focus was in the list. It refocuses the
        // same channel, otherwise the row at the same index clamped to the new count, otherwise
        // the filter button.
        if (!sameRows && restoreFocus && focusInside) {
            Button target = rowViews.get(focusedChannel);
            if (target == null && !orderedRows.isEmpty()) {
                target = orderedRows.get(Math.max(0, Math.min(focusedIndex, orderedRows.size() - 1)));
            }
            if (target == null) target = filterButton;
            target.requestFocus();
            // When the page and row index are unchanged, the old scroll offset is put back after
            // the focus change has had its effect. It is skipped if focus has moved again in the
            // meantime.
            if (scroll != null && oldPage == page && orderedRows.indexOf(target) == focusedIndex) {
                Button finalTarget = target;
                main.post(() -> {
                    if (current() && activity.getCurrentFocus() == finalTarget) {
                        scroll.scrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    /**
     * Builds a two-line label. The first line has the title, falling back to the id, a country
     * shown only when it is two capital letters, then status, scanning and stale flags. The second
     * line has the enabled state and the check time.
     */
    private String rowText(JSONObject channel) {
        String title = StreamStatusRules.visibleText(channel.optString("title"));
        if (title.isEmpty()) title = channel.optString("id");
        String country = channel.optString("country").matches("[A-Z]{2}") ? " · " + channel.optString("country") : "";
        return title + country + "  ·  " + status(channel.optString("status")) +
                (channel.optBoolean("scanning") ? t(" · Revisando", " · Scanning") : "") +
                (channel.optBoolean("stale") ? t(" · Dato antiguo", " · Stale") : "") + "\n" +
                (channel.optBoolean("enabled") ? t("Activado", "Enabled") : t("Desactivado", "Disabled")) +
                "  ·  " + t("Revisado: ", "Checked: ") + time(channel.optString("checkedAt"));
    }

    /**
     * The position text keeps each pager's tags distinct. Pager order in the three lists follows
     * the order of calls.
     */
    private void addPager(String position) {
        LinearLayout pager = row();
        Button previous = button(t("‹ Anterior", "‹ Previous"), "signals-prev-" + position, () -> movePage(-1));
        Button next = button(t("Siguiente ›", "Next ›"), "signals-next-" + position, () -> movePage(1));
        TextView label = label("1 / 1", 13, appearance.muted);
        label.setGravity(Gravity.CENTER);
        previousButtons.add(previous);
        nextButtons.add(next);
        pageLabels.add(label);
        pager.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        linkHorizontal(previous, next);
        add(host, pager);
    }

    /**
     * Does not clamp page itself; renderRows does that. It then moves focus to the first row of
     * the new page, if there is one.
     */
    private void movePage(int delta) {
        page += delta;
        renderRows(false);
        if (!rowViews.isEmpty()) rowViews.values().iterator().next().requestFocus();
    }

    /**
     * Opens a text dialog prefilled with the current query and limited to 100 characters. Search
     * stores the text as normalized by visibleText, Clear empties it, and both return to page 0.
     * Nothing opens while another dialog is up.
     */
    private void search() {
        if (modal != null) return;
        EditText value = new EditText(activity);
        TvControls.input(value, appearance);
        value.setSaveEnabled(false);
        value.setSingleLine(true);
        value.setInputType(InputType.TYPE_CLASS_TEXT);
        value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        value.setText(query);
        value.setContentDescription(t("Nombre o país del canal", "Channel name or country"));
        showDialog(new AlertDialog.Builder(activity).setTitle(t("Buscar canal", "Search channels")).setView(value)
                .setNegativeButton(t("Cancelar", "Cancel"), null)
                .setNeutralButton(t("Borrar búsqueda", "Clear search"), (dialog, which) -> {
                    query = "";
                    page = 0;
                    updateFilters();
                })
                .setPositiveButton(t("Buscar", "Search"), (dialog, which) -> {
                    query = StreamStatusRules.visibleText(value.getText().toString());
                    page = 0;
                    updateFilters();
                }).create());
    }

    /**
     * An empty filter means all statuses. The current filter is preselected, and a choice applies
     * at once and closes the dialog.
     */
    private void chooseFilter() {
        if (modal != null) return;
        String[] filters = new String[]{"", "up", "down", "unknown", "unscanned"};
        String[] labels = new String[filters.length];
        int checked = 0;
        for (int i = 0; i < filters.length; i++) {
            labels[i] = filters[i].isEmpty() ? t("Todos", "All") : status(filters[i]);
            if (filters[i].equals(filter)) checked = i;
        }
        showDialog(new AlertDialog.Builder(activity).setTitle(t("Estado de la señal", "Signal status"))
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    filter = filters[which];
                    page = 0;
                    updateFilters();
                    dialog.dismiss();
                })
                .setNegativeButton(t("Cancelar", "Cancel"), null).create());
    }

    /**
     * Updates the two button labels and their spoken descriptions, then redraws the rows without
     * moving focus into the list.
     */
    private void updateFilters() {
        searchButton.setText(query.isEmpty() ? t("Buscar canal", "Search channels") : t("Buscar: ", "Search: ") + query);
        filterButton.setText(t("Estado: ", "Status: ") + (filter.isEmpty() ? t("Todos", "All") : status(filter)));
        searchButton.setContentDescription(searchButton.getText());
        filterButton.setContentDescription(filterButton.getText());
        renderRows(false);
    }

    /**
     * Looks up the channel by id in the current list. If a refresh has removed it, no dialog
     * opens.
     */
    private void showChannel(String id) {
        if (modal != null) return;
        JSONObject selected = null;
        for (JSONObject channel : channels) if (id.equals(channel.optString("id"))) { selected = channel; break; }
        if (selected == null) return;
        String title = StreamStatusRules.visibleText(selected.optString("title"));
        if (title.isEmpty()) title = id;
        String message = rowText(selected) + "\n\n" + t("Última observación: ", "Latest observation: ") +
                reason(selected.optString("reason")) + "\n" +
                t("Control automático: ", "Automatic control: ") +
                (selected.optBoolean("automationEnabled") ? t("Activado", "Enabled") : t("Desactivado", "Disabled")) +
                "\n" + action(selected.optString("action"));
        showDialog(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(t("Cerrar", "Close"), null).create());
    }

    /**
     * modal is set before the dialog is shown so polls stop at once. On dismiss it is cleared only
     * if it still points to this dialog, and the refresh that follows also re-arms polling.
     */
    private void showDialog(AlertDialog dialog) {
        modal = dialog;
        main.removeCallbacks(poll);
        api.dialog(dialog, () -> {
            if (modal == dialog) modal = null;
            if (current()) refresh();
        });
    }

    /**
     * Maps a status normalized by StreamStatusRules to a display label, with anything else shown
     * as unconfirmed.
     */
    private String status(String value) {
        String status = StreamStatusRules.status(value);
        if (status.equals("up")) return t("Con señal", "Up");
        if (status.equals("down")) return t("Sin señal", "Down");
        if (status.equals("unscanned")) return t("Sin revisar", "Unscanned");
        return t("Sin confirmar", "Unconfirmed");
    }

    /**
     * Turns a server reason code into a sentence. Several limit and timeout codes share one text,
     * and unknown codes get a generic message.
     */
    private String reason(String value) {
        switch (value) {
            case "live-media": return t("Se confirmó una emisión en vivo.", "A live stream was confirmed.");
            case "confirmed-unavailable": return t("La señal no está disponible.", "The stream is unavailable.");
            case "missing-source": return t("El canal no tiene una señal configurada.", "No stream is configured for this channel.");
            case "blocked-target": return t("No se pudo comprobar este destino.", "This destination could not be checked.");
            case "encrypted": return t("La señal requiere un acceso compatible.", "The stream requires compatible access.");
            case "not-live": return t("No se confirmó una emisión en vivo.", "A live stream was not confirmed.");
            case "redirect-limit": case "variant-limit": case "oversize":
                return t("La comprobación llegó a un límite técnico.", "The check reached a technical limit.");
            case "invalid-media": return t("No se reconoció una señal reproducible.", "A playable stream was not recognized.");
            case "http-unconfirmed": return t("El servidor no confirmó la señal.", "The server did not confirm the stream.");
            case "timeout": case "run-timeout": case "channel-timeout":
                return t("La comprobación agotó el tiempo de espera.", "The check timed out.");
            case "network": return t("No se pudo comprobar la conexión.", "The connection could not be checked.");
            case "not-advancing": return t("No se confirmó que la emisión avanzara.", "The stream was not confirmed to be advancing.");
            case "intermittent": return t("La señal respondió de forma intermitente.", "The stream responded intermittently.");
            case "catalog-changed": return t("El canal cambió y necesita una nueva revisión.", "The channel changed and needs another check.");
            case "interrupted-before-switch": return t("La revisión se interrumpió antes de aplicar cambios.", "The scan was interrupted before changes were applied.");
            case "unscanned": return t("Todavía no se ha revisado esta señal.", "This stream has not been checked yet.");
            default: return t("No se pudo confirmar el estado de esta señal.", "This stream status could not be confirmed.");
        }
    }

    /**
     * Turns a server action code into a sentence, with unknown codes reported as no change to the
     * enabled state.
     */
    private String action(String value) {
        switch (value) {
            case "pending": return t("Los cambios de la revisión aún están pendientes.", "Changes from this scan are still pending.");
            case "enabled": return t("El control automático activó el canal.", "Automatic control enabled the channel.");
            case "disabled": return t("El control automático desactivó el canal.", "Automatic control disabled the channel.");
            case "owner-override": return t("Se conserva la decisión del propietario.", "The owner's decision is preserved.");
            case "connectivity-hold": return t("No se cambió el canal por un problema general de conexión.", "The channel was not changed because of a general connection problem.");
            case "not-applied": return t("No se aplicaron cambios al canal.", "No changes were applied to the channel.");
            default: return t("El estado de activación no cambió.", "The enabled state did not change.");
        }
    }

    /**
     * Parses strictly as UTC with milliseconds and a literal Z, so a timestamp without
     * milliseconds is shown as "—". Empty, null or the text "null" shows as not checked. The
     * output uses the app's locale in short date and time form.
     */
    private String time(String value) {
        if (value == null || value.isEmpty() || value.equals("null")) return t("Sin revisar", "Not checked");
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            parser.setLenient(false);
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                    TvText.locale(activity)).format(parser.parse(value));
        } catch (Exception ignored) { return "—"; }
    }

    /**
     * Walks up the parent chain from child. A null child gives false.
     */
    private static boolean inside(View parent, View child) {
        View current = child;
        while (current != null) {
            if (current == parent) return true;
            ViewParent parentView = current.getParent();
            current = parentView instanceof View ? (View) parentView : null;
        }
        return false;
    }

    /**
     * Returns the nearest ScrollView above host, or null, for saving and restoring the list's
     * scroll position.
     */
    private ScrollView ancestorScroll() {
        ViewParent parent = host.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        return view;
    }

    /**
     * Each button gets a generated id so focus links can name it, and a tag that renderRows reads
     * back. Clicks are ignored once the panel is no longer current, and the background changes
     * with focus.
     */
    private Button button(String text, String tag, Runnable action) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setTag(tag);
        button.setText(text);
        button.setContentDescription(text);
        button.setTextSize(13f);
        button.setTextColor(appearance.ink);
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(46));
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setFocusable(true);
        button.setOnClickListener(v -> { if (current()) action.run(); });
        button.setOnFocusChangeListener((v, focused) -> paint(v, focused));
        paint(button, false);
        return button;
    }

    /**
     * Builds a new rounded background each time: the focus colour and a 2dp accent border when
     * focused, the card colour and a 1dp border otherwise. It resets the padding on every call.
     */
    private void paint(View view, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? appearance.focus : appearance.card);
        drawable.setCornerRadius(dp(7));
        drawable.setStroke(dp(focused ? 2 : 1), focused ? appearance.accent : appearance.line);
        view.setBackground(drawable);
        view.setPadding(dp(12), dp(7), dp(12), dp(7));
    }

    /**
     * Adds the child at full width with a 5dp top margin.
     */
    private void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(5);
        parent.addView(child, layout);
    }

    /**
     * Links each button to its neighbours for left and right D-pad moves. The left edge of the
     * first button and the right edge of the last are left unset.
     */
    private static void linkHorizontal(Button... buttons) {
        for (int i = 0; i < buttons.length; i++) {
            if (i > 0) buttons[i].setNextFocusLeftId(buttons[i - 1].getId());
            if (i + 1 < buttons.length) buttons[i].setNextFocusRightId(buttons[i + 1].getId());
        }
    }
}
