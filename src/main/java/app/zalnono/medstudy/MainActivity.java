/*
 * Runs the whole study app in one activity by rebuilding its view tree in code: render() clears
 * the content and calls one screen builder chosen by the `page` string, and each builder appends
 * cards to `body` from the JSON workspace held in `state`. Any edit goes through changed(), which
 * marks the state dirty, caches it in SecureStore under the user id, re-renders and schedules
 * sync(). sync() and load() talk to the server on the single `worker` thread, compare the server
 * `revision` with the local one, and set `conflict` when they differ. Sign-in uses either Google
 * Credential Manager with a server nonce or a browser flow that is resumed from a stored verifier.
 * While the inline note editor is open, render() leaves the screen untouched, and a periodic
 * runnable keeps writing the note into a device draft.
 */
package app.zalnono.medstudy;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen builders add views to `body`, and render() replaces `body` and `root` with new views on
 * each call, so a view kept from an earlier render is detached after the next one. Callbacks that
 * outlive a render should therefore reach state through fields rather than through old views.
 */
public class MainActivity extends ComponentActivity {
    /**
     * One thread runs every API call, upload, download and import read, in the order they are
     * submitted, so a sync PUT and a later load GET from this activity cannot overlap; results
     * come back through runOnUiThread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for every timer in this class (sync debounce, periodic sync,
     * current-block refresh, note draft saver, sign-in retry); onDestroy removes all its callbacks
     * at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `api.session` holds the account session token; an empty string means signed out, which
     * render(), load() and sync() all test before doing anything.
     */
    private final Api api = new Api();
    private SecureStore store;
    private AppUpdates updates;
    /**
     * `user` is the object returned by /api/me and `state` is the whole workspace document; both
     * are null when nobody is signed in, and `state` also stays null until a cache or the server
     * supplies it.
     */
    private JSONObject user, state;
    /**
     * Server revision that the local `state` was last based on; sync() sends it with each PUT and
     * an empty string is sent as JSON null, meaning the account had no workspace yet.
     */
    private String revision = "";
    /**
     * Current screen name, planner subject and topic group; `unit` is empty until planner() picks
     * the first group of the subject.
     */
    private String page = "Today", subject = "Anatomy", unit = "";
    private String query = "";
    /**
     * Short sync status shown in the header; changed(), sync(), load() and the backup and export
     * paths overwrite it.
     */
    private String syncText = "Connecting…";
    /**
     * Set while either sign-in flow is running, so a second tap or the retry timer cannot start
     * another exchange at the same time.
     */
    private boolean authBusy = false;
    /**
     * Retry used while a browser sign-in is pending; resumeAuth() posts it after 5 s when no
     * session is ready yet and after 10 s when the call fails, and onPause removes it.
     */
    private final Runnable authRetry = () -> resumeAuth(false);
    /**
     * `currentCard` is the Today page's current-block card, redrawn in place by the 15-second
     * refresh without a full render.
     */
    private LinearLayout body, root, currentCard;
    private ScrollView scroll;
    private TextView statusLabel;
    /**
     * `dirty` means local edits the server has not accepted; `syncing` means a PUT is in flight;
     * `conflict` blocks all sync until the user picks a version; `ready` means `state` may be
     * uploaded; `loading` covers load() and the native sign-in.
     */
    private boolean dirty = false, syncing = false, conflict = false, ready = false, loading = false;
    private ConnectivityManager.NetworkCallback connectivity;
    /**
     * Cancellation for the Credential Manager request; onDestroy cancels it so a pending account
     * chooser does not call back into a destroyed activity.
     */
    private CancellationSignal nativeCancellation;
    /**
     * Back stack of page names; go() clears it on the five bottom-bar pages and pushes the current
     * page when moving to any other page.
     */
    private final Deque<String> navigation = new ArrayDeque<>();
    private boolean navigationMotion;
    /**
     * Open bottom sheets; while any is open, load() does not replace `state`, manual sync waits,
     * and the update prompt is held back, and the last one to close posts a sync if edits are
     * pending.
     */
    private final List<Dialog> editSheets = new ArrayList<>();
    /**
     * Vertical scroll offset to restore after the next render; changed() records it so a save does
     * not jump the page back to the top, and navigation resets it to 0.
     */
    private int scrollPosition = 0;
    private String historyFilter = "All";
    private String historyCategory = "All";
    private String historyQuery = "";
    private String todaySection = "Plan";
    /**
     * History days the user expanded by hand, so they stay open after filters redraw the list.
     */
    private final Set<String> historyOpenDays = new HashSet<>();
    private String plannerFilter = "All";
    private String reviewFilter = "Due", examFilter = "Upcoming", sessionFilter = "Upcoming";
    private String noteKind = "All notes";
    private String bookSubject = "All subjects";
    private String noteSubject = "All subjects", reviewSubject = "All subjects", practicalSubject = "All subjects";
    private String noteQuery = "";
    private String selectedBook = "";
    private String selectedExam = "";
    /**
     * Set once the Today inline planner is edited; while it is true on Today, load() keeps the
     * local state and manual sync waits, so a server reply cannot overwrite an edit in progress.
     */
    private boolean inlineTouched = false;
    /**
     * Calendar selection as an ISO date string and the month shown in the Sessions grid;
     * moveCalendarMonth() keeps the day inside the shown month.
     */
    private String calendarDay = StudyData.today();
    private YearMonth calendarMonth = YearMonth.from(LocalDate.parse(StudyData.today()));
    /**
     * Debounced upload: changed() removes and re-posts it 700 ms later, so a burst of edits
     * produces one sync.
     */
    private final Runnable delayedSync = () -> sync(false);
    /**
     * Background poll: onResume posts it after 1 s and it then repeats every 30 s until onPause
     * removes it; sync(true) uploads pending edits, or reloads from the server when nothing is
     * dirty.
     */
    private final Runnable periodicSync = new Runnable() {
        public void run() {
            sync(true);
            // Re-posted after every run, whether or not sync did anything, so the poll keeps going
            // for as long as the activity is resumed.
            handler.postDelayed(this, 30_000);
        }
    };
    /**
     * True between onResume and onPause; the refresh and draft runnables and the sign-in retry
     * check it before doing work or rescheduling.
     */
    private boolean foreground = false;

    /**
     * Set while the user is sent to grant notification permission; onResume and
     * onRequestPermissionsResult finish enabling reminders once TaskReminders.allowed() becomes
     * true.
     */
    private boolean enablingTaskReminders = false;
    // Keeps the current study block on the Today page up to date while it is visible.
    private final Runnable currentRefresh = new Runnable() {
        public void run() {
            // Works only on a visible Today page that has drawn its current-block card, and
            // recomputes daily work first so a block that started or ended since the last tick is
            // picked up.
            if (foreground && state != null && page.equals("Today") && currentCard != null) {
                action(() -> {
                    prepareDailyWork();
                    drawCurrentBlock();
                });
            }
            // Reschedules unconditionally; onPause removes it, so the 15-second loop runs only
            // while the activity is resumed.
            handler.postDelayed(this, 15_000);
        }
    };
    /**
     * Full-screen container used by expandNote(); it holds the editor and a Done/Save bar while
     * every other child of `root` is hidden.
     */
    private LinearLayout expandedNoteHost;
    private EditText inlineDiaryDate;
    private Spinner inlineDiaryTemplate;
    /**
     * Working copy of the note being edited; the inline form fields and editor content are written
     * into it by captureInlineNoteDraft() and then stored under noteDraftStorageKey().
     */
    private JSONObject inlineNoteDraft;
    private RichNoteEditor inlineNoteEditor;
    private Spinner inlineNoteKind;
    private Spinner inlineNoteSubject;
    private EditText inlineNoteTitle;
    private EditText inlineNoteUrl;
    /**
     * Position the editor had in `body` before expandNote() moved it, so collapseNote() can put it
     * back in the same place.
     */
    private int noteEditorIndex;
    private boolean noteExpanded;
    /**
     * "new" for a new academic note, "new-diary" for a new diary entry, otherwise the id of the
     * existing note; with the owner id it forms the draft storage key.
     */
    private String inlineNoteKey = "";
    /**
     * User id the draft belongs to; render(), notes() and saveInlineNote() compare it with the
     * signed-in user so one account never sees another's draft.
     */
    private String inlineNoteOwner = "";
    /**
     * Set while a draft capture or save is waiting on the editor's asynchronous content callback,
     * so a second back, navigation or Save tap is ignored until it finishes.
     */
    private boolean leavingNote = false;
    /**
     * Last JSON text written for the draft; writeInlineNoteDraft() skips the store write when the
     * new snapshot is identical.
     */
    private String lastInlineDraftSnapshot = "";
    // Periodically saves the open inline note draft while the activity is in the foreground.
    private final Runnable noteDraftSaver = new Runnable() {
        public void run() {
            // Captures only while a draft and editor both exist; the empty callback means nothing
            // else happens after the write.
            if (foreground && inlineNoteEditor != null && inlineNoteDraft != null) {
                captureInlineNoteDraft(() -> {});
            }
            // Keeps the 2-second loop alive only while a draft is open, so it stops by itself
            // after the note is saved, discarded or left.
            if (foreground && inlineNoteDraft != null) {
                handler.postDelayed(this, 2_000);
            }
        }
    };
    /**
     * Id and kind of the revision that an image or PDF picker result should attach to; saved in
     * onSaveInstanceState so the result can still find its target if the activity is recreated
     * while the picker is open.
     */
    private String pendingFileTarget = "";
    private boolean pendingFileManual = false;
    /**
     * Chooses between exporting the live workspace and the stored recovery copy when the
     * create-document result (request 101) arrives.
     */
    private boolean exportRecovery = false;
    /**
     * Base palette; most helpers pass these through UiAppearance.foreground or background before
     * drawing, so the appearance settings can adjust them.
     */
    static final int PURPLE = Color.rgb(121, 80, 245),
            INK = Color.rgb(41, 38, 61), MUTED = Color.rgb(111, 103, 130),
            BG = Color.rgb(247, 248, 253), TEAL = Color.rgb(12, 145, 124);

    /**
     * Every touch first lets InlinePlanner end any edit in progress if the touch falls outside it,
     * then normal dispatch continues, so the event still reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InlinePlanner.finishEditingOutside(getWindow().getDecorView(), event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Startup order matters: the store opens before the session is read, the cached user and
     * workspace load before the first render so it shows cached data, instance state is restored,
     * then network and back handling are registered, and finally launch intents are handled.
     */
    public void onCreate(Bundle saved) {
        UiAppearance.theme(this);
        super.onCreate(saved);
        store = new SecureStore(this);
        // The lambda reports whether the app is idle enough for update prompts: resumed, not
        // signing in, with no open sheet and no inline note editor.
        updates = new AppUpdates(this, () -> foreground && !authBusy
                && editSheets.isEmpty() && inlineNoteEditor == null);
        // Reads the saved session and cached user; a user found here also loads that user's cached
        // workspace, so the app can open offline.
        try {
            api.session = store.get("session");
            String cached = store.get("user");
            if (!cached.isEmpty()) {
                user = new JSONObject(cached);
                loadCache();
            }
        } catch (Exception e) {
            message("Saved data could not be read. "
                    + "Sign in again; your synced account data remains on the server.");
        }
        // Restores the screen, filters and navigation after recreation; each default matches its
        // field initializer so a missing key behaves like a fresh start.
        if (saved != null) {
            pendingFileTarget = saved.getString("pendingFileTarget", "");
            pendingFileManual = saved.getBoolean("pendingFileManual", false);
            page = saved.getString("page", "Today");
            subject = saved.getString("subject", "Anatomy");
            unit = saved.getString("unit", "");
            selectedBook = saved.getString("book", "");
            selectedExam = saved.getString("exam", "");
            query = saved.getString("query", "");
            plannerFilter = saved.getString("plannerFilter", "All");
            reviewFilter = saved.getString("reviewFilter", "Due");
            examFilter = saved.getString("examFilter", "Upcoming");
            sessionFilter = saved.getString("sessionFilter", "Upcoming");
            todaySection = saved.getString("todaySection", "Plan");
            historyFilter = saved.getString("historyFilter", "All");
            historyCategory = saved.getString("historyCategory", "All");
            historyQuery = saved.getString("historyQuery", "");
            calendarDay = saved.getString("calendarDay", StudyData.today());
            // If no month was saved, the month containing the restored calendar day is used, so
            // the grid opens on the selected date.
            calendarMonth = YearMonth.parse(saved.getString("calendarMonth",
                    YearMonth.from(LocalDate.parse(calendarDay)).toString()));
            ArrayList<String> savedNavigation = saved.getStringArrayList("navigation");
            if (savedNavigation != null) navigation.addAll(savedNavigation);
        }

        // When any default network becomes available, a sync attempt is posted to the main
        // handler, because this callback does not run on the main thread and the sync state is
        // only touched there.
        connectivity = new ConnectivityManager.NetworkCallback() {
            public void onAvailable(Network network) {
                handler.post(() -> sync(true));
            }
        };
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .registerDefaultNetworkCallback(connectivity);
        // Routes the system back gesture to navigateBack(), which handles note collapse, the back
        // stack and leaving the app.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    public void handleOnBackPressed() {
                        navigateBack();
                    }
                });
        // Renders first so something is on screen, then handles a widget or reminder deep link;
        // both need `user`, which the cache read above supplies.
        render();
        if (!openWidget(getIntent())) openTaskReminder(getIntent());
        // An OAuth return link starts resumeAuth() instead of load(); otherwise load() refreshes
        // user and workspace from the server.
        if (!acceptAuth(getIntent())) load();
    }

    /**
     * setIntent() makes later getIntent() calls see the new intent; each handler is tried in turn
     * and the first one that accepts stops the chain. Unlike onCreate, no reload is started here.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!openWidget(intent) && !openTaskReminder(intent)) acceptAuth(intent);
    }

    /**
     * Writes the same keys onCreate reads back; the navigation stack is copied to an ArrayList
     * because a Bundle stores string lists, not deques.
     */
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pendingFileTarget", pendingFileTarget);
        out.putBoolean("pendingFileManual", pendingFileManual);
        out.putString("page", page);
        out.putString("subject", subject);
        out.putString("unit", unit);
        out.putString("book", selectedBook);
        out.putString("exam", selectedExam);
        out.putString("query", query);
        out.putString("plannerFilter", plannerFilter);
        out.putString("reviewFilter", reviewFilter);
        out.putString("examFilter", examFilter);
        out.putString("sessionFilter", sessionFilter);
        out.putString("todaySection", todaySection);
        out.putString("historyFilter", historyFilter);
        out.putString("historyCategory", historyCategory);
        out.putString("historyQuery", historyQuery);
        out.putString("calendarDay", calendarDay);
        out.putString("calendarMonth", calendarMonth.toString());
        out.putStringArrayList("navigation", new ArrayList<>(navigation));
    }

    /**
     * Resuming turns on the foreground flag first, because the runnables posted below check it.
     */
    protected void onResume() {
        super.onResume();
        foreground = true;
        // Restarts the draft saver that onPause removed, giving the open note a fresh 2-second
        // delay.
        if (inlineNoteEditor != null) {
            handler.removeCallbacks(noteDraftSaver);
            handler.postDelayed(noteDraftSaver, 2_000);
        }
        // The date may have changed while the app was paused, so daily work is rebuilt; only Today
        // and History show date-dependent lists, so only they re-render.
        if (state != null && user != null) action(() -> {
            prepareDailyWork();
            if (page.equals("Today") || page.equals("History")) render();
        });
        // Quietly continues a browser sign-in that the user may have finished while away; with
        // interactive=false no hint message is shown.
        resumeAuth(false);
        handler.postDelayed(periodicSync, 1_000);
        handler.post(currentRefresh);
        updates.resume();
        // Reminders and home-screen widgets are refreshed on each resume so they match the cached
        // workspace.
        TaskReminders.refresh(this);
        StudyWidget.updateAll(this);
        // Completes a pending reminder enable if the user granted permission in the settings
        // screen opened earlier.
        if (enablingTaskReminders && TaskReminders.allowed(this)) enableTaskReminders();
    }

    /**
     * The note draft is captured before `foreground` is cleared so the last typing is saved; then
     * every repeating runnable is removed so nothing runs while paused.
     */
    protected void onPause() {
        if (inlineNoteEditor != null) captureInlineNoteDraft(() -> {});
        handler.removeCallbacks(noteDraftSaver);
        foreground = false;
        handler.removeCallbacks(authRetry);
        handler.removeCallbacks(periodicSync);
        handler.removeCallbacks(currentRefresh);
        super.onPause();
    }

    /**
     * Tears down in dependency order: update checks, the inline editor, any pending sign-in, open
     * sheets, queued callbacks, the network callback and finally the worker, which stops accepting
     * new work.
     */
    protected void onDestroy() {
        if (updates != null) updates.close();
        clearInlineNoteEditor();
        if (nativeCancellation != null) nativeCancellation.cancel();
        // Iterates over a copy because each dismiss listener removes its dialog from `editSheets`.
        for (Dialog sheet : new ArrayList<>(editSheets)) sheet.dismiss();
        handler.removeCallbacksAndMessages(null);
        if (connectivity != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(connectivity);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Request code 203 belongs to the update notifications request; reminder enabling is checked
     * after any permission result because both depend on the same notification permission.
     */
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 203 && updates != null) updates.permissionResult();
        if (enablingTaskReminders && TaskReminders.allowed(this)) enableTaskReminders();
        TaskReminders.refresh(this);
    }

    /**
     * Like Runnable but allowed to throw, so validation can throw an Exception whose message
     * action() turns into a toast.
     */
    interface Work { void run() throws Exception; }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Single error boundary for UI work: any exception becomes a long toast with its message, or
     * generic text when the message is null, and execution simply stops there.
     */
    private void action(Work work) {
        try {
            work.run();
        } catch (Exception e) {
            message(e.getMessage() == null ? "Could not complete that action." : e.getMessage());
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; at density 2.75, dp(16) gives
     * 44.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Rounded filled shape; the colour goes through UiAppearance.background and the radius is in
     * dp.
     */
    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(UiAppearance.background(this, color));
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * Same as surface() plus a 1 dp light grey stroke, used for unselected controls and cards off
     * the Today page.
     */
    private GradientDrawable outlined(int color, int radius) {
        GradientDrawable shape = surface(color, radius);
        shape.setStroke(dp(1), UiAppearance.background(this, Color.rgb(231, 232, 240)));
        return shape;
    }

    /**
     * The white rounded mask limits the ripple to the control's rounded bounds; the ripple colour
     * is the purple at low alpha.
     */
    private RippleDrawable touch(GradientDrawable content) {
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 121, 80, 245)),
                content, surface(Color.WHITE, 14));
    }

    /**
     * Standard text factory: size in sp, colour mapped through UiAppearance, kerning on, and a
     * medium weight for bold instead of a synthetic bold style.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(UiAppearance.foreground(this, color));
        view.setPadding(0, dp(3), 0, dp(3));
        view.setFontFeatureSettings("kern");
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        return view;
    }

    private void note(LinearLayout parent, String value) {
        parent.addView(text(value, 14, MUTED, false));
    }

    private void title(LinearLayout parent, String value) {
        parent.addView(text(value, 24, INK, true));
    }

    /**
     * Full-width button at least 48 dp tall; primary buttons are filled purple and the rest are
     * outlined, and a click runs the task through action() so thrown errors become toasts.
     */
    private Button button(String label, boolean primary, Work task) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? Color.WHITE : PURPLE);
        button.setBackground(touch(primary ? surface(PURPLE, 14) : outlined(Color.WHITE, 14)));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setStateListAnimator(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(8), 0, dp(4));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action(task));
        return button;
    }

    /**
     * Adds itself to `body` before returning, so callers only fill it; the Today page gets the
     * gradient study surface and other pages a plain outlined card.
     */
    private LinearLayout card(String heading) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(page.equals("Today")
                ? studySurface(Color.WHITE, 0xFFF3F0FC, 0xFFE5E2F0, 20)
                : outlined(Color.WHITE, 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(6), 0, dp(10));
        card.setLayoutParams(params);
        // An empty heading adds no title, which most callers use for untitled panels.
        if (!heading.isEmpty()) card.addView(text(heading, 17, INK, true));
        body.addView(card);
        return card;
    }

    private void divider(LinearLayout card) {
        View rule = new View(this);
        rule.setBackgroundColor(Color.rgb(237, 237, 244));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.setMargins(0, dp(4), 0, dp(4));
        card.addView(rule, params);
    }

    private StudyIcon icon(String name, int color) {
        return new StudyIcon(this, name, color);
    }

    /**
     * A 48 dp touch target with a 22 dp centred icon; the label becomes the content description
     * since there is no visible text.
     */
    private View iconButton(String name, String label, Work task) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(label);
        button.setFocusable(true);
        button.setBackground(touch(surface(Color.TRANSPARENT, 12)));
        button.addView(icon(name, PURPLE), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        button.setOnClickListener(view -> action(task));
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        return button;
    }

    /**
     * The background is the badge colour at alpha 18, so each badge gets a faint tint of its own
     * text colour.
     */
    private TextView badge(String label, int color) {
        TextView view = text(label, 11, color, true);
        view.setPadding(dp(9), dp(5), dp(9), dp(5));
        view.setBackground(surface(Color.argb(18, Color.red(color), Color.green(color),
                Color.blue(color)), 8));
        return view;
    }

    /**
     * The bar's maximum is 100, so callers pass a percentage; with integer division, 3 of 8
     * chapters gives 37.
     */
    private void progress(LinearLayout parent, int percent, int color) {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(percent);
        bar.setProgressTintList(ColorStateList.valueOf(color));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(233, 233, 243)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(6));
        params.setMargins(0, dp(9), 0, dp(7));
        parent.addView(bar, params);
    }

    /**
     * Physiology maps to teal and Biochemistry to orange; any other name, Anatomy and custom
     * subjects included, falls back to purple.
     */
    private int subjectColor(String subjectName) {
        if (subjectName.equals("Physiology")) return TEAL;
        if (subjectName.equals("Biochemistry")) return Color.rgb(220, 133, 46);
        return PURPLE;
    }

    /**
     * Adds an "s" unless the count is exactly 1, so 0 gives "0 blocks", 1 gives "1 block" and 2
     * gives "2 blocks".
     */
    private String quantity(long value, String singular) {
        return value + " " + singular + (value == 1 ? "" : "s");
    }

    /**
     * Today's date shows as "Today" and other dates in a short weekday/day/month form in the
     * device locale; text that does not parse, including an empty string, is returned unchanged.
     */
    private String displayDate(String isoDate) {
        try {
            LocalDate date = LocalDate.parse(isoDate);
            if (date.equals(LocalDate.parse(StudyData.today()))) return "Today";
            return date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault()));
        } catch (Exception ignored) {
            return isoDate;
        }
    }

    /**
     * Page title row; the action button appears only when a task is given, and a gap is always
     * added underneath.
     */
    private void heading(String value, String detail, String actionName, Work actionTask) {
        LinearLayout row = row();
        LinearLayout labels = column();
        labels.addView(text(value, 26, INK, true));
        if (!detail.isEmpty()) note(labels, detail);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (actionTask != null) row.addView(button(actionName, true, actionTask),
                new LinearLayout.LayoutParams(-2, dp(48)));
        body.addView(row);
        gap(body);
    }

    /**
     * Section label with an optional purple text action on the right whose touch height is 48 dp.
     */
    private void section(LinearLayout parent, String value, String actionName, Work actionTask) {
        LinearLayout row = row();
        row.setPadding(0, dp(14), 0, dp(5));
        TextView label = text(value, 17, INK, true);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        if (actionTask != null) {
            TextView link = text(actionName, 13, PURPLE, true);
            link.setMinHeight(dp(48));
            link.setGravity(Gravity.CENTER);
            link.setPadding(dp(12), 0, 0, 0);
            link.setOnClickListener(view -> action(actionTask));
            row.addView(link);
        }
        parent.addView(row);
    }

    /**
     * Centred empty state with icon, headline and supporting text; callers use it when a filter or
     * list produces no rows.
     */
    private void empty(LinearLayout parent, String title, String detail, String iconName) {
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), dp(30), dp(24), dp(30));
        StudyIcon mark = icon(iconName, PURPLE);
        content.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView headline = text(title, 17, INK, true);
        headline.setGravity(Gravity.CENTER);
        content.addView(headline);
        TextView supporting = text(detail, 14, MUTED, false);
        supporting.setGravity(Gravity.CENTER);
        content.addView(supporting);
        parent.addView(content);
    }

    /**
     * Returns the labels column rather than the row so callers can append progress bars or extra
     * lines under the title; the arrow, ripple and click handler are added only when a task is
     * given.
     */
    private LinearLayout entry(LinearLayout parent, String iconName, int color, String title,
            String value, Work task) {
        LinearLayout row = row();
        row.setPadding(dp(4), dp(9), dp(2), dp(9));
        row.setMinimumHeight(dp(68));
        FrameLayout mark = new FrameLayout(this);
        mark.setBackground(surface(Color.argb(20, Color.red(color), Color.green(color),
                Color.blue(color)), 13));
        mark.addView(icon(iconName, color), new FrameLayout.LayoutParams(dp(22), dp(22),
                Gravity.CENTER));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        markParams.setMargins(0, 0, dp(12), 0);
        row.addView(mark, markParams);
        LinearLayout labels = column();
        labels.addView(text(title, 16, INK, true));
        if (!value.isEmpty()) labels.addView(text(value, 12, MUTED, false));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (task != null) {
            row.addView(icon("arrow", MUTED), new LinearLayout.LayoutParams(dp(18), dp(18)));
            row.setBackground(touch(surface(Color.TRANSPARENT, 13)));
            row.setOnClickListener(view -> action(task));
            row.setContentDescription(title + ". " + value);
            row.setFocusable(true);
        }
        parent.addView(row);
        return labels;
    }

  /**
   * Horizontally scrolling single-choice chips; the chip whose text equals `selected` is filled,
   * and a tap passes that chip's text to `chosen`, which usually stores it and re-renders.
   */
  private void chips(LinearLayout parent, String[] values, String selected, Consumer<String> chosen) {
    HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
    LinearLayout row = row(); row.setPadding(0, dp(4), 0, dp(8));
    for (String value : values) {
      TextView chip = text(value, 13, value.equals(selected) ? Color.WHITE : MUTED, true);
      chip.setGravity(Gravity.CENTER); chip.setPadding(dp(15), dp(9), dp(15), dp(9));
      chip.setMinHeight(dp(48));
      chip.setBackground(touch(value.equals(selected) ? surface(PURPLE, 14) : outlined(Color.WHITE, 14)));
      chip.setSelected(value.equals(selected));
      chip.setContentDescription(value + (value.equals(selected) ? ", selected" : ""));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      layout.setMargins(0, 0, dp(8), 0); row.addView(chip, layout); chip.setOnClickListener(view -> chosen.accept(value));
    }
    scroll.addView(row); parent.addView(scroll);
  }

  /**
   * "All subjects" comes first so filters default to showing everything.
   */
  private String[] allSubjects() { return new String[]{"All subjects", "Anatomy", "Physiology", "Biochemistry"}; }

  /**
   * The initial text is set before the watcher is attached, so building the field does not fire
   * `changed`; every later keystroke passes the full text.
   */
  private EditText search(LinearLayout parent, String hint, String value, Consumer<String> changed) {
    LinearLayout box = row(); box.setPadding(dp(12), 0, dp(8), 0); box.setBackground(outlined(Color.WHITE, 14));
    box.addView(icon("search", MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
    EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(15); input.setTextColor(INK); input.setHintTextColor(MUTED);
    input.setHint(hint); input.setText(value); input.setBackgroundColor(Color.TRANSPARENT); input.setPadding(dp(10), dp(12), dp(10), dp(12));
    input.setInputType(InputType.TYPE_CLASS_TEXT); box.addView(input, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(box);
    input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ changed.accept(s.toString()); } public void afterTextChanged(Editable e){} });
    return input;
  }

  /**
   * The label is linked to the field through a generated id for accessibility; the focus listener
   * rebuilds the background so a focused field gets a 2 dp purple stroke.
   */
  private EditText field(LinearLayout parent, String label, String value) {
    TextView labelView = text(label, 13, MUTED, true);
    parent.addView(labelView);
    EditText input = new EditText(this); input.setId(View.generateViewId()); labelView.setLabelFor(input.getId()); input.setContentDescription(label);
    input.setText(value); input.setTextSize(16); input.setTextColor(INK); input.setSingleLine(true);
    input.setPadding(dp(14), dp(14), dp(14), dp(14));
    input.setBackground(outlined(BG, 12));
    input.setOnFocusChangeListener((view, focused) -> { GradientDrawable state = outlined(BG, 12); if (focused) state.setStroke(dp(2), PURPLE); input.setBackground(state); });
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.setMargins(0, dp(4), 0, dp(12));
    parent.addView(input, layout); return input;
  }

  /**
   * A `selected` value missing from `values` leaves index -1, which is clamped to 0, so the first
   * option is shown; the ▾ marker forwards its taps to the spinner.
   */
  private Spinner select(LinearLayout parent, String label, String[] values, String selected) {
    if (!label.isEmpty()) parent.addView(text(label, 13, MUTED, true));
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
    spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected))); spinner.setBackground(outlined(BG, 12)); spinner.setPadding(dp(10), 0, dp(32), 0);
    spinner.setContentDescription(label + ". Tap to choose");
    FrameLayout stack = new FrameLayout(this); stack.addView(spinner, new FrameLayout.LayoutParams(-1, -1));
    TextView marker = text("▾", 22, PURPLE, true); marker.setGravity(Gravity.CENTER); marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    stack.addView(marker, new FrameLayout.LayoutParams(dp(32), -1, Gravity.END));
    marker.setOnClickListener(view -> spinner.performClick());
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(52)); layout.setMargins(0, dp(4), 0, dp(10)); parent.addView(stack, layout);
    return spinner;
  }

  /**
   * String.valueOf turns a missing selection into the text "null" instead of throwing.
   */
  private String selected(Spinner spinner) { return String.valueOf(spinner.getSelectedItem()); }

  private void gap(LinearLayout parent) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(8))); }

  /**
   * Registers a dialog as an open sheet; on dismiss it removes it, destroys any rich note editor
   * tagged inside it, and, if edits are pending and no other sheet is open, posts the delayed sync
   * that sheets were holding back.
   */
  private void trackSheet(Dialog dialog) {
    editSheets.add(dialog);
    dialog.setOnDismissListener(ignored -> {
      editSheets.remove(dialog);
      View inline = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView().findViewWithTag("rich-note-editor");
      if (inline instanceof RichNoteEditor) ((RichNoteEditor) inline).destroy();
      if (!isDestroyed() && !isFinishing() && dirty && editSheets.isEmpty()) handler.post(delayedSync);
    });
  }

  /**
   * Bottom sheet with a scrolling body and Cancel/confirm buttons; `save` runs before dismiss
   * inside action(), so if it throws the toast appears and the sheet stays open with the user's
   * input.
   */
  private Dialog sheet(String title, LinearLayout content, String confirm, Work save) {
    Dialog dialog = new Dialog(this);
    trackSheet(dialog);
    LinearLayout panel = column();
    panel.setPadding(dp(20), dp(12), dp(20), dp(12));
    panel.setBackground(surface(Color.WHITE, 24));
    LinearLayout header = row();
    header.addView(text(title, 21, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
    header.addView(iconButton("close", "Close " + title, dialog::dismiss));
    panel.addView(header);
    divider(panel);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); content.setPadding(0, dp(8), 0, dp(16)); scroll.addView(content);
    panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    divider(panel);
    LinearLayout actions = row();
    Button cancel = button("Cancel", false, dialog::dismiss);
    // Dismiss only follows a normal return from save, which is how validation messages keep the
    // form open.
    Button done = button(confirm, true, () -> { save.run(); dialog.dismiss(); });
    LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(0, dp(50), 1); cancelLayout.setMargins(0, 0, dp(10), 0);
    actions.addView(cancel, cancelLayout);
    // Tag lets other code find the sheet's save button inside the panel.
    done.setTag("sheet-save");
    actions.addView(done, new LinearLayout.LayoutParams(0, dp(50), 1));
    panel.addView(actions);
    // Cursor hints and focusability are applied across the whole panel after all content is added.
    polishControls(panel);
    dialog.setContentView(panel);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setGravity(Gravity.BOTTOM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // Width is the screen width capped at 600 dp and height is 88% of the screen; on a
      // 1080-pixel-wide phone at density 3 the cap is 1800 px, so the sheet spans the full 1080.
      window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600)),
          (int) (getResources().getDisplayMetrics().heightPixels * 0.88));
    }
    dialog.show();
    // The same size is applied again once the dialog is showing, after its window has been set up.
    if (window != null) window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600)),
        (int) (getResources().getDisplayMetrics().heightPixels * 0.88));
    return dialog;
  }
  /**
   * Every caller named dialog() gets the same bottom sheet as sheet().
   */
  private Dialog dialog(String title, LinearLayout content, String confirm, Work save) { return sheet(title, content, confirm, save); }

  /**
   * Reads a profile field from the workspace, falling back when there is no state, no profile
   * object or no such key.
   */
  private String profile(String key, String fallback) {
    JSONObject profile = state == null ? null : state.optJSONObject("profile");
    if (profile == null) return fallback;
    return profile.optString(key, fallback);
  }

  /**
   * Walks the whole view tree: text fields get the text pointer, clickable views get the hand
   * pointer and become focusable, and UiAppearance adjusts each view.
   */
  private void polishControls(View view) {
    UiAppearance.view(view);
    if (view instanceof EditText) view.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_TEXT));
    else if (view.isClickable()) { view.setPointerIcon(PointerIcon.getSystemIcon(this, PointerIcon.TYPE_HAND)); view.setFocusable(true); }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) polishControls(group.getChildAt(i));
    }
  }

  /**
   * Plays a short fade-and-rise on the new body only when go() or navigateBack() changed the page
   * and system animations are on; the flag is cleared so later renders of the same page do not
   * animate.
   */
  private void animateNavigation() {
    if (navigationMotion && ValueAnimator.areAnimatorsEnabled()) {
      body.setAlpha(0.35f);
      body.setTranslationY(dp(6));
      body.animate().alpha(1).translationY(0).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }
    navigationMotion = false;
  }

  /**
   * Rebuilds the entire UI for the current page; returns early while finishing, and while an
   * inline note is open it only updates the sync label so the editor and its unsaved text are not
   * destroyed.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) return;
    // The inline-note guard applies only when the draft belongs to the signed-in user with a live
    // session; otherwise a normal render replaces the editor.
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null && inlineNoteEditor != null && user != null && inlineNoteOwner.equals(user.optString("id"))
        && !api.session.isEmpty()) {
      if (statusLabel != null) statusLabel.setText(syncText);
      return;
    }
    // Window styling is applied both before and after setContentView, since the new content can
    // change the window's decor.
    UiAppearance.window(this);
    root = column();
    root.setBackgroundColor(UiAppearance.background(this, BG));
    setContentView(root);
    UiAppearance.window(this);
    // Pads the root by the system insets so the header and bottom bar are not covered by status or
    // navigation bars.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    root.requestApplyInsets();
    // Without a session or user the sign-in page replaces everything, including the bottom bar.
    if (api.session.isEmpty() || user == null) { loginPage(); polishControls(root); navigationMotion = false; return; }

    LinearLayout header = row();
    header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{Color.WHITE, BG}));
    header.setPadding(dp(20), dp(9), dp(12), dp(9));
    // Back arrow only on secondary pages; top-level pages rely on the bottom bar.
    if (page.equals("BookDetail") || page.equals("ExamDetail") || page.equals("Account") || page.equals("History") || page.equals("EditorGuide") || page.equals("Diary") || page.equals("Appearance"))
      header.addView(iconButton("back", "Go back", this::navigateBack));
    if (page.equals("Today")) { TextView wordmark = text("m⁺", 16, Color.WHITE, true); wordmark.setGravity(Gravity.CENTER);
      int gradientEnd = Color.rgb(160, 134, 248);
      wordmark.setBackground(studySurface(PURPLE, gradientEnd, PURPLE, 10));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(30), dp(30)); layout.rightMargin = dp(7); header.addView(wordmark, layout); }
    TextView mark = text("medstudy.", 22, INK, true);
    SpannableString wordmarkText = new SpannableString("medstudy.");
    // Colours only the final dot of "medstudy." (characters 8 to 9) in the accent colour.
    wordmarkText.setSpan(new ForegroundColorSpan(UiAppearance.foreground(this, PURPLE)), 8, 9,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mark.setText(wordmarkText); mark.setLetterSpacing(-.04f); mark.setSingleLine(true); mark.setEllipsize(TextUtils.TruncateAt.END);
    header.addView(mark,
        new LinearLayout.LayoutParams(0, -2, 1));
    // The status label turns amber while a conflict is pending and is teal otherwise; tapping it
    // opens Account, where conflicts are resolved.
    statusLabel = text(syncText, 11, conflict ? Color.rgb(160, 80, 22) : TEAL, false);
    statusLabel.setMaxLines(1); statusLabel.setMaxWidth(dp(110));
    statusLabel.setEllipsize(TextUtils.TruncateAt.END);
    statusLabel.setPadding(dp(8), dp(10), dp(8), dp(10));
    statusLabel.setOnClickListener(view -> go("Account"));
    header.addView(statusLabel);
    // Shows the first letter of the profile name; "S" is appended first so an empty or blank name
    // still yields "S".
    TextView avatar = text((profile("name", "S").trim() + "S").substring(0, 1).toUpperCase(Locale.ROOT), 15, PURPLE, true);
    avatar.setGravity(Gravity.CENTER); avatar.setBackground(surface(Color.rgb(235, 229, 255), 14));
    LinearLayout.LayoutParams avatarLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
    avatarLayout.setMargins(dp(6), 0, 0, 0);
    header.addView(avatar, avatarLayout);
    avatar.setContentDescription("Open account and backups");
    avatar.setOnClickListener(view -> go("Account"));
    root.addView(header);

    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    body = column();
    int pad = dp(20);
    int screenWidth = getResources().getConfiguration().screenWidthDp;
    // On wide screens the side padding centres a 660 dp column; at 2400 px wide and density 2 that
    // is (2400 − 1320) / 2 = 540 px on each side.
    if (screenWidth > 700) pad = Math.max(pad, (getResources().getDisplayMetrics().widthPixels - dp(660)) / 2);
    body.setPadding(pad, dp(12), pad, dp(28));
    scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    // Without state yet, only a waiting message and a Retry button that calls load() are shown.
    if (state == null) { empty(body, "Getting your study space ready", "Your subjects and progress will appear here.", "cloud"); body.addView(button("Retry", true, this::load)); }
    else action(() -> {
      // Builders run inside action(), so an exception from one screen shows a toast and leaves a
      // partly built page instead of crashing; unknown page names fall back to Today.
      switch (page) { case "Planner": planner(); break; case "Revision": revisions(); break; case "Books": books(); break; case "BookDetail": bookScreen(); break; case "Notes": notes(); break; case "Diary": notes(); break; case "Exams": exams(); break; case "ExamDetail": examScreen(); break; case "Sessions": sessions(); break; case "Practicals": practicals(); break; case "Account": account(); break; case "History": history(); break; case "EditorGuide": editorGuide(); break; case "Appearance": appearance(); break; case "More": more(); break; default: today(); }
    });
    // Bottom navigation.
    LinearLayout nav = row(); nav.setPadding(dp(8), dp(7), dp(8), dp(7)); nav.setBackgroundColor(Color.WHITE); nav.setElevation(dp(10));
    String[] pages = {"Today", "Planner", "Revision", "Notes", "More"};
    String[] labels = {"Today", "Study", "Review", "Notes", "Library"};
    String[] icons = {"home", "study", "review", "note", "library"};
    // Secondary pages highlight the Library tab ("More") so the user sees where they came from.
    String active = new java.util.ArrayList<>(java.util.Arrays.asList("Books", "BookDetail", "Exams", "ExamDetail", "Sessions", "Practicals", "Account", "History", "EditorGuide", "Diary", "Appearance")).contains(page) ? "More" : page;
    for (int i = 0; i < pages.length; i++) {
      String target = pages[i]; boolean isActive = target.equals(active);
      LinearLayout item = column(); item.setGravity(Gravity.CENTER); item.setPadding(dp(4), dp(6), dp(4), dp(3));
      item.setBackground(touch(surface(isActive ? Color.rgb(238, 232, 255) : Color.WHITE, 17)));
      item.addView(icon(icons[i], isActive ? PURPLE : MUTED), new LinearLayout.LayoutParams(dp(22), dp(22)));
      TextView label = text(labels[i], 11, isActive ? PURPLE : MUTED, isActive); label.setGravity(Gravity.CENTER); item.addView(label);
      item.setContentDescription(labels[i] + (isActive ? ", selected" : "")); item.setFocusable(true);
      nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); item.setOnClickListener(view -> go(target));
    }
    root.addView(nav); polishControls(root); animateNavigation();
    // The saved offset is applied after layout via post(), because scrolling before the content is
    // measured would have no effect.
    int returnTo = scrollPosition;
    if (returnTo > 0) scroll.post(() -> scroll.scrollTo(0, returnTo));
  }

  /**
   * Changes page; when leaving an open inline note it first captures the draft asynchronously,
   * then clears the editor and calls itself again, and `leavingNote` drops repeat calls until that
   * finishes.
   */
  private void go(String next) {
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null && inlineNoteEditor != null) {
      if (leavingNote) return;
      leavingNote = true;
      captureInlineNoteDraft(() -> { clearInlineNoteEditor(); go(next); });
      return;
    }
    navigationMotion = !next.equals(page);
    inlineTouched = false;
    // Top-level tabs reset the back stack; any other page pushes the current one unless it is the
    // same page.
    if (Arrays.asList("Today", "Planner", "Revision", "Notes", "More").contains(next)) navigation.clear();
    else if (!next.equals(page)) navigation.push(page);
    page = next;
    scrollPosition = 0;
    render();
  }

  /**
   * Back order: an expanded note collapses, an open note returns to its list, then the back stack,
   * then fixed parent pages; Today has no parent, so the task moves to the background instead of
   * finishing.
   */
  private void navigateBack() {
    if (noteExpanded) { collapseNote(); return; }
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null) { leaveInlineNoteToList(); return; }
    // Fallback parents when the stack is empty: book detail goes to Books, exam detail to Exams,
    // several library pages to More, Today to nothing, and anything else to Today.
    String next = !navigation.isEmpty() ? navigation.pop()
        : page.equals("BookDetail") ? "Books" : page.equals("ExamDetail") ? "Exams"
        : Arrays.asList("Books", "Notes", "Sessions", "Practicals", "Account", "History").contains(page) ? "More"
        : page.equals("Today") ? "" : "Today";
    if (next.isEmpty()) moveTaskToBack(true);
    else {
      navigationMotion = !next.equals(page);
      page = next;
      scrollPosition = 0;
      render();
    }
  }
 /**
  * Builds the signed-out screen: branding, three feature rows with no click action, the Google
  * button (disabled and relabelled while `loading`), a "Finish previous sign-in" button when a
  * browser verifier is stored, and two legal links that open in the browser.
  */
 private void loginPage(){body=column();body.setGravity(Gravity.CENTER_VERTICAL);body.setPadding(dp(24),dp(24),dp(24),dp(24));ScrollView sv=new ScrollView(this);sv.setFillViewport(true);sv.addView(body);root.addView(sv,new LinearLayout.LayoutParams(-1,-1));TextView logo=text("m⁺",50,Color.WHITE,true);logo.setGravity(Gravity.CENTER);GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{PURPLE,Color.rgb(155,116,255)});d.setCornerRadius(dp(22));logo.setBackground(d);body.addView(logo,new LinearLayout.LayoutParams(dp(86),dp(86)));gap(body);note(body,"MEDSTUDY · MBBS FIRST YEAR");body.addView(text("A little progress.\nEvery single day.",28,INK,true));note(body,"Your subjects, deadlines and revision, organised for life at medical college.");gap(body);entry(body,"study",PURPLE,"Know your next topic","A clear plan for all three subjects",null);entry(body,"calendar",TEAL,"Stay ready for exams","Written, practical and viva in one place",null);entry(body,"cloud",PURPLE,"Take your progress with you","Your account stays connected across devices",null);gap(body);Button b=button(loading?"Connecting…":"Continue with Google",false,this::nativeSignIn);b.setTextColor(INK);b.setMinHeight(dp(56));b.setEnabled(!loading);body.addView(b);note(body,"Choose your Gmail account securely with Google.");if(authPending())body.addView(button(authBusy?"Checking sign-in…":"Finish previous sign-in",false,()->resumeAuth(true)));LinearLayout legal=row();String[]links={"Privacy policy","Terms of Service"};for(String title:links){TextView link=text(title,12,MUTED,false);link.setGravity(Gravity.CENTER);link.setMinHeight(dp(48));legal.addView(link,new LinearLayout.LayoutParams(0,-2,1));link.setOnClickListener(v->openBrowser("https://app.example"+(title.equals("Privacy policy")?"/privacy":"/terms")));}body.addView(legal);}
 private void openBrowser(String url){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}
 /**
  * Native Google sign-in: the server issues a nonce and client id, Credential Manager returns an
  * ID token bound to that nonce, and the server trades nonce and token for a 64-hex session.
  */
 private void nativeSignIn(){
  // Busy flags are set and the page re-rendered first so the button shows "Connecting…" before any
  // network call.
  if(authBusy||loading)return;authBusy=true;loading=true;render();worker.execute(()->{try{
   // Runs on the worker; the challenge must contain both fields, or getString throws and the error
   // path resets the screen.
   JSONObject challenge=api.call("/api/google/native/challenge","POST",new JSONObject());
   String nonce=challenge.getString("nonce"),client=challenge.getString("clientId");
   // The UI part is skipped if the activity was destroyed during the network call.
   runOnUiThread(()->{if(isDestroyed())return;
    // The server nonce goes into the request so the returned token can be tied to this sign-in
    // attempt.
    GetSignInWithGoogleOption google=new GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build();
    GetCredentialRequest request=new GetCredentialRequest.Builder().addCredentialOption(google).build();
    nativeCancellation=new CancellationSignal();
    // The callback executor is handler::post, so results arrive on the main thread; the
    // cancellation signal is kept for onDestroy.
    CredentialManager.create(this).getCredentialAsync(new MutableContextWrapper(this),request,nativeCancellation,handler::post,new CredentialManagerCallback<GetCredentialResponse,GetCredentialException>(){
     // Accepts only a custom credential of the Google ID token type; the exchange runs back on the
     // worker, the session must be exactly 64 lowercase hex characters, and a success removes any
     // stale browser-flow verifier before load().
     @Override public void onResult(GetCredentialResponse response){if(isDestroyed())return;try{Credential c=response.getCredential();if(!(c instanceof CustomCredential)||!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType()))throw new Exception("Google did not return a sign-in token.");String token=GoogleIdTokenCredential.createFrom(c.getData()).getIdToken();worker.execute(()->{try{String session=api.call("/api/google/native/signin","POST",new JSONObject().put("nonce",nonce).put("idToken",token)).getString("session");if(!session.matches("[a-f0-9]{64}"))throw new Exception("Invalid account session.");store.put("session",session);store.remove("oauth-verifier");store.remove("oauth-started");api.session=session;runOnUiThread(()->{if(isDestroyed())return;authBusy=false;loading=false;load();});}catch(Exception ex){nativeSignInError(ex.getMessage());}});}catch(Exception ex){nativeSignInError(ex.getMessage());}}
     // Covers user cancellation and configuration failures alike, with the platform's message
     // appended.
     @Override public void onError(GetCredentialException error){nativeSignInError("Google account selection could not finish. Check Google Play services and the app's Android OAuth setup. "+error.getMessage());}
    });
   });
  }catch(Exception ex){nativeSignInError(ex.getMessage());}});
 }
 /**
  * Clears the account choice Credential Manager remembers, after sign-out; a failure only warns
  * that the next chooser may preselect the old account.
  */
 private void clearGoogleCredentialState(){
  CredentialManager.create(this).clearCredentialStateAsync(new ClearCredentialStateRequest(),new CancellationSignal(),handler::post,new CredentialManagerCallback<Void,ClearCredentialException>(){
   @Override public void onResult(Void result){}
   @Override public void onError(ClearCredentialException error){message("You are signed out. Google account selection may still remember your previous choice.");}
  });
 }
 /**
  * Resets both busy flags and redraws the sign-in page on the main thread, with a generic message
  * when none was given.
  */
 private void nativeSignInError(String error){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;loading=false;render();message(error==null?"Google sign-in could not finish. Try again.":error);});}
 /**
  * A browser sign-in is pending while a verifier is stored; a read failure counts as not pending.
  */
 private boolean authPending(){try{return !store.get("oauth-verifier").isEmpty();}catch(Exception e){return false;}}
 /**
  * Starts the browser sign-in: 32 random bytes in URL-safe Base64 without padding give a
  * 43-character verifier, stored with its start time for the 15-minute expiry that resumeAuth()
  * enforces.
  */
 private void beginAuth() throws Exception{
  // PKCE-style: only the SHA-256 of the stored verifier goes to the browser
  if(authBusy){message("Checking your sign-in. Please wait a moment.");return;}handler.removeCallbacks(authRetry);byte[] verifierBytes=new byte[32];new SecureRandom().nextBytes(verifierBytes);String verifier=Base64.encodeToString(verifierBytes,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);store.put("oauth-verifier",verifier);store.put("oauth-started",Long.toString(System.currentTimeMillis()));byte[] digest=MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));String challenge=Base64.encodeToString(digest,Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);openBrowser("https://app.example/api/google/start?mobile_challenge="+challenge);}
 /**
  * Handles the browser's return link for this app's scheme with host "oauth"; the data is cleared
  * so the same link is not processed twice, and the ticket is only checked for shape before
  * resumeAuth() exchanges the stored verifier.
  */
 private boolean acceptAuth(Intent intent){Uri uri=intent.getData();if(uri==null||!"app.zalnono.medstudy".equals(uri.getScheme())||!"oauth".equals(uri.getHost()))return false;String ticket=uri.getQueryParameter("ticket");intent.setData(null);if(ticket==null||!ticket.matches("[a-f0-9]{64}")){message("Invalid sign-in link. Start again.");return true;}resumeAuth(true);return true;}
 /**
  * Polls the server with the stored verifier; after 900,000 ms (15 minutes) the attempt is
  * dropped, a missing start time counts from now, a reply without a session retries in 5 s and a
  * failure in 10 s while resumed, and `interactive` decides whether hints are shown.
  */
 private void resumeAuth(boolean interactive){if(authBusy||!authPending()||isDestroyed())return;try{String started=store.get("oauth-started");if(started.isEmpty()){started=Long.toString(System.currentTimeMillis());store.put("oauth-started",started);}if(System.currentTimeMillis()-Long.parseLong(started)>900_000L){store.remove("oauth-verifier");store.remove("oauth-started");render();message("Sign-in expired. Continue with Google again.");return;}}catch(Exception e){message("Could not read sign-in. Please start again.");return;}authBusy=true;worker.execute(()->{try{String verifier=store.get("oauth-verifier");JSONObject result=api.call("/api/google/mobile/resume","POST",new JSONObject().put("verifier",verifier));if(!result.has("session")){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;if(api.session.isEmpty())render();if(interactive)message("Finish Google sign-in in your browser, then return here.");if(foreground)handler.postDelayed(authRetry,5000);});return;}String session=result.getString("session");if(!session.matches("[a-f0-9]{64}"))throw new Exception("Invalid account session.");store.put("session",session);store.remove("oauth-verifier");store.remove("oauth-started");api.session=session;runOnUiThread(()->{if(isDestroyed())return;authBusy=false;handler.removeCallbacks(authRetry);loading=false;load();});}catch(Exception e){runOnUiThread(()->{if(isDestroyed())return;authBusy=false;if(interactive)message("Could not finish sign-in: "+e.getMessage());if(foreground)handler.postDelayed(authRetry,10000);});}});}
 /**
  * Restores this user's cached workspace with its revision and dirty flag, and marks it ready so
  * sync can upload pending edits even before load() answers.
  */
 private void loadCache() throws Exception{String raw=store.get("workspace-"+user.getString("id"));if(raw.isEmpty())return;JSONObject cache=new JSONObject(raw);state=cache.getJSONObject("state");revision=cache.optString("revision");dirty=cache.optBoolean("dirty");ready=true;syncText=dirty?"Saved · pending":"Saved";}
 /**
  * Persists the workspace: past plans and sessions are archived and the state is validated before
  * it is written with its revision and dirty flag; reminders and widgets then refresh from the new
  * copy.
  */
 private void cache() throws Exception{if(user==null||state==null)return;DailyWork.archivePlan(state);DailyWork.archiveSessions(state);StudyData.validate(state);store.put("workspace-"+user.getString("id"),new JSONObject().put("state",state).put("revision",revision).put("dirty",dirty).toString());TaskReminders.refresh(this);StudyWidget.updateAll(this);}
 /**
  * Fetches the user, then the workspace, falling back to the template when the account has none.
  * On the main thread it keeps the local copy while a sheet is open or the inline planner was
  * touched, switches cache when the user changed, and with local edits marks a conflict if the
  * server revision moved, e.g. local "r5" against server "r6"; otherwise it adopts the server
  * state. A template marks dirty so it gets uploaded, and a 401 drops the session but keeps the
  * device copy.
  */
 private void load(){if(api.session.isEmpty()||loading)return;loading=true;worker.execute(()->{try{JSONObject meResponse=api.call("/api/me","GET",null);JSONObject me=meResponse.optJSONObject("user");if(me==null)throw new Api.Failure(401,"Sign in again.");JSONObject workspace=api.call("/api/workspace","GET",null);JSONObject serverState=workspace.optJSONObject("state");if(serverState==null)serverState=api.call("/api/mobile/template","GET",null).getJSONObject("state");JSONObject finalState=serverState;runOnUiThread(()->action(()->{if((!editSheets.isEmpty()||(page.equals("Today")&&inlineTouched))&&state!=null){loading=false;return;}if(user==null||!me.getString("id").equals(user.optString("id"))){state=null;revision="";dirty=false;user=me;loadCache();}user=me;store.put("user",me.toString());String remoteRevision=workspace.optString("revision");if(workspace.isNull("revision"))remoteRevision="";if(dirty){if(!remoteRevision.equals(revision)){conflict=true;syncText="Needs attention";}}else{state=finalState;revision=remoteRevision;conflict=false;dirty=workspace.optJSONObject("state")==null;}ready=true;loading=false;cache();syncText=conflict?"Needs attention":dirty?"Saved · pending":"Saved";render();if(dirty&&!conflict)sync(false);}));}catch(Exception e){runOnUiThread(()->{loading=false;if(e instanceof Api.Failure&&((Api.Failure)e).status==401){api.session="";store.remove("session");ready=false;render();message("Your session expired. Sign in again. Your device copy is retained.");}else{syncText=state==null?"Offline":"Saved · offline";render();}});}});}
 /**
  * Common path after every edit: remembers the scroll offset, marks dirty, caches, shows the
  * pending label, restarts the 700 ms sync debounce and re-renders.
  */
 private void changed() throws Exception{if(scroll!=null)scrollPosition=scroll.getScrollY();dirty=true;cache();syncText=conflict?"Needs attention":"Saved · pending";handler.removeCallbacks(delayedSync);handler.postDelayed(delayedSync,700);render();}
 /**
  * Uploads `state` with the revision it was based on. The JSON, user id and revision are
  * snapshotted before the worker call; afterwards `dirty` becomes whether the state changed since
  * that snapshot, so edits made during the PUT stay pending and get their own sync. Manual calls
  * wait while editing, and a clean manual call reloads instead. A 409 sets the conflict and a 401
  * drops the session.
  */
 private void sync(boolean manual){if((manual&&(!editSheets.isEmpty()||(page.equals("Today")&&inlineTouched)))||!ready||state==null||api.session.isEmpty()||syncing||conflict)return;if(!dirty){if(manual)load();return;}syncing=true;syncText="Saving…";if(statusLabel!=null)statusLabel.setText("Saving…");String json=state.toString();String userId=user.optString("id");String rev=revision;worker.execute(()->{try{JSONObject response=api.call("/api/workspace","PUT",new JSONObject().put("state",new JSONObject(json)).put("revision",rev.isEmpty()?JSONObject.NULL:rev));runOnUiThread(()->action(()->{syncing=false;if(user==null||!userId.equals(user.optString("id")))return;revision=response.getString("revision");dirty=!state.toString().equals(json);cache();syncText=dirty?"Saved · pending":"Saved";if(statusLabel!=null)statusLabel.setText(syncText);if(dirty)handler.postDelayed(delayedSync,700);}));}catch(Exception e){runOnUiThread(()->{syncing=false;if(e instanceof Api.Failure&&((Api.Failure)e).status==409){conflict=true;syncText="Needs attention";render();message("Another device has newer progress. Open Account to choose a version.");}else if(e instanceof Api.Failure&&((Api.Failure)e).status==401){api.session="";store.remove("session");ready=false;render();message("Sign in again to sync. Your device copy is kept.");}else{syncText="Saved · offline";if(statusLabel!=null)statusLabel.setText(syncText);}});}});}
 /**
  * Opens the timetable builder for a new plan, with no existing block to edit.
  */
 private void planDay()throws Exception{planDay(null);}

    /**
     * Timetable builder. With `excluded` null it proposes one new block from now, otherwise it
     * edits a copy of that saved block, so nothing changes until Save merges every draft into
     * today's sessions.
     */
    private void planDay(JSONObject excluded) throws Exception {
        List<JSONObject> drafts = new ArrayList<>();
        drafts.add(excluded == null
                ? Timetable.nextBlock(state, drafts, LocalDateTime.parse(StudyData.today() + "T" + StudyData.nowTime()))
                : StudyData.copy(excluded));
        LinearLayout form = column();
        note(form, "Start → Subject → Topic → End\nTap a colored field, then slide to choose. Every new block starts after the previous one and lasts one hour.");
        LinearLayout planner = column();
        form.addView(planner);
        TextView summary = text("", 13, PURPLE, true);
        form.addView(summary);
        // Held in an array so the lambda can call itself.
        Work[] refresh = new Work[1];
        // Rebuilds every block card and the total from `drafts`; each field editor changes its
        // block's JSON and then calls this again, so the list always matches the drafts.
        refresh[0] = () -> {
            planner.removeAllViews();
            int total = 0;
            for (int index = 0; index < drafts.size(); index++) {
                JSONObject block = drafts.get(index);
                total += block.optInt("duration");
                LinearLayout card = column();
                card.setPadding(0, dp(12), 0, dp(14));
                LinearLayout head = row();
                head.addView(text("BLOCK " + (index + 1) + " · " + displayDate(block.optString("date")), 12, MUTED, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // Removal is by object, so the block's position does not matter; an empty list is
                // allowed and saves no blocks.
                head.addView(iconButton("close", "Remove block " + (index + 1), () -> { drafts.remove(block); refresh[0].run(); }));
                card.addView(head);

                LinearLayout fields = row();
                fields.setGravity(Gravity.TOP);
                fields.setClipChildren(false);
                fields.setClipToPadding(false);
                // The start time is edited on the wheels, and the end moves with it because
                // duration is unchanged.
                planColumn(fields, "START", ClockFormat.display(block.optString("time")), "Slide ↕", Color.rgb(105, 75, 240), Color.rgb(230, 222, 255), () -> slideTime("Start time", block.optString("time"), time -> {
                    block.put("time", time); refresh[0].run();
                }));
                planColumn(fields, "SUBJECT", block.optString("subject"), "Slide ↕", Color.rgb(182, 45, 132), Color.rgb(255, 221, 241), () -> slideSubject(block, refresh[0]));
                planColumn(fields, "TOPIC", block.optString("name").isEmpty() ? "Choose topic" : block.optString("name"), "Or type", Color.rgb(0, 120, 106), Color.rgb(210, 246, 235), () -> planTopic(block, refresh[0]));
                // The end is derived as start plus duration; choosing an end stores the difference
                // as the new duration.
                planColumn(fields, "END", ClockFormat.display(StudyData.end(block.optString("time"), block.optInt("duration"))), "Slide ↕", Color.rgb(158, 84, 0), Color.rgb(255, 234, 187), () -> slideTime("End time", StudyData.end(block.optString("time"), block.optInt("duration")), endTime -> {
                    int length = StudyData.minutes(endTime) - StudyData.minutes(block.optString("time"));
                    // For example, start 23:00 and end 01:00 gives 60 − 1380 = −1320, plus 1440 =
                    // 120 minutes.
                    if (length <= 0) length += 24 * 60; // an earlier wall-clock end rolls to the next day
                    // Accepts 5 to 720 minutes; the exception becomes a toast and the wheel sheet
                    // stays open.
                    if (length < 5 || length > 12 * 60) throw new Exception("Choose 5 minutes to 12 hours.");
                    block.put("duration", length);
                    refresh[0].run();
                }));
                card.addView(fields);

                gap(card);
                // Marks blocks that cross midnight: 22:30 is 1350 minutes, and with 120 minutes
                // the total 1470 reaches 1440.
                note(card, block.optInt("duration") + " min · " + block.optString("type")
                        + (StudyData.minutes(block.optString("time")) + block.optInt("duration") >= 1440 ? " · Ends next day" : ""));
                // Preset chips take the number before the space, so "90 min" sets the duration to
                // 90.
                chips(card, new String[]{"30 min", "60 min", "90 min", "120 min"}, block.optInt("duration") + " min",
                        value -> action(() -> { block.put("duration", Integer.parseInt(value.split(" ")[0])); refresh[0].run(); }));
                LinearLayout options = row();
                TextView type = text("Activity: " + block.optString("type") + " ▾", 13, PURPLE, true);
                type.setMinHeight(dp(48));
                type.setGravity(Gravity.CENTER_VERTICAL);
                type.setOnClickListener(v -> chooseBlockType(block, refresh[0]));
                options.addView(type, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                TextView dateChange = text("Change date", 12, PURPLE, true);
                dateChange.setMinHeight(dp(48));
                dateChange.setGravity(Gravity.CENTER);
                dateChange.setOnClickListener(v -> {
                    LocalDate date = LocalDate.parse(block.optString("date"));
                    // DatePicker months are zero-based, hence month + 1 when storing and
                    // getMonthValue() − 1 when opening.
                    DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> action(() -> {
                        block.put("date", LocalDate.of(year, month + 1, day).toString());
                        refresh[0].run();
                    }), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                    // The picker's minimum is the start of today in the device zone, so blocks
                    // cannot move into the past.
                    picker.getDatePicker().setMinDate(LocalDate.parse(StudyData.today()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                    picker.show();
                });
                options.addView(dateChange);
                card.addView(options);
                planner.addView(card);
                divider(planner);
            }
            // The summary shows the block count, summed minutes and the time zone note.
            summary.setText(quantity(drafts.size(), "block") + " · " + total + " min planned · Times in IST");
        };
        // Each new block comes from Timetable.nextBlock with the current drafts, so it can follow
        // the last draft.
        form.addView(button("+ Add another block", false, () -> {
            drafts.add(Timetable.nextBlock(state, drafts, LocalDateTime.parse(StudyData.today() + "T" + StudyData.nowTime())));
            refresh[0].run();
        }));
        note(form, "Saved blocks appear in Today and Calendar. Tap a saved block's menu to edit it. Your current sessions and completed work are kept.");
        // One-element array so the button lambda can reach the sheet created later.
        Dialog[] self = new Dialog[1];
        // Switching to the automatic planner closes this sheet first; the unsaved drafts are
        // dropped.
        form.addView(button("Suggest topics automatically", false, () -> {
            self[0].dismiss();
            smartPlanDay();
        }));
        // Populates the planner list before the sheet is shown.
        refresh[0].run();
        // Save merges the drafts into the sessions for today, stores the result, records each
        // block as a recent entry and commits through changed().
        self[0] = sheet("Build today's timetable", form, "Save plan", () -> {
            JSONArray sessions = Timetable.merge(state, drafts, StudyData.today());
            state.put("sessions", sessions);
            for (JSONObject block : drafts) RecentEntries.remember(state, block);
            changed();
        });
    }

    /**
     * Equal-width 146 dp tile; the middle text line takes the remaining height, and a tap runs
     * `edit` through action() so thrown errors become toasts.
     */
    private void planColumn(LinearLayout container, String label, String value, String hint, int color, int tint, Work edit) {
        LinearLayout column = column();
        column.setPadding(dp(7), dp(12), dp(7), dp(10));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{Color.WHITE, tint});
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), tint);
        column.setBackground(touch(background));
        column.setElevation(dp(4));
        column.setMinimumHeight(dp(146));
        column.addView(text(label, 10, color, true));
        TextView data = text(value, (label.equals("START") || label.equals("END")) ? 17 : 13, INK, true);
        data.setMaxLines(4);
        data.setEllipsize(TextUtils.TruncateAt.END);
        column.addView(data, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        column.addView(text(hint, 10, color, true));
        column.setContentDescription(label + ": " + value + ". " + hint);
        column.setFocusable(true);
        column.setOnClickListener(v -> action(edit));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(146), 1);
        layout.setMargins(dp(2), dp(4), dp(2), dp(8));
        container.addView(column, layout);
    }

    interface TimeChoice { void choose(String time) throws Exception; }

    /**
     * Wrapping wheel from 0 to `maximum`; blocking descendant focus stops the keyboard from
     * opening on its number field.
     */
    private NumberPicker wheel(int maximum, int value) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(maximum);
        picker.setValue(value);
        picker.setWrapSelectorWheel(true);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    /**
     * 12-hour time picker. The saved value is (hour mod 12) + 12 × meridiem, so 12 AM gives 00, 12
     * PM gives 12 and 3 PM gives 15, formatted as HH:mm.
     */
    private void slideTime(String title, String current, TimeChoice save) {
        LocalTime selected = LocalTime.parse(current);
        LinearLayout body = column();
        note(body, "Slide hour, minute and AM/PM · IST");
        LinearLayout wheels = row();
        // Hour 0 and hour 12 both show as 12; the minimum is raised to 1 after the value is set,
        // since that value is already between 1 and 12.
        NumberPicker hour = wheel(12, selected.getHour() % 12 == 0 ? 12 : selected.getHour() % 12);
        NumberPicker minute = wheel(59, selected.getMinute());
        NumberPicker meridiem = wheel(1, selected.getHour() < 12 ? 0 : 1);
        hour.setMinValue(1);
        meridiem.setDisplayedValues(new String[]{"AM", "PM"});
        hour.setContentDescription("Hour");
        minute.setFormatter(value -> String.format(Locale.US, "%02d", value));
        minute.setContentDescription("Minute");
        meridiem.setContentDescription("AM or PM");
        for (NumberPicker picker : new NumberPicker[]{hour, minute, meridiem})
            wheels.addView(picker, new LinearLayout.LayoutParams(0, dp(180), 1));
        body.addView(wheels);
        sheet(title, body, "Set time", () -> save.choose(String.format(Locale.US, "%02d:%02d",
                hour.getValue() % 12 + meridiem.getValue() * 12, minute.getValue())));
    }

    /**
     * Subject wheel built from the fixed subjects, then any other subject used by a session, then
     * the block's own; the LinkedHashSet keeps that order and drops duplicates, so the block's
     * subject is always on the wheel.
     */
    private void slideSubject(JSONObject block, Work refresh) throws Exception {
        LinkedHashSet<String> unique = new LinkedHashSet<>(Arrays.asList(StudyData.SUBJECTS));
        for (JSONObject session : StudyData.items(state, "sessions"))
            if (!session.optString("subject").isEmpty()) unique.add(session.optString("subject"));
        unique.add(block.optString("subject"));
        List<String> subjects = new ArrayList<>(unique);

        LinearLayout body = column();
        note(body, "Slide to choose a subject, or type another below.");
        NumberPicker picker = wheel(subjects.size() - 1, subjects.indexOf(block.optString("subject")));
        picker.setDisplayedValues(subjects.toArray(new String[0]));
        picker.setContentDescription("Subject");
        body.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
        EditText custom = field(body, "Another subject (optional)", "");
        sheet("Choose subject", body, "Use subject", () -> {
            // Typed text wins over the wheel; an empty field falls back to the wheel choice.
            String selected = custom.getText().toString().trim();
            if (selected.isEmpty()) selected = subjects.get(picker.getValue());
            if (selected.length() > 200) throw new Exception("Use a subject name of up to 200 characters.");
            // A real change of subject clears the topic name and linked topic ids, because they
            // belonged to the old subject.
            if (!selected.equals(block.optString("subject"))) {
                block.put("subject", selected);
                block.put("topicIds", new JSONArray());
                block.put("name", "");
            }
            refresh.run();
        });
    }

    /**
     * Topic picker for a block: an editable name plus a live search over syllabus topics of the
     * block's subject, matched case-insensitively against name and unit.
     */
    private void planTopic(JSONObject block, Work refresh) throws Exception {
        LinearLayout body = column();
        EditText custom = field(body, "Topic or any activity", block.optString("name"));
        note(body, "Write your own activity, or choose a syllabus topic below.");
        LinearLayout results = column();
        Dialog[] self = new Dialog[1];
        // Rebuilds the results on every query; choosing a result links that topic's id, updates
        // the planner and closes the sheet without using the typed text.
        Consumer<String> search = query -> action(() -> {
            results.removeAllViews();
            int count = 0;
            for (JSONObject topic : StudyData.items(state, "topics")) {
                if (!topic.optString("subject").equals(block.optString("subject"))) continue;
                String haystack = topic.optString("name") + " " + topic.optString("unit");
                if (haystack.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    entry(results, "study", PURPLE, topic.optString("name"), topic.optString("unit") + " · " + topic.optString("status"), () -> {
                        block.put("name", topic.optString("name")).put("topicIds", new JSONArray().put(topic.optString("id")));
                        refresh.run(); self[0].dismiss();
                    });
                    count++;
                }
            }
            // With no match the user is told free text is allowed.
            if (count == 0) note(results, "No matching syllabus topics. You can type any activity above.");
        });
        // The search field's watcher does not fire for its initial empty text, so the list is
        // filled once by hand right after.
        search(body, "Search syllabus topics", "", search);
        body.addView(results); search.accept("");
        self[0] = sheet("Topic or activity", body, "Use activity", () -> {
            String name = custom.getText().toString().trim();
            if (name.isEmpty() || name.length() > 2000) throw new Exception("Enter a topic or activity of up to 2000 characters.");
            // Changing the name by hand removes the topic link, because the text no longer names
            // that syllabus topic.
            if (!name.equals(block.optString("name"))) block.put("topicIds", new JSONArray());
            block.put("name", name);
            refresh.run();
        });
    }

    /**
     * Picking "Break" also names a still unnamed block "Break"; other types leave the name alone.
     */
    private void chooseBlockType(JSONObject block, Work refresh) {
        String[] types = {"Study", "Revision", "Practical", "Viva", "Written", "Class", "Break", "Other"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("Activity type")
                .setItems(types, (dialog, which) -> action(() -> {
                    block.put("type", types[which]);
                    if (types[which].equals("Break") && block.optString("name").isEmpty()) block.put("name", "Break");
                    refresh.run();
                }))
                .show();
    }

    /**
     * Opens the automatic planner with the last saved settings, or 3 hours, all subjects and
     * balanced focus.
     */
    private void smartPlanDay() throws Exception {
        JSONObject daily = StudyData.object(state, "study");
        smartPlanDay(daily.optDouble("dailyHours", 3), daily.optString("planSubject", "All subjects"), daily.optString("planFocus", "Balanced"));
    }

    /**
     * Automatic planner in two steps: the settings sheet builds a preview plan on a copy of the
     * state, and only "Use this plan" runs buildPlan on the real state.
     */
    private void smartPlanDay(double previousHours, String previousSubject, String previousFocus) throws Exception {
        LinearLayout body = column();
        note(body, "1. Set your available time\n2. Choose your focus\n3. Preview before applying");
        EditText hours = field(body, "Available hours today", String.valueOf(previousHours));
        hours.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Preset chips write the first digit, so "3 hours" becomes "3"; the field still accepts
        // decimals.
        chips(body, new String[]{"1 hour", "2 hours", "3 hours", "4 hours"}, "", value -> hours.setText(value.substring(0, 1)));
        Spinner subject = select(body, "Subjects", allSubjects(), previousSubject);
        Spinner focus = select(body, "Focus", new String[]{"Balanced", "Revision first", "Exam preparation", "New learning"}, previousFocus);
        note(body, "Completed tasks are kept. Due revisions, deadlines and the nearest exam guide your plan. Time includes tasks already completed today.");
        dialog("Build today's plan", body, "Preview plan", () -> {
            // An empty or non-numeric value throws here, which shows a toast and keeps the sheet
            // open.
            double available = Double.parseDouble(hours.getText().toString());
            String chosenSubject = selected(subject);
            String chosenFocus = selected(focus);
            JSONObject preview = StudyData.copy(state);
            StudyData.buildPlan(preview, available, chosenSubject, chosenFocus);

            LinearLayout sheet = column();
            List<JSONObject> planned = StudyData.items(StudyData.object(preview, "study"), "plan");
            int done = 0;
            int total = 0;
            for (JSONObject task : planned) {
                total += task.optInt("minutes");
                if (task.optBoolean("done")) done++;
            }
            sheet.addView(text(quantity(planned.size(), "task") + " · " + total + " min", 22, INK, true));
            // Unallocated time is the budget minus planned minutes, floored at zero; 2.5 hours is
            // 150 minutes, so a 120-minute plan leaves 30.
            int budget = (int) Math.round(available * 60);
            note(sheet, chosenSubject + " · " + chosenFocus + "\n" + done + " completed tasks kept · "
                    + Math.max(0, budget - total) + " min unallocated");
            if (planned.isEmpty()) note(sheet, "No matching topics fit this time. Increase your time or choose another subject or focus.");
            for (JSONObject task : planned) {
                JSONObject topic = StudyData.topic(preview, task.optString("topicId"));
                entry(sheet, task.optBoolean("done") ? "check" : "study", task.optBoolean("done") ? TEAL : PURPLE,
                        topic.optString("name"), topic.optString("subject") + " · " + task.optString("kind") + " · "
                                + task.optInt("minutes") + " min" + (task.optBoolean("done") ? " · Done" : ""), null);
                divider(sheet);
            }
            // The total includes completed tasks, so it can exceed the budget; that case gets its
            // own note.
            if (total > available * 60) note(sheet, "Your completed tasks already exceed this time budget; they remain in the plan.");
            // The chosen values are final copies so the preview buttons can reopen the settings
            // with them or apply them.
            Dialog[] reviewDialog = new Dialog[1];
            final double reviewHours = available;
            final String reviewSubject = chosenSubject;
            final String reviewFocus = chosenFocus;
            sheet.addView(button("Change time or focus", false, () -> {
                reviewDialog[0].dismiss();
                smartPlanDay(reviewHours, reviewSubject, reviewFocus);
            }));
            reviewDialog[0] = sheet("Your plan preview", sheet, "Use this plan", () -> {
                StudyData.buildPlan(state, reviewHours, reviewSubject, reviewFocus);
                changed();
            });
        });
    }
    /**
     * Today page: updates daily work, then draws the current block and section tabs; only the
     * "Plan" tab continues past the tab row to the planner, checklist, subjects and assessments.
     */
    private void today() throws Exception {
        prepareDailyWork();
        JSONObject plan = StudyData.object(state,"study");
        // A plan made on another day is treated as empty, so yesterday's checklist is not shown as
        // today's.
        JSONArray daily = plan.optString("planDate").equals(StudyData.today())
                ? StudyData.array(plan,"plan") : new JSONArray();
        int done = 0, minutes = 0;
        for (JSONObject item : StudyData.items(plan, "plan"))
            if (plan.optString("planDate").equals(StudyData.today())) {
                if (item.optBoolean("done")) done++; else minutes += item.optInt("minutes");
            }
        int sessions = 0;
        for (JSONObject item : StudyData.items(state,"sessions")) if (item.optString("date").equals(StudyData.today()) && !item.optBoolean("completed")) sessions+=item.optInt("duration",60);
        TextView focus = text("MAKE ROOM FOR PROGRESS", 9, PURPLE, true);
        focus.setLetterSpacing(.12f); body.addView(focus);
        LinearLayout head = row(); head.addView(text("Today's plan",26,INK,true), new LinearLayout.LayoutParams(0,-2,1f));
        head.addView(iconButton("review","Open work history", () -> go("History")));
        body.addView(head);

        currentBlock();
        // Switching tab resets scroll and re-renders the whole page.
        dailyChips(new String[]{"Plan", "Classes", "Daily work", "To-do"}, todaySection, tab -> {
            todaySection = tab; scrollPosition = 0; render();
        });
        if (todaySection.equals("Classes")) { classSection(); return; }
        if (todaySection.equals("Daily work")) { routineSection(); return; }
        if (todaySection.equals("To-do")) { todoSection(); return; }
        // Inline planner edits are cached right away and synced after a short delay.
        body.addView(new InlinePlanner(this, state, () -> {
            // Unlike changed(), this edit path does not re-render, so the inline planner keeps its
            // focus and view while the change is cached and the sync debounce restarts.
            inlineTouched = true; dirty = true; cache();
            syncText = conflict ? "Needs attention" : "Saved · pending";
            if (statusLabel != null) statusLabel.setText(syncText);
            handler.removeCallbacks(delayedSync); handler.postDelayed(delayedSync, 700);
        }, () -> inlineTouched = true));
        todayOverview();
        // Offered until the profile is marked complete by setup().
        if (!StudyData.object(state,"profile").optBoolean("setupComplete"))
            entry(card(""),"person",PURPLE,"Make this space yours", "Add your college, syllabus and study goal", this::setup);
        LinearLayout quick = row();
        for (String label:new String[]{"Exam","Note"}) {
            Button button=button("+ "+label,false,() -> { if(label.equals("Session")) sessionDialog(null);
                else if(label.equals("Exam")) examDialog(null); else noteDialog(null,null); });
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1f); p.setMargins(0,0,dp(6),0); quick.addView(button,p); }
        body.addView(quick);

        checklist: {
        section(body,"Topic checklist", "Auto-plan", this::smartPlanDay);
        {
            LinearLayout dailyPlan=card("");
            if(daily.length()==0)empty(dailyPlan,"A clear start to your day", "Use Auto-plan for suggested topics, or add your own timetable blocks above.", "check");
            // When the plan belongs to another day the loop stops at its first item, so a stale
            // plan shows no rows; items whose topic no longer exists are skipped.
            for(JSONObject item:StudyData.items(plan,"plan")){if(!plan.optString("planDate").equals(StudyData.today()))break;
                JSONObject topic=StudyData.topic(state,item.optString("topicId")); if(topic==null)continue;
                // Ticking completes the topic, or records a review for revision tasks, and marks
                // the task done; completed rows get a disabled checkbox, so unticking is not
                // offered.
                checkRow(dailyPlan,topic.optString("name"),topic.optString("subject")+" · "+item.optString("kind")+" · "+item.optInt("minutes")+" min",item.optBoolean("done"),complete->{ if(complete){ if(item.optString("kind").equals("Revision"))StudyData.review(topic);else StudyData.status(topic,"Completed"); item.put("done",true);changed();}},()->topicDialog(topic),item.optBoolean("done")); }
        }
        }

        section(body,"Your subjects",null,null);
        LinearLayout shelf=card("");
        for(String name:StudyData.SUBJECTS){ List<JSONObject> all=StudyData.items(state,"topics");all.removeIf(o->!o.optString("subject").equals(name));
            // Per-subject progress is computed from all topics of that subject; tapping opens the
            // planner on that subject with no topic group or search.
            int progress=StudyData.progress(all); LinearLayout row=entry(shelf,"study",subjectColor(name),name,progress+"% complete · "+quantity(all.size(),"subtopic"),()->{subject=name;unit="";query="";go("Planner");}); progress(row,progress,subjectColor(name));}
        List<JSONObject> due=new ArrayList<>(), outstanding=new ArrayList<>();
        // ISO dates compare correctly as strings, so a due date before today sorts lower and marks
        // a missed study deadline on an unfinished topic.
        for(JSONObject t:StudyData.items(state,"topics")) { if(StudyData.due(t))due.add(t); if(!t.optString("status").equals("Completed")&&!t.optString("due").isEmpty()&&t.optString("due").compareTo(StudyData.today())<0) outstanding.add(t); }
        if (!due.isEmpty()||!outstanding.isEmpty()) { LinearLayout work=card(""); if(!due.isEmpty()) entry(work,"review",Color.rgb(212,124,38),quantity(due.size(),"topic")+" ready to review","Keep what you learned fresh", () -> go("Revision"));
            if (!outstanding.isEmpty()) entry(work,"calendar",Color.rgb(212,124,38),quantity(outstanding.size(),"study deadline")+" to catch up", "Choose a topic and adjust your plan", () -> { LinearLayout list=column(); for(JSONObject item:outstanding) entry(list,"study",subjectColor(item.optString("subject")),item.optString("name"),item.optString("subject")+" · "+displayDate(item.optString("due")),()->topicDialog(item)); dialog("Catch up on your topics",list,"Done",()->{}); }); }
        // Drops exams dated before today, sorts the rest by date and shows at most the first two.
        section(body,"Next assessments","View all", () -> go("Exams")); LinearLayout upcoming=card(""); List<JSONObject> exams=StudyData.items(state,"exams"); exams.removeIf(e->e.optString("date").compareTo(StudyData.today())<0); exams.sort(Comparator.comparing(e->e.optString("date")));
        if(exams.isEmpty()) entry(upcoming,"calendar",PURPLE,"Set your next exam", "Plan around your assessment date", () -> examDialog(null)); for(JSONObject exam:exams.subList(0,Math.min(2,exams.size()))) examEntry(upcoming,exam);
    }

    /**
     * Brings the workspace to today: ensures today's daily blocks, archives past plans and
     * sessions, and records a finished focus timer only when it belongs to the signed-in user. Any
     * change is cached and synced later, without a render, so it is safe to call from builders.
     */
    private void prepareDailyWork() throws Exception {
        boolean changed = DailyWork.ensureDay(state, StudyData.today());
        changed |= DailyWork.archivePlan(state);
        changed |= DailyWork.archiveSessions(state);
        FocusTimerState timer = FocusTimerState.load(this);
        if (user != null && timer.ownerId.equals(user.optString("id"))) changed |= DailyWork.captureFocus(state, timer);
        if (changed) { dirty = true; cache(); handler.removeCallbacks(delayedSync); handler.postDelayed(delayedSync, 700); }
    }

    /**
     * Creates the card once per render; the 15-second refresh later redraws only its contents.
     */
    private void currentBlock() throws Exception {
        currentCard = card(""); currentCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        currentCard.setBackground(studySurface(Color.WHITE, Color.rgb(238,234,255), Color.rgb(222,218,244), 22));
        drawCurrentBlock();
    }

    /**
     * A running focus timer, or a completed one not yet acknowledged, takes priority over the
     * timetable; otherwise the block current at this moment in India Standard Time is shown.
     */
    private void drawCurrentBlock() throws Exception {
        currentCard.removeAllViews(); FocusTimerState timer = FocusTimerState.load(this);
        if (timer.active() || (timer.status.equals("completed") && !timer.acknowledged)) {
            currentCard.addView(text(timer.active() ? "CURRENT FOCUS" : "FOCUS COMPLETE", 10, PURPLE, true));
            LinearLayout row = row(); LinearLayout labels = column();
            labels.addView(text(timer.title,16,INK,true));
            // The remaining time is computed from the elapsed-realtime clock, so changes to the
            // wall clock do not affect it.
            labels.addView(text(timer.subject + " · " + (timer.status.equals("completed") ? "Completed" : timer.status.equals("paused") ? "Paused" : FocusTimerState.clock(timer.remaining(SystemClock.elapsedRealtime()))+" remaining"),12,MUTED,false));
            row.addView(labels,new LinearLayout.LayoutParams(0,-2,1f));
            row.addView(iconButton("arrow",timer.active() ? "Open current focus timer" : "Add more focus time", () -> startActivity(new Intent(this,FocusTimerActivity.class))));
            currentCard.addView(row);
            return;
        }
        JSONObject current = DailyWork.current(state, LocalDateTime.now(ZoneId.of("Asia/Kolkata")));
        if (current == null) {
            currentCard.addView(text("CURRENT BLOCK",9,PURPLE,true)); currentCard.addView(text("Ready when you are",18,INK,true));
            note(currentCard, "Choose a block below and start your focus session.");
        } else {
            currentCard.addView(text("CURRENT BLOCK",10,PURPLE,true)); currentCard.addView(text(current.optString("name"),16,INK,true));
            currentCard.addView(text(workDetail(current),12,MUTED,false));
        }
    }

    /**
     * One summary row per Today section with completed and total counts; tapping a row opens that
     * tab.
     */
    private void todayOverview() throws Exception {
        LinearLayout panel = card("");
        for (String name : new String[]{"Classes", "Daily work", "To-do"}) {
            List<JSONObject> rows = sectionItems(name);
            long done = rows.stream().filter(o -> o.optBoolean("completed")).count();
            String icon = name.equals("Classes") ? "study" : name.equals("Daily work") ? "clock" : "check";
            int color = name.equals("Daily work") ? TEAL : PURPLE;
            entry(panel, icon, color, name, rows.isEmpty() ? "Add your "+name.toLowerCase(Locale.ROOT)
                    : done+" / "+rows.size()+" completed", () -> { todaySection = name; scrollPosition = 0; render(); });
        }
    }

    /**
     * Filters today's daily-work items by kind: "Classes" keeps any kind ending in "class", such
     * as online and offline classes, "Daily work" keeps "Daily activity", and "To-do" keeps
     * exactly "To-do".
     */
    private List<JSONObject> sectionItems(String section) throws Exception {
        List<JSONObject> rows = DailyWork.today(state, StudyData.today(), "");
        rows.removeIf(o -> section.equals("Classes") ? !o.optString("kind").endsWith("class")
                : section.equals("Daily work") ? !o.optString("kind").equals("Daily activity")
                : !o.optString("kind").equals("To-do"));
        return rows;
    }

    /**
     * One-line summary in the order kind, subject, provider, time range and duration, skipping
     * empty parts; the kind falls back to "type" and then "Study".
     */
    private String workDetail(JSONObject item) {
        List<String> parts = new ArrayList<>();
        parts.add(item.optString("kind", item.optString("type", "Study")));
        for (String key : new String[]{"subject", "provider"})
            if (!item.optString(key).isEmpty()) parts.add(item.optString(key));
        // The end time comes from StudyData.end with the item's duration, so a start time with
        // zero duration shows the same time twice.
        if (!item.optString("time").isEmpty())
            parts.add(ClockFormat.display(item.optString("time"))+"–"+ClockFormat.display(StudyData.end(item.optString("time"), item.optInt("duration"))));
        if (item.optInt("duration") > 0) parts.add(item.optInt("duration")+" min");
        return String.join(" · ", parts);
    }

    /**
     * Lists one Today section as check rows; ticking stores completion for today through
     * DailyWork.complete, and tapping opens the edit form for that item's kind.
     */
    private void workList(String mode) throws Exception {
        List<JSONObject> rows = sectionItems(mode); LinearLayout panel = card("");
        if (rows.isEmpty()) {
            note(panel, mode.equals("Classes") ? "Add college classes or online lessons, with an editable subject and provider."
                    : mode.equals("Daily work") ? "Set a routine once. Each day gets a fresh block and its own completion mark."
                    : "Add tasks here. Unfinished tasks stay visible until you complete them.");
            return;
        }
        for (JSONObject item : rows) {
            // Rows carried over from an earlier date say so, and repeating items say they repeat.
            String note = (DailyWork.repeats(state,item) ? " · Repeats daily" : "")
                    + (item.optString("date").compareTo(StudyData.today())<0 ? " · From "+displayDate(item.optString("date")) : "");
            checkRow(panel, item.optString("name"), workDetail(item)+note, item.optBoolean("completed"),
                    checked -> { DailyWork.complete(item,checked,StudyData.today()); changed(); },
                    () -> workDialog(item,item.optString("kind"),""), false);
        }
    }

    /**
     * Combines today's class items with upcoming weekly classes: each weekly template without an
     * item today is placed on its next class day and marked scheduleOnly, then everything is
     * sorted by date and time and split into online and offline groups.
     */
    private void classSection() throws Exception {
        List<JSONObject> items = sectionItems("Classes");
        Set<String> shown = new HashSet<>();
        // Template ids already on today's list, so those weekly classes are not shown twice.
        for (JSONObject item : items) if (!item.optString("templateId").isEmpty()) shown.add(item.optString("templateId"));
        for (JSONObject weekly : DailyWork.weeklyClasses(state)) {
            if (shown.contains(weekly.optString("id"))) continue;
            JSONObject scheduled = DailyWork.editClassSchedule(state, weekly, StudyData.today());
            scheduled.put("date", DailyWork.nextDate(scheduled.optString("date"), DailyWork.classDays(state, scheduled)))
                    .put("scheduleOnly", true);
            items.add(scheduled);
        }
        items.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).thenComparing(o -> o.optString("time")));
        for (String kind : new String[]{"Online class", "Offline class"}) {
            boolean online = kind.equals("Online class"); int accent = online ? PURPLE : TEAL;
            int wash = online ? Color.rgb(241,234,255) : Color.rgb(226,247,238);
            List<JSONObject> group = new ArrayList<>();
            for (JSONObject item : items) if (item.optString("kind").equals(kind)) group.add(item);
            LinearLayout section = column(); section.setPadding(dp(13),dp(14),dp(13),dp(14));
            GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{wash, Color.WHITE}); shell.setCornerRadius(dp(22));
            shell.setStroke(dp(1), Color.argb(65, Color.red(accent),Color.green(accent),Color.blue(accent))); section.setBackground(shell);
            LinearLayout.LayoutParams shellGap = new LinearLayout.LayoutParams(-1,-2);
            shellGap.setMargins(0,dp(9),0,dp(13)); body.addView(section,shellGap);
            LinearLayout header = row(); header.addView(icon(online ? "book" : "calendar", accent), new LinearLayout.LayoutParams(dp(24),dp(24)));
            LinearLayout labels = column(); labels.setPadding(dp(10),0,0,0);
            labels.addView(text(online ? "Online classes" : "Offline classes", 18, INK, true));
            labels.addView(text(group.size()+(group.size()==1?" class":" classes")+" · "+(online
                    ? "Marrow & other platforms" : "College & practical sessions"), 11, MUTED, false));
            header.addView(labels,new LinearLayout.LayoutParams(0,-2,1f)); section.addView(header);
            Button add=button(online ? "+ Online class" : "+ Offline class",false,()->workDialog(null,kind,""));
            add.setTextColor(accent); section.addView(add);
            for (JSONObject item : group) classCard(section,item,accent);
            if (group.isEmpty()) note(section, online ? "Add online lessons and track each session."
                    : "Add college lectures, practicals and offline classes.");
        }
    }

    /**
     * Card for one class; upcoming scheduled copies have no checkbox, and editing one opens its
     * weekly template's schedule rather than the dated copy.
     */
    private void classCard(LinearLayout panel, JSONObject item, int accent) throws Exception {
        boolean upcoming = item.optBoolean("scheduleOnly");
        boolean online = item.optString("kind").equals("Online class");
        LinearLayout card = column(); card.setPadding(dp(13),dp(11),dp(13),dp(11));
        card.setBackground(outlined(Color.WHITE,16)); LinearLayout.LayoutParams cardGap=
                new LinearLayout.LayoutParams(-1,-2); cardGap.setMargins(0,dp(9),0,0); panel.addView(card,cardGap);
        LinearLayout top=row(); top.addView(text(item.optString("subject","Class").toUpperCase(Locale.getDefault()),11,accent,true),new LinearLayout.LayoutParams(0,-2,1f));
        top.addView(badge(upcoming ? "Upcoming" : item.optBoolean("completed") ? "Completed" : "Today", MUTED)); card.addView(top);
        // For an upcoming class the template is found by id; if none matches, the copy itself is
        // edited.
        Work openWork=() -> { if(upcoming) for(JSONObject weekly:DailyWork.weeklyClasses(state)) if(weekly.optString("id").equals(item.optString("templateId"))) { workDialog(DailyWork.editClassSchedule(state,weekly,StudyData.today()),item.optString("kind"),""); return; } workDialog(item,item.optString("kind"),""); };
        LinearLayout titleRow=row(); if(!upcoming){CheckBox done=new CheckBox(this);done.setButtonTintList(ColorStateList.valueOf(accent));done.setChecked(item.optBoolean("completed"));done.setContentDescription((item.optBoolean("completed")?"Completed: ":"Mark complete: ")+item.optString("name"));
            // The completion listener is set after setChecked, so building the card does not mark
            // anything complete.
            titleRow.addView(done,new LinearLayout.LayoutParams(dp(40),dp(46)));done.setOnCheckedChangeListener((v,c)->action(() -> {DailyWork.complete(item,c,StudyData.today());changed();}));}
        TextView name=text(item.optString("name"),16,item.optBoolean("completed")?MUTED:INK,true);name.setOnClickListener(v->action(openWork));name.setFocusable(true);
        titleRow.addView(name,new LinearLayout.LayoutParams(0,-2,1f));card.addView(titleRow);
        if(online&&!item.optString("provider").isEmpty())card.addView(text(item.optString("provider"),12,MUTED,false));
        LinearLayout meta=row();meta.setPadding(0,dp(7),0,dp(7));meta.addView(badge(ClockFormat.display(item.optString("time")),accent));meta.addView(text("  "+item.optInt("duration")+" min",12,MUTED,false));card.addView(meta);
        divider(card); LinearLayout foot=row();
        String schedule=DailyWork.repeats(state,item)?DailyWork.dayLabel(DailyWork.classDays(state,item)):"One-time class";
        foot.addView(text(schedule+(upcoming?"\nNext "+displayDate(item.optString("date")):""),11,MUTED,false),new LinearLayout.LayoutParams(0,-2,1f));
        TextView editLabel=text("Edit ↗",13,accent,true);editLabel.setGravity(Gravity.CENTER);editLabel.setMinimumHeight(dp(44));editLabel.setPadding(dp(9),0,0,0);editLabel.setOnClickListener(v->action(openWork));foot.addView(editLabel);card.addView(foot);
    }

    /**
     * Daily work tab: reminder prompt, quick-add chips that prefill the activity name (the plain
     * "+" leaves it blank), and the list of daily items.
     */
    private void routineSection() throws Exception {
        taskReminderNotice();
        HorizontalScrollView shortcuts = new HorizontalScrollView(this); shortcuts.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        for (String label : new String[]{"", "Running", "Gym", "Games"}) {
            TextView chip=text(label.isEmpty()?"+":"+ "+label,label.isEmpty()?23:12,PURPLE,true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(10),dp(8),dp(10),dp(8)); chip.setMinWidth(dp(44));
            chip.setContentDescription(label.isEmpty()?"Add daily work":"Add "+label); chip.setFocusable(true);
            chip.setBackground(touch(studySurface(Color.WHITE, Color.rgb(236,232,255), Color.rgb(225,218,245), 13)));
            chip.setOnClickListener(v -> action(() -> workDialog(null,"Daily activity",label)));
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,dp(44)); p.rightMargin=dp(6);
            row.addView(chip,p);
        }
        shortcuts.addView(row); body.addView(shortcuts);
        gap(body); workList("Daily work");
    }
  /**
   * Shows the enable button only while task reminders are not allowed.
   */
  private void taskReminderNotice(){if(TaskReminders.allowed(this))return;body.addView(button("Enable task notifications",false,this::enableTaskReminders));gap(body);}
  /**
   * If general notifications are allowed but task reminders still are not, the reminder channel's
   * settings open; otherwise the notification permission is requested. The flag stays set until
   * onResume or the permission result sees reminders allowed.
   */
  private void enableTaskReminders(){if(TaskReminders.allowed(this)){enablingTaskReminders=false;TaskReminders.refresh(this);return;}enablingTaskReminders=true;if(updates.notificationsAllowed()){startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID,TaskReminders.CHANNEL));return;}updates.enableNotifications();}
  /**
   * Opens the Today tab named by a reminder notification, only for the signed-in owner and only
   * for "Daily work" or "To-do"; the extra is removed so recreation does not repeat it, and an
   * open note is saved first.
   */
  private boolean openTaskReminder(Intent intent){String section=intent.getStringExtra("reminderSection");
    if(section==null||user==null||!user.optString("id").equals(intent.getStringExtra("reminderOwner"))||!Arrays.asList("Daily work","To-do").contains(section))return false;
    intent.removeExtra("reminderSection");if(inlineNoteDraft!=null)captureInlineNoteDraft(()->{clearInlineNoteEditor();inlineNoteDraft=null;todaySection=section;go("Today");});
    else{todaySection=section;go("Today");}return true;}

  /**
   * To-do tab: reminder prompt, an add action and the list of unfinished and today's tasks.
   */
  private void todoSection()throws Exception{taskReminderNotice();section(body,"To-do","+ Add",()->workDialog(null,"To-do",""));workList("To-do");}

  /**
   * Add/edit form whose fields depend on the kind: class kinds add subject and weekdays, online
   * classes add provider, and To-do has no start time. An existing item dated in the past is
   * offered with today's date.
   */
  private void workDialog(JSONObject original,String kind,String defaultValue)throws Exception{
    LinearLayout form=column();
    boolean classForm=kind.endsWith("class");
    EditText name=field(form,classForm?"Class topic or title":"Activity or task",original==null?defaultValue:original.optString("name"));
    EditText subject=classForm?field(form,"Subject · editable",original==null?"Anatomy":original.optString("subject")):null;
    EditText provider=kind.equals("Online class")?field(form,"Platform or teacher · editable",original==null?"Marrow":original.optString("provider")):null;
    EditText date=dateField(form,classForm?"Date / starts on":"Date",original!=null&&original.optString("date").compareTo(StudyData.today())>=0?original.optString("date"):StudyData.today(),true);
    EditText clock=kind.equals("To-do")?null:timeField(form,"Start time · IST",original==null?StudyData.nowTime():original.optString("time",StudyData.nowTime()));
    // Default durations: 60 minutes for classes, 15 for to-dos and 30 for other daily work.
    EditText duration=field(form,"Duration in minutes",original==null?(classForm?"60":kind.equals("To-do")?"15":"30"):String.valueOf(original.optInt("duration")));
    duration.setInputType(InputType.TYPE_CLASS_NUMBER);
    // New daily activities default to repeating; for existing items the checkbox reflects
    // DailyWork.repeats.
    CheckBox repeat=new CheckBox(this);repeat.setText(classForm?"Repeat weekly":"Repeat every day with a fresh block");repeat.setTextColor(INK);repeat.setChecked(original==null?kind.equals("Daily activity"):DailyWork.repeats(state,original));form.addView(repeat);
    CheckBox[] classDays=new CheckBox[7];
    // Day boxes use values 1 to 7 for Monday to Sunday, matching DayOfWeek.getValue(); a new class
    // starts with today's weekday ticked, and the day row is visible only while the repeat box is
    // on.
    if(classForm){LinearLayout choices=column();choices.addView(text("Class days",13,MUTED,true));LinearLayout dayRow=row();JSONArray selected=original==null?new JSONArray().put(java.time.LocalDate.parse(StudyData.today()).getDayOfWeek().getValue()):DailyWork.classDays(state,original);String[] names={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};for(int i=0;i<7;i++){CheckBox box=new CheckBox(this);box.setText(names[i]);box.setContentDescription("Class day "+names[i]);box.setButtonDrawable(null);box.setTextSize(11);box.setGravity(Gravity.CENTER);box.setPadding(0,0,0,0);box.setMinWidth(0);box.setMinimumWidth(0);box.setMinHeight(dp(44));boolean checked=false;for(int j=0;j<selected.length();j++)if(selected.optInt(j)==i+1)checked=true;box.setChecked(checked);box.setTextColor(checked?Color.WHITE:PURPLE);box.setBackground(checked?surface(PURPLE,10):outlined(Color.WHITE,10));box.setOnCheckedChangeListener((ignored,on)->{box.setTextColor(on?Color.WHITE:PURPLE);box.setBackground(on?surface(PURPLE,10):outlined(Color.WHITE,10));});classDays[i]=box;LinearLayout.LayoutParams dayParams=new LinearLayout.LayoutParams(0,dp(44),1);dayParams.setMargins(dp(2),0,dp(2),0);dayRow.addView(box,dayParams);}choices.addView(dayRow);note(choices,"A fresh class block appears only on these days.");form.addView(choices);choices.setVisibility(repeat.isChecked()?View.VISIBLE:View.GONE);
      repeat.setOnCheckedChangeListener((ignored,on)->choices.setVisibility(on?View.VISIBLE:View.GONE));}
    note(form,"Editing a repeating activity updates the schedule. Previous completed days stay in History.");
    // Removal cancels the item through DailyWork, closes every open sheet and commits; the copy of
    // `editSheets` is needed because dismissing removes entries.
    if(original!=null)form.addView(button("Remove this block and stop repeating",false,()->new AlertDialog.Builder(this).setTitle("Remove this block?").setMessage("It will remain in History as cancelled. Future repeats will stop.").setNegativeButton("Keep",null).setPositiveButton("Remove",(ignored,which)->action(()->{DailyWork.cancel(state,original);for(Dialog edit:new ArrayList<>(editSheets))edit.dismiss();changed();})).show()));
    // Holds the sheet once created, so a chosen suggestion can dismiss it.
    Dialog[] holder={null};
    // Saves a copy of the original with the form values; a blank or non-numeric duration makes
    // parseInt throw and the sheet stays open. The time is stored in canonical form, or empty for
    // to-dos.
    Work save=()->{JSONObject item=original==null?new JSONObject():StudyData.copy(original);item.put("kind",kind).put("name",name.getText().toString()).put("date",date.getText().toString()).put("time",clock==null?"":ClockFormat.canonical(clock.getText().toString())).put("duration",Integer.parseInt(duration.getText().toString().trim())).put("subject",subject==null?"":subject.getText().toString().trim()).put("provider",provider==null?"":provider.getText().toString().trim());
      if(classForm){JSONArray days=new JSONArray();for(int i=0;i<7;i++)if(classDays[i].isChecked())days.put(i+1);item.put("weekdays",days);}
      DailyWork.save(state,item,repeat.isChecked(),StudyData.today());changed();};
    // Picking a recent entry fills the form and saves it straight away.
    RecentSuggestions suggestions=new RecentSuggestions(this,state,RecentEntries.section(new JSONObject().put("kind",kind)),kind,original==null?"":original.optString("id"),new MainActivityJsonConsumer(this,name,subject,provider,duration,save,holder));form.addView(suggestions,2);
    // Typing a name narrows the recent suggestions to matching entries.
    name.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){suggestions.filter(s.toString());}public void afterTextChanged(Editable s){}});
    holder[0]=sheet((original==null?"Add ":"Edit ")+kind.toLowerCase(Locale.ROOT),form,"Save",save);}

  /** A recent suggestion chosen in workDialog fills its fields and saves at once. */
  static void applySuggestion(MainActivity activity,EditText name,EditText subject,EditText provider,EditText duration,Work save,Dialog[] holder,JSONObject s){name.setText(s.optString("name"));if(subject!=null)subject.setText(s.optString("subject"));if(provider!=null)provider.setText(s.optString("provider"));duration.setText(String.valueOf(s.optInt("duration",30)));name.setSelection(name.getText().length());activity.action(()->{save.run();if(holder[0]!=null)holder[0].dismiss();});}
  /**
   * Sorts a history item into Academic (study and class kinds), Daily work (daily activities and
   * breaks) or To-do for every other kind.
   */
  private String historySection(JSONObject item){String kind=item.optString("kind");return Arrays.asList("Study","Revision","Practical","Viva","Written","Focus session","Class","Online class","Offline class").contains(kind)?"Academic":kind.equals("Daily activity")||kind.equals("Break")?"Daily work":"To-do";}

  /**
   * History page: daily work is updated first, then two tiles count completed, non-cancelled
   * entries for Academic and Daily work, followed by category tabs, search, status filter and the
   * day list.
   */
  private void history()throws Exception{prepareDailyWork();heading("History","",null,null);
    LinearLayout panorama=card("");panorama.setBackground(studySurface(Color.WHITE,-987649,-2171408,22));
    TextView kicker=text("YOUR PROGRESS, IN PERSPECTIVE",9,PURPLE,true);kicker.setLetterSpacing(.10f);panorama.addView(kicker);panorama.addView(text("Learning & life, side by side.",18,INK,true));
    note(panorama,"Completed entries · all saved history");gap(panorama);
    LinearLayout statsRow=row();List<JSONObject>history=DailyWork.history(state);String[]categories={"Academic","Daily work"};
    for(int i=0;i<2;i++){String category=categories[i];boolean academic=category.equals("Academic");long completed=history.stream().filter(item->historySection(item).equals(category)&&item.optBoolean("completed")&&!item.optBoolean("cancelled")).count();LinearLayout stat=column();stat.setPadding(dp(12),dp(10),dp(12),dp(10));stat.setBackground(touch(studySurface(Color.WHITE,academic?-1251585:-1968660,academic?-2173452:-3348515,15)));stat.addView(text(String.valueOf(completed),23,academic?PURPLE:TEAL,true));stat.addView(text(academic?"Study & classes":"Daily work",11,academic?PURPLE:TEAL,true));stat.setContentDescription((academic?"Study and classes":"Daily work")+": "+completed+" completed entries. Show history");stat.setFocusable(true);stat.setOnClickListener(v->{historyCategory=category;scrollPosition=0;render();});LinearLayout.LayoutParams statParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);statParams.setMargins(academic?0:dp(5),0,academic?dp(5):0,0);statsRow.addView(stat,statParams);}panorama.addView(statsRow);
    dailyChips(new String[]{"All","Academic","Daily work","To-do"},historyCategory,category->{historyCategory=category;scrollPosition=0;render();});
    // The search and status controls redraw only the results column, not the whole page, so the
    // search field keeps focus while typing.
    LinearLayout results=column();search(body,"Search your history",historyQuery,value->{historyQuery=value;action(()->drawHistory(results));});gap(body);Spinner status=select(body,"Status",new String[]{"All","Completed","Planned","Cancelled"},historyFilter);status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long id){historyFilter=selected(status);action(()->drawHistory(results));}public void onNothingSelected(AdapterView<?>parent){}});body.addView(results);drawHistory(results);}
  /**
   * Groups matching history items by date in the order DailyWork.history returns them; the
   * LinkedHashMap keeps that order for the day cards.
   */
  private void drawHistory(LinearLayout results)throws Exception{results.removeAllViews();LinkedHashMap<String,List<JSONObject>>days=new LinkedHashMap<>();
    // "Completed" means completed and not cancelled, "Planned" means neither completed nor
    // cancelled, "Cancelled" matches cancelled items and "All" keeps everything.
    for(JSONObject item:DailyWork.history(state)){if(!historyFilter.equals("All")&&!(historyFilter.equals("Completed")&&item.optBoolean("completed")&&!item.optBoolean("cancelled"))&&!(historyFilter.equals("Planned")&&!item.optBoolean("completed")&&!item.optBoolean("cancelled"))&&!(historyFilter.equals("Cancelled")&&item.optBoolean("cancelled")))continue;
      if(!historyCategory.equals("All")&&!historyCategory.equals(historySection(item)))continue;
      // Search text is matched against the name plus the detail line, so kind, subject, provider
      // and times are searchable too.
      if(!(item.optString("name")+" "+workDetail(item)).toLowerCase(Locale.ROOT).contains(historyQuery.toLowerCase(Locale.ROOT)))continue;days.computeIfAbsent(item.optString("date"),x->new ArrayList<>()).add(item);}
    for(Map.Entry<String,List<JSONObject>>day:days.entrySet()){String date=day.getKey();List<JSONObject>items=day.getValue();
      // Per-day counts use the same three states as the status filter.
      long completedCount=items.stream().filter(x->x.optBoolean("completed")&&!x.optBoolean("cancelled")).count();long planned=items.stream().filter(x->!x.optBoolean("completed")&&!x.optBoolean("cancelled")).count();long cancelled=items.stream().filter(x->x.optBoolean("cancelled")).count();
      LinearLayout dayCard=column();dayCard.setPadding(dp(12),dp(9),dp(12),dp(9));dayCard.setBackground(studySurface(Color.WHITE,-395011,-1776913,20));LinearLayout.LayoutParams dayParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);dayParams.setMargins(0,dp(6),0,dp(6));results.addView(dayCard,dayParams);
      // A day starts expanded when it is today, was opened before, or any search or filter is active.
      LinearLayout content=column();LinearLayout dayRow=row();LinearLayout dayText=column();dayText.addView(text(historyDate(date),16,INK,true));dayText.addView(text(completedCount+" completed · "+planned+" planned"+(cancelled>0?" · "+cancelled+" cancelled":""),11,MUTED,false));dayRow.addView(dayText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView arrow=text("",20,PURPLE,true);dayRow.addView(arrow);dayRow.setMinimumHeight(dp(52));dayCard.addView(dayRow);dayCard.addView(content);boolean open=date.equals(StudyData.today())||historyOpenDays.contains(date)||!historyQuery.isEmpty()||!historyFilter.equals("All")||!historyCategory.equals("All");content.setVisibility(open?View.VISIBLE:View.GONE);arrow.setText(open?"⌃":"⌄");dayRow.setContentDescription("History for "+historyDate(date));dayRow.setFocusable(true);dayRow.setOnClickListener(v->{boolean opened=content.getVisibility()!=View.VISIBLE;content.setVisibility(opened?View.VISIBLE:View.GONE);arrow.setText(opened?"⌃":"⌄");if(opened)historyOpenDays.add(date);else historyOpenDays.remove(date);});
      // Each day's entries are shown in three fixed section cards in the order Academic, Daily
      // work, To-do, skipping empty sections.
      for(String section:new String[]{"Academic","Daily work","To-do"}){List<JSONObject>rows=new ArrayList<>();for(JSONObject x:items)if(historySection(x).equals(section))rows.add(x);if(rows.isEmpty())continue;boolean academic=section.equals("Academic");boolean daily=section.equals("Daily work");int accent=academic?PURPLE:daily?TEAL:-10256983;LinearLayout sectionCard=column();sectionCard.setPadding(dp(10),dp(9),dp(10),dp(4));sectionCard.setBackground(studySurface(Color.WHITE,academic?-658945:daily?-1181197:-854532,academic?-1778186:daily?-2561310:-1841425,15));sectionCard.setTag("history-section-"+section);LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);cardParams.setMargins(0,dp(8),0,0);content.addView(sectionCard,cardParams);LinearLayout head=row();head.addView(text(academic?"Study & classes":section,11,accent,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));head.addView(text(rows.size()+(rows.size()==1?" entry":" entries"),9,MUTED,false));sectionCard.addView(head);
      for(JSONObject item:rows){divider(sectionCard);LinearLayout line=row();line.setGravity(Gravity.TOP);line.setPadding(0,dp(10),0,dp(10));TextView time=text(item.optString("time").isEmpty()?"No time":ClockFormat.display(item.optString("time")),10,MUTED,false);time.setPadding(0,dp(2),dp(7),0);line.addView(time,new LinearLayout.LayoutParams(dp(64),ViewGroup.LayoutParams.WRAP_CONTENT));LinearLayout copy=column();copy.addView(text(item.optString("name"),13,INK,true));String kind=item.optString("kind","Study");copy.addView(text(kind+(item.optInt("duration")>0?" · "+item.optInt("duration")+" min":""),10,MUTED,false));
        // Tapping an entry opens a read-only dialog with its date, details, group if any, and
        // status.
        String state=item.optBoolean("cancelled")?"Cancelled":item.optBoolean("completed")?"Completed":"Planned";copy.addView(badge(state,state.equals("Completed")?TEAL:MUTED));line.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));line.setContentDescription(item.optString("name")+" · "+state+". Tap for details");line.setFocusable(true);line.setOnClickListener(v->{LinearLayout detail=column();note(detail,historyDate(item.optString("date")));note(detail,workDetail(item));if(!item.optString("group",item.optString("topicGroup")).isEmpty())note(detail,item.optString("group",item.optString("topicGroup")));note(detail,state);detail.setPadding(dp(18),dp(8),dp(18),dp(8));new AlertDialog.Builder(this).setTitle(item.optString("name")).setView(detail).setPositiveButton("Close",null).show();});sectionCard.addView(line);}}}
    // Shown when filters or search leave no day.
    if(days.isEmpty())empty(results,"No matching history","Your saved study, classes and daily work appear here.","review");}
  /**
   * Labels dates as "Today", "Yesterday" or a short weekday, followed by day and month, with the
   * year added for other years; text that does not parse is returned unchanged.
   */
  private String historyDate(String value){try{java.time.LocalDate date=java.time.LocalDate.parse(value),today=java.time.LocalDate.parse(StudyData.today());String day=date.equals(today)?"Today":date.equals(today.minusDays(1))?"Yesterday":date.format(DateTimeFormatter.ofPattern("EEE",Locale.getDefault()));return day+" · "+date.format(DateTimeFormatter.ofPattern(date.getYear()==today.getYear()?"d MMM":"d MMM yyyy",Locale.getDefault()));}catch(Exception ignored){return value;}}

    interface Toggle { void change(boolean value) throws Exception; }

    /**
     * Checklist row: a checked item is struck through and muted, `muted` disables the checkbox,
     * and the edit icon appears only with an edit action. The listener is attached after the
     * initial state so drawing the row does not toggle anything.
     */
    private void checkRow(LinearLayout parent, String title, String detail, boolean checked, Toggle toggle, Work edit, boolean muted) {
        LinearLayout row = row(); row.setPadding(0, dp(5), 0, dp(5));
        CheckBox box = new CheckBox(this); box.setButtonTintList(ColorStateList.valueOf(TEAL)); box.setChecked(checked); box.setEnabled(!muted);
        box.setContentDescription((checked ? "Completed: " : "Mark complete: ") + title);
        row.addView(box, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout copy = column(); TextView name = text(title, 15, checked ? MUTED : INK, true);
        if (checked) name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        copy.addView(name); if (!detail.isEmpty()) copy.addView(text(detail, 12, MUTED, false));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (edit != null) {
            copy.setOnClickListener(value -> action(edit));
            copy.setFocusable(true);
            row.addView(iconButton(page.equals("Planner") ? "edit" : "dots",
                    (page.equals("Planner") ? "Edit " : "Details for ") + title, edit));
        }
        parent.addView(row);
        box.setOnCheckedChangeListener((v, isChecked) -> action(() -> toggle.change(isChecked)));
        divider(parent);
    }

    // Groups the current subject's topics by unit, including empty groups saved under "study".
    private LinkedHashMap<String, List<JSONObject>> topicGroups() {
        // Topics without a unit collect under "My topics"; the map keeps the order of the topics
        // array.
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject item : StudyData.items(state, "topics"))
            if (item.optString("subject").equals(subject))
                groups.computeIfAbsent(item.optString("unit", "My topics"), name -> new ArrayList<>()).add(item);
        // Named groups saved under study.topicGroups are added even with no topics, so a new empty
        // group can be selected.
        JSONObject study = state.optJSONObject("study");
        if (study != null)
            for (JSONObject group : StudyData.items(study, "topicGroups"))
                if (group.optString("subject").equals(subject)) groups.computeIfAbsent(group.optString("name"), name -> new ArrayList<>());
        return groups;
    }

    /**
     * Segmented control of equal-width cells appended to `body`; a tap passes the label to
     * `choose`.
     */
    private void dailyChips(String[] labels, String selected, Consumer<String> choose) {
        LinearLayout subjects = row(); subjects.setPadding(dp(4), dp(4), dp(4), dp(4));
        subjects.setBackground(outlined(Color.WHITE, 17));
        for (String id : labels) {
            boolean active = id.equals(selected);
            TextView chip = text(id, 11, active ? Color.WHITE : MUTED, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(2), dp(8), dp(2), dp(8));
            chip.setMinHeight(dp(44));
            chip.setMaxLines(1);
            chip.setBackground(touch(active ? studySurface(PURPLE, -6783755, -8101907, 12) : surface(Color.WHITE, 12)));
            chip.setSelected(active);
            chip.setContentDescription(id + (active ? ", selected" : ""));
            chip.setOnClickListener(value -> choose.accept(id));
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            cellParams.setMargins(dp(2), 0, dp(2), 0); subjects.addView(chip, cellParams);
        }
        body.addView(subjects); gap(body);
    }

    /**
     * Diagonal gradient from `background` to `highlight` with an `accent` stroke, all mapped
     * through UiAppearance.
     */
    private GradientDrawable studySurface(int background, int highlight, int accent, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{UiAppearance.background(this, background), UiAppearance.background(this, highlight)});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), UiAppearance.background(this, accent));
        return drawable;
    }
    /**
     * Study planner for the selected subject and topic group: subject tabs, the current group with
     * its progress, add buttons, then a searchable and filterable list of subtopics.
     */
    private void planner() throws Exception {
        LinkedHashMap<String, List<JSONObject>> groups = topicGroups();
        // If the stored group is not in this subject, the first group is used, or "My topics" when
        // the subject has none; switching subjects sets `unit` to "" for exactly this reason.
        if (!groups.containsKey(unit)) unit = groups.isEmpty() ? "My topics" : groups.keySet().iterator().next();
        int base = subjectColor(subject);
        int tint = subject.equals("Physiology") ? -1903121
                : subject.equals("Biochemistry") ? -3623 : -1119233;
        int line = subject.equals("Physiology") ? -3348513
                : subject.equals("Biochemistry") ? -1056828 : -2041094;
        TextView heading = text("YOUR STUDY SPACE", 9, base, true); heading.setLetterSpacing(.14f); body.addView(heading);
        TextView title = text("Study planner", 27, INK, true); title.setLetterSpacing(-.025f); body.addView(title); gap(body);
        LinearLayout subjects = row(); subjects.setPadding(dp(4), dp(4), dp(4), dp(4));
        subjects.setBackground(outlined(Color.WHITE, 17));
        for (String item : StudyData.SUBJECTS) {
            boolean active = item.equals(subject);
            TextView chip = text(item, 11, active ? Color.WHITE : MUTED, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(2), dp(8), dp(2), dp(8));
            chip.setMinHeight(dp(44));
            // Subject names shrink from 11 to 9 sp so longer names fit on one line.
            chip.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, 2);
            chip.setMaxLines(1);
            chip.setBackground(touch(active
                    ? studySurface(base, subject.equals("Anatomy") ? -6783755 : base, base, 12)
                    : surface(Color.WHITE, 12)));
            chip.setSelected(active); chip.setContentDescription(item + (active ? ", selected" : ""));
            // Choosing a subject clears the group and search so the first group of the new subject
            // is shown.
            chip.setOnClickListener(value -> { subject = item; unit = ""; query = ""; scrollPosition = 0; render(); });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            cellParams.setMargins(dp(2), 0, dp(2), 0); subjects.addView(chip, cellParams);
        }
        body.addView(subjects); gap(body); gap(body);
        LinearLayout current = column(); current.setTag("study-topic-panel");
        current.setPadding(dp(16), dp(14), dp(16), dp(12));
        current.setBackground(studySurface(Color.WHITE, tint, line, 21));
        LinearLayout topicRow = row();
        LinearLayout topicText = column();
        TextView eyebrow = text("CURRENT TOPIC", 9, -7699544, true);
        eyebrow.setLetterSpacing(.12f);
        topicText.addView(eyebrow);
        TextView topic = text(unit, 18, -13422264, true);
        topic.setPadding(0, dp(4), 0, dp(4));
        topic.setMinHeight(dp(40));
        // A tap chooses a topic group; a double tap edits its name.
        topic.setTag("study-group-name");
        topic.setContentDescription(unit + ". Tap to choose a topic group. Double-tap to edit.");
        topicText.addView(topic);
        StudyNameInteraction.bind(topic,
                () -> action(this::chooseTopicGroup), () -> action(this::editTopicGroup));
        topicRow.addView(topicText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View chooseTopic = iconButton("chevron-down", "Choose topic group", this::chooseTopicGroup);
        chooseTopic.setBackground(touch(studySurface(Color.WHITE, Color.WHITE, line, 13)));
        topicRow.addView(chooseTopic, new LinearLayout.LayoutParams(dp(44), dp(44)));
        current.addView(topicRow);
        gap(current);
        // A missing group yields an empty list, so progress shows 0 of 0.
        List<JSONObject> items = groups.getOrDefault(unit, new ArrayList<>());
        int finished = 0; for (JSONObject item : items) if (item.optString("status").equals("Completed")) finished++;
        LinearLayout progressText = row();
        progressText.addView(text(finished + " of " + items.size() + " completed", 11,
                -7765091, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progressText.addView(text(StudyData.progress(items) + "%", 12,
                base, true));
        current.addView(progressText); progress(current, StudyData.progress(items), base);
        body.addView(current); gap(body);
        LinearLayout actions = row(); LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(44), 1);
        half.setMargins(0, 0, dp(10), 0);
        Button chapter = button("+ Topic", false, this::newTopicGroup), subtopic = button("+ Subtopic", false, this::newTopic);
        chapter.setTextColor(base); subtopic.setTextColor(base); chapter.setTextSize(12); subtopic.setTextSize(12); actions.addView(chapter, half);
        actions.addView(subtopic, new LinearLayout.LayoutParams(0, dp(44), 1));
        body.addView(actions); gap(body); gap(body);
        LinearLayout subtopicHeading = row();
        subtopicHeading.addView(text("Subtopics", 15, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView hint = text("Double-tap a name to edit", 9, -7106395, false);
        hint.setGravity(Gravity.END); subtopicHeading.addView(hint); body.addView(subtopicHeading); gap(body);
        LinearLayout list = column(); list.setTag("study-topic-list");
        list.setBackground(outlined(Color.WHITE, 19));
        LinearLayout controls = row(); LinearLayout inputColumn = column();
        controls.addView(inputColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Typing rebuilds only the subtopic list, keeping the search field and its focus.
        EditText search = search(inputColumn, "Search subtopics", query, value -> {
            query = value; action(() -> { list.removeAllViews(); plannerList(list); });
        });
        search.setTextSize(12); search.setMinHeight(dp(44)); search.setMinimumHeight(dp(44));
        search.setPadding(dp(8), dp(10), dp(6), dp(10));
        search.setContentDescription("Search subtopics");
        // Picking a filter stores it and re-renders the whole page, so the button shows the new
        // filter.
        Button filter = button(plannerFilter + " \u25be", false, () -> new AlertDialog.Builder(this).setTitle("Show subtopics")
                .setItems(new String[]{"All", "To do", "Done"}, (dialog, value) -> { plannerFilter = new String[]{"All", "To do", "Done"}[value]; scrollPosition = 0; render(); }).show());
        filter.setTextSize(11); filter.setTextColor(MUTED); filter.setPadding(dp(10), 0, dp(10), 0);
        filter.setContentDescription("Filter subtopics: " + plannerFilter);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)); buttonParams.setMargins(dp(8), 0, 0, 0);
        controls.addView(filter, buttonParams); body.addView(controls); gap(body); body.addView(list); plannerList(list);
    }

    /**
     * The renamed group name returned by Syllabus becomes the current group so the planner stays
     * on it.
     */
    private void editTopicGroup() throws Exception {
        LinearLayout form = column();
        EditText topic = field(form, "Topic group name", unit);
        note(form, "Completion, revisions and linked topics stay saved.");
        dialog("Edit topic group", form, "Save", () -> { unit = Syllabus.renameGroup(state, subject, unit, topic.getText().toString()); query = ""; changed(); });
    }

    /**
     * Group chooser; the full list and the search results use the same row layout, and picking a
     * row selects that group, clears the search and re-renders.
     */
    private void chooseTopicGroup() throws Exception {
        LinearLayout form = column();
        note(form, "Choose a group to see its subtopics. Your progress stays saved.");
        LinearLayout list = column(); form.addView(list);
        Dialog[] chosen = new Dialog[1]; Work populate = () -> {
            list.removeAllViews();
            for (Map.Entry<String, List<JSONObject>> entry : topicGroups().entrySet()) {
                String name = entry.getKey();
                entry(list, "study", PURPLE, name + (name.equals(unit) ? " \u2713" : ""), quantity(entry.getValue().size(), "subtopic") + " \u00b7 " + StudyData.progress(entry.getValue()) + "% complete", () -> {
                    unit = name; query = ""; scrollPosition = 0; chosen[0].dismiss(); render();
                });
                divider(list);
            }
        };
        // The search box is inserted above the list at index 0; its listener rebuilds the list
        // with groups whose names contain the text.
        LinearLayout searchwrap = column(); form.addView(searchwrap, 0);
        search(searchwrap, "Find a topic group", "", value -> action(() -> {
            list.removeAllViews();
            for (Map.Entry<String, List<JSONObject>> entry : topicGroups().entrySet())
                if (entry.getKey().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)))
                    entry(list, "study", PURPLE, entry.getKey(), quantity(entry.getValue().size(), "subtopic") + " \u00b7 " + StudyData.progress(entry.getValue()) + "% complete", () -> { unit = entry.getKey(); query = ""; scrollPosition = 0; chosen[0].dismiss(); render(); });
        }));
        populate.run(); chosen[0] = sheet("Choose topic group", form, "Done", () -> {});
    }

    /**
     * Draws the current group's subtopics after applying the To do/Done filter and the name
     * search; separators go between rows, not before the first.
     */
    private void plannerList(LinearLayout list) throws Exception {
        int shown = 0;
        for (JSONObject item : topicGroups().getOrDefault(unit, new ArrayList<>())) {
            boolean completed = item.optString("status").equals("Completed");
            // && binds tighter than ||, so this skips completed topics under "To do" and
            // unfinished ones under "Done".
            if (plannerFilter.equals("To do") && completed || plannerFilter.equals("Done") && !completed) continue;
            if (!query.isEmpty() && !item.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            if (shown++ > 0) { View separator = new View(this); separator.setBackgroundColor(-1052426); LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(-1, dp(1)); divider.setMargins(dp(12), 0, dp(12), 0); list.addView(separator, divider); }
            LinearLayout row = row(); row.setMinimumHeight(dp(64)); row.setPadding(dp(8), dp(5), dp(12), dp(5));
            CheckBox box = new CheckBox(this);
            box.setButtonDrawable(new StudyCheckDrawable(this)); box.setButtonTintList(null);
            box.setPadding(dp(4), 0, 0, 0);
            box.setChecked(completed);
            box.setContentDescription((completed ? "Completed: " : "Mark complete: ") + item.optString("name"));
            row.addView(box, new LinearLayout.LayoutParams(dp(40), dp(48)));
            LinearLayout topicText = column(); topicText.setPadding(dp(4), dp(6), 0, dp(6));
            topicText.setMinimumHeight(dp(48)); topicText.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(item.optString("name"), 14,
                    completed ? -6580565 : -12238247, false);
            if (completed) name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            topicText.addView(name);
            if (!item.optString("due").isEmpty()) topicText.addView(text(displayDate(item.optString("due")), 11, MUTED, false));
            topicText.setTag("study-topic-" + item.optString("id"));
            topicText.setContentDescription(item.optString("name") + ". Double-tap to edit.");
            topicText.setBackground(touch(surface(Color.TRANSPARENT, 9)));
            // Only a double tap acts here: it opens the subtopic editor.
            StudyNameInteraction.bind(topicText, null, () -> action(() -> topicDialog(item)));
            row.addView(topicText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Ticking sets the topic to Completed, unticking back to Not started, and commits.
            list.addView(row); box.setOnCheckedChangeListener((v, isChecked) -> action(() -> { StudyData.status(item, isChecked ? "Completed" : "Not started"); changed(); }));
        }
        // The empty message depends on whether a search is active.
        if (shown == 0) empty(list, query.isEmpty() ? "Nothing here yet" : "No matching topics", query.isEmpty() ? "Try another filter or add a subtopic." : "Try a shorter search.", "study");
    }

    /**
     * Actions menu for a subtopic; "Move up" and "Move down" map to directions −1 and +1.
     */
    private void topicMenu(JSONObject item) {
        String[] actions = {"Topic details", "Add linked note", "Mark in progress", "Move up", "Move down"};
        new AlertDialog.Builder(this).setTitle(item.optString("name")).setItems(actions, (d, choice) -> action(() -> {
            if (choice == 0) topicDialog(item); else if (choice == 1) noteDialog(null, item);
            else if (choice == 2) { StudyData.status(item, "In progress"); changed(); }
            else moveTopic(item, choice == 3 ? -1 : 1);
        })).show();
    }

    /**
     * Reorders by swapping the two topics in the raw topics array; both positions are found by
     * object identity, because the group list holds the same JSONObjects, so for example moving
     * the third topic of a group up swaps it with the second.
     */
    private void moveTopic(JSONObject item, int direction) throws Exception {
        List<JSONObject> group = topicGroups().getOrDefault(unit, new ArrayList<>()); int source = group.indexOf(item), target = source + direction;
        // The first and last topics of a group only get a message instead of moving.
        if (target < 0 || target >= group.size()) { message(direction < 0 ? "Already first in this group" : "Already last in this group"); return; }
        JSONArray topics = StudyData.array(state, "topics"); int sourceRaw = -1, targetRaw = -1;
        for (int i = 0; i < topics.length(); i++) { if (topics.optJSONObject(i) == item) sourceRaw = i; if (topics.optJSONObject(i) == group.get(target)) targetRaw = i; }
        if (sourceRaw >= 0 && targetRaw >= 0) { JSONObject copy = topics.getJSONObject(sourceRaw); topics.put(sourceRaw, topics.getJSONObject(targetRaw)); topics.put(targetRaw, copy); changed(); }
    }

    /**
     * Adds a subtopic with default fields (Not started, Normal priority, 30 minutes, no
     * revisions), then switches the planner to its subject and group so it is visible.
     */
    private void newTopic() throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Subtopic name", ""), group = field(form, "Topic group", unit.isEmpty() ? "My topics" : unit);
        Spinner choice = select(form, "Subject", StudyData.SUBJECTS, subject);
        dialog("Add a subtopic", form, "Add", () -> {
            if (name.getText().toString().trim().isEmpty() || group.getText().toString().trim().isEmpty()) throw new Exception("Enter a name and topic group.");
            StudyData.array(state, "topics").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.getText().toString().trim()).put("unit", group.getText().toString().trim()).put("subject", selected(choice)).put("status", "Not started").put("priority", "Normal").put("due", "").put("confidence", "Unrated").put("minutes", 30).put("revisionCount", 0).put("needsRevision", false).put("revisionDue", ""));
            subject = selected(choice); unit = group.getText().toString().trim(); changed();
        });
    }

    /**
     * Adds an empty topic group for the current subject; the name must be 1 to 200 characters and
     * must not match an existing group ignoring case.
     */
    private void newTopicGroup() throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Topic name", "");
        dialog("Add topic", form, "Add", () -> {
            String clean = name.getText().toString().trim();
            if (clean.isEmpty() || clean.length() > 200) throw new Exception("Enter a topic name of up to 200 characters.");
            for (String existing : topicGroups().keySet()) if (existing.equalsIgnoreCase(clean)) throw new Exception("This topic already exists.");
            StudyData.array(StudyData.object(state, "study"), "topicGroups").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", clean).put("subject", subject)); unit = clean; changed();
        });
    }

    /**
     * Subtopic editor with status, confidence, priority, deadline, estimate and linked notes;
     * validation runs before any field changes, so a bad value leaves the topic untouched.
     */
    private void topicDialog(JSONObject topic) throws Exception {
        LinearLayout form = column();
        note(form, topic.optString("subject") + " · " + topic.optString("unit"));
        EditText name = field(form, "Subtopic name", topic.optString("name"));
        Spinner status = select(form, "Study status", new String[] {"Not started", "In progress", "Completed"}, topic.optString("status"));
        Spinner confidence = select(form, "Confidence", new String[] {"Unrated", "Weak", "Average", "Strong"}, topic.optString("confidence", "Unrated"));
        Spinner priority = select(form, "Priority", new String[] {"Normal", "High"}, topic.optString("priority", "Normal"));
        EditText due = field(form, "Study deadline · YYYY-MM-DD · optional", topic.optString("due"));
        EditText minutes = field(form, "Estimated study minutes", String.valueOf(topic.optInt("minutes", 30)));
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        note(form, "Linked notes");
        for (JSONObject linkedNote : StudyData.items(state, "notes")) {
            if (linkedNote.optString("topicId").equals(topic.optString("id"))) {
                form.addView(button(linkedNote.optString("name"), false, () -> noteDialog(linkedNote, topic)));
            }
        }
        form.addView(button("+ Note for this topic", false, () -> noteDialog(null, topic)));
        form.addView(button("More options · reorder", false, () -> topicMenu(topic)));
        dialog(topic.optString("name"), form, "Save", () -> {
            String deadline = due.getText().toString().trim();
            if (!deadline.isEmpty()) {
                // Parsing validates the deadline format; a malformed date throws and keeps the
                // sheet open.
                LocalDate.parse(deadline);
            }
            int estimate = Integer.parseInt(minutes.getText().toString());
            // Estimates must be between 5 and 480 minutes (8 hours).
            if (estimate < 5 || estimate > 480) {
                throw new Exception("Estimate 5 to 480 minutes.");
            }
            Syllabus.renameTopic(state, topic, name.getText().toString());
            StudyData.status(topic, selected(status));
            topic.put("confidence", selected(confidence));
            topic.put("priority", selected(priority));
            topic.put("due", deadline);
            topic.put("minutes", estimate);
            changed();
        });
    }

    /**
     * Revision page combining completed syllabus topics with manual revision plans; due counts are
     * computed for today before any filter is applied.
     */
    private void revisions() throws Exception {
        List<JSONObject> completed = new ArrayList<>();
        for (JSONObject topic : StudyData.items(state, "topics")) {
            if (topic.optString("status").equals("Completed")) {
                completed.add(topic);
            }
        }
        completed.addAll(RevisionPlans.items(state));
        int due = 0;
        for (JSONObject topic : completed) {
            if (RevisionPlans.due(topic, StudyData.today())) {
                due++;
            }
        }
        TextView eyebrow = text("KEEP KNOWLEDGE FRESH", 9, PURPLE, true);
        eyebrow.setLetterSpacing(0.12f);
        body.addView(eyebrow);
        heading("Revision", "", null, null);

        LinearLayout hero = card("");
        hero.setBackground(studySurface(Color.WHITE, Color.rgb(234, 247, 244), Color.rgb(214, 233, 229), 22));
        hero.addView(text("YOUR REVIEW RHYTHM", 9, TEAL, true));
        hero.addView(text(due > 0 ? quantity(due, "topic") + " ready to revisit" : "A little revision, lasting recall", 18, INK, true));
        note(hero, "Build confidence, one review at a time.");
        gap(hero);
        divider(hero);
        note(hero, due + " due now · " + completed.size() + " scheduled");
        Button add = button("+ Add revision", false, () -> revisionDialog(null, true));
        add.setBackground(touch(studySurface(Color.WHITE, Color.rgb(241, 235, 255), Color.rgb(221, 213, 246), 15)));
        body.addView(add, new LinearLayout.LayoutParams(-1, dp(46)));

        gap(body);
        dailyChips(new String[] {"Due", "Next 7 days", "All"}, reviewFilter, value -> {
            reviewFilter = value;
            scrollPosition = 0;
            render();
        });
        chips(body, allSubjects(), reviewSubject, value -> {
            reviewSubject = value;
            scrollPosition = 0;
            render();
        });

        // Items without a revisionDue key sort as "9999", which comes after any four-digit-year
        // date.
        completed.sort(Comparator.comparing(value -> value.optString("revisionDue", "9999")));
        int visible = 0;
        for (JSONObject topic : completed) {
            if (!reviewSubject.equals("All subjects") && !topic.optString("subject").equals(reviewSubject)) {
                continue;
            }
            String revisionDue = topic.optString("revisionDue");
            boolean dueToday = RevisionPlans.due(topic, StudyData.today());
            if (reviewFilter.equals("Due") && !dueToday) {
                continue;
            }
            // "Next 7 days" keeps items due now plus those whose due date is at most seven days
            // ahead, inclusive.
            if (reviewFilter.equals("Next 7 days") && !dueToday && (revisionDue.isEmpty() || revisionDue.compareTo(LocalDate.parse(StudyData.today()).plusDays(7).toString()) > 0)) {
                continue;
            }
            visible++;
            boolean manual = topic.optBoolean("manualRevision");
            LinearLayout wrap = column();
            wrap.setPadding(dp(16), dp(14), dp(16), dp(14));
            wrap.setBackground(studySurface(Color.WHITE, dueToday ? Color.rgb(255, 244, 230) : Color.rgb(237, 248, 245), dueToday ? Color.rgb(240, 225, 204) : Color.rgb(217, 234, 228), 20));

            LinearLayout content = column();
            content.addView(text(topic.optString("name"), 16, INK, true));
            note(content, topic.optString("subject"));
            note(content, RevisionPlans.lastLabel(topic, StudyData.today()));
            note(content, RevisionPlans.nextLabel(topic, StudyData.today()) + (revisionDue.isEmpty() ? "" : " · " + displayDate(revisionDue)));
            content.addView(badge(topic.has("revisionIntervalDays") ? "Every " + quantity(topic.optInt("revisionIntervalDays"), "day") : quantity(topic.optInt("revisionCount"), "review"), MUTED));
            content.setOnClickListener(ignored -> action(() -> revisionDialog(topic, manual)));
            content.setContentDescription("Edit revision schedule for " + topic.optString("name"));
            content.setFocusable(true);
            wrap.addView(content, new LinearLayout.LayoutParams(-1, -2));
            gap(wrap);
            wrap.addView(button("Photos & PDFs · " + StudyData.items(topic, "attachments").size(), false, () -> revisionAttachments(topic)));
            gap(wrap);
            // Manual plans record the review through RevisionPlans; syllabus topics are reviewed
            // through StudyData and also logged in the revision history.
            Button revised = button("Revised today", true, () -> {
                if (manual) {
                    RevisionPlans.review(state, topic, StudyData.today());
                } else {
                    StudyData.review(topic);
                    RevisionPlans.log(state, topic, StudyData.today());
                }
                changed();
            });
            revised.setBackground(touch(studySurface(Color.rgb(121, 84, 238), Color.rgb(150, 120, 245), Color.rgb(132, 95, 237), 13)));
            wrap.addView(revised, new LinearLayout.LayoutParams(-1, dp(46)));

            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, -2);
            placement.setMargins(0, dp(6), 0, dp(8));
            body.addView(wrap, placement);
        }
        if (visible == 0) {
            empty(body, "You're up to date", "Add a revision topic or change the filter to see your schedules.", "review");
        }
    }

    /**
     * Revision schedule editor: manual plans can rename and change subject, syllabus topics
     * cannot. The interval, last revised date and next date are set separately, and saving goes
     * through RevisionPlans.save.
     */
    private void revisionDialog(JSONObject entry, boolean manual) throws Exception {
        LinearLayout form = column();
        EditText name = field(form, "Topic or group", entry == null ? "" : entry.optString("name"));
        EditText subject = field(form, "Subject · editable", entry == null ? "Anatomy" : entry.optString("subject"));
        if (!manual) {
            name.setEnabled(false);
            subject.setEnabled(false);
        }
        EditText interval = field(form, "Revise in / repeat every · days", String.valueOf(entry == null ? 7 : entry.optInt("revisionIntervalDays", 7)));
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        String previous = entry == null ? "" : entry.optString("lastRevised");
        // An existing last-revised date preselects "Choose a date"; otherwise "Not recorded".
        Spinner revised = select(form, "Last revised", new String[] {"Not recorded", "Choose a date", "Days ago"}, previous.isEmpty() ? "Not recorded" : "Choose a date");
        LinearLayout dateBox = column();
        LinearLayout agoBox = column();
        EditText lastDate = dateField(dateBox, "Last revised date", previous.isEmpty() ? StudyData.today() : previous, false);
        EditText lastAgo = field(agoBox, "How many days ago?", "");
        lastAgo.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(dateBox);
        form.addView(agoBox);
        revised.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dateBox.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                agoBox.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        dateBox.setVisibility(previous.isEmpty() ? View.GONE : View.VISIBLE);
        agoBox.setVisibility(View.GONE);
        EditText nextDate = dateField(form, "Next revision date", entry == null || entry.optString("revisionDue").isEmpty() ? LocalDate.parse(StudyData.today()).plusDays(7).toString() : entry.optString("revisionDue"), false);
        interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int days = Integer.parseInt(s.toString());
                    if (days >= 1 && days <= 365) {
                        nextDate.setText(LocalDate.parse(StudyData.today()).plusDays(days).toString());
                    }
                } catch (Exception ignored) {
                    // Allow the user to erase digits without snapping the date field.
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        note(form, "Set your next date independently. Revised today records today's revision and schedules the next date using your interval.");
        if (entry != null) {
            form.addView(button("Photos & PDFs · " + StudyData.items(entry, "attachments").size(), false, () -> revisionAttachments(entry)));
        } else {
            note(form, "Save this revision first, then attach photos or PDFs.");
        }
        // Only manual plans can be removed here; syllabus topics leave the list when no longer
        // completed.
        if (entry != null && manual) {
            form.addView(button("Remove revision schedule", false, () -> {
                RevisionPlans.remove(state, entry);
                for (Dialog sheet : new ArrayList<>(editSheets)) sheet.dismiss();
                changed();
            }));
        }
        sheet(entry == null ? "Add revision" : "Edit revision", form, "Save", () -> {
            String lastRevised;
            // The last-revised value is a picked date, a date computed from a number of days ago,
            // or empty.
            if (selected(revised).equals("Choose a date")) {
                lastRevised = lastDate.getText().toString();
            } else if (selected(revised).equals("Days ago")) {
                if (lastAgo.getText().toString().trim().isEmpty()) {
                    throw new Exception("Enter how many days ago you revised.");
                }
                lastRevised = RevisionPlans.lastDate("", lastAgo.getText().toString(), StudyData.today());
            } else {
                lastRevised = "";
            }
            RevisionPlans.save(state, entry, manual, name.getText().toString(), subject.getText().toString(),
                    Integer.parseInt(interval.getText().toString()),
                    lastRevised, nextDate.getText().toString(), StudyData.today());
            // Filters reset to show everything, so the saved entry is visible even if it is not
            // due.
            reviewFilter = "All";
            reviewSubject = "All subjects";
            changed();
        });
    }

    /**
     * Bookshelf filtered by subject; each book shows chapters read and a percentage from integer
     * division, so 3 of 8 chapters shows 37%.
     */
    private void books() throws Exception {
        heading("My books", "Your chapter-by-chapter reading progress", "+ Book",
                this::newBook);
        chips(body, allSubjects(), bookSubject, value -> {
            bookSubject = value;
            scrollPosition = 0;
            render();
        });
        int visible = 0;
        for (JSONObject entry : StudyData.items(state, "books")) {
            if (!bookSubject.equals("All subjects") && !entry.optString("subject").equals(bookSubject)) continue;
            visible++;
            List<JSONObject> chapters = StudyData.items(entry, "chapters");
            int read = 0;
            for (JSONObject chapter : chapters) {
                if (chapter.optBoolean("completed")) read++;
            }
            LinearLayout row = card("");
            row = entry(row, "book", subjectColor(entry.optString("subject")),
                    entry.optString("name"),
                    entry.optString("subject") + " · " + read + " of " + chapters.size() + " chapters",
                    () -> bookDetail(entry));
            progress(row, chapters.isEmpty() ? 0 : (read * 100 / chapters.size()),
                    subjectColor(entry.optString("subject")));
        }
        if (visible == 0) {
            empty(body, "Start your bookshelf", "Add a book and paste its chapter index.", "book");
        }
    }

    /**
     * Linear search by id in a top-level array; returns null when nothing matches.
     */
    private JSONObject find(String key, String id) {
        for (JSONObject item : StudyData.items(state, key)) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    /**
     * Stores the id rather than the object, so the detail page survives recreation through
     * instance state.
     */
    private void bookDetail(JSONObject book) {
        selectedBook = book.optString("id");
        go("BookDetail");
    }

    /**
     * Book detail; a book deleted or missing since selection shows an empty state instead.
     */
    private void bookScreen() throws Exception {
        JSONObject current = find("books", selectedBook);
        if (current == null) {
            empty(body, "Book unavailable", "Return to your bookshelf and choose another book.", "book");
            return;
        }
        heading(current.optString("name"), current.optString("subject") + " · " + current.optString("edition", "Chapter index"),
                "Edit", () -> bookEditor(current));
        List<JSONObject> chapters = StudyData.items(current, "chapters");
        int read = 0;
        for (JSONObject chapter : chapters) {
            if (chapter.optBoolean("completed")) read++;
        }
        LinearLayout summary = card("");
        title(summary, read + " / " + chapters.size() + " chapters read");
        progress(summary, chapters.isEmpty() ? 0 : (read * 100 / chapters.size()),
                subjectColor(current.optString("subject")));
        note(summary, "Tick a chapter as you finish reading it.");
        if (!current.optString("url").isEmpty()) {
            summary.addView(button("Open book resource", false,
                    () -> openBrowser(current.optString("url"))));
        }
        if (chapters.isEmpty()) {
            empty(body, "Add your chapter index", "Create a book with its chapters to track your reading.", "book");
        }
        int number = 0;
        for (JSONObject chapter : chapters) {
            number++;
            // Chapters are numbered in list order with two digits, e.g. "Chapter 03".
            checkRow(body, chapter.optString("name"), "Chapter " + String.format(Locale.US, "%02d", number),
                    chapter.optBoolean("completed"), checked -> {
                        chapter.put("completed", checked);
                        changed();
                    }, null, false);
        }
    }

    /**
     * Notes and Diary pages share this builder; an open draft for this user whose kind matches the
     * page shows the inline editor instead of the list.
     */
    private void notes() throws Exception {
        if (inlineNoteDraft != null && user != null && inlineNoteOwner.equals(user.optString("id"))
                && inlineNoteDraft.optString("kind", "academic").equals("diary")
                == page.equals("Diary")) {
            inlineNotePage();
            return;
        }
        // A draft of the other kind or another user is dropped from memory; its stored copy stays
        // under its key, so opening that note later restores it.
        if (inlineNoteDraft != null) {
            clearInlineNoteEditor();
            inlineNoteDraft = null;
        }
        boolean diaryPage = page.equals("Diary");
        heading(diaryPage ? "Diary" : "Notes", diaryPage ? "Your day, on paper" : "",
                diaryPage ? "+ Entry" : "+ New note",
                () -> noteDialog(null, null));
        if (!diaryPage) chips(body, allSubjects(), noteSubject, value -> {
            noteSubject = value;
            scrollPosition = 0;
            render();
        });
        LinearLayout list = column();
        search(body, diaryPage ? "Search diary entries" : "Search your notes", noteQuery, value -> {
            noteQuery = value;
            list.removeAllViews();
            notesList(list);
        });
        gap(body);
        body.addView(list);
        notesList(list);
    }

    /**
     * Shows notes newest first by their ISO timestamp, diary entries only on Diary, with subject
     * filter and text search over title and body.
     */
    private void notesList(LinearLayout list) {
        List<JSONObject> items = new ArrayList<>(StudyData.items(state, "notes"));
        items.sort((first, second) -> second.optString("updated").compareTo(first.optString("updated")));
        int visible = 0;
        for (JSONObject item : items) {
            boolean diary = item.optString("kind", "academic").equals("diary");
            if (diary != page.equals("Diary")) continue;
            if (!diary && !noteSubject.equals("All subjects") && !item.optString("subject").equals(noteSubject)) continue;
            String content = item.optString("content");
            String title = item.optString("name");
            String haystack = (title + " " + content).toLowerCase(Locale.ROOT);
            if (!noteQuery.isEmpty() && !haystack.contains(noteQuery.toLowerCase(Locale.ROOT))) continue;
            visible++;
            LinearLayout area = column();
            area.setPadding(dp(17), dp(14), dp(17), dp(14));
            // Cards alternate two tints by their position in the visible list.
            area.setBackground(touch(studySurface(Color.WHITE, visible % 2 == 0 ? Color.rgb(237, 248, 245) : Color.rgb(245, 240, 252),
                    visible % 2 == 0 ? Color.rgb(220, 235, 230) : Color.rgb(228, 222, 241), 19)));
            area.addView(badge(diary ? "Daily diary · " + displayDate(item.optString("diaryDate", StudyData.today()))
                    : "Academic · " + item.optString("subject", "Anatomy"),
                    diary ? TEAL : subjectColor(item.optString("subject"))));
            gap(area);
            area.addView(text(title, 17, INK, true));
            TextView preview = text(content.replace('\n', ' '), 13, MUTED, false);
            preview.setMaxLines(3);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            area.addView(preview);
            gap(area);
            LinearLayout actions = row();
            actions.addView(button("Read", false, () -> readNote(item)), new LinearLayout.LayoutParams(0, dp(44), 1));
            // Editing reopens the note together with its linked topic, if it still exists.
            actions.addView(button("Open edit", false, () -> noteDialog(item, StudyData.topic(state, item.optString("topicId")))), new LinearLayout.LayoutParams(0, dp(44), 1));
            area.addView(actions);
            area.setContentDescription("Open note: " + title);
            area.setFocusable(true);
            area.setOnClickListener(ignored -> action(() -> noteDialog(item, StudyData.topic(state, item.optString("topicId")))));
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, -2);
            placement.setMargins(0, dp(5), 0, dp(8));
            list.addView(area, placement);
        }
        if (visible == 0) {
            empty(list, noteQuery.isEmpty() ? "Space for your best notes" : "No matching notes",
                    noteQuery.isEmpty() ? "Add a note here, or link one from a study topic." : "Try a different subject or search.", "note");
        }
    }

    /**
     * Exams sorted by date; "Upcoming" includes today, because only dates before today count as
     * past.
     */
    private void exams() throws Exception {
        heading("Exams and assessments", "Know your dates. Know your syllabus.", "+ Exam",
                () -> examDialog(null));
        chips(body, new String[] {"Upcoming", "Past", "All"}, examFilter, value -> {
            examFilter = value;
            scrollPosition = 0;
            render();
        });
        List<JSONObject> exams = StudyData.items(state, "exams");
        exams.sort(Comparator.comparing(value -> value.optString("date")));
        int visible = 0;
        for (JSONObject exam : exams) {
            boolean past = exam.optString("date").compareTo(StudyData.today()) < 0;
            if ((examFilter.equals("Upcoming") && past) || (examFilter.equals("Past") && !past)) {
                continue;
            }
            visible++;
            examEntry(card(""), exam);
        }
        if (visible == 0) {
            empty(body, "No assessments here",
                    examFilter.equals("Upcoming") ? "Add a written paper, practical or viva to plan ahead." : "Try a different filter to see your assessments.", "calendar");
        }
    }

    /**
     * Covered topics come from StudyData.belongs, and the bar shows completed over total, or 0
     * when the exam covers no topics.
     */
    private void examEntry(LinearLayout parent, JSONObject exam) {
        int completed = 0;
        int total = 0;
        for (JSONObject topic : StudyData.items(state, "topics")) {
            if (StudyData.belongs(topic, exam)) {
                total++;
                if (topic.optString("status").equals("Completed")) completed++;
            }
        }
        LinearLayout row = entry(parent, "calendar", PURPLE, exam.optString("name"),
                displayDate(exam.optString("date")) + " · " + exam.optString("type", "Written"),
                () -> examDetail(exam));
        row.addView(text(exam.optString("subject") + " · " + completed + " / " + total + " topics",
                12, MUTED, false));
        progress(row, total == 0 ? 0 : (completed * 100 / total), PURPLE);
    }

    /**
     * Stores the id so the detail page survives recreation.
     */
    private void examDetail(JSONObject exam) {
        selectedExam = exam.optString("id");
        go("ExamDetail");
    }

    /**
     * Exam detail: days to go, coverage and topics grouped by subject and unit; a header is drawn
     * whenever the group changes, so topics that are not adjacent in the array get repeated
     * headers.
     */
    private void examScreen() throws Exception {
        JSONObject exam = find("exams", selectedExam);
        if (exam == null) { empty(body, "Assessment unavailable", "Return to Exams and choose another assessment.", "calendar"); return; }
        heading(exam.optString("name"), displayDate(exam.optString("date")) + " · " + exam.optString("type", "Written"), "Edit", () -> examDialog(exam));
        List<JSONObject> topics = StudyData.items(state, "topics"); topics.removeIf(topic -> !StudyData.belongs(topic, exam));
        int completed = 0; for (JSONObject topic : topics) if (topic.optString("status").equals("Completed")) completed++;
        // Days between today and the exam: negative means past and 0 means today.
        LinearLayout card = card(""); long days = ChronoUnit.DAYS.between(LocalDate.parse(StudyData.today()), LocalDate.parse(exam.optString("date")));
        title(card, days < 0 ? "Past assessment" : days == 0 ? "Your assessment is today" : quantity(days, "day") + " to prepare");
        note(card, completed + " covered · " + (topics.size() - completed) + " remaining");
        progress(card, topics.isEmpty() ? 0 : completed * 100 / topics.size(), PURPLE);
        String unit = "";
        for (JSONObject topic : topics) {
            String group = topic.optString("subject") + " · " + topic.optString("unit");
            if (!group.equals(unit)) section(body, unit = group, null, null);
            checkRow(body, topic.optString("name"), topic.optString("status"), topic.optString("status").equals("Completed"), done -> { StudyData.status(topic, done ? "Completed" : "Not started"); changed(); }, () -> topicDialog(topic), false);
        }
        if (topics.isEmpty()) empty(body, "Choose your syllabus", "Edit this exam and select the topics it covers.", "study");
    }

    /**
     * Moves the month and keeps the selected day inside it; moving from 31 January to February
     * gives the 28th, or the 29th in a leap year.
     */
    private void moveCalendarMonth(int delta) {
        calendarMonth = calendarMonth.plusMonths(delta);
        calendarDay = calendarMonth.atDay(Math.min(LocalDate.parse(calendarDay).getDayOfMonth(), calendarMonth.lengthOfMonth())).toString();
        scrollPosition = 0; render();
    }

    /**
     * Sessions page: a Monday-first month grid with dots for sessions and exams, then the selected
     * day's agenda.
     */
    private void sessions() throws Exception {
        heading("Study sessions", "Calendar and daily agenda · IST", "+ Session", () -> sessionDialog(null));
        LinearLayout card = card(""), heading = row();
        heading.addView(iconButton("back", "Previous month", () -> moveCalendarMonth(-1)));
        TextView month = text(calendarMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), 18, INK, true);
        month.setGravity(Gravity.CENTER); heading.addView(month, new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(iconButton("arrow", "Next month", () -> moveCalendarMonth(1)));
        card.addView(heading);
        LinearLayout weekdays = row(); for (String day : new String[]{"M", "T", "W", "T", "F", "S", "S"}) { TextView header = text(day, 12, MUTED, true); header.setGravity(Gravity.CENTER); weekdays.addView(header, new LinearLayout.LayoutParams(0, dp(30), 1)); }
        card.addView(weekdays);
        // Weeks start on Monday; pad the grid to whole weeks.
        int first = calendarMonth.atDay(1).getDayOfWeek().getValue() - 1, cells = ((calendarMonth.lengthOfMonth() + first + 6) / 7) * 7;
        // Cell count rounds up to whole weeks; a 31-day month starting on Wednesday has first = 2
        // and (31 + 2 + 6) / 7 = 5 weeks, i.e. 35 cells.
        for (int start = 0; start < cells; start += 7) {
            LinearLayout week = row();
            for (int i = 0; i < 7; i++) {
                // Cells before the 1st or after the last day stay blank but keep their width.
                int number = start + i - first + 1; LinearLayout cell = column(); cell.setGravity(Gravity.CENTER);
                if (number > 0 && number <= calendarMonth.lengthOfMonth()) {
                    String day = calendarMonth.atDay(number).toString();
                    boolean selected = day.equals(calendarDay); TextView numberText = text(String.valueOf(number), 15, selected ? Color.WHITE : day.equals(StudyData.today()) ? PURPLE : INK, true); numberText.setGravity(Gravity.CENTER); cell.addView(numberText);
                    boolean hasSession = false, hasExam = false; for (JSONObject session : StudyData.items(state, "sessions")) if (session.optString("date").equals(day)) hasSession = true; for (JSONObject exam : StudyData.items(state, "exams")) if (exam.optString("date").equals(day)) hasExam = true;
                    LinearLayout indicators = row(); indicators.setGravity(Gravity.CENTER); if (hasSession) indicators.addView(text("•", 13, selected ? Color.WHITE : TEAL, true)); if (hasExam) indicators.addView(text("•", 13, selected ? Color.WHITE : PURPLE, true));
                    cell.addView(indicators, new LinearLayout.LayoutParams(-1, dp(17)));
                    cell.setBackground(touch(selected ? surface(PURPLE, 12) : day.equals(StudyData.today()) ? outlined(Color.WHITE, 12) : surface(Color.TRANSPARENT, 12)));
                    cell.setContentDescription(day + (hasSession ? ", sessions" : "") + (hasExam ? ", exams" : "") + (selected ? ", selected" : ""));
                    cell.setFocusable(true); cell.setOnClickListener(view -> { calendarDay = day; scrollPosition = 0; render(); });
                }
                week.addView(cell, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
            card.addView(week);
        }
        LinearLayout legend = row(); legend.addView(text("• Sessions / classes", 11, TEAL, true), new LinearLayout.LayoutParams(0, -2, 1)); legend.addView(text("• Exams / viva", 11, PURPLE, true), new LinearLayout.LayoutParams(0, -2, 1)); card.addView(legend);
        card.addView(button("Jump to today", false, () -> { calendarDay = StudyData.today(); calendarMonth = YearMonth.from(LocalDate.parse(calendarDay)); scrollPosition = 0; render(); }));

        // Past days show the agenda without an add action, matching the rule in sessionDialog.
        boolean editableDay = calendarDay.compareTo(StudyData.today()) >= 0;
        section(body, displayDate(calendarDay), editableDay ? "+ Session" : null, editableDay ? () -> sessionDialog(null) : null);
        List<JSONObject> agenda = new ArrayList<>();
        for (JSONObject session : StudyData.items(state, "sessions")) if (session.optString("date").equals(calendarDay)) agenda.add(session);
        for (JSONObject exam : StudyData.items(state, "exams")) if (exam.optString("date").equals(calendarDay)) agenda.add(exam);
        // Sorted by start time; exams without a time sort as 00:00.
        agenda.sort(Comparator.comparing(item -> item.optString("time", "00:00")));
        // Only sessions have a duration, so exams add nothing to the minute total.
        int minutes = 0; for (JSONObject item : agenda) if (item.has("duration")) minutes += item.optInt("duration");
        note(body, quantity(agenda.size(), "event") + " · " + minutes + " min of sessions");
        // Items with a duration are drawn as sessions and the rest as exam entries that open the
        // exam detail.
        for (JSONObject item : agenda) if (item.has("duration")) sessionRow(body, item); else entry(body, "calendar", PURPLE, item.optString("name"), ClockFormat.display(item.optString("time", "Time not set")) + " · " + item.optString("type", "Exam") + " · " + item.optString("subject"), () -> examDetail(item));
        if (agenda.isEmpty()) empty(body, "Your day is open", "Select a date above, then add a study block, class or practical. Exams appear here too.", "calendar");
    }

    /**
     * Session row with start, end and a next-day mark; editing a planner block reopens the
     * timetable builder with that block, and other sessions open the session form.
     */
    private void sessionRow(LinearLayout parent, JSONObject session) {
        String end = StudyData.end(session.optString("time"), session.optInt("duration", 60));
        String endsNextDay = StudyData.minutes(session.optString("time")) + session.optInt("duration", 60) >= 1440 ? " (+1 day)" : "";
        LinearLayout row = row(); LinearLayout times = column(); times.setPadding(0, 0, dp(12), 0);
        times.addView(text(ClockFormat.display(session.optString("time")), 15, PURPLE, true)); times.addView(text(ClockFormat.display(end) + endsNextDay, 11, MUTED, false));
        row.addView(times, new LinearLayout.LayoutParams(dp(96), -2));
        LinearLayout details = column(); checkRow(details, session.optString("name"), session.optString("subject", "") + (session.optString("subject").isEmpty() ? "" : " · ") + session.optString("type", "Study") + " · " + session.optInt("duration", 60) + " min", session.optBoolean("completed"), done -> { session.put("completed", done); changed(); }, () -> { if (session.optBoolean("plannerBlock")) planDay(session); else sessionDialog(session); }, false);
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(row);
    }

    /**
     * Practicals grouped by subject and type, each with a prepared checkbox that commits at once.
     */
    private void practicals() throws Exception {
        heading("Practicals and viva", "Slides, spotters and clinical confidence", null, null);
        chips(body, allSubjects(), practicalSubject, value -> { practicalSubject = value; scrollPosition = 0; render(); });
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject practical : StudyData.items(state, "practicals")) {
            if (!practicalSubject.equals("All subjects") && !practical.optString("subject").equals(practicalSubject)) continue;
            groups.computeIfAbsent(practical.optString("subject") + " · " + practical.optString("type"), ignored -> new ArrayList<>()).add(practical);
        }
        if (groups.isEmpty()) empty(body, "Your practical checklist", "Your account's practical preparation will appear here.", "lab");
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) { section(body, group.getKey(), null, null); for (JSONObject practical : group.getValue()) checkRow(body, practical.optString("name"), practical.optBoolean("completed") ? "Prepared" : "To prepare", practical.optBoolean("completed"), done -> { practical.put("completed", done); changed(); }, null, false); }
    }

    /**
     * Library page linking to secondary pages, the skeleton atlas activity and web resources.
     */
    private void more() {
        heading("Your study space", "Everything else, within easy reach", null, null);
        LinearLayout records = card(""); entry(records, "note", TEAL, "Diary", "Your everyday thoughts in a spiral notebook", () -> go("Diary")); divider(records); entry(records, "lab", TEAL, "Skeleton atlas", "3D bones, landmarks and Indian female pronunciation", () -> startActivity(new Intent(this, SkeletonAtlasActivity.class))); divider(records); entry(records, "book", PURPLE, "Books", "Chapter indexes and reading progress", () -> go("Books")); divider(records); entry(records, "calendar", TEAL, "Exams", "Written papers, practicals and viva", () -> go("Exams"));
        section(body, "Plan and prepare", null, null); LinearLayout planning = card(""); entry(planning, "review", TEAL, "History", "Study, classes, to-dos and daily activities by date", () -> go("History")); divider(planning); entry(planning, "clock", PURPLE, "Sessions", "Your study blocks and class schedule", () -> go("Sessions")); divider(planning); entry(planning, "lab", TEAL, "Practicals and viva", "Prepare slides, experiments and spotters", () -> go("Practicals"));
        divider(planning); entry(planning, "lab", Color.rgb(220, 133, 46), "3D reference lab", "Explore anatomy on the website", () -> openBrowser("https://planner.example/#lab"));
        section(body, "Your account", null, null); LinearLayout account = card(""); entry(account, "person", PURPLE, "Account and backups", "Student profile, sync and recovery", () -> go("Account")); divider(account); entry(account, "arrow", PURPLE, "Update app", "Download the latest Android version", () -> openBrowser("https://planner.example/downloads/study-android.apk"));
    }
    private void newBook() throws Exception { bookEditor(null); }

    /**
     * Book editor; StudyData.chapterIndex receives the existing chapters with the new text, one
     * chapter per line, and a new book gets a fresh id and empty URL before being added.
     */
    private void bookEditor(JSONObject book) throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Book name", book == null ? "" : book.optString("name"));
        Spinner subjectChoice = select(form, "Subject", StudyData.SUBJECTS, book == null ? subject : book.optString("subject")); EditText edition = field(form, "Edition · optional", book == null ? "" : book.optString("edition"));
        StringBuilder chapters = new StringBuilder(); if (book != null) for (JSONObject chapter : StudyData.items(book, "chapters")) { if (chapters.length() > 0) chapters.append('\n'); chapters.append(chapter.optString("name")); }
        EditText index = field(form, "Chapter index · one chapter per line", chapters.toString()); index.setSingleLine(false); index.setMinLines(6); index.setGravity(Gravity.TOP);
        if (book != null) note(form, "Keep chapter names the same to retain their completion marks. New chapters start unread.");
        dialog(book == null ? "Add a book" : "Edit book and chapters", form, "Save book", () -> { if (name.getText().toString().trim().isEmpty()) throw new Exception("Enter a book name."); JSONArray chapterItems = StudyData.chapterIndex(book == null ? null : book.optJSONArray("chapters"), index.getText().toString()); JSONObject item = book == null ? new JSONObject().put("id", UUID.randomUUID().toString()).put("url", "") : book; item.put("name", name.getText().toString().trim()).put("subject", selected(subjectChoice)).put("edition", edition.getText().toString().trim()).put("chapters", chapterItems).put("indexType", "Custom chapter index"); if (book == null) StudyData.array(state, "books").put(item); changed(); });
    }

    /**
     * One draft per owner and note key, e.g. "note-draft-<user>-new-diary" for a new diary entry.
     */
    private String noteDraftStorageKey() {
        return "note-draft-" + inlineNoteOwner + "-" + inlineNoteKey;
    }

    /**
     * Opens the inline note editor: closes sheets, resets any old editor and picks the draft
     * source, then switches to Notes or Diary to match the draft's kind and starts the 2-second
     * draft saver.
     */
    private void noteDialog(JSONObject note, JSONObject topic) throws Exception {
        for (Dialog dialog : new ArrayList<>(editSheets)) dialog.dismiss();
        // Move a diary draft saved under the generic new-note key to its own key.
        clearInlineNoteEditor(); inlineNoteOwner = user.optString("id"); String previous = "note-draft-" + inlineNoteOwner + "-new"; String pendingNew = store.get(previous); if (!pendingNew.isEmpty() && new JSONObject(pendingNew).optString("kind").equals("diary")) { String target = "note-draft-" + inlineNoteOwner + "-new-diary"; if (store.get(target).isEmpty()) store.put(target, pendingNew); store.remove(previous); }
        // A new note from the Diary page uses the diary key; an existing note uses its own id.
        inlineNoteKey = note == null ? page.equals("Diary") ? "new-diary" : "new" : note.optString("id"); String stored = store.get(noteDraftStorageKey());
        // A stored draft wins over the saved note, so unsaved edits return; otherwise the note is
        // copied, or a blank note is created with the topic's subject or the planner subject.
        inlineNoteDraft = stored.isEmpty() ? note == null ? new JSONObject().put("name", "").put("content", "").put("contentHtml", "").put("subject", topic == null ? subject : topic.optString("subject")) : StudyData.copy(note) : new JSONObject(stored);
        if (note == null) inlineNoteDraft.put("kind", page.equals("Diary") ? "diary" : "academic");
        if (topic != null) inlineNoteDraft.put("topicId", topic.optString("id"));
        // The page follows the draft's kind, so editing a diary entry from elsewhere opens the
        // Diary page.
        String targetPage = inlineNoteDraft.optString("kind", "academic").equals("diary") ? "Diary" : "Notes"; navigationMotion = !page.equals(targetPage); page = targetPage; scrollPosition = 0; render(); handler.removeCallbacks(noteDraftSaver); handler.postDelayed(noteDraftSaver, 2000);
    }
    /**
     * Builds the editor page: a header with back and Save is inserted into `root` at index 1,
     * after the app header, and fields for title, subject or diary date and template, the rich
     * editor, URL and discard/delete actions follow.
     */
    private void inlineNotePage()throws Exception{
        LinearLayout top=row(); top.setPadding(dp(16),dp(4),dp(16),dp(4)); top.setBackground(studySurface(Color.WHITE,0xFFF5F0FC,0xFFECE6F3,0)); top.addView(iconButton("back","Back to notes",this::leaveInlineNoteToList));
        top.addView(text(page.equals("Diary")?"Diary entry":inlineNoteKey.startsWith("new")?"New note":"Edit note",19,INK,true),new LinearLayout.LayoutParams(0,-2,1));
        if(!page.equals("Diary"))top.addView(iconButton("expand","Expand writing area",this::expandNote));
        top.addView(button("Save",true,this::saveInlineNote),new LinearLayout.LayoutParams(dp(80),dp(44))); root.addView(top,1,new LinearLayout.LayoutParams(-1,dp(56)));
        // Only known template names are accepted; anything else falls back to "cream".
        String savedTemplate=inlineNoteDraft.optString("diaryTemplate","cream"); if(!Arrays.asList("cream","mint","rose","blue","grid").contains(savedTemplate))savedTemplate="cream"; final boolean[] diary={page.equals("Diary")};
        LinearLayout details=column(); inlineNoteTitle=field(details,"Note title",inlineNoteDraft.optString("name")); if(diary[0]&&inlineNoteTitle.getText().toString().isEmpty())inlineNoteTitle.setText("Diary · "+displayDate(inlineNoteDraft.optString("diaryDate",StudyData.today()))); body.addView(details);
        inlineNoteKind=new Spinner(this); inlineNoteKind.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Academic","Daily diary"})); inlineNoteKind.setSelection(diary[0]?1:0);
        // The subject picker shows for academic notes and the date and template pickers for diary
        // entries; 8 and 0 are View.GONE and View.VISIBLE.
        LinearLayout academic=column(),diaryOptions=column(); inlineNoteSubject=select(academic,"Subject",StudyData.SUBJECTS,inlineNoteDraft.optString("subject","Anatomy")); inlineDiaryDate=dateField(diaryOptions,"Diary date",inlineNoteDraft.optString("diaryDate",StudyData.today()),false); inlineDiaryTemplate=select(diaryOptions,"Notebook template",new String[]{"Cream","Mint","Rose","Blue","Grid"},savedTemplate.substring(0,1).toUpperCase(Locale.ROOT)+savedTemplate.substring(1)); details.addView(academic); details.addView(diaryOptions); academic.setVisibility(diary[0]?8:0); diaryOptions.setVisibility(diary[0]?0:8);
        inlineNoteEditor=new RichNoteEditor(this,inlineNoteDraft.optString("contentHtml"),inlineNoteDraft.optString("content"),false,diary[0],savedTemplate); if(diary[0]){inlineNoteEditor.diaryDate(inlineDiaryDate.getText().toString());inlineDiaryDate.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(inlineNoteEditor!=null)inlineNoteEditor.diaryDate(s.toString());}public void afterTextChanged(Editable s){}});} inlineDiaryTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(inlineNoteEditor!=null&&diary[0])inlineNoteEditor.template(selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT));}public void onNothingSelected(AdapterView<?>p){}});
        // Diary mode hides the app header and the details panel behind a Details button, and
        // touching the writing area folds the details away again.
        if(diary[0]){details.setVisibility(8);root.getChildAt(0).setVisibility(8);top.addView(button("Details",false,()->details.setVisibility(details.getVisibility()==0?8:0)),top.getChildCount()-1,new LinearLayout.LayoutParams(dp(76),dp(44)));inlineNoteEditor.setOnTouchListener((v,e)->{if(e.getAction()==android.view.MotionEvent.ACTION_DOWN)details.setVisibility(8);return false;});}
        inlineNoteEditor.setTag("inline-rich-note-editor"); body.addView(inlineNoteEditor,new LinearLayout.LayoutParams(-1,dp(560))); gap(body); inlineNoteUrl=field(diary[0]?details:body,"Resource URL · optional",inlineNoteDraft.optString("url")); if(!diary[0])note(body,"Unfinished drafts stay saved on this device.");
        // Discard removes both the stored draft and the in-memory copy, then shows the list.
        LinearLayout actions=row(); actions.addView(button("Discard draft",false,()->{store.remove(noteDraftStorageKey());clearInlineNoteEditor();inlineNoteDraft=null;render();}),new LinearLayout.LayoutParams(0,dp(48),1));
        // Delete needs two taps: the first changes the button text and tag, the second removes the
        // note by id, drops its draft and commits.
        if(!inlineNoteKey.startsWith("new")){Button delete=button("Delete note",false,()->{});delete.setOnClickListener(v->action(()->{if(!"confirm".equals(delete.getTag())){delete.setTag("confirm");delete.setText("Confirm delete");return;}JSONArray notes=StudyData.array(state,"notes");for(int i=0;i<notes.length();i++)if(notes.getJSONObject(i).optString("id").equals(inlineNoteKey)){notes.remove(i);break;}store.remove(noteDraftStorageKey());clearInlineNoteEditor();inlineNoteDraft=null;changed();}));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1);lp.leftMargin=dp(8);actions.addView(delete,lp);}body.addView(actions); handler.removeCallbacks(noteDraftSaver);handler.postDelayed(noteDraftSaver,2000); }
    /**
     * Passes the note to the reader through the store under a one-time random key; the reader's
     * result (request 205) can reopen the note here for editing.
     */
    private void readNote(JSONObject note)throws Exception{ String id="note-reader-"+UUID.randomUUID(); store.put(id,note.toString()); startActivityForResult(new Intent(this,NoteReaderActivity.class).putExtra("key",id).putExtra("owner",user.optString("id")).putExtra("id",note.optString("id")),205); }
    /**
     * Moves the editor out of `body` into a full-height host, remembering its index and hiding
     * every other child of `root`; repeat calls do nothing.
     */
    private void expandNote(){ if(noteExpanded||inlineNoteEditor==null)return; noteExpanded=true; noteEditorIndex=body.indexOfChild(inlineNoteEditor); body.removeView(inlineNoteEditor); for(int i=0;i<root.getChildCount();i++)root.getChildAt(i).setVisibility(View.GONE); expandedNoteHost=column(); LinearLayout bar=row(); bar.setBackgroundColor(Color.WHITE); bar.addView(button("‹ Done",false,this::collapseNote),new LinearLayout.LayoutParams(0,dp(46),1)); bar.addView(button("Save",true,this::saveInlineNote),new LinearLayout.LayoutParams(0,dp(46),1)); expandedNoteHost.addView(bar); expandedNoteHost.addView(inlineNoteEditor,new LinearLayout.LayoutParams(-1,0,1)); root.addView(expandedNoteHost,new LinearLayout.LayoutParams(-1,0,1)); inlineNoteEditor.expanded(true); }
    /**
     * Reverses expandNote(); the saved index is clamped in case `body` now has fewer children.
     */
    private void collapseNote(){ if(!noteExpanded)return; noteExpanded=false; if(inlineNoteEditor!=null){expandedNoteHost.removeView(inlineNoteEditor); body.addView(inlineNoteEditor,Math.min(noteEditorIndex,body.getChildCount()),new LinearLayout.LayoutParams(-1,dp(560))); inlineNoteEditor.expanded(false);} root.removeView(expandedNoteHost); expandedNoteHost=null; for(int i=0;i<root.getChildCount();i++)root.getChildAt(i).setVisibility(View.VISIBLE); }
    /**
     * Merges annotations returned by the file viewer into every attachment with that id in topics
     * and revision plans, and only when the stored annotations are newer than the attachment's;
     * any change is committed.
     */
    private void applyFileAnnotations(String owner,String file)throws Exception{ if(user==null||!owner.equals(user.optString("id")))return; String raw=store.get(AnnotationData.key(owner,file)); if(raw.isEmpty())return; JSONObject value=new JSONObject(raw); boolean changed=false; List<JSONObject> holders=new ArrayList<>(StudyData.items(state,"topics")); holders.addAll(StudyData.items(StudyData.object(state,"study"),"revisionPlans")); for(JSONObject holder:holders)for(JSONObject item:StudyData.items(holder,"attachments"))if(item.optString("id").equals(file)&&value.optLong("updated")>item.optLong("annotationsUpdated",0)){item.put("annotations",AnnotationData.clean(value.optJSONArray("annotations"))).put("annotationsUpdated",value.optLong("updated"));changed=true;} if(changed)changed(); }
    /**
     * Writes the draft only when its JSON text changed since the last write.
     */
    private void writeInlineNoteDraft(String key,JSONObject draft)throws Exception{String snapshot=draft.toString();if(!snapshot.equals(lastInlineDraftSnapshot)){store.put(key,snapshot);lastInlineDraftSnapshot=snapshot;}}
    /**
     * Copies the form fields into the draft at once, then asks the editor for its content
     * asynchronously; the write happens only if the same draft and editor are still open, and
     * `after` runs on success and on error.
     */
    private void captureInlineNoteDraft(Runnable after){ JSONObject session=inlineNoteDraft; RichNoteEditor editor=inlineNoteEditor; if(session==null||editor==null){after.run();return;} String key=noteDraftStorageKey(); action(()->session.put("diaryTemplate",selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT)).put("kind",selected(inlineNoteKind).equals("Daily diary")?"diary":"academic").put("diaryDate",inlineDiaryDate.getText().toString()).put("name",inlineNoteTitle.getText().toString()).put("subject",selected(inlineNoteSubject)).put("url",inlineNoteUrl.getText().toString())); editor.value(value->{action(()->{if(session==inlineNoteDraft&&editor==inlineNoteEditor){session.put("content",value.optString("content")).put("contentHtml",value.optString("contentHtml"));writeInlineNoteDraft(key,session);}}); after.run();},error->{action(()->{if(session==inlineNoteDraft&&editor==inlineNoteEditor)writeInlineNoteDraft(key,session);}); after.run();}); }
    /**
     * Resets everything tied to the inline editor; the draft object itself is kept, so callers set
     * it to null when they mean to drop it.
     */
    private void clearInlineNoteEditor(){ collapseNote(); handler.removeCallbacks(noteDraftSaver); if(inlineNoteEditor!=null){inlineNoteEditor.destroy();inlineNoteEditor=null;} inlineNoteTitle=null;inlineNoteUrl=null;inlineNoteSubject=null;inlineNoteKind=null;inlineDiaryTemplate=null;inlineDiaryDate=null; lastInlineDraftSnapshot=""; leavingNote=false; }
    /**
     * Saves the draft and returns to the list once the capture finishes.
     */
    private void leaveInlineNoteToList(){ if(leavingNote)return; leavingNote=true; captureInlineNoteDraft(()->{clearInlineNoteEditor();inlineNoteDraft=null;scrollPosition=0;render();}); }
    /**
     * Validates the title and an optional http(s) URL, then reads the editor content
     * asynchronously. An empty body is rejected; diary entries need a valid date and lose any
     * topic link. The note is replaced by id or appended, and the draft is removed before
     * committing.
     */
    private void saveInlineNote(){ if(inlineNoteEditor==null||leavingNote)return; String title=inlineNoteTitle.getText().toString().trim(); String link=inlineNoteUrl.getText().toString().trim(); if(title.isEmpty()){message("Enter a note title.");return;} if(!link.isEmpty()&&!link.startsWith("https://")&&!link.startsWith("http://")){message("Use an http or https resource URL.");return;} leavingNote=true; inlineNoteEditor.value(content->action(()->{leavingNote=false;if(user==null||!inlineNoteOwner.equals(user.optString("id")))return; if(content.optString("content").trim().isEmpty())throw new Exception("Write something in your note."); JSONObject note=StudyData.copy(inlineNoteDraft); boolean diaryKind=selected(inlineNoteKind).equals("Daily diary"); note.put("kind",diaryKind?"diary":"academic"); if(diaryKind){String date=inlineDiaryDate.getText().toString();LocalDate.parse(date);note.put("diaryDate",date).put("diaryTemplate",selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT)).put("topicId","").put("topic","");}else note.remove("diaryDate"); note.put("id",inlineNoteKey.startsWith("new")?UUID.randomUUID().toString():inlineNoteKey).put("name",title).put("subject",selected(inlineNoteSubject)).put("url",link).put("content",content.getString("content")).put("contentHtml",content.getString("contentHtml")).put("updated",Instant.now().toString()); JSONArray notes=StudyData.array(state,"notes"); boolean replaced=false; for(int i=0;i<notes.length();i++)if(notes.getJSONObject(i).optString("id").equals(note.optString("id"))){notes.put(i,note);replaced=true;break;} if(!replaced)notes.put(note); store.remove(noteDraftStorageKey()); clearInlineNoteEditor(); inlineNoteDraft=null; changed();}),error->{leavingNote=false;message(error);}); }
    /**
     * Read-only field that opens a date picker at its current value, or at today when that does
     * not parse; `min` blocks dates before today.
     */
    private EditText dateField(LinearLayout parent,String label,String value,boolean min){EditText field=field(parent,label,value);field.setFocusable(false);field.setOnClickListener(v->{LocalDate picked;try{picked=LocalDate.parse(field.getText().toString());}catch(Exception e){picked=LocalDate.parse(StudyData.today());}DatePickerDialog picker=new DatePickerDialog(this,(view,year,month,day)->field.setText(LocalDate.of(year,month+1,day).toString()),picked.getYear(),picked.getMonthValue()-1,picked.getDayOfMonth());if(min){LocalDate today=LocalDate.parse(StudyData.today());picker.getDatePicker().setMinDate(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());}picker.show();});return field;}
    /**
     * Read-only field holding a display time; the picker starts from the canonical time and writes
     * the chosen time back in display form.
     */
    private EditText timeField(LinearLayout parent,String label,String value){EditText field=field(parent,label,ClockFormat.display(value));field.setFocusable(false);field.setOnClickListener(v->{LocalTime picked=LocalTime.parse(ClockFormat.canonical(field.getText().toString()));new TimePickerDialog(this,(view,hour,minute)->field.setText(ClockFormat.display(String.format(Locale.US,"%02d:%02d",hour,minute))),picked.getHour(),picked.getMinute(),false).show();});return field;}
    /**
     * Exam form: a new exam must be dated today or later, and the selected topic ids are kept only
     * if they still exist and belong to the chosen subject; with "Use selected syllabus topics"
     * ticked at least one must remain.
     */
    private void examDialog(JSONObject current)throws Exception{LinearLayout fields=column();EditText name=field(fields,"Assessment name",current==null?"":current.optString("name"));EditText date=dateField(fields,"Date",current==null?StudyData.today():current.optString("date"),current==null);Spinner type=select(fields,"Assessment type",StudyData.EXAM_TYPES,current==null?"Written":current.optString("type"));Spinner scope=select(fields,"Subject",new String[]{"All subjects","Anatomy","Physiology","Biochemistry"},current==null?"All subjects":current.optString("subject"));Set<String> chosen=new HashSet<>();if(current!=null&&current.optJSONArray("topicIds")!=null)for(int i=0;i<current.optJSONArray("topicIds").length();i++)chosen.add(current.optJSONArray("topicIds").optString(i));CheckBox useSyllabus=new CheckBox(this);useSyllabus.setText("Use selected syllabus topics");useSyllabus.setChecked(current!=null&&current.optString("scope").equals("selected"));fields.addView(useSyllabus);TextView chosenView=text(quantity(chosen.size(),"topic")+" selected",13,MUTED,false);fields.addView(chosenView);fields.addView(button("Choose topics from main syllabus",false,()->chooseSyllabus(scope,chosen,useSyllabus,chosenView)));dialog(current==null?"New assessment":"Edit assessment",fields,"Save",()->{String title=name.getText().toString().trim();String day=date.getText().toString();if(title.isEmpty())throw new Exception("Name your assessment.");LocalDate.parse(day);if(current==null&&day.compareTo(StudyData.today())<0)throw new Exception("Choose today or a future date.");Set<String> ids=new LinkedHashSet<>();for(JSONObject topic:StudyData.items(state,"topics"))if(chosen.contains(topic.optString("id"))&&(selected(scope).equals("All subjects")||topic.optString("subject").equals(selected(scope))))ids.add(topic.optString("id"));if(useSyllabus.isChecked()&&ids.isEmpty())throw new Exception("Choose at least one syllabus topic for this subject.");JSONObject exam=current==null?new JSONObject().put("id",UUID.randomUUID().toString()):current;exam.put("name",title).put("date",day).put("type",selected(type)).put("subject",selected(scope)).put("scope",useSyllabus.isChecked()?"selected":"all").put("topicIds",new JSONArray(ids));if(current==null)StudyData.array(state,"exams").put(exam);changed();});}

    /**
     * Callback for network(); it may throw, since it runs inside action().
     */
    interface Reply { void done(JSONObject response) throws Exception; }

    /**
     * Session form: the default day is the selected calendar day on the Sessions page if not past,
     * else today, and the default start is now for today or 09:00 for another day.
     */
    private void sessionDialog(JSONObject session) throws Exception {
        String date;
        if (page.equals("Sessions") && calendarDay.compareTo(StudyData.today()) >= 0) {
            date = calendarDay;
        } else {
            date = StudyData.today();
        }
        String start;
        if (date.equals(StudyData.today())) {
            start = StudyData.nowTime();
        } else {
            start = "09:00";
        }
        int defaultDuration = 60;
        if (session == null) {
            // A new session starts after the last session that ends later on that day.
            LocalDateTime latestEnd = null;
            // Finds the latest end among that day's sessions, even one that runs past midnight.
            for (JSONObject other : StudyData.items(state, "sessions")) {
                if (other.optString("date").equals(date)) {
                    LocalDateTime end = LocalDateTime.parse(other.optString("date") + "T"
                            + other.optString("time")).plusMinutes(other.optInt("duration", 60));
                    if (latestEnd != null && !end.isAfter(latestEnd)) {
                        continue;
                    }
                    latestEnd = end;
                }
            }
            LocalDateTime proposed = LocalDateTime.parse(date + "T" + start);
            // If that end is later than the proposed start, the new session starts there; a last
            // session ending 10:30 pushes a proposed 10:00 start to 10:30.
            if (latestEnd != null && latestEnd.isAfter(proposed)) {
                date = latestEnd.toLocalDate().toString();
                start = latestEnd.toLocalTime().toString();
            }
        } else {
            date = session.optString("date");
            start = session.optString("time");
        }
        LinearLayout layout = column();
        EditText nameField = field(layout, "Session name", session == null ? "" : session.optString("name"));
        EditText dateInput = dateField(layout, "Date", date, true);
        EditText startInput = timeField(layout, "Start time \u00b7 IST", start);
        EditText endInput = timeField(layout, "End time \u00b7 IST",
                StudyData.end(start, session != null ? session.optInt("duration", 60) : defaultDuration));
        Spinner typeSpinner = select(layout, "Type",
                new String[]{"Study", "Revision", "Practical", "Viva", "Written", "Class", "Break", "Other"},
                session != null ? session.optString("type", "Study") : "Study");
        note(layout,
                "A new session defaults to one hour. An earlier end time means the next day; maximum duration is 12 hours.");
        dialog(session == null ? "New session" : "Edit session", layout, "Save", () -> {
            String name = nameField.getText().toString().trim();
            String day = dateInput.getText().toString();
            String startTime = ClockFormat.canonical(startInput.getText().toString());
            String endTime = ClockFormat.canonical(endInput.getText().toString());
            if (name.isEmpty()) {
                throw new Exception("Name your session.");
            }
            if (day.compareTo(StudyData.today()) < 0) {
                throw new Exception("Sessions cannot be scheduled for a past date.");
            }
            // Duration is end minus start; 21:00 to 01:00 gives −1200, plus 1440 = 240 minutes.
            int duration = StudyData.minutes(endTime) - StudyData.minutes(startTime);
            // An end time before the start time runs into the next day.
            if (duration <= 0) {
                duration += 1440;
            }
            // Accepts 5 to 720 minutes (12 hours).
            if (duration < 5 || duration > 720) {
                throw new Exception("Choose a duration from 5 minutes to 12 hours.");
            }
            JSONArray sessions = StudyData.array(state, "sessions");
            // Overlap checks ignore the session being edited by passing its id.
            if (StudyData.overlap(sessions, day, startTime, duration, session == null ? "" : session.optString("id"))) {
                throw new Exception("This overlaps another session. Choose another time.");
            }
            JSONObject target;
            if (session == null) {
                target = new JSONObject().put("id", UUID.randomUUID().toString()).put("completed", false)
                        .put("topicIds", new JSONArray());
            } else {
                target = session;
            }
            // Sessions created here have no subject field, so they get "All subjects"; an existing
            // subject is kept.
            if (!target.has("subject")) {
                target.put("subject", "All subjects");
            }
            target.put("name", name).put("date", day).put("time", startTime).put("duration", duration).put("type", selected(typeSpinner));
            if (session == null) {
                sessions.put(target);
            }
            RecentEntries.remember(state, target);
            changed();
        });
    }

    /**
     * Profile setup: name up to 100 characters, college and syllabus up to 200, and 0.5 to 16
     * daily hours; saving marks setup complete and builds a plan for those hours.
     */
    private void setup() throws Exception {
        LinearLayout layout = column();
        EditText nameField = field(layout, "Your name", profile("name", user.optString("name", "Student")));
        EditText collegeField = field(layout, "College", profile("college", ""));
        EditText syllabusField = field(layout, "Syllabus or university", profile("syllabus", ""));
        EditText hoursField = field(layout, "Daily study hours",
                String.valueOf(StudyData.object(state, "study").optDouble("dailyHours", 3.0)));
        hoursField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialog("Set up your study space", layout, "Save and plan", () -> {
            String name = nameField.getText().toString().trim();
            String college = collegeField.getText().toString().trim();
            String syllabus = syllabusField.getText().toString().trim();
            if (name.isEmpty() || college.isEmpty() || syllabus.isEmpty() || name.length() > 100 || college.length() > 200
                    || syllabus.length() > 200) {
                throw new Exception("Enter your name, college and syllabus (up to 200 characters).");
            }
            double hours = Double.parseDouble(hoursField.getText().toString());
            if (hours < 0.5 || hours > 16.0) {
                throw new Exception("Choose 0.5 to 16 study hours.");
            }
            StudyData.object(state, "profile").put("name", name).put("college", college).put("syllabus", syllabus)
                    .put("setupComplete", true);
            StudyData.buildPlan(state, hours);
            changed();
        });
    }

    /**
     * Runs one API call on the worker and hands the response to `callback` on the main thread
     * through action(); failures show their message, and a 401 also drops the session and returns
     * to sign-in.
     */
    private void network(String path, String method, JSONObject body, Reply callback) {
        worker.execute(() -> {
            try {
                JSONObject response = api.call(path, method, body);
                runOnUiThread(() -> action(() -> callback.done(response)));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // An expired session sends the user back to sign in.
                    if (e instanceof Api.Failure && ((Api.Failure) e).status == 401) {
                        api.session = "";
                        store.remove("session");
                        ready = false;
                        render();
                    }
                    message(e.getMessage());
                });
            }
        });
    }

    /**
     * Topic selection sheet for an exam: it works on a copy of the selection, filters topics by
     * the chosen subject, and writes the copy back only when "Use selected topics" is tapped.
     */
    private void chooseSyllabus(Spinner subjectSpinner, Set<String> selectedIds, CheckBox syllabusBox, TextView countLabel) {
        List<JSONObject> topics = StudyData.items(state, "topics");
        String subject = selected(subjectSpinner);
        topics.removeIf(topic -> !subject.equals("All subjects")
                && !topic.optString("subject").equals(subject));
        Set<String> topicIds = new HashSet<>();
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        groups.add("All topic groups");
        for (JSONObject topic : topics) {
            topicIds.add(topic.optString("id"));
            groups.add(topic.optString("subject") + " \u00b7 " + topic.optString("unit"));
        }
        Set<String> chosen = new HashSet<>(selectedIds);
        // Ids of topics outside the current subject are dropped from the working copy, so
        // switching subject starts from its own topics.
        chosen.retainAll(topicIds);
        Dialog dialog = new Dialog(this);
        trackSheet(dialog);
        LinearLayout layout = column();
        // Same bottom-sheet layout as sheet() but with a taller 92% window and no Cancel/Save row.
        layout.setPadding(dp(20.0F), dp(12.0F), dp(20.0F), dp(16.0F));
        layout.setBackground(surface(-1, 24));
        LinearLayout header = row();
        header.addView(text("Choose syllabus", 22, INK, true), new LinearLayout.LayoutParams(0, -2, 1.0F));
        header.addView(iconButton("close", "Close syllabus selection", dialog::dismiss));
        layout.addView(header);
        TextView selectedLabel = text(quantity(chosen.size(), "topic") + " selected", 13, PURPLE, true);
        layout.addView(selectedLabel);
        Spinner groupSpinner = select(layout, "", groups.toArray(new String[0]), "All topic groups");
        // One-element holders let the search listener reach the query and the update runnable
        // defined later.
        String[] query = {""};
        LinearLayout list = column();
        Runnable[] update = {null};
        search(layout, "Find a topic", "", value -> {
            query[0] = value;
            Runnable runnable = update[0];
            if (runnable != null) {
                runnable.run();
            }
        });
        LinearLayout actions = row();
        TextView selectShown = text("Select shown", 13, PURPLE, true);
        TextView clearShown = text("Clear shown", 13, MUTED, true);
        TextView[] actionViews = {selectShown, clearShown};
        for (int index = 0; index < 2; index++) {
            TextView actionView = actionViews[index];
            actionView.setMinHeight(dp(48.0F));
            actionView.setGravity(Gravity.CENTER);
            actions.addView(actionView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        layout.addView(actions);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(list);
        layout.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Topics in the chosen group that match the search text.
        Predicate<JSONObject> shown = topic -> (selected(groupSpinner).equals("All topic groups")
                || selected(groupSpinner).equals(topic.optString("subject") + " \u00b7 " + topic.optString("unit")))
                && (query[0].isEmpty() || (topic.optString("name") + " " + topic.optString("unit"))
                .toLowerCase(Locale.ROOT).contains(query[0].toLowerCase(Locale.ROOT)));
        // Rebuilds the checkbox list for topics that pass the group and search filters, adding a
        // group label whenever the group changes, and refreshes the selected count.
        update[0] = () -> {
            list.removeAllViews();
            String lastGroup = "";
            int count = 0;
            for (JSONObject topic : topics) {
                if (!shown.test(topic)) {
                    continue;
                }
                count++;
                String group = topic.optString("subject") + " \u00b7 " + topic.optString("unit");
                if (!group.equals(lastGroup)) {
                    list.addView(text(group, 12, MUTED, true));
                    lastGroup = group;
                }
                CheckBox check = new CheckBox(this);
                check.setText(topic.optString("name"));
                check.setTextColor(INK);
                check.setTextSize(14.0F);
                check.setMinHeight(dp(48.0F));
                check.setButtonTintList(ColorStateList.valueOf(PURPLE));
                // Each checkbox starts from the working copy and changes only that copy.
                check.setChecked(chosen.contains(topic.optString("id")));
                list.addView(check);
                check.setOnCheckedChangeListener((button, checked) -> {
                    String id = topic.optString("id");
                    if (checked) {
                        chosen.add(id);
                    } else {
                        chosen.remove(id);
                    }
                    selectedLabel.setText(quantity(chosen.size(), "topic") + " selected");
                });
            }
            if (count == 0) {
                empty(list, "No matching topics", "Try another group or search.", "search");
            }
            selectedLabel.setText(quantity(chosen.size(), "topic") + " selected");
        };
        // Changing the group redraws the list with the new filter.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                update[0].run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // "Select shown" and "Clear shown" act only on topics passing the current filters, then
        // redraw.
        selectShown.setOnClickListener(v -> {
            for (JSONObject topic : topics) {
                if (shown.test(topic)) {
                    chosen.add(topic.optString("id"));
                }
            }
            update[0].run();
        });
        clearShown.setOnClickListener(v -> {
            for (JSONObject topic : topics) {
                if (shown.test(topic)) {
                    chosen.remove(topic.optString("id"));
                }
            }
            update[0].run();
        });
        divider(layout);
        // Copies the working selection into the caller's set, ticks the syllabus box and updates
        // the caller's count.
        layout.addView(button("Use selected topics", true, () -> {
            selectedIds.clear();
            selectedIds.addAll(chosen);
            syllabusBox.setChecked(true);
            countLabel.setText(quantity(selectedIds.size(), "topic") + " selected");
            dialog.dismiss();
        }));
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        if (window != null) {
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600.0F)),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.92));
        }
        // Draws the list after show(), once the dialog is on screen.
        update[0].run();
    }

    /**
     * Opens a Today tab from a widget tap, only for the widget's owner and for "Plan", "Classes"
     * or "To-do"; the extra is removed so it is handled once, and an open note is saved first.
     */
    private boolean openWidget(Intent intent) {
        String section = intent.getStringExtra("widgetSection");
        if (section != null) {
            JSONObject user = this.user;
            // Only open the section when the widget belongs to the signed-in user.
            if (user != null && user.optString("id").equals(intent.getStringExtra("widgetOwner"))
                    && Arrays.asList(new String[]{"Plan", "Classes", "To-do"}).contains(section)) {
                intent.removeExtra("widgetSection");
                if (inlineNoteDraft != null) {
                    captureInlineNoteDraft(() -> {
                        clearInlineNoteEditor();
                        inlineNoteDraft = null;
                        this.todaySection = section;
                        go("Today");
                    });
                } else {
                    todaySection = section;
                    go("Today");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Appearance page; a settings change updates widgets and recreates the activity so every view
     * is rebuilt with the new look.
     */
    private void appearance() {
        heading("Appearance", "Make your study space comfortable", null, null);
        body.addView(AppearanceControls.create(this, true, () -> {
            StudyWidget.updateAll(this);
            recreate();
        }));
        note(body, "Reading settings apply to Notes and Diary reading on this device.");
        body.addView(button("Add home-screen widget", false, () -> StudyWidget.pin(this)));
    }

    /**
     * Account page: profile, sync status, conflict choice, backups, export/import, notifications,
     * personalisation, help and sign-out.
     */
    private void account() throws Exception {
        heading("Account and sync", "Your profile, progress and peace of mind", null, null);
        LinearLayout profileCard = card("");
        entry(profileCard, "person", PURPLE, profile("name", this.user.optString("name", "Student")),
                profile("college", "Add your college"), this::setup);
        JSONObject user = this.user;
        note(profileCard, user.optString("login", user.optString("email", "")));
        divider(profileCard);
        entry(profileCard, "cloud", TEAL, syncText,
                dirty ? "Your latest edits are saved on this device" : "Your study space is connected",
                () -> sync(true));
        LinearLayout updateCard = card("");
        entry(updateCard, "arrow", PURPLE, "Update app",
                "Installed: " + AppUpdates.installedVersion(this) + " \u00b7 Download the latest Android version",
                () -> openBrowser("https://study-hub.example/downloads/app-android.apk"));
        if (conflict) {
            LinearLayout conflictCard = card("Choose your latest progress");
            note(conflictCard, "Another device has made changes. A recovery copy is kept before you choose.");
            // Shown only during a conflict; both choices keep the device copy as a recovery copy
            // before continuing.
            conflictCard.addView(button("Use account version", true, () -> resolveConflict(true)));
            conflictCard.addView(button("Keep this device's version", false, () -> resolveConflict(false)));
        }
        section(body, "Backups", null, null);
        LinearLayout backupCard = card("");
        entry(backupCard, "cloud", PURPLE, "Back up account now", "Automatic account backups also run nightly",
                () -> backup(false));
        divider(backupCard);
        entry(backupCard, "cloud", TEAL, "Back up to Google Drive", "Save a copy in your connected Drive",
                () -> backup(true));
        divider(backupCard);
        entry(backupCard, "plus", PURPLE, "Connect Google Drive", "Grant optional backup permission", this::beginAuth);
        divider(backupCard);
        entry(backupCard, "review", PURPLE, "Restore account backup", "Preview a backup before restoring", this::chooseBackup);
        section(body, "Keep a copy", null, null);
        LinearLayout copyCard = card("");
        entry(copyCard, "note", PURPLE, "Export JSON backup", "Save a study-data file on your phone",
                () -> exportFile(false));
        divider(copyCard);
        entry(copyCard, "note", TEAL, "Import JSON backup", "Review a saved file before restoring", () -> {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.setType("application/json");
            intent.addCategory("android.intent.category.OPENABLE");
            // Request 102 returns the chosen JSON file to onActivityResult for import.
            startActivityForResult(intent, 102);
        });
        // The recovery export appears only when a recovery copy exists for this user.
        if (!store.get("recovery-" + this.user.optString("id")).isEmpty()) {
            divider(copyCard);
            entry(copyCard, "review", PURPLE, "Export previous workspace", "Download your recovery copy",
                    () -> exportFile(true));
        }
        entry(updateCard, "bell", TEAL, "Update notifications",
                updates.notificationsAllowed() ? "Enabled \u00b7 Alerts for new app versions"
                : "Enable alerts for new app versions", updates::enableNotifications);
        entry(updateCard, "bell", TEAL, "Daily work and to-do notifications",
                TaskReminders.allowed(this) ? "About 5 minutes before \u00b7 Enabled" : "Enable app notifications",
                this::enableTaskReminders);
        section(body, "Personalise", null, null);
        LinearLayout personaliseCard = card("");
        entry(personaliseCard, "note", PURPLE, "Appearance and reading", "Dark mode, text size, spacing and page colour",
                () -> go("Appearance"));
        divider(personaliseCard);
        entry(personaliseCard, "home", TEAL, "Home-screen widget", "Current block, next class and to-dos",
                () -> StudyWidget.pin(this));
        section(body, "Help and information", null, null);
        LinearLayout helpCard = card("");
        entry(helpCard, "note", PURPLE, "How the notes editor works", "Formatting, highlighting, reading and diary notes",
                () -> go("EditorGuide"));
        divider(helpCard);
        entry(helpCard, "person", PURPLE, "Student setup", "Name, college, syllabus and daily goal", this::setup);
        divider(helpCard);
        entry(helpCard, "note", MUTED, "Privacy policy", "How your data is stored and used",
                () -> openBrowser("https://study-hub.example/privacy"));
        divider(helpCard);
        entry(helpCard, "note", MUTED, "Terms of Service", "Using MedStudy",
                () -> openBrowser("https://study-hub.example/terms"));
        divider(helpCard);
        entry(helpCard, "person", MUTED, "Support", "Get help with your study space",
                () -> openBrowser("https://study-hub.example/contact"));
        note(body, "MedStudy for Android \u00b7 Version " + AppUpdates.installedVersion(this));
        // Sign-out is refused while edits are unsynced, a save is running or a conflict is open,
        // so no device-only change is lost.
        body.addView(button("Sign out", false, () -> {
            if (dirty || syncing || conflict) {
                throw new Exception("Sync or export your pending changes before signing out.");
            }
            // After the server confirms logout, every locally kept item for this account is
            // removed: workspace, recovery copy, focus timer, reminders, session and user. State
            // and flags are then reset and Google's remembered choice cleared.
            new AlertDialog.Builder(this).setTitle("Sign out?")
                    .setMessage("Your synced progress stays in your account. This device's saved account copy will be removed.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Sign out",
                    (dialogInterface, which) -> network("/api/logout", "POST", new JSONObject(), response -> {
                // Remove everything this device keeps for the account.
                store.remove("workspace-" + this.user.optString("id"));
                store.remove("recovery-" + this.user.optString("id"));
                FocusTimerService.send(this, FocusTimerService.STOP);
                getSharedPreferences(FocusTimerState.PREFS, MODE_PRIVATE).edit().clear().commit();
                TaskReminders.clear(this);
                store.remove("reminders-" + this.user.optString("id"));
                store.remove("session");
                store.remove("user");
                api.session = "";
                state = null;
                this.user = null;
                StudyWidget.updateAll(this);
                ready = false;
                dirty = false;
                conflict = false;
                clearGoogleCredentialState();
                scrollPosition = 0;
                render();
            })).show();
        }));
    }

    private void editorGuide() {
        heading("Editor guide", "A few controls, clearer notes", null, null);
        String[][] topics = {{"Notes and Diary",
                "Notes contains your academic notes. Open Library \u2192 Diary for dated personal entries, five spiral templates, plain text and bullets. Existing diary entries are kept there."},
                {"Bold, Italic and Underline",
                "Select existing text, then tap the labelled button. Or place the cursor, switch the button on, and type. A filled button means it is on; tap again to turn it off."},
                {"Highlight and colours",
                "Select text and tap Highlight. New writing stays unhighlighted. Tap again to stop selecting highlights. Remove highlight clears the selected highlight. The four A buttons set the text colour."},
                {"Lists and more tools",
                "Bullets and Numbered list format the current paragraph. More reveals headings, alignment, indent, quotes, code, links, tables and a divider. Undo and Redo change your last editing actions."},
                {"Links and checklists",
                "Select words before adding a link; enter a full https:// URL and tap Insert. Checklist adds a task you can tick while editing. Invalid links are rejected."},
                {"Reading and expanded writing",
                "Read opens a saved note without editing. Open edit returns to the writer. Tap the expand icon for a larger writing area. Drag the toolbar by its dotted handle or dock it at any edge; Done returns to the regular writer."},
                {"Saving",
                "Save commits the note to your workspace. Unfinished drafts stay on this device. The notes editor guide is always available in Account."}};
        // Seven help cards, one per title and text pair in `topics`.
        for (int index = 0; index < 7; index++) {
            String[] topic = topics[index];
            note(card(topic[0]), topic[1]);
        }
    }

    /**
     * Backups run only on a fully synced workspace; otherwise a sync starts and the user is asked
     * to retry. A reply without ok:true counts as failure.
     */
    private void backup(boolean toDrive) throws Exception {
        if (dirty || syncing || conflict) {
            sync(false);
            throw new Exception("Wait for saving to finish, then try backup again.");
        }
        network(toDrive ? "/api/drive-backup" : "/api/backup", "POST", new JSONObject(), response -> {
            if (!response.optBoolean("ok")) {
                throw new Exception("Backup could not be confirmed.");
            }
            syncText = "Backed up";
            TextView statusLabel = this.statusLabel;
            if (statusLabel != null) {
                statusLabel.setText("Backed up");
            }
        });
    }

    /**
     * Lists server backups by name; picking one downloads it (the name URL-encoded) and hands it
     * to the restore confirmation.
     */
    private void chooseBackup() {
        network("/api/backups", "GET", null, response -> {
            JSONArray backups = response.optJSONArray("backups");
            if (backups != null && backups.length() != 0) {
                String[] names = new String[backups.length()];
                for (int index = 0; index < backups.length(); index++) {
                    names[index] = backups.getJSONObject(index).getString("name");
                }
                new AlertDialog.Builder(this).setTitle("Choose a backup")
                        .setItems(names,
                        (dialogInterface, which) -> network("/api/backups/" + Uri.encode(names[which]), "GET", null, this::confirmRestore))
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            message("No account backups yet. Create one first.");
        });
    }

    /**
     * Validates the backup, then shows its topic, book and note counts before asking to restore.
     */
    private void confirmRestore(JSONObject restored) throws Exception {
        StudyData.validate(restored);
        new AlertDialog.Builder(this).setTitle("Restore this workspace?")
                .setMessage(restored.getJSONArray("topics").length()+" topics · "+restored.getJSONArray("books").length()+" books · "+restored.getJSONArray("notes").length()+" notes\n\nYour current workspace will be saved as a recovery copy first. Uploaded files are not included in JSON backups.")
                .setNegativeButton("Cancel", null).setPositiveButton("Restore", (d, i)->action(()->restore(restored))).show();
    }
    /**
     * Restore keeps the current workspace as a recovery copy, checks the server revision still
     * matches the local one (else a 409 conflict), makes a server backup when the account already
     * has a workspace, then PUTs the restored state. Local state changes only after the server
     * accepts it and only for the same user.
     */
    private void restore(JSONObject restored) throws Exception {
        if (dirty || syncing || conflict) throw new Exception("Sync your changes and resolve conflicts before restoring.");
        String restoredUser = user.optString("id");
        String previousState = state.toString();
        String previousRevision = revision;
        store.put("recovery-"+restoredUser, previousState);
        ProgressDialog wait = ProgressDialog.show(this,"Restoring workspace","Keeping a safety copy and checking your account…",true,false);
        worker.execute(()->{ try {
            JSONObject server = api.call("/api/workspace", "GET", null);
            String remoteRevision = server.isNull("revision") ? "" : server.optString("revision");
            if (!remoteRevision.equals(previousRevision)) throw new Api.Failure(409, "Another device has newer changes. Refresh before restoring.");
            if (server.optJSONObject("state") != null && !api.call("/api/backup","POST",new JSONObject()).optBoolean("ok")) throw new Exception("Could not create a safety backup.");
            JSONObject pushed = api.call("/api/workspace", "PUT", new JSONObject().put("state", restored).put("revision", remoteRevision.isEmpty() ? JSONObject.NULL : remoteRevision));
            runOnUiThread(()->action(()->{ wait.dismiss();
                if (this.user==null || !restoredUser.equals(this.user.optString("id"))) return;
                state = restored; revision = pushed.getString("revision"); dirty=false; syncText="Saved"; cache(); render(); message("Restored. Your previous workspace is saved in Account."); })); }
        catch (Exception e) { runOnUiThread(()->{ wait.dismiss(); if (e instanceof Api.Failure && ((Api.Failure)e).status == 409) { conflict=true; syncText="Needs attention"; } render(); message("Restore failed: "+e.getMessage()+" Your device workspace was kept."); }); } }); }
    /**
     * Resolves a conflict: the device copy is saved for recovery, then the server version is taken
     * if requested and present; otherwise the device version stays dirty and is uploaded against
     * the fresh revision.
     */
    private void resolveConflict(boolean useServer) throws Exception {
        if (syncing) throw new Exception("Wait for the current save.");
        String device = state.toString();
        store.put("recovery-"+user.optString("id"), device);
        network("/api/workspace","GET",null,data->{ revision = data.isNull("revision")?"":data.optString("revision");
            if (useServer&&data.optJSONObject("state")!=null){ state=data.getJSONObject("state"); dirty=false; syncText="Saved"; } else dirty=true;
            conflict=false; cache(); render(); if(dirty) sync(false); message("Previous device version saved as a recovery copy."); });
    }

    /**
     * Finds an attachment target again after an upload: manual plans by id among revision plans,
     * syllabus topics through StudyData.topic; null if it was deleted.
     */
    private JSONObject revisionFileTarget(String id, boolean manual) throws Exception {
        if (manual) { for (JSONObject item : RevisionPlans.items(state)) if (item.optString("id").equals(id)) return item; return null; }
        return StudyData.topic(state,id);
    }
    /**
     * Attachment sheet for a revision, with Photo and PDF add buttons and the current file list.
     */
    private void revisionAttachments(JSONObject target) throws Exception {
        LinearLayout p=column(); note(p,"Photos up to 5 MB · PDFs up to 50 MB each");
        LinearLayout row=row();
        for(String kind:new String[]{"Photo","PDF"}){ Button add=button("+ "+kind,false,()->chooseRevisionFile(target,kind.equals("PDF"))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1); lp.rightMargin=dp(6); row.addView(add,lp); }
        p.addView(row); LinearLayout files=column(); p.addView(files); drawRevisionFiles(files,target);
        sheet("Revision files",p,"Done",()->{});
    }
    /**
     * Lists attachments with their size in MB to one decimal (2,621,440 bytes shows "2.5 MB");
     * removing one deletes only its reference from this revision, commits and redraws the list.
     */
    private void drawRevisionFiles(LinearLayout p, JSONObject target) throws Exception { p.removeAllViews();
        if(StudyData.items(target,"attachments").isEmpty()) note(p,"Keep diagrams, handwritten photos and PDFs with this revision.");
        for(JSONObject att:StudyData.items(target,"attachments")){ LinearLayout r=row(); entry(r,att.optString("type").equals("application/pdf")?"note":"study",PURPLE,att.optString("name"),String.format(Locale.US,"%.1f MB",att.optLong("size")/1024.0/1024.0),()->openRevisionFile(att)); r.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); r.setGravity(Gravity.CENTER_VERTICAL); r.addView(iconButton("close","Remove reference to "+att.optString("name"),()->new AlertDialog.Builder(this).setTitle("Remove this attachment?").setMessage("Remove its link from this revision?").setNegativeButton("Keep",null).setPositiveButton("Remove",(d,i)->action(()->{ JSONArray a=StudyData.array(target,"attachments"); for(int j=0;j<a.length();j++) if(a.getJSONObject(j).optString("id").equals(att.optString("id"))){a.remove(j);break;} changed(); drawRevisionFiles(p,target); })).show())); p.addView(r); divider(p); } }
    /**
     * Caps a revision at 100 files, remembers the target for the picker result, and opens the
     * picker; images are limited to PNG, JPEG and WebP, and request 202 means PDF, 201 image.
     */
    private void chooseRevisionFile(JSONObject target, boolean pdf) throws Exception { if(StudyData.items(target,"attachments").size()>=100) throw new Exception("Keep up to 100 files per revision."); pendingFileTarget=target.optString("id"); pendingFileManual=target.optBoolean("manualRevision"); Intent in=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(pdf?"application/pdf":"image/*"); if(!pdf) in.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg","image/webp"}); startActivityForResult(in,pdf?202:201); }
    /**
     * Upload path: reads name and declared size, works out the type, checks it and the size
     * policy, copies into a cache temp file and uploads. On the main thread it re-finds the
     * target, checks the owner and the 100-file cap, appends and reopens the sheet.
     */
    private void receiveRevisionFile(Uri uri,boolean pdf){
        String targetId=pendingFileTarget, ownerId=user==null?"":user.optString("id"); boolean manual=pendingFileManual;
        // A separate Api object with a copy of the session is used for this upload.
        Api fileApi=new Api(); fileApi.session=api.session;
        if(targetId.isEmpty()||ownerId.isEmpty()){ message("Open the revision and choose a file again."); return; }
        ProgressDialog pd=ProgressDialog.show(this,"Saving revision file","Uploading to your private account…",true,false);
        worker.execute(()->{ File temp=null; try{
            String name="Attachment"; long declared=-1;
            try(Cursor c=getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE},null,null,null)){
                if(c!=null&&c.moveToFirst()){int n=c.getColumnIndex(OpenableColumns.DISPLAY_NAME),s=c.getColumnIndex(OpenableColumns.SIZE);if(n>=0)name=c.getString(n);if(s>=0&&!c.isNull(s))declared=c.getLong(s);} }
            // When the provider gives no type or a generic binary type, it is guessed from the
            // file extension; an unknown extension gives "" and fails the check below.
            String type=getContentResolver().getType(uri); if(type==null||type.equals("application/octet-stream")){ String lower=name.toLowerCase(Locale.ROOT); type=lower.endsWith(".pdf")?"application/pdf":lower.endsWith(".png")?"image/png":lower.endsWith(".webp")?"image/webp":lower.endsWith(".jpg")||lower.endsWith(".jpeg")?"image/jpeg":""; }
            if((pdf&&!type.equals("application/pdf"))||(!pdf&&!type.startsWith("image/"))) throw new Exception(pdf?"Choose a PDF.":"Choose a photo.");
            // A declared size is checked before copying, so an oversized file fails early;
            // AttachmentPolicy.copy also receives the type.
            if(declared>=0) AttachmentPolicy.size(type,declared); temp=File.createTempFile("revision-upload-",".tmp",getCacheDir());
            try(InputStream in=getContentResolver().openInputStream(uri)){ if(in==null) throw new Exception("Could not open that file."); AttachmentPolicy.copy(in,temp,type); }
            JSONObject attachment=fileApi.upload(temp,name,type);
            runOnUiThread(()->action(()->{ pd.dismiss(); if(user==null||!ownerId.equals(user.optString("id")))return;
                JSONObject target=revisionFileTarget(targetId,manual); if(target==null) throw new Exception("This revision was removed while the file uploaded.");
                if(StudyData.items(target,"attachments").size()>=100) throw new Exception("This revision already has 100 files.");
                // Sheets are closed and the attachment sheet reopened so the new file appears in
                // the list.
                StudyData.array(target,"attachments").put(attachment); changed(); for(Dialog d:new ArrayList<>(editSheets))d.dismiss(); revisionAttachments(target);})); }
        catch(Exception e){ runOnUiThread(()->{pd.dismiss(); message("Could not save file: "+e.getMessage());}); } finally{ if(temp!=null)temp.delete(); } }); }
    /**
     * Downloads an attachment into a per-user cache folder and opens the viewer (request 204),
     * passing cleaned annotations and their timestamp so edits can be merged back.
     */
    private void openRevisionFile(JSONObject attachment){
        Api downloadApi=new Api(); downloadApi.session=api.session; String ownerId=user==null?"":user.optString("id");
        ProgressDialog pd=ProgressDialog.show(this,"Opening attachment","Preparing your file…",true,false);
        worker.execute(()->{ try{
            // Ids are limited to letters, digits and hyphens, up to 80 characters, since the id
            // becomes a file name.
            if(!attachment.optString("id").matches("[a-zA-Z0-9-]{1,80}")) throw new Exception("Invalid attachment reference.");
            File dir=new File(getCacheDir(),"revision-files/"+AnnotationData.key(ownerId,"cache"));
            if(!dir.isDirectory()&&!dir.mkdirs()) throw new Exception("Could not prepare the file.");
            // The extension follows the stored type, with JPEG for any other type.
            String extension=attachment.optString("type").equals("application/pdf")?".pdf":attachment.optString("type").equals("image/png")?".png":attachment.optString("type").equals("image/webp")?".webp":".jpg";
            File local=new File(dir,attachment.getString("id")+extension);
            // Reuse a cached copy when its size matches the attachment's.
            if(!local.isFile()||local.length()!=attachment.optLong("size")) downloadApi.download(attachment,local); AttachmentPolicy.verify(local,attachment.optString("type"));
            runOnUiThread(()->{ pd.dismiss(); if(user==null||!ownerId.equals(user.optString("id")))return;
            startActivityForResult(new Intent(this,RevisionViewerActivity.class).putExtra("path",local.getPath()).putExtra("owner",ownerId).putExtra("id",attachment.optString("id")).putExtra("name",attachment.optString("name")).putExtra("type",attachment.optString("type")).putExtra("annotations",AnnotationData.clean(attachment.optJSONArray("annotations")).toString()).putExtra("annotationsUpdated",attachment.optLong("annotationsUpdated")),204);});}
        catch(Exception e){ runOnUiThread(()->{pd.dismiss(); message("Could not open file: "+e.getMessage());}); } }); }

    /**
     * Asks the user where to save a JSON file named with today's date; request 101 writes the live
     * workspace or the recovery copy chosen by `exportRecovery`.
     */
    private void exportFile(boolean recovery) { exportRecovery=recovery; Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,"medstudy-"+(recovery?"recovery-":"backup-")+StudyData.today()+".json"); startActivityForResult(i, 101); }
    /**
     * Dispatches activity results by request code; cancelled results and missing data are ignored,
     * 204 merges viewer annotations and 205 reopens a note from the reader.
     */
    @Override protected void onActivityResult(int code,int result,Intent d){ super.onActivityResult(code,result,d); if(result!=RESULT_OK||d==null) return; if(code==204){ action(()->applyFileAnnotations(d.getStringExtra("owner"),d.getStringExtra("id"))); return; }
        if(code==205){ action(()->{ if(user!=null&&user.optString("id").equals(d.getStringExtra("owner"))) for(JSONObject n:StudyData.items(state,"notes"))if(n.optString("id").equals(d.getStringExtra("id"))){ noteDialog(n,StudyData.topic(state,n.optString("topicId"))); break; } }); return; }
        if(d.getData()==null) return; Uri uri=d.getData();
        // 201 and 202 are revision uploads, 101 the export and 102 the import; the export writes
        // UTF-8 JSON on the main thread.
        if(code==201||code==202) receiveRevisionFile(uri,code==202);
        else if(code==101) action(()-> { String text=exportRecovery?store.get("recovery-"+user.optString("id")):state.toString(); try(OutputStream out=getContentResolver().openOutputStream(uri)){ if(out==null) throw new Exception("Could not open that file."); out.write(text.getBytes(StandardCharsets.UTF_8)); } syncText="Exported"; if(statusLabel!=null)statusLabel.setText("Exported"); });
        else if(code==102) worker.execute(()->{ try(InputStream in=getContentResolver().openInputStream(uri); ByteArrayOutputStream out=new ByteArrayOutputStream()){
            // Import reads in 8 KB chunks and stops beyond 4,194,304 bytes (4 × 1024 × 1024), then
            // parses the JSON and passes it to the same restore confirmation as server backups.
            if(in==null) throw new Exception("Could not open that file."); byte[] b=new byte[8192]; int r; while((r=in.read(b))!=-1){ if(out.size()+r>4_194_304) throw new Exception("Backup is larger than 4 MB."); out.write(b,0,r);} JSONObject restored=new JSONObject(out.toString("UTF-8")); runOnUiThread(()->action(()->confirmRestore(restored))); } catch(Exception e){ runOnUiThread(()->message("Could not import: "+e.getMessage())); } }); }
}
