/*
 * Loads a JSON appearance config from the app's assets, turns the current profile's theme into
 * colour ints, and supplies round avatar images. The config is read once and cached, and the
 * cached copy is an empty object when reading fails. A theme is the "colors" object of the
 * "themes" entry whose id matches, and each key falls back to a built-in colour. Avatars are found
 * by id in "avatars", decoded at reduced size and held in a small cache. AvatarDrawable draws the
 * bitmap inside a circle, or a placeholder mark in the accent colour when there is no bitmap.
 */
package com.minotor.embertv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvAppearance {
    /**
     * Access order (the third argument is true) makes each get move an entry to the end, so
     * removeEldestEntry drops the least recently used bitmap once the map holds more than 10. The
     * map itself is not thread-safe; avatar() is the only method that touches it, and that method
     * is synchronized.
     */
    private static final LinkedHashMap<String,Bitmap> images = new LinkedHashMap<String,Bitmap>(10,.75f,true){
        protected boolean removeEldestEntry(Map.Entry<String,Bitmap> e){return size()>10;}
    };
    /**
     * Set on the first config() call, even to an empty object when reading fails, so a bad asset
     * is not read again.
     */
    private static JSONObject config;
    final int bg,panel,card,line,ink,muted,accent,bright,onAccent,focus;
    /**
     * j is null when theme() finds no matching theme, and every colour then takes its fallback.
     */
    private TvAppearance(JSONObject j){
        bg=color(j,"bg",0xff0b0919);panel=color(j,"panel",0xff161228);card=color(j,"card",0xff231c39);
        line=color(j,"line",0xff403253);ink=color(j,"ink",0xfff3f6fa);muted=color(j,"muted",0xffaea4c2);
        accent=color(j,"accent",0xffbb93ff);bright=color(j,"bright",0xffe8daff);onAccent=color(j,"onAccent",0xff0b0919);
        // Mixes three parts card with one part accent in each channel, and the result is always
        // opaque; with the defaults, red is (0x23*3+0xbb)/4 = (105+187)/4 = 73.
        focus=Color.rgb((Color.red(card)*3+Color.red(accent))/4,(Color.green(card)*3+Color.green(accent))/4,(Color.blue(card)*3+Color.blue(accent))/4);
    }
    /**
     * A missing key, a non-string value, an unparsable colour or a null object all produce the
     * fallback.
     */
    private static int color(JSONObject j,String k,int fallback){
        try{return Color.parseColor(j.getString(k));}
        catch(Exception e){return fallback;}
    }
    static synchronized JSONObject config(Context c){
        if(config!=null)return config;
        try(InputStream in=c.getAssets().open("appearance.json");ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] b=new byte[4096]; int n;
            // Reads at most 65536 bytes; a larger asset throws and leaves an empty config.
            while((n=in.read(b))!=-1){if(out.size()+n>65536)throw new Exception();out.write(b,0,n);}
            config=new JSONObject(out.toString("UTF-8"));
        }catch(Exception e){config=new JSONObject();}
        return config;
    }
    /**
     * The theme id comes from the current profile's appearance and defaults to "purple".
     */
    static TvAppearance current(Context c){return theme(c,TvProfiles.get(c).appearance().optString("themeId","purple"));}
    static TvAppearance theme(Context c,String id){
        JSONObject t=find(config(c).optJSONArray("themes"),id);
        return new TvAppearance(t==null?null:t.optJSONObject("colors"));
    }
    static JSONArray avatars(Context c){JSONArray a=config(c).optJSONArray("avatars");return a==null?new JSONArray():a;}
    static JSONArray themes(Context c){JSONArray a=config(c).optJSONArray("themes");return a==null?new JSONArray():a;}
    /**
     * The first entry whose id matches wins, and array items that are not objects are skipped; id
     * must not be null.
     */
    static JSONObject find(JSONArray a,String id){if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&id.equals(o.optString("id")))return o;}return null;}
    /**
     * The "name" object holds one string per language, "en" or "es"; a missing object or key gives
     * "".
     */
    static String name(Context c,JSONObject o){JSONObject n=o==null?null:o.optJSONObject("name");return n==null?"":n.optString(TvText.english(c)?"en":"es");}
    static synchronized Bitmap avatar(Context c,String id){
        JSONObject a=find(avatars(c),id);
        // An unknown id is replaced by "luna", so the cache is keyed by the resolved id and every
        // unknown id shares luna's entry.
        if(a==null){id="luna";a=find(avatars(c),"luna");}
        if(a==null)return null;
        if(images.containsKey(id))return images.get(id);
        String asset=a.optString("asset");
        // Only lowercase png names directly under avatars/ are opened; any other asset value gives
        // null.
        if(asset.matches("avatars/[a-z0-9-]+\\.png")){
            try(InputStream i=c.getAssets().open(asset)){
                BitmapFactory.Options o=new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of the width and height, so a 1280 px
                // image becomes 160 px, which matches the drawable's intrinsic size.
                o.inSampleSize=8;o.inPreferredConfig=Bitmap.Config.ARGB_8888;
                Bitmap b=BitmapFactory.decodeStream(i,null,o);
                // Only a successful decode is cached, so a failed one is tried again on the next
                // call.
                if(b!=null)images.put(id,b);return b;
            }catch(Exception ignored){}
        }
        return null;
    }
    static ImageView avatarView(Context c,String id,String name){
        ImageView v=new ImageView(c);TvAppearance t=current(c);
        // avatar() may return null, and the drawable then paints its placeholder.
        v.setImageDrawable(new AvatarDrawable(avatar(c,id),t.card,t.accent));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setContentDescription(name);
        return v;
    }
    static ImageView profileView(Context c,JSONObject p,String name){
        ImageView v=avatarView(c,p.optString("avatarId","luna"),name);
        TvProfilePhotos.get(c).bindAccount(v,p.optString("id"),p.optString("avatarId","luna"));
        return v;
    }
    static void photo(ImageView v,Bitmap photo){
        TvAppearance t=current(v.getContext());
        v.setImageDrawable(new AvatarDrawable(photo,t.card,t.accent));
    }
    /**
     * Puts the built-in avatar for id back into a view, using the current theme's colours.
     */
    static void fallback(ImageView v,String id){photo(v,avatar(v.getContext(),id));}
    private static final class AvatarDrawable extends Drawable{
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        private final Bitmap b;private final BitmapShader s;private final int bg,acc;private int a=255;
        AvatarDrawable(Bitmap b,int bg,int acc){this.b=b;this.bg=bg;this.acc=acc;s=b==null?null:new BitmapShader(b,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);}
        /**
         * Scales the bitmap so its shorter side fills the shorter side of the bounds, then centres
         * it. For example, a 160x200 bitmap in 320x320 bounds gets k=2 and becomes 320x400, and it
         * is shifted up by 40 so the circle crops the top and bottom evenly.
         */
        @Override protected void onBoundsChange(Rect r){if(b==null)return;float k=Math.min(r.width(),r.height())/(float)Math.min(b.getWidth(),b.getHeight());Matrix m=new Matrix();m.setScale(k,k);m.postTranslate(r.exactCenterX()-b.getWidth()*k/2,r.exactCenterY()-b.getHeight()*k/2);s.setLocalMatrix(m);}
        /**
         * While the shader is set, the bitmap fills the circle and only the paint's alpha takes
         * effect, so bg shows only when there is no bitmap. The placeholder is a lens outline made
         * of two quadratic curves, with a stroke of 8% of the radius (at least 1 px) and a centre
         * dot of 20% of the radius. Empty bounds draw nothing.
         */
        @Override public void draw(Canvas c){Rect r=getBounds();float x=r.exactCenterX(),y=r.exactCenterY(),radius=Math.min(r.width(),r.height())/2f;if(radius<=0)return;p.setStyle(Paint.Style.FILL);p.setShader(s);p.setColor(bg);p.setAlpha(a);c.drawCircle(x,y,radius,p);if(b==null){p.setShader(null);p.setColor(acc);p.setAlpha(a);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(Math.max(1,radius*.08f));Path m=new Path();m.moveTo(x-radius*.66f,y);m.quadTo(x,y-radius*.65f,x+radius*.66f,y);m.quadTo(x,y+radius*.65f,x-radius*.66f,y);c.drawPath(m,p);p.setStyle(Paint.Style.FILL);c.drawCircle(x,y,radius*.2f,p);}}
        /**
         * Clamps the alpha to 0..255 and uses it for every shape drawn.
         */
        @Override public void setAlpha(int alpha){a=Math.max(0,Math.min(255,alpha));invalidateSelf();}
        @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);invalidateSelf();}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        @Override public int getIntrinsicWidth(){return 160;}
        @Override public int getIntrinsicHeight(){return 160;}
    }
}
