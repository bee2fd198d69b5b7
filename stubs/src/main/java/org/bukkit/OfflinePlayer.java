// Stand-in for the Bukkit API: a player the server knows of, online or not.
package org.bukkit;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    Player getPlayer();
}
