/*
 * Runs the app end to end through its sign-in paths: native account choice, the browser link with
 * Google Drive, a saved session reloaded at launch, an expired session, and sign-out. SecureStore
 * is read directly to see the stored session and user. A separate Api carrying a copied session
 * checks what the server accepts, independently of the app.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 3 and 22: signing in natively and through the browser, loading, signing out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void continueWithGoogleSignsInAndLoadsTheWorkspace() throws Exception {
        Driver app = Driver.signedIn();
        assertTrue(app.screen().contains("Make this space yours"));
        String session = new SecureStore(app.activity).get("session");
        // A session is 64 lowercase hex characters.
        assertTrue(session.matches("[a-f0-9]{64}"));
        // The first load of a new account pushes the starter workspace.
        app.run(1500);
        Api device = new Api();
        // A fresh Api given the same session acts as a second device on the same account.
        device.session = session;
        // A non-null revision shows the starter workspace reached the server.
        assertFalse(device.call("/api/workspace", "GET", null).isNull("revision"));
    }

    @Test public void aSignInErrorShowsTheMessageAndKeepsTheSignInPage() {
        System.setProperty("medstudy.google.email", "");
        Driver app = Driver.launch();
        app.tap("Continue with Google");
        app.waitFor("No Google account on this device.");
        assertTrue(app.toast().startsWith("Google account selection could not finish."));
        // After the failure the button stays enabled, so sign-in can be tried again.
        assertTrue(app.find("Continue with Google").isEnabled());
    }

    @Test public void theBrowserSignInLinkFinishesSignInAndConnectsDrive() throws Exception {
        Driver app = Driver.signedIn();
        String first = new SecureStore(app.activity).get("session");
        app.tap("Open account and backups");
        app.tap("Back up to Google Drive");
        app.waitFor("Connect Google Drive first.");
        app.tap("Connect Google Drive");
        // Connect Google Drive opens the browser with an ACTION_VIEW intent.
        Intent browser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Driver.browse follows the browser URL and returns the link the app is sent back with.
        String link = Driver.browse(browser.getDataString());
        // The link arrives through newIntent, just as it would reach the running activity.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Waits up to 100 rounds of 50 ms for the stored oauth-verifier to be cleared before the
        // session is checked.
        for (int i = 0; i < 100 && !new SecureStore(app.activity).get("oauth-verifier").isEmpty(); i++) app.run(50);
        // Finishing the browser sign-in replaces the stored session with a new one.
        assertNotEquals(first, new SecureStore(app.activity).get("session"));
        app.waitFor("Back up to Google Drive");
        app.tap("Back up to Google Drive");
        app.waitFor("Backed up");
    }

    @Test public void anInvalidSignInLinkIsRefused() {
        Driver app = Driver.signedIn();
        // A ticket that is not hex is refused with a toast.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app.zalnono.medstudy://oauth?ticket=nothex")));
        assertEquals("Invalid sign-in link. Start again.", app.toast());
    }

    @Test public void aSavedSessionLoadsAtStartAndAnExpiredOneReturnsToSignIn() throws Exception {
        Driver app = Driver.signedIn();
        app.run(1500);
        // The first app is fully destroyed so that the next launch must start from what was saved
        // on the device.
        app.controller.pause().stop().destroy();
        Driver again = Driver.launch();
        again.waitFor("Auto-plan");
        assertTrue(again.screen().contains("Saved"));
        again.controller.pause().stop().destroy();
        // The stored session is replaced before the next launch; the server rejects it, and the
        // app returns to sign-in while keeping the device copy.
        new SecureStore(again.activity).put("session", "0".repeat(64));
        Driver expired = Driver.launch();
        expired.waitFor("Your session expired. Sign in again. Your device copy is retained.");
        assertTrue(expired.screen().contains("Continue with Google"));
    }

    @Test public void signOutEndsTheSessionAndClearsTheDevice() throws Exception {
        Driver app = Driver.signedIn();
        app.run(1500);
        String session = new SecureStore(app.activity).get("session");
        String user = new JSONObject(new SecureStore(app.activity).get("user")).getString("id");
        app.tap("Open account and backups");
        app.tap("Connect Google Drive");
        // The browser sign-in is started before sign-out and its URL is kept so it can be finished
        // afterwards.
        String browser = shadowOf(app.activity).getNextStartedActivity().getDataString();
        app.tap("Sign out");
        // The first tap opens the sign-out prompt and the second confirms it.
        app.tap("Sign out");
        app.waitFor("Continue with Google");
        app.run(200);
        assertFalse(app.toast().contains("Google account selection may still remember"));
        // The stored workspace key for the account is the user id prefixed with "workspace-".
        assertEquals("", new SecureStore(app.activity).get("workspace-" + user));
        Api old = new Api();
        old.session = session;
        try {
            old.call("/api/me", "GET", null);
            throw new AssertionError("The session still works");
        } catch (Api.Failure expected) {
            // The server no longer accepts the old session.
            assertEquals(401, expected.status);
        }
        // The browser sign-in begun before is still pending: it can be finished from here.
        app.tap("Finish previous sign-in");
        // Before the browser step is done, finishing only asks the user to complete it in the
        // browser.
        app.waitFor("Finish Google sign-in in your browser, then return here.");
        Driver.browse(browser);
        app.tap("Finish previous sign-in");
        app.waitFor("Your study space is connected");
        // The finished sign-in connects the same account as before sign-out.
        assertEquals(user, new JSONObject(new SecureStore(app.activity).get("user")).getString("id"));
    }
}
