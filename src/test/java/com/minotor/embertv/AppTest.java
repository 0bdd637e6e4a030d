/*
 * Each test clears the app singletons, starts a StandInServer on a free local port, and finds
 * views by visible text, hint, content description or tag. The app does its network work off the
 * main thread, so the helpers keep idling the main looper and sleeping instead of expecting
 * results at once. Lookups walk only visible views.
 */
package com.minotor.embertv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** Runs MainActivity against the stand-in server started in-process, and reads its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Replaced before every test by startServer.
     */
    protected StandInServer server;
    /**
     * Stays null in tests that never launch, and stopServer then skips the activity teardown.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The process-wide singletons hold the application context, which is new for each test. */
    static void resetSingletons() throws Exception {
        // Both classes keep a static field named instance. Nulling it makes the next get build a
        // fresh object over the new test's context.
        for (Class<?> type : new Class<?>[] {TvProfiles.class, TvProfilePhotos.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startServer() throws Exception {
        resetSingletons();
        // Port 0 takes any free port, and origin() reports the address that sign-in should use.
        server = new StandInServer("127.0.0.1", 0, new File("stubs")).start();
    }

    @After
    public void stopServer() {
        // The activity is torn down before the server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected void signIn(String username, String password) {
        // Hints go through TvText.tr, so this works in whichever language is active.
        type(TvText.tr(activity, "Conexión"), server.origin());
        type(TvText.tr(activity, "Usuario"), username);
        type(TvText.tr(activity, "Contraseña"), password);
        click(TvText.tr(activity, "Entrar  >"));
    }

    protected MainActivity signedIn(String username, String password) {
        launch();
        signIn(username, password);
        waitFor(() -> shows(TvText.tr(activity, "Sesión iniciada como ") + username));
        return activity;
    }

    /** A request to the stand-in as another account, through the app's own transport. */
    protected JSONObject as(String username, String password, String method, String path, JSONObject body) throws Exception {
        // Each call logs in afresh and sends its request with that token, apart from the app's
        // saved profiles.
        String token = activity.call(server.origin(), "/api/auth/login", "POST",
            new JSONObject().put("username", username).put("password", password), "").getString("token");
        return activity.call(server.origin(), path, method, body, token);
    }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // A 15-second budget. On timeout, the failure lists all visible text.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle runs the main-thread work that background threads have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException stop) { break; }
        }
        fail("Timed out; the screen shows:\n" + screen());
    }

    protected void settle() {
        // Ten rounds of idle and a 20 ms sleep, about 200 ms, give quick background work time to
        // post back without any condition.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException stop) { break; }
        }
    }

    /** The top dialog's views when one shows, else the activity's. */
    protected View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that is no longer showing falls back to the activity window.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    protected List<View> views(View root) {
        List<View> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private void collect(View view, List<View> into) {
        // A view that is not visible is skipped together with its whole subtree, so hidden text
        // never matches.
        if (view.getVisibility() != View.VISIBLE) return;
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    protected String screen() {
        StringBuilder text = new StringBuilder();
        for (View view : views(root())) {
            // Text fields count too, so typed input can make shows true.
            if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        }
        return text.toString();
    }

    protected boolean shows(String text) { return screen().contains(text); }

    /** The view whose text is exactly this, else the first whose text holds it or whose description is it. */
    protected View find(String text) {
        for (View view : views(root()))
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().equals(text)) return view;
        for (View view : views(root())) {
            if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().toString().contains(text)) return view;
            // Descriptions must match exactly. String.valueOf turns a missing description into
            // "null".
            if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        }
        fail("No view with \"" + text + "\" in:\n" + screen());
        return null;
    }

    protected View tagged(String tag) {
        for (View view : views(root())) if (tag.equals(view.getTag())) return view;
        fail("No view tagged " + tag + " in:\n" + screen());
        return null;
    }

    /** The saved account's circle on the login screen. */
    protected View savedAccount(String username) throws Exception {
        JSONArray list = TvProfiles.get(activity).list();
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("username").equals(username)) return tagged("login-profile-" + list.getJSONObject(i).getString("id"));
        fail("No saved account " + username);
        return null;
    }

    protected void press(View view) {
        // List rows are clicked through their AdapterView so item listeners run. Other views use
        // performClick, which returns false when there is no click listener.
        boolean done = view.getParent() instanceof AdapterView
            ? ((AdapterView<?>) view.getParent()).performItemClick(view, ((AdapterView<?>) view.getParent()).getPositionForView(view), 0)
            : view.performClick();
        if (!done) fail(view + " did nothing");
        // Settling after every press lets posted UI changes appear before the next lookup.
        settle();
    }

    protected void click(String text) { press(find(text)); }

    protected EditText field(String hint) {
        for (View view : views(root()))
            if (view instanceof EditText && (hint.equals(String.valueOf(((EditText) view).getHint())) || hint.equals(String.valueOf(view.getContentDescription())))) return (EditText) view;
        fail("No field \"" + hint + "\" in:\n" + screen());
        return null;
    }

    protected void type(String hint, String text) { field(hint).setText(text); }
}
