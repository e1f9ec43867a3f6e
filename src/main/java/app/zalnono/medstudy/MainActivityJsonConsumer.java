package app.zalnono.medstudy;

import android.app.Dialog;
import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Passes the captured activity, the four text fields, the work item and the dialog array to a
 * static MainActivity method, together with the received value.
 */
public final class MainActivityJsonConsumer implements Consumer {
    public final MainActivity activity;

    public final Dialog[] dialogs;

    public final MainActivity.Work work;

    public final EditText firstText;

    public final EditText secondText;

    public final EditText thirdText;

    public final EditText fourthText;

    public MainActivityJsonConsumer(MainActivity activity, EditText firstText, EditText secondText, EditText thirdText, EditText fourthText, MainActivity.Work work, Dialog[] dialogs) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.work = work;
        this.dialogs = dialogs;
    }

    @Override
    public final void accept(Object object) {
        // A value that is not a JSONObject fails here with ClassCastException.
        MainActivity.$r8$lambda$XJOnK77EVo3CC9oIRiP_UcLPBVY(this.activity, this.firstText, this.secondText, this.thirdText, this.fourthText, this.work, this.dialogs, (JSONObject) object);
    }
}
