/*
 * Stand-in for the OpenVPN engine's config parser j.a.a.g.d_2, which no registry serves under this
 * name. i reads OpenVPN config text: blank lines and # or ; comments are skipped, directives are
 * split into arguments (quotes allowed), and <tag>...</tag> blocks are kept inline. c returns the
 * profile, or throws d_2.a when the text has no remote to connect to.
 */
package j.a.a.g;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import j.a.a.e_2;

public class d_2 {
    private final e_2 profile = new e_2();
    private String port = "1194";
    private String proto = "udp";
    private String remotePort;
    private String remoteProto;

    public static class a extends Exception {
        public a(String message) {
            super(message);
        }
    }

    public void i(BufferedReader reader) throws IOException, a {
        String line;
        while ((line = reader.readLine()) != null) {
            String t = line.trim();
            if (t.startsWith("<") && t.endsWith(">") && !t.startsWith("</")) {
                String tag = t.substring(1, t.length() - 1);
                StringBuilder body = new StringBuilder();
                String end = "</" + tag + ">";
                while ((line = reader.readLine()) != null && !line.trim().equals(end)) {
                    body.append(line).append('\n');
                }
                if (line == null) {
                    throw new a("no " + end + " before the end");
                }
                profile.inline.put(tag, body.toString());
            } else {
                List<String> args = split(t);
                if (!args.isEmpty()) {
                    apply(args.remove(0), args);
                }
            }
        }
    }

    public e_2 c() throws a {
        if (profile.host == null) {
            throw new a("no remote in config");
        }
        try {
            profile.port = Integer.parseInt(remotePort != null ? remotePort : port);
        } catch (NumberFormatException e) {
            throw new a("bad port");
        }
        profile.proto = remoteProto != null ? remoteProto : proto;
        return profile;
    }

    private void apply(String name, List<String> args) {
        switch (name) {
            case "remote":
                if (profile.host == null && !args.isEmpty()) {
                    profile.host = args.get(0);
                    remotePort = args.size() > 1 ? args.get(1) : null;
                    remoteProto = args.size() > 2 ? args.get(2) : null;
                }
                break;
            case "port":
                port = args.isEmpty() ? port : args.get(0);
                break;
            case "proto":
                proto = args.isEmpty() ? proto : args.get(0);
                break;
            case "dev":
                profile.dev = args.isEmpty() ? null : args.get(0);
                break;
            case "auth-user-pass":
                profile.authUserPass = true;
                break;
            default:
                profile.options.put(name, args);
        }
    }

    // Splits a line into words; quotes group words, a backslash escapes outside single quotes, and
    // a # or ; starting a word ends the line.
    private static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (int n = 0; n < line.length(); n++) {
            char ch = line.charAt(n);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else if (ch == '\\' && quote == '"' && n + 1 < line.length()) {
                    word.append(line.charAt(++n));
                } else {
                    word.append(ch);
                }
            } else if (Character.isWhitespace(ch)) {
                if (word != null) {
                    out.add(word.toString());
                    word = null;
                }
            } else if (word == null && (ch == '#' || ch == ';')) {
                break;
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                if (ch == '"' || ch == '\'') {
                    quote = ch;
                } else if (ch == '\\' && n + 1 < line.length()) {
                    word.append(line.charAt(++n));
                } else {
                    word.append(ch);
                }
            }
        }
        if (word != null) {
            out.add(word.toString());
        }
        return out;
    }
}
