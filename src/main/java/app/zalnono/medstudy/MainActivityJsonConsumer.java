/*
 * Adapts MainActivity.applySuggestion to a raw Consumer. The constructor captures the activity,
 * the four form fields, the work item and the dialog array, and accept forwards them with each
 * value it receives.
 */
package app.zalnono.medstudy;

import android.app.Dialog;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivityJsonConsumer implements Consumer {
    public final MainActivity activity;

    public final Dialog[] dialogs;

    public final MainActivity.Work work;

    public final EditText nameText;

    public final EditText subjectText;

    public final EditText providerText;

    public final EditText durationText;

    public MainActivityJsonConsumer(MainActivity activity, EditText nameText, EditText subjectText, EditText providerText, EditText durationText, MainActivity.Work work, Dialog[] dialogs) {
        this.activity = activity;
        this.nameText = nameText;
        this.subjectText = subjectText;
        this.providerText = providerText;
        this.durationText = durationText;
        this.work = work;
        this.dialogs = dialogs;
    }

    @Override
    public final void accept(Object object) {
        // The cast throws ClassCastException unless every value passed in is a JSONObject.
        MainActivity.applySuggestion(this.activity, this.nameText, this.subjectText, this.providerText, this.durationText, this.work, this.dialogs, (JSONObject) object);
    }
}
