/*
 * Drives the notes, diary, reader and editor-guide screens through Driver and checks the
 * JavaScript the app sends to the RichNoteEditor page. Because the page script never runs, the
 * replies it would give are fed back by hand. Each editor test signs in, moves between screens by
 * tapping labelled controls, and calls opened so the app sends its window.installNote script. It
 * then asserts on the last evaluated script. Saving is a two-step exchange: Save makes the app
 * evaluate a getValue script, answer delivers the reply through that script's callback, and
 * app.run lets the save finish before the stored state is read.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 13, 14 and 29: notes and the diary, reading a note, the editor guide. JavaScript does not
 * run under Robolectric: the tests check what the app sends the editor page and answer for it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /** Loads the editor page and returns what the app sent it. */
    private static ShadowWebView opened(Driver app) {
        RichNoteEditor editor = app.first(RichNoteEditor.class);
        ShadowWebView page = shadowOf(editor);
        // Calls the app's own WebViewClient as though the page had finished loading; this is what
        // makes the app evaluate its installNote script, which callers then read with
        // getLastEvaluatedJavascript.
        page.getWebViewClient().onPageFinished(editor, "https://editor.example/");
        return page;
    }

    /** The editor page's answer to getValue(). */
    private static void answer(ShadowWebView page, String content, String html) throws Exception {
        // The reply is an object with plain text under content and markup under contentHtml,
        // serialised and then quoted a second time. An evaluateJavascript callback receives the
        // JSON encoding of the script's result, and JSON.stringify already yields a string. Only
        // the most recent callback is answered, so this must follow the tap that asked for the
        // value.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                new JSONObject().put("content", content).put("contentHtml", html).toString()));
    }

    /**
     * Creates and saves a note in one call, with the fixed body "S1 and S2" and markup "<p>S1 and
     * <b>S2</b></p>". The title is typed before Save and answer comes after it, because Save is
     * the step that issues the getValue script being answered.
     */
    static void note(Driver app, String title) throws Exception {
        app.tap("Notes");
        app.tap("+ New note");
        ShadowWebView page = opened(app);
        app.type("Note title", title);
        app.tap("Save");
        answer(page, "S1 and S2", "<p>S1 and <b>S2</b></p>");
        app.run(50);
    }

    @Test public void aNoteIsWrittenSavedAndDeleted() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Notes");
        app.tap("+ New note");
        ShadowWebView page = opened(app);
        // A new note starts with empty markup and text, both flags false and the cream template.
        // The diary test finds the second flag true, and the reader test finds the first flag
        // true.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.installNote(\"\",\"\",false,false,\"cream\");"));
        app.tap("Save");
        // With no title, Save is refused with a toast before anything is stored.
        assertEquals("Enter a note title.", app.toast());
        app.type("Note title", "Heart sounds");
        app.select("Subject", "Physiology");
        app.tap("Save");
        // The exact script text is asserted, so any change to how the app asks the page for its
        // value has to be mirrored here.
        assertEquals("JSON.stringify(window.noteEditor.getValue())", page.getLastEvaluatedJavascript());
        // Content made only of a space is refused as empty, so the app's emptiness check ignores
        // whitespace.
        answer(page, " ", "<p> </p>");
        assertEquals("Write something in your note.", app.toast());
        // The refused reply ends that attempt, so a second Save is needed to ask the page again.
        app.tap("Save");
        answer(page, "S1 and S2", "<p>S1 and <b>S2</b></p>");
        app.run(50);
        // The note is the only one, so it sits at index 0 of the state's notes array with its
        // title stored under name.
        JSONObject saved = app.state().getJSONArray("notes").getJSONObject(0);
        assertEquals("Heart sounds", saved.getString("name"));
        assertEquals("Physiology", saved.getString("subject"));
        assertEquals("<p>S1 and <b>S2</b></p>", saved.getString("contentHtml"));
        assertTrue(app.screen().contains("Heart sounds"));

        app.tap("Open edit");
        // Reopening passes the saved markup, JSON-quoted, as the first argument and the plain text
        // as the second, so the editor is refilled from what was stored.
        assertTrue(opened(app).getLastEvaluatedJavascript().startsWith("window.installNote(" + JSONObject.quote("<p>S1 and <b>S2</b></p>") + ",\"S1 and S2\",false,false"));
        // Deleting takes the delete tap and then a confirmation; afterwards the notes array is
        // empty.
        app.tap("Delete note");
        app.tap("Confirm delete");
        assertEquals(0, app.state().getJSONArray("notes").length());
    }

    @Test public void anUnsavedNoteIsKeptAsADraftUntilDiscarded() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Notes");
        app.tap("+ New note");
        ShadowWebView page = opened(app);
        app.type("Note title", "Unfinished");
        app.tap("Today");
        // The reply given after tapping Today is kept as an unsaved draft, not as a note, as the
        // empty notes array at the end shows.
        answer(page, "half a thought", "<p>half a thought</p>");
        app.run(50);
        assertTrue(app.screen().contains("Today's plan"));
        app.tap("Notes");
        // Coming back to Notes reopens the editor with the draft's markup, and the draft title is
        // shown on a line of its own.
        assertTrue(opened(app).getLastEvaluatedJavascript().startsWith("window.installNote(" + JSONObject.quote("<p>half a thought</p>")));
        assertTrue(app.screen().contains("\nUnfinished\n"));
        app.tap("Discard draft");
        app.tap("+ New note");
        // After the draft is discarded, a new note no longer shows the old title, and nothing was
        // ever added to notes.
        assertFalse(app.screen().contains("\nUnfinished\n"));
        assertEquals(0, app.state().getJSONArray("notes").length());
    }

    @Test public void aDiaryEntryKeepsItsDateAndTemplate() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Library");
        app.tap("Diary");
        app.tap("+ Entry");
        ShadowWebView page = opened(app);
        // The diary editor is installed with the second flag true, unlike a plain note.
        assertTrue(page.getLastEvaluatedJavascript().contains(",false,true,\"cream\");"));
        // The date is set with the optional call ?.( ), so a page without setDate does not throw;
        // the value is StudyData.today().
        assertTrue(page.getLastEvaluatedJavascript().contains("window.noteEditor.setDate?.(\"" + StudyData.today() + "\")"));
        app.tap("Details");
        app.select("Notebook template", "Mint");
        // Choosing a template is sent to the page at once, using the lowercase id mint for the
        // label Mint.
        assertEquals("window.noteEditor.setTemplate(\"mint\")", page.getLastEvaluatedJavascript());
        app.tap("Save");
        answer(page, "A calm day", "<p>A calm day</p>");
        app.run(50);
        // The diary entry is stored in the same notes array, marked by kind diary and carrying its
        // template and date. Its name starts with "Diary · ".
        JSONObject entry = app.state().getJSONArray("notes").getJSONObject(0);
        assertEquals("diary", entry.getString("kind"));
        assertEquals("mint", entry.getString("diaryTemplate"));
        assertEquals(StudyData.today(), entry.getString("diaryDate"));
        assertTrue(entry.getString("name").startsWith("Diary · "));
    }

    @Test public void aNoteIsReadWithReadingControlsAndReturnsToTheEditor() throws Exception {
        Driver app = Driver.signedIn();
        note(app, "Heart sounds");
        app.tap("Read");
        ShadowActivity main = shadowOf(app.activity);
        ShadowActivity.IntentForResult read = main.getNextStartedActivityForResult();
        // Read starts the reader for a result with request code 205, passing a store key under the
        // extra "key".
        assertEquals(205, read.requestCode);
        String key = read.intent.getStringExtra("key");
        // The reader runs as its own Driver, built from the very intent the main activity started.
        Driver reader = Driver.start(NoteReaderActivity.class, read.intent);
        ShadowWebView page = opened(reader);
        // In the reader, installNote gets the same stored markup and text, with the first flag
        // true.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.installNote(" + JSONObject.quote("<p>S1 and <b>S2</b></p>") + ",\"S1 and S2\",true,false"));
        reader.tap("Reading controls");
        assertFalse(reader.screen().contains("System"));
        // The reading controls offer no System choice and start at text size 17. Larger steps it
        // by one to 18 and sends the page a settings object with "font":18.
        assertTrue(reader.screen().contains("Text size · 17"));
        reader.tap("Larger");
        assertTrue(reader.screen().contains("Text size · 18"));
        assertTrue(page.getLastEvaluatedJavascript().contains("\"font\":18"));
        reader.tap("Edit");
        assertTrue(reader.activity.isFinishing());
        // The reader is taken through pause, stop and destroy before the secure store entry named
        // by key is checked, so any cleanup tied to those steps has run.
        reader.controller.pause().stop().destroy();
        assertEquals("", new SecureStore(app.activity).get(key));
        ShadowActivity shadowReader = shadowOf(reader.activity);
        // The result is passed back by hand through receiveResult, pairing the original request
        // intent with the reader's result code and data.
        main.receiveResult(read.intent, shadowReader.getResultCode(), shadowReader.getResultIntent());
        app.run(50);
        // A RESULT_OK from the reader's Edit button brings the main screen to the note editor.
        assertTrue(app.screen().contains("Edit note"));
        assertEquals(Activity.RESULT_OK, shadowReader.getResultCode());
    }

    @Test public void theEditorGuideExplainsEveryTool() {
        Driver app = Driver.signedIn();
        app.tap("Open account and backups");
        app.tap("How the notes editor works");
        for (String topic : new String[]{"Notes and Diary", "Bold, Italic and Underline", "Highlight and colours", "Lists and more tools",
                "Links and checklists", "Reading and expanded writing", "Saving"})
            assertTrue(topic, app.screen().contains(topic + "\n"));
    }
}
