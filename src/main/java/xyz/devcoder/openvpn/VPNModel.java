/*
 * What the app hands over to import one VPN profile: the source type ("url" or a file), the config
 * location, and the name, description and credentials to put on the profile. Passed to DevcoderVPN
 * as the intent extra "model".
 */
package xyz.devcoder.openvpn;

import java.io.Serializable;

public class VPNModel implements Serializable {
    public String type;
    public String config;
    public String name;
    public String description;
    public String username;
    public String password;
}
