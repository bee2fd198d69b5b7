// Stand-in for the Bukkit API: a server ban list, kept in memory.
package org.bukkit;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BanList {
    public enum Type { NAME, IP }

    private final Set<String> banned = ConcurrentHashMap.newKeySet();

    public void addBan(String target, String reason, Date expires, String source) { banned.add(target); }

    public boolean isBanned(String target) { return banned.contains(target); }
}
