/*
 * Wraps a password EditText next to an eye-button that switches between masked and plain text. The
 * constructor moves the field into this horizontal row and links D-pad focus between the field and
 * the button. display() is the one place that changes the mask, the icon and the spoken label
 * together. The static helpers find the wrapper through the field's parent, so callers holding
 * only the EditText can mask or disable it. Saving is turned off for the row, the field and the
 * button, so the framework does not restore their state.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class PasswordVisibility extends LinearLayout {
  private final EditText field;
  private final ImageButton toggle;
  private final EyeDrawable eye;
  private final TvAppearance appearance;
  private final String label;
  private final boolean english;
  /**
   * Mirrors eye.revealed. display() is the only place that sets either one.
   */
  private boolean revealed;

  PasswordVisibility(Activity activity, EditText input, String accessibleLabel) {
    super(activity);
    field = input; label = accessibleLabel; english = TvText.english(activity);
    appearance = TvAppearance.current(activity);
    setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setSaveEnabled(false);
    // An id is generated when missing because the focus links below refer to it.
    field.setSaveEnabled(false); if (field.getId() == NO_ID) field.setId(View.generateViewId());
    // Zero width with weight 1 gives the field all the width the button does not use.
    addView(field, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

    toggle = new ImageButton(activity); toggle.setId(View.generateViewId()); toggle.setFocusable(true);
    toggle.setFocusableInTouchMode(true); toggle.setSaveEnabled(false);
    toggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE); toggle.setPadding(dp(11), dp(9), dp(11), dp(9));
    eye = new EyeDrawable(dp(24), appearance.accent); toggle.setImageDrawable(eye);
    LayoutParams controlParams = new LayoutParams(dp(46), LayoutParams.MATCH_PARENT); controlParams.leftMargin = dp(6);
    addView(toggle, controlParams);

    field.setNextFocusRightId(toggle.getId()); toggle.setNextFocusLeftId(field.getId());
    field.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
      // Only with the cursor collapsed at the end of the text does right move to the button;
      // otherwise the key moves the cursor. Returning true consumes both down and up, but only
      // down moves focus.
      if (field.getSelectionStart() != field.getText().length() || field.getSelectionEnd() != field.getText().length()) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) toggle.requestFocus(); return true;
    });
    toggle.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) field.requestFocus(); return true;
    });
    toggle.setOnFocusChangeListener((view, focused) -> paintFocus(focused));
    // A click while the field is disabled changes nothing.
    toggle.setOnClickListener(view -> { if (field.isEnabled()) display(!revealed); });
    // Starts masked with the unfocused background.
    paintFocus(false); mask();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void paintFocus(boolean focused) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(focused ? appearance.focus : appearance.card); drawable.setCornerRadius(dp(9));
    drawable.setStroke(dp(focused ? 2 : 1), focused ? appearance.accent : appearance.line);
    toggle.setBackground(drawable);
  }

  private void display(boolean show) {
    // The selection is recorded first and restored afterward because swapping the transformation
    // method can move it. It is clamped to the text length and skipped when either end is -1.
    int start = field.getSelectionStart(); int end = field.getSelectionEnd(); int length = field.getText().length();
    field.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance()
        : PasswordTransformationMethod.getInstance());
    if (start >= 0 && end >= 0) field.setSelection(Math.min(start, length), Math.min(end, length));
    revealed = show; eye.revealed = show; eye.invalidateSelf();
    // For example, revealed in English reads "Hide " plus the label.
    toggle.setContentDescription((english ? show ? "Hide " : "Show " : show ? "Ocultar " : "Mostrar ") + label);
  }

  void mask() { display(false); }
  static void mask(EditText input) {
    // Does nothing unless the field sits directly inside a wrapper.
    if (input.getParent() instanceof PasswordVisibility) ((PasswordVisibility) input.getParent()).mask();
  }

  static void enabled(EditText input, boolean enabled) {
    input.setEnabled(enabled);
    if (input.getParent() instanceof PasswordVisibility) {
      PasswordVisibility visibility = (PasswordVisibility) input.getParent();
      // Disabling also masks the text. Re-enabling leaves it masked.
      visibility.toggle.setEnabled(enabled); if (!enabled) visibility.mask();
    }
  }

  static void maskAll(View view) {
    // The recursion stops at a wrapper, since its only children are the field and its button.
    if (view instanceof PasswordVisibility) {
      ((PasswordVisibility) view).mask();
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) maskAll(group.getChildAt(index));
    }
  }

  private static final class EyeDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final int size;
    private boolean revealed;

    EyeDrawable(int dimension, int color) {
      size = dimension; paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.7f);
      paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void draw(Canvas canvas) {
      int saveCount = canvas.save();
      canvas.translate(getBounds().left, getBounds().top);
      // Drawn in a 24 by 24 unit box scaled to the bounds, so the 1.7 stroke width scales too. The
      // eye is two curves with a pupil of radius 3, and a diagonal slash is added while the text
      // is revealed.
      canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
      outline.reset();
      outline.moveTo(2, 12); outline.cubicTo(7, 4, 17, 4, 22, 12); outline.cubicTo(17, 20, 7, 20, 2, 12);
      outline.close(); canvas.drawPath(outline, paint); canvas.drawCircle(12, 12, 3, paint);
      if (revealed) canvas.drawLine(4, 3, 20, 21, paint);
      canvas.restoreToCount(saveCount);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Only strokes are painted, so the rest of the bounds stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }
}
