package app.zalnono.medstudy;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Api api = new Api();
    private SecureStore store;
    private AppUpdates updates;
    private JSONObject user, state;
    private String revision = "";
    private String page = "Today", subject = "Anatomy", unit = "";
    private String query = "";
    private String syncText = "Connecting…";
    private boolean authBusy = false;
    private final Runnable authRetry = () -> resumeAuth(false);
    private LinearLayout body, root, currentCard;
    private ScrollView scroll;
    private TextView statusLabel;
    private boolean dirty = false, syncing = false, conflict = false, ready = false, loading = false;
    private ConnectivityManager.NetworkCallback connectivity;
    private CancellationSignal nativeCancellation;
    private final Deque<String> navigation = new ArrayDeque<>();
    private boolean navigationMotion;
    private final List<Dialog> editSheets = new ArrayList<>();
    private int scrollPosition = 0;
    private String historyFilter = "All";
    private String historyCategory = "All";
    private String historyQuery = "";
    private String todaySection = "Plan";
    private final Set<String> historyOpenDays = new HashSet<>();
    private String plannerFilter = "All";
    private String reviewFilter = "Due", examFilter = "Upcoming", sessionFilter = "Upcoming";
    private String noteKind = "All notes";
    private String bookSubject = "All subjects";
    private String noteSubject = "All subjects", reviewSubject = "All subjects", practicalSubject = "All subjects";
    private String noteQuery = "";
    private String selectedBook = "";
    private String selectedExam = "";
    private boolean inlineTouched = false;
    private String calendarDay = StudyData.today();
    private YearMonth calendarMonth = YearMonth.from(LocalDate.parse(StudyData.today()));
    private final Runnable delayedSync = () -> sync(false);
    private final Runnable periodicSync = new Runnable() {
        public void run() {
            sync(true);
            handler.postDelayed(this, 30_000);
        }
    };
    private boolean foreground = false;

    private boolean enablingTaskReminders = false;
    // Keeps the current study block on the Today page up to date while it is visible.
    private final Runnable currentRefresh = new Runnable() {
        public void run() {
            if (foreground && state != null && page.equals("Today") && currentCard != null) {
                action(() -> {
                    prepareDailyWork();
                    drawCurrentBlock();
                });
            }
            handler.postDelayed(this, 15_000);
        }
    };
    private LinearLayout expandedNoteHost;
    private EditText inlineDiaryDate;
    private Spinner inlineDiaryTemplate;
    private JSONObject inlineNoteDraft;
    private RichNoteEditor inlineNoteEditor;
    private Spinner inlineNoteKind;
    private Spinner inlineNoteSubject;
    private EditText inlineNoteTitle;
    private EditText inlineNoteUrl;
    private int noteEditorIndex;
    private boolean noteExpanded;
    private String inlineNoteKey = "";
    private String inlineNoteOwner = "";
    private boolean leavingNote = false;
    private String lastInlineDraftSnapshot = "";
    // Periodically saves the open inline note draft while the activity is in the foreground.
    private final Runnable noteDraftSaver = new Runnable() {
        public void run() {
            if (foreground && inlineNoteEditor != null && inlineNoteDraft != null) {
                captureInlineNoteDraft(() -> {});
            }
            if (foreground && inlineNoteDraft != null) {
                handler.postDelayed(this, 2_000);
            }
        }
    };
    private String pendingFileTarget = "";
    private boolean pendingFileManual = false;
    private boolean exportRecovery = false;
    static final int PURPLE = Color.rgb(121, 80, 245),
            INK = Color.rgb(41, 38, 61), MUTED = Color.rgb(111, 103, 130),
            BG = Color.rgb(247, 248, 253), TEAL = Color.rgb(12, 145, 124);

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InlinePlanner.finishEditingOutside(getWindow().getDecorView(), event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * UiAppearance.theme runs before super.onCreate so the appearance is in place before the base
     * activity sets up its window and views.
     */
    public void onCreate(Bundle saved) {
        UiAppearance.theme(this);
        super.onCreate(saved);
        store = new SecureStore(this);
        // The condition given here is true only while the activity is in the foreground, no
        // sign-in is in progress, no edit sheet is open and no inline note is being edited.
        updates = new AppUpdates(this, () -> foreground && !authBusy
                && editSheets.isEmpty() && inlineNoteEditor == null);
        // If reading the store fails, the session may already be set while user stays null. A
        // missing cached user leaves user null and skips loadCache.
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
        // Keys and defaults here must match onSaveInstanceState. A key missing from that method
        // falls back to the default shown.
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
            // With no saved month, the month is taken from the restored calendarDay so the two
            // stay consistent.
            calendarMonth = YearMonth.parse(saved.getString("calendarMonth",
                    YearMonth.from(LocalDate.parse(calendarDay)).toString()));
            ArrayList<String> savedNavigation = saved.getStringArrayList("navigation");
            // Restored in saved order, because onSaveInstanceState copies the deque in its
            // iteration order.
            if (savedNavigation != null) navigation.addAll(savedNavigation);
        }

        connectivity = new ConnectivityManager.NetworkCallback() {
            public void onAvailable(Network network) {
                // Network callbacks do not arrive on the main thread, so the sync is posted to the
                // main looper.
                handler.post(() -> sync(true));
            }
        };
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .registerDefaultNetworkCallback(connectivity);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    public void handleOnBackPressed() {
                        navigateBack();
                    }
                });
        render();
        // A widget intent takes priority, and a task reminder is opened only when the intent was
        // not a widget.
        if (!openWidget(getIntent())) openTaskReminder(getIntent());
        // When the launch intent is a sign-in callback, acceptAuth handles it and the normal load
        // is skipped.
        if (!acceptAuth(getIntent())) load();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // started the activity.
        setIntent(intent);
        // The same priority as in onCreate applies: widget, then task reminder, then sign-in.
        if (!openWidget(intent) && !openTaskReminder(intent)) acceptAuth(intent);
    }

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

    protected void onResume() {
        super.onResume();
        foreground = true;
        if (inlineNoteEditor != null) {
            // Removing before posting keeps a single saver chain, so repeated resumes cannot stack
            // several two-second loops.
            handler.removeCallbacks(noteDraftSaver);
            handler.postDelayed(noteDraftSaver, 2_000);
        }
        if (state != null && user != null) action(() -> {
            prepareDailyWork();
            if (page.equals("Today") || page.equals("History")) render();
        });
        resumeAuth(false);
        // The first sync comes one second after resume, and periodicSync then repeats every 30
        // seconds until onPause removes it.
        handler.postDelayed(periodicSync, 1_000);
        handler.post(currentRefresh);
        updates.resume();
        TaskReminders.refresh(this);
        StudyWidget.updateAll(this);
        // This picks up a permission granted outside the app while reminders were being enabled.
        if (enablingTaskReminders && TaskReminders.allowed(this)) enableTaskReminders();
    }

    protected void onPause() {
        // The draft is captured before foreground turns false and the saver is removed, so edits
        // made since the last two-second save are kept.
        if (inlineNoteEditor != null) captureInlineNoteDraft(() -> {});
        // These callbacks all reschedule themselves, so each must be removed here or it keeps
        // running in the background.
        handler.removeCallbacks(noteDraftSaver);
        foreground = false;
        handler.removeCallbacks(authRetry);
        handler.removeCallbacks(periodicSync);
        handler.removeCallbacks(currentRefresh);
        super.onPause();
    }

    protected void onDestroy() {
        if (updates != null) updates.close();
        clearInlineNoteEditor();
        if (nativeCancellation != null) nativeCancellation.cancel();
        // Iterates over a copy in case dismissing a sheet removes it from editSheets during the
        // loop.
        for (Dialog sheet : new ArrayList<>(editSheets)) sheet.dismiss();
        // Clears every pending runnable, including delayedSync and any posted network sync, so
        // none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (connectivity != null) ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(connectivity);
        // shutdown accepts no new work, and tasks already queued are still allowed to finish.
        worker.shutdown();
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only this request code is passed to the update helper.
        if (code == 203 && updates != null) updates.permissionResult();
        // Checked for every request code, since any permission result may complete enabling
        // reminders.
        if (enablingTaskReminders && TaskReminders.allowed(this)) enableTaskReminders();
        TaskReminders.refresh(this);
    }

    interface Work {
        void run() throws Exception;
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Exceptions of any type, including runtime ones, end as a long toast instead of propagating.
     * A null message falls back to a generic text.
     */
    private void action(Work work) {
        try {
            work.run();
        } catch (Exception e) {
            message(e.getMessage() == null ? "Could not complete that action." : e.getMessage());
        }
    }

    private int dp(float value) {
        // Rounds to whole pixels. At density 2.75, dp(1) is 3 px and dp(48) is 132 px.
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

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(UiAppearance.background(this, color));
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private GradientDrawable outlined(int color, int radius) {
        GradientDrawable shape = surface(color, radius);
        shape.setStroke(dp(1), UiAppearance.background(this, Color.rgb(231, 232, 240)));
        return shape;
    }

    private RippleDrawable touch(GradientDrawable content) {
        // The mask limits the ripple to a 14 dp rounded shape. Its colour is the purple at alpha
        // 28 of 255.
        return new RippleDrawable(ColorStateList.valueOf(Color.argb(28, 121, 80, 245)),
                content, surface(Color.WHITE, 14));
    }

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

    private Button button(String label, boolean primary, Work task) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(primary ? Color.WHITE : PURPLE);
        button.setBackground(touch(primary ? surface(PURPLE, 14) : outlined(Color.WHITE, 14)));
        // Both minimum heights are set, because Button has its own minHeight as well as View's
        // minimum height, and either could hold the button below 48 dp.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Removing the state list animator removes the default press elevation and shadow, so only
        // the ripple shows.
        button.setStateListAnimator(null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(8), 0, dp(4));
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action(task));
        return button;
    }

    private LinearLayout card(String heading) {
        LinearLayout card = column();
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Cards use studySurface on the Today page and a plain outlined surface on every other
        // page.
        card.setBackground(page.equals("Today")
                ? studySurface(Color.WHITE, 0xFFF3F0FC, 0xFFE5E2F0, 20)
                : outlined(Color.WHITE, 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(6), 0, dp(10));
        card.setLayoutParams(params);
        if (!heading.isEmpty()) card.addView(text(heading, 17, INK, true));
        // The card is added to body as a side effect, so body must exist and be the current page
        // container before this is called.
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

    private TextView badge(String label, int color) {
        TextView view = text(label, 11, color, true);
        view.setPadding(dp(9), dp(5), dp(9), dp(5));
        // The background is the text colour at alpha 18 of 255, so the badge is tinted by its own
        // label colour.
        view.setBackground(surface(Color.argb(18, Color.red(color), Color.green(color),
                Color.blue(color)), 8));
        return view;
    }

    private void progress(LinearLayout parent, int percent, int color) {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The bar's maximum is 100, and ProgressBar clamps values outside 0 to 100.
        bar.setProgress(percent);
        bar.setProgressTintList(ColorStateList.valueOf(color));
        bar.setProgressBackgroundTintList(
                ColorStateList.valueOf(Color.rgb(233, 233, 243)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(6));
        params.setMargins(0, dp(9), 0, dp(7));
        parent.addView(bar, params);
    }

    private int subjectColor(String subjectName) {
        if (subjectName.equals("Physiology")) return TEAL;
        if (subjectName.equals("Biochemistry")) return Color.rgb(220, 133, 46);
        // Any subject other than Physiology or Biochemistry, including an empty name, gets the
        // purple accent.
        return PURPLE;
    }

    private String quantity(long value, String singular) {
        // A plain "s" is appended unless the value is exactly 1. For example 0 gives "0 cards", 1
        // gives "1 card" and 2 gives "2 cards".
        return value + " " + singular + (value == 1 ? "" : "s");
    }

    private String displayDate(String isoDate) {
        try {
            LocalDate date = LocalDate.parse(isoDate);
            // Text that does not parse as an ISO date is returned unchanged by the catch below.
            if (date.equals(LocalDate.parse(StudyData.today()))) return "Today";
            return date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.getDefault()));
        } catch (Exception ignored) {
            return isoDate;
        }
    }

    private void heading(String value, String detail, String actionName, Work actionTask) {
        LinearLayout row = row();
        LinearLayout labels = column();
        labels.addView(text(value, 26, INK, true));
        if (!detail.isEmpty()) note(labels, detail);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        // actionName is ignored when actionTask is null.
        if (actionTask != null) row.addView(button(actionName, true, actionTask),
                new LinearLayout.LayoutParams(-2, dp(48)));
        body.addView(row);
        gap(body);
    }

    private void section(LinearLayout parent, String value, String actionName, Work actionTask) {
        LinearLayout row = row();
        row.setPadding(0, dp(14), 0, dp(5));
        TextView label = text(value, 17, INK, true);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        if (actionTask != null) {
            TextView link = text(actionName, 13, PURPLE, true);
            // The 48 dp minimum keeps the text link large enough to tap even though its label is
            // small.
            link.setMinHeight(dp(48));
            link.setGravity(Gravity.CENTER);
            link.setPadding(dp(12), 0, 0, 0);
            link.setOnClickListener(view -> action(actionTask));
            row.addView(link);
        }
        parent.addView(row);
    }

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
     * The row is clickable, announced and shown with an arrow only when task is non-null. The
     * returned labels column lets callers add further lines under the title.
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
            // The content description is set only when the row is clickable.
            row.setContentDescription(title + ". " + value);
            row.setFocusable(true);
        }
        parent.addView(row);
        return labels;
    }

}
