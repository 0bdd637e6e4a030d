/*
 * Lets a person drive MainActivity by hand under Robolectric on a television configuration,
 * reading one command a line from standard input. Each command acts on a view by the number it got
 * in the last printout; afterwards the app is settled and the screen is printed again with fresh
 * numbers. A stack of activity controllers tracks the activities the app starts and finishes.
 * Settling runs the main looper on real elapsed time and follows those activities, and it ends
 * once the printed text stops changing.
 */
package com.minotor.embertv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for running the app by hand: MainActivity under Robolectric on a 1920x1080
 * television screen, driven by one typed command a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRemote {
    /**
     * Activities in start order with the visible one on top; the first one is never popped.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Views by printed number; each numbered printout rebuilds it, so numbers stay valid only
     * until the next print.
     */
    private final List<View> numbered = new ArrayList<>();
    /**
     * Toast count already reported, so settle prints only toasts that are new.
     */
    private int toasts;

    /**
     * Runs the single test as a program and turns its result into the exit code.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TvRemote.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void drive() throws Exception {
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        print();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = input.readLine()) != null) {
            // At most three parts, so typed text keeps its spaces: "type 4 hello world" gives
            // "type", "4", "hello world".
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    // A blank line skips settling and printing as well.
                    case "": continue;
                    case "quit": return;
                    // Does nothing itself; the settle and print after the switch show the screen
                    // again.
                    case "screen": break;
                    case "click": click(numbered.get(Integer.parseInt(words[1]))); break;
                    case "type": ((EditText) numbered.get(Integer.parseInt(words[1]))).setText(words.length > 2 ? words[2] : ""); break;
                    case "key": key(words[1]); break;
                    // Sleeps for real and then advances the looper by the same span, so timed work
                    // inside the app comes due.
                    case "wait": Thread.sleep(Long.parseLong(words[1])); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1]))); break;
                    case "shot": shot(words[1]); break;
                    default: System.out.println("commands: screen, click N, type N TEXT, key back|menu|up|down|left|right|ok, wait MS, shot FILE.png, quit");
                }
            } catch (Exception mistake) { System.out.println("error: " + mistake); }
            settle();
            print();
        }
    }

    private Activity top() { return activities.peek().get(); }

    /** The last shown dialog that still shows. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searched from the newest, so the latest dialog that still shows wins over older or
        // dismissed ones; null when none shows.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /**
     * While a dialog shows, only its window is printed and numbered.
     */
    private View window() { return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView(); }

    /** A row of a dialog's list is chosen through its list; anything else is clicked. */
    private void click(View view) {
        // A list row is chosen through performItemClick so the list's item listener runs; clicking
        // the row view itself would not reach it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else view.performClick();
    }

    private void key(String name) {
        int code;
        switch (name) {
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            // Any other name, "ok" included, sends the centre key.
            default: code = KeyEvent.KEYCODE_DPAD_CENTER;
        }
        // A down and an up event make one full key press.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, code);
            if (dialog() != null) dialog().dispatchKeyEvent(event); else top().dispatchKeyEvent(event);
        }
    }

    /** Runs the app's pending work on the clock of real time until the screen stops changing. */
    private void settle() {
        // Runs for at most 4 s; each pass advances the looper by the real time since the last pass
        // and stops once the text has held for more than 500 ms. If the text last changes at 1.2
        // s, the loop ends on the first pass after 1.7 s.
        long start = System.currentTimeMillis(), last = start, stable = start;
        String before = "";
        while (System.currentTimeMillis() - start < 4000) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            follow();
            String text = describe(false);
            if (!text.equals(before)) { before = text; stable = now; }
            else if (now - stable > 500) break;
            try { Thread.sleep(50); } catch (InterruptedException stop) { break; }
        }
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /** Builds an activity of this package that the app started, and returns from one that finished. */
    private void follow() {
        // Reading the next started intent removes it, so each started activity is handled once.
        Intent started = shadowOf(top()).getNextStartedActivity();
        if (started != null) {
            String target = started.getComponent() == null ? "" : started.getComponent().getClassName();
            // Only activities of this app are built; other intents, such as store or browser
            // links, are just printed.
            if (target.startsWith(RuntimeEnvironment.getApplication().getPackageName() + ".")) {
                try {
                    // The current activity is paused before the new one is built on top of it.
                    activities.peek().pause();
                    @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target);
                    activities.push(Robolectric.buildActivity(type, started).setup());
                } catch (ClassNotFoundException unknown) { System.out.println("opened: " + target); }
            } else {
                System.out.println("opened: " + started.getAction() + " " + started.getData() + " " + started.getPackage());
            }
        }
        // Finished activities are destroyed and the one below resumes, but the bottom one always
        // stays.
        while (activities.size() > 1 && top().isFinishing()) {
            activities.pop().pause().stop().destroy();
            activities.peek().resume();
        }
    }

    private void print() { System.out.print(describe(true)); System.out.flush(); }

    /**
     * Called without numbering while settling, so change checks leave the printed numbers intact.
     */
    private String describe(boolean number) {
        if (number) numbered.clear();
        StringBuilder out = new StringBuilder("---- " + top().getClass().getSimpleName() + "\n");
        if (dialog() instanceof AlertDialog) out.append("dialog\n");
        walk(window(), out, number);
        return out.toString();
    }

    private void walk(View view, StringBuilder out, boolean number) {
        // Views that are not visible are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        CharSequence description = view.getContentDescription();
        // A control is anything clickable, a focusable leaf, an edit field or a list row;
        // focusable layouts alone do not count.
        boolean control = view.isClickable() || view.isFocusable() && !(view instanceof ViewGroup) || view instanceof EditText || view.getParent() instanceof AdapterView;
        // Excludes text views that are not clickable, not edit fields and show neither text nor a
        // description, since their line would be empty.
        if (control && !(view instanceof TextView && !view.isClickable() && !(view instanceof EditText) && text.isEmpty() && description == null)) {
            StringBuilder line = new StringBuilder();
            if (number) { line.append('[').append(numbered.size()).append("] "); numbered.add(view); }
            // A field is named by its hint, or by its description when it has no hint.
            if (view instanceof EditText) line.append("field \"").append(((EditText) view).getHint() != null ? ((EditText) view).getHint() : description).append("\": ").append(text);
            else line.append(text.isEmpty() && description != null ? description : text);
            if (view instanceof Checkable) line.append(((Checkable) view).isChecked() ? " (on)" : " (off)");
            if (!view.isEnabled()) line.append(" (disabled)");
            out.append(line).append('\n');
        } else if (!text.isEmpty()) {
            out.append(text).append('\n');
        }
        // Depth-first in child order, so numbers run in layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out, number);
    }

    private void shot(String file) throws Exception {
        View base = top().getWindow().getDecorView();
        // At least 1 by 1, because createBitmap rejects a zero size before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        if (dialog() != null) {
            View over = dialog().getWindow().getDecorView();
            // The dialog window is drawn centred over the activity.
            canvas.translate((base.getWidth() - over.getWidth()) / 2f, (base.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("shot: " + file);
    }
}
