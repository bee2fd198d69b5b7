/*
 * Turns the argument of an IP-ban command into an address to ban, plus the player's name, UUID and
 * online handle when the argument named a player. A literal address is used as given. A player
 * name is looked up through PlayerLookup. For an online player the live connection address is
 * used, and for an offline one the stored recent IP or the IP history. resolve is the only way to
 * build an instance.
 */
package mc.ollie.command;

import java.net.InetSocketAddress;

import mc.ollie.App;
import mc.ollie.DatabaseManager;
import mc.ollie.PlayerLookup;

import org.bukkit.entity.Player;

/**
 * Resolves the argument of an IP-based ban command to a concrete target.
 *
 * <p>Accepts either a literal IP address, or a player name whose current
 * (online) or most recently recorded (offline) address is used.
 */
final class IpBanTarget {

    final String ip;            // the address to ban
    final String playerName;    // non-null when the target was given as a player
    final String playerUuid;    // non-null alongside playerName
    final Player online;        // non-null when the player is currently connected

    private IpBanTarget(String ip, String playerName, String playerUuid, Player online) {
        this.ip = ip;
        this.playerName = playerName;
        this.playerUuid = playerUuid;
        this.online = online;
    }

    /**
     * Player-based targets are the only ones built with a name, so a null name means the argument
     * was a literal address.
     */
    boolean isPlayer() {
        return playerName != null;
    }

    /** True when "arg" is a literal IP address rather than a player name. */
    static boolean looksLikeIp(String arg) {
        return arg.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || (arg.contains(":") && arg.matches("[0-9a-fA-F:.]+"));
    }

    /**
     * Resolves the target, or null when the player is unknown or no
     * address can be determined for them.
     */
    static IpBanTarget resolve(App plugin, String arg) {
        // Checked before any lookup, so a name made only of such characters is taken as an
        // address.
        if (looksLikeIp(arg)) {
            return new IpBanTarget(arg, null, null, null);
        }

        PlayerLookup.Target target = PlayerLookup.resolve(plugin, arg);
        if (target == null) return null;

        if (target.online() != null) {
            InetSocketAddress address = target.online().getAddress();
            // Without a connection address there is nothing to ban, so the whole resolution fails
            // rather than falling back to stored history.
            if (address == null) return null;
            return new IpBanTarget(address.getAddress().getHostAddress(), target.name(),
                    target.uuid(), target.online());
        }

        // Offline: use the recent IP, falling back to the first known entry
        // in the stored IP history.
        String ip = PlayerLookup.recentIp(target.uuid());
        if (ip == null) {
            for (DatabaseManager.IpHistoryEntry entry
                    : plugin.getDatabaseManager().getIpHistory(target.uuid())) {
                // Entries recorded as "unknown" (what onJoin stores when a player had no address)
                // are skipped, and the first real address in the order getIpHistory returns is
                // used.
                if (!"unknown".equals(entry.ip)) {
                    ip = entry.ip;
                    break;
                }
            }
        }
        if (ip == null) return null;
        return new IpBanTarget(ip, target.name(), target.uuid(), null);
    }
}
