/*
 * Shows one note, read from SecureStore under the key passed in the launching intent, in a
 * read-only RichNoteEditor. A header holds Back, the title, an "Aa" toggle for a hidden appearance
 * panel, and Edit. Edit does not edit here: it returns RESULT_OK with the intent's owner and id
 * extras and finishes. When the activity finishes, onDestroy deletes the stored entry. Any failure
 * while building the screen shows a toast and closes the activity.
 */
package app.zalnono.medstudy;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

public final class NoteReaderActivity extends ComponentActivity {
    private RichNoteEditor editor;
    private LinearLayout controls;
    @Override public void onCreate(Bundle state) {
        // The theme is applied before super.onCreate, so it is in effect when the views are
        // created.
        UiAppearance.theme(this);
        super.onCreate(state); UiAppearance.window(this);
        try {
            SecureStore store = new SecureStore(this);
            String key = getIntent().getStringExtra("key");
            // Accepts only "note-reader-" followed by 36 lowercase hex digits or hyphens, the
            // length of a UUID's text form. A null or different key goes to the catch block.
            if (key == null || !key.matches("note-reader-[a-f0-9-]{36}")) throw new Exception("Invalid note");
            JSONObject note = new JSONObject(store.get(key));
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(UiAppearance.background(this,0xffffffff));
            setContentView(root);
            // Pads the root by the system window insets so the content stays clear of the status
            // and navigation bars, and passes the insets on unconsumed.
            root.setOnApplyWindowInsetsListener((view,windowInsets)->{view.setPadding(windowInsets.getSystemWindowInsetLeft(),windowInsets.getSystemWindowInsetTop(),windowInsets.getSystemWindowInsetRight(),windowInsets.getSystemWindowInsetBottom());return windowInsets;});
            root.requestApplyInsets();
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(8),dp(6),dp(8),dp(6));
            header.setBackgroundColor(UiAppearance.background(this,0xfffaf9fd));
            // The back label follows the note kind: "diary" shows "‹ Diary", anything else "‹
            // Notes".
            Button back = new Button(this); back.setText(note.optString("kind").equals("diary") ? "‹ Diary" : "‹ Notes"); styleButton(back,false); back.setOnClickListener(view->finish()); header.addView(back);
            TextView title = new TextView(this); title.setText(note.optString("name")); title.setTextSize(16); title.setTextColor(UiAppearance.foreground(this,0xff29263d)); title.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); title.setPadding(dp(8),0,dp(4),0); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            Button reading = new Button(this); reading.setText("Aa"); reading.setContentDescription("Reading controls"); styleButton(reading,false); header.addView(reading);
            // Finishing here also makes isFinishing true in onDestroy, so the stored copy is
            // removed once the caller has the identifiers.
            Button edit = new Button(this); edit.setText("Edit"); styleButton(edit,true); edit.setOnClickListener(view->{setResult(RESULT_OK,new Intent().putExtra("owner",getIntent().getStringExtra("owner")).putExtra("id",getIntent().getStringExtra("id")));finish();}); header.addView(edit);
            root.addView(header);
            // The panel is a fixed 300 dp high and starts hidden. controls is kept in a field so
            // refreshControls can rebuild its contents.
            ScrollView panel = new ScrollView(this); panel.setVisibility(View.GONE); panel.setBackgroundColor(UiAppearance.background(this,0xfffaf9fd)); controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL); panel.addView(controls); root.addView(panel,new LinearLayout.LayoutParams(-1,dp(300)));
            // Runs before the editor exists, which is why the appearance callback checks editor
            // for null.
            refreshControls();
            // The button's selected state mirrors whether the panel is shown.
            reading.setOnClickListener(view->{boolean show=panel.getVisibility()!=View.VISIBLE;panel.setVisibility(show?View.VISIBLE:View.GONE);reading.setSelected(show);});
            // A diary note gets its template (default "cream") and its date (default today). The
            // weight of 1 lets the editor fill the height left below the header and panel.
            editor = new RichNoteEditor(this,note.optString("contentHtml"),note.optString("content"),true,note.optString("kind").equals("diary"),note.optString("diaryTemplate","cream")); if(note.optString("kind").equals("diary"))editor.diaryDate(note.optString("diaryDate",StudyData.today())); root.addView(editor,new LinearLayout.LayoutParams(-1,0,1));
        } catch(Exception error) {Toast.makeText(this,"Could not open this note.",Toast.LENGTH_LONG).show();finish();}
    }
    /**
     * Each appearance change first updates the editor, then rebuilds the panel so its controls
     * reflect the new settings.
     */
    private void refreshControls(){controls.removeAllViews();controls.addView(AppearanceControls.create(this,false,()->{if(editor!=null)editor.appearance();refreshControls();}));}
    /**
     * Reapplies appearance each time the activity returns to the foreground.
     */
    @Override protected void onResume(){super.onResume();if(editor!=null)editor.appearance();}
    /**
     * Converts dp to pixels with rounding; at density 2.75, 44 dp becomes 121 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Primary buttons get a tinted fill and accent text, others a transparent fill. Both keep a 44
     * dp minimum height and a ripple on touch.
     */
    private void styleButton(Button button,boolean primary){button.setAllCaps(false);button.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));button.setTextSize(13);button.setTextColor(UiAppearance.foreground(this,primary?0xff6f47de:0xff635b76));button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(dp(44));button.setMinimumHeight(dp(44));button.setPadding(dp(10),0,dp(10),0);GradientDrawable fill=new GradientDrawable();fill.setColor(UiAppearance.background(this,primary?0xffeee8fc:0x00ffffff));fill.setCornerRadius(dp(14));button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x207950f5),fill,null));}
    /**
     * The editor is always destroyed. The stored note is removed only when finishing, so
     * recreation after a configuration change can still read the key, and a failed removal is
     * ignored.
     */
    @Override protected void onDestroy(){if(editor!=null)editor.destroy();if(isFinishing()){try{new SecureStore(this).remove(getIntent().getStringExtra("key"));}catch(Exception ignored){}}super.onDestroy();}
}
