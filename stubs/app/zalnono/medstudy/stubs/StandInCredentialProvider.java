// STAND-IN (tests and the start only): Google's sign-in service, answering through androidx.credentials. Not Google.
package app.zalnono.medstudy.stubs;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * STAND-IN for Google's sign-in service (Play services), which is not rebuilt here. It is not
 * Google: androidx.credentials finds it through the manifest's CREDENTIAL_PROVIDER_KEY and it
 * answers "Sign in with Google" for one stand-in account, set by the system properties
 * medstudy.google.email and medstudy.google.name. An empty email means the device has no
 * account. Its id token is an unsigned JWT carrying the request's nonce, the client id and the
 * account, which StandInServer checks against the nonce it issued.
 */
public final class StandInCredentialProvider implements androidx.credentials.CredentialProvider {
    public StandInCredentialProvider(Context context) {}

    static JSONObject account() throws Exception {
        String email = System.getProperty("medstudy.google.email", "student@example.com");
        return new JSONObject().put("email", email).put("name", System.getProperty("medstudy.google.name", "Stand-in Student"))
                .put("sub", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
    }

    @Override public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            if (cancellation != null && cancellation.isCanceled()) throw new GetCredentialCancellationException("Sign-in was cancelled.");
            JSONObject account = account();
            if (account.getString("email").isEmpty()) throw new NoCredentialException("No Google account on this device.");
            GetSignInWithGoogleOption google = null;
            for (CredentialOption option : request.getCredentialOptions())
                if (option instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) option;
            if (google == null) throw new NoCredentialException("Only Sign in with Google is offered.");
            String claims = account.put("nonce", google.getNonce()).put("aud", google.getServerClientId()).toString();
            String token = encode("{\"alg\":\"none\"}") + "." + encode(claims) + ".";
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(account.getString("email"))
                    .setIdToken(token).setDisplayName(account.getString("name")).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("The stand-in only signs in.")));
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
