/*
 * Builds the television account picker as a chain of Android dialogs: a chooser grid of saved
 * accounts with an add tile, an edit grid of the same accounts, and a per-account editor for icon,
 * color theme, uploaded photo and removal from the device. Every dialog goes through show, which
 * records it in dialogs and hands it to the Host with a dismiss callback; navigate marks a dialog
 * in transitions before dismissing it, so that callback skips its back step. After each dismissal
 * a main-thread check calls host.finished once no dialog is left. D-pad focus order is wired by
 * hand with gridFocus. After close, clicks, show and navigate do nothing.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfilePicker {
    /**
     * Callbacks the picker needs from its owner. The picker's bookkeeping relies on show
     * displaying the dialog and running the given Runnable when that dialog is dismissed.
     */
    interface Host {
        void show(AlertDialog dialog, Runnable dismiss);
        void add();
        void choose(String id);
        void changed();
        void remove(String id);
        void finished();
        void error();
    }

    private final Activity activity;
    private final Host host;
    private final TvProfiles profiles;
    private final TvAppearance appearance;
    /**
     * Dialogs passed to show that have not yet run their dismiss callback; an empty list means the
     * picker has nothing on screen.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Dialogs dismissed by navigate, whose dismiss callback must not run its back action because
     * another screen is replacing them.
     */
    private final Set<AlertDialog> transitions = new HashSet<>();
    /**
     * Runs the deferred finished check; close removes any check still pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once by close and never reset; every entry point tests it before doing anything.
     */
    private boolean closed;

    ProfilePicker(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        profiles = TvProfiles.get(activity);
        appearance = TvAppearance.current(activity);
    }

    private String localize(String spanish, String english) { return TvText.english(activity) ? english : spanish; }
    /**
     * Rounds density-scaled dp to pixels, e.g. 7 dp at density 1.5 gives 10.5, rounded to 11 px.
     */
    private int dpToPx(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Sets closed first so that dismiss callbacks fired by the loop below neither run back actions
     * nor call finished. The loop iterates a copy, so it is unaffected if a dismiss callback
     * removes entries from dialogs while it runs.
     */
    void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        transitions.clear();
    }

    void open() { grid(false, false); }
    /**
     * Opens the edit grid with editedProfile false, so closing it does not lead back to the
     * chooser.
     */
    void manage() { grid(true, false); }

    /**
     * Ignored while closed or while any picker dialog is showing. Opens the editor straight away
     * for the first account marked active with a non-empty id; when none matches, the host gets
     * error and then finished.
     */
    void editActive() {
        if (closed || !dialogs.isEmpty()) return;
        JSONArray items = profiles.list();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && item.optBoolean("active") && !item.optString("id").isEmpty()) {
                edit(item, false, true);
                return;
            }
        }
        host.error();
        host.finished();
    }

    /**
     * Builds one grid dialog: editing selects the edit grid, and editedProfile records that the
     * edit grid was reached from the chooser. Cells are laid out five per row, and the chooser
     * adds one extra cell for the add tile. For example, 7 accounts in the chooser make 8 cells,
     * in rows of 5 and 3.
     */
    private void grid(boolean editing, boolean editedProfile) {
        JSONArray items = profiles.list();
        LinearLayout root = column();
        root.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(12));
        root.addView(label(editing ? localize("Elige una cuenta para cambiar su icono y sus colores.",
                "Choose an account to change its icon and colors.")
                : localize("Elige una cuenta o pulsa + para añadir otra.",
                "Choose an account or select + to add another."), 14));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(TvControls.title(activity, editing
                        ? localize("Editar perfiles", "Edit profiles")
                        : localize("¿Quién va a ver Tu Visión?", "Who’s watching Tu Visión?")))
                .setView(scroll(root))
                .setNegativeButton(localize(editing ? "Volver" : "Cerrar", editing ? "Back" : "Close"), null)
                .create();
        List<View> controls = new ArrayList<>();
        LinearLayout row = null;
        // The chooser runs one index past the last account, and that extra index becomes the add
        // tile.
        for (int index = 0; index < items.length() + (editing ? 0 : 1); index++) {
            // A new row starts at indexes 0, 5, 10 and so on; because index 0 always creates one,
            // row is set before the first cell is added.
            if (index % 5 == 0) { row = row(); row.setGravity(Gravity.CENTER_HORIZONTAL); root.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setPadding(dpToPx(7), dpToPx(8), dpToPx(7), dpToPx(8));
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            if (index == items.length()) {
                Button add = button("+", () -> navigate(dialog, host::add));
                add.setTag("profile-add"); add.setContentDescription(localize("Añadir cuenta", "Add account"));
                add.setTextSize(24); circle(add); cell.addView(add, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56)));
                TextView text = label(localize("Añadir cuenta", "Add account"), 12); cell.addView(text);
                // The add tile is disabled at 10 or more accounts. It is then not focusable and is
                // left out of controls, so gridFocus skips it.
                add.setEnabled(items.length() < 10); add.setFocusable(add.isEnabled()); if (add.isEnabled()) controls.add(add);
                continue;
            }
            // The cell was already added above, so a null entry leaves a blank slot in its row.
            JSONObject item = items.optJSONObject(index); if (item == null) continue;
            String id = item.optString("id"), name = item.optString("username");
            ImageView view = TvAppearance.profileView(activity, item, editing ? localize("Editar perfil de ", "Edit profile for ") + name : localize("Usar cuenta ", "Use account ") + name);
            view.setId(View.generateViewId()); view.setTag("profile-" + id); view.setFocusable(true); focusCircle(view);
            // In the edit grid, editedProfile is passed on so that the editor's back step rebuilds
            // the same kind of grid.
            view.setOnClickListener(ignored -> navigate(dialog, () -> {
                if (editing) edit(item, editedProfile); else host.choose(id);
            }));
            cell.addView(view, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56))); controls.add(view);
            // A dot marks the active account. Names are limited to two lines in a fixed 38 dp
            // height so that cells line up.
            TextView nameView = label((item.optBoolean("active") ? "● " : "") + name, 12); nameView.setGravity(Gravity.CENTER);
            nameView.setMaxLines(2); nameView.setEllipsize(TextUtils.TruncateAt.END); cell.addView(nameView, new LinearLayout.LayoutParams(-1, dpToPx(38)));
            if (!editing && !item.optBoolean("hasSession")) cell.addView(label(localize("Inicia sesión", "Sign in"), 11));
        }
        if (editing && items.length() == 0) root.addView(label(localize("No hay cuentas guardadas.", "No saved accounts."), 14));
        Button manage = null;
        // Only the chooser with at least one account offers this button. It opens the edit grid
        // with editedProfile true, so backing out of that grid returns to the chooser.
        if (!editing && items.length() > 0) {
            manage = button(localize("Editar perfiles", "Edit profiles"), () -> navigate(dialog, () -> grid(true, true)));
            manage.setTag("edit-profiles"); root.addView(manage, actionLayout());
        }
        // Only an edit grid opened from the chooser reopens the chooser when closed without
        // navigating; any other grid simply ends, and the finished check then runs. The buttons
        // are read after show because AlertDialog creates them when the dialog is first shown.
        show(dialog, editing && editedProfile ? () -> grid(false, false) : null);
        // The close button needs an id before other views can name it as a focus target.
        Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE); identify(close);
        // Down from the last row of cells goes to the edit-profiles button when there is one,
        // otherwise to the close button.
        gridFocus(controls, 5, manage == null ? close : manage); if (manage != null) {
            manage.setNextFocusDownId(close.getId()); close.setNextFocusUpId(manage.getId());
        }
        if (!controls.isEmpty()) controls.get(0).requestFocus();
        else close.requestFocus();
    }

    /**
     * Every edit opened from a grid is non-direct, so cancelling it returns to the edit grid.
     */
    private void edit(JSONObject account, boolean editedProfile) { edit(account, editedProfile, false); }

    /**
     * Shows the editor for one account. selected holds the pending icon and theme ids, defaulting
     * to "luna" and "purple" when the account has none. It is an array so the click lambdas can
     * change it. Nothing is written until Save; direct suppresses the return to the grid on
     * cancel.
     */
    private void edit(JSONObject account, boolean editedProfile, boolean direct) {
        String id = account.optString("id");
        String[] selected = {account.optString("avatarId", "luna"), account.optString("themeId", "purple")};
        LinearLayout root = column();
        root.setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(12));
        TextView status = label("", 13);
        root.addView(label(localize("Icono de la cuenta", "Account icon"), 16));
        JSONArray avatars = TvAppearance.avatars(activity);
        List<View> avatarControls = new ArrayList<>();
        LinearLayout row = null;
        // Unlike the account grid, a null avatar is skipped before its cell is created, yet its
        // index still counts toward the five-per-row breaks.
        for (int index = 0; index < avatars.length(); index++) {
            if (index % 5 == 0) { row = row(); row.setGravity(Gravity.CENTER_HORIZONTAL); root.addView(row, new LinearLayout.LayoutParams(-1, -2)); }
            JSONObject avatar = avatars.optJSONObject(index); if (avatar == null) continue;
            String avatarId = avatar.optString("id");
            LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setPadding(dpToPx(7), dpToPx(8), dpToPx(7), dpToPx(8));
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView button = TvAppearance.avatarView(activity, avatarId, TvAppearance.name(activity, avatar));
            button.setId(View.generateViewId()); button.setTag("avatar-" + avatarId); button.setFocusable(true);
            // The selected icon is fully opaque and the others are dimmed to 0.65.
            focusCircle(button); button.setAlpha(avatarId.equals(selected[0]) ? 1f : .65f);
            button.setOnClickListener(v -> {
                selected[0] = avatarId;
                // Matching on tags re-dims every icon, so exactly the clicked one stays opaque.
                for (View item : avatarControls) item.setAlpha(("avatar-" + avatarId).equals(item.getTag()) ? 1f : .65f);
                status.setText(localize("Icono: ", "Avatar: ") + TvAppearance.name(activity, avatar));
            });
            cell.addView(button, new LinearLayout.LayoutParams(dpToPx(56), dpToPx(56))); cell.addView(label(TvAppearance.name(activity, avatar), 11));
            avatarControls.add(button);
        }
        root.addView(label(localize("Tema de colores", "Color theme"), 16));
        JSONArray themes = TvAppearance.themes(activity); List<View> themeControls = new ArrayList<>();
        for (int index = 0; index < themes.length(); index++) {
            // Themes are laid out four per row, reusing the row variable after the avatar loop.
            if (index % 4 == 0) { row = row(); root.addView(row); }
            JSONObject theme = themes.optJSONObject(index); if (theme == null) continue;
            String themeId = theme.optString("id"); TvAppearance preview = TvAppearance.theme(activity, themeId);
            Button button = button((themeId.equals(selected[1]) ? "✓ " : "") + TvAppearance.name(activity, theme), () -> {
                selected[1] = themeId;
                for (View item : themeControls) {
                    // Strips any check mark, then adds one back only where the tag equals the
                    // chosen id. This relies on each tag being its theme id: choosing "blue" turns
                    // "✓ Purple" into "Purple" and "Blue" into "✓ Blue".
                    Button same = (Button) item; String value = same.getText().toString().replace("✓ ", "");
                    same.setText((themeId.equals(same.getTag()) ? "✓ " : "") + value);
                }
                status.setText(localize("Tema: ", "Theme: ") + TvAppearance.name(activity, theme));
            });
            // Each theme button is drawn in that theme's own colors as a preview.
            button.setTag(themeId); button.setTextColor(preview.ink); button.setBackground(TvControls.states(activity, preview));
            button.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dpToPx(48), 1);
            layout.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3)); row.addView(button, layout); themeControls.add(button);
        }
        root.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(TvControls.title(activity, localize("Editar perfil · ", "Edit profile · ") + account.optString("username")))
                .setView(scroll(root))
                .setPositiveButton(localize("Guardar", "Save"), null)
                .setNegativeButton(localize("Cancelar", "Cancel"), null).create();
        TvProfilePhotos photos = TvProfilePhotos.get(activity);
        // This one-slot array lets the photo callback reach the account-removal button, which is
        // created later.
        final Button[] removeAccount = new Button[1];
        Button uploadedPhotoControl = null;
        // The photo notice appears for any account with its own photo, but removal is offered only
        // when this account is the active one.
        if (photos.hasOwn(id)) {
            root.addView(label(localize("Tu foto subida tiene prioridad. Los iconos se usan cuando no hay foto.",
                    "Your uploaded photo takes priority. Icons are used when there is no photo."), 13));
            if (id.equals(profiles.active().optString("id"))) {
                // The empty action is replaced by the listener set below, so the closed guard from
                // button does not apply and is repeated inside that listener.
                Button button = button(localize("Quitar foto subida", "Remove uploaded photo"), () -> {});
                button.setTag("remove-uploaded-photo");
                button.setOnClickListener(v -> {
                    if (closed) return;
                    // Disabled until the result arrives, so repeated presses cannot start several
                    // removals.
                    button.setEnabled(false);
                    // The check passed here holds only while the picker is open, this editor is
                    // showing and the account is still active. The callback receives a success
                    // flag.
                    photos.removeActive(id, () -> !closed && dialog.isShowing()
                            && id.equals(profiles.active().optString("id")), success -> {
                        button.setEnabled(true);
                        if (success) {
                            button.setVisibility(View.GONE);
                            // The hidden control leaves the focus chain: theme buttons lead
                            // straight to the remove button, and focus moves to Save.
                            Button remove = removeAccount[0];
                            if (remove != null) gridFocus(themeControls, 4, remove);
                            // Save takes focus, because the focused photo button has just
                            // disappeared.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
                            status.setText(localize("Foto quitada. Se mostrará el icono guardado.",
                                    "Photo removed. Your saved icon will be shown."));
                        } else {
                            status.setText(localize("No se pudo quitar la foto. Vuelve a intentarlo.",
                                    "Could not remove the photo. Try again."));
                        }
                    });
                });
                root.addView(button, actionLayout());
                uploadedPhotoControl = button;
            } else {
                root.addView(label(localize("Inicia sesión en esta cuenta para cambiar su foto subida.",
                        "Sign in to this account to change its uploaded photo."), 13));
            }
        }
        // The confirmation goes through show with no back action. Confirming calls navigate on the
        // editor, so the editor skips its return to the grid, and then host.remove runs.
        Button remove = button(localize("Quitar esta cuenta del dispositivo", "Remove this account from device"), () ->
                show(new AlertDialog.Builder(activity).setCustomTitle(TvControls.title(activity, localize("Quitar cuenta", "Remove account")))
                        .setMessage(localize("Se borrará el acceso guardado en este Fire TV. La cuenta del servidor seguirá existiendo.",
                                "The saved sign-in will be removed from this Fire TV. The server account will still exist."))
                        .setPositiveButton(localize("Quitar", "Remove"), (confirm, value) -> navigate(dialog, () -> host.remove(id)))
                        .setNegativeButton(localize("Cancelar", "Cancel"), null).create(), null));
        removeAccount[0] = remove; remove.setTag("remove-profile"); root.addView(remove, actionLayout());
        // Cancelling or backing out returns to the edit grid, unless the editor was opened
        // directly.
        show(dialog, direct ? null : () -> grid(true, editedProfile));
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE), cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        identify(save); identify(cancel);
        // Replacing the positive button's listener stops AlertDialog from dismissing the dialog on
        // its own. A failed save therefore keeps the editor open with an error, and only a
        // successful save navigates to host.changed.
        save.setOnClickListener(v -> {
            try { profiles.updateAppearance(id, selected[0], selected[1]); navigate(dialog, host::changed); }
            catch (Exception ignored) { status.setText(localize("No se pudo guardar. Vuelve a intentarlo.",
                    "Could not save. Try again.")); }
        });
        // Down from the last avatar row goes to the first theme, or to the remove button when
        // there are no themes.
        gridFocus(avatarControls, 5, themeControls.isEmpty() ? remove : themeControls.get(0));
        gridFocus(themeControls, 4, uploadedPhotoControl == null ? remove : uploadedPhotoControl);
        if (uploadedPhotoControl != null) {
            uploadedPhotoControl.setNextFocusDownId(remove.getId());
            remove.setNextFocusUpId(uploadedPhotoControl.getId());
        }
        // Up from each first-row theme goes to the avatar at index plus five, clamped to the last
        // avatar. With 7 avatars, themes 0 and 1 go to avatars 5 and 6, and themes 2 and 3 go to
        // avatar 6.
        if (!avatarControls.isEmpty() && !themeControls.isEmpty())
            for (int index = 0; index < Math.min(4, themeControls.size()); index++)
                themeControls.get(index).setNextFocusUpId(avatarControls.get(Math.min(avatarControls.size() - 1, index + 5)).getId());
        // Save and Cancel both lead up to the remove button, which closes the vertical focus loop.
        remove.setNextFocusDownId(save.getId()); save.setNextFocusUpId(remove.getId());
        cancel.setNextFocusUpId(remove.getId());
        if (!avatarControls.isEmpty()) avatarControls.get(0).requestFocus(); else remove.requestFocus();
    }

    /**
     * Marks the dialog before dismissing it so its back action is skipped. The action runs
     * afterwards, so any dialog it shows is already in dialogs when the posted finished check
     * runs.
     */
    private void navigate(AlertDialog dialog, Runnable action) {
        if (closed) return;
        transitions.add(dialog);
        dialog.dismiss();
        action.run();
    }

    /**
     * The dismiss Runnable runs only when the dialog closes without navigate and before close.
     */
    private void show(AlertDialog dialog, Runnable dismiss) {
        if (closed) return;
        dialogs.add(dialog);
        host.show(dialog, () -> {
            dialogs.remove(dialog);
            boolean navigated = transitions.remove(dialog);
            if (!closed && !navigated && dismiss != null) dismiss.run();
            // Posted so a dialog opened in the meantime keeps the picker alive;
            // with no dialog left, the picker is finished.
            main.post(() -> {
                if (!closed && dialogs.isEmpty()) host.finished();
            });
        });
    }

    /**
     * Keeps an existing id and generates one only for views that lack one.
     */
    private void identify(View view) { if (view.getId() == View.NO_ID) view.setId(View.generateViewId()); }

    /**
     * Redraws the oval on each focus change: a 3 dp accent ring when focused and a 1 dp
     * line-colored ring otherwise.
     */
    private void focusCircle(View view) {
        view.setOnFocusChangeListener((changed, focused) -> {
            GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(appearance.card); drawable.setStroke(dpToPx(focused ? 3 : 1), focused ? appearance.accent : appearance.line);
            changed.setBackground(drawable); changed.setPadding(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
        });
    }

    /**
     * Full-width, 48 dp high, with a larger top margin to set actions apart from the grid above.
     */
    private LinearLayout.LayoutParams actionLayout() {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dpToPx(48));
        layout.setMargins(dpToPx(4), dpToPx(10), dpToPx(4), dpToPx(6)); return layout;
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.HORIZONTAL); return view; }
    /**
     * Wraps content in a scroll view whose height is capped, so the dialog fits on screen with
     * room left for its title and buttons.
     */
    private ScrollView scroll(View view) {
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                android.graphics.Rect visible = new android.graphics.Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
                int screen = activity.getResources().getDisplayMetrics().heightPixels;
                // Uses the visible window frame and falls back to the screen height when the frame
                // is empty, never letting the result exceed the screen.
                int available = visible.height() > 0 ? visible.height() : screen;
                if (screen > 0) available = Math.min(screen, available);
                int limit = contentHeight(available,
                        activity.getResources().getDisplayMetrics().density);
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                // An UNSPECIFIED parent gets the cap; otherwise the smaller of the cap and the
                // parent's size is used. AT_MOST lets short content shrink below the cap, and the
                // minimum of 1 keeps the spec positive.
                int size = mode == MeasureSpec.UNSPECIFIED ? limit : Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(1, size), MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(view);
        return scroll;
    }

    /**
     * Takes 90 percent of the available height minus 200 dp. For example, 1080 px at density 2.0
     * gives 972 - 400 = 572. At 400 px the result falls below zero and is clamped to 1.
     */
    static int contentHeight(int availableHeight, float density) {
        int height = Math.max(1, availableHeight);
        int maxHeight = (int) (height * .90);
        int reservedChrome = Math.round(200 * density);
        return Math.max(1, maxHeight - reservedChrome);
    }
    /**
     * Text sizes above 18 are capped at 18.
     */
    private TextView label(String text, int size) { TextView view = new TextView(activity); view.setText(text); view.setTextColor(appearance.ink); view.setTextSize(Math.min(size, 18)); view.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4)); return view; }
    /**
     * The action is skipped once the picker is closed. Callers that call setOnClickListener later
     * replace this wrapper.
     */
    private Button button(String text, Runnable action) {
        Button button = new Button(activity); button.setId(View.generateViewId()); button.setText(text);
        TvControls.button(activity, button, appearance); button.setTextSize(13); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setContentDescription(text); button.setFocusable(true);
        button.setOnClickListener(v -> { if (!closed) action.run(); }); return button;
    }

    /**
     * The add tile gets a fixed 2 dp accent ring that does not react to focus.
     */
    private void circle(View view) {
        GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL);
        shape.setColor(appearance.card); shape.setStroke(dpToPx(2), appearance.accent);
        view.setBackground(shape); view.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
    }

    /**
     * Links views in row-major order. Left and right stay within a row without wrapping, and up
     * goes to the view one row above. Down goes to the view below or, when none exists, to exit.
     * For example, with 7 views in 5 columns, views 0 and 1 go down to 5 and 6, while views 2 to 4
     * go to exit.
     */
    private static void gridFocus(List<View> views, int columns, View exit) {
        for (int index = 0; index < views.size(); index++) {
            View view = views.get(index); int column = index % columns;
            if (column > 0) view.setNextFocusLeftId(views.get(index - 1).getId());
            if (column + 1 < columns && index + 1 < views.size()) view.setNextFocusRightId(views.get(index + 1).getId());
            if (index >= columns) view.setNextFocusUpId(views.get(index - columns).getId());
            view.setNextFocusDownId(index + columns < views.size() ? views.get(index + columns).getId() : exit.getId());
        }
        // Up from exit goes to the view at size minus columns, floored at 0; with 7 views in 5
        // columns, that is view 2.
        if (!views.isEmpty()) exit.setNextFocusUpId(views.get(Math.max(0, views.size() - columns)).getId());
    }
}
