/*
 * Hosts a restricted WebView for the HOME site in a full-screen activity. The activity is bound to
 * the profile id and profile generation that were active when it was created. onCreate records
 * that session and builds the layout and browser, then restores a parcelled back/forward history
 * from DisneyPlusResume; if none is usable, it loads a resume page or HOME. Both web clients send
 * every navigation, permission and fullscreen request through DisneyPlusPolicy checks and the
 * layered sameAccount/currentSession/interactive guards, and verifiedDocument records whether the
 * shown document passed them. Pause, finish and state saving store the page and history, and
 * onDestroy detaches and destroys the WebView.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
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

public final class DisneyPlusActivity extends Activity {
    /**
     * Start page when nothing can be resumed, and the target of the menu's home choice and of the
     * desktop toggle when the current URL fails the page check.
     */
    private static final String HOME = "https://www.disneyplus.com/";

    private final boolean television = true;
    private FrameLayout root;
    private LinearLayout chrome;
    private WebView web;
    private TextView status;
    /**
     * Non-null only while a page video is fullscreen; fullHost is the black frame laid over root
     * to hold it, and fullCallback is released exactly once in exitFullscreen.
     */
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    private FrameLayout fullHost;
    private boolean desktop;
    /**
     * Holds the WebView's own user agent, read before applyBrowserMode first replaces it, so
     * turning desktop mode off can return to it.
     */
    private String defaultAgent = "";
    /**
     * The profile id and generation recorded in onCreate; every guard compares them with the live
     * profile, so switching profiles or bumping the generation ends this browser session.
     */
    private String sessionProfile = "";
    private Dialog options;
    private Button optionsButton;
    private int previousOrientation;
    private int insetLeft, insetTop, insetRight, insetBottom;
    /**
     * True only between onResume and onPause; interactive() needs it, so clicks and permission
     * grants are refused while in the background.
     */
    private boolean foreground;
    /**
     * Set first in onDestroy so sameAccount() turns false during teardown and no page or history
     * is saved from a closing activity.
     */
    private boolean closing;
    private int sessionGeneration;
    /**
     * Becomes true only in onPageCommitVisible and is cleared by each new load, reload, back step,
     * SSL or main-frame error and renderer crash; permission grants, fullscreen and history saving
     * all require it.
     */
    private boolean verifiedDocument;
    private String documentUrl = "";

    /**
     * Signed in means the active profile's "token" string is non-empty; a missing key yields ""
     * and so counts as signed out.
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
     * The guards nest: sameAccount adds not-closing and sign-in to the identity match,
     * currentSession adds not-finishing, and interactive adds being in the foreground.
     */
    private boolean sameAccount() {
        return !closing && signedIn() && DisneyPlusResume.matches(
                sessionProfile, sessionGeneration, profileIdentity(), generation());
    }

    private boolean currentSession() {
        return !isFinishing() && sameAccount();
    }

    private boolean interactive() {
        return foreground && currentSession();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(12) is 24, and at density 1.5, dp(9)
     * is 13.5, which rounds to 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean english() {
        return TvText.english(this);
    }

    private String t(String spanish, String english) {
        return english() ? english : spanish;
    }

    /**
     * Known keys return the current appearance colour and ignore the fallback; only an unknown key
     * returns the fallback.
     */
    private int color(String key, int fallback) {
        TvAppearance appearance = TvAppearance.current(this);
        switch (key) {
            case "bg":
                return appearance.bg;
            case "panel":
                return appearance.panel;
            case "card":
                return appearance.card;
            case "line":
                return appearance.line;
            case "ink":
                return appearance.ink;
            case "muted":
                return appearance.muted;
            case "accent":
                return appearance.accent;
            default:
                return fallback;
        }
    }

    private String browserHelp() {
        return t("Inicia sesión con tu cuenta de Disney+. Usa Opciones para recargar la "
                        + "página o cambiar al sitio de escritorio. Al volver a Tu Visión, se conserva tu "
                        + "sesión y la última página.",
                "Sign in with your Disney+ account. Use Options to reload the page or switch to "
                        + "the desktop site. Your session and last page are kept when returning to Tu Visión.");
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Ends before any field is set; the finish() override then runs rememberHistory, which
        // only flushes cookies because web is still null.
        if (!signedIn()) {
            finish();
            return;
        }
        sessionGeneration = generation();
        sessionProfile = profileIdentity();
        // The desktop site is on when the preference has never been written.
        desktop = getSharedPreferences("disneyplus_browser", MODE_PRIVATE)
                .getBoolean("desktop", true);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = new FrameLayout(this);
        root.setBackgroundColor(color("bg", 0xFF000000));
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // The status view is never added to the layout; it only holds the latest message, which
        // the options dialog copies.
        status = new TextView(this);
        status.setText(browserHelp());
        // Re-sizes an open options dialog on each root layout change, such as a rotation or inset
        // change.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, obb) -> sizeOptions());
        immersive();
        // Any exception while creating or configuring the WebView shows the update message
        // instead, and the Options button below is still added.
        try {
            web = new WebView(this);
            web.setBackgroundColor(0xFF000000);
            chrome.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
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
            // With multiple windows on, links that ask for a new window reach onCreateWindow,
            // which returns false, so no popup is opened and the current page stays.
            settings.setSupportMultipleWindows(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setGeolocationEnabled(false);
            CookieManager.getInstance().setAcceptCookie(true);
            // Cookies are accepted for the site itself, but third-party cookies are refused in
            // this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setDownloadListener((url, ua, cd, mime, length) ->
                    message(t("Las descargas no están disponibles aquí.", "Downloads are not available here.")));
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return navigate(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Only main-frame navigations go through navigate; subframe requests return
                    // false and load without the page check.
                    return request.isForMainFrame() && navigate(request.getUrl().toString());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // Each load starts unverified, and the started URL is recorded so the commit
                    // can be checked against it.
                    verifiedDocument = false;
                    documentUrl = url;
                    // A page that fails the policy is stopped as soon as it starts, and
                    // verifiedDocument stays false.
                    if (!DisneyPlusPolicy.page(url)) {
                        view.stopLoading();
                        message(t("Esta pantalla solo abre el sitio oficial de Disney+.",
                                "This screen opens only the official Disney+ website."));
                    }
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    // Example: start with an accepted URL A, then commit A while the session is
                    // current, and the document is verified and A saved as the last page; if a
                    // redirect commits B, B no longer equals the recorded A and stays unverified.
                    verifiedDocument = DisneyPlusPolicy.page(url)
                            && url.equals(documentUrl)
                            && currentSession();
                    if (verifiedDocument) rememberPage(url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Flushing after each finished page writes session cookies to storage, so
                    // sign-in survives the process being killed.
                    flushCookies();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    verifiedDocument = false;
                    // Certificate errors are always cancelled and never allowed to proceed.
                    handler.cancel();
                    message(t("No se pudo verificar la conexión segura.",
                            "Could not verify the secure connection."));
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // Errors for subresources are ignored; only a failed main document clears
                    // verification and prompts a reload.
                    if (request.isForMainFrame()) {
                        verifiedDocument = false;
                        message(t("No se pudo abrir Disney+. Comprueba Internet y selecciona Recargar.",
                                "Could not open Disney+. Check the connection and select Reload."));
                    }
                }

                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    verifiedDocument = false;
                    exitFullscreen();
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                    web = null;
                    message(t("Vuelve a abrir Disney+ para continuar.",
                            "Reopen Disney+ to continue."));
                    return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean user,
                                              Message resultMsg) {
                    return false;
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // A request must come from an interactive, verified document whose origin
                    // DisneyPlusPolicy.mediaOrigin accepts against the current URL; otherwise it
                    // is denied outright.
                    if (!interactive() || web == null || !verifiedDocument
                            || !DisneyPlusPolicy.mediaOrigin(
                            request.getOrigin().toString(), web.getUrl())) {
                        request.deny();
                        return;
                    }
                    String[] requested = request.getResources();
                    // Only protected media is ever granted; for a request of camera plus protected
                    // media, the grant lists protected media alone, and a request without it is
                    // denied.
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
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    // Location is refused and the choice is not retained.
                    callback.invoke(origin, false, false);
                }

                @Override
                public boolean onShowFileChooser(WebView view,
                                                 ValueCallback<Uri[]> filePathCallback,
                                                 FileChooserParams params) {
                    // Passing null cancels the chooser at once, and returning true tells WebView
                    // the callback has been answered.
                    filePathCallback.onReceiveValue(null);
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
            // Resume order: parcelled history first, then the saved-state page if it belongs to
            // this profile, then the per-profile stored page, and finally HOME; each candidate
            // must pass resumePage.
            if (!restoreHistory()) {
                String startPage = null;
                // Comparing profile ids keeps a saved state written under another profile from
                // choosing this session's start page.
                if (saved != null && sessionProfile.equals(
                        saved.getString("disneyplus_browser_profile", ""))) {
                    startPage = DisneyPlusPolicy.resumePage(
                            saved.getString("disneyplus_browser_page", ""));
                }
                if (startPage == null) {
                    startPage = DisneyPlusPolicy.resumePage(
                            getSharedPreferences("disneyplus_browser", MODE_PRIVATE)
                                    .getString("last_page_" + sessionProfile, ""));
                }
                web.loadUrl(startPage == null ? HOME : startPage);
            }
            web.requestFocus();
        } catch (Exception error) {
            message(t("No se pudo iniciar el navegador. Actualiza Android System WebView e inténtalo otra vez.",
                    "The browser could not start. Update Android System WebView and try again."));
        }
        // Added after the try block, so the menu stays reachable even when the browser failed to
        // start.
        optionsButton = button(t("Opciones", "Options"), this::showOptions);
        root.addView(optionsButton, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        root.setOnApplyWindowInsetsListener(this::applyInsets);
    }

    /**
     * Each side takes the larger of the system window inset and the cutout safe inset; for
     * example, a left bar of 0 with a cutout of 80 pads 80. The chrome gets padding, while the
     * options button gets the same insets as margins.
     */
    private WindowInsets applyInsets(View view, WindowInsets insets) {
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
        chrome.setPadding(insetLeft, insetTop, insetRight, insetBottom);
        positionOptionsButton();
        return insets;
    }

    /**
     * Pressed and focused states share the panel fill and accent stroke, while the empty state
     * set, added last, matches every other state with card and line. StateListDrawable takes the
     * first match, so the catch-all must stay last. Clicks run the action only while interactive.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13f);
        button.setMaxLines(2);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(12), dp(9), dp(12), dp(9));
        button.setTextColor(color("ink", 0xFFFFFFFF));
        StateListDrawable states = new StateListDrawable();
        int[][] stateSets = new int[][]{{android.R.attr.state_pressed},
                {android.R.attr.state_focused}, new int[0]};
        for (int[] state : stateSets) {
            boolean active = state.length > 0;
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(color(active ? "panel" : "card", 0xFF292334));
            fill.setCornerRadius(dp(10));
            fill.setStroke(dp(2), color(active ? "accent" : "line", 0xFF554762));
            states.addState(state, fill);
        }
        button.setBackground(states);
        button.setOnClickListener(v -> {
            if (interactive()) action.run();
        });
        return button;
    }

    /**
     * Immersive sticky hides the status and navigation bars; it is reapplied after focus returns
     * or a dialog closes, since the system can show the bars again.
     */
    @SuppressWarnings("deprecation")
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void positionOptionsButton() {
        if (optionsButton == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) optionsButton.getLayoutParams();
        // Keeps the button 12dp clear of the right and bottom insets.
        params.rightMargin = insetRight + dp(12);
        params.bottomMargin = insetBottom + dp(12);
        optionsButton.setLayoutParams(params);
    }

    private void updateOptionsButton() {
        if (optionsButton != null) {
            optionsButton.setVisibility(
                    interactive() && fullView == null && options == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the root's size, or the display size before the first layout, caps it by the visible
     * frame, then subtracts insets and a 32dp margin. Example at density 2: width 1920, frame
     * 1920, no insets gives 1920 - 64 = 1856; the result is never below 48dp.
     */
    private int availableSize(boolean horizontal) {
        int live = horizontal ? root.getWidth() : root.getHeight();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int display = horizontal ? metrics.widthPixels : metrics.heightPixels;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int frame = horizontal ? visible.width() : visible.height();
        int available = live > 0 ? live : display;
        if (frame > 0) available = Math.min(available, frame);
        int safe = horizontal ? insetLeft + insetRight : insetTop + insetBottom;
        return Math.max(dp(48), available - safe - dp(32));
    }

    private void sizeOptions() {
        if (options == null || options.getWindow() == null) return;
        // The dialog is at most 440dp wide; with the 1856px example at density 2, that is 880px.
        options.getWindow().setLayout(Math.min(dp(440), availableSize(true)),
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void closeOptions() {
        // The field is cleared before dismiss, so the dismiss listener finds options no longer
        // equal to this dialog and leaves any newer dialog alone.
        Dialog dialog = options;
        options = null;
        if (dialog != null) dialog.dismiss();
        updateOptionsButton();
    }

    private void showOptions() {
        if (!interactive()) return;
        // A second request while the dialog is open closes it, so the Menu key toggles the menu.
        if (options != null) {
            closeOptions();
            return;
        }
        // Leaves fullscreen first, so the menu never opens over a video.
        exitFullscreen();
        Dialog dialog = new Dialog(this);
        options = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout menu = new LinearLayout(this);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(16), dp(14), dp(16), dp(14));
        menu.setBackgroundColor(color("bg", 0xFF000000));
        TextView title = new TextView(this);
        title.setText("Disney+");
        title.setTextColor(color("ink", 0xFFFFFFFF));
        title.setTextSize(18f);
        menu.addView(title);
        // Show the latest status message inside the options dialog.
        TextView status = new TextView(this);
        status.setText(this.status.getText());
        status.setTextColor(color("muted", 0xFFBDB5CD));
        status.setTextSize(12f);
        status.setPadding(0, dp(7), 0, dp(10));
        menu.addView(status);
        // Each action closes the dialog before acting, so load() and other checks see no dialog
        // and the button visibility is up to date.
        Button[] buttons = new Button[]{
                button(t("Continuar en Disney+", "Continue in Disney+"), this::closeOptions),
                button(t("Inicio de Disney+", "Disney+ home"), () -> {
                    closeOptions();
                    load(HOME);
                }),
                button(t("Recargar", "Reload"), () -> {
                    closeOptions();
                    if (web != null) {
                        // A reload must be re-verified when it commits, so the flag is cleared
                        // first.
                        verifiedDocument = false;
                        web.reload();
                    }
                }),
                button(t(desktop ? "Sitio de escritorio: sí" : "Sitio de escritorio: no",
                        desktop ? "Desktop site: on" : "Desktop site: off"), () -> {
                    desktop = !desktop;
                    getSharedPreferences("disneyplus_browser", MODE_PRIVATE)
                            .edit().putBoolean("desktop", desktop).apply();
                    closeOptions();
                    applyBrowserMode();
                    flushCookies();
                    if (web != null) {
                        String page = web.getUrl();
                        load(DisneyPlusPolicy.page(page) ? page : HOME);
                    }
                }),
                button(t("Abrir app oficial", "Open official app"), () -> {
                    closeOptions();
                    openOfficialApp();
                }),
                button(t("Volver a Tu Visión", "Return to Tu Visión"), () -> {
                    closeOptions();
                    finish();
                })
        };
        for (Button button : buttons) {
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2);
            row.topMargin = dp(5);
            menu.addView(button, row);
        }
        // The menu's height is capped at availableSize(false) with AT_MOST, so a long menu scrolls
        // on short screens instead of overflowing.
        ScrollView scrollView = new ScrollView(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int maxHeight = availableSize(false);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int height = mode == MeasureSpec.UNSPECIFIED
                        ? maxHeight
                        : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                        height, MeasureSpec.AT_MOST));
            }
        };
        scrollView.addView(menu, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scrollView);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Inside the dialog the Menu key closes it on an uncancelled release; both press and
        // release are consumed.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) closeOptions();
                return true;
            }
            return false;
        });
        // Also runs when the dialog is dismissed by Back or an outside touch; it restores
        // immersive mode and gives focus back to the page only when interactive.
        dialog.setOnDismissListener(d -> {
            if (options == dialog) options = null;
            updateOptionsButton();
            if (interactive()) {
                immersive();
                if (web != null) web.requestFocus();
            }
        });
        dialog.show();
        // Sizes the window once shown; later resizes come from the root layout listener.
        sizeOptions();
        updateOptionsButton();
        // Focuses the first choice so a remote's D-pad starts on Continue.
        buttons[0].requestFocus();
    }

    private void openOfficialApp() {
        if (!interactive()) return;
        // Saves the history before control leaves for the other app.
        rememberHistory();
        int result = NativeServiceApps.open(this, "DisneyPlus", true);
        // A result of 2 shows the install message and 0 the store-search message; any other result
        // shows nothing.
        if (result == 2) {
            message(t("Instala Disney+ desde la tienda oficial e inicia sesión con tu cuenta de Disney+.", "Install Disney+ from the official store and sign in with your Disney+ account."));
        } else if (result == 0) {
            message(t("No se pudo abrir Disney+. Abre la tienda de este dispositivo y busca Disney+.", "Could not open Disney+. Open this device's app store and search for Disney+."));
        }
    }

    private void applyBrowserMode() {
        if (web == null) return;
        WebSettings settings = web.getSettings();
        // Desktop mode uses an agent derived from defaultAgent together with a wide viewport and
        // overview zoom; turning it off restores all three.
        settings.setUserAgentString(desktop ? DisneyPlusPolicy.desktopAgent(defaultAgent) : defaultAgent);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    private boolean navigate(String url) {
        // Returning false lets WebView load the URL; an off-policy URL or a stale session is
        // blocked and the user is pointed to the Options menu.
        if (currentSession() && DisneyPlusPolicy.page(url)) return false;
        message(t("Para abrir la app oficial de Disney+, selecciona Opciones y Abrir app oficial.",
                "To open the official Disney+ app, select Options and Open official app."));
        return true;
    }

    private void load(String url) {
        // Silently does nothing when the browser is gone, not interactive or the URL fails the
        // page check.
        if (web != null && interactive() && DisneyPlusPolicy.page(url)) {
            verifiedDocument = false;
            status.setText(browserHelp());
            web.loadUrl(url);
            web.requestFocus();
        }
    }

    private void message(String value) {
        // Does nothing once finishing or before the status view exists; otherwise it updates the
        // copied status text and shows a long toast.
        if (isFinishing() || status == null) return;
        status.setText(value);
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // Refusals call onCustomViewHidden so the page leaves its fullscreen state, and a second
        // request while one is active is refused rather than stacked.
        if (!interactive() || web == null || !verifiedDocument
                || !DisneyPlusPolicy.page(web.getUrl())
                || fullView != null) {
            callback.onCustomViewHidden();
            return;
        }
        closeOptions();
        fullView = view;
        fullCallback = callback;
        previousOrientation = getRequestedOrientation();
        fullHost = new FrameLayout(this);
        fullHost.setBackgroundColor(0xFF000000);
        fullHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullHost, new FrameLayout.LayoutParams(-1, -1));
        chrome.setVisibility(View.GONE);
        updateOptionsButton();
        // Keep-screen-on lasts only for fullscreen and is cleared on exit; FLAG_SECURE stays set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        view.requestFocus();
    }

    private void exitFullscreen() {
        if (fullView == null) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.removeView(fullHost);
        fullHost = null;
        fullView = null;
        chrome.setVisibility(View.VISIBLE);
        // Fields are cleared before the callback runs, so if the callback leads back into
        // onHideCustomView, exitFullscreen returns early instead of removing views twice.
        WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        updateOptionsButton();
        if (web != null) web.requestFocus();
    }

    private void flushCookies() {
        try {
            // Flush failures are ignored, so saving state never throws from lifecycle callbacks.
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
    }

    private void rememberPage(String url) {
        if (!sameAccount()) return;
        // Only the form accepted by resumePage is stored, keyed by profile id so profiles never
        // share a last page.
        String safePage = DisneyPlusPolicy.resumePage(url);
        if (safePage != null) {
            getSharedPreferences("disneyplus_browser", MODE_PRIVATE).edit()
                    .putString("last_page_" + sessionProfile, safePage)
                    .apply();
        }
    }

    private void rememberHistory() {
        flushCookies();
        // Cookies are flushed even when nothing else is saved.
        if (web == null || !sameAccount() || !verifiedDocument) return;
        // Only a verified page accepted by the resume policy is kept.
        String safePage = DisneyPlusPolicy.resumePage(web.getUrl());
        // When the current page is not resumable, any older snapshot for this session is
        // discarded, so a stale history cannot be restored later.
        if (safePage == null) {
            DisneyPlusResume.discard(sessionProfile, sessionGeneration);
            return;
        }
        rememberPage(safePage);
        if (web.copyBackForwardList().getSize() > 128) {
            // Oversized histories are not saved.
            DisneyPlusResume.discard(sessionProfile, sessionGeneration);
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            Bundle state = new Bundle();
            // saveState returning null means WebView had no state to give, so the snapshot is
            // dropped.
            if (web.saveState(state) == null) {
                DisneyPlusResume.discard(sessionProfile, sessionGeneration);
                return;
            }
            parcel.writeBundle(state);
            // A false result from remember also discards, leaving either a complete snapshot or
            // none.
            if (!DisneyPlusResume.remember(sessionProfile, sessionGeneration,
                    safePage, parcel.marshall())) {
                DisneyPlusResume.discard(sessionProfile, sessionGeneration);
            }
        } catch (RuntimeException ignored) {
            DisneyPlusResume.discard(sessionProfile, sessionGeneration);
        } finally {
            // The parcel is returned to the pool on every path, including early returns and
            // exceptions.
            parcel.recycle();
        }
    }

    private boolean restoreHistory() {
        if (web == null || !sameAccount()) return false;
        DisneyPlusResume.Snapshot snapshot = DisneyPlusResume.restore(
                sessionProfile, sessionGeneration);
        if (snapshot == null) return false;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] history = snapshot.history();
            parcel.unmarshall(history, 0, history.length);
            // Unmarshalling leaves the position at the end, so it must be reset to 0 before
            // reading the bundle.
            parcel.setDataPosition(0);
            Bundle bundled = parcel.readBundle(getClassLoader());
            if (bundled == null || web.restoreState(bundled) == null) {
                DisneyPlusResume.discard(sessionProfile, sessionGeneration);
                return false;
            }
            String restored = DisneyPlusPolicy.resumePage(web.getUrl());
            // The restored current URL must reduce to the same resume page that was saved; any
            // mismatch discards the snapshot and falls back to the single-page resume in onCreate.
            if (restored == null || !restored.equals(snapshot.page)) {
                DisneyPlusResume.discard(sessionProfile, sessionGeneration);
                return false;
            }
            verifiedDocument = false;
            // The history is kept either way: an exact match is reloaded, otherwise the resume
            // form returned by resumePage is loaded in place of the live URL.
            if (restored.equals(web.getUrl())) web.reload();
            else web.loadUrl(restored);
            return true;
        } catch (RuntimeException ignored) {
            DisneyPlusResume.discard(sessionProfile, sessionGeneration);
            return false;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void finish() {
        rememberHistory();
        super.finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Outside the dialog, the Menu key opens the options only on an uncancelled release, and
        // both halves of the key press are consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                showOptions();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (options != null) {
            closeOptions();
        } else if (fullView != null) {
            exitFullscreen();
        } else if (web != null && web.canGoBack()) {
            verifiedDocument = false;
            web.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is not reapplied while the dialog is open, so it does not interfere with
        // the dialog.
        if (hasFocus && interactive() && options == null) immersive();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves the parcelled history and also puts the profile id and resume page into the bundle
        // for the saved-state path in onCreate.
        rememberHistory();
        // Store only a validated Disney+ page for the same account.
        if (web != null && sameAccount()) {
            String safePage = DisneyPlusPolicy.resumePage(web.getUrl());
            if (safePage != null) {
                state.putString("disneyplus_browser_profile", sessionProfile);
                state.putString("disneyplus_browser_page", safePage);
            }
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A sign-out, profile switch or generation change while away ends the browser instead of
        // showing another account's session.
        if (!currentSession()) {
            finish();
            return;
        }
        foreground = true;
        immersive();
        updateOptionsButton();
        if (web != null) web.onResume();
    }

    @Override
    protected void onPause() {
        // Saved before foreground is cleared; rememberHistory depends on sameAccount, not
        // interactive, so pausing does not block the save.
        rememberHistory();
        foreground = false;
        closeOptions();
        exitFullscreen();
        updateOptionsButton();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else, so callbacks that fire during teardown see sameAccount() as
        // false.
        closing = true;
        foreground = false;
        closeOptions();
        exitFullscreen();
        flushCookies();
        verifiedDocument = false;
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            // The clients are swapped for a plain one, so late callbacks no longer reach this
            // activity's fields before the WebView is destroyed.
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
