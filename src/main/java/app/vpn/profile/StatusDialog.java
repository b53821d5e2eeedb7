/*
 * A small dialog holding one line of status text. setStatus may be called from any thread: the
 * text change is posted to the main looper, so the TextView shows the last status set. Back
 * cancels it; a touch outside does not.
 */
package app.vpn.profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class StatusDialog extends Dialog {
    public final TextView text;
    private final Handler main = new Handler(Looper.getMainLooper());

    public StatusDialog(Context context) {
        super(context);
        text = new TextView(context);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
        setCanceledOnTouchOutside(false);
    }

    public void setStatus(String status) {
        main.post(() -> text.setText(status));
    }
}
