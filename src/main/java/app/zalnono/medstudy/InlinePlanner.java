/*
 * Shows today's study plan as a column of editable block cards, each backed by a JSONObject in
 * `blocks` that is edited in place and written back through Timetable.saveInline and the Change
 * callback. The constructor merges today's sessions with current and future inline drafts, sorts
 * them and builds one card per block with addBlock. On each card, four wheels get their choices
 * from runnables that rebuild lists from `state`. A pick or a typed value updates the block, runs
 * validate, rebuilds the dependent wheels and then saves. dispatchTouchEvent ends an in-column
 * edit when a press lands outside it, and each editor hands vertical drags to the wheel beneath
 * it.
 */
package app.zalnono.medstudy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class InlinePlanner extends LinearLayout {
    /**
     * Called after each successful write to state. Its exception goes up to the caller, which
     * shows it as a toast or in the card's status line.
     */
    interface Change { void saved() throws Exception; }
    private static final String EDITOR_TAG = "planner-inline-editor";
    /**
     * Packed ARGB colour ints, passed directly to setTextColor and to the drawables.
     */
    private static final int purple = -8826635, ink = -14080451, muted = -9476222;
    /**
     * `state` is the shared JSON document that every card reads from and writes into.
     * `interaction` runs at the start of each user touch, tap or long press handled here.
     */
    private final JSONObject state; private final Change change; private final Runnable interaction;
    /**
     * The order of `blocks` sets each card's "Block N" number. `rows` holds the cards and also any
     * undo buttons placed after hidden cards.
     */
    private final List<JSONObject> blocks = new ArrayList<>(); private final LinearLayout rows;
    /** Each card's title setter, run again whenever a block leaves or returns so the numbers follow the list. */
    private final List<Runnable> titles = new ArrayList<>();
    InlinePlanner(Context c, JSONObject state, Change change, Runnable interaction) throws Exception {
        super(c); this.state = state; this.change = change; this.interaction = interaction;
        // The planner is made focusable so it can take focus back when an inline editor closes.
        // Without this, focus could jump to some other field.
        setOrientation(VERTICAL); setFocusableInTouchMode(true); requestFocus();
        Map<String, JSONObject> unique = new LinkedHashMap<>();
        // Entries are keyed by id. Today's sessions go in first as copies.
        for (JSONObject gen : StudyData.items(state, "sessions")) if (gen.optString("date").equals(StudyData.today())) unique.put(gen.optString("id"), StudyData.copy(gen));
        // Drafts dated today or later are added next. Because the map is keyed by id, a draft
        // whose id matches a session replaces that session's value but keeps its place. Dates are
        // compared as strings, which orders correctly for zero-padded year-month-day text.
        for (JSONObject draft : StudyData.items(StudyData.object(state, "study"), "inlineDrafts")) if (draft.optString("date").compareTo(StudyData.today()) >= 0) unique.put(draft.optString("id"), StudyData.copy(draft));
        // The sort key is date followed by time. For example, date D with time "09:30" gives
        // "D09:30", so blocks on the same date are ordered by time. Times are stored zero-padded,
        // so string order matches clock order.
        blocks.addAll(unique.values()); blocks.sort(Comparator.comparing(j -> j.optString("date") + j.optString("time")));
        // With nothing planned, one suggested block is shown. It is only written to state once an
        // edit calls save.
        if (blocks.isEmpty()) blocks.add(next());
        addView(label("Swipe to choose · Double-tap to edit · Hold for options", 12, muted));
        rows = column();
        addView(rows);
        for (JSONObject block : blocks) addBlock(block);
        Button add=new Button(c); add.setText("+ Add another block"); add.setAllCaps(false); add.setTextColor(purple); add.setBackground(background(-1, -1712897)); add.setMinHeight(dp(48));
        LayoutParams ap=new LayoutParams(-1,-2); ap.setMargins(0,dp(12),0,dp(12)); addView(add,ap);
        // The button opens a chooser instead of adding a block straight away.
        add.setOnClickListener(v -> { interaction.run(); showAddOptions(); });
    }
    /**
     * Asks Timetable for the next slot after the current local time, given the blocks already
     * listed. Both duration and focusMinutes are set to 25 so the focus wheel and the stored
     * duration agree.
     */
    private JSONObject next() throws Exception { return Timetable.nextBlock(state, blocks, LocalDateTime.parse(StudyData.today()+"T"+StudyData.nowTime())).put("duration",25).put("focusMinutes",25);}
    /**
     * If `recent` is not null, its plan fields are copied onto the new block first. The block is
     * saved to state before it is added to the list and given a card, so if saveInline throws,
     * nothing is added.
     */
    private void createBlock(JSONObject recent) throws Exception {
        JSONObject block=next();
        if(recent!=null) RecentEntries.applyPlan(state, block, recent);
        Timetable.saveInline(state, block); blocks.add(block); addBlock(block); change.saved();
    }
    private void showAddOptions() {
        try {
            LinearLayout choices=column(); choices.setPadding(dp(18),dp(8),dp(18),dp(8));
            EditText filter=new EditText(getContext()); filter.setSingleLine(true); filter.setTextSize(15); filter.setHint("Search recent blocks"); filter.setContentDescription("Search recent blocks");
            choices.addView(filter,new android.widget.LinearLayout.LayoutParams(-1,dp(48)));
            // A one-element holder lets the suggestion callback, which is built before the dialog
            // exists, dismiss the dialog later. The null check covers a pick made before create
            // returns.
            Dialog[] modal={null};
            TextView empty=label("No saved blocks yet. Add a new block to get started.",13,muted);
            // Picking a suggestion creates a block copied from it and closes the dialog. A failure
            // leaves the dialog open and shows a toast.
            RecentSuggestions suggestions=new RecentSuggestions(getContext(),state,"Plan","","",selected->{ try{ createBlock(selected); if(modal[0]!=null)modal[0].dismiss(); }catch(Exception error){ Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_LONG).show(); } });
            // The empty message is visible exactly when the suggestion list has hidden itself.
            choices.addView(suggestions); choices.addView(empty); empty.setVisibility(suggestions.getVisibility()==View.GONE?View.VISIBLE:View.GONE);
            // After the first keystroke the empty message switches to search wording, and its
            // visibility again follows the filtered list.
            watch(filter,query->{ suggestions.filter(query); empty.setText("No matching blocks. You can add a new block."); empty.setVisibility(suggestions.getVisibility()==View.GONE?View.VISIBLE:View.GONE); });
            // The positive button creates a plain block with no recent template.
            modal[0]=new AlertDialog.Builder(getContext()).setTitle("Add study block").setView(choices).setNegativeButton("Cancel",null).setPositiveButton("Add new block",(dl,w)->{ try{ createBlock(null); }catch(Exception error){ Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_LONG).show(); } }).create(); modal[0].show();
        } catch (Exception error) { Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_LONG).show(); }
    }
    /**
     * Converts dp to pixels, rounding. For example, at density 2.75, dp(48) is 48 × 2.75 = 132
     * pixels.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout l=new LinearLayout(getContext()); l.setOrientation(VERTICAL); return l; }
    private TextView label(String s, int sp, int color) { TextView t=new TextView(getContext()); t.setText(s); t.setTextColor(color); t.setTextSize(sp); t.setPadding(0,dp(5),0,dp(5)); return t; }
    /**
     * Draws a rounded fill that fades from `fill` to `stroke`, with a 1dp border in `stroke`.
     */
    private GradientDrawable background(int fill, int stroke) { GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{fill,stroke}); d.setCornerRadius(dp(14)); d.setStroke(dp(1),stroke); return d; }
    /**
     * The callback receives the full current text on every change, not only when editing ends.
     */
    private void watch(EditText editText, Consumer<String> changed) {
        editText.addTextChangedListener(new TextWatcher(){ @Override public void onTextChanged(CharSequence s,int a,int b,int c){changed.accept(s.toString());}@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void afterTextChanged(Editable s){}});
    }
    /**
     * Builds one titled, weighted card inside `row` and returns it so a wheel can be placed
     * inside.
     */
    private LinearLayout field(LinearLayout row, String title, int accent, int tint, float weight) {
        LinearLayout card=column(); card.setPadding(dp(4),dp(4),dp(4),dp(4));
        // The middle gradient stop is each tint channel averaged with white. For example, a red
        // channel of 100 becomes (100+255)/2 = 177 after integer division.
        GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{-1,Color.argb(255,(Color.red(tint)+255)/2,(Color.green(tint)+255)/2,(Color.blue(tint)+255)/2),tint});
        d.setCornerRadius(dp(14)); d.setStroke(dp(1),Color.argb(80,Color.red(accent),Color.green(accent),Color.blue(accent))); card.setBackground(d); card.setElevation(dp(2));
        LinearLayout head=new LinearLayout(getContext()); head.setGravity(Gravity.CENTER);
        // The icon is chosen by title. Any title other than FOCUS, SUBJECT or GROUP (here TOPIC)
        // gets "note".
        head.addView(new StudyIcon(getContext(),title.equals("FOCUS")?"clock":title.equals("SUBJECT")?"book":title.equals("GROUP")?"library":"note",accent),new LayoutParams(dp(12),dp(12)));
        TextView t=label(title,9,accent); t.setGravity(Gravity.CENTER); t.setPadding(dp(3),0,0,0); t.setTypeface(null,android.graphics.Typeface.BOLD); t.setLetterSpacing(.07f); head.addView(t);
        card.addView(head,new LayoutParams(-1,dp(24)));
        // Width 0 with a weight splits the row among the fields. The four fields used here get
        // shares of 1:1:1:1.22.
        LayoutParams p=new LayoutParams(0,-2,weight); p.setMargins(dp(2),dp(3),dp(2),dp(3)); row.addView(card,p); return card;
    }
    /**
     * The wheel is wrapped in a FrameLayout so editor() can lay an EditText over it. The touch
     * listener returns false, so the wheel still handles every event.
     */
    private PlannerWheel wheel(LinearLayout parent, String description, int color, int heightDp) {
        PlannerWheel wheel=new PlannerWheel(getContext(),description,color); wheel.setOnTouchListener((view,event)->{interaction.run();return false;});
        FrameLayout layer=new FrameLayout(getContext()); layer.addView(wheel,new FrameLayout.LayoutParams(-1,-1)); parent.addView(layer,new LayoutParams(-1,dp(heightDp))); return wheel;
    }
    /**
     * Only a new press is checked, and only when the focused view is one of the tagged inline
     * editors.
     */
    static void finishEditingOutside(View root, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        View focused = root.findFocus();
        if (!(focused instanceof EditText) || !EDITOR_TAG.equals(focused.getTag())) return;
        int[] location = new int[2]; focused.getLocationOnScreen(location);
        float rawX = event.getRawX(), rawY = event.getRawY();
        // Compares screen coordinates, with the right and bottom edges excluded.
        boolean inside = rawX >= location[0] && rawX < location[0] + focused.getWidth() && rawY >= location[1] && rawY < location[1] + focused.getHeight();
        if (inside) return;
        // Clearing focus makes the editor's focus listener hide it.
        focused.clearFocus();
        View owner = focused;
        // Walks up to the nearest InlinePlanner ancestor and gives it focus, so focus does not
        // move to another field. If there is no such ancestor, the loop stops at the root.
        while (owner.getParent() instanceof View) { owner = (View) owner.getParent(); if (owner instanceof InlinePlanner) { owner.requestFocus(); break; } }
        InputMethodManager input = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    /**
     * Runs before the children see the event. A tap on another wheel therefore both closes the
     * open editor and still reaches that wheel.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) { finishEditingOutside(this, event); return super.dispatchTouchEvent(event); }
    /**
     * The editor starts hidden until focusInput shows it. The wheel must already sit in the
     * FrameLayout built by wheel(), because its parent is cast to that type.
     */
    private EditText editor(PlannerWheel wheel, String hint, int stroke) {
        EditText input=new EditText(getContext()); input.setTag(EDITOR_TAG); input.setHint(hint); input.setTextColor(ink);
        input.setHintTextColor(muted); input.setTextSize(11); input.setGravity(Gravity.CENTER); input.setPadding(dp(3),dp(2),dp(3),dp(2));
        input.setMinHeight(0); input.setMaxLines(3); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setContentDescription(hint+" directly in column");
        GradientDrawable d=background(-1,stroke); d.setCornerRadius(dp(12)); input.setBackground(d); input.setVisibility(View.GONE);
        FrameLayout layer=(FrameLayout)wheel.getParent(); layer.addView(input,new FrameLayout.LayoutParams(-1,dp(48),Gravity.CENTER));
        input.setOnFocusChangeListener((view,hasFocus)->{ if(!hasFocus) input.setVisibility(View.GONE); });
        // On Done, the editor gives up focus, the planner takes it back and the keyboard is
        // hidden. Other actions return false and keep their default handling.
        input.setOnEditorActionListener((view,actionId,event)->{ if(actionId!=EditorInfo.IME_ACTION_DONE)return false; input.clearFocus(); requestFocus(); InputMethodManager manager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if(manager!=null)manager.hideSoftInputFromWindow(input.getWindowToken(),0); return true; });
        // Vertical drags that start on the editor are handed to the wheel underneath it.
        input.setOnTouchListener(new View.OnTouchListener(){
            // `down` is a copy of the press. It is replayed to the wheel once a drag is
            // recognised, so the wheel sees the whole gesture from its start.
            private MotionEvent down; private boolean dragging; private float y;
            // Shifts editor-local coordinates by the editor's position in the layer. The wheel
            // fills that same layer, so the shifted values match its own coordinates.
            private void forward(MotionEvent event){ MotionEvent next=MotionEvent.obtain(event); next.offsetLocation(input.getLeft(),input.getTop()); wheel.dispatchTouchEvent(next); next.recycle(); }
            @Override public boolean onTouch(View v,MotionEvent event){
                interaction.run(); switch(event.getActionMasked()){
                // The press stops parent views from intercepting the gesture. It returns false so
                // the EditText still handles a plain tap as usual.
                case MotionEvent.ACTION_DOWN: if(down!=null)down.recycle(); down=MotionEvent.obtain(event); y=event.getY(); dragging=false; layer.requestDisallowInterceptTouchEvent(true); return false;
                // Once vertical movement passes the touch slop, the EditText's own gesture is
                // cancelled, the saved press is replayed to the wheel and moves are forwarded and
                // consumed from then on. For example, with a slop of 24px, a 30px move turns the
                // touch into a drag.
                case MotionEvent.ACTION_MOVE: if(!dragging&&Math.abs(event.getY()-y)>ViewConfiguration.get(getContext()).getScaledTouchSlop()){ dragging=true; MotionEvent cancel=MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); input.onTouchEvent(cancel); cancel.recycle(); if(down!=null)forward(down); } if(dragging){forward(event); return true;} return false;
                // Returns true only after a drag, so a plain tap still reaches the EditText.
                // Intercepting is allowed again and the saved press is recycled.
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: boolean hadDragged=dragging; if(dragging)forward(event); layer.requestDisallowInterceptTouchEvent(false); if(down!=null){down.recycle(); down=null;} dragging=false; return hadDragged; }
                return false; }});
        return input;
    }
    /**
     * The cursor is placed at the end of the text. Scrolling into view and showing the keyboard
     * are posted to run after layout, when the editor's width and height are known.
     */
    private void focusInput(EditText input) {
        interaction.run(); input.setVisibility(View.VISIBLE); input.requestFocus(); input.setSelection(input.getText().length());
        input.post(()->{ input.requestRectangleOnScreen(new Rect(0,0,input.getWidth(),input.getHeight()),false);
            InputMethodManager manager=(InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE); if(manager!=null)manager.showSoftInput(input,InputMethodManager.SHOW_IMPLICIT); });
    }
    /**
     * Fills missing fields on the block itself before building its card: subject becomes "All
     * subjects", topicIds becomes empty and topicGroup comes from the first topic's unit.
     */
    private void addBlock(JSONObject block) throws Exception {
        if (block.optString("subject").isEmpty()) block.put("subject", "All subjects");
        if (!block.has("topicIds")) block.put("topicIds", new JSONArray());
        if (!block.has("topicGroup")) { JSONArray ids=block.optJSONArray("topicIds"); JSONObject t=ids.length()==0?null:StudyData.topic(state,ids.optString(0)); block.put("topicGroup", t==null?"":t.optString("unit")); }
        LinearLayout card=column(); card.setPadding(dp(8),dp(6),dp(8),dp(10)); card.setBackground(background(-1,-987655));
        LayoutParams outer=new LayoutParams(-1,-2); outer.setMargins(0,dp(8),0,dp(8)); card.setLayoutParams(outer);
        TextView[] status={label("",12,muted)};
        LinearLayout top=new LinearLayout(getContext()); top.setGravity(Gravity.CENTER_VERTICAL);
        // The number shown is the block's position in `blocks` plus one.
        CheckBox complete=new CheckBox(getContext()); complete.setButtonTintList(null); complete.setButtonDrawable(new StudyCheckDrawable(getContext())); complete.setCompoundDrawablePadding(dp(6)); complete.setText("Block "+(blocks.indexOf(block)+1)); complete.setTextSize(13); complete.setTextColor(ink); complete.setChecked(block.optBoolean("completed")); top.addView(complete,new LayoutParams(0,dp(48),1));
        // Today's date is shown as "Today"; any other date is shown as stored.
        top.addView(label(block.optString("date").equals(StudyData.today())?"Today · IST":block.optString("date")+" · IST",11,muted)); card.addView(top);
        LinearLayout selectors=new LinearLayout(getContext()); selectors.setOrientation(HORIZONTAL); selectors.setClipChildren(false); selectors.setClipToPadding(false);
        if(!block.has("focusMinutes"))block.put("focusMinutes",25);
        // The saved focus timer sets the button text. It reads Resume while a timer is running for
        // this block, and Add time when this block's timer has completed but is unacknowledged.
        // Otherwise it reads Start focus.
        FocusTimerState timer=FocusTimerState.load(getContext()); boolean sameBlock=timer.blockId.equals(block.optString("id"));
        LinearLayout focus=field(selectors,"FOCUS",-9876496,-1646849,1); String focusText=timer.active()&&sameBlock?"Resume":(timer.status.equals("completed")&&!timer.acknowledged&&sameBlock?"Add time":"Start focus");
        // The focus button is created here but is placed in the bottom row further down.
        TextView focusButton=label(focusText,13,-1); focusButton.setGravity(Gravity.CENTER); focusButton.setPadding(dp(14),0,dp(14),0); focusButton.setBackground(background(-7247361,-9876496)); focusButton.setTypeface(null,android.graphics.Typeface.BOLD); focusButton.setContentDescription("Start focus timer"); focusButton.setFocusable(true); focusButton.setOnClickListener(v->{ interaction.run(); FocusTimerActivity.launch(getContext(),block); });PlannerWheel focusWheel=wheel(focus,"Focus duration",-9876496,48);
        PlannerWheel subjectWheel=wheel(field(selectors,"SUBJECT",-4048782,-7187,1),"Subject",-4048782,48); PlannerWheel groupWheel=wheel(field(selectors,"GROUP",-13275929,-1971201,1),"Topic group",-13275929,48);
        PlannerWheel topicWheel=wheel(field(selectors,"TOPIC",-16742283,-2492436,1.22f),"Topic",-16742283,48); card.addView(selectors);
        // Only the subject, group and topic wheels get an overlaid editor. The focus wheel has
        // none.
        EditText subjectText=editor(subjectWheel,"Write subject",-7187); EditText groupText=editor(groupWheel,"Write topic group",-1971201); EditText topicText=editor(topicWheel,"Write activity",-3347486);
       TextView timeLabel=label("",12,muted);
        LinearLayout bottom=new LinearLayout(getContext()); bottom.setGravity(Gravity.CENTER_VERTICAL); bottom.setPadding(dp(2),dp(4),dp(2),0); bottom.addView(timeLabel,new LayoutParams(0,dp(48),1)); bottom.addView(focusButton,new LayoutParams(-2,dp(48))); card.addView(bottom);
        card.addView(status[0]); rows.addView(card);
        // Added to `top` after the date label, so the remove control sits at the far right.
        TextView remove=label("×",24,muted); remove.setGravity(Gravity.CENTER); remove.setContentDescription("Remove block "+(blocks.indexOf(block)+1)); top.addView(remove,new LayoutParams(dp(48),dp(48)));
        titles.add(()->{ complete.setText("Block "+(blocks.indexOf(block)+1)); remove.setContentDescription("Remove block "+(blocks.indexOf(block)+1)); });
        // Copies of any matching session and draft rows are taken before removeInline deletes
        // them, so undo can restore them. The card is hidden rather than removed, and the undo
        // button is inserted directly after it.
        remove.setOnClickListener(v->{ try{ JSONObject generated=null,draft=null; for(JSONObject row:StudyData.items(state,"sessions"))if(row.optString("id").equals(block.optString("id")))generated=StudyData.copy(row); for(JSONObject row:StudyData.items(StudyData.object(state,"study"),"inlineDrafts"))if(row.optString("id").equals(block.optString("id")))draft=StudyData.copy(row); int oldIndex=blocks.indexOf(block); Timetable.removeInline(state,block.optString("id")); blocks.remove(block); for(Runnable title:titles)title.run(); change.saved(); card.setVisibility(View.GONE); Button undo=new Button(getContext()); undo.setText("Block removed · Undo"); undo.setAllCaps(false); rows.addView(undo,rows.indexOfChild(card)+1); JSONObject generatedCopy=generated, draftCopy=draft;
                // Restored rows are appended to the end of their arrays. If neither row existed,
                // the block is stored as a draft so it is kept. The reinsert index is clamped to
                // the list size: with an old index of 3 and two blocks left, the block goes back
                // at index 2.
                undo.setOnClickListener(ignored->{ try{ if(generatedCopy!=null)StudyData.array(state,"sessions").put(generatedCopy); if(draftCopy!=null)StudyData.array(StudyData.object(state,"study"),"inlineDrafts").put(draftCopy); if(generatedCopy==null&&draftCopy==null)StudyData.array(StudyData.object(state,"study"),"inlineDrafts").put(StudyData.copy(block)); blocks.add(Math.min(oldIndex,blocks.size()),block); for(Runnable title:titles)title.run(); change.saved(); card.setVisibility(View.VISIBLE); rows.removeView(undo); }catch(Exception error){Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_LONG).show();}});}catch(Exception error){Toast.makeText(getContext(),error.getMessage(),Toast.LENGTH_LONG).show();}});
        // loading is set while an editor is filled from the block, so its watcher does not write back.
        boolean[] loading={false}; List<String> subjects=new ArrayList<>(), groups=new ArrayList<>(); List<JSONObject> matches=new ArrayList<>(); Runnable[] refreshSubject={null},refreshGroup={null},refreshTopic={null},refreshFocus={null};
        // Does nothing while `loading` is set. The saveInline message is hidden when it starts
        // with "Saved" and otherwise shown in warning colour. Any exception, including one from
        // change.saved, is shown as "Could not save".
        Runnable save=()->{ if(loading[0])return; try{ String message=Timetable.saveInline(state,block); change.saved(); status[0].setText(message); status[0].setVisibility(message.startsWith("Saved")?View.GONE:View.VISIBLE); status[0].setTextColor(message.startsWith("Saved")?-15953540:-6006254); timeLabel.setText(ClockFormat.display(block.optString("time"))+" · "+block.optInt("focusMinutes",25)+" min focus"); }catch(Exception error){ status[0].setVisibility(View.VISIBLE); status[0].setText("Could not save: "+error.getMessage()); status[0].setTextColor(-6006254); }};
        // Clears topicIds when the first topic is missing, belongs to another subject, or belongs
        // to another unit while a group is set. An empty group matches any unit.
        Runnable validate=()->{ try{ JSONArray ids=block.optJSONArray("topicIds"); if(ids.length()>0){JSONObject topic=StudyData.topic(state,ids.optString(0)); if(topic==null||!topic.optString("subject").equals(block.optString("subject"))||(!block.optString("topicGroup").isEmpty()&&!topic.optString("unit").equals(block.optString("topicGroup")))) block.put("topicIds",new JSONArray());}}catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}};
       // Uses the fixed minute options plus the current value if it is not among them, sorted. For
       // example, a value of 40 is inserted between 30 and 45 and selected at index 6. Labels read
       // "%02d:00", so 5 shows as "05:00".
       refreshFocus[0]=()->{ List<Integer> options=new ArrayList<>(Arrays.asList(5,10,15,20,25,30,45,60,90,120)); if(!options.contains(block.optInt("focusMinutes",25)))options.add(block.optInt("focusMinutes",25)); Collections.sort(options); List<String> labels=new ArrayList<>(); for(int minute:options) labels.add(String.format(Locale.US,"%02d:00",minute)); focusWheel.choices(labels,options.indexOf(block.optInt("focusMinutes",25)),index->{ try{ block.put("focusMinutes",options.get(index)).put("duration",options.get(index)); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});};
        // The picker starts from the stored time. For example, "14:35" is 875 minutes, so it opens
        // at hour 14, minute 35. It shows a 12-hour clock, while the time is stored zero-padded in
        // 24-hour form.
        timeLabel.setContentDescription("Planned start time. Hold to change."); timeLabel.setOnLongClickListener(ignored->{ interaction.run(); int minutes=StudyData.minutes(block.optString("time")); new TimePickerDialog(getContext(),(picker,hour,minute)->{ try{block.put("time",String.format(Locale.US,"%02d:%02d",hour,minute)); save.run();}catch(Exception error){status[0].setVisibility(View.VISIBLE);status[0].setText(error.getMessage());}},minutes/60,minutes%60,false).show(); return true; });
        // The list is the built-in subjects, then the "Write subject" entry, then recent subjects,
        // then the current subject if it is still missing. An unknown subject selects index 0.
        // Picking "Write subject" stores an empty subject. A new subject clears the group, then
        // validates, rebuilds the group and topic wheels and saves.
        refreshSubject[0]=()->{ subjects.clear(); subjects.addAll(Arrays.asList(StudyData.SUBJECTS)); subjects.add("Write subject"); for(String value:RecentEntries.values(state,"subject","","")) if(!subjects.contains(value))subjects.add(value); String current=block.optString("subject"); if(!current.isEmpty()&&!subjects.contains(current))subjects.add(current); subjectWheel.setRecentValues(RecentEntries.values(state,"subject","","")); subjectWheel.choices(subjects,Math.max(0,subjects.indexOf(current)),index->{ try{ String value=subjects.get(index); block.put("subject",value.equals("Write subject")?"":value).put("topicGroup",""); validate.run(); refreshGroup[0].run(); refreshTopic[0].run(); if(subjectText.isFocused())subjectText.clearFocus(); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});};
        // Index 0 is the empty group, shown as "All groups". Next come the units of this subject's
        // topics, then recent groups, then the current group. The current group is always in the
        // list, so indexOf never returns -1.
        refreshGroup[0]=()->{ groups.clear(); groups.add(""); for(JSONObject topic:StudyData.items(state,"topics"))if(topic.optString("subject").equals(block.optString("subject"))&&!topic.optString("unit").isEmpty()&&!groups.contains(topic.optString("unit")))groups.add(topic.optString("unit")); for(String value:RecentEntries.values(state,"topicGroup",block.optString("subject"),""))if(!groups.contains(value))groups.add(value); String current=block.optString("topicGroup"); if(!current.isEmpty()&&!groups.contains(current))groups.add(current); List<String> expanded=new ArrayList<>(groups); expanded.set(0,"All groups"); groupWheel.setRecentValues(RecentEntries.values(state,"topicGroup",block.optString("subject"),"")); groupWheel.choices(expanded,groups.indexOf(current),index->{ try{ block.put("topicGroup",groups.get(index)); validate.run(); refreshTopic[0].run(); if(groupText.isFocused())groupText.clearFocus(); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});};
        // Index 0 is free-text entry: it shows the block's name when no topic id is set, and
        // "Write activity" otherwise. `matches` is offset by one from `names`.
        refreshTopic[0]=()->{ matches.clear(); List<String> names=new ArrayList<>(); JSONArray ids=block.optJSONArray("topicIds"); names.add(ids.length()==0&&!block.optString("name").isEmpty()?block.optString("name"):"Write activity"); int selected=0;
            // `selected` is read after the topic is added, so it equals its index in `names`. For
            // example, the third matching topic gives 3.
            for(JSONObject topic:StudyData.items(state,"topics"))if(topic.optString("subject").equals(block.optString("subject"))&&(block.optString("topicGroup").isEmpty()||topic.optString("unit").equals(block.optString("topicGroup")))){matches.add(topic);names.add(topic.optString("name"));if(ids.length()>0&&ids.optString(0).equals(topic.optString("id")))selected=matches.size();}
            // Recent plans for the same subject and group are added after the topics, skipping
            // names already listed, and are flagged for the picker below. A failure here is
            // ignored so the topic wheel still fills.
            try{for(JSONObject recent:RecentEntries.suggestions(state,"Plan","","",block.optString("id"))) if(recent.optString("subject").equals(block.optString("subject"))&&(block.optString("topicGroup").isEmpty()||recent.optString("topicGroup").equals(block.optString("topicGroup")))&&!names.contains(recent.optString("name"))){recent.put("_recentSuggestion",true);matches.add(recent);names.add(recent.optString("name"));}}catch(Exception ignored){}
            topicWheel.setRecentValues(RecentEntries.values(state,"name",block.optString("subject"),block.optString("topicGroup")));
            // Index 0 clears topicIds but keeps the name. A recent suggestion copies its whole
            // plan, which can change focus and subject, so those wheels are rebuilt. A topic sets
            // the name, id and group.
            topicWheel.choices(names,selected,index->{ try{ if(index==0){ block.put("topicIds",new JSONArray()); refreshTopic[0].run(); }
            else{ JSONObject topic=matches.get(index-1); if(topic.optBoolean("_recentSuggestion")){RecentEntries.applyPlan(state,block,topic);refreshFocus[0].run();refreshSubject[0].run();}else block.put("name",topic.optString("name")).put("topicIds",new JSONArray().put(topic.optString("id"))).put("topicGroup",topic.optString("unit")); refreshGroup[0].run();refreshTopic[0].run(); } if(topicText.isFocused())topicText.clearFocus(); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});};
        topicText.setOnFocusChangeListener((view,hasFocus)->{ if(!hasFocus)topicText.setVisibility(View.GONE); });
        // The editor is filled with `loading` set, so its watcher ignores this programmatic text.
        subjectWheel.setCenterAction(()->{ loading[0]=true; subjectText.setText(block.optString("subject")); loading[0]=false; focusInput(subjectText); });
        groupWheel.setCenterAction(()->{ loading[0]=true; groupText.setText(block.optString("topicGroup")); loading[0]=false; focusInput(groupText); });
        topicWheel.setCenterAction(()->{ loading[0]=true; topicText.setText(block.optString("name")); loading[0]=false; focusInput(topicText); });
        // Acts only when the trimmed text differs from the stored subject. The subject wheel is
        // rebuilt too, because a typed subject may be new to its list.
        watch(subjectText,value->{ if(loading[0])return; try{ if(!block.optString("subject").equals(value.trim())){ block.put("subject",value.trim()).put("topicGroup",""); validate.run(); refreshSubject[0].run(); refreshGroup[0].run(); refreshTopic[0].run(); save.run(); }}catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});
        // Each keystroke stores the trimmed group and revalidates the chosen topic against it.
        watch(groupText,value->{ if(loading[0])return; try{ block.put("topicGroup",value.trim()); validate.run(); refreshGroup[0].run(); refreshTopic[0].run(); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});
        // Typing an activity clears topicIds, so the block becomes a free-text activity.
        watch(topicText,value->{ if(loading[0])return; try{ block.put("name",value.trim()).put("topicIds",new JSONArray()); refreshTopic[0].run(); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});
        // The completed flag is stored on the block and saved at once.
        complete.setOnCheckedChangeListener((button,checked)->{ try{ block.put("completed",checked); save.run(); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText(error.getMessage());}});
        // The first fill of every wheel runs only after all four refresh runnables are assigned,
        // since the pick callbacks call one another. Building the card does not call save.
        refreshFocus[0].run(); refreshSubject[0].run(); refreshGroup[0].run(); refreshTopic[0].run(); timeLabel.setText(ClockFormat.display(block.optString("time"))+" · "+block.optInt("focusMinutes",25)+" min focus");
        boolean draft=false; for(JSONObject row:StudyData.items(StudyData.object(state,"study"),"inlineDrafts"))if(row.optString("id").equals(block.optString("id")))draft=true;
        // A block found among the drafts is passed to Timetable.merge for today, with a note to
        // keep editing. A merge error is shown after "Draft" in warning colour.
        status[0].setText(""); status[0].setVisibility(View.GONE); if(draft){ try{ Timetable.merge(state,List.of(block),StudyData.today()); status[0].setVisibility(View.VISIBLE); status[0].setText("Draft · Continue editing to schedule this block."); }catch(Exception error){status[0].setVisibility(View.VISIBLE); status[0].setText("Draft · "+error.getMessage());status[0].setTextColor(-6006254);}}
    }
}
