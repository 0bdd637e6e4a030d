/*
 * Builds a remote-controlled account administration screen inside a host layout. Loading fetches
 * accounts and the channel library through Api.request on one background thread, and run posts
 * each result back to the main thread, where render rebuilds either the account list or one
 * account's detail page. Every server call goes through run, which allows one request at a time
 * through the busy flag, disables the controls meanwhile, and discards results that arrive after
 * close has bumped revision. Dialogs opened through show are tracked so resume and close can
 * dismiss them, and password fields are tracked in secrets so they can be masked and cleared. The
 * buttons offered depend on role, the actor's own country and channel access, and the
 * password-reset permission returned by the server.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns all state for one management session; it must be driven from the main thread, because
 * worker results are always handed back through the main-looper handler before any field or view
 * is touched.
 */
final class AccountManager {
    /**
     * Host services: current gates every UI update and every worker request, request performs one
     * JSON call given path, HTTP method and optional body, error turns any failure into the text
     * shown in the notice, channelsChanged is called after a channel is enabled or disabled for
     * everyone, and dialog receives each dialog together with the runnable that masks it, untracks
     * it and runs its cleanup.
     */
    interface Api {
        boolean current();
        JSONObject request(String path, String method, JSONObject body) throws Exception;
        String error(Exception error);
        void channelsChanged();
        void dialog(AlertDialog dialog, Runnable restore);
    }

    /**
     * Work runs on the background thread and may throw; Done runs on the main thread, and anything
     * it throws is routed to the same error path as a failed request. Failed receives the message
     * already produced by Api.error.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void accept(JSONObject result) throws Exception; }
    private interface Failed { void accept(String error); }
    private interface CountriesChosen { void accept(Set<String> codes); }
    private interface MonthsChosen { void accept(int months); }

    private final Activity activity;
    private final LinearLayout host;
    /**
     * Handler used to bring each background result back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker, so requests execute strictly one after another; close shuts it down,
     * interrupting any request still running.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Dialogs currently shown through show; resume and close dismiss them, and maskSecrets walks
     * their windows.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Password fields that may still hold text; scrub removes a field once cleared, and close
     * clears whatever remains.
     */
    private final List<EditText> secrets = new ArrayList<>();
    /**
     * Accounts from the last successful load, sorted by username, so the list and the detail
     * lookup in item see the same order.
     */
    private final List<JSONObject> accounts = new ArrayList<>();
    private final List<JSONObject> channels = new ArrayList<>();
    /**
     * Countries the signed-in actor may grant; "*" is shown as all countries and is added locally
     * for the owner role after every load.
     */
    private final Set<String> actorCountries = new LinkedHashSet<>();
    /**
     * Channel ids that the actor's own access excludes; these channels never appear in the channel
     * editor.
     */
    private final Set<String> actorBlocked = new LinkedHashSet<>();
    private final String actor;
    private final String role;
    private final Api api;
    private final TvAppearance appearance;
    private final int INK;
    private final int MUTED;
    private final int ACCENT;
    private LinearLayout body;
    private TextView notice;
    private String selected = "";
    private String accountSearch = "";
    /**
     * busy is true while a request is in flight; refreshAfterRequest records a resume that arrived
     * during it; actorExpired feeds favorite eligibility in the channel editor.
     */
    private boolean busy, closed, refreshAfterRequest, canResetPasswords, actorExpired;
    /**
     * Bumped by close; each run captures it at start and drops its result when it no longer
     * matches.
     */
    private int revision;

    /**
     * Colours are read once from the current appearance, so a theme change only shows after a new
     * manager is built.
     */
    AccountManager(Activity activity, LinearLayout host, String actor, String role, Api api) {
        this.activity = activity; this.host = host; this.actor = actor; this.role = role; this.api = api;
        appearance = TvAppearance.current(activity); INK = appearance.ink; MUTED = appearance.muted; ACCENT = appearance.accent;
    }

    /**
     * True only while this manager is open, the host session is still valid and the activity is
     * alive; every render, dialog and button action checks it first.
     */
    private boolean current() {
        return !closed && api.current() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private String localized(String spanish, String english) { return TvText.english(activity) ? english : spanish; }
    /**
     * Rounds dp times screen density, e.g. 48 dp at density 1.5 gives 72 px, and 7 dp at density
     * 2.0 gives 14 px.
     */
    private int dpToPixels(int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Opens on the account list, since an empty selection means no detail page.
     */
    void start() { load(""); }

    /**
     * A resume during a request is deferred: run's final step sees refreshAfterRequest and calls
     * resume again once busy is clear. Otherwise open dialogs are closed and the data reloads,
     * keeping the selected account if it still exists.
     */
    void resume() {
        if (!current()) return;
        if (busy) refreshAfterRequest = true;
        else { for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); load(selected); }
    }

    /**
     * Hides the text of every tracked password field and of every field inside open dialog
     * windows, without clearing them.
     */
    void maskSecrets() {
        for (EditText field : secrets) PasswordVisibility.mask(field);
        for (AlertDialog dialog : dialogs) {
            if (dialog.getWindow() != null) PasswordVisibility.maskAll(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Idempotent; bumping revision makes any request still on the worker skip its callbacks, and
     * password text is masked and emptied before the dialogs are dismissed.
     */
    void close() {
        if (closed) return; closed = true; revision++; maskSecrets();
        for (EditText field : secrets) field.setText("");
        secrets.clear();
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear(); ioExecutor.shutdownNow();
    }

    /**
     * Returns true when the key press was consumed: it is swallowed while a request runs, and a
     * detail page returns to the list; only the list itself lets the host handle back.
     */
    boolean back() {
        if (busy) return true;
        if (!selected.isEmpty()) { selected = ""; render(); return true; }
        return false;
    }

    /**
     * The selection is stored before the request so the render that follows the response opens
     * that account. The first call renders an empty frame so run has a body to disable and a
     * notice to write "Connecting…" into.
     */
    private void load(String account) {
        selected = account;
        if (body == null) render();
        // Both GET calls run in one background job; the channel response is attached under
        // "library" so the main-thread callback receives a single object.
        run(() -> { JSONObject response = api.request("/api/manage/accounts", "GET", null); response.put("library", api.request("/api/manage/channels", "GET", null)); return response; },
            response -> {
            JSONArray loadedAccounts = response.getJSONArray("accounts");
            JSONArray loadedChannels = response.getJSONObject("library").getJSONArray("channels");
            accounts.clear(); channels.clear();
            // Each username must survive AccountManagementRules.username unchanged; a single
            // mismatch throws, the notice shows the error and render is not reached.
            for (int index = 0; index < loadedAccounts.length(); index++) { JSONObject item = loadedAccounts.getJSONObject(index); String expected = AccountManagementRules.username(item.getString("username")); if (!expected.equals(item.getString("username"))) throw new Exception("Invalid account"); accounts.add(item); }
            Collections.sort(accounts, (a, b) -> a.optString("username").compareTo(b.optString("username")));
            for (int index = 0; index < loadedChannels.length(); index++) channels.add(loadedChannels.getJSONObject(index));
            JSONObject actorAccess = response.getJSONObject("library").optJSONObject("access");
            actorCountries.clear(); actorBlocked.clear();
            actorCountries.addAll(strings(actorAccess == null ? null : actorAccess.optJSONArray("allowedCountries")));
            actorBlocked.addAll(strings(actorAccess == null ? null : actorAccess.optJSONArray("blockedChannelIds")));
            // Only the "*" grant depends on the owner check; actorExpired is set for every role
            // from the server's access block, and a missing block counts as not expired.
            if (role.equals("owner")) actorCountries.add("*"); actorExpired = actorAccess != null && actorAccess.optBoolean("expired");
            JSONObject permissions = response.getJSONObject("library").optJSONObject("permissions");
            // && binds tighter than ||, so an owner can always reset, an admin only when the
            // server's permissions say so, and any other role never.
            canResetPasswords = role.equals("owner") || role.equals("admin") && permissions != null && permissions.optBoolean("canResetPasswords");
            // Channels order by country, then channel number, then title ignoring case, so the
            // editor pages are stable between loads.
            Collections.sort(channels, (a, b) -> { int result = GuideNavigation.compareCountries(a.optString("country"), country(a.optString("country")), b.optString("country"), country(b.optString("country"))); if (result != 0) return result; result = GuideNavigation.compareNumbers(a.optString("channelNumber"), b.optString("channelNumber")); return result == 0 ? a.optString("title").compareToIgnoreCase(b.optString("title")) : result; });
            render();
        });
    }

    private void run(Work work, Done done) { run(work, done, null, null); }

    /**
     * Silently does nothing while another request is in flight or the manager is no longer
     * current; a second request is dropped, not queued. During the call the whole body is disabled
     * and the notice shows a connecting message.
     */
    private void run(Work work, Done done, Failed failed, Runnable finished) {
        if (!current() || busy) return; int startedRevision = revision; busy = true; setEnabled(body, false); if (notice != null) notice.setText(localized("Conectando…", "Connecting…"));
        ioExecutor.execute(() -> {
            JSONObject result = null; Exception error = null;
            // The session is checked again on the worker, because it may have changed while the
            // job waited in the queue.
            try { if (!api.current()) throw new Exception("Session changed"); result = work.run(); } catch (Exception exception) { error = exception; }
            JSONObject finalResult = result; Exception finalError = error;
            main.post(() -> {
                // A result that arrives after close or a revision change only has its password
                // stripped; no callback runs and busy stays as it was.
                if (!current() || startedRevision != revision) { scrubResult(finalResult); return; }
                busy = false; setEnabled(body, true); if (notice != null) notice.setText("");
                try {
                    // Rethrowing the worker's failure lets it share the catch below with
                    // exceptions thrown by done, so both end up as text in the notice and in
                    // failed.
                    if (finalError != null) throw finalError; done.accept(finalResult);
                } catch (Exception exception) {
                    String message = api.error(exception);
                    if (current() && notice != null) notice.setText(message);
                    if (current() && failed != null) failed.accept(message);
                } finally {
                    // The password is removed only after done has run, so showCredential can still
                    // read it from the response before it is dropped.
                    scrubResult(finalResult);
                    if (current() && finished != null) finished.run();
                    // Re-checks busy because done or finished may already have started another
                    // request; the deferred resume then waits for that one instead.
                    if (current() && refreshAfterRequest && !busy) { refreshAfterRequest = false; resume(); }
                }
            }); });
    }

    /**
     * Only a top-level "password" key is removed; nested objects are left as they are.
     */
    private static void scrubResult(JSONObject value) { if (value != null) value.remove("password"); }

    /**
     * Returns an empty set for a missing array; duplicates collapse while first-seen order is
     * kept, and non-string entries are converted with optString.
     */
    private static Set<String> strings(JSONArray array) {
        Set<String> result = new LinkedHashSet<>(); if (array == null) return result;
        for (int index = 0; index < array.length(); index++) result.add(array.optString(index)); return result;
    }

    /**
     * Linear search by username; returns null when the account is absent, such as after a delete.
     */
    private JSONObject item(String id) { for (JSONObject account : accounts) if (account.optString("username").equals(id)) return account; return null; }

    private boolean editable(JSONObject account) {
        return AccountManagementRules.editable(role, actor, account.optString("role"), account.optString("username"), account.optString("createdBy"));
    }

    /**
     * Rebuilds the host from scratch, so body and notice are new views each time and older
     * references point to detached views. A selection whose account vanished falls back to the
     * list, and the first Button gets focus for remote navigation.
     */
    private void render() {
        if (!current()) return; maskSecrets(); host.removeAllViews(); body = column(); host.addView(body); notice = label("", 13, ACCENT); host.addView(notice);
        if (!selected.isEmpty() && item(selected) != null) renderAccount(item(selected)); else { selected = ""; renderList(); }
        for (int index = 0; index < body.getChildCount(); index++) if (body.getChildAt(index) instanceof Button) { body.getChildAt(index).requestFocus(); break; }
    }

    /**
     * The inner runnable rebuilds only the account rows, so typing in the search field does not
     * recreate the field and lose focus.
     */
    private void renderList() {
        body.addView(label(role.equals("owner") ? localized("Administra las cuentas y el acceso por país.", "Manage accounts and access by country.") : localized("Solo puedes administrar las cuentas de espectadores que creaste.", "You can manage only viewer accounts you created."), 14, MUTED));
        add(body, button(localized("Crear cuenta", "Create account"), this::create));
        add(body, button(localized("Actualizar lista", "Refresh list"), () -> load("")));
        if (role.equals("owner")) add(body, button(localized("Canales para todos", "Channels for everyone"), this::globalChannels));
        EditText search = input(body, localized("Buscar cuenta", "Search accounts"), false); search.setText(accountSearch); LinearLayout accountList = column(); body.addView(accountList);
        // Matching is a case-insensitive substring test using Locale.ROOT; an empty filter keeps
        // every account, e.g. "an" matches both "ana" and "Juan".
        Runnable renderList = () -> { accountList.removeAllViews(); String filter = accountSearch.toLowerCase(Locale.ROOT);
            for (JSONObject account : accounts) { String username = account.optString("username"); if (!username.toLowerCase(Locale.ROOT).contains(filter)) continue; Button button = button(username + " · " + roleLabel(account.optString("role")) + "\n" + status(account), () -> { selected = username; render(); }); button.setSingleLine(false); add(accountList, button); } if (accountList.getChildCount() == 0) accountList.addView(label(localized("No hay cuentas para mostrar.", "No accounts to show."), 15, MUTED)); };
        search.addTextChangedListener(watcher(() -> { accountSearch = search.getText().toString(); renderList.run(); })); renderList.run();
    }

    /**
     * Shows the account summary first; a protected account gets only the summary and an
     * explanatory note, and every action button below is reached only when editable allows it.
     */
    private void renderAccount(JSONObject account) {
        String username = account.optString("username");
        add(body, button(localized("‹ Volver a cuentas", "‹ Back to accounts"), () -> { selected = ""; render(); }));
        // A null or missing createdBy is shown as the owner or original account.
        body.addView(label(username + " · " + roleLabel(account.optString("role")), 23, INK)); body.addView(label(status(account), 14, ACCENT)); String createdBy = account.isNull("createdBy") ? "" : account.optString("createdBy"); body.addView(label(localized("Creada por: ", "Created by: ") + (createdBy.isEmpty() ? localized("Propietario / cuenta original", "Owner / original account") : createdBy), 13, MUTED));
        Set<String> countries = strings(account.optJSONArray("allowedCountries")); body.addView(label(localized("Países: ", "Countries: ") + countrySummary(countries), 14, MUTED)); body.addView(label(localized("Canales excluidos: ", "Excluded channels: ") + strings(account.optJSONArray("blockedChannelIds")).size(), 13, MUTED));
        if (role.equals("admin")) body.addView(label(localized("Los permisos guardados se conservan. Al cambiar países, solo puedes elegir los que el propietario te autorizó.", "Saved grants are preserved. When changing countries, you can choose only those the owner has allowed you."), 13, MUTED));
        if (!editable(account)) { body.addView(label(localized("Esta cuenta está protegida. Usa Cuenta para cambiar tu contraseña o configurar tu recuperación.", "This account is protected. Use Account to change your password or set up recovery."), 15, MUTED)); return; }
        // The chosen set replaces the whole allowedCountries list on the server.
        add(body, button(localized("Cambiar países", "Change countries"), () -> chooseCountries(countries, selected -> mutate(username, json("allowedCountries", new JSONArray(selected)), false))));
        add(body, button(localized("Excluir o habilitar canales", "Exclude or allow channels"), () -> channelEditor(account, false)));
        add(body, button(localized("Favoritos de esta cuenta", "This account’s favorites"), () -> loadFavorites(account)));
        // An account without an enabled field counts as enabled, so the first toggle sends
        // enabled=false.
        add(body, button(localized(account.optBoolean("enabled", true) ? "Desactivar cuenta" : "Activar cuenta", account.optBoolean("enabled", true) ? "Disable account" : "Enable account"), () -> confirm(localized("Cambiar acceso", "Change access"), account.optBoolean("enabled", true) ? localized("La cuenta dejará de tener acceso y sus sesiones se cerrarán.", "This account will lose access and its sessions will end.") : localized("La cuenta podrá iniciar sesión si su fecha de acceso sigue vigente.", "The account can sign in if its access has not expired."), () -> mutate(username, json("enabled", !account.optBoolean("enabled", true)), false))));
        add(body, button(localized("Renovar acceso", "Renew access"), () -> chooseMonths(months -> confirm(localized("Renovar y activar", "Renew and enable"), localized("Añadir ", "Add ") + months + localized(" meses de calendario. La cuenta se activará.", " calendar months. The account will be enabled."), () -> mutate(username, json("renewMonths", months), false)))));
        // The only mutation with credential set, so its response password is shown once through
        // showCredential.
        if (canResetPasswords) add(body, button(localized("Restablecer contraseña", "Reset password"), () -> confirm(localized("Restablecer contraseña", "Reset password"), localized("Se generará una contraseña nueva y se cerrarán las sesiones de esta cuenta. Guarda la nueva contraseña antes de cerrar la ventana.", "A new password will be generated and this account’s sessions will end. Save the new password before closing its window."), () -> mutate(username, json("resetPassword", true), true))));
        if (role.equals("owner")) {
            if (account.optString("role").equals("admin")) {
                boolean allowed = account.optBoolean("canResetPasswords");
                add(body, button(localized("Permitir restablecer contraseñas: ", "Allow password resets: ") + localized(allowed ? "Sí" : "No", allowed ? "On" : "Off"), () -> confirm(localized("Permiso del administrador", "Administrator permission"), allowed ? localized("Este administrador dejará de poder restablecer contraseñas. Sus demás permisos no cambiarán.", "This administrator will no longer be able to reset passwords. Their other permissions stay the same.") : localized("Este administrador podrá restablecer contraseñas solo de los espectadores que creó.", "This administrator will be able to reset passwords only for viewers they created."), () -> mutate(username, json("canResetPasswords", !allowed), false))));
            }
            // Any account that is not an admin is offered promotion to admin; an admin is offered
            // demotion to viewer.
            boolean promote = !account.optString("role").equals("admin");
            add(body, button(localized(promote ? "Conceder rol de administrador" : "Quitar rol de administrador", promote ? "Grant administrator role" : "Remove administrator role"), () -> confirm(localized("Cambiar rol", "Change role"), promote ? localized("Podrá crear espectadores y administrar únicamente las cuentas que cree, dentro de su propio acceso. Deberá iniciar sesión otra vez.", "They can create viewers and manage only accounts they create, within their own access. They must sign in again.") : localized("Perderá el acceso a la administración y deberá iniciar sesión otra vez. Sus cuentas creadas seguirán disponibles para el propietario.", "They will lose account management and must sign in again. Their created accounts remain available to the owner."), () -> mutate(username, json("role", promote ? "admin" : "viewer"), false))));
        }
        // Deleting clears the selection and reloads the list only after the server confirms.
        add(body, button(localized("Eliminar cuenta", "Delete account"), () -> confirm(localized("Eliminar ", "Delete ") + username, localized("Se eliminarán esta cuenta, sus favoritos y sus sesiones. Esta acción no se puede deshacer.", "This account, its favorites, and its sessions will be deleted. This cannot be undone."), () -> run(() -> api.request(AccountManagementRules.accountPath(username), "DELETE", new JSONObject()), response -> { selected = ""; load(""); }))));
    }

    /**
     * Refuses locally a password reset without the permission, and a change of the reset
     * permission by anyone but the owner. The server's reply must name the same account, otherwise
     * the change is reported as an error and the page is not reloaded.
     */
    private void mutate(String username, JSONObject body, boolean credential) {
        if (body.optBoolean("resetPassword") && !canResetPasswords || body.has("canResetPasswords") && !role.equals("owner")) return;
        run(() -> api.request(AccountManagementRules.accountPath(username), "POST", body), response -> {
            if (!username.equals(response.optString("username"))) throw new Exception("Account changed");
            if (credential) showCredential(username, response.getString("password"));
            load(username);
        }, error -> { if (credential && role.equals("admin")) { canResetPasswords = false; render(); notice.setText(error); } }, null);
    }

    /**
     * Defaults are the actor's own countries, 12 months and the viewer role; only the owner sees
     * the role toggle. Closing the dialog in any way scrubs both password fields.
     */
    private void create() {
        if (busy || !current()) return; LinearLayout layout = column(); EditText username = input(layout, localized("Usuario (3–64 caracteres)", "Username (3–64 characters)"), false); EditText password = input(layout, localized("Contraseña (mínimo 6 caracteres)", "Password (minimum 6 characters)"), true); EditText repeated = input(layout, localized("Repetir contraseña", "Confirm password"), true); Set<String> selected = new LinkedHashSet<>(actorCountries); int[] months = {12}; boolean[] admin = {false};
        Button countries = button(localized("Países: ", "Countries: ") + countrySummary(selected), () -> {}); countries.setOnClickListener(view -> chooseCountries(selected, result -> { selected.clear(); selected.addAll(result); countries.setText(localized("Países: ", "Countries: ") + countrySummary(selected)); })); add(layout, countries);
        Button duration = button(localized("Duración: 12 meses", "Duration: 12 months"), () -> {}); duration.setOnClickListener(view -> chooseMonths(value -> { months[0] = value; duration.setText(localized("Duración: ", "Duration: ") + value + localized(" meses", " months")); })); add(layout, duration);
        if (role.equals("owner")) { Button roleButton = button(localized("Rol: Espectador", "Role: Viewer"), () -> {}); roleButton.setOnClickListener(view -> { admin[0] = !admin[0]; roleButton.setText(localized("Rol: ", "Role: ") + roleLabel(admin[0] ? "admin" : "viewer")); }); add(layout, roleButton); }
        TextView validation = label("", 13, ACCENT); layout.addView(validation); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(localized("Crear cuenta", "Create account")).setView(scroll(layout)).setPositiveButton(localized("Crear", "Create"), null).setNegativeButton(localized("Cancelar", "Cancel"), null).create(); show(dialog, () -> { scrub(password); scrub(repeated); });
        // Setting the positive listener after show replaces the builder's handler, so a validation
        // error keeps the dialog open instead of dismissing it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (busy || !current()) return; try {
                // AccountManagementRules.username throws on an invalid name, which lands in the
                // catch below with the username hint; the password must pass validPassword and
                // match its repeat exactly.
                String cleanUsername = AccountManagementRules.username(username.getText().toString()); String pass = password.getText().toString(); if (!AccountManagementRules.validPassword(pass) || !pass.equals(repeated.getText().toString())) { validation.setText(localized("Usa al menos 6 caracteres y repite la contraseña exactamente. Si es muy larga, elige una más corta.", "Use at least 6 characters and repeat the password exactly. If it is very long, choose a shorter one.")); return; }
                JSONObject request = json("username", cleanUsername); request.put("password", pass); request.put("allowedCountries", new JSONArray(selected)); request.put("durationMonths", months[0]); if (role.equals("owner")) request.put("role", admin[0] ? "admin" : "viewer"); dialog.dismiss();
                // The password is taken out of the request object as soon as the call returns or
                // fails, and the new account opens only if the server echoes the same username.
                run(() -> { try { return api.request("/api/manage/accounts", "POST", request); } finally { request.remove("password"); } }, response -> { if (!cleanUsername.equals(response.optString("username"))) throw new Exception("Account changed"); load(cleanUsername); });
            } catch (Exception exception) { validation.setText(localized("Usuario: usa 3–64 letras, números, espacios o . _ @ -.", "Username: use 3–64 letters, numbers, spaces, or . _ @ -.")); }
        });
    }

    /**
     * Offers "*" only if the actor holds it, then every channel country and every already granted
     * country that the actor may grant, with "*" sorted first. A granted code the actor cannot
     * grant is not shown and is lost when the user saves.
     */
    private void chooseCountries(Set<String> current, CountriesChosen done) {
        List<String> available = new ArrayList<>(); if (actorCountries.contains("*")) available.add("*"); for (JSONObject channel : channels) { String code = channel.optString("country").toUpperCase(Locale.ROOT); if (!code.isEmpty() && AccountManagementRules.allows(actorCountries, code) && !available.contains(code)) available.add(code); } for (String code : current) if (!code.equals("*") && AccountManagementRules.allows(actorCountries, code) && !available.contains(code)) available.add(code); Collections.sort(available, (a, b) -> a.equals(b) ? 0 : a.equals("*") ? -1 : b.equals("*") ? 1 : GuideNavigation.compareCountries(a, country(a), b, country(b)));
        String[] names = new String[available.size()]; boolean[] checked = new boolean[available.size()]; Set<String> selected = new LinkedHashSet<>(); for (String code : current) if (available.contains(code)) selected.add(code); for (int index = 0; index < available.size(); index++) { names[index] = country(available.get(index)); checked[index] = selected.contains(available.get(index)); }
        // "*" and individual countries are exclusive: checking "*" unchecks everything else, and
        // checking a country removes "*". For example, from {"*"} checking MX leaves {MX} with the
        // "*" row unchecked.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(localized("Países (ninguno = sin canales)", "Countries (none = no channels)")).setMultiChoiceItems(names, checked, (dialogInterface, which, isChecked) -> {
            String code = available.get(which);
            if (isChecked) selected.add(code); else selected.remove(code);
            if (isChecked && code.equals("*")) {
                selected.clear();
                selected.add("*");
                for (int index = 0; index < available.size(); index++) { checked[index] = available.get(index).equals("*"); ((AlertDialog) dialogInterface).getListView().setItemChecked(index, checked[index]); }
            } else if (isChecked && selected.remove("*")) {
                int globalIndex = available.indexOf("*");
                if (globalIndex >= 0) { checked[globalIndex] = false; ((AlertDialog) dialogInterface).getListView().setItemChecked(globalIndex, false); }
            }
        }).setPositiveButton(localized("Guardar", "Save"), null).setNegativeButton(localized("Cancelar", "Cancel"), null).create(); show(dialog, null);
        // Save hands over the live working set; Cancel or an outside close leaves the caller's set
        // untouched.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { dialog.dismiss(); if (current()) done.accept(selected); });
    }

    /**
     * Rows 0 to 3 map to 1, 3, 6 and 12 months; the fifth row opens the custom entry dialog.
     */
    private void chooseMonths(MonthsChosen done) {
        int[] values = {1, 3, 6, 12}; String[] labels = {localized("1 mes", "1 month"), localized("3 meses", "3 months"), localized("6 meses", "6 months"), localized("12 meses", "12 months"), localized("Personalizar (1–120 meses)", "Custom (1–120 months)")}; show(new AlertDialog.Builder(activity).setTitle(localized("Duración del acceso", "Access duration")).setItems(labels, (dialog, which) -> { if (which < values.length) done.accept(values[which]); else customMonths(done); }).setNegativeButton(localized("Cancelar", "Cancel"), null).create(), null);
    }

    /**
     * AccountManagementRules.months throws IllegalArgumentException, which also covers a number
     * that fails to parse, for input outside 1–120; the error stays on the field and the dialog
     * stays open.
     */
    private void customMonths(MonthsChosen done) {
        LinearLayout layout = column(); EditText value = input(layout, localized("Meses (1–120)", "Months (1–120)"), false); value.setInputType(InputType.TYPE_CLASS_NUMBER); value.setText("12"); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(localized("Duración personalizada", "Custom duration")).setView(layout).setPositiveButton(localized("Guardar", "Save"), null).setNegativeButton(localized("Cancelar", "Cancel"), null).create(); show(dialog, null); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try { int months = AccountManagementRules.months(value.getText().toString()); dialog.dismiss(); done.accept(months); } catch (IllegalArgumentException exception) { value.setError(localized("Escribe un número de 1 a 120.", "Enter a number from 1 to 120.")); } });
    }

    /**
     * The favorites editor opens only when the reply belongs to the requested account; its ids
     * become the starting favorite set.
     */
    private void loadFavorites(JSONObject account) {
        String username = account.optString("username");
        run(() -> api.request(AccountManagementRules.accountPath(username) + "/favorites", "GET", null), response -> { if (!username.equals(response.optString("username"))) throw new Exception("Account changed"); channelEditor(account, true, strings(response.getJSONArray("ids"))); });
    }

    private void channelEditor(JSONObject account, boolean favoriteMode) { channelEditor(account, favoriteMode, new LinkedHashSet<>()); }
    private void channelEditor(JSONObject account, boolean favoriteMode, Set<String> favorites) { channelEditor(account, favoriteMode, favorites, false); }
    private void globalChannels() { if (role.equals("owner")) channelEditor(json("username", localized("Todos", "Everyone"), "allowedCountries", new JSONArray(Collections.singletonList("*"))), false, new LinkedHashSet<>(), true); }

    /**
     * One editor serves three modes: exclusions for an account, favorites for an account, and
     * global enablement. Single-element arrays hold state the lambdas change; pending blocks
     * further clicks while a favorite or global request runs.
     */
    private void channelEditor(JSONObject account, boolean favoriteMode, Set<String> favorites, boolean allChannels) {
        String username = account.optString("username"); Set<String> allowed = strings(account.optJSONArray("allowedCountries")); Set<String> blocked = strings(account.optJSONArray("blockedChannelIds")); boolean[] pending = {false}; int[] pageIndex = {0}; String[] focusedId = {""}; boolean[] renderingFromPage = {false}; LinearLayout layout = column();
        layout.addView(label(allChannels ? localized("Desactivar un canal lo retira para todas las cuentas. Los administradores no podrán asignarlo ni reproducirlo. ✓ Activo · ✕ Desactivado.", "Disabling a channel removes it for every account. Administrators cannot assign or play it. ✓ Enabled · ✕ Disabled.") : (favoriteMode ? localized("Selecciona un canal para añadirlo o quitarlo de Favoritos. Solo aparecen canales con acceso activo.", "Select a channel to add or remove it from Favorites. Only channels with active access appear.") : localized("✓ Permitido · ✕ Excluido. Los cambios se guardan al elegir Guardar.", "✓ Allowed · ✕ Excluded. Changes are saved when you select Save.")), 13, MUTED));
        EditText search = input(layout, localized("Buscar canal o país", "Search channel or country"), false); TextView count = label("", 13, ACCENT); layout.addView(count); LinearLayout rows = column(); layout.addView(rows); LinearLayout pages = row(); layout.addView(pages);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle((favoriteMode ? localized("Favoritos · ", "Favorites · ") : localized("Canales · ", "Channels · ")) + username).setView(scroll(layout)).setNegativeButton(localized("Cerrar", "Close"), null).setPositiveButton(favoriteMode || allChannels ? localized("Listo", "Done") : localized("Guardar", "Save"), null).create();
        // renderRef lets button callbacks re-run this render after it has been assigned.
        final Runnable[] renderRef = new Runnable[1]; Runnable render = () -> {
            // A channel is listed only if the account's and the actor's countries allow it, the
            // actor does not block it, it is enabled unless in global mode, and in favorites mode
            // it passes channelEligible. The search text then matches against title plus country
            // name.
            if (!current()) return; rows.removeAllViews(); pages.removeAllViews(); List<JSONObject> matches = new ArrayList<>(); String query = search.getText().toString().toLowerCase(Locale.ROOT); for (JSONObject channel : channels) { String id = channel.optString("id"); String channelCountry = channel.optString("country"); if (!AccountManagementRules.allows(allowed, channelCountry) || !allChannels && !channel.optBoolean("enabled", true) || !AccountManagementRules.allows(actorCountries, channelCountry) || actorBlocked.contains(id) || favoriteMode && !AccountManagementRules.channelEligible(account.optBoolean("enabled", true), account.optBoolean("expired") || actorExpired, true, allowed, blocked, channelCountry, id)) continue; if (!(channel.optString("title") + " " + country(channelCountry)).toLowerCase(Locale.ROOT).contains(query)) continue; matches.add(channel); }
            // Forty channels per page: 85 matches give (85+39)/40 = 3 pages, zero matches still
            // give one. A page index past the new end is pulled back, e.g. page 3 drops to page 1
            // when a search leaves 10 matches.
            int pageCount = Math.max(1, (matches.size() + 39) / 40); pageIndex[0] = Math.min(pageIndex[0], pageCount - 1); count.setText(matches.size() + localized(" canales · página ", " channels · page ") + (pageIndex[0] + 1) + "/" + pageCount);
            // Shows only the current page's slice; page 2 of 85 matches covers indexes 40 to 79.
            for (int index = pageIndex[0] * 40; index < Math.min(matches.size(), (pageIndex[0] + 1) * 40); index++) {
                final JSONObject channel = matches.get(index); final String id = channel.optString("id"); String prefix = "✓ ";
                // Global mode marks enabled or disabled, favorites mode marks stars, and exclusion
                // mode marks blocked channels with ✕ and all others with ✓.
                if (allChannels) prefix = channel.optBoolean("enabled", true) ? "✓ " : "✕ ";
                else if (favoriteMode) prefix = favorites.contains(id) ? "★ " : "☆ ";
                else if (blocked.contains(id)) prefix = "✕ ";
                Button button = button(prefix + AccountManagementRules.text(channel.optString("title")) + " · " + country(channel.optString("country")), () -> {
                    // In global mode only the owner may act, and only on ids of 1–128 letters,
                    // digits, dot, underscore or hyphen, since the id becomes part of the request
                    // path. On success the local channel copy is updated, the host is told, and
                    // the list redraws if the dialog is still open.
                    if (pending[0] || busy) return; focusedId[0] = id; if (allChannels) { if (role.equals("owner") && id.matches("[A-Za-z0-9_.-]{1,128}")) { boolean enable = !channel.optBoolean("enabled", true); confirm(enable ? localized("Activar para todos", "Enable for everyone") : localized("Desactivar para todos", "Disable for everyone"), AccountManagementRules.text(channel.optString("title")) + "\n" + (enable ? localized("Volverá a estar disponible según los permisos de cada cuenta.", "It will be available again according to each account’s grants.") : localized("Todas las cuentas perderán el acceso a este canal, incluidos los administradores. El bot por hora podrá reactivarlo al verificar que la señal funciona.", "All accounts will lose access to this channel, including administrators. The hourly bot can restore it after verifying a working signal.")), () -> { pending[0] = true; setEnabled(layout, false); run(() -> api.request("/api/manage/channels/" + id, "POST", json("enabled", enable)), result -> { if (!id.equals(result.optString("id")) || !result.has("enabled")) throw new Exception("Channel changed"); channel.put("enabled", result.optBoolean("enabled")); api.channelsChanged(); if (dialog.isShowing()) renderRef[0].run(); }, error -> { if (dialog.isShowing()) count.setText(error); }, () -> { pending[0] = false; if (dialog.isShowing()) setEnabled(layout, true); }); }); } }
                    else if (!favoriteMode) { if (!blocked.remove(id)) blocked.add(id); renderRef[0].run(); } else { pending[0] = true; setEnabled(layout, false); run(() -> api.request(AccountManagementRules.accountPath(username) + "/favorites", "POST", json("id", id, "favorite", !favorites.contains(id))), result -> { if (!username.equals(result.optString("username"))) throw new Exception("Account changed"); favorites.clear(); favorites.addAll(strings(result.getJSONArray("ids"))); if (dialog.isShowing()) renderRef[0].run(); }, error -> { if (dialog.isShowing()) count.setText(error); }, () -> { pending[0] = false; if (dialog.isShowing()) setEnabled(layout, true); }); }
                }); add(rows, button); if (id.equals(focusedId[0])) button.requestFocus();
            }
            if (matches.isEmpty()) rows.addView(label(localized("No hay canales disponibles con estos filtros o este acceso.", "No channels are available with these filters or this access."), 14, MUTED));
            // Page buttons clear the remembered channel and flag the redraw so the first row of
            // the new page takes focus.
            if (pageIndex[0] > 0) pages.addView(button(localized("Anterior", "Previous"), () -> { pageIndex[0]--; focusedId[0] = ""; renderingFromPage[0] = true; renderRef[0].run(); }));
            if (pageIndex[0] + 1 < pageCount) pages.addView(button(localized("Siguiente", "Next"), () -> { pageIndex[0]++; focusedId[0] = ""; renderingFromPage[0] = true; renderRef[0].run(); }));
            if (renderingFromPage[0] && rows.getChildCount() > 0) rows.getChildAt(0).requestFocus(); renderingFromPage[0] = false;
        };
        // Any search edit returns to the first page. Save is ignored while a request is running;
        // only exclusion mode sends anything, and it sends the whole blocked set as the new
        // blockedChannelIds.
        renderRef[0] = render; search.addTextChangedListener(watcher(() -> { pageIndex[0] = 0; focusedId[0] = ""; renderRef[0].run(); })); show(dialog, null); render.run(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { if (busy || pending[0]) return; dialog.dismiss(); if (!favoriteMode && !allChannels) mutate(username, json("blockedChannelIds", new JSONArray(blocked)), false); });
    }

    /**
     * The new password sits in a password field of a dialog whose cleanup clears it when the
     * dialog goes away.
     */
    private void showCredential(String username, String password) { LinearLayout layout = column(); layout.addView(label(localized("Nueva contraseña para ", "New password for ") + username, 16, INK)); layout.addView(label(localized("Se mostrará una sola vez aquí. Guárdala y compártela con la persona de forma privada.", "It is shown only once here. Save it and share it with the person privately."), 14, MUTED)); EditText field = input(layout, localized("Contraseña nueva", "New password"), true); field.setText(password); show(new AlertDialog.Builder(activity).setTitle(localized("Contraseña restablecida", "Password reset")).setView(layout).setPositiveButton(localized("Cerrar", "Close"), null).create(), () -> scrub(field)); }
    /**
     * busy and current are checked again at confirm time, because a request may have started while
     * the dialog was open.
     */
    private void confirm(String title, String message, Runnable action) { show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(localized("Confirmar", "Confirm"), (dialog, which) -> { if (current() && !busy) action.run(); }).setNegativeButton(localized("Cancelar", "Cancel"), null).create(), null); }
    /**
     * When the manager is no longer current the dialog is neither tracked nor handed to the host.
     * If the host never runs the given runnable, the dialog stays in dialogs and its cleanup does
     * not happen.
     */
    private void show(AlertDialog dialog, Runnable cleanup) { if (!current()) return; dialogs.add(dialog); api.dialog(dialog, () -> { PasswordVisibility.maskAll(dialog.getWindow().getDecorView()); dialogs.remove(dialog); if (cleanup != null) cleanup.run(); }); }
    private void scrub(EditText field) { PasswordVisibility.mask(field); field.setText(""); secrets.remove(field); }
    /**
     * Any role other than owner or admin is shown as Viewer.
     */
    private String roleLabel(String value) { return value.equals("owner") ? localized("Propietario", "Owner") : value.equals("admin") ? localized("Administrador", "Administrator") : localized("Espectador", "Viewer"); }
    /**
     * Disabled wins over expired, and a missing enabled field counts as enabled. The expiry keeps
     * only its first 10 characters, and a shorter value is kept whole.
     */
    private String status(JSONObject account) { String status = localized(!account.optBoolean("enabled", true) ? "Desactivada" : (account.optBoolean("expired") ? "Vencida" : "Activa"), !account.optBoolean("enabled", true) ? "Disabled" : (account.optBoolean("expired") ? "Expired" : "Active")); String expires = account.isNull("expiresAt") ? "" : account.optString("expiresAt"); return status + " · " + (expires.isEmpty() ? localized("Sin vencimiento", "No expiry") : localized("Vence: ", "Expires: ") + AccountManagementRules.text(expires.substring(0, Math.min(10, expires.length())))); }
    /**
     * Codes become display names in the app's locale through a language-less Locale; "*" and the
     * empty code get fixed labels.
     */
    private String country(String code) { if (code.equals("*")) return localized("Todos los países", "All countries"); if (code.isEmpty()) return localized("Sin país", "No country"); return new Locale("", code).getDisplayCountry(TvText.locale(activity)); }
    /**
     * "*" hides any other codes, and an empty set reads as None.
     */
    private String countrySummary(Set<String> values) { if (values.contains("*")) return country("*"); if (values.isEmpty()) return localized("Ninguno", "None"); StringBuilder result = new StringBuilder(); for (String value : values) { if (result.length() > 0) result.append(", "); result.append(country(value)); } return result.toString(); }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.HORIZONTAL); return layout; }
    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(content); return scroll;
    }
    /**
     * Text size is capped at 18 sp, so the 23 requested for the account heading renders at 18.
     */
    private TextView label(String value, int size, int color) { TextView text = new TextView(activity); text.setText(value); text.setTextColor(color); text.setTextSize(Math.min(size, 18)); text.setPadding(dpToPixels(8), dpToPixels(6), dpToPixels(8), dpToPixels(6)); return text; }
    /**
     * Every button action is gated here on current and not busy, so a click during a request does
     * nothing.
     */
    private Button button(String value, Runnable action) { Button button = new Button(activity); button.setText(value); button.setTextColor(INK); button.setTextSize(14); button.setAllCaps(false); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(dpToPixels(16), dpToPixels(8), dpToPixels(16), dpToPixels(8)); button.setMinHeight(dpToPixels(48)); button.setMaxLines(2); button.setEllipsize(TextUtils.TruncateAt.END); button.setOnClickListener(view -> { if (current() && !busy) action.run(); }); button.setOnFocusChangeListener((view, focused) -> paint(button, focused)); paint(button, false); button.setId(View.generateViewId()); return button; }
    /**
     * Focused views get the focus colour and a 2 dp accent border, others a 1 dp line border.
     */
    private void paint(View view, boolean focused) {
        GradientDrawable background = new GradientDrawable(); background.setColor(focused ? appearance.focus : appearance.card); background.setCornerRadius(dpToPixels(7)); background.setStroke(dpToPixels(focused ? 2 : 1), focused ? ACCENT : appearance.line); view.setBackground(background);
        if (view instanceof Button) view.setPadding(dpToPixels(16), dpToPixels(8), dpToPixels(16), dpToPixels(8));
    }
    private void add(LinearLayout layout, View view) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dpToPixels(7); layout.addView(view, params); }
    /**
     * The hint appears as a label above the field. Password fields are wrapped in
     * PasswordVisibility and registered in secrets, and saving instance state is off so typed text
     * is not kept in it.
     */
    private EditText input(LinearLayout layout, String hint, boolean password) { layout.addView(label(hint, 13, MUTED)); EditText field = new EditText(activity); TvControls.input(field, appearance); field.setSingleLine(true); field.setTextSize(15); field.setTextColor(INK); field.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT); field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(password ? 1024 : 256) }); field.setSaveEnabled(false); field.setContentDescription(hint); field.setPadding(dpToPixels(10), dpToPixels(7), dpToPixels(10), dpToPixels(7)); paint(field, false); field.setOnFocusChangeListener((view, focus) -> paint(field, focus)); layout.addView(password ? new PasswordVisibility(activity, field, hint) : field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(48))); if (password) secrets.add(field); return field; }
    /**
     * Recurses through the whole view tree, also telling PasswordVisibility about each EditText.
     */
    private static void setEnabled(View view, boolean enabled) { if (view == null) return; view.setEnabled(enabled); if (view instanceof EditText) PasswordVisibility.enabled((EditText) view, enabled); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int index = 0; index < group.getChildCount(); index++) setEnabled(group.getChildAt(index), enabled); } }
    private static TextWatcher watcher(Runnable action) { return new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) {} public void afterTextChanged(Editable s) { action.run(); } }; }
    private static JSONObject json(String name, Object value) { return json(name, value, null, null); }
    /**
     * Turns JSONException into an unchecked exception so callers building request bodies need no
     * try block.
     */
    private static JSONObject json(String firstName, Object firstValue, String secondName, Object secondValue) { try { JSONObject object = new JSONObject(); object.put(firstName, firstValue); if (secondName != null) object.put(secondName, secondValue); return object; } catch (JSONException exception) { throw new IllegalArgumentException(exception); } }
}
