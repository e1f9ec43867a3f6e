/*
 * Covers saving the workspace to the account and reading it back through a second `Api` client,
 * which plays another device on the same account. It checks how version conflicts are settled,
 * that an invalid session is dropped, account backups and restores, and export and import of the
 * workspace as a JSON file. Most tests edit through student setup, advance the clock 800 ms and
 * wait for "Saved" before reading the server state. Both sides of a conflict or restore leave a
 * recovery copy, which the tests check through the screen or `SecureStore`.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4, 5, 6, 20 and 21: saving and syncing, conflicts, setup, backups, JSON files. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** Signs in and waits for the first push of the starter workspace. */
    private static Driver synced() throws Exception {
        Driver app = Driver.signedIn();
        // Polls the account up to 100 times, 50 ms apart, until it reports a non-null revision.
        // Tests built on this start from a workspace both sides agree on.
        for (int i = 0; i < 100 && Driver.secondDevice().call("/api/workspace", "GET", null).isNull("revision"); i++) app.run(50);
        return app;
    }

    /**
     * Expects the account screen to be reachable from the current screen. It only taps "Save and
     * plan", leaving the sync to be driven by the caller.
     */
    private static void setup(Driver app, String college) {
        app.tap("Open account and backups");
        app.tap("Student setup");
        app.type("College", college);
        app.type("Syllabus or university", "NMC CBME");
        app.tap("Save and plan");
    }

    /**
     * Reads the account copy through the second client, so the assertions see what the server
     * stored rather than the device copy.
     */
    private static JSONObject serverState() throws Exception {
        return Driver.secondDevice().call("/api/workspace", "GET", null).getJSONObject("state");
    }

    @Test public void studentSetupSavesTheProfileAndSyncsIt() throws Exception {
        Driver app = synced();
        app.tap("Make this space yours");
        app.type("College", "");
        app.tap("Save and plan");
        // Clearing the college makes the form invalid, and the same toast covers name, college and
        // syllabus with their 200-character limit.
        assertEquals("Enter your name, college and syllabus (up to 200 characters).", app.toast());
        app.type("College", "Government Medical College");
        app.type("Syllabus or university", "NMC CBME");
        app.type("Daily study hours", "20");
        app.tap("Save and plan");
        // 20 hours is outside 0.5 to 16, so the profile is not saved until 4 is entered.
        assertEquals("Choose 0.5 to 16 study hours.", app.toast());
        app.type("Daily study hours", "4");
        app.tap("Save and plan");
        assertFalse(app.screen().contains("Make this space yours"));
        // Advances 800 ms after the edit before waiting for the "Saved" status. Every test in this
        // class does this before expecting the change on the server.
        app.after(800);
        app.waitFor("\nSaved\n");
        JSONObject state = serverState();
        assertEquals("Government Medical College", state.getJSONObject("profile").getString("college"));
        assertEquals(4.0, state.getJSONObject("study").getDouble("dailyHours"), 0);
    }

    @Test public void anEditAfterAnotherDeviceSavedIsAConflictResolvedWithTheAccountVersion() throws Exception {
        Driver app = synced();
        Api other = Driver.secondDevice();
        JSONObject remote = other.call("/api/workspace", "GET", null);
        JSONObject otherState = remote.getJSONObject("state");
        otherState.put("profile", new JSONObject().put("name", "From the tablet").put("setupComplete", true));
        // The tablet's write moves the account past the revision the phone last synced, so the
        // phone's next push must be reported as a conflict rather than overwrite it.
        other.call("/api/workspace", "PUT", new JSONObject().put("state", otherState).put("revision", remote.get("revision")));
        setup(app, "Phone College");
        app.after(800);
        app.waitFor("Another device has newer progress. Open Account to choose a version.");
        assertTrue(app.screen().contains("Needs attention"));
        app.tap("Needs attention");
        app.tap("Use account version");
        // Taking the account version keeps the phone's edit only as a recovery copy. That copy can
        // then be exported, and the conflict choice disappears.
        app.waitFor("Previous device version saved as a recovery copy.");
        assertTrue(app.screen().contains("From the tablet"));
        assertTrue(app.screen().contains("Export previous workspace"));
        assertFalse(app.screen().contains("Use account version"));
    }

    @Test public void keepingThisDevicesVersionPushesIt() throws Exception {
        Driver app = synced();
        Api other = Driver.secondDevice();
        JSONObject remote = other.call("/api/workspace", "GET", null);
        // Writing back the unchanged state still moves the account revision forward, as the
        // conflict awaited below shows.
        other.call("/api/workspace", "PUT", new JSONObject().put("state", remote.getJSONObject("state")).put("revision", remote.get("revision")));
        setup(app, "Phone College");
        app.after(800);
        app.waitFor("Needs attention");
        app.tap("Needs attention");
        app.tap("Keep this device's version");
        app.waitFor("Previous device version saved as a recovery copy.");
        app.run(1000);
        // After choosing the device version and running 1 s, the phone's setup edit is the one
        // stored on the server.
        assertEquals("Phone College", serverState().getJSONObject("profile").getString("college"));
    }

    @Test public void aSyncRefusedFor401DropsTheSession() throws Exception {
        Driver app = synced();
        Api same = new Api();
        // A second client reuses the phone's stored session token and logs it out, so the server
        // no longer accepts that session for the phone's next sync.
        same.session = new SecureStore(app.activity).get("session");
        same.call("/api/logout", "POST", new JSONObject());
        setup(app, "Phone College");
        app.after(800);
        app.waitFor("Sign in again to sync. Your device copy is kept.");
        assertTrue(app.screen().contains("Continue with Google"));
        // The app must both show the sign-in button and clear the stored session to an empty
        // string, while keeping the local workspace.
        assertEquals("", new SecureStore(app.activity).get("session"));
    }

    @Test public void anAccountBackupRestoresTheEarlierWorkspace() throws Exception {
        Driver app = synced();
        setup(app, "Before Backup College");
        app.after(800);
        app.waitFor("\nSaved\n");
        app.tap("Back up account now");
        app.waitFor("Backed up");
        app.tap("Student setup");
        app.type("College", "After Backup College");
        app.tap("Save and plan");
        app.after(800);
        app.waitFor("\nSaved\n");
        app.tap("Restore account backup");
        app.waitFor("Choose a backup");
        // Index 0 picks the first listed backup, the only one made in this test.
        app.choose(0);
        app.waitFor("Restore this workspace?");
        app.tap("Restore");
        app.waitFor("Restored. Your previous workspace is saved in Account.");
        assertEquals("Before Backup College", serverState().getJSONObject("profile").getString("college"));
        // The workspace replaced by the restore is kept under the key "recovery-" plus the
        // signed-in user's id, so its JSON still holds the later college.
        assertTrue(new SecureStore(app.activity).get("recovery-" + new JSONObject(new SecureStore(app.activity).get("user")).getString("id")).contains("After Backup College"));
    }

    @Test public void aBackupOfANewAccountWithoutBackupsSaysSo() throws Exception {
        Driver app = synced();
        app.tap("Open account and backups");
        app.tap("Restore account backup");
        app.waitFor("No account backups yet. Create one first.");
    }

    @Test public void exportWritesTheWorkspaceAndImportRestoresIt() throws Exception {
        Driver app = synced();
        setup(app, "Exported College");
        app.after(800);
        app.waitFor("\nSaved\n");
        File file = File.createTempFile("medstudy", ".json");
        app.tap("Export JSON backup");
        ShadowActivity activity = shadowOf(app.activity);
        Intent create = activity.getNextStartedActivityForResult().intent;
        // Export asks the system to create a document. The test answers with a temp file URI, and
        // the workspace JSON is then read straight from that file.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        activity.receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.run(100);
        JSONObject exported = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Exported College", exported.getJSONObject("profile").getString("college"));

        app.tap("Student setup");
        app.type("College", "Changed College");
        app.tap("Save and plan");
        app.after(800);
        app.waitFor("\nSaved\n");
        app.tap("Import JSON backup");
        ShadowActivity.IntentForResult open = activity.getNextStartedActivityForResult();
        // Request code 102 is the file picker for import. Importing the exported file brings back
        // the earlier college on the server.
        assertEquals(102, open.requestCode);
        activity.receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.waitFor("Restore this workspace?");
        app.tap("Restore");
        app.waitFor("Restored. Your previous workspace is saved in Account.");
        assertEquals("Exported College", serverState().getJSONObject("profile").getString("college"));

        // A file with only a `topics` list is refused. The message names `books` as the invalid
        // part, and no restore prompt is expected.
        Files.write(file.toPath(), "{\"topics\":[]}".getBytes(StandardCharsets.UTF_8));
        app.tap("Import JSON backup");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        app.waitFor("Invalid workspace: books");
    }
}
