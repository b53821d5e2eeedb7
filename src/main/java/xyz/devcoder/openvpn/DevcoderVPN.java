/*
 * Imports one VPN profile. Takes the VPNModel from the intent extra "model", shows a StatusDialog,
 * and runs an ImportTask on a background thread. ImportTask sets FAILED itself on any failure; on
 * success this activity sets IMPORTED. importResult is the pending outcome of that task. Cancelling
 * the dialog (Back) finishes the activity.
 */
package xyz.devcoder.openvpn;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.vpn.profile.ImportTask;
import app.vpn.profile.ProfileImporter;
import app.vpn.profile.StatusDialog;

public class DevcoderVPN extends Activity {
    public StatusDialog statusDialog;
    public Future<Object> importResult;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VPNModel model = (VPNModel) getIntent().getSerializableExtra("model");
        statusDialog = new StatusDialog(this);
        statusDialog.setOnCancelListener(dialog -> finish());
        statusDialog.show();
        statusDialog.setStatus("IMPORTING");
        ImportTask task = new ImportTask(new ProfileImporter(this, new ImportCallback(this), model));
        importResult = executor.submit(() -> {
            Object ok = task.call();
            if (Boolean.TRUE.equals(ok)) {
                statusDialog.setStatus("IMPORTED");
            }
            return ok;
        });
    }

    @Override
    protected void onDestroy() {
        executor.shutdown();
        statusDialog.dismiss();
        super.onDestroy();
    }

    // ImportTask reads activity to reach statusDialog.
    public static final class ImportCallback implements ProfileImporter.ImportListener {
        public final DevcoderVPN activity;

        public ImportCallback(DevcoderVPN activity) {
            this.activity = activity;
        }
    }
}
