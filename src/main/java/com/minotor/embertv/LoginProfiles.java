/*
 * Builds a grid from a JSON array of profiles plus a trailing add button, five cells per row, each
 * with a round choice and a two-line label. A click calls Host.choose with the profile's id, or
 * Host.add. Each choice gets a generated view id, so the loop after construction can link D-pad
 * focus left, right, up and down between neighbours. The caller places view() and can call focus()
 * to put focus on the first choice.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A compact, focus-aware application-owned profile chooser. */
final class LoginProfiles {
    interface Host {
        void choose(String id);

        void add();
    }

    private final Activity activity;
    private final LinearLayout view;
    private final List<View> choices = new ArrayList<>();

    LoginProfiles(Activity activity, JSONArray profiles, Host host) {
        this.activity = activity;
        TvAppearance appearance = TvAppearance.current(activity);
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout row = null;
        // The extra cell is the add button; for example, 7 profiles give 8 cells, in rows of 5 and
        // 3.
        int total = profiles.length() + 1;
        for (int i = 0; i < total; i++) {
            // Index 0 always starts a row, so row is never null when a cell is added.
            if (i % 5 == 0) {
                row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                view.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(7), dp(8), dp(7), dp(8));
            row.addView(cell, new LinearLayout.LayoutParams(dp(108), -2));

            View choice;
            String name;
            if (i == profiles.length()) {
                Button add = new Button(activity);
                choice = add;
                TvControls.button(activity, add, appearance);
                add.setText("+");
                add.setTextSize(26);
                add.setGravity(Gravity.CENTER);
                add.setPadding(0, 0, 0, 0);
                add.setTag("login-add");
                add.setContentDescription(t("Añadir cuenta", "Add account"));
                // The add button is disabled once there are 10 or more profiles.
                add.setEnabled(profiles.length() < 10);
                add.setOnClickListener(v -> host.add());
                name = t("Añadir cuenta", "Add account");
            } else {
                JSONObject profile = profiles.optJSONObject(i);
                // A non-object entry gets no choice view.
                if (profile == null) continue;
                // optString returns an empty string for a missing key, giving the tag
                // "login-profile-".
                String id = profile.optString("id");
                name = profile.optString("username");
                choice = TvAppearance.profileView(activity, profile, name);
                choice.setTag("login-profile-" + id);
                choice.setOnClickListener(v -> host.choose(id));
            }
            // Generated ids are what the setNextFocus calls below refer to.
            choice.setId(View.generateViewId());
            choice.setFocusable(true);
            choice.setOnFocusChangeListener((v, focused) -> paint(v, focused, appearance));
            // Starts every choice in the unfocused style; the listener repaints on each focus
            // change.
            paint(choice, false, appearance);
            cell.addView(choice, new LinearLayout.LayoutParams(dp(64), dp(64)));
            choices.add(choice);

            TextView label = new TextView(activity);
            label.setText(name);
            label.setTextColor(appearance.ink);
            label.setTextSize(12);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(0, dp(5), 0, 0);
            cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
        }
        // With 8 choices, index 6 links left to 5, right to 7 and up to 1, while index 4 gets no
        // right link because it ends a row.
        for (int i = 0; i < choices.size(); i++) {
            View current = choices.get(i);
            if (i % 5 > 0) current.setNextFocusLeftId(choices.get(i - 1).getId());
            if (i % 5 < 4 && i + 1 < choices.size()) {
                current.setNextFocusRightId(choices.get(i + 1).getId());
            }
            if (i >= 5) current.setNextFocusUpId(choices.get(i - 5).getId());
            // A down link is set only to an enabled view, so a disabled add button is never a down
            // target.
            if (i + 5 < choices.size() && choices.get(i + 5).isEnabled()) {
                current.setNextFocusDownId(choices.get(i + 5).getId());
            }
        }
    }

    private void paint(View view, boolean focused, TvAppearance appearance) {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(appearance.card);
        // Focus gives a 3 dp accent ring; otherwise it is a 1 dp line-coloured ring.
        ring.setStroke(dp(focused ? 3 : 1), focused ? appearance.accent : appearance.line);
        view.setBackground(ring);
        view.setPadding(dp(3), dp(3), dp(3), dp(3));
    }

    LinearLayout view() { return view; }
    void focus() { if (!choices.isEmpty()) choices.get(0).requestFocus(); }
    private int dp(int value) {
        // Converts dp to pixels; at density 2.0, dp(108) gives 216.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
    /**
     * Picks the English text when TvText.english is true, and the Spanish text otherwise.
     */
    private String t(String es, String en) { return TvText.english(activity) ? en : es; }
}
