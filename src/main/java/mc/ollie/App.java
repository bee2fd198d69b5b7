/*
 * The plugin's main class: sets up the files, the database and the managers, and registers the
 * listeners.
 */
package mc.ollie;

import mc.ollie.listeners.ProtectionListener;

import org.bukkit.plugin.java.JavaPlugin;

public class App extends JavaPlugin {

    private FileManager fileManager;
    private DatabaseManager databaseManager;
    private TrustManager trustManager;
    private SnapshotManager snapshotManager;

    @Override
    public void onEnable() {
        fileManager = new FileManager(this);
        fileManager.setup();
        databaseManager = new DatabaseManager(this);
        trustManager = new TrustManager(this);
        snapshotManager = new SnapshotManager(this);

        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerLookup(this), this);
    }

    @Override
    public void onDisable() {
        if (databaseManager != null) databaseManager.close();
    }

    public void logInfo(String message) {
        getLogger().info(message);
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
