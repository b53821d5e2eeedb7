/*
 * Reads profile text from a local file or a URL, both taken from the model's config string, and
 * feeds it to a d_2 to get an e_2. It then copies the model's details onto that result and passes
 * it to the object from q_2.f. Both import methods share this sequence and differ only in the
 * source and in what goes into field b. Any d_2.a or I/O failure propagates to the caller.
 */
package app.vpn.profile;

import android.content.Context;

import j.a.a.e_2;
import j.a.a.g.d_2;
import j.a.a.g.q_2;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import xyz.devcoder.openvpn.VPNModel;

public class ProfileImporter {
    public Context context;
    public VPNModel model;
    public ImportListener listener;

    public ProfileImporter(Context context, ImportListener listener, VPNModel model) {
        this.context = context;
        this.listener = listener;
        this.model = model;
    }

    public final void importFromFile() throws IOException, d_2.a {
        // Here config is treated as a file path, so a missing file throws FileNotFoundException,
        // which is an IOException.
        FileInputStream fis = new FileInputStream(model.config);

        // Without a charset argument, InputStreamReader decodes using the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        d_2 parser = new d_2();
        try {
            parser.i(reader);
        } finally {
            reader.close();
        }
        e_2 profile = parser.c();
        q_2 repo = q_2.f(context);
        // The file route stores the model name in b, while importFromUrl stores the config URL
        // there.
        profile.b = model.name;
        profile.b0 = model.description;
        profile.w = model.username;
        profile.v = model.password;
        profile.L = profile.v;
        repo.a(profile);
        repo.i(context, profile);
        repo.k(context);
    }

    public final void importFromUrl() throws IOException, d_2.a {
        // A config string that is not a valid URL throws MalformedURLException at this point.
        URL url = new URL(model.config);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Connecting and reading each give up after 10000 ms. The resulting SocketTimeoutException
        // is an IOException.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // HTTP error statuses surface here as an IOException instead of a body to read.
        InputStream input = conn.getInputStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(input));

        d_2 parser = new d_2();
        try {
            parser.i(reader);
        } finally {
            reader.close();
            conn.disconnect();
        }
        e_2 profile = parser.c();
        q_2 repo = q_2.f(context);
        profile.b0 = model.description;
        // the profile is named after the source URL
        profile.b = model.config;
        profile.w = model.username;
        profile.v = model.password;
        profile.L = profile.v;
        repo.a(profile);
        repo.i(context, profile);
        repo.k(context);
    }

    public interface ImportListener {

    }
}
