/*
 * Records players who quit in a static map keyed by lowercase name, and uses it to resolve command
 * targets, recall a recent IP and extend tab completion for this plugin's commands. onQuit both
 * prunes entries older than RECENT_MS and records the new quit, so the map only shrinks when
 * someone quits. resolve and recentIp do not check an entry's age; the tab-complete path filters
 * by RECENT_MS itself.
 */
package mc.ollie;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Lets punishments and notes reach players who aren't online by recording
 * recent quits, resolving a typed name to a target, and offering those recent
 * names in tab-complete
 */
public class PlayerLookup implements Listener {

    /**
     * Ten minutes, 600000 ms.
     */
    private static final long RECENT_MS = 10 * 60 * 1000L; // 10 minutes
    // Argument-0 commands worth offering offline names for
    private static final Set<String> OFFLINE_TARGET_COMMANDS = Set.of(
            "ban", "tempban", "banip", "tempbanip", "mute", "tempmute",
            "warn", "punish", "note");

    /**
     * Keyed by lowercase name so lookups ignore case; a later quit under the same name replaces
     * the entry. Static, so it is shared by every instance and the static methods.
     */
    private static final Map<String, Recent> recentQuits = new ConcurrentHashMap<>();
    private record Recent(String name, UUID uuid, String ip, long quitAt) {}

    // A resolved punishment/note target — may or may not be online.
    public record Target(String name, String uuid, Player online) {}

    private final App plugin;

    public PlayerLookup(App plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves a typed name to a target. Prefers an exact online player, then a recent
     * quit in memory, then the database name↔uuid mapping, then a partial online
     * name match. Returns null when none of these match
     */
    public static Target resolve(App plugin, String input) {
        // Exact match first so a typed "Bob" isn't taken for an online "Bobby" by the prefix
        // lookup below.
        Player online = Bukkit.getPlayerExact(input);
        if (online != null)
            return new Target(online.getName(), online.getUniqueId().toString(), online);

        // May return an entry older than RECENT_MS, since pruning only happens on quit.
        Recent recent = recentQuits.get(input.toLowerCase(Locale.ROOT));
        if (recent != null)
            return new Target(recent.name(), recent.uuid().toString(), null);

        String dbUuid = plugin.getDatabaseManager().findUuidByName(input);
        if (dbUuid != null) {
            // A malformed stored UUID throws IllegalArgumentException, which falls through to the
            // partial match.
            try {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(UUID.fromString(dbUuid));
                // getName can be null for a player the server has no record of, so the typed input
                // is used.
                String name = offline.getName() != null ? offline.getName() : input;
                return new Target(name, dbUuid, offline.getPlayer()); // getPlayer() is non-null only if online
            } catch (IllegalArgumentException ignored) {}
        }

        Player partial = Bukkit.getPlayer(input); // case-insensitive prefix, last-ditch
        if (partial != null)
            return new Target(partial.getName(), partial.getUniqueId().toString(), partial);

        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        long now = System.currentTimeMillis();
        // Expired entries are dropped before the new one is added.
        recentQuits.values().removeIf(r -> now - r.quitAt() > RECENT_MS);
        InetSocketAddress addr = player.getAddress();
        // The address can be missing, in which case the IP is stored as null.
        String ip = (addr != null && addr.getAddress() != null)
                ? addr.getAddress().getHostAddress() : null;
        recentQuits.put(player.getName().toLowerCase(Locale.ROOT),
                new Recent(player.getName(), player.getUniqueId(), ip, now));
    }

    // IP recorded at a recent quit for this UUID, or null. The IP only lives in memory
    public static String recentIp(String uuid) {
        // Linear scan returning the first entry with this UUID, with no age check.
        for (Recent r : recentQuits.values())
            if (r.uuid().toString().equals(uuid))
                return r.ip();
        return null;
    }

    // Adds recent quits to tab-complete for our own commands and re-filters the
    // suggestions: prefix matches first, then substring matches
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // E.g. "/ban Ste" gives label "ban", argsPart "Ste", token "ste" and firstArg true;
        // "/tempban Steve 1" gives token "1" and firstArg false.
        String buffer = event.getBuffer();
        if (buffer.startsWith("/")) buffer = buffer.substring(1);

        int firstSpace = buffer.indexOf(' ');
        // No space yet means the command label itself is being typed, which is left alone.
        if (firstSpace < 0) return;
        String label = buffer.substring(0, firstSpace).toLowerCase(Locale.ROOT);
        if (label.startsWith("axentra:")) label = label.substring("axentra:".length());

        PluginCommand command = plugin.getServer().getPluginCommand(label);
        if (command == null || command.getPlugin() != plugin) return; // only touch our own commands

        String argsPart = buffer.substring(firstSpace + 1);
        int lastSpace = argsPart.lastIndexOf(' ');
        String token = argsPart.substring(lastSpace + 1).toLowerCase(Locale.ROOT);
        boolean firstArg = (lastSpace < 0);

        CommandSender sender = event.getSender();
        List<String> source = new ArrayList<>(event.getCompletions());

        // command.getName maps aliases to the registered name before checking the set.
        if (firstArg && OFFLINE_TARGET_COMMANDS.contains(command.getName().toLowerCase(Locale.ROOT))) {
            // Offer recent quits who are still offline
            long now = System.currentTimeMillis();
            // Only quits within RECENT_MS who are not online now and not already suggested are
            // added.
            for (Recent r : recentQuits.values())
                if (now - r.quitAt() <= RECENT_MS
                        && Bukkit.getPlayer(r.uuid()) == null
                        && !source.contains(r.name()))
                    source.add(r.name());
        }

        List<String> starts = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String s : source) {
            // Player senders don't see suggestions for online players hidden from them; other
            // senders see all.
            if (sender instanceof Player viewer) {
                Player online = Bukkit.getPlayerExact(s); // hide players the viewer can't see
                if (online != null && !viewer.canSee(online)) continue;
            }
            String lc = s.toLowerCase(Locale.ROOT);
            // E.g. token "st" with "Steve" and "Ast" gives ["Steve", "Ast"]; names matching
            // neither way are dropped, and an empty token keeps every name.
            if (lc.startsWith(token)) starts.add(s);
            else if (lc.contains(token)) contains.add(s);
        }
        starts.addAll(contains);
        // Replaces the completions already on the event with the filtered, reordered list.
        event.setCompletions(starts);
    }
}
