/*
 * Runs one full-window WebView that loads only addresses HuluPolicy.page accepts, and ties it to
 * the profile that was active when onCreate ran. The profile id and TvProfiles generation captured
 * there are checked again through sameAccount, currentSession and interactive before navigation,
 * permission grants, fullscreen and menu actions. If they no longer match on resume, the activity
 * finishes. The verifiedDocument flag is cleared whenever a load starts, fails, is reloaded or
 * goes back, and it is set only when a committed page matches the URL that started. Back/forward
 * history is serialised into HuluResume on pause, state save, leaving for the app and finish, then
 * replayed in onCreate, with the saved instance page and a per-profile preference page as
 * fallbacks.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Final activity with no layout file, so the whole view tree is built in code in onCreate and
 * showOptions.
 */
public final class HuluActivity extends Activity {
    /**
     * Start page when nothing can be resumed, and the target of the Hulu home option; load still
     * passes it through HuluPolicy.page.
     */
    private static final String HOME = "https://www.hulu.com/";
    private final boolean television = true;
    private WebView web;
    private TextView status;
    private FrameLayout root;
    private LinearLayout chrome;
    private FrameLayout fullHost;
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    private Button optionsButton;
    private Dialog options;
    private int previousOrientation;
    private boolean desktop;
    /**
     * True only after onPageCommitVisible confirms the current document. Permission, geolocation
     * and fullscreen requests are refused while it is false.
     */
    private boolean verifiedDocument;
    /**
     * URL passed to the last onPageStarted, compared at commit time so a commit for a different
     * URL is not verified.
     */
    private String documentUrl = "";
    /**
     * WebView's own user agent, read before applyBrowserMode changes it, so switching desktop mode
     * off restores it instead of building on a modified string.
     */
    private String defaultAgent = "";
    /**
     * Profile id and generation captured in onCreate. Every later session check compares them with
     * the live TvProfiles values, and they key the saved history and last page.
     */
    private String sessionProfile = "";
    private int sessionGeneration;
    /**
     * Set in onResume and cleared in onPause and onDestroy, so interactive() is false whenever the
     * activity is not in front.
     */
    private boolean foreground;
    /**
     * Set in onDestroy so sameAccount, and every check built on it, fails from then on.
     */
    private boolean closing;
    /**
     * Largest of the system-window and display-cutout insets per side, kept for padding, the
     * options button margins and the dialog size limits.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    private HuluLocationAccess location;

    /**
     * Signed in means the active profile has a non-empty "token" string; a missing key also counts
     * as signed out.
     */
    private boolean signedIn() {
        return !TvProfiles.get(this).active().optString("token").isEmpty();
    }

    private int generation() {
        return TvProfiles.get(this).generation();
    }

    private String profileIdentity() {
        return TvProfiles.get(this).active().optString("id");
    }

    /**
     * Compares the pair captured at creation with the current profile id and generation through
     * HuluResume.matches, after ruling out a destroyed activity or a signed-out profile.
     */
    private boolean sameAccount() {
        return !closing && signedIn() && HuluResume.matches(sessionProfile, sessionGeneration,
                profileIdentity(), generation());
    }

    private boolean currentSession() {
        return !isFinishing() && sameAccount();
    }

    /**
     * Strictest gate, adding foreground to currentSession. User-triggered actions and grants
     * require it.
     */
    private boolean interactive() {
        return foreground && currentSession();
    }

    /**
     * Converts density-independent pixels with rounding, for example density 1.5 makes dp(9) =
     * 13.5, which rounds to 14 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean english() {
        return TvText.english(this);
    }

    /**
     * First argument is the Spanish text and the second the English one; TvText.english picks
     * which is shown.
     */
    private String localize(String es, String en) {
        return english() ? en : es;
    }

    /**
     * Maps a theme slot name to the current TvAppearance colour. The fallback is returned only for
     * names outside the switch, so color("bg", Color.BLACK) yields a.bg whatever the fallback is.
     */
    private int color(String name, int fallback) {
        TvAppearance a = TvAppearance.current(this);
        switch (name) {
            case "bg":
                return a.bg;
            case "panel":
                return a.panel;
            case "card":
                return a.card;
            case "line":
                return a.line;
            case "ink":
                return a.ink;
            case "muted":
                return a.muted;
            case "accent":
                return a.accent;
            default:
                return fallback;
        }
    }

    private String browserHelp() {
        return localize(
                "Inicia sesión con tu cuenta de Hulu. Usa Opciones para recargar la página o cambiar al sitio de escritorio. Al volver a Tu Visión, se conserva tu sesión y la última página.",
                "Sign in with your Hulu account. Use Options to reload the page or switch to the desktop site. Your session and last page are kept when returning to Tu Visión.");
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Without a profile token the activity finishes before building any views, leaving web,
        // status and location null; the lifecycle methods and finish() check for that.
        if (!signedIn()) {
            finish();
            return;
        }
        // Captured before restoreHistory or any session check runs, since both compare against
        // these fields.
        sessionGeneration = generation();
        sessionProfile = profileIdentity();
        // Location requests count as current only while interactive, on a verified document, and
        // when HuluPolicy.locationOrigin accepts the requesting origin against the WebView's URL.
        location = new HuluLocationAccess(this, new HuluLocationAccess.Host() {
            public boolean current(String origin) {
                return interactive() && web != null && verifiedDocument
                        && HuluPolicy.locationOrigin(origin, web.getUrl());
            }

            public String text(String es, String en) {
                return localize(es, en);
            }
        });
        // Desktop mode defaults to on when no preference has been stored yet.
        desktop = getSharedPreferences("hulu_browser", MODE_PRIVATE)
                .getBoolean("desktop", true);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays; the options
        // dialog and fullscreen set it again on their own windows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        root = new FrameLayout(this);
        root.setBackgroundColor(color("bg", Color.BLACK));
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        root.addView(chrome, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        status = new TextView(this);
        status.setText(browserHelp());
        // Re-sizes an open options dialog whenever the root changes size, for example after
        // rotation or an inset change.
        root.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> sizeOptions());
        immersive();

        // WebView construction can throw when the system WebView package is unavailable. If the
        // constructor itself throws, web stays null and the later web checks skip all browser
        // work.
        try {
            web = new WebView(this);
            web.setBackgroundColor(Color.BLACK);
            // Zero height with weight 1 lets the WebView fill all vertical space inside the padded
            // chrome layout.
            chrome.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            defaultAgent = settings.getUserAgentString();
            applyBrowserMode();
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            // Together with onCreateWindow returning false, window-open requests get no new
            // window, and the current page is not replaced either.
            settings.setSupportMultipleWindows(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            // Device-location permission is requested only from a visible,
            // verified Hulu origin.
            settings.setGeolocationEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            // Only first-party cookies are stored. Each finished page, mode switch, history save
            // and destroy flushes them so the sign-in survives restarts.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setDownloadListener((url, agent, disposition, mime, length) ->
                    message(localize("Las descargas no están disponibles aquí.",
                            "Downloads are not available here.")));

            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String next) {
                    return navigate(next);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only main-frame navigations are checked; subframe navigations return false
                    // and load normally.
                    return request.isForMainFrame() && navigate(request.getUrl().toString());
                }

                @Override
                public void onPageStarted(WebView view, String next, Bitmap icon) {
                    // A new page start cancels any pending location prompt and unverifies the
                    // document before the policy check.
                    if (location != null) location.cancel();
                    verifiedDocument = false;
                    documentUrl = next;
                    // Catches main-frame loads that never passed through navigate, such as
                    // loadUrl, reload and restored history, and stops them when HuluPolicy.page
                    // rejects the URL.
                    if (!HuluPolicy.page(next)) {
                        view.stopLoading();
                        message(localize("Esta pantalla solo abre el sitio oficial de Hulu.",
                                "This screen opens only the official Hulu website."));
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String next) {
                    // For example, a start at page A followed by a commit of page B leaves
                    // verifiedDocument false, and so does a commit after the profile changed.
                    verifiedDocument = HuluPolicy.page(next)
                            && next.equals(documentUrl) && currentSession();
                    if (verifiedDocument) rememberPage(next);
                }

                @Override
                public void onPageFinished(WebView view, String next) {
                    flushCookies();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    if (location != null) location.cancel();
                    verifiedDocument = false;
                    // Cancelling the handler aborts the load rather than continuing past the
                    // certificate error.
                    handler.cancel();
                    message(localize("No se pudo verificar la conexión segura.",
                            "Could not verify the secure connection."));
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // Failed subresources are ignored; only a failed main document clears
                    // verification and shows the message.
                    if (request.isForMainFrame()) {
                        if (location != null) location.cancel();
                        verifiedDocument = false;
                        message(localize("No se pudo abrir Hulu. Comprueba Internet y selecciona Recargar.",
                                "Could not open Hulu. Check the connection and select Reload."));
                    }
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    if (location != null) location.cancel();
                    verifiedDocument = false;
                    exitFullscreen();
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                    web = null;
                    message(localize("Vuelve a abrir Hulu para continuar.",
                            "Reopen Hulu to continue."));
                    return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture,
                                              Message result) {
                    return false;
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Only protected media playback is granted; every other
                    // resource is denied even from the official origin.
                    if (!interactive() || web == null || !verifiedDocument
                            || !HuluPolicy.mediaOrigin(
                                    request.getOrigin().toString(), web.getUrl())) {
                        request.deny();
                        return;
                    }
                    String[] requested = request.getResources();
                    for (String resource : requested) {
                        if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                            request.grant(new String[]{
                                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                            return;
                        }
                    }
                    request.deny();
                }

                @Override
                public void onGeolocationPermissionsShowPrompt(
                        String origin, GeolocationPermissions.Callback callback) {
                    // With no location helper, the prompt is answered at once as denied and not
                    // retained.
                    if (location != null) {
                        location.request(origin, callback);
                    } else {
                        callback.invoke(origin, false, false);
                    }
                }

                @Override
                public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                 FileChooserParams params) {
                    // Passing null cancels the chooser, and returning true tells WebView the
                    // request was handled, so no file picker is shown.
                    callback.onReceiveValue(null);
                    return true;
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    enterFullscreen(view, callback);
                }

                @Override
                public void onHideCustomView() {
                    exitFullscreen();
                }
            });

            // Resume order is the HuluResume snapshot, then the instance-state page if it was
            // saved for this same profile, then the per-profile preference page, then HOME.
            if (!restoreHistory()) {
                // Instance state saved under another profile id is ignored so one profile never
                // resumes another's page.
                String savedPage = saved != null && sessionProfile.equals(
                        saved.getString("hulu_browser_profile", ""))
                        ? HuluPolicy.resumePage(saved.getString("hulu_browser_page", "")) : null;
                savedPage = savedPage != null ? savedPage
                                : HuluPolicy.resumePage(getSharedPreferences("hulu_browser", MODE_PRIVATE)
                        .getString("last_page_" + sessionProfile, ""));
                web.loadUrl(savedPage != null ? savedPage : HOME);
            }
            web.requestFocus();
        } catch (Exception e) {
            message(localize("No se pudo iniciar el navegador. Actualiza Android System WebView e inténtalo otra vez.",
                    "The browser could not start. Update Android System WebView and try again."));
        }
        // Added after the try block so the options button exists even when the WebView failed to
        // start.
        optionsButton = button(localize("Opciones", "Options"), this::showOptions);
        root.addView(optionsButton, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        root.setOnApplyWindowInsetsListener(this::applyWindowInsets);
    }

    @SuppressWarnings("deprecation")
    private WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        // System-window insets are combined with cutout safe insets side by side, for example a 24
        // px status bar under an 80 px cutout gives insetTop = 80.
        insetLeft = insets.getSystemWindowInsetLeft();
        insetTop = insets.getSystemWindowInsetTop();
        insetRight = insets.getSystemWindowInsetRight();
        insetBottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
            insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
            insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
            insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
        }
        // Padding the chrome layout keeps the WebView clear of bars and cutouts, while the options
        // button, a direct child of root, is offset through its margins instead.
        chrome.setPadding(insetLeft, insetTop, insetRight, insetBottom);
        positionOptionsButton();
        return insets;
    }

    private Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(13);
        b.setMaxLines(2);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(9), dp(12), dp(9));
        b.setTextColor(color("ink", Color.WHITE));
        // StateListDrawable uses the first matching state set, so the empty set must come last.
        // Pressed or focused buttons use panel and accent colours, and all others use card and
        // line.
        StateListDrawable state = new StateListDrawable();
        int[][] states = {
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}
        };
        for (int[] value : states) {
            boolean active = value.length > 0;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(active ? color("panel", 0xFF292334)
                    : color("card", 0xFF292334));
            shape.setCornerRadius(dp(10));
            shape.setStroke(dp(2), active ? color("accent", 0xFF554762)
                    : color("line", 0xFF554762));
            state.addState(value, shape);
        }
        b.setBackground(state);
        // Clicks are ignored unless interactive, so a stale dialog or button cannot act after
        // pause or a profile change.
        b.setOnClickListener(value -> {
            if (interactive()) action.run();
        });
        return b;
    }

    private void immersive() {
        // Sticky immersive flags can be cleared by the system, so this is reapplied on resume, on
        // regaining focus, after the dialog closes and when fullscreen starts.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void positionOptionsButton() {
        if (optionsButton == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) optionsButton.getLayoutParams();
        // Margins sit 12 dp inside the insets, for example insetRight 0 at density 2 gives a 24 px
        // right margin.
        params.rightMargin = insetRight + dp(12);
        params.bottomMargin = insetBottom + dp(12);
        optionsButton.setLayoutParams(params);
    }

    private void updateOptionsButton() {
        if (optionsButton != null) {
            // Shown only while interactive and when neither fullscreen video nor the options
            // dialog is on screen.
            optionsButton.setVisibility(interactive() && fullView == null && options == null
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the root's size, or the display size before layout, capped by the visible frame, then
     * subtracts insets and a 32 dp margin. For example, height 1080, no insets and density 1 give
     * 1048, never less than 48 dp.
     */
    private int availableSize(boolean width) {
        int actual = width ? root.getWidth() : root.getHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int limit = width ? metrics.widthPixels : metrics.heightPixels;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int visibleSize = width ? visible.width() : visible.height();
        int size = actual > 0 ? actual : limit;
        if (visibleSize > 0) size = Math.min(size, visibleSize);
        int inset = width ? insetLeft + insetRight : insetTop + insetBottom;
        return Math.max(dp(48), size - inset - dp(32));
    }

    private void sizeOptions() {
        if (options == null || options.getWindow() == null) return;
        // Width is the smaller of 440 dp and the available width, for example density 2 and width
        // 1920 give min(880, 1856) = 880 px.
        options.getWindow().setLayout(Math.min(dp(440), availableSize(true)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void closeOptions() {
        // The field is cleared before dismiss, so the dismiss listener's identity check finds
        // nothing of its own to clear.
        Dialog closing = options;
        options = null;
        if (closing != null) closing.dismiss();
        updateOptionsButton();
    }

    private void showOptions() {
        if (!interactive()) return;
        // A second options press while the dialog is open closes it, making the menu key a toggle.
        if (options != null) {
            closeOptions();
            return;
        }
        // Fullscreen video is left first, because the dialog cannot coexist with fullscreen.
        exitFullscreen();
        Dialog dialog = new Dialog(this);
        options = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(16), dp(14), dp(16), dp(14));
        menu.setBackgroundColor(color("bg", Color.BLACK));

        TextView title = new TextView(this);
        title.setText("Hulu");
        title.setTextColor(color("ink", Color.WHITE));
        title.setTextSize(18);
        menu.addView(title);

        TextView hint = new TextView(this);
        // Copies the current status text, so the last error or notice shows in the menu instead of
        // the help text.
        hint.setText(status.getText());
        hint.setTextColor(color("muted", 0xFFBDB5CD));
        hint.setTextSize(12);
        hint.setPadding(0, dp(7), 0, dp(10));
        menu.addView(hint);

        Button resume = button(localize("Continuar en Hulu", "Continue in Hulu"), this::closeOptions);
        Button home = button(localize("Inicio de Hulu", "Hulu home"), () -> {
            closeOptions();
            load(HOME);
        });
        Button reload = button(localize("Recargar", "Reload"), () -> {
            closeOptions();
            if (web != null) {
                verifiedDocument = false;
                web.reload();
            }
        });
        // Labels show the mode in effect before the toggle.
        String toggleSpanish = desktop
                ? "Sitio de escritorio: sí"
                : "Sitio de escritorio: no";
        String toggleEnglish = desktop ? "Desktop site: on" : "Desktop site: off";
        Button toggle = button(localize(toggleSpanish, toggleEnglish), () -> {
            // The new mode is saved, applied to the settings, and then the current accepted page,
            // or HOME, is loaded again.
            desktop = !desktop;
            getSharedPreferences("hulu_browser", MODE_PRIVATE)
                    .edit().putBoolean("desktop", desktop).apply();
            closeOptions();
            applyBrowserMode();
            flushCookies();
            // Load the current Hulu page again so the new mode applies.
            if (web != null) {
                String current = web.getUrl();
                load(HuluPolicy.page(current) ? current : HOME);
            }
        });
        Button tuVision = button(localize("Volver a Tu Visión", "Return to Tu Visión"), () -> {
            closeOptions();
            finish();
        });
        Button app = button(localize("Abrir app oficial", "Open official app"), () -> {
            closeOptions();
            openOfficialApp();
        });
        // Menu order puts Continue first so it can take initial focus and the exit action comes
        // last.
        for (Button item : new Button[]{resume, home, reload, toggle, app, tuVision}) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
            layout.topMargin = dp(5);
            menu.addView(item, layout);
        }
        // Caps the measured height at the available screen height with AT_MOST so a long menu
        // scrolls inside the dialog instead of overflowing.
        ScrollView scroll = new ScrollView(this) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int available = availableSize(false);
                int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                        ? available
                        : Math.min(available, MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        height, MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(menu, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The menu key is consumed on both down and up and closes only on an uncancelled up,
        // matching dispatchKeyEvent so one press toggles the menu.
        dialog.setOnKeyListener((value, code, event) -> {
            if (code != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) closeOptions();
            return true;
        });
        // Runs for every dismissal, including back and outside taps. The identity check stops a
        // late callback from clearing a newer dialog.
        dialog.setOnDismissListener(value -> {
            if (options == dialog) options = null;
            updateOptionsButton();
            if (interactive()) {
                immersive();
                if (web != null) web.requestFocus();
            }
        });
        dialog.show();
        // Sized after show, then kept in step by the root layout listener.
        sizeOptions();
        updateOptionsButton();
        resume.requestFocus();
    }

    private void openOfficialApp() {
        if (!interactive()) return;
        // History is saved first so returning from the other app can resume the same place.
        rememberHistory();
        int result = NativeServiceApps.open(this, "Hulu", true);
        // Result codes 2 and 0 each get their own message; any other result shows nothing.
        if (result == 2) {
            message(localize("Instala Hulu desde la tienda oficial e inicia sesión con tu cuenta de Hulu.",
                    "Install Hulu from the official store and sign in with your Hulu account."));
        } else if (result == 0) {
            message(localize("No se pudo abrir Hulu. Abre la tienda de este dispositivo y busca Hulu.",
                    "Could not open Hulu. Open this device's app store and search for Hulu."));
        }
    }

    private void applyBrowserMode() {
        if (web == null) return;
        WebSettings settings = web.getSettings();
        // The desktop agent is always derived from the saved default agent, so repeated toggles do
        // not stack changes.
        settings.setUserAgentString(desktop
                ? HuluPolicy.desktopAgent(defaultAgent) : defaultAgent);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    private boolean navigate(String next) {
        // Returning false lets the WebView load the page. Any rejected address, or any navigation
        // after the session changed, is blocked with a hint about the official app.
        if (currentSession() && HuluPolicy.page(next)) return false;
        message(localize("Para abrir la app oficial de Hulu, selecciona Opciones y Abrir app oficial.",
                "To open the official Hulu app, select Options and Open official app."));
        return true;
    }

    private void load(String address) {
        // Addresses that fail any check are dropped silently, including when the WebView is
        // missing or the activity is in the background.
        if (web != null && interactive() && HuluPolicy.page(address)) {
            verifiedDocument = false;
            status.setText(browserHelp());
            web.loadUrl(address);
            web.requestFocus();
        }
    }

    private void message(String text) {
        // Messages are dropped before status exists and once the activity is finishing, so late
        // WebView callbacks cannot show toasts.
        if (isFinishing() || status == null) return;
        status.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // A refused request gets onCustomViewHidden at once so the page leaves its fullscreen
        // state; a second request while one is showing is also refused.
        if (!interactive() || web == null || !verifiedDocument
                || !HuluPolicy.page(web.getUrl()) || fullView != null) {
            callback.onCustomViewHidden();
            return;
        }
        closeOptions();
        fullView = view;
        fullCallback = callback;
        previousOrientation = getRequestedOrientation();
        fullHost = new FrameLayout(this);
        fullHost.setBackgroundColor(Color.BLACK);
        fullHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullHost, new FrameLayout.LayoutParams(-1, -1));
        chrome.setVisibility(View.GONE);
        updateOptionsButton();
        // Keeps the screen on during fullscreen playback. exitFullscreen clears only that flag and
        // leaves FLAG_SECURE set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        view.requestFocus();
    }

    private void exitFullscreen() {
        // Returns at once when nothing is fullscreen, so pause, destroy and the menu can call it
        // unconditionally.
        if (fullView == null) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.removeView(fullHost);
        fullHost = null;
        fullView = null;
        chrome.setVisibility(View.VISIBLE);
        // The callback field is cleared before invoking it, so a nested onHideCustomView finds
        // fullView null and returns.
        WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        updateOptionsButton();
        if (web != null) web.requestFocus();
    }

    private void flushCookies() {
        // Flush failures are ignored so saving and shutdown continue.
        try {
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
    }

    private void rememberPage(String address) {
        // Stored under "last_page_" plus the profile id only when HuluPolicy.resumePage returns a
        // non-null page.
        if (!sameAccount()) return;
        String safe = HuluPolicy.resumePage(address);
        if (safe != null) {
            getSharedPreferences("hulu_browser", MODE_PRIVATE).edit()
                    .putString("last_page_" + sessionProfile, safe).apply();
        }
    }

    private void rememberHistory() {
        flushCookies();
        // Cookies are flushed even when nothing else is saved. A current page that resumePage
        // rejects discards any earlier snapshot so a stale one is not replayed.
        if (web == null || !sameAccount() || !verifiedDocument) return;
        String current = HuluPolicy.resumePage(web.getUrl());
        if (current == null) {
            HuluResume.discard(sessionProfile, sessionGeneration);
            return;
        }
        rememberPage(current);
        // Histories longer than 128 entries are not serialised, and the old snapshot is discarded
        // instead.
        if (web.copyBackForwardList().getSize() > 128) {
            HuluResume.discard(sessionProfile, sessionGeneration);
            return;
        }
        // The Bundle is flattened through a Parcel into bytes for HuluResume. The finally block
        // recycles the Parcel on every path.
        Parcel parcel = Parcel.obtain();
        try {
            Bundle bundle = new Bundle();
            if (web.saveState(bundle) == null) {
                HuluResume.discard(sessionProfile, sessionGeneration);
                return;
            }
            parcel.writeBundle(bundle);
            byte[] bytes = parcel.marshall();
            if (!HuluResume.remember(sessionProfile, sessionGeneration, current, bytes)) {
                HuluResume.discard(sessionProfile, sessionGeneration);
            }
        } catch (RuntimeException ignored) {
            HuluResume.discard(sessionProfile, sessionGeneration);
        } finally {
            parcel.recycle();
        }
    }

    private boolean restoreHistory() {
        // Returns true only when a snapshot was restored and a load was started; false lets
        // onCreate fall back to saved pages.
        if (web == null || !sameAccount()) return false;
        HuluResume.Snapshot snapshot = HuluResume.restore(sessionProfile, sessionGeneration);
        if (snapshot == null) return false;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] history = snapshot.history();
            parcel.unmarshall(history, 0, history.length);
            // The read position must be rewound after unmarshall, or readBundle would read from
            // the end.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClassLoader());
            if (bundle == null || web.restoreState(bundle) == null) {
                HuluResume.discard(sessionProfile, sessionGeneration);
                return false;
            }
            String seeded = HuluPolicy.resumePage(web.getUrl());
            // The restored URL must pass resumePage and equal the page stored with the snapshot,
            // otherwise the snapshot is dropped.
            if (seeded == null || !seeded.equals(snapshot.page)) {
                HuluResume.discard(sessionProfile, sessionGeneration);
                return false;
            }
            verifiedDocument = false;
            // restoreState only seeds the history, so the page is reloaded, or loaded when the
            // restored URL differs from the cleaned one, to go through onPageStarted checks.
            if (seeded.equals(web.getUrl())) {
                web.reload();
            } else {
                web.loadUrl(seeded);
            }
            return true;
        } catch (RuntimeException ignored) {
            HuluResume.discard(sessionProfile, sessionGeneration);
            return false;
        } catch (Error e) {
            HuluResume.discard(sessionProfile, sessionGeneration);
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void finish() {
        // Every exit path, including the early one in onCreate, cancels location and saves history
        // before the activity is torn down.
        if (location != null) location.cancel();
        rememberHistory();
        super.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Menu key down and up are both consumed so the WebView never receives them. Only an
        // uncancelled up opens or closes the menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) showOptions();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu first, then leaves fullscreen, then steps back in history, and
        // finishes only when nothing else remains.
        if (options != null) closeOptions();
        else if (fullView != null) exitFullscreen();
        else if (web != null && web.canGoBack()) {
            verifiedDocument = false;
            web.goBack();
        } else finish();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is restored on regaining focus, but not while the dialog holds focus.
        if (focused && interactive() && options == null) immersive();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state carries the profile id with the page so onCreate can reject a page saved
        // under another profile.
        rememberHistory();
        if (web != null && sameAccount()) {
            String current = HuluPolicy.resumePage(web.getUrl());
            if (current != null) {
                outState.putString("hulu_browser_profile", sessionProfile);
                outState.putString("hulu_browser_page", current);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A profile change or sign-out while paused finishes the activity instead of showing the
        // old session.
        if (!currentSession()) {
            finish();
            return;
        }
        foreground = true;
        immersive();
        updateOptionsButton();
        if (web != null) web.onResume();
        if (location != null) location.resume();
    }

    @Override
    protected void onPause() {
        // History is saved while the dialog and fullscreen may still be open, then both are closed
        // so nothing is left on screen in the background.
        if (location != null) location.onPause();
        rememberHistory();
        foreground = false;
        closeOptions();
        exitFullscreen();
        updateOptionsButton();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (location != null) location.onRequestPermissionsResult(code, permissions, results);
    }

    @Override
    protected void onDestroy() {
        // closing is set early so every session check fails during teardown.
        if (location != null) location.cancel();
        closing = true;
        foreground = false;
        closeOptions();
        exitFullscreen();
        flushCookies();
        verifiedDocument = false;
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            // A plain WebViewClient replaces the custom one so late callbacks no longer reach this
            // activity's handlers before destroy.
            web.setWebViewClient(new WebViewClient());
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
