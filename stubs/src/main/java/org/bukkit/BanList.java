// Stand-in for the Bukkit API: a server ban list, kept in memory.
package org.bukkit;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    public void addBan(String target, String reason, Date expires, String source) {
        reasons.put(target, reason == null ? "Banned by " + source : reason);
    }

    public boolean isBanned(String target) { return reasons.containsKey(target); }
}
