package app.zalnono.medstudy;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
  static final int PURPLE = Color.rgb(121, 80, 245);
  static final int INK = Color.rgb(41, 38, 61);
  static final int MUTED = Color.rgb(111, 103, 130);
  static final int BG = Color.rgb(247, 248, 253);
  static final int TEAL = Color.rgb(12, 145, 124);

  private LinearLayout body;
  private JSONObject inlineNoteDraft;
  private RichNoteEditor inlineNoteEditor;
  private boolean navigationMotion;
  private boolean noteExpanded;
  private LinearLayout root;
  private ScrollView scroll;
  private JSONObject state;
  private TextView statusLabel;
  private JSONObject user;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Api api = new Api();
  private String page = "Today";
  private String syncText = "Connecting…";
  private boolean dirty = false;
  private boolean conflict = false;
  /**
   * Pages to return to on back; cleared whenever a bottom-bar tab is opened.
   */
  private final Deque<String> navigation = new ArrayDeque<>();
  private final List<Dialog> editSheets = new ArrayList<>();
  private int scrollPosition = 0;
  private boolean inlineTouched = false;
  /**
   * The same sync runnable is reused for every post.
   */
  private final Runnable delayedSync = () -> sync(false);
  private String inlineNoteOwner = "";
  private boolean leavingNote = false;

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

  private String[] allSubjects() { return new String[]{"All subjects", "Anatomy", "Physiology", "Biochemistry"}; }

  private EditText search(LinearLayout parent, String hint, String value, Consumer<String> changed) {
    LinearLayout box = row(); box.setPadding(dp(12), 0, dp(8), 0); box.setBackground(outlined(Color.WHITE, 14));
    box.addView(icon("search", MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
    EditText input = new EditText(this); input.setSingleLine(true); input.setTextSize(15); input.setTextColor(INK); input.setHintTextColor(MUTED);
    input.setHint(hint); input.setText(value); input.setBackgroundColor(Color.TRANSPARENT); input.setPadding(dp(10), dp(12), dp(10), dp(12));
    input.setInputType(InputType.TYPE_CLASS_TEXT); box.addView(input, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(box);
    // Reports the full text on every change, not just the edited part.
    input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ changed.accept(s.toString()); } public void afterTextChanged(Editable e){} });
    return input;
  }

  private EditText field(LinearLayout parent, String label, String value) {
    TextView labelView = text(label, 13, MUTED, true);
    parent.addView(labelView);
    EditText input = new EditText(this); input.setId(View.generateViewId()); labelView.setLabelFor(input.getId()); input.setContentDescription(label);
    input.setText(value); input.setTextSize(16); input.setTextColor(INK); input.setSingleLine(true);
    input.setPadding(dp(14), dp(14), dp(14), dp(14));
    input.setBackground(outlined(BG, 12));
    // A fresh background is built on each focus change; only the focused state gets the 2dp accent
    // stroke.
    input.setOnFocusChangeListener((view, focused) -> { GradientDrawable state = outlined(BG, 12); if (focused) state.setStroke(dp(2), PURPLE); input.setBackground(state); });
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.setMargins(0, dp(4), 0, dp(12));
    parent.addView(input, layout); return input;
  }

  private Spinner select(LinearLayout parent, String label, String[] values, String selected) {
    if (!label.isEmpty()) parent.addView(text(label, 13, MUTED, true));
    Spinner spinner = new Spinner(this);
    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
    // indexOf gives -1 for a value not in the list, so selection falls back to the first item.
    spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected))); spinner.setBackground(outlined(BG, 12)); spinner.setPadding(dp(10), 0, dp(32), 0);
    spinner.setContentDescription(label + ". Tap to choose");
    FrameLayout stack = new FrameLayout(this); stack.addView(spinner, new FrameLayout.LayoutParams(-1, -1));
    TextView marker = text("▾", 22, PURPLE, true); marker.setGravity(Gravity.CENTER); marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    stack.addView(marker, new FrameLayout.LayoutParams(dp(32), -1, Gravity.END));
    // The arrow overlays the spinner's right edge and forwards taps so the whole control opens the
    // list.
    marker.setOnClickListener(view -> spinner.performClick());
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(52)); layout.setMargins(0, dp(4), 0, dp(10)); parent.addView(stack, layout);
    return spinner;
  }

  /**
   * With no selection, String.valueOf yields the text "null".
   */
  private String selected(Spinner spinner) { return String.valueOf(spinner.getSelectedItem()); }

  private void gap(LinearLayout parent) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(8))); }

  private void trackSheet(Dialog dialog) {
    editSheets.add(dialog);
    dialog.setOnDismissListener(ignored -> {
      editSheets.remove(dialog);
      // A rich note editor inside the sheet is found by its tag and destroyed with the sheet; the
      // window can be null, in which case nothing is destroyed.
      View inline = dialog.getWindow() == null ? null : dialog.getWindow().getDecorView().findViewWithTag("rich-note-editor");
      if (inline instanceof RichNoteEditor) ((RichNoteEditor) inline).destroy();
      // A sync is posted only when the activity is still alive, there are unsaved changes, and
      // this was the last open sheet. Closing one of several stacked sheets does not sync.
      if (!isDestroyed() && !isFinishing() && dirty && editSheets.isEmpty()) handler.post(delayedSync);
    });
  }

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
    // The sheet closes only after save returns, so a save that throws leaves the sheet open.
    Button done = button(confirm, true, () -> { save.run(); dialog.dismiss(); });
    LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(0, dp(50), 1); cancelLayout.setMargins(0, 0, dp(10), 0);
    actions.addView(cancel, cancelLayout);
    done.setTag("sheet-save");
    actions.addView(done, new LinearLayout.LayoutParams(0, dp(50), 1));
    panel.addView(actions);
    polishControls(panel);
    dialog.setContentView(panel);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setGravity(Gravity.BOTTOM);
      // The keyboard stays hidden when the sheet opens, and the window resizes rather than being
      // covered when it appears.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600)),
          (int) (getResources().getDisplayMetrics().heightPixels * 0.88));
    }
    dialog.show();
    // The size is applied again after show() so it holds once the window is attached. Width caps
    // at 600dp and height is 88% of the screen, e.g. 2000px tall gives 1760px.
    if (window != null) window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600)),
        (int) (getResources().getDisplayMetrics().heightPixels * 0.88));
    return dialog;
  }
  private Dialog dialog(String title, LinearLayout content, String confirm, Work save) { return sheet(title, content, confirm, save); }

  private String profile(String key, String fallback) {
    JSONObject profile = state == null ? null : state.optJSONObject("profile");
    if (profile == null) return fallback;
    return profile.optString(key, fallback);
  }

  /**
   * Walks the whole view tree: text fields get a text pointer, and clickable views get a hand
   * pointer and become focusable for keyboard navigation.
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

  private void animateNavigation() {
    if (navigationMotion && ValueAnimator.areAnimatorsEnabled()) {
      body.setAlpha(0.35f);
      body.setTranslationY(dp(6));
      body.animate().alpha(1).translationY(0).setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
    }
    // The flag is cleared even when system animations are off, so a later render never animates
    // without a page change.
    navigationMotion = false;
  }

  private void render() {
    if (isFinishing() || isDestroyed()) return;
    // While a note or diary entry is being edited inline by the signed-in user, the screen is not
    // rebuilt; only the sync status text changes, so the open editor and its unsaved state survive
    // background refreshes.
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null && inlineNoteEditor != null && user != null && inlineNoteOwner.equals(user.optString("id"))
        && !api.session.isEmpty()) {
      if (statusLabel != null) statusLabel.setText(syncText);
      return;
    }
    UiAppearance.window(this);
    root = column();
    root.setBackgroundColor(UiAppearance.background(this, BG));
    setContentView(root);
    UiAppearance.window(this);
    // The new root takes the system bar insets as padding so content stays clear of them. The
    // request reapplies insets to this freshly set view.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    root.requestApplyInsets();
    // Without a session or user, only the login page is built, and no navigation motion is left
    // pending.
    if (api.session.isEmpty() || user == null) { loginPage(); polishControls(root); navigationMotion = false; return; }

    LinearLayout header = row();
    header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{Color.WHITE, BG}));
    header.setPadding(dp(20), dp(9), dp(12), dp(9));
    if (page.equals("BookDetail") || page.equals("ExamDetail") || page.equals("Account") || page.equals("History") || page.equals("EditorGuide") || page.equals("Diary") || page.equals("Appearance"))
      header.addView(iconButton("back", "Go back", this::navigateBack));
    if (page.equals("Today")) { TextView wordmark = text("m⁺", 16, Color.WHITE, true); wordmark.setGravity(Gravity.CENTER);
      int gradientEnd = Color.rgb(160, 134, 248);
      wordmark.setBackground(studySurface(PURPLE, gradientEnd, PURPLE, 10));
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(30), dp(30)); layout.rightMargin = dp(7); header.addView(wordmark, layout); }
    TextView mark = text("medstudy.", 22, INK, true);
    SpannableString wordmarkText = new SpannableString("medstudy.");
    // Characters 8 to 9 are the trailing period of "medstudy.", the only part drawn in the accent
    // colour.
    wordmarkText.setSpan(new ForegroundColorSpan(UiAppearance.foreground(this, PURPLE)), 8, 9,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    mark.setText(wordmarkText); mark.setLetterSpacing(-.04f); mark.setSingleLine(true); mark.setEllipsize(TextUtils.TruncateAt.END);
    header.addView(mark,
        new LinearLayout.LayoutParams(0, -2, 1));
    statusLabel = text(syncText, 11, conflict ? Color.rgb(160, 80, 22) : TEAL, false);
    statusLabel.setMaxLines(1); statusLabel.setMaxWidth(dp(110));
    statusLabel.setEllipsize(TextUtils.TruncateAt.END);
    statusLabel.setPadding(dp(8), dp(10), dp(8), dp(10));
    statusLabel.setOnClickListener(view -> go("Account"));
    header.addView(statusLabel);
    // Appending "S" guarantees a first letter when the name is blank or missing, e.g. "" gives "S"
    // and "ana" gives "A".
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
    // On screens wider than 700dp the side padding centres a 660dp column. For example, 2000px
    // wide at density 2 gives (2000 - 1320) / 2 = 340px per side, never less than 20dp.
    if (screenWidth > 700) pad = Math.max(pad, (getResources().getDisplayMetrics().widthPixels - dp(660)) / 2);
    body.setPadding(pad, dp(12), pad, dp(28));
    scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    if (state == null) { empty(body, "Getting your study space ready", "Your subjects and progress will appear here.", "cloud"); body.addView(button("Retry", true, this::load)); }
    else action(() -> {
      switch (page) { case "Planner": planner(); break; case "Revision": revisions(); break; case "Books": books(); break; case "BookDetail": bookScreen(); break; case "Notes": notes(); break; case "Diary": notes(); break; case "Exams": exams(); break; case "ExamDetail": examScreen(); break; case "Sessions": sessions(); break; case "Practicals": practicals(); break; case "Account": account(); break; case "History": history(); break; case "EditorGuide": editorGuide(); break; case "Appearance": appearance(); break; case "More": more(); break; default: today(); }
    });
    // Bottom navigation.
    LinearLayout nav = row(); nav.setPadding(dp(8), dp(7), dp(8), dp(7)); nav.setBackgroundColor(Color.WHITE); nav.setElevation(dp(10));
    String[] pages = {"Today", "Planner", "Revision", "Notes", "More"};
    String[] labels = {"Today", "Study", "Review", "Notes", "Library"};
    String[] icons = {"home", "study", "review", "note", "library"};
    // Pages that are not bottom-bar tabs highlight the Library tab ("More").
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
    // The position is copied before posting, because the scroll must wait for layout and go()
    // resets scrollPosition to 0.
    int returnTo = scrollPosition;
    if (returnTo > 0) scroll.post(() -> scroll.scrollTo(0, returnTo));
  }

  private void go(String next) {
    // Leaving a page with an inline note open first captures the draft, then clears the editor and
    // navigates. The capture finishes in a callback, so navigation resumes from there.
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null && inlineNoteEditor != null) {
      // Repeated taps while a capture is pending are ignored, so only one capture-and-navigate
      // runs.
      if (leavingNote) return;
      leavingNote = true;
      captureInlineNoteDraft(() -> { clearInlineNoteEditor(); go(next); });
      return;
    }
    // Motion plays only when the page actually changes.
    navigationMotion = !next.equals(page);
    inlineTouched = false;
    // Bottom-bar tabs start a fresh back stack. Other pages push the current page, except when
    // re-opening the same page, which would otherwise stack duplicates.
    if (Arrays.asList("Today", "Planner", "Revision", "Notes", "More").contains(next)) navigation.clear();
    else if (!next.equals(page)) navigation.push(page);
    page = next;
    scrollPosition = 0;
    render();
  }

  private void navigateBack() {
    // Back closes an expanded note first, then returns an inline note to its list, and only then
    // leaves the page.
    if (noteExpanded) { collapseNote(); return; }
    if ((page.equals("Notes") || page.equals("Diary")) && inlineNoteDraft != null) { leaveInlineNoteToList(); return; }
    // With an empty stack, detail pages fall back to their list and library pages fall back to
    // More. Today maps to "" and sends the app to the background instead of rendering.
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
   * Work lets save and reload actions throw checked exceptions.
   */
  interface Work { void run() throws Exception; }

}
