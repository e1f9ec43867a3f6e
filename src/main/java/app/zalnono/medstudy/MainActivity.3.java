package app.zalnono.medstudy;

import android.app.Dialog;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
 static final int PURPLE=Color.rgb(121,80,245), INK=Color.rgb(41,38,61), MUTED=Color.rgb(111,103,130), TEAL=Color.rgb(12,145,124);
 /**
  * A single worker thread runs network calls one at a time, in submission order.
  */
 private LinearLayout root,body; private ScrollView scroll; private final ExecutorService worker=Executors.newSingleThreadExecutor(); private final Handler handler=new Handler(Looper.getMainLooper()); private final Api api=new Api(); private SecureStore store; private JSONObject state,user; private String revision="",page="Today",syncText="Connecting…"; private boolean authBusy,foreground,dirty,syncing,conflict,ready,loading,inlineTouched; private final List<Dialog> editSheets=new ArrayList<>(); private int scrollPosition=0;
 private TextView statusLabel;
 private final Runnable delayedSync=()->sync(false);

 /**
  * The Google button stays disabled while loading. Finishing a previous sign-in is offered only
  * while a verifier is stored.
  */
 private final Runnable authRetry=()->resumeAuth(false); private void loginPage(){body=column();body.setGravity(Gravity.CENTER_VERTICAL);body.setPadding(dp(24),dp(24),dp(24),dp(24));ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.addView(body);root.addView(sv,new LinearLayout.LayoutParams(-1,-1));TextView logo=text("m⁺",50,Color.WHITE,true);logo.setGravity(Gravity.CENTER);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{PURPLE,Color.rgb(155,116,255)});d.setCornerRadius(dp(22));logo.setBackground(d);body.addView(logo,new LinearLayout.LayoutParams(dp(86),dp(86)));gap(body);note(body,"MEDSTUDY · MBBS FIRST YEAR");body.addView(text("A little progress.\nEvery single day.",28,INK,true));note(body,"Your subjects, deadlines and revision, organised for life at medical college.");gap(body);entry(body,"study",PURPLE,"Know your next topic","A clear plan for all three subjects",null);entry(body,"calendar",TEAL,"Stay ready for exams","Written, practical and viva in one place",null);entry(body,"cloud",PURPLE,"Take your progress with you","Your account stays connected across devices",null);gap(body);Button b=button(loading?"Connecting…":"Continue with Google",false,this::nativeSignIn);b.setTextColor(INK);b.setMinHeight(dp(56));b.setEnabled(!loading);body.addView(b);note(body,"Choose your Gmail account securely with Google.");if(authPending())body.addView(button(authBusy?"Checking sign-in…":"Finish previous sign-in",false,()->resumeAuth(true)));LinearLayout legal=row();String[]links={"Privacy policy","Terms of Service"};for(String title:links){TextView link=text(title,12,MUTED,false);link.setGravity(Gravity.CENTER);link.setMinHeight(dp(48));legal.addView(link,new LinearLayout.LayoutParams(0,-2,1));link.setOnClickListener(v->openBrowser("https://app.example"+(title.equals("Privacy policy")?"/privacy":"/terms")));}body.addView(legal);}
 private void openBrowser(String url){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}
 private CancellationSignal nativeCancellation;
 private void nativeSignIn(){
  // Both flags block a second tap while a sign-in or load is in flight.
  if(authBusy||loading)return;authBusy=true;loading=true;render();worker.execute(()->{try{
   JSONObject challenge=api.call("/api/google/native/challenge","POST",new JSONObject());
   String nonce=challenge.getString("nonce"),client=challenge.getString("clientId");
   // The activity may be gone by the time the challenge returns.
   runOnUiThread(()->{if(isDestroyed())return;
    GetSignInWithGoogleOption google=new GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build();
    GetCredentialRequest request=new GetCredentialRequest.Builder().addCredentialOption(google).build();
    nativeCancellation=new CancellationSignal();
    // Posting through the main handler delivers the callbacks on the UI thread.
    CredentialManager.create(this).getCredentialAsync(new MutableContextWrapper(this),request,nativeCancellation,handler::post,new CredentialManagerCallback<GetCredentialResponse,GetCredentialException>(){
     // The session must be 64 lowercase hex characters. A successful native sign-in also clears
     // any half-finished browser flow, so it is not resumed later.
     @Override public void onResult(GetCredentialResponse response){if(isDestroyed())return;try{Credential c=response.getCredential();if(!(c instanceof CustomCredential)||!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType()))throw new Exception("Google did not return a sign-in token.");String token=GoogleIdTokenCredential.createFrom(c.getData()).getIdToken();worker.execute(()->{try{String session=api.call("/api/google/native/signin","POST",new JSONObject().put("nonce",nonce).put("idToken",token)).getString("session");if(!session.matches("[a-f0-9]{64}"))throw new Exception("Invalid account session.");store.put("session",session);store.remove("oauth-verifier");store.remove("oauth-started");api.session=session;runOnUiThread(()->{if(isDestroyed())return;authBusy=false;loading=false;load();});}catch(Exception ex){nativeSignInError(ex.getMessage());}});}catch(Exception ex){nativeSignInError(ex.getMessage());}}
     @Override public void onError(GetCredentialException error){nativeSignInError("Google account selection could not finish. Check Google Play services and the app's Android OAuth setup. "+error.getMessage());}
    });
   });
  }catch(Exception ex){nativeSignInError(ex.getMessage());}});
 }
 /**
  * A failure here only informs the user. The local sign-out has already happened.
  */
 private void clearGoogleCredentialState(){
  CredentialManager.create(this).clearCredentialStateAsync(new ClearCredentialStateRequest(),new CancellationSignal(),handler::post,new CredentialManagerCallback<Void,ClearCredentialException>(){
   @Override public void onResult(Void result){}
   @Override public void onError(ClearCredentialException error){message("You are signed out. Google account selection may still remember your previous choice.");}
  });
 }
 /**
  * Falls back to a generic message when the exception carried none.
  */
 private void nativeSignInError(String error){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;loading=false;render();message(error==null?"Google sign-in could not finish. Try again.":error);});}
 /**
  * Any read failure counts as no pending sign-in.
  */
 private boolean authPending(){try{return !store.get("oauth-verifier").isEmpty();}catch(Exception e){return false;}}
 /**
  * 32 random bytes encode to a 43-character URL-safe verifier. The 32-byte digest encodes to a
  * 43-character challenge.
  */
 private void beginAuth() throws Exception{
  // PKCE-style: only the SHA-256 of the stored verifier goes to the browser
  if(authBusy){message("Checking your sign-in. Please wait a moment.");return;}handler.removeCallbacks(authRetry);byte[] verifierBytes=new byte[32];new SecureRandom().nextBytes(verifierBytes);String verifier=Base64.encodeToString(verifierBytes,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);store.put("oauth-verifier",verifier);store.put("oauth-started",Long.toString(System.currentTimeMillis()));byte[] digest=MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));String challenge=Base64.encodeToString(digest,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);openBrowser("https://app.example/api/google/start?mobile_challenge="+challenge);}
 /**
  * Returns true for any link to this app's oauth host, even a rejected one, so the caller treats
  * it as handled. The data is cleared so the same intent is not processed twice.
  */
 private boolean acceptAuth(Intent intent){Uri uri=intent.getData();if(uri==null||!"app.zalnono.medstudy".equals(uri.getScheme())||!"oauth".equals(uri.getHost()))return false;String ticket=uri.getQueryParameter("ticket");intent.setData(null);if(ticket==null||!ticket.matches("[a-f0-9]{64}")){message("Invalid sign-in link. Start again.");return true;}resumeAuth(true);return true;}
 /**
  * A pending flow expires 900000 ms (15 minutes) after it started. A missing start time is set to
  * now rather than expiring at once. With no session yet, polling repeats every 5 s while in the
  * foreground. Failures retry after 10 s. Only interactive calls show messages.
  */
 private void resumeAuth(boolean interactive){if(authBusy||!authPending()||isDestroyed())return;try{String started=store.get("oauth-started");if(started.isEmpty()){started=Long.toString(System.currentTimeMillis());store.put("oauth-started",started);}if(System.currentTimeMillis()-Long.parseLong(started)>900_000L){store.remove("oauth-verifier");store.remove("oauth-started");render();message("Sign-in expired. Continue with Google again.");return;}}catch(Exception e){message("Could not read sign-in. Please start again.");return;}authBusy=true;worker.execute(()->{try{String verifier=store.get("oauth-verifier");JSONObject result=api.call("/api/google/mobile/resume","POST",new JSONObject().put("verifier",verifier));if(!result.has("session")){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;if(api.session.isEmpty())render();if(interactive)message("Finish Google sign-in in your browser, then return here.");if(foreground)handler.postDelayed(authRetry,5000);});return;}String session=result.getString("session");if(!session.matches("[a-f0-9]{64}"))throw new Exception("Invalid account session.");store.put("session",session);store.remove("oauth-verifier");store.remove("oauth-started");api.session=session;runOnUiThread(()->{if(isDestroyed())return;authBusy=false;handler.removeCallbacks(authRetry);loading=false;load();});}catch(Exception e){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;if(interactive)message("Could not finish sign-in: "+e.getMessage());if(foreground)handler.postDelayed(authRetry,10000);});}});}
 /**
  * An empty string means nothing is cached for this user. A cached copy makes the app ready before
  * the server answers.
  */
 private void loadCache() throws Exception{String raw=store.get("workspace-"+user.getString("id"));if(raw.isEmpty())return;JSONObject cache=new JSONObject(raw);state=cache.getJSONObject("state");revision=cache.optString("revision");dirty=cache.optBoolean("dirty");ready=true;syncText=dirty?"Saved · pending":"Saved";}
 /**
  * Plans and sessions are archived and the state validated before writing. The cache key is per
  * user id, so accounts never share a copy.
  */
 private void cache() throws Exception{if(user==null||state==null)return;DailyWork.archivePlan(state);DailyWork.archiveSessions(state);StudyData.validate(state);store.put("workspace-"+user.getString("id"),new JSONObject().put("state",state).put("revision",revision).put("dirty",dirty).toString());TaskReminders.refresh(this);StudyWidget.updateAll(this);}
 /**
  * Results are dropped while an edit sheet is open or inline edits on Today are in progress, so a
  * reload never overwrites what the user is typing. A different user id resets state and reads
  * that user's own device cache first. With unsynced local changes, a remote revision that differs
  * from ours marks a conflict instead of replacing local work. Otherwise the server copy wins. If
  * the server had no state and the template was used, it stays dirty so the template gets
  * uploaded.
  */
 private void load(){if(api.session.isEmpty()||loading)return;loading=true;worker.execute(()->{try{JSONObject meResponse=api.call("/api/me","GET",null);JSONObject me=meResponse.optJSONObject("user");if(me==null)throw new Api.Failure(401,"Sign in again.");JSONObject workspace=api.call("/api/workspace","GET",null);JSONObject serverState=workspace.optJSONObject("state");if(serverState==null)serverState=api.call("/api/mobile/template","GET",null).getJSONObject("state");JSONObject finalState=serverState;runOnUiThread(()->action(()->{if((!editSheets.isEmpty()||(page.equals("Today")&&inlineTouched))&&state!=null){loading=false;return;}if(user==null||!me.getString("id").equals(user.optString("id"))){state=null;revision="";dirty=false;user=me;loadCache();}user=me;store.put("user",me.toString());String remoteRevision=workspace.optString("revision");if(workspace.isNull("revision"))remoteRevision="";if(dirty){if(!remoteRevision.equals(revision)){conflict=true;syncText="Needs attention";}}else{state=finalState;revision=remoteRevision;conflict=false;dirty=workspace.optJSONObject("state")==null;}ready=true;loading=false;cache();syncText=conflict?"Needs attention":dirty?"Saved · pending":"Saved";render();if(dirty&&!conflict)sync(false);}));}catch(Exception e){runOnUiThread(()->{loading=false;if(e instanceof Api.Failure&&((Api.Failure)e).status==401){api.session="";store.remove("session");ready=false;render();message("Your session expired. Sign in again. Your device copy is retained.");}else{syncText=state==null?"Offline":"Saved · offline";render();}});}});}
 /**
  * Each edit is cached at once, and the upload is debounced. Repeated edits within 700 ms reset
  * the timer, so only one sync runs.
  */
 private void changed() throws Exception{if(scroll!=null)scrollPosition=scroll.getScrollY();dirty=true;cache();syncText=conflict?"Needs attention":"Saved · pending";handler.removeCallbacks(delayedSync);handler.postDelayed(delayedSync,700);render();}
 /**
  * The state, revision and user id are captured before the upload. Afterwards the state is dirty
  * only if it changed since that snapshot, and a switched user discards the reply. A 409 stops all
  * syncing until the conflict is resolved. A 401 drops the session but keeps the cached copy.
  */
 private void sync(boolean manual){if((manual&&(!editSheets.isEmpty()||(page.equals("Today")&&inlineTouched)))||!ready||state==null||api.session.isEmpty()||syncing||conflict)return;if(!dirty){if(manual)load();return;}syncing=true;syncText="Saving…";if(statusLabel!=null)statusLabel.setText("Saving…");String json=state.toString();String userId=user.optString("id");String rev=revision;worker.execute(()->{try{JSONObject response=api.call("/api/workspace","PUT",new JSONObject().put("state",new JSONObject(json)).put("revision",rev.isEmpty()?JSONObject.NULL:rev));runOnUiThread(()->action(()->{syncing=false;if(user==null||!userId.equals(user.optString("id")))return;revision=response.getString("revision");dirty=!state.toString().equals(json);cache();syncText=dirty?"Saved · pending":"Saved";if(statusLabel!=null)statusLabel.setText(syncText);if(dirty)handler.postDelayed(delayedSync,700);}));}catch(Exception e){runOnUiThread(()->{syncing=false;if(e instanceof Api.Failure&&((Api.Failure)e).status==409){conflict=true;syncText="Needs attention";render();message("Another device has newer progress. Open Account to choose a version.");}else if(e instanceof Api.Failure&&((Api.Failure)e).status==401){api.session="";store.remove("session");ready=false;render();message("Sign in again to sync. Your device copy is kept.");}else{syncText="Saved · offline";if(statusLabel!=null)statusLabel.setText(syncText);}});}});}
 private void planDay()throws Exception{planDay(null);}
}
