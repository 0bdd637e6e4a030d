/*
 * Styles views and dialogs made elsewhere with the current theme's colours and fixed dp sizes.
 * Buttons and dialog list selectors share one state background. When focused, pressed or checked,
 * it uses the focus fill with an accent border; otherwise it uses the card fill with a line
 * border. For dialogs it styles the window, the buttons, the title, the message and the list rows,
 * including rows that the list adds later.
 */
package com.minotor.embertv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

final class TvControls {
    /**
     * Converts dp to pixels with the display density, rounded; for example, 48 dp at density 1.5
     * gives 72 px.
     */
    private static int dp(Activity a,int v){return Math.round(v*a.getResources().getDisplayMetrics().density);}
    static TextView title(Activity a,String text){
        TextView v=new TextView(a);v.setText(text);v.setTextColor(TvAppearance.current(a).ink);v.setTextSize(18);
        v.setMaxLines(2);v.setEllipsize(TextUtils.TruncateAt.END);
        v.setPadding(dp(a,22),dp(a,16),dp(a,22),dp(a,10));return v;
    }
    static void button(Activity a,Button b,TvAppearance t){
        b.setTextColor(t.ink);b.setTextSize(14);b.setAllCaps(false);b.setMinHeight(dp(a,48));
        b.setMaxLines(2);b.setEllipsize(TextUtils.TruncateAt.END);
        b.setBackground(states(a,t));b.setPadding(dp(a,16),dp(a,8),dp(a,16),dp(a,8));
    }
    static void input(TextView v,TvAppearance t){
        v.setHighlightColor(t.focus);
        // The getters for the cursor and selection handles exist only from API 29, so older
        // devices get only the highlight colour.
        if(Build.VERSION.SDK_INT>=29){
            Drawable[] d={v.getTextCursorDrawable(),v.getTextSelectHandle(),v.getTextSelectHandleLeft(),v.getTextSelectHandleRight()};
            for(Drawable x:d)if(x!=null)x.setTint(t.accent);
        }
    }
    static StateListDrawable states(Activity a,TvAppearance t){
        // A StateListDrawable uses the first entry that matches, so the empty default state must
        // come last or it would match every state.
        StateListDrawable s=new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},shape(a,t.focus,t.accent));
        s.addState(new int[]{android.R.attr.state_pressed},shape(a,t.focus,t.accent));
        s.addState(new int[]{android.R.attr.state_checked},shape(a,t.focus,t.accent));
        s.addState(new int[]{},shape(a,t.card,t.line));return s;
    }
    private static GradientDrawable shape(Activity a,int fill,int stroke){
        GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(a,7));
        d.setStroke(dp(a,2),stroke);return d;
    }
    static void dialog(Activity a,AlertDialog d){
        TvAppearance t=TvAppearance.current(a);d.getWindow().setBackgroundDrawable(new ColorDrawable(t.panel));
        for(int w:new int[]{DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEGATIVE,DialogInterface.BUTTON_NEUTRAL}){
            // Buttons that getButton does not return are skipped.
            Button b=d.getButton(w);if(b!=null)button(a,b,t);
        }
        // The title view is looked up by its framework id name at run time; a result of 0 means
        // the id was not found and the title is left as it is.
        int id=a.getResources().getIdentifier("alertTitle","id","android");
        View v=id==0?null:d.findViewById(id);
        if(v instanceof TextView){TextView x=(TextView)v;x.setTextSize(18);x.setTextColor(t.ink);x.setMaxLines(2);x.setEllipsize(TextUtils.TruncateAt.END);}
        v=d.findViewById(android.R.id.message);
        if(v instanceof TextView){TextView x=(TextView)v;x.setTextSize(14);x.setTextColor(t.ink);}
        ListView l=d.getListView();
        if(l!=null){
            l.setSelector(states(a,t));
            // List rows are created as the list fills and scrolls, so each added child is styled
            // here. This replaces any hierarchy listener already set on the list.
            l.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){
                public void onChildViewAdded(View p,View c){choice(c,t);}
                public void onChildViewRemoved(View p,View c){}
            });
            // Styles the rows that already exist before the listener was added.
            for(int i=0;i<l.getChildCount();i++)choice(l.getChildAt(i),t);
        }
    }
    private static void choice(View v,TvAppearance t){
        if(v instanceof TextView){TextView x=(TextView)v;x.setTextColor(t.ink);x.setTextSize(14);x.setMaxLines(2);x.setEllipsize(TextUtils.TruncateAt.END);}
        // A CheckedTextView is also a TextView, so it gets the text styling above as well as the
        // accent check mark.
        if(v instanceof CheckedTextView)((CheckedTextView)v).setCheckMarkTintList(ColorStateList.valueOf(t.accent));
    }
}
