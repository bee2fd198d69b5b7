// Stand-in for the Bukkit server: online and seen players, commands, listeners, scheduler, bans.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A concrete class that holds the server state itself, whereas Bukkit's Server is an interface.
 */
public class Server {
    protected final Map<String, Player> online = new LinkedHashMap<>();
    protected final Map<UUID, Player> seen = new HashMap<>();
    protected final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<BanList.Type, BanList> bans = new EnumMap<>(BanList.Type.class);
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final File worldContainer;
    private final PrintStream out;

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        Bukkit.setServer(this);
    }

    // Colour codes are left out, as on a console without colours.
    public void print(String line) { out.println(line.replaceAll("\u00A7[0-9A-Fa-fK-Ok-oRr]", "")); }
    public File getWorldContainer() { return worldContainer; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public BanList getBanList(BanList.Type type) { return bans.computeIfAbsent(type, t -> new BanList()); }
    public Collection<Player> getOnlinePlayers() { return online.values(); }

    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    public Player getPlayer(UUID id) {
        Player player = seen.get(id);
        return player != null && online.containsValue(player) ? player : null;
    }

    // The shortest online name that starts with the given one, ignoring case.
    public Player getPlayer(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player player : online.values())
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || player.getName().length() < found.getName().length())) found = player;
        return found;
    }

    // A player seen in this run keeps its name; any other UUID has none.
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // A player is remembered only while this stub server lives. A real server can still give
        // the name of a player from an earlier run.
        Player player = seen.get(id);
        return player != null ? player : new Player(this, null, id);
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        print(player.getName() + " left the game");
    }
}
