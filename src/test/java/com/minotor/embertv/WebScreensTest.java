/*
 * Tests the two web screen activities as home starts them. Without a session both finish as soon
 * as they are built. One restores the page saved for the active profile and offers an options
 * dialog; its button hides while the dialog is open. The dialog can switch off the desktop site
 * setting and open a store link, and after sign-out the screen finishes on its next resume. The
 * other loads its home page and asks in a dialog before passing location to the page, requesting
 * the system permission first when it is missing.
 */
package com.minotor.embertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Disney+ and Hulu web screens as home opens them. */
public class WebScreensTest extends AppTest {
    /**
     * Kept so the tests can pause and resume the web screen after it is built.
     */
    private ActivityController<? extends Activity> screen;

    /**
     * Clicks the home button, checks that the started intent targets the expected class, then
     * builds that activity from the same intent.
     */
    private <T extends Activity> T open(String button, Class<T> type) {
        click(button);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, started).setup();
        settle();
        return type.cast(screen.get());
    }

    private WebView web(Activity screen) {
        for (View view : views(screen.getWindow().getDecorView())) if (view instanceof WebView) return (WebView) view;
        throw new AssertionError("no WebView");
    }

    /**
     * Returns null instead of failing, so a caller can test whether the button exists.
     */
    private Button options(Activity screen) {
        for (View view : views(screen.getWindow().getDecorView())) if (view instanceof Button && "Opciones".equals(((Button) view).getText().toString())) return (Button) view;
        return null;
    }

    @Test
    public void screensNeedASession() {
        assertTrue(Robolectric.buildActivity(DisneyPlusActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(HuluActivity.class).setup().get().isFinishing());
    }

    @Test
    public void disneyOptionsKeepTheDesktopChoiceAndOpenTheStore() {
        signedIn("owner", "owner-pass-2026");
        String profile = TvProfiles.get(activity).active().optString("id");
        // The saved page is keyed by profile id, so each profile resumes its own page.
        activity.getSharedPreferences("disneyplus_browser", Context.MODE_PRIVATE).edit()
            .putString("last_page_" + profile, "https://www.disneyplus.com/es-do/browse/entity-abc").apply();
        DisneyPlusActivity disney = open("Disney+", DisneyPlusActivity.class);
        assertEquals("https://www.disneyplus.com/es-do/browse/entity-abc", shadowOf(web(disney)).getLastLoadedUrl());
        Button button = options(disney);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The options button is hidden while the dialog is open and shows again once a choice is
        // made.
        assertEquals(View.GONE, button.getVisibility());
        press(find("Sitio de escritorio: sí"));
        // The default passed here is true, so reading false proves that the choice was stored as
        // off.
        assertFalse(disney.getSharedPreferences("disneyplus_browser", Context.MODE_PRIVATE).getBoolean("desktop", true));
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        press(find("Abrir app oficial"));
        Intent store = shadowOf(disney).getNextStartedActivity();
        assertEquals("amzn://apps/android?p=com.disney.disneyplus", store.getDataString());
        // A pause and resume with a live session keeps the screen open; after sign-out the same
        // cycle finishes it.
        screen.pause().resume();
        assertFalse(disney.isFinishing());
        TvProfiles.get(activity).signOut();
        screen.pause().resume();
        assertTrue(disney.isFinishing());
    }

    @Test
    public void huluLoadsHomeAndAsksBeforeSharingLocation() {
        signedIn("owner", "owner-pass-2026");
        HuluActivity hulu = open("Hulu", HuluActivity.class);
        WebView web = web(hulu);
        assertEquals("https://www.hulu.com/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(options(hulu));
        // The client's page callbacks are called by hand, since Robolectric's WebView does not run
        // page loads.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.hulu.com/", null);
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://www.hulu.com/");
        Boolean[] answer = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.hulu.com/", callback);
        // Without the system permission, allowing starts a permission request and leaves the
        // page's callback unanswered.
        press(find("Permitir"));
        assertNull(answer[0]);
        // A denied result is passed on to the page as a refusal.
        hulu.onRequestPermissionsResult(HuluLocationAccess.REQUEST_CODE,
            new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(answer[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.hulu.com/", callback);
        // With the permission already granted, allowing answers the page at once.
        press(find("Permitir"));
        assertTrue(answer[0]);
    }
}
