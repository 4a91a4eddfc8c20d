// Stand-in for the WireGuard library's config parser (com.wireguard.android:tunnel, not served here).
// Reads wg-quick text: one [Interface] with a PrivateKey, then [Peer] sections with a PublicKey;
// keys are base64 of 32 bytes, an Endpoint is host:port. Anything else is rejected.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses wg-quick text into one interface map and a list of peer maps, checking only section
 * order, key names, key lengths and endpoint form; unlike the library's Config, it offers no way
 * to read the parsed values back.
 */
public final class Config {
    private static final List<String> INTERFACE_KEYS = Arrays.asList("privatekey", "address", "dns", "listenport", "mtu");
    private static final List<String> PEER_KEYS = Arrays.asList("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive");

    private final Map<String, String> iface;
    private final List<Map<String, String>> peers;

    private Config(Map<String, String> iface, List<Map<String, String>> peers) {
        this.iface = iface;
        this.peers = peers;
    }

    public static Config parse(InputStream stream) throws IOException {
        Map<String, String> iface = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        List<String> allowed = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String raw; (raw = reader.readLine()) != null; ) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new IOException("More than one [Interface]");
                section = iface = new LinkedHashMap<>();
                allowed = INTERFACE_KEYS;
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                peers.add(section);
                allowed = PEER_KEYS;
            } else {
                int eq = line.indexOf('=');
                // Bad content raises a plain IOException here, where the library throws its own
                // BadConfigException.
                if (section == null || eq < 0) throw new IOException("Unexpected line: " + line);
                String key = line.substring(0, eq).trim().toLowerCase();
                if (!allowed.contains(key)) throw new IOException("Unknown key: " + key);
                // Address, DNS and AllowedIPs values are kept as unchecked text, unlike the
                // library, which parses them.
                section.put(key, line.substring(eq + 1).trim());
            }
        }
        if (iface == null) throw new IOException("Missing [Interface]");
        key(iface.get("privatekey"), "PrivateKey");
        for (Map<String, String> peer : peers) {
            key(peer.get("publickey"), "PublicKey");
            if (peer.containsKey("presharedkey")) key(peer.get("presharedkey"), "PresharedKey");
            String endpoint = peer.get("endpoint");
            if (endpoint != null && !endpoint.matches(".+:\\d{1,5}")) throw new IOException("Bad Endpoint: " + endpoint);
        }
        return new Config(iface, peers);
    }

    private static void key(String value, String name) throws IOException {
        byte[] bytes;
        try {
            bytes = value == null ? null : Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException e) {
            bytes = null;
        }
        if (bytes == null || bytes.length != 32) throw new IOException("Bad " + name);
    }
}
