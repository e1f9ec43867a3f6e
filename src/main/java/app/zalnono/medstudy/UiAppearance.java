/*
 * Maps saved appearance preferences and the system night mode to theme, bar colours and view
 * recolouring, and serialises reading settings to JSON. Nearly every method calls dark(), which
 * re-reads the preference on each call. tree() walks a view hierarchy through view(), drawable(),
 * foreground() and background(), and changes colours only in dark mode. json() combines font(),
 * spacing(), paper() and paperInk() into one object.
 */
package app.zalnono.medstudy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class UiAppearance {
 static final String PREFS = "medstudy-appearance";
 static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
 static boolean dark(Context c){
  // "Dark" forces dark and "System" follows the night flag; any other stored value yields light.
  String m = prefs(c).getString("mode", "System");
  return m.equals("Dark") || (m.equals("System") && (c.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
 }
 static void theme(Activity a){ a.setTheme(dark(a) ? R.style.AppThemeDark : R.style.AppTheme); }
 static void window(Activity a){
  boolean d=dark(a); a.getWindow().setStatusBarColor(d ? 0xFF151420 : 0xFFF7F8FD); a.getWindow().setNavigationBarColor(d ? 0xFF1E1C2C : 0xFFFFFFFF); int f=a.getWindow().getDecorView().getSystemUiVisibility();
  // Light-bar flags are cleared in dark mode and set otherwise, so bar icons contrast with the bar
  // colours chosen above.
  a.getWindow().getDecorView().setSystemUiVisibility(d ? f & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
 }
 /**
  * Fully transparent or bright colours (luma above 180) stay unchanged. Dark ones become
  * near-white, and greys become a pale lilac. Others keep hue, with value raised to at least .85
  * and saturation capped at .52, e.g. opaque red (luma 54) becomes a pale red at saturation .52.
  */
 static int foreground(Context c, int color){ if(!dark(c)||Color.alpha(color)==0) return color; float[] h=new float[3]; Color.colorToHSV(color,h); double y=.2126*Color.red(color)+.7152*Color.green(color)+.0722*Color.blue(color); if(y>180) return color; if(h[2]<.35f) return Color.argb(Color.alpha(color),0xF2,0xEF,0xFF); if(h[1]<.3f){int r=color==0xFF29263D?0xF2:0xB9,g=color==0xFF29263D?0xEF:0xB3,b=color==0xFF29263D?0xFF:0xCF;return Color.argb(Color.alpha(color),r,g,b);} h[2]=Math.max(.85f,h[2]);h[1]=Math.min(.52f,h[1]);return Color.HSVToColor(Color.alpha(color),h); }
 /**
  * Only bright, low-saturation surfaces with alpha of at least 100 are darkened, e.g. white
  * becomes (34,31,48).
  */
 static int background(Context c, int color){ if(!dark(c)||Color.alpha(color)<100) return color; float[] h=new float[3]; Color.colorToHSV(color,h); if(h[2]>=.8f&&h[1]<=.48f) return Color.argb(Color.alpha(color),(int)(Color.red(color)*.025)+28,(int)(Color.green(color)*.025)+25,(int)(Color.blue(color)*.03)+41); return color; }
 /**
  * mutate() keeps recolouring from altering state shared with other users of the same drawable;
  * layer drawables are processed layer by layer, recursively.
  */
 static void drawable(Context c, Drawable d){ if(!dark(c)||d==null) return; d=d.mutate(); if(d instanceof GradientDrawable){GradientDrawable g=(GradientDrawable)d;int[] cs=g.getColors();if(cs!=null){for(int i=0;i<cs.length;i++)cs[i]=background(c,cs[i]);g.setColors(cs);}else if(g.getColor()!=null)g.setColor(background(c,g.getColor().getDefaultColor()));} else if(d instanceof ColorDrawable)((ColorDrawable)d).setColor(background(c,((ColorDrawable)d).getColor())); if(d instanceof LayerDrawable){LayerDrawable ld=(LayerDrawable)d;for(int i=0;i<ld.getNumberOfLayers();i++)drawable(c,ld.getDrawable(i));} }
 /**
  * Views tagged "appearance-sample" are skipped, so they keep their original colours.
  */
 static void view(View v){ Context c=v.getContext(); if("appearance-sample".equals(v.getTag())||!dark(c))return; drawable(c,v.getBackground()); if(v instanceof TextView){TextView t=(TextView)v;t.setTextColor(foreground(c,t.getCurrentTextColor()));t.setHintTextColor(foreground(c,t.getCurrentHintTextColor()));} if(v instanceof WebView)((WebView)v).setBackgroundColor(background(c,0xFFFFFFFF)); }
 /**
  * Depth-first, each parent before its children.
  */
 static void tree(View v){ view(v); if(v instanceof ViewGroup) for(int i=0;i<((ViewGroup)v).getChildCount();i++) tree(((ViewGroup)v).getChildAt(i)); }
 static int font(Context c){ return Math.max(14,Math.min(24,prefs(c).getInt("font",17))); }
 static float spacing(Context c){ return Math.max(1.4f,Math.min(2.2f,prefs(c).getFloat("spacing",1.8f))); }
 /**
  * Unrecognised stored values fall back to "Auto".
  */
 static String paper(Context c){ String p=prefs(c).getString("paper","Auto"); return Arrays.asList("Auto","White","Cream","Mint","Dark").contains(p)?p:"Auto"; }
 static int paperColor(Context c){ String p=paper(c); if(p.equals("Auto"))p=dark(c)?"Dark":"White"; switch(p){case "Cream":return 0xFFFAF2DF;case "Mint":return 0xFFEEF8F2;case "Dark":return 0xFF171622;default:return 0xFFFFFFFF;} }
 /**
  * Light ink goes only on the dark paper colour, whether it was picked or came from Auto.
  */
 static int paperInk(Context c){ return paperColor(c)==0xFF171622?0xFFEEEBF8:0xFF302E40; }
 /**
  * Colours lose alpha and become lowercase hex, e.g. cream is "#faf2df"; any failure yields "{}".
  */
 static String json(Context c){ try{return new JSONObject().put("dark",dark(c)).put("customPaper",!paper(c).equals("Auto")).put("font",font(c)).put("spacing",spacing(c)).put("paper",String.format(Locale.ROOT,"#%06x",paperColor(c)&0xFFFFFF)).put("ink",String.format(Locale.ROOT,"#%06x",paperInk(c)&0xFFFFFF)).toString();}catch(Exception e){return "{}";}}
}
