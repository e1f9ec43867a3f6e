package app.zalnono.medstudy;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    interface Reply { void done(JSONObject result) throws Exception; }
    interface Work { void run() throws Exception; }
    /**
     * A single thread runs uploads, downloads, imports and restores one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Api api = new Api();
    private JSONObject user;
    private JSONObject state;
    private SecureStore store;
    /**
     * An empty revision means the workspace has no server revision yet.
     */
    private String revision = "", syncText = "Connecting…";
    private boolean dirty = false, syncing = false, conflict = false;
    static final int PURPLE = Color.rgb(121,80,245);
    private TextView statusLabel;
    private final List<Dialog> editSheets = new ArrayList<>();
    private String pendingFileTarget = "";

    private boolean pendingFileManual = false;
    private boolean exportRecovery = false;

    private void confirmRestore(JSONObject restored) throws Exception {
        StudyData.validate(restored);
        new AlertDialog.Builder(this).setTitle("Restore this workspace?")
                .setMessage(restored.getJSONArray("topics").length()+" topics · "+restored.getJSONArray("books").length()+" books · "+restored.getJSONArray("notes").length()+" notes\n\nYour current workspace will be saved as a recovery copy first. Uploaded files are not included in JSON backups.")
                .setNegativeButton("Cancel", null).setPositiveButton("Restore", (d, i)->action(()->restore(restored))).show();
    }
    private void restore(JSONObject restored) throws Exception {
        // Restoring replaces the whole state, so unsynced edits, an in-flight save or an open
        // conflict would be lost or raced. All three must be clear first.
        if (dirty || syncing || conflict) throw new Exception("Sync your changes and resolve conflicts before restoring.");
        String restoredUser = user.optString("id");
        String previousState = state.toString();
        String previousRevision = revision;
        // The recovery copy is written locally before any network call, so the previous workspace
        // survives a failed or partial restore.
        store.put("recovery-"+restoredUser, previousState);
        ProgressDialog wait = ProgressDialog.show(this,"Restoring workspace","Keeping a safety copy and checking your account…",true,false);
        worker.execute(()->{ try {
            JSONObject server = api.call("/api/workspace", "GET", null);
            String remoteRevision = server.isNull("revision") ? "" : server.optString("revision");
            // A differing server revision means another device saved since the last sync. It is
            // raised as a 409 so the catch block below switches to conflict mode instead of
            // overwriting those changes.
            if (!remoteRevision.equals(previousRevision)) throw new Api.Failure(409, "Another device has newer changes. Refresh before restoring.");
            // A server-side backup is requested only when the server already holds a state,
            // because an empty account has nothing to back up.
            if (server.optJSONObject("state") != null && !api.call("/api/backup","POST",new JSONObject()).optBoolean("ok")) throw new Exception("Could not create a safety backup.");
            // An empty revision is sent as JSON null, which marks this as the first write of the
            // workspace. Otherwise the write is based on the revision just checked.
            JSONObject pushed = api.call("/api/workspace", "PUT", new JSONObject().put("state", restored).put("revision", remoteRevision.isEmpty() ? JSONObject.NULL : remoteRevision));
            runOnUiThread(()->action(()->{ wait.dismiss();
                // If the user changed or signed out during the request, the result is dropped and
                // the other account's state is not touched.
                if (this.user==null || !restoredUser.equals(this.user.optString("id"))) return;
                state = restored; revision = pushed.getString("revision"); dirty=false; syncText="Saved"; cache(); render(); message("Restored. Your previous workspace is saved in Account."); })); }
        catch (Exception e) { runOnUiThread(()->{ wait.dismiss(); if (e instanceof Api.Failure && ((Api.Failure)e).status == 409) { conflict=true; syncText="Needs attention"; } render(); message("Restore failed: "+e.getMessage()+" Your device workspace was kept."); }); } }); }
    private void resolveConflict(boolean useServer) throws Exception {
        if (syncing) throw new Exception("Wait for the current save.");
        String device = state.toString();
        store.put("recovery-"+user.optString("id"), device);
        // The fetched revision becomes the base either way, so the following sync writes on top of
        // what the server now holds.
        network("/api/workspace","GET",null,data->{ revision = data.isNull("revision")?"":data.optString("revision");
            // Server data is taken only when the server actually has a state. Otherwise the device
            // copy wins and is marked dirty so it gets pushed.
            if (useServer&&data.optJSONObject("state")!=null){ state=data.getJSONObject("state"); dirty=false; syncText="Saved"; } else dirty=true;
            conflict=false; cache(); render(); if(dirty) sync(false); message("Previous device version saved as a recovery copy."); });
    }
    interface Toggle { void change(boolean value) throws Exception; }
    interface TimeChoice { void choose(String value) throws Exception; }

    private JSONObject revisionFileTarget(String id, boolean manual) throws Exception {
        if (manual) { for (JSONObject item : RevisionPlans.items(state)) if (item.optString("id").equals(id)) return item; return null; }
        return StudyData.topic(state,id);
    }
    private void revisionAttachments(JSONObject target) throws Exception {
        LinearLayout p=column(); note(p,"Photos up to 5 MB · PDFs up to 50 MB each");
        LinearLayout row=row();
        for(String kind:new String[]{"Photo","PDF"}){ Button add=button("+ "+kind,false,()->chooseRevisionFile(target,kind.equals("PDF"))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.rightMargin=dp(6); row.addView(add,lp); }
        p.addView(row); LinearLayout files=column(); p.addView(files); drawRevisionFiles(files,target);
        sheet("Revision files",p,"Done",()->{});
    }
    private void drawRevisionFiles(LinearLayout p, JSONObject target) throws Exception { p.removeAllViews();
        if(StudyData.items(target,"attachments").isEmpty()) note(p,"Keep diagrams, handwritten photos and PDFs with this revision.");
        // The size is shown in MiB. For example, 5,242,880 bytes shows as "5.0 MB". Removal
        // deletes only the first entry with a matching id, and only from this revision's list.
        for(JSONObject att:StudyData.items(target,"attachments")){ LinearLayout r=row(); entry(r,att.optString("type").equals("application/pdf")?"note":"study",PURPLE,att.optString("name"),String.format(Locale.US,"%.1f MB",att.optLong("size")/1024.0/1024.0),()->openRevisionFile(att)); r.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); r.setGravity(Gravity.CENTER_VERTICAL); r.addView(iconButton("close","Remove reference to "+att.optString("name"),()->new AlertDialog.Builder(this).setTitle("Remove this attachment?").setMessage("Remove its link from this revision?").setNegativeButton("Keep",null).setPositiveButton("Remove",(d,i)->action(()->{ JSONArray a=StudyData.array(target,"attachments"); for(int j=0;j<a.length();j++) if(a.getJSONObject(j).optString("id").equals(att.optString("id"))){a.remove(j);break;} changed(); drawRevisionFiles(p,target); })).show())); p.addView(r); divider(p); } }
    /**
     * The target is remembered by id and kind, because the picker result arrives later in
     * onActivityResult. Request code 201 means a photo and 202 means a PDF.
     */
    private void chooseRevisionFile(JSONObject target, boolean pdf) throws Exception { if(StudyData.items(target,"attachments").size()>=100) throw new Exception("Keep up to 100 files per revision."); pendingFileTarget=target.optString("id"); pendingFileManual=target.optBoolean("manualRevision"); Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(pdf?"application/pdf":"image/*"); if(!pdf) in.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg","image/webp"}); startActivityForResult(in,pdf?202:201); }
    private void receiveRevisionFile(Uri uri,boolean pdf){
        // The pending target and owner are captured now, so a later pick or sign-out cannot
        // redirect this upload.
        String targetId=pendingFileTarget, ownerId=user==null?"":user.optString("id"); boolean manual=pendingFileManual;
        Api fileApi=new Api(); fileApi.session=api.session;
        if(targetId.isEmpty()||ownerId.isEmpty()){ message("Open the revision and choose a file again."); return; }
        ProgressDialog pd=ProgressDialog.show(this,"Saving revision file","Uploading to your private account…",true,false);
        worker.execute(()->{ File temp=null; try{
            String name="Attachment"; long declared=-1;
            try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){
                // The declared size stays -1 when the provider reports none. In that case the
                // early size check below is skipped.
                if(c!=null&&c.moveToFirst()){int n=c.getColumnIndex(OpenableColumns.DISPLAY_NAME),s=c.getColumnIndex(OpenableColumns.SIZE);if(n>=0)name=c.getString(n);if(s>=0&&!c.isNull(s))declared=c.getLong(s);} }
            // An unknown or generic type is guessed from the file extension. An unrecognised
            // extension yields "", which fails the kind check below.
            String type=getContentResolver().getType(uri); if(type==null||type.equals("application/octet-stream")){ String lower=name.toLowerCase(Locale.ROOT); type=lower.endsWith(".pdf")?"application/pdf":lower.endsWith(".png")?"image/png":lower.endsWith(".webp")?"image/webp":lower.endsWith(".jpg")||lower.endsWith(".jpeg")?"image/jpeg":""; }
            if((pdf&&!type.equals("application/pdf"))||(!pdf&&!type.startsWith("image/"))) throw new Exception(pdf?"Choose a PDF.":"Choose a photo.");
            if(declared>=0) AttachmentPolicy.size(type,declared); temp=File.createTempFile("revision-upload-",".tmp",getCacheDir());
            try(InputStream in=getContentResolver().openInputStream(uri)){ if(in==null) throw new Exception("Could not open that file."); AttachmentPolicy.copy(in,temp,type); }
            JSONObject attachment=fileApi.upload(temp,name,type);
            runOnUiThread(()->action(()->{ pd.dismiss(); if(user==null||!ownerId.equals(user.optString("id")))return;
                // The target is looked up again by id, because it may have been deleted or
                // replaced while the upload ran.
                JSONObject target=revisionFileTarget(targetId,manual); if(target==null) throw new Exception("This revision was removed while the file uploaded.");
                // The 100-file limit is checked again, since files may have been added while this
                // one was uploading.
                if(StudyData.items(target,"attachments").size()>=100) throw new Exception("This revision already has 100 files.");
                // The loop runs over a copy, so it is unaffected if dismissing a sheet changes
                // editSheets.
                StudyData.array(target,"attachments").put(attachment); changed(); for(Dialog d:new ArrayList<>(editSheets))d.dismiss(); revisionAttachments(target);})); }
        catch(Exception e){ runOnUiThread(()->{pd.dismiss(); message("Could not save file: "+e.getMessage());}); } finally{ if(temp!=null)temp.delete(); } }); }
    private void openRevisionFile(JSONObject attachment){
        Api downloadApi=new Api(); downloadApi.session=api.session; String ownerId=user==null?"":user.optString("id");
        ProgressDialog pd=ProgressDialog.show(this,"Opening attachment","Preparing your file…",true,false);
        worker.execute(()->{ try{
            // The id becomes a local file name, so only 1 to 80 letters, digits and hyphens are
            // accepted. Slashes and dots cannot reach the path.
            if(!attachment.optString("id").matches("[a-zA-Z0-9-]{1,80}")) throw new Exception("Invalid attachment reference.");
            // Each owner gets a separate cache folder, so one account never opens another's
            // downloaded files.
            File dir=new File(getCacheDir(),"revision-files/"+AnnotationData.key(ownerId,"cache"));
            if(!dir.isDirectory()&&!dir.mkdirs()) throw new Exception("Could not prepare the file.");
            // Any type other than PDF, PNG or WebP is saved with a .jpg extension.
            String extension=attachment.optString("type").equals("application/pdf")?".pdf":attachment.optString("type").equals("image/png")?".png":attachment.optString("type").equals("image/webp")?".webp":".jpg";
            File local=new File(dir,attachment.getString("id")+extension);
            // Reuse a cached copy when its size matches the attachment's.
            if(!local.isFile()||local.length()!=attachment.optLong("size")) downloadApi.download(attachment,local); AttachmentPolicy.verify(local,attachment.optString("type"));
            runOnUiThread(()->{ pd.dismiss(); if(user==null||!ownerId.equals(user.optString("id")))return;
            startActivityForResult(new Intent(this,RevisionViewerActivity.class).putExtra("path",local.getPath()).putExtra("owner",ownerId).putExtra("id",attachment.optString("id")).putExtra("name",attachment.optString("name")).putExtra("type",attachment.optString("type")).putExtra("annotations",AnnotationData.clean(attachment.optJSONArray("annotations")).toString()).putExtra("annotationsUpdated",attachment.optLong("annotationsUpdated")),204);});}
        catch(Exception e){ runOnUiThread(()->{pd.dismiss(); message("Could not open file: "+e.getMessage());}); } }); }

    /**
     * The recovery flag is kept in a field because the chosen file only arrives in
     * onActivityResult under request code 101.
     */
    private void exportFile(boolean recovery) { exportRecovery=recovery; Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"medstudy-"+(recovery?"recovery-":"backup-")+StudyData.today()+".json"); startActivityForResult(i, 101); }
    /**
     * Codes 204 and 205 return extras rather than a Uri, so they are handled before the getData
     * check.
     */
    @Override protected void onActivityResult(int code,int result,Intent d){ super.onActivityResult(code,result,d); if(result!=RESULT_OK||d==null) return; if(code==204){ action(()->applyFileAnnotations(d.getStringExtra("owner"),d.getStringExtra("id"))); return; }
        if(code==205){ action(()->{ if(user!=null&&user.optString("id").equals(d.getStringExtra("owner"))) for(JSONObject n:StudyData.items(state,"notes"))if(n.optString("id").equals(d.getStringExtra("id"))){ noteDialog(n,StudyData.topic(state,n.optString("topicId"))); break; } }); return; }
        if(d.getData()==null) return; Uri uri=d.getData();
        if(code==201||code==202) receiveRevisionFile(uri,code==202);
        else if(code==101) action(()-> { String text=exportRecovery?store.get("recovery-"+user.optString("id")):state.toString(); try(OutputStream out=getContentResolver().openOutputStream(uri)){ if(out==null) throw new Exception("Could not open that file."); out.write(text.getBytes(StandardCharsets.UTF_8)); } syncText="Exported"; if(statusLabel!=null)statusLabel.setText("Exported"); });
        else if(code==102) worker.execute(()->{ try(InputStream in=getContentResolver().openInputStream(uri); ByteArrayOutputStream out=new ByteArrayOutputStream()){
            // The 4 MB cap is 4,194,304 bytes, and it is checked before each chunk is appended.
            // For example, 4,190,000 bytes already read plus an 8,192-byte chunk gives 4,198,192,
            // which is rejected.
            if(in==null) throw new Exception("Could not open that file."); byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1){ if(out.size()+r>4_194_304) throw new Exception("Backup is larger than 4 MB."); out.write(b,0,r);} JSONObject restored=new JSONObject(out.toString("UTF-8")); runOnUiThread(()->action(()->confirmRestore(restored))); } catch(Exception e){ runOnUiThread(()->message("Could not import: "+e.getMessage())); } }); }
}
