/*
 * Shows a list of recent entries that match a query and passes the tapped entry to a callback. The
 * constructor builds a heading and a ListView, then runs filter("") once. Each later filter call
 * asks RecentEntries.suggestions for fresh matches from the shared state and builds a new adapter
 * over them. The whole view hides itself when there are no matches, when the lookup throws, or
 * once an item is chosen.
 */
package app.zalnono.medstudy;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

final class RecentSuggestions extends LinearLayout {
  private final JSONObject state;
  private final String section;
  private final String kind;
  private final String excludeId;
  private final Consumer<JSONObject> choose;
  private final ListView list;
  /**
   * Each filter call replaces this list. The click listener and the adapter both read this field,
   * so they use the latest matches.
   */
  private List<JSONObject> matches = new ArrayList<>();

  RecentSuggestions(Context c, JSONObject state, String section, String kind, String excludeId,
      Consumer<JSONObject> choose) {
    super(c);
    this.state = state;
    this.section = section;
    this.kind = kind;
    this.excludeId = excludeId;
    this.choose = choose;
    setOrientation(VERTICAL);
    setPadding(0, dp(4), 0, dp(8));
    TextView heading = new TextView(c);
    heading.setText("RECENT SUGGESTIONS · NEWEST FIRST");
    heading.setTextSize(10);
    heading.setTextColor(0xff7950f5);
    heading.setTypeface(null, Typeface.BOLD);
    heading.setPadding(dp(4), dp(4), 0, dp(6));
    addView(heading);
    list = new ListView(c);
    list.setBackgroundColor(0xffffffff);
    list.setDividerHeight(dp(1));
    list.setContentDescription("Recent " + section.toLowerCase(Locale.ROOT) + " suggestions, newest first");
    // Keep the scrolling parent from taking over touches while the list is being dragged.
    list.setOnTouchListener((view, event) -> {
      view.getParent().requestDisallowInterceptTouchEvent(event.getActionMasked()
          != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
      // Returning false leaves the touch unconsumed, so the ListView still does its own scrolling
      // and item clicks.
      return false;
    });
    // Width -1 fills the parent. Height starts at 0 and is set in filter once the match count is
    // known.
    addView(list, new LayoutParams(-1, 0));
    list.setOnItemClickListener((parent, view, position, id) -> {
      // Positions index into the current matches list. After a choice the view hides until a later
      // filter call finds matches again.
      choose.accept(matches.get(position));
      setVisibility(GONE);
    });
    filter("");
  }

  private int dp(float v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  void filter(String query) {
    try {
      matches = RecentEntries.suggestions(state, section, kind, query, excludeId);
      setVisibility(matches.isEmpty() ? GONE : VISIBLE);
      LayoutParams layout = (LayoutParams) list.getLayoutParams();
      // The list is tall enough for at most three 58dp rows. For example, 5 matches gives 174dp
      // and the rest scroll, 2 matches gives 116dp, and 0 gives a height of 0 while the view is
      // hidden.
      layout.height = dp(Math.min(3, matches.size()) * 58);
      list.setLayoutParams(layout);
      list.setAdapter(new BaseAdapter() {
        @Override public int getCount() {
          return matches.size();
        }

        @Override public JSONObject getItem(int position) {
          return matches.get(position);
        }

        @Override public long getItemId(int position) {
          return position;
        }

        @Override public View getView(int position, View existing, ViewGroup parent) {
          JSONObject item = getItem(position);
          // A new row is built on every call, and the recycled view in existing is ignored.
          LinearLayout row = new LinearLayout(getContext());
          row.setOrientation(VERTICAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.setPadding(dp(10), dp(5), dp(10), dp(5));
          row.setMinimumHeight(dp(58));
          TextView name = new TextView(getContext());
          name.setText(item.optString("name"));
          name.setTextColor(0xff29263d);
          name.setTextSize(14);
          name.setSingleLine(true);
          name.setEllipsize(TextUtils.TruncateAt.END);
          row.addView(name);
          List<String> parts = new ArrayList<>();
          for (String k : new String[] {"subject", "topicGroup", "provider"})
            if (!item.optString(k).isEmpty()) parts.add(item.optString(k));
          // The minutes fall back from focusMinutes to duration to 25. For example,
          // {"duration":40} shows "40 min", and an entry with neither field shows "25 min".
          parts.add(item.optInt("focusMinutes", item.optInt("duration", 25)) + " min");
          TextView meta = new TextView(getContext());
          meta.setText(String.join(" · ", parts));
          meta.setTextSize(11);
          meta.setTextColor(0xff6f6782);
          meta.setSingleLine(true);
          meta.setEllipsize(TextUtils.TruncateAt.END);
          row.addView(meta);
          return row;
        }
      });
    } catch (Exception failed) {
      // Any failure in the lookup or in the layout hides the list instead of reaching the caller.
      setVisibility(GONE);
    }
  }
}
