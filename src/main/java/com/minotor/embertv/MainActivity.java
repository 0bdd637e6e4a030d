package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The start: the login screen, or home with its panes, for the active saved profile. */
public final class MainActivity extends Activity implements LoginProfiles.Host, ProfilePicker.Host {
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; a longer reply body ends in TooLarge.
     */
    private static final int MAX_REPLY = 4 * 1024 * 1024;

    /** A non-2xx reply; 409 keeps the server's text as the message. */
    private static final class ServerReply extends Exception {
        final int status;
        ServerReply(int status, String text) { super(text); this.status = status; }
    }
    private static final class TooLarge extends IOException {}
    private static final class NoCertificate extends IOException {}

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private TvProfiles profiles;
    private AppUpdater updater;
    private ScrollView scroll;
    private LinearLayout screen;
    private TextView status, updateText;
    private Button updateButton, supportButton;
    private EditText server, user, password;
    private LoginRatings ratings;
    private ProfilePicker picker;
    private AccountManager accounts;
    private SupportCenter support;
    private String pane = "", ratingsFrom = "";
    private boolean resumed, adding, signingIn;
    private int dialogs;
    private SSLSocketFactory localTrust;

    private String tr(String text) { return TvText.tr(this, text); }
    private String t(String es, String en) { return TvText.english(this) ? en : es; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private JSONObject active() { return profiles.active(); }
    private boolean signedIn() { return !active().optString("token").isEmpty(); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        profiles = TvProfiles.get(this);
        updater = new AppUpdater(this);
        updater.setStatusListener(this::updateStatus);
        // The update prompt appears only on the resumed home screen of a signed-in profile, with
        // no pane, picker or dialog open.
        updater.setPromptPolicy(() -> resumed && signedIn() && !adding && pane.isEmpty() && picker == null && dialogs == 0);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        setContentView(scroll);
        // Update checks need a session; signIn() and choose() start them later when there is none
        // yet.
        if (signedIn()) updater.start(active().optString("server"), active().optString("token"));
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updater.onResume();
        if (accounts != null) accounts.resume();
        if (support != null) support.resume();
        // The photo is refreshed only on home, where it is shown.
        if (pane.isEmpty()) syncPhoto();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // A revealed password is hidden again before the screen leaves view.
        maskSecrets();
        updater.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closePanes();
        if (picker != null) picker.close();
        updater.stop();
        // Interrupts running requests. Their posted results check isFinishing() or current()
        // before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open pane handles back first, for example to leave an inner view. The accounts pane
        // is asked before support.
        if (accounts != null && accounts.back() || support != null && support.back()) return;
        // Back from a pane, or from adding another account while signed in, returns home;
        // otherwise the activity handles it.
        if (!pane.isEmpty() || adding && signedIn()) { pane = ""; adding = false; render(); return; }
        super.onBackPressed();
    }

    private void maskSecrets() {
        if (accounts != null) accounts.maskSecrets();
        PasswordVisibility.maskAll(getWindow().getDecorView());
    }

    private void closePanes() {
        if (accounts != null) { accounts.close(); accounts = null; }
        if (support != null) { support.close(); support = null; }
    }

    /** Rebuilds the whole screen, so a new theme or language shows everywhere. */
    private void render() {
        // Closing the old panes first nulls their fields, so their current() checks turn false and
        // late replies are dropped.
        closePanes();
        maskSecrets();
        TvAppearance appearance = TvAppearance.current(this);
        scroll.setBackgroundColor(appearance.bg);
        scroll.removeAllViews();
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(dp(48), dp(27), dp(48), dp(27));
        scroll.addView(screen);
        // References to the previous screen's views are cleared, so callbacks that check them for
        // null skip work on a screen that is gone.
        ratings = null; server = user = password = null; updateText = null; updateButton = supportButton = null;
        status = label("", 14, appearance.accent);
        if (!signedIn() || adding) login(appearance);
        else if (pane.isEmpty()) home(appearance);
        else openPane(appearance);
        // login() places the status label itself, between the button and the ratings; other
        // screens get it at the end.
        if (status.getParent() == null) screen.addView(status);
        updater.onScreenChanged();
    }

    private void login(TvAppearance appearance) {
        screen.addView(label(tr("Bienvenido"), 28, appearance.ink));
        screen.addView(label(tr("Entra con tu cuenta de Tu Visión"), 16, appearance.muted));
        LoginProfiles saved = new LoginProfiles(this, profiles.list(), this);
        screen.addView(saved.view());
        server = field(tr("Conexión"), false, appearance);
        user = field(tr("Usuario"), false, appearance);
        password = field(tr("Contraseña"), true, appearance);
        // When adding an account, the fields start empty instead of showing the active profile.
        if (!adding) { server.setText(active().optString("server")); user.setText(active().optString("username")); }
        screen.addView(button(tr("Entrar  >"), this::signIn, appearance));
        screen.addView(status);
        status.setText(tr("Tu contraseña se usa solo para iniciar sesión.\nEl servidor debe estar encendido en tu PC."));
        LoginRatings created = new LoginRatings(this, new LoginRatings.Host() {
            // A ratings reply is ignored once render() has replaced this ratings view.
            @Override public boolean current() { return ratings != null && ratings.view().isAttachedToWindow() && !isFinishing(); }
            @Override public JSONObject request(String endpoint) throws Exception { return call(ratingsOrigin(), endpoint, "GET", null, ""); }
        }, io);
        ratings = created;
        screen.addView(created.view());
        ratingsFrom = "";
        // Ratings reload when focus leaves the server field; loadRatings() skips an origin it
        // already loaded.
        server.setOnFocusChangeListener((view, focused) -> { if (!focused) loadRatings(); });
        // Posted so the first load runs after the login screen is fully built.
        main.post(this::loadRatings);
        saved.focus();
    }

    /** Loads the public ratings once for each valid server address. */
    private void loadRatings() {
        String from = ratingsOrigin();
        // ratingsFrom is reset to "" on each login screen, so a rebuilt screen loads again.
        if (ratings == null || origin(from) == null || from.equals(ratingsFrom)) return;
        ratingsFrom = from;
        ratings.load();
    }

    private String ratingsOrigin() {
        String typed = server == null ? null : origin(server.getText().toString());
        // While the typed text isn't a valid origin, the saved server of the active profile is
        // used.
        return typed != null ? typed : active().optString("server");
    }

    /** A bare https://host[:port] origin without a trailing slash, or null. */
    static String origin(String value) {
        try {
            URI uri = new URI(value.trim());
            // Only scheme, host and optional port may be present; a bare "/" path is accepted.
            // getPort() is -1 when no port is given. A null value throws inside the try and yields
            // null.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/") || uri.getPort() == 0 || uri.getPort() > 65535) return null;
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception invalid) { return null; }
    }

    private void signIn() {
        // A second press while a request is in flight is ignored; the flag is cleared on the main
        // thread when the reply arrives.
        if (signingIn) return;
        String name = user.getText().toString().trim(), secret = password.getText().toString(), typed = server.getText().toString().trim();
        if (name.isEmpty() || secret.isEmpty()) { status.setText(tr("Introduce tu usuario y contraseña.")); return; }
        if (typed.isEmpty()) { status.setText(tr("Introduce una dirección HTTPS válida para el servidor.")); return; }
        String origin = origin(typed);
        if (origin == null) { status.setText(tr("Usa una dirección HTTPS del servidor, por ejemplo https://192.168.1.20:8765")); return; }
        loadRatings();
        signingIn = true;
        status.setText(tr("Conectando de forma segura..."));
        // The reply writes to the label of the screen that started sign-in, even if render() has
        // replaced it since.
        TextView shown = status;
        io.execute(() -> {
            String message = null; JSONObject session = null;
            try {
                JSONObject body = new JSONObject().put("username", name).put("password", secret);
                session = call(origin, "/api/auth/login", "POST", body, "");
                JSONObject account = session.optJSONObject("user");
                // The token must be exactly 43 characters of the base64url alphabet, the unpadded
                // length of 32 bytes. A reply that doesn't meet this, or has no username, is not
                // saved.
                if (!session.optString("token").matches("[A-Za-z0-9_-]{43}") || account == null || account.optString("username").isEmpty())
                    message = tr("El servidor no devolvió una sesión.");
            } catch (Exception failure) { message = error(failure, true); }
            String finalMessage = message; JSONObject reply = session;
            main.post(() -> {
                signingIn = false;
                // signingIn is reset before this check, so the flag never stays set.
                if (isFinishing()) return;
                if (finalMessage != null) { shown.setText(finalMessage); return; }
                JSONObject account = reply.optJSONObject("user");
                // Any failure to save the profile is reported as the ten-account limit.
                try { profiles.signIn(origin, account.optString("username"), account.optString("role"), reply.optString("token")); }
                catch (Exception full) { shown.setText(t("Ya hay diez cuentas guardadas. Quita una para añadir otra.", "Ten accounts are already saved. Remove one to add another.")); return; }
                // The typed password is cleared and masked once the session is stored.
                if (password != null) { password.setText(""); PasswordVisibility.mask(password); }
                adding = false; pane = "";
                // Update checks switch to the new session.
                updater.start(origin, reply.optString("token"));
                render();
            });
        });
    }

    private void home(TvAppearance appearance) {
        JSONObject profile = active();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView photo = TvAppearance.profileView(this, profile, profile.optString("username"));
        header.addView(photo, new LinearLayout.LayoutParams(dp(64), dp(64)));
        header.addView(label(tr("Sesión iniciada como ") + profile.optString("username"), 22, appearance.ink));
        screen.addView(header);
        updateText = label("", 14, appearance.muted);
        screen.addView(label(tr("Tu Visión al día."), 18, appearance.accent));
        screen.addView(updateText);
        updateButton = button(tr("Buscar actualización"), () -> updater.check(profile.optString("server"), profile.optString("token"), true), appearance);
        screen.addView(updateButton);
        updateStatus(updater.getStatus(), updater.getVersionName());
        screen.addView(button(t("Cambiar de cuenta", "Switch account"), () -> picker().open(), appearance));
        screen.addView(button(t("Editar perfil", "Edit profile"), () -> picker().editActive(), appearance));
        String role = profile.optString("role");
        if (role.equals("owner") || role.equals("admin")) screen.addView(button(t("Cuentas", "Accounts"), () -> { pane = "accounts"; render(); }, appearance));
        supportButton = button(t("Ayuda", "Support"), () -> { pane = "support"; render(); }, appearance);
        screen.addView(supportButton);
        screen.addView(button("Disney+", () -> startActivity(new Intent(this, DisneyPlusActivity.class)), appearance));
        screen.addView(button("Hulu", () -> startActivity(new Intent(this, HuluActivity.class)), appearance));
        screen.addView(button(TvText.english(this) ? "Español" : "English", () -> {
            // The language is stored first, so the rebuild reads the new choice.
            getSharedPreferences("ember_session", MODE_PRIVATE).edit().putString("language", TvText.english(this) ? "es" : "en").apply();
            render();
        }, appearance));
        screen.addView(button(tr("Cerrar sesión"), this::signOut, appearance));
        supportUnread();
        syncPhoto();
    }

    private void syncPhoto() {
        JSONObject profile = active();
        String slot = profile.optString("id"), token = profile.optString("token");
        // The result is applied only while the same session is still active and the activity is
        // alive.
        if (!token.isEmpty()) TvProfilePhotos.get(this).syncActive(slot, profile.optString("server"), token, false,
            () -> !isFinishing() && token.equals(active().optString("token")));
    }

    private void updateStatus(String state, String version) {
        // updateText exists only on the home screen. updateButton is set beside it, so it is
        // non-null here too.
        if (updateText == null) return;
        String installed = "";
        // If the package lookup fails, the installed version shows as empty.
        try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        String text;
        switch (state) {
            case "checking": text = tr("Comprobando...") + "\n" + tr("Buscando la versión más reciente de Tu Visión."); break;
            case "current": text = tr("Actualizada") + "\n" + tr("Tu Visión está actualizada. Todo listo para ver TV."); break;
            case "available": text = tr("Hay una nueva versión disponible") + " · " + version; break;
            case "downloading": text = tr("Descargando...") + "\n" + tr("Descargando y verificando la actualización."); break;
            case "error": text = tr("No se pudo comprobar la versión. Verifica tu conexión."); break;
            default: text = tr("Comprueba las novedades de tu aplicación.");
        }
        updateText.setText(text + "\n" + tr("Versión instalada: ") + installed);
        updateButton.setText(state.equals("error") ? tr("Reintentar comprobación") : tr("Buscar actualización"));
    }

    private void openPane(TvAppearance appearance) {
        screen.addView(button("‹ " + tr("Inicio"), () -> { pane = ""; render(); }, appearance));
        LinearLayout host = new LinearLayout(this);
        host.setOrientation(LinearLayout.VERTICAL);
        screen.addView(host);
        JSONObject profile = active();
        String role = profile.optString("role");
        if (pane.equals("accounts")) {
            AccountManager created = new AccountManager(this, host, profile.optString("username"), role, new AccountManager.Api() {
                // Pane replies are dropped once the pane is closed or another pane is open.
                @Override public boolean current() { return accounts != null && pane.equals("accounts") && !isFinishing(); }
                @Override public JSONObject request(String path, String method, JSONObject body) throws Exception { return session(path, method, body); }
                @Override public String error(Exception error) { return MainActivity.this.error(error, false); }
                // Home shows no channel list, so there is nothing to refresh here.
                @Override public void channelsChanged() {}
                @Override public void dialog(AlertDialog dialog, Runnable restore) { show(dialog, restore); }
            });
            accounts = created;
            created.start();
        } else {
            SupportCenter created = new SupportCenter(this, host, role, new SupportCenter.Api() {
                @Override public boolean current() { return support != null && pane.equals("support") && !isFinishing(); }
                @Override public boolean visible() { return current() && resumed; }
                @Override public JSONObject request(String path, String method, JSONObject body) throws Exception { return session(path, method, body); }
                @Override public String error(Exception failure) { return MainActivity.this.error(failure, false); }
                @Override public void notifications() {
                    // Flips the setting, which is on by default in notices().
                    getSharedPreferences("ember_session", MODE_PRIVATE).edit().putBoolean("support_notices", !notices()).apply();
                }
                @Override public String notificationStatus() { return notices() ? t("Activados", "On") : t("Desactivados", "Off"); }
                @Override public void dialog(AlertDialog dialog, Runnable removed) { show(dialog, removed); }
                @Override public void changed() { supportUnread(); }
            });
            support = created;
            created.start();
        }
    }

    private boolean notices() { return getSharedPreferences("ember_session", MODE_PRIVATE).getBoolean("support_notices", true); }

    /** While notices are on, the support button shows how many messages are unread. */
    private void supportUnread() {
        // With notices off, the button keeps its plain label.
        if (!notices() || !signedIn()) return;
        String token = active().optString("token");
        io.execute(() -> {
            int unread = 0;
            try {
                JSONArray tickets = session("/api/support/tickets", "GET", null).getJSONArray("tickets");
                // Negative counts are treated as zero.
                for (int i = 0; i < tickets.length(); i++) unread += Math.max(0, tickets.getJSONObject(i).optInt("unreadCount"));
            } catch (Exception offline) { return; }
            int count = unread;
            main.post(() -> {
                // The count is shown only while the same session is active and the home button
                // exists.
                if (supportButton != null && token.equals(active().optString("token")))
                    supportButton.setText(t("Ayuda", "Support") + (count > 0 ? " (" + count + ")" : ""));
            });
        });
    }

    private void signOut() {
        JSONObject profile = active();
        String origin = profile.optString("server"), token = profile.optString("token");
        // The device signs out locally first, so it is signed out even when the server can't be
        // reached. The token is captured above for the revoke call.
        updater.stop();
        profiles.signOut();
        pane = "";
        render();
        TextView shown = status;
        io.execute(() -> {
            try { call(origin, "/api/auth/logout", "POST", new JSONObject(), token); }
            catch (IOException unreachable) {
                main.post(() -> shown.setText(tr("Sesión cerrada en este dispositivo. No se pudo conectar al servidor para revocarla allí.")));
            } catch (Exception alreadyEnded) {}
        });
    }

    private ProfilePicker picker() {
        if (picker == null) picker = new ProfilePicker(this, this);
        return picker;
    }

    /** Every dialog of the app's panels: styled, counted while open, its callback run on dismiss. */
    @Override public void show(AlertDialog dialog, Runnable dismissed) {
        // The open-dialog count feeds the update prompt policy; it drops when the dialog is
        // dismissed.
        dialogs++;
        dialog.setOnDismissListener(ignored -> {
            dialogs--;
            if (dismissed != null) dismissed.run();
            updater.onScreenChanged();
        });
        dialog.show();
        // Styling comes after show(), because an AlertDialog creates its window and buttons in
        // show().
        TvControls.dialog(this, dialog);
    }

    @Override public void add() { adding = true; pane = ""; render(); }

    @Override public void choose(String id) {
        // Update checks for the old account stop before another profile becomes active.
        updater.stop();
        profiles.activate(id);
        adding = false; pane = "";
        if (signedIn()) updater.start(active().optString("server"), active().optString("token"));
        render();
    }

    @Override public void changed() { render(); }

    @Override public void remove(String id) {
        // Checked before removal, since active() refers to a different profile afterwards.
        boolean wasActive = id.equals(active().optString("id"));
        profiles.remove(id);
        if (wasActive) updater.stop();
        render();
    }

    @Override public void finished() {
        if (picker != null) { picker.close(); picker = null; }
        updater.onScreenChanged();
    }

    @Override public void error() { status.setText(t("No hay una cuenta activa para editar.", "There is no active account to edit.")); }

    private JSONObject session(String path, String method, JSONObject body) throws Exception {
        JSONObject profile = active();
        return call(profile.optString("server"), path, method, body, profile.optString("token"));
    }

    /**
     * HTTPS with the bundled certificate for local hosts, no redirects, JSON both ways and a size
     * cap; a non-2xx reply becomes a ServerReply carrying the server's error text.
     */
    JSONObject call(String origin, String path, String method, JSONObject body, String token) throws Exception {
        URL url = new URL(origin + path);
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        try {
            String host = url.getHost().toLowerCase(Locale.ROOT);
            // These hosts are verified only against the bundled certificate; every other host uses
            // the platform's default trust.
            if (host.equals("192.168.1.20") || host.equals("127.0.0.1") || host.equals("localhost")) http.setSSLSocketFactory(localTrust());
            // A 3xx reply is not followed; it comes back as a ServerReply with its status.
            http.setInstanceFollowRedirects(false);
            http.setUseCaches(false);
            http.setConnectTimeout(10000);
            http.setReadTimeout(20000);
            http.setRequestMethod(method);
            http.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                // The body is sent with a known length instead of being buffered or chunked.
                http.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = http.getOutputStream()) { out.write(bytes); }
            }
            int code = http.getResponseCode();
            String text;
            // For status 400 and above the error stream is read. It can be null, which leaves the
            // text empty.
            try (InputStream in = code >= 400 ? http.getErrorStream() : http.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while (in != null && (read = in.read(buffer)) != -1) {
                    // The size is checked before writing, so the buffer never grows past
                    // MAX_REPLY.
                    if (out.size() + read > MAX_REPLY) throw new TooLarge();
                    out.write(buffer, 0, read);
                }
                text = out.toString("UTF-8");
            }
            if (code < 200 || code > 299) {
                String message = "";
                // An empty or non-JSON error body gives an empty message.
                try { message = new JSONObject(text).optString("error"); } catch (JSONException notJson) {}
                throw new ServerReply(code, message);
            }
            // A 2xx reply that isn't a JSON object throws JSONException, shown as an unexpected
            // reply.
            return new JSONObject(text);
        } finally { http.disconnect(); }
    }

    /**
     * Synchronized because requests run on several io threads. The factory is built once and then
     * reused.
     */
    private synchronized SSLSocketFactory localTrust() throws Exception {
        if (localTrust != null) return localTrust;
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, so only the bundled certificate is trusted for
        // the local hosts.
        store.load(null, null);
        try (InputStream in = getAssets().open("server-cert.pem")) {
            store.setCertificateEntry("tuvision", CertificateFactory.getInstance("X.509").generateCertificate(in));
        } catch (IOException missing) { throw new NoCertificate(); }
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.getTrustManagers(), null);
        localTrust = context.getSocketFactory();
        return localTrust;
    }

    /** The text to show for a failed request; a 409 keeps the server's own words. */
    String error(Exception failure, boolean duringSignIn) {
        if (failure instanceof ServerReply) {
            ServerReply reply = (ServerReply) failure;
            // A 409 with an empty message falls through to the generic text with its status.
            if (reply.status == 409 && !reply.getMessage().isEmpty()) return reply.getMessage();
            if (reply.status == 401) return duringSignIn ? tr("El usuario o la contraseña no son correctos.") : tr("Tu sesión ha vencido. Inicia sesión de nuevo.");
            if (reply.status == 429) return tr("Demasiados intentos de inicio de sesión. Espera un momento y vuelve a intentarlo.");
            return tr("La solicitud al servidor falló (") + reply.status + ")";
        }
        // TooLarge, NoCertificate and SSLException are all IOExceptions, so they must be checked
        // before the generic IOException below.
        if (failure instanceof TooLarge) return tr("La respuesta del servidor es demasiado grande.");
        if (failure instanceof NoCertificate) return tr("Falta el certificado del servidor en esta versión de la aplicación.");
        if (failure instanceof SSLException || failure instanceof GeneralSecurityException) return tr("No se pudo verificar la conexión segura. Revisa la dirección y el certificado del servidor.");
        if (failure instanceof IOException) return tr("No se pudo conectar al servidor. Revisa la dirección, el Wi-Fi y que el servidor del PC esté encendido.");
        if (failure instanceof JSONException) return tr("El servidor envió una respuesta inesperada. Comprueba que Tu Visión esté funcionando en esa dirección.");
        return tr("No se pudo completar la solicitud. Revisa el servidor y vuelve a intentarlo.");
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }

    private Button button(String text, Runnable action, TvAppearance appearance) {
        Button button = new Button(this);
        TvControls.button(this, button, appearance);
        button.setText(text);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(-1, -2);
        margins.topMargin = dp(7);
        button.setLayoutParams(margins);
        return button;
    }

    private EditText field(String hint, boolean secret, TvAppearance appearance) {
        EditText field = new EditText(this);
        TvControls.input(field, appearance);
        // setSaveEnabled(false) keeps the typed text, including a password, out of saved instance
        // state.
        field.setHint(hint); field.setContentDescription(hint); field.setSingleLine(true); field.setSaveEnabled(false);
        field.setTextColor(appearance.ink); field.setHintTextColor(appearance.muted);
        field.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        field.setBackground(TvControls.states(this, appearance));
        field.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Password fields are wrapped in a PasswordVisibility view, but the EditText itself is
        // returned.
        View shown = secret ? new PasswordVisibility(this, field, hint) : field;
        screen.addView(shown, new LinearLayout.LayoutParams(-1, dp(52)));
        return field;
    }
}
