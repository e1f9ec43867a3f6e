package app.zalnono.medstudy;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Controls for the settings UiAppearance reads. The app-wide page also offers the mode
 * (System/Light/Dark); the note reader offers only the reading settings.
 */
final class AppearanceControls {
    private AppearanceControls() {}

    static View create(Activity activity, boolean appWide, Runnable changed) {
        SharedPreferences prefs = UiAppearance.prefs(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 12);
        panel.setPadding(pad, pad, pad, pad);
        Consumer<SharedPreferences.Editor> save = edit -> { edit.apply(); changed.run(); };
        if (appWide) choices(panel, "Mode", new String[]{"System", "Light", "Dark"}, prefs.getString("mode", "System"),
                value -> save.accept(prefs.edit().putString("mode", value)));
        int font = UiAppearance.font(activity);
        float spacing = UiAppearance.spacing(activity);
        choices(panel, "Text size · " + font, new String[]{"Smaller", "Larger"}, "",
                value -> save.accept(prefs.edit().putInt("font", Math.max(14, Math.min(24, font + (value.equals("Larger") ? 1 : -1))))));
        choices(panel, String.format(Locale.US, "Line spacing · %.1f", spacing), new String[]{"Tighter", "Wider"}, "",
                value -> save.accept(prefs.edit().putFloat("spacing",
                        Math.max(1.4f, Math.min(2.2f, Math.round((spacing + (value.equals("Wider") ? .1f : -.1f)) * 10) / 10f)))));
        choices(panel, "Page colour", new String[]{"Auto", "White", "Cream", "Mint", "Dark"}, UiAppearance.paper(activity),
                value -> save.accept(prefs.edit().putString("paper", value)));
        TextView sample = new TextView(activity);
        sample.setTag("appearance-sample");
        sample.setText("Sample · The brachial plexus arises from the ventral rami of C5 to T1.");
        sample.setTextSize(font);
        sample.setLineSpacing(0, spacing);
        sample.setTextColor(UiAppearance.paperInk(activity));
        sample.setBackgroundColor(UiAppearance.paperColor(activity));
        sample.setPadding(pad, pad, pad, pad);
        panel.addView(sample);
        return panel;
    }

    /** A label and a row of buttons; the selected one is filled. */
    private static void choices(LinearLayout panel, String label, String[] values, String selected, Consumer<String> choose) {
        TextView title = new TextView(panel.getContext());
        title.setText(label);
        title.setTextColor(UiAppearance.foreground(panel.getContext(), MainActivity.MUTED));
        panel.addView(title);
        LinearLayout row = new LinearLayout(panel.getContext());
        for (String value : values) {
            Button button = new Button(panel.getContext());
            boolean on = value.equals(selected);
            button.setText(value);
            button.setAllCaps(false);
            button.setSelected(on);
            button.setTextColor(on ? 0xFFFFFFFF : UiAppearance.foreground(panel.getContext(), MainActivity.INK));
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(dp(panel.getContext(), 12));
            fill.setColor(on ? MainActivity.PURPLE : UiAppearance.background(panel.getContext(), 0xFFEEE8FC));
            button.setBackground(fill);
            button.setOnClickListener(view -> choose.accept(value));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(panel.getContext(), 44), 1);
            layout.setMargins(2, 2, 2, 2);
            row.addView(button, layout);
        }
        panel.addView(row);
    }

    private static int dp(android.content.Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
