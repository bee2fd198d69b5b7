/*
 * Players' trust levels: a player with no record starts at the lowest, and is raised once their
 * recorded playtime reaches the protection.yml setting.
 */
package mc.ollie;

public class TrustManager {

    private static final int NEW = 0;
    private static final int TRUSTED = 1;

    private final App plugin;

    public TrustManager(App plugin) {
        this.plugin = plugin;
    }

    public void initPlayer(String uuid) {
        if (plugin.getDatabaseManager().getTrustLevel(uuid) == null)
            plugin.getDatabaseManager().setTrustLevel(uuid, NEW);
    }

    public void checkAutoUpgrade(String uuid) {
        Integer level = plugin.getDatabaseManager().getTrustLevel(uuid);
        long needed = plugin.getFileManager().getProtection().getInt("trust.auto-upgrade-minutes", 60) * 60_000L;
        if (level != null && level == NEW && plugin.getDatabaseManager().getPlaytime(uuid) >= needed)
            plugin.getDatabaseManager().setTrustLevel(uuid, TRUSTED);
    }
}
