/*
 * Stand-in for the OpenVPN engine's profile class j.a.a.e_2, which no registry serves under this
 * name. Holds one client profile: b name, b0 description, w username, v password, L the password
 * the connection uses, plus what d_2 parses from the config text.
 */
package j.a.a;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class e_2 implements Serializable {
    public String b;
    public String b0;
    public String w;
    public String v;
    public String L;

    public final String uuid = UUID.randomUUID().toString();
    public String host;
    public int port;
    public String proto;
    public String dev;
    public boolean authUserPass;
    // Inline blocks such as <ca>, <cert>, <key>, by tag.
    public final Map<String, String> inline = new LinkedHashMap<>();
    // Every other directive with its arguments.
    public final Map<String, List<String>> options = new LinkedHashMap<>();
}
