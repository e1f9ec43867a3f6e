/*
 * Hosts a note editor page, read from a bundled HTML asset, inside a WebView and talks to it only
 * through evaluateJavascript. The constructor stores the note, template and mode flags and loads
 * the page with network loads blocked. When the page finishes, it installs the note and replays
 * the cached expanded state, diary date and current appearance. The setter methods update their
 * field and call into the page only once it has loaded. value() asks the page for its content and
 * returns it through callbacks.
 */
package app.zalnono.medstudy;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

final class RichNoteEditor extends WebView {
    /**
     * Set once the page finishes; before that the page's window functions cannot be called, so
     * every setter only caches its value and onPageFinished applies it.
     */
    private boolean loaded = false;
    /**
     * Cached so that a call to expanded() or diaryDate() made before loading is replayed in
     * onPageFinished.
     */
    private boolean expanded = false;
    private String diaryDate = "";
    private String template, html, text;

    RichNoteEditor(Context context, String noteHtml, String noteText) { this(context, noteHtml, noteText, false); }
    RichNoteEditor(Context context, String noteHtml, String noteText, boolean reading) { this(context, noteHtml, noteText, reading, false, "cream"); }
    /**
     * The shorter constructors default to editing mode, no diary and the "cream" template.
     */
    RichNoteEditor(Context context, String noteHtml, String noteText, boolean reading, boolean diary, String selectedTemplate) {
        super(context);
        template = selectedTemplate; html = noteHtml; text = noteText;
        setContentDescription("Rich note editor with headings, highlighting, lists, links and tables");
        setBackgroundColor(Color.WHITE);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setBlockNetworkLoads(true);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                loaded = true;
                // JSONObject.quote turns each Java string into a quoted JavaScript literal, so
                // quotes or newlines in the note cannot break the script; setDate?. is skipped
                // when the page has no such function.
                evaluateJavascript("window.installNote(" + JSONObject.quote(html) + "," + JSONObject.quote(text) + ","+reading+","+diary+","+JSONObject.quote(template)+");" + "window.noteEditor.setExpanded(" + expanded + ");" + "window.noteEditor.setDate?.(" + JSONObject.quote(diaryDate) + ");" + "window.setAppearance(" + UiAppearance.json(getContext()) + ")", null);
            }
            // Links inside the editor never navigate away.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        // A missing or unreadable asset makes construction fail with IllegalStateException instead
        // of showing an empty view.
        try (InputStream stream = context.getAssets().open("note-editor.html")) {
            loadDataWithBaseURL("https://editor.example/", readAsset(stream), "text/html", "UTF-8", null);
        } catch (Exception e) { throw new IllegalStateException("Could not open note editor", e); }
    }
    private static String readAsset(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int length;
        while ((length = stream.read(buffer)) != -1) output.write(buffer,0,length);
        // Decoding happens once after the whole stream is read, so a multi-byte UTF-8 character
        // split across two 8192-byte chunks is not corrupted.
        return output.toString("UTF-8");
    }
    void template(String selected){ template=selected; if(loaded) evaluateJavascript("window.noteEditor.setTemplate("+JSONObject.quote(selected)+")",null); }

    void appearance(){setBackgroundColor(UiAppearance.paperColor(getContext()));
        if(loaded)evaluateJavascript("window.setAppearance("+UiAppearance.json(getContext())+")",null);}
void diaryDate(String value){diaryDate=value;if(loaded)evaluateJavascript("window.noteEditor.setDate?.("+JSONObject.quote(value)+")",null);}
    /**
     * The noteEditor&& guard keeps the call from throwing if the page has not created the object.
     */
    void expanded(boolean value){expanded=value;if(!loaded)return;evaluateJavascript("window.noteEditor&&window.noteEditor.setExpanded("+value+")",null);}
    void value(Consumer<JSONObject> success, Consumer<String> failure){
        if(!loaded){failure.accept("The editor is still opening. Try again in a moment.");return;}
        // JSON.stringify yields a string, and evaluateJavascript hands it back JSON-encoded again,
        // so it is decoded twice: JSONTokener unwraps the outer literal to a String, then
        // JSONObject parses it. An undefined or failed result arrives as "null", is not a String,
        // and goes to failure.
        evaluateJavascript("JSON.stringify(window.noteEditor.getValue())",raw->{
            try{Object parsed=new JSONTokener(raw).nextValue();if(!(parsed instanceof String))throw new Exception("Editor data could not be read. Your note was kept.");success.accept(new JSONObject((String)parsed));}
            catch(Exception error){failure.accept(error.getMessage());}
        });
    }
}
