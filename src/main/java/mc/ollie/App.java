/*
 * The plugin's main class: sets up the files, the database and the managers, and registers the
 * listeners and the commands.
 */
package mc.ollie;

import java.util.Locale;

import mc.ollie.command.BanIpCommand;
import mc.ollie.command.ReloadCommand;
import mc.ollie.listeners.ProtectionListener;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Every manager field stays null until onEnable assigns it, so the getters are only useful once
 * the plugin is enabled.
 */
public class App extends JavaPlugin {

    private FileManager fileManager;
    private DatabaseManager databaseManager;
    private TrustManager trustManager;
    private SnapshotManager snapshotManager;

    @Override
    public void onEnable() {
        // The file manager is set up before the other managers, because the trust and snapshot
        // managers and getMessage read their settings through getFileManager.
        fileManager = new FileManager(this);
        fileManager.setup();
        // The constructor throws IllegalStateException when data.db cannot be opened, which ends
        // onEnable here, before any listener or command is registered.
        databaseManager = new DatabaseManager(this);
        trustManager = new TrustManager(this);
        snapshotManager = new SnapshotManager(this);

        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerLookup(this), this);
        getCommand("banip").setExecutor(new BanIpCommand(this));
        // The reload command is looked up by the plugin's own name in lower case, so /<name>
        // reload follows whatever the plugin is called.
        getCommand(getName().toLowerCase(Locale.ROOT)).setExecutor(new ReloadCommand(this));
    }

    @Override
    public void onDisable() {
        // The null check covers an onEnable that stopped before the database was opened.
        if (databaseManager != null) databaseManager.close();
    }

    public void logInfo(String message) {
        getLogger().info(message);
    }

    /** A messages.yml text with %prefix% filled in and '&' colour codes applied; "" when missing. */
    public String getMessage(String path) {
        String message = fileManager.getMessages().getString(path, "")
                .replace("%prefix%", fileManager.getMessages().getString("prefix", ""));
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public SnapshotManager getSnapshotManager() {
        return snapshotManager;
    }
}
