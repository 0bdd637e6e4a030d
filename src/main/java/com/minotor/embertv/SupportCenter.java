/*
 * Runs a TV support screen inside a host layout: an inbox of tickets, a ticket thread, a
 * new-request form, an app-rating pane and a stream-status panel. Each view is rebuilt in full by
 * render from shared fields such as pane, selected, detail, tickets and the rating state. Most
 * network work goes through run, which calls the host Api on one background thread and posts the
 * result back to the main looper. A result is dropped there if close has bumped generation or the
 * screen is no longer current, and busy allows only one such request at a time. Callers call start
 * after construction and close when the screen goes away; markRead sends read receipts on the same
 * executor without taking busy.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** TV support inbox, stream status and app-rating workflows. One generation owns every callback. */
final class SupportCenter {
/**
 * Host contract. current and visible gate all work, and request performs a call by path and method
 * ("GET", "POST" or "DELETE" here) and returns parsed JSON. changed, cleared and deleted tell the
 * host that ticket or notification counts may have moved.
 */
interface Api {
    boolean current();
    boolean visible();
    JSONObject request(String path, String method, JSONObject body) throws Exception;
    String error(Exception failure);
    void notifications();
    String notificationStatus();
    /**
     * By default the dialog is shown and removed runs once it is dismissed, which is how
     * confirmDeleteReport learns that its confirmation dialog is gone.
     */
    default void dialog(AlertDialog created, Runnable removed) { created.setOnDismissListener(done -> removed.run()); created.show(); }
    /**
     * cleared and deleted receive the new notification summary, but by default they only forward
     * to changed.
     */
    default void cleared(JSONObject notifications) { changed(); }
    default void deleted(JSONObject notifications) { changed(); }
    void changed();
}
/**
 * Success callback of run; it runs on the main thread, and anything it throws is handled like a
 * failed request.
 */
private interface Done { void accept(JSONObject response) throws Exception; }
/**
 * Background part of run; it runs on the io thread and must not touch views.
 */
private interface Work { JSONObject run() throws Exception; }

private final Activity activity;
private final LinearLayout host;
private final String role;
private final Api api;
private final TvAppearance appearance;
/**
 * All results are posted through this handler, so field and view updates happen only on the main
 * thread.
 */
private final Handler main = new Handler(Looper.getMainLooper());
/**
 * A single worker thread, so requests and read receipts run one after another in submission order;
 * close shuts it down with shutdownNow.
 */
private final ExecutorService io = Executors.newSingleThreadExecutor();
/**
 * closed is set by close and never cleared. busy is true from the start of a run call until its
 * result is posted back.
 */
private boolean closed, busy;
/**
 * Only close increments this. run and markRead capture it at submit time and drop any posted
 * result whose token no longer matches.
 */
private int generation;
/**
 * Bumped on every render, so avatar loads bound by personRow for an earlier layout see a mismatch
 * and stop.
 */
private int photoRevision;
/**
 * pane is one of "inbox", "create", "thread", "rating" or "signals". selected holds the open
 * ticket id, and recipient holds the contact id chosen on the create pane.
 */
private String pane = "inbox", selected = "", recipient = "owner";
private LinearLayout body;
private TextView notice;
private EditText subjectField, messageField, commentField;
private JSONArray tickets = new JSONArray(), contacts = new JSONArray();
/**
 * notificationSummary is only fetched for owner and admin. detail is the last full thread
 * response, rating is the user's own rating, and ratings is the owner-only aggregate.
 */
private JSONObject notificationSummary, detail, rating, ratings;
private int stars;
private boolean ratingEditing;
/**
 * Tag of the view that had focus before the last render. render looks it up in the rebuilt tree so
 * the same control regains focus.
 */
private String focusKey = "";
/**
 * The request id is reused while the signature stays the same, so a create or reply that is resent
 * after a failure carries the same id.
 */
private String draftRequestId = "", draftSignature = "";
/**
 * Non-null while the delete dialog is open. hasDraft counts it, so refresh stays idle and does not
 * redraw beneath the dialog.
 */
private AlertDialog deleteConfirmation;
private StreamStatusPanel streamStatus;

/**
 * No network call happens here; start triggers the first inbox load.
 */
SupportCenter(Activity activity, LinearLayout host, String role, Api api) {
    this.activity = activity; this.host = host; this.role = role; this.api = api;
    appearance = TvAppearance.current(activity);
}
/**
 * Combines this object's own closed flag, the host's view of currency and the activity lifecycle.
 * Every callback checks it before touching views.
 */
private boolean current() { return !closed && api.current() && !activity.isFinishing() && !activity.isDestroyed(); }
/**
 * Picks the English text when TvText reports English, otherwise the Spanish one.
 */
private String t(String es, String en) { return TvText.english(activity) ? en : es; }
private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

void start() { loadInbox(); }
/**
 * generation is bumped first so results already posted fail their token check. shutdownNow
 * interrupts the worker, removeCallbacksAndMessages drops queued posts, and clearing the fields
 * makes hasDraft stop seeing old inputs.
 */
void close() {
    closed = true; generation++;
    closeStreamStatus();
    if (deleteConfirmation != null) { deleteConfirmation.dismiss(); deleteConfirmation = null; }
    io.shutdownNow(); main.removeCallbacksAndMessages(null);
    subjectField = messageField = commentField = null;
}
/**
 * Returns true when the key press was handled here. The inbox returns false so the host can leave,
 * and while a request is pending the press is consumed without moving.
 */
boolean back() {
    if (pane.equals("signals")) { leaveStreamStatus(); return true; }
    if (pane.equals("inbox")) return false;
    if (busy) return true;
    pane = "inbox"; selected = ""; loadInbox(); return true;
}
void resume() { refresh(); }
/**
 * Skips while a request is pending or a draft exists, so a resume or periodic refresh never wipes
 * typed text, a chosen star count or an open delete dialog.
 */
void refresh() {
    if (!current() || busy || hasDraft()) return;
    if (pane.equals("signals")) { if (streamStatus != null) streamStatus.refresh(); }
    else if (pane.equals("thread")) loadThread(selected, false);
    else if (pane.equals("inbox")) loadInbox();
}
private void closeStreamStatus() {
    if (streamStatus != null) { streamStatus.close(); streamStatus = null; }
}
/**
 * Draws the inbox from cached tickets right away and focuses its stream-status entry, then
 * reloads. The reload's render reads the tag "stream-status" from that focus and restores it.
 */
private void leaveStreamStatus() {
    closeStreamStatus();
    pane = "inbox"; selected = "";
    render();
    View entry = find(body, "stream-status");
    if (entry != null) entry.requestFocus();
    loadInbox();
}
/**
 * Only switches pane; render then calls renderStreamStatus, which creates the panel.
 */
private void openStreamStatus() {
    if (!current() || busy || !SupportRules.canViewStreamStatus(role)) return;
    pane = "signals"; selected = ""; render();
}
private void renderStreamStatus() {
    // Falls back to the inbox if the role may not view stream status.
    if (!SupportRules.canViewStreamStatus(role)) { pane = "inbox"; renderInbox(); return; }
    streamStatus = new StreamStatusPanel(activity, body, new StreamStatusPanel.Api() {
        @Override public boolean current() {
            // The panel's requests stop working once pane leaves "signals", because request throws
            // when this returns false.
            return SupportCenter.this.current() && SupportCenter.this.pane.equals("signals")
                && SupportRules.canViewStreamStatus(SupportCenter.this.role);
        }
        @Override public boolean visible() { return current() && SupportCenter.this.api.visible(); }
        @Override public JSONObject request(String path) throws Exception {
            if (!current()) throw new Exception("Support view changed");
            return SupportCenter.this.api.request(path, "GET", null);
        }
        @Override public String error(Exception failure) { return SupportCenter.this.api.error(failure); }
        @Override public void dialog(AlertDialog created, Runnable removed) { SupportCenter.this.api.dialog(created, removed); }
        @Override public void back() { SupportCenter.this.leaveStreamStatus(); }
    });
    streamStatus.start();
}
/**
 * The create and rating panes always count as drafts whatever their contents. A reply or message
 * box counts only when it holds non-blank text.
 */
private boolean hasDraft() {
    return deleteConfirmation != null
        || messageField != null && !messageField.getText().toString().trim().isEmpty()
        || pane.equals("create") || pane.equals("rating");
}

/**
 * Returns silently when not current or when another request is pending, so a second click during a
 * load is dropped rather than queued.
 */
private void run(Work work, Done done) {
    if (!current() || busy) return;
    busy = true; int token = generation;
    // The whole body is disabled while waiting; button clicks are also blocked through busy.
    enabled(body, false);
    if (notice != null) notice.setText(t("Conectando…", "Connecting…"));
    io.execute(() -> {
        JSONObject result = null; Exception failure = null;
        try {
            // A host that is no longer current makes the worker fail at once, and that failure is
            // reported through the error path below.
            if (!api.current()) throw new Exception();
            result = work.run();
        } catch (Exception error) { failure = error; }
        // Effectively final copies, because the main-thread lambda cannot capture the reassigned
        // locals.
        JSONObject output = result; Exception finalFailure = failure;
        main.post(() -> {
            // Results for a closed session or one replaced by close are discarded without touching
            // the views.
            if (!current() || token != generation) return;
            // busy is cleared before done runs, so done may start another run; the owner's rating
            // save depends on this when it chains a ratings reload.
            busy = false; enabled(body, true);
            if (notice != null) notice.setText("");
            try {
                if (finalFailure != null) throw finalFailure;
                done.accept(output);
            } catch (Exception error) {
                // Two failure messages are matched by exact text and trigger a reload instead of
                // an error notice. A changed stream report reloads the thread with a redraw and a
                // warning, and changed notifications reload the inbox with a hint.
                if (pane.equals("thread") && "Stream report changed. Refresh before deleting.".equals(error.getMessage())) {
                    loadThread(selected, true, t(
                        "El informe cambió. Revisa los mensajes nuevos antes de volver a confirmar su eliminación.",
                        "The report changed. Review the new messages before confirming deletion again."));
                    return;
                }
                if (pane.equals("inbox") && "Notifications changed. Refresh and try again.".equals(error.getMessage())) {
                    loadInbox(t(
                        "Los avisos cambiaron. Revisa la bandeja y vuelve a borrarlos si quieres.",
                        "Notifications changed. Review the inbox before clearing again."));
                    return;
                }
                // Any other failure, including the bare exceptions thrown by validation in done
                // callbacks, is turned into text by the host and shown in the notice.
                String text = api.error(error);
                if (current() && notice != null) notice.setText(text);
            }
        });
    });
}

private void loadInbox() { loadInbox(""); }
/**
 * Renders first when no body exists, so run has a tree to disable and a notice to write to. The
 * worker fetches notifications (staff only), then tickets and then contacts, and merges them into
 * one response object.
 */
private void loadInbox(String successMessage) {
    if (body == null) render();
    run(() -> {
        JSONObject notifications = staff() ? api.request("/api/support/notifications", "GET", null) : null;
        JSONObject value = api.request("/api/support/tickets", "GET", null);
        value.put("contacts", api.request("/api/support/contacts", "GET", null).getJSONArray("contacts"));
        if (notifications != null) value.put("notifications", notifications);
        return value;
    }, response -> {
        tickets = response.getJSONArray("tickets");
        contacts = response.getJSONArray("contacts");
        notificationSummary = response.optJSONObject("notifications");
        // A successful load always returns to the inbox and clears the selected ticket.
        pane = "inbox"; selected = "";
        // The notice is set after render because render creates a new notice view.
        render(); notice.setText(successMessage); api.changed();
    });
}
private boolean staff() { return role.equals("owner") || role.equals("admin"); }
/**
 * Sends the revision it last saw so the clear refers to a known state. A missing or malformed
 * revision, meaning anything other than 64 lowercase hex characters, reloads the inbox instead.
 */
private void clearNotifications() {
    if (!staff() || !pane.equals("inbox") || busy) return;
    String expected = notificationSummary == null ? "" : notificationSummary.optString("revision");
    if (!expected.matches("[a-f0-9]{64}")) { loadInbox(); return; }
    // Nothing is sent when the cached summary already shows zero unread.
    if (notificationSummary.optInt("unreadCount") <= 0) {
        notice.setText(t("No tienes avisos sin leer.", "You have no unread notifications."));
        return;
    }
    run(
        () -> api.request("/api/support/notifications/clear", "POST", json("revision", expected)),
        summary -> {
            // The reply must carry a valid revision and exactly zero unread. A missing unreadCount
            // reads as -1 and fails the check, and the bare exception is reported by run.
            if (!summary.optString("revision").matches("[a-f0-9]{64}")
                    || summary.optInt("unreadCount", -1) != 0) throw new Exception();
            notificationSummary = summary;
            // The local ticket rows are zeroed to match, without fetching the tickets again.
            for (int index = 0; index < tickets.length(); index++) {
                JSONObject ticket = tickets.optJSONObject(index);
                if (ticket != null) ticket.put("unreadCount", 0);
            }
            render();
            notice.setText(t(
                "Avisos borrados. Las conversaciones se conservan.",
                "Notifications cleared. Conversations are kept."));
            api.cleared(summary);
        });
}
private void loadThread(String ticketId, boolean redraw) { loadThread(ticketId, redraw, ""); }
/**
 * Ticket ids that fail SupportRules are ignored. Reply text typed for the same ticket is saved
 * first so a redraw can put it back.
 */
private void loadThread(String ticketId, boolean redraw, String successMessage) {
    if (!SupportRules.ticketId(ticketId)) return;
    String reply = selected.equals(ticketId) && messageField != null ? messageField.getText().toString() : "";
    run(() -> api.request("/api/support/tickets/" + ticketId, "GET", null), response -> {
        JSONObject ticket = response.getJSONObject("ticket");
        // The view is redrawn only when something shown changed: first load, a different ticket, a
        // new lastSequence, a status change or different author photos. For example, a refresh
        // that returns lastSequence 12 again with the same status and photos keeps the current
        // views, focus and cursor.
        boolean messagesChanged = detail == null || !selected.equals(ticketId)
            || detail.getJSONObject("ticket").optInt("lastSequence") != ticket.optInt("lastSequence")
            || !detail.getJSONObject("ticket").optString("status").equals(ticket.optString("status"))
            || !photoSignature(detail).equals(photoSignature(response));
        selected = ticketId; pane = "thread"; detail = response;
        if (redraw || messagesChanged) {
            render();
            if (messageField != null && !reply.isEmpty()) messageField.setText(reply);
        }
        // The notice is only overwritten when there is a message, so a quiet refresh leaves an
        // existing notice in place.
        if (!successMessage.isEmpty()) notice.setText(successMessage);
        markRead();
    });
}
/**
 * Runs only when the thread is visible and shows unread messages. It marks messages read through
 * the lastSequence seen now, so later messages stay unread, and it does not set busy or disable
 * the UI.
 */
private void markRead() {
    if (!current() || !api.visible() || detail == null || !pane.equals("thread")) return;
    JSONObject ticket = detail.optJSONObject("ticket");
    if (ticket == null || ticket.optInt("unreadCount") <= 0) return;
    String ticketId = selected; int sequence = ticket.optInt("lastSequence"); int token = generation;
    io.execute(() -> {
        try {
            if (!api.current() || !api.visible()) return;
            api.request("/api/support/tickets/" + ticketId + "/read", "POST", json("throughSequence", sequence));
            main.post(() -> {
                if (!current() || token != generation) return;
                // The cached unread count is cleared only if the same ticket is still open.
                try { if (ticketId.equals(selected) && detail != null) detail.getJSONObject("ticket").put("unreadCount", 0); }
                catch (Exception ignored) {}
                api.changed();
            });
        } catch (Exception error) { main.post(() -> { if (current() && token == generation) api.error(error); }); }
    });
}

/**
 * Rebuilds the whole tree. The focused tag is captured before views are removed, and the old
 * stream panel is closed so it stops polling. Fields are nulled so hasDraft and handlers never see
 * inputs from the previous layout.
 */
private void render() {
    if (!current()) return;
    View focused = activity.getCurrentFocus();
    if (focused != null && focused.getTag() instanceof String) focusKey = (String)focused.getTag();
    closeStreamStatus();
    // Invalidates the pending avatar bindings from the previous layout.
    photoRevision++;
    host.removeAllViews(); body = column(); host.addView(body);
    notice = label("", 13, appearance.accent); host.addView(notice);
    subjectField = messageField = commentField = null;
    if (pane.equals("signals")) renderStreamStatus();
    else if (pane.equals("create")) renderCreate();
    else if (pane.equals("thread") && detail != null) renderThread();
    else if (pane.equals("rating")) renderRating();
    else renderInbox();
    // Falls back to the first button when the saved tag no longer exists, for example after
    // leaving a thread whose message tags are gone.
    View restored = find(body, focusKey);
    if (restored != null) restored.requestFocus(); else firstButton(body);
}
/**
 * The intro text depends on role; the stream-status entry and the clear button appear only for
 * roles that may use them.
 */
private void renderInbox() {
    body.addView(label(role.equals("owner")
        ? t("Todas las solicitudes de ayuda y las valoraciones asociadas a cada cuenta.", "All support requests and ratings linked to each account.")
        : role.equals("admin")
        ? t("Tus solicitudes y las de tus usuarios asignadas a ti.", "Your requests and your users’ requests assigned to you.")
        : t("Contacta al propietario o a tu administrador.", "Contact the owner or your administrator."), 14, appearance.muted));
    if (SupportRules.canViewStreamStatus(role)) add(body, button(
        t("Estado de señales", "Stream status"), "stream-status", this::openStreamStatus));
    // New request is offered only when at least one contact exists. The recipient defaults to the
    // first contact's id, or "owner" when that entry has no id.
    if (contacts.length() > 0) add(body, button(t("Nueva solicitud", "New request"), "new", () -> {
        pane = "create"; draftRequestId = ""; draftSignature = ""; JSONObject first = contacts.optJSONObject(0);
        recipient = first != null ? first.optString("id", "owner") : "owner"; render();
    }));
    add(body, button(t("Valorar Tu Visión", "Rate Tu Visión"), "rating", this::loadRating));
    // The host changes notification settings, then render redraws so the label shows the new
    // status.
    add(body, button(t("Avisos: ", "Notifications: ") + api.notificationStatus(), "notifications", () -> { api.notifications(); render(); }));
    if (staff()) add(body, button(
        t("Borrar avisos sin leer", "Clear unread notifications"), "clear-notifications",
        this::clearNotifications));
    add(body, button(t("Actualizar", "Refresh"), "refresh", this::loadInbox));
    if (tickets.length() == 0) body.addView(label(t("Todavía no hay solicitudes.", "No requests yet."), 16, appearance.muted));
    for (int i = 0; i < tickets.length(); i++) {
        JSONObject ticket = tickets.optJSONObject(i);
        // Rows without a valid ticket id are skipped, so every row's click reaches loadThread with
        // an id it accepts.
        if (ticket == null || !SupportRules.ticketId(ticket.optString("id"))) continue;
        String id = ticket.optString("id");
        // A "● " prefix marks tickets that have unread messages.
        String row = (ticket.optInt("unreadCount") > 0 ? "● " : "") + ticket.optString("subject")
            + "  ·  " + status(ticket.optString("status"));
        JSONObject account = ticket.optJSONObject("createdBy");
        // Viewers do not see the creator's username.
        if (account != null && !role.equals("viewer")) row += "  ·  " + account.optString("username");
        add(body, personRow(account, button(row, "ticket-" + id, () -> loadThread(id, true))));
    }
}
private void renderCreate() {
    // Going back discards the draft without a reload and shows the cached inbox.
    add(body, button(t("‹ Bandeja de ayuda", "‹ Support inbox"), "back", () -> { pane = "inbox"; render(); }));
    body.addView(label(t("Enviar a", "Send to"), 15, appearance.muted));
    for (int i = 0; i < contacts.length(); i++) {
        JSONObject contact = contacts.optJSONObject(i);
        if (contact == null) continue;
        String id = contact.optString("id");
        // Only the "owner" and "admin" contacts are listed as recipients.
        if (!id.equals("owner") && !id.equals("admin")) continue;
        String label = (recipient.equals(id) ? "● " : "○ ") + (id.equals("owner") ? t("Propietario", "Owner") : t("Administrador", "Administrator"))
            + " · " + contact.optString("username");
        // Picking a recipient relabels the buttons in place instead of calling render, so typed
        // subject and message survive.
        add(body, personRow(contact, button(label, "recipient-" + id, () -> { recipient = id; updateRecipient(body, id); })));
    }
    subjectField = input(t("Asunto", "Subject"), 120, false, "subject");
    messageField = input(t("Mensaje", "Message"), 4000, true, "message");
    add(body, button(t("Enviar solicitud", "Send request"), "send", () -> {
        String subject = subjectField.getText().toString().trim(), message = messageField.getText().toString().trim();
        // The limits match the length filters on the fields (120 and 4000), and neither text may
        // be blank.
        if (!SupportRules.text(subject, 120, false) || !SupportRules.text(message, 4000, false)) {
            notice.setText(t("Escribe un asunto y un mensaje.", "Enter a subject and message.")); return;
        }
        // The signature joins recipient, subject and message with newlines; the same draft sent
        // again after a failure reuses its request id.
        String requestId = requestId(recipient + "\n" + subject + "\n" + message);
        run(() -> api.request("/api/support/tickets", "POST", json("recipient", recipient, "subject", subject, "message", message, "requestId", requestId)), response -> {
            // On success the draft id is dropped and the new ticket opens as a thread, using the
            // returned detail without another fetch.
            draftRequestId = ""; draftSignature = ""; detail = response; selected = response.getJSONObject("ticket").getString("id"); pane = "thread"; render(); api.changed();
        });
    }));
}
/**
 * Each message view is focusable and tagged by sequence, so focus can return to the same message
 * after a redraw.
 */
private void renderThread() {
    JSONObject ticket = detail.optJSONObject("ticket");
    if (ticket == null) return;
    add(body, button(t("‹ Bandeja de ayuda", "‹ Support inbox"), "back", this::loadInbox));
    body.addView(label(ticket.optString("subject"), 22, appearance.ink));
    body.addView(label(status(ticket.optString("status")), 14, appearance.accent));
    JSONArray messages = detail.optJSONArray("messages");
    if (messages != null) for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.optJSONObject(i); if (message == null) continue;
        JSONObject author = message.optJSONObject("author");
        String who = (author == null ? "" : author.optString("username"))
            + (message.optBoolean("mine") ? t(" (Tú)", " (You)") : "");
        // Any author role other than owner or admin is labelled as a viewer.
        if (author != null) who += " · " + (author.optString("role").equals("owner") ? t("Propietario", "Owner") : author.optString("role").equals("admin") ? t("Administrador", "Administrator") : t("Usuario", "Viewer"));
        TextView messageView = label(who + "  ·  " + date(message.optString("createdAt")) + "\n" + message.optString("text"), 15, appearance.ink);
        messageView.setFocusable(true); messageView.setTag("message-" + message.optInt("sequence"));
        messageView.setOnFocusChangeListener((view, gained) -> paint(view, gained)); paint(messageView, false);
        add(body, personRow(author, messageView));
    }
    JSONArray receipts = detail.optJSONArray("readReceipts");
    // Lists the usernames of readers; entries without a reader object are skipped.
    if (receipts != null && receipts.length() > 0) {
        StringBuilder readers = new StringBuilder(t("Leído por: ", "Read by: "));
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject reader = receipts.optJSONObject(i) == null ? null : receipts.optJSONObject(i).optJSONObject("reader");
            if (reader != null) { if (i > 0) readers.append(", "); readers.append(reader.optString("username")); }
        }
        body.addView(label(readers.toString(), 12, appearance.muted));
    }
    // The reply box appears only when the ticket is open and the server allows replies. An open
    // ticket with 200 or more messages instead shows the limit notice.
    if (ticket.optBoolean("canReply") && ticket.optString("status").equals("open")) {
        messageField = input(t("Tu respuesta", "Your reply"), 4000, true, "reply");
        add(body, button(t("Enviar respuesta", "Send reply"), "send-reply", () -> {
            String reply = messageField.getText().toString().trim();
            if (!SupportRules.text(reply, 4000, false)) { notice.setText(t("Escribe tu respuesta.", "Enter your reply.")); return; }
            // The target is captured at click time so the post goes to the ticket whose reply was
            // typed.
            String target = selected; String requestId = requestId(target + "\n" + reply);
            run(() -> api.request("/api/support/tickets/" + target + "/messages", "POST", json("text", reply, "requestId", requestId)), response -> {
                // focusKey is set so the redraw returns focus to the fresh reply box; markRead
                // then clears any unread count in the returned detail.
                draftRequestId = ""; draftSignature = ""; detail = response; focusKey = "reply"; render(); markRead(); api.changed();
            });
        }));
    } else if (ticket.optString("status").equals("open") && ticket.optInt("messageCount") >= 200) {
        body.addView(label(t("Esta conversación llegó al límite de mensajes. Crea otra solicitud para continuar.", "This conversation reached its message limit. Create another request to continue."), 14, appearance.muted));
    }
    if (ticket.optBoolean("canChangeStatus")) {
        // The button toggles the status: an open ticket is closed and any other status is
        // reopened.
        boolean close = ticket.optString("status").equals("open");
        add(body, button(close ? t("Cerrar solicitud", "Close request") : t("Reabrir solicitud", "Reopen request"), "status", () -> {
            run(() -> api.request("/api/support/tickets/" + selected + "/status", "POST", json("status", close ? "closed" : "open")), response -> { detail = response; render(); api.changed(); });
        }));
    }
    add(body, button(t("Actualizar conversación", "Refresh conversation"), "refresh-thread", () -> loadThread(selected, true)));
    if (canDeleteReport(ticket)) add(body, button(t("Eliminar informe del bot", "Delete bot report"), "delete-report", this::confirmDeleteReport));
}
/**
 * Role and server flags are passed to SupportRules, which decides; a missing ticket is never
 * deletable.
 */
private boolean canDeleteReport(JSONObject ticket) {
    return ticket != null && SupportRules.canDeleteReport(
        role,
        ticket.optString("system"),
        ticket.optBoolean("ownerOnly"),
        ticket.optBoolean("canDelete"));
}
/**
 * Guards against a pending request, a second dialog or a disallowed ticket. The DELETE sends the
 * lastSequence seen now (1 to 200), and a report that changed since then comes back as the message
 * that run maps to a thread reload.
 */
private void confirmDeleteReport() {
    JSONObject ticket = detail == null ? null : detail.optJSONObject("ticket");
    if (!current() || !pane.equals("thread") || busy || deleteConfirmation != null
            || !canDeleteReport(ticket)) return;
    String target = selected; int expected = ticket.optInt("lastSequence");
    if (!SupportRules.ticketId(target) || expected < 1 || expected > 200) return;
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(t("Eliminar informe del bot", "Delete bot report"))
        .setMessage(t(
            "Se eliminará permanentemente toda esta conversación del bot, incluidas tus respuestas. No se puede deshacer.",
            "This entire bot conversation, including your replies, will be permanently deleted. This cannot be undone."))
        .setNegativeButton(t("Cancelar", "Cancel"), null)
        .setPositiveButton(t("Eliminar permanentemente", "Delete permanently"), (box, action) -> {
            // The click checks again, because the thread may have been refreshed or left while the
            // dialog was open.
            JSONObject current = detail == null ? null : detail.optJSONObject("ticket");
            if (!current() || !pane.equals("thread") || !target.equals(selected)
                || !canDeleteReport(current)) return;
            run(() -> api.request("/api/support/tickets/" + target, "DELETE",
                json("lastSequence", expected)), response -> {
                    JSONObject summary = response.optJSONObject("notifications");
                    // Success needs ok, the same deleted id and a complete notification summary;
                    // otherwise a bare exception goes through run's error path.
                    if (!response.optBoolean("ok") || !target.equals(response.optString("deletedId"))
                            || summary == null || !summary.optString("revision").matches("[a-f0-9]{64}")
                            || summary.optInt("unreadCount", -1) < 0
                            || summary.optInt("unreadTickets", -1) < 0
                            || summary.optJSONArray("tickets") == null) throw new Exception();
                    // The deleted ticket is removed from the cached list instead of reloading the
                    // inbox.
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < tickets.length(); i++) {
                        JSONObject value = tickets.optJSONObject(i);
                        if (value != null && !target.equals(value.optString("id"))) remaining.put(value);
                    }
                    tickets = remaining; notificationSummary = summary; detail = null; selected = "";
                    // Focus lands on the Refresh button of the redrawn inbox.
                    pane = "inbox"; draftRequestId = ""; draftSignature = ""; focusKey = "refresh";
                    render(); notice.setText(t("Informe del bot eliminado permanentemente.",
                        "Bot report permanently deleted.")); api.deleted(summary);
                });
        }).create();
    deleteConfirmation = dialog;
    // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    // The dismiss callback clears the field only if it still refers to this dialog, so a newer
    // dialog is never forgotten.
    api.dialog(dialog, () -> { if (deleteConfirmation == dialog) deleteConfirmation = null; });
    // Cancel gets the initial focus. getButton returns null until the dialog is shown, hence the
    // check.
    Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    if (negative != null) negative.requestFocus();
}

/**
 * Owners also fetch all ratings. With no existing rating, stars starts at 0 and the pane opens in
 * edit mode.
 */
private void loadRating() { run(() -> {
    JSONObject value = api.request("/api/support/rating", "GET", null);
    if (role.equals("owner")) value.put("ratings", api.request("/api/support/ratings", "GET", null));
    return value;
}, response -> { rating = response.optJSONObject("rating"); ratings = response.optJSONObject("ratings"); stars = rating == null ? 0 : rating.optInt("stars"); ratingEditing = rating == null; pane = "rating"; render(); }); }
/**
 * Shows the saved rating with an Edit button, or the star picker and comment box when there is no
 * rating or an edit is in progress.
 */
private void renderRating() {
    add(body, button(t("‹ Bandeja de ayuda", "‹ Support inbox"), "back", () -> { pane = "inbox"; render(); }));
    body.addView(label(t("¿Cómo va Tu Visión?", "How is Tu Visión working?"), 21, appearance.ink));
    body.addView(label(t("Tu comentario y estrellas pueden mostrarse públicamente sin tu nombre de cuenta. Al editar, reemplazas tu valoración anterior.", "Your comment and stars may appear publicly without your account name. Editing replaces your previous rating."), 14, appearance.muted));
    if (rating != null && !ratingEditing) {
        body.addView(label(rating.optInt("stars") + " / 5 · " + date(rating.optString("updatedAt")), 16, appearance.accent));
        body.addView(label(rating.optString("comment"), 14, appearance.ink));
        add(body, button(t("Editar valoración", "Edit rating"), "edit-rating", () -> { ratingEditing = true; stars = rating.optInt("stars"); render(); }));
    } else {
        LinearLayout starRow = new LinearLayout(activity); starRow.setOrientation(LinearLayout.HORIZONTAL);
        List<Button> starButtons = new ArrayList<>();
        for (int value = 1; value <= 5; value++) {
            int chosen = value;
            // A star click relabels the buttons in place, so the comment text is kept. For
            // example, choosing 3 sets stars to 3 and the first three buttons read ★ 1, ★ 2 and ★
            // 3.
            Button star = button((stars >= value ? "★" : "☆") + " " + value, "star-" + value, () -> {
                stars = chosen; for (int i = 0; i < starButtons.size(); i++) starButtons.get(i).setText((i < stars ? "★" : "☆") + " " + (i + 1));
            });
            star.setContentDescription(value + t(" de 5 estrellas", " of 5 stars")); starButtons.add(star);
            starRow.addView(star, new LinearLayout.LayoutParams(0, dp(48), 1f));
        }
        // Left and right focus are linked by generated ids so the remote moves along the star row.
        for (int i = 0; i < starButtons.size(); i++) {
            if (i > 0) starButtons.get(i).setNextFocusLeftId(starButtons.get(i - 1).getId());
            if (i + 1 < starButtons.size()) starButtons.get(i).setNextFocusRightId(starButtons.get(i + 1).getId());
        }
        body.addView(starRow);
        commentField = input(t("Comentario opcional", "Optional feedback"), 2000, true, "comment");
        if (rating != null) commentField.setText(rating.optString("comment"));
        add(body, button(rating == null ? t("Publicar valoración", "Post rating") : t("Volver a publicar", "Repost rating"), "save-rating", () -> {
            String comment = commentField.getText().toString().trim();
            // Stars must pass SupportRules.rating, and the comment may be empty but is capped at
            // 2000 characters.
            if (!SupportRules.rating(stars) || !SupportRules.text(comment, 2000, true)) { notice.setText(t("Elige de 1 a 5 estrellas.", "Choose 1 to 5 stars.")); return; }
            run(() -> api.request("/api/support/rating", "POST", json("stars", stars, "comment", comment)), response -> {
                rating = response.optJSONObject("rating"); ratingEditing = false; render(); notice.setText(t("Valoración publicada. Gracias.", "Rating posted. Thank you.")); api.changed();
                // For owners, the ratings list is reloaded in a second request and the thank-you
                // notice is set again after that render.
                if (role.equals("owner")) run(() -> api.request("/api/support/ratings", "GET", null), ratingsResponse -> { ratings = ratingsResponse; render(); notice.setText(t("Valoración publicada. Gracias.", "Rating posted. Thank you.")); });
            });
        }));
        if (rating != null) add(body, button(t("Cancelar cambios", "Cancel changes"), "cancel-rating", () -> {
            // Cancelling restores the saved star count and leaves edit mode without sending
            // anything.
            ratingEditing = false; stars = rating.optInt("stars"); render();
        }));
    }
    // Owner-only summary: count, average (0 when absent) and one focusable row per rating.
    if (role.equals("owner") && ratings != null) {
        body.addView(label(t("Valoraciones de la app", "App ratings") + " · " + ratings.optInt("count") + " · " + t("Promedio: ", "Average: ") + ratings.optDouble("average", 0) + " / 5", 18, appearance.accent));
        JSONArray values = ratings.optJSONArray("ratings");
        if (values != null) for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i); if (item == null) continue;
            TextView row = label(item.optString("username") + " · " + item.optInt("stars") + " / 5\n" + item.optString("comment"), 14, appearance.ink);
            row.setFocusable(true); row.setTag("review-" + i); row.setOnFocusChangeListener((view, gained) -> paint(view, gained));
            add(body, row);
        }
    }
}
private String status(String value) { return value.equals("closed") ? t("Cerrada", "Closed") : t("Abierta", "Open"); }
/**
 * Picks an avatar by hashing the username into the avatar list; masking with 0x7fffffff keeps the
 * index non-negative, so with 8 avatars it falls in 0 to 7. "luna" is used when the list is empty
 * or an entry has no id.
 */
private View personRow(JSONObject user, View content) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.TOP);
    String username = user == null ? "" : user.optString("username");
    JSONArray avatars = TvAppearance.avatars(activity);
    String avatarId = "luna";
    if (avatars.length() > 0) {
        JSONObject item = avatars.optJSONObject((username.hashCode() & 0x7fffffff) % avatars.length());
        if (item != null) avatarId = item.optString("id", "luna");
    }
    ImageView avatar = TvAppearance.avatarView(activity, avatarId, t("Imagen de ", "Picture of ") + username);
    avatar.setFocusable(false); avatar.setTag("support-photo");
    LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(32), dp(32));
    avatarParams.topMargin = dp(6); avatarParams.rightMargin = dp(8);
    row.addView(avatar, avatarParams);
    row.addView(content, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    // The photo load checks the layout revision and the ticket captured now, so it stops after a
    // redraw or a ticket switch.
    int layoutRevision = photoRevision; String loadedTicket = selected;
    TvProfilePhotos.get(activity).bindSupport(avatar, user, () -> current() && layoutRevision == photoRevision && loadedTicket.equals(selected));
    return row;
}
/**
 * Walks the tree and swaps the two-character marker at the start of every recipient button: "● "
 * for the active id and "○ " for the others.
 */
private static void updateRecipient(View view, String active) {
    if (view instanceof Button && view.getTag() instanceof String
            && ((String)view.getTag()).startsWith("recipient-")) {
        Button option = (Button)view;
        String label = option.getText().toString();
        option.setText((((String)view.getTag()).equals("recipient-" + active) ? "● " : "○ ")
            + label.substring(2));
    }
    if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup)view;
        for (int i = 0; i < group.getChildCount(); i++) updateRecipient(group.getChildAt(i), active);
    }
}
/**
 * Joins each message author's photo id with ';', so an added, removed or changed photo changes the
 * string and forces a thread redraw.
 */
private static String photoSignature(JSONObject ticket) {
    StringBuilder signature = new StringBuilder();
    JSONArray messages = ticket == null ? null : ticket.optJSONArray("messages");
    if (messages == null) return "";
    for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.optJSONObject(i);
        JSONObject author = message == null ? null : message.optJSONObject("author");
        signature.append(TvProfilePhotos.photoId(author == null ? null : author.optJSONObject("photo"))).append(';');
    }
    return signature.toString();
}
/** Keeps one request id while the draft text stays the same. */
private String requestId(String signature) {
    // A new UUID is drawn only when there is no id yet or the signature differs; success handlers
    // clear both fields so the next draft starts fresh.
    if (draftRequestId.isEmpty() || !draftSignature.equals(signature)) {
        draftRequestId = UUID.randomUUID().toString(); draftSignature = signature;
    }
    return draftRequestId;
}
/**
 * Only reformats the text of a timestamp by swapping T for a space and removing a trailing .000Z
 * or Z; no time zone conversion happens.
 */
private String date(String value) { return value.replace('T', ' ').replace(".000Z", "").replace("Z", ""); }
private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
/**
 * Sizes above 18 are capped, so a title asked for at 22 is shown at 18.
 */
private TextView label(String text, int size, int color) { TextView value = new TextView(activity); value.setText(text); value.setTextColor(color); value.setTextSize(Math.min(size, 18)); value.setPadding(dp(8), dp(6), dp(8), dp(6)); return value; }
private Button button(String text, String tag, Runnable action) {
    // A generated id is needed for setNextFocusLeftId and setNextFocusRightId links. The tag is
    // the key that render uses to restore focus.
    Button value = new Button(activity); value.setId(View.generateViewId()); value.setTag(tag);
    value.setText(text); value.setContentDescription(text); value.setTextColor(appearance.ink);
    value.setTextSize(14); value.setAllCaps(false); value.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    value.setMinHeight(dp(48)); value.setMaxLines(2); value.setEllipsize(TextUtils.TruncateAt.END);
    value.setFocusable(true); value.setOnFocusChangeListener((view, gained) -> paint(view, gained));
    // Clicks are ignored while a request is pending or after close, even on buttons that are not
    // disabled.
    value.setOnClickListener(view -> { if (current() && !busy) action.run(); });
    paint(value, false);
    value.setPadding(dp(16), dp(8), dp(16), dp(8));
    return value;
}
private EditText input(String hint, int limit, boolean multiline, String tag) {
    body.addView(label(hint, 13, appearance.muted));
    // Saving is turned off so Android's state restore does not refill rebuilt fields; loadThread
    // puts reply text back itself.
    EditText field = new EditText(activity); TvControls.input(field, appearance); field.setId(View.generateViewId()); field.setTag(tag); field.setSaveEnabled(false);
    field.setTextColor(appearance.ink); field.setTextSize(14); field.setSingleLine(!multiline);
    field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    // The length filter stops typing at the same limit that the send handlers check.
    field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); field.setContentDescription(hint);
    field.setPadding(dp(12), dp(8), dp(12), dp(8));
    field.setOnFocusChangeListener((view, gained) -> paint(view, gained)); paint(field, false);
    body.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(multiline ? 108 : 48)));
    return field;
}
/**
 * -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height, with a 7dp gap above
 * each child.
 */
private void add(LinearLayout parent, View child) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(7); parent.addView(child, params); }
/**
 * Draws a rounded card with a thicker accent border when focused. Button padding is set again
 * because replacing the background can reset it.
 */
private void paint(View view, boolean focused) {
    GradientDrawable shape = new GradientDrawable(); shape.setColor(focused ? appearance.focus : appearance.card);
    shape.setCornerRadius(dp(7)); shape.setStroke(dp(focused ? 2 : 1), focused ? appearance.accent : appearance.line);
    view.setBackground(shape);
    if (view instanceof Button) view.setPadding(dp(16), dp(8), dp(16), dp(8));
}
/**
 * Recursively enables or disables a view and all its descendants; a null root is ignored.
 */
private static void enabled(View view, boolean value) { if (view == null) return; view.setEnabled(value); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup)view; for (int i = 0; i < group.getChildCount(); i++) enabled(group.getChildAt(i), value); } }
/**
 * Depth-first search for the first view whose tag equals the given key.
 */
private static View find(View root, String tag) { if (tag.equals(root.getTag())) return root; if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup)root; for (int i = 0; i < group.getChildCount(); i++) { View found = find(group.getChildAt(i), tag); if (found != null) return found; } } return null; }
/**
 * Focuses the first Button found depth-first and reports whether one existed.
 */
private static boolean firstButton(View root) { if (root instanceof Button) { root.requestFocus(); return true; } if (root instanceof ViewGroup) { ViewGroup group = (ViewGroup)root; for (int i = 0; i < group.getChildCount(); i++) if (firstButton(group.getChildAt(i))) return true; } return false; }
/**
 * Takes alternating key and value arguments. The checked JSONException is rethrown as an unchecked
 * exception so callers inside lambdas need no try block.
 */
private static JSONObject json(Object... values) { try { JSONObject object = new JSONObject(); for (int i = 0; i < values.length; i += 2) object.put((String)values[i], values[i + 1]); return object; } catch (Exception e) { throw new IllegalArgumentException(e); } }
}
