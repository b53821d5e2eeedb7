/*
 * Runs one profile import as a Callable and reports the outcome as a Boolean, picking the URL or
 * the file route of the wrapped importer by the model's type. Success returns true. Every caught
 * failure sets the status dialog, reached through the importer's listener, to FAILED when that
 * dialog exists, and returns false.
 */
package app.vpn.profile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Objects;
import java.util.concurrent.Callable;

import xyz.devcoder.openvpn.DevcoderVPN;
import j.a.a.g.d_2;

public final class ImportTask implements Callable {
    public final ProfileImporter importer;

    @Override
    public final Object call() {
        // Because this check sits outside the try, a null importer throws out of call instead of
        // returning false.
        Objects.requireNonNull(importer);
        try {
            // The match ignores case, so "URL" or "Url" take the network route and any other type
            // reads a local file. A null type throws inside the try and lands in the generic
            // Exception branch.
            if (importer.model.type.equalsIgnoreCase("url")) {
                importer.importFromUrl();
            } else {
                importer.importFromFile();
            }
            return true;
        } catch (MalformedURLException e) {
            StatusDialog statusDialog = ((DevcoderVPN.ImportCallback) importer.listener).activity.statusDialog;
            if (statusDialog != null) {
                statusDialog.setStatus("FAILED");
            }
        } catch (d_2.a e) {
            StatusDialog statusDialog = ((DevcoderVPN.ImportCallback) importer.listener).activity.statusDialog;
            if (statusDialog != null) {
                statusDialog.setStatus("FAILED");
            }
        } catch (IOException e) {
            StatusDialog statusDialog = ((DevcoderVPN.ImportCallback) importer.listener).activity.statusDialog;
            if (statusDialog != null) {
                statusDialog.setStatus("FAILED");
            }
        } catch(Exception e){
            // Only this catch-all branch prints the stack trace before reporting FAILED.
            e.printStackTrace();
            StatusDialog statusDialog = ((DevcoderVPN.ImportCallback) importer.listener).activity.statusDialog;
            if (statusDialog != null) {
                statusDialog.setStatus("FAILED");
            }
        }
        return false;
    }

    public ImportTask(ProfileImporter importer) {
        this.importer = importer;
    }
}
