package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test public void continueWithGoogleSignsInAndLoadsTheWorkspace() {
        Driver app = Driver.signedIn();
        assertTrue(app.screen(), app.screen().contains("Make this space yours"));
        assertEquals(64, new SecureStore(app.activity).get("session").length());
    }
}
