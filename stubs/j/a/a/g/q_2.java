/*
 * Stand-in for the OpenVPN engine's profile store j.a.a.g.q_2, which no registry serves under this
 * name. f gives the one store, loaded from app-private storage on first use. a adds a profile by
 * its uuid, i writes that profile to its own file, and k writes the list of stored uuids, so a new
 * store reads the same profiles back.
 */
package j.a.a.g;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import j.a.a.e_2;

public class q_2 {
    private static q_2 instance;
    public final Map<String, e_2> profiles = new LinkedHashMap<>();

    public q_2(Context context) throws IOException {
        File index = new File(dir(context), "index");
        if (!index.exists()) {
            return;
        }
        String ids = new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8);
        for (String id : ids.split("\n")) {
            if (id.isEmpty()) {
                continue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir(context), id)))) {
                profiles.put(id, (e_2) in.readObject());
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }

    public static synchronized q_2 f(Context context) throws IOException {
        if (instance == null) {
            instance = new q_2(context.getApplicationContext());
        }
        return instance;
    }

    public void a(e_2 profile) {
        profiles.put(profile.uuid, profile);
    }

    public void i(Context context, e_2 profile) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(context), profile.uuid)))) {
            out.writeObject(profile);
        }
    }

    public void k(Context context) throws IOException {
        Files.write(new File(dir(context), "index").toPath(), String.join("\n", profiles.keySet()).getBytes(StandardCharsets.UTF_8));
    }

    private static File dir(Context context) {
        return context.getDir("vpn_profiles", Context.MODE_PRIVATE);
    }
}
