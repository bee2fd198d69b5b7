// Stand-in for a Minecraft server: loads the plugin jars named on its command line, then plays the
// lines typed on standard input (see the README) and prints what happens.
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer extends Server {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public String getName() { return "CONSOLE"; }
    };

    public ConsoleServer(File folder, PrintStream out) {
        super(folder, out);
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        ConsoleServer server = new ConsoleServer(new File("."), System.out);
        for (String jar : args) server.load(new File(jar));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            if (!server.handle(line)) return;
        server.stop();
    }

    // Loads a plugin jar (or classes folder), its own classes before the server's, and enables it.
    public void load(File jar) throws IOException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8));
        try {
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", null))
                    .getDeclaredConstructor().newInstance();
            // Only the names under commands are registered; aliases listed in plugin.yml are not,
            // unlike Bukkit.
            for (String key : description.getKeys(true))
                if (key.matches("commands\\.[^.]+"))
                    commands.put(key.substring(9).toLowerCase(Locale.ROOT), new PluginCommand(key.substring(9), plugin));
            plugin.onEnable();
            plugins.add(plugin);
            print("Enabled " + plugin.getName());
        } catch (ReflectiveOperationException | RuntimeException e) {
            print("Could not enable " + jar + ": " + e);
            e.printStackTrace();
        }
    }

    // Runs one console line, then the tasks it scheduled; false once the server has stopped.
    public boolean handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            Player player = w.length > 1 ? getPlayerExact(w[1]) : null;
            switch (w[0]) {
                case "" -> { }
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> join(w[1], w[2]);
                case "tab" -> {
                    TabCompleteEvent event = new TabCompleteEvent(console, line.trim().substring(3).trim(),
                            new ArrayList<>(getOnlinePlayers().stream().map(Player::getName).toList()));
                    getPluginManager().callEvent(event);
                    print("Completions: " + event.getCompletions());
                }
                case "quit", "kill", "world", "give", "clear", "inv" -> {
                    if (player == null) print(w[1] + " is not online");
                    else playerLine(player, w);
                }
                default -> {
                    String label = w[0].startsWith("/") ? w[0].substring(1) : w[0];
                    // Any prefix before a colon is dropped without checking that it names the
                    // owning plugin, as Bukkit's fallback prefix would.
                    PluginCommand command = getPluginCommand(label.substring(label.indexOf(':') + 1));
                    if (command == null) print("Unknown command: " + label);
                    else command.execute(console, label, Arrays.copyOfRange(w, 1, w.length));
                }
            }
        } catch (RuntimeException | IOException e) {
            print("Could not run '" + line + "': " + e);
        }
        getScheduler().runPending();
        return true;
    }

    private void join(String name, String ip) throws IOException {
        if (getPlayerExact(name) != null) {
            print(name + " is already online");
        } else if (getBanList(BanList.Type.IP).isBanned(ip)) {
            print(name + " could not join: the address " + ip + " is banned");
        } else if (!ip.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
            print("Not an IP address: " + ip);
        } else {
            // A literal address is parsed, never looked up; the UUID is that of an offline-mode server.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Player player = seen.computeIfAbsent(id, u -> new Player(this, name, u));
            // The port is always 25565, not the client's own source port as on a real server.
            player.setAddress(new InetSocketAddress(InetAddress.getByName(ip), 25565));
            online.put(name.toLowerCase(Locale.ROOT), player);
            print(name + " joined the game");
            getPluginManager().callEvent(new PlayerJoinEvent(player));
        }
    }

    private void playerLine(Player player, String[] w) {
        switch (w[0]) {
            case "quit" -> quit(player);
            case "kill" -> {
                String message = w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length))
                        : player.getName() + " died";
                PlayerDeathEvent event = new PlayerDeathEvent(player, message);
                getPluginManager().callEvent(event);
                // Items are cleared, not dropped, and nothing can keep them as keepInventory does
                // on a real server.
                player.getInventory().clear();
                print(event.getDeathMessage());
            }
            case "world" -> {
                // The event fires even when w[2] names the current world; a real server fires it
                // only on an actual change.
                player.teleport(new Location(new World(w[2]), 0, 64, 0));
                getPluginManager().callEvent(new PlayerChangedWorldEvent(player));
                print(player.getName() + " is now in " + w[2]);
            }
            case "give" -> {
                Material material = Material.valueOf(w[2].toUpperCase(Locale.ROOT));
                player.getInventory().addItem(new ItemStack(material, w.length > 3 ? Integer.parseInt(w[3]) : 1));
                print("Gave " + player.getName() + " " + material);
            }
            case "clear" -> {
                player.getInventory().clear();
                print("Cleared " + player.getName() + "'s inventory");
            }
            default -> print(player.getName() + " inventory: " + items(player.getInventory())
                    + ", ender chest: " + items(player.getEnderChest()));
        }
    }

    private static List<ItemStack> items(Inventory inventory) {
        return Arrays.stream(inventory.getContents()).filter(Objects::nonNull).toList();
    }

    // Players leave as on a real stop, then the plugins are disabled.
    public void stop() {
        for (Player player : new ArrayList<>(getOnlinePlayers())) quit(player);
        getScheduler().runPending();
        // Plugins are disabled in load order, whereas Bukkit disables them in reverse.
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        getScheduler().shutdown();
        print("Server stopped");
    }
}
