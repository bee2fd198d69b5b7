/*
 * Records and protects player state on join, quit, death and world change. Each is gated by
 * "enabled-modules" flags that default to on. Database writes such as IP and name tracking,
 * sessions, trust setup and death records run on async scheduler tasks. Snapshot creation and
 * inventory restores that touch the Player run on the main thread, either directly in the handler
 * or via runTask from inside the async task. On join, restores queued while the player was offline
 * are applied and then deleted, so each is used at most once.
 */
package mc.ollie.listeners;

import java.util.List;

import mc.ollie.App;
import mc.ollie.DatabaseManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ProtectionListener implements Listener {

    private final App plugin;

    public ProtectionListener(App plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR priority runs this after handlers at other priorities for the same event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        // The UUID and address are read on the event thread before the async hop; "unknown" is
        // stored when no address exists, which IpBanTarget skips when searching history.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().trackIp(uuid, ip);
            plugin.getDatabaseManager().trackName(uuid, player.getName());
            
            // Start player session
            if (isModuleEnabled("snapshots") || isModuleEnabled("trust") || 
                isModuleEnabled("alts") || isModuleEnabled("timeline")) {
                plugin.getDatabaseManager().startPlayerSession(uuid, ip);
            }
            
            // Initialize player data if trust module is enabled
            if (isModuleEnabled("trust")) {
                plugin.getTrustManager().initPlayer(uuid);
                plugin.getTrustManager().checkAutoUpgrade(uuid);
            }

            if (isModuleEnabled("snapshots") &&
                plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.join", true)) {
                // Work that reads the live player is handed back to the main thread;
                // cleanupSnapshots runs right after, so the new JOIN snapshot exists before old
                // ones are pruned.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    plugin.getSnapshotManager().createSnapshot(player, "JOIN", null);
                    plugin.getSnapshotManager().cleanupSnapshots(uuid);
                });
            }

            // Apply pending inventory/ender-chest restores queued while the player was offline.
            if (isModuleEnabled("snapshots")) {
                // The queue is read in the async task and only scheduled onto the main thread when
                // non-empty, avoiding an empty main-thread task.
                List<DatabaseManager.PendingRestore> pending =
                        plugin.getDatabaseManager().getPendingRestores(uuid);
                if (!pending.isEmpty()) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // A player who left meanwhile keeps the queue for the next join.
                        if (!player.isOnline()) return;
                        for (DatabaseManager.PendingRestore pr : pending) {
                            DatabaseManager.SnapshotInfo s =
                                    plugin.getDatabaseManager().getSnapshot(pr.snapshotId);
                            // A restore whose snapshot no longer exists applies nothing and sends
                            // no message, but is still deleted below.
                            if (s != null) {
                                if ("INVENTORY".equals(pr.type)) {
                                    plugin.getSnapshotManager().restoreInventory(player, s);
                                } else if ("ENDERCHEST".equals(pr.type)) {
                                    plugin.getSnapshotManager().restoreEnderchest(player, s);
                                }
                                // The message is sent for any type, including ones that matched
                                // neither branch and restored nothing.
                                String msg = getMessage("restoreinv-pending-applied")
                                        .replace("%staff%", pr.restoredBy);
                                player.sendMessage(msg);
                            }
                            // Deleting every processed entry keeps a restore from being applied
                            // again on the next join.
                            plugin.getDatabaseManager().removePendingRestore(pr.id);
                        }
                    });
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // The QUIT snapshot is taken synchronously in the handler while the player's inventory is
        // still available, before the async session close.
        if (isModuleEnabled("snapshots") &&
            plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.quit", true)) {
            plugin.getSnapshotManager().createSnapshot(player, "QUIT", null);
        }

        // End the player session in the database
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().endPlayerSession(uuid);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        if (!isModuleEnabled("snapshots")) {
            return;
        }

        if (!plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.death", true)) {
            return;
        }

        Player player = event.getEntity();
        String uuid = player.getUniqueId().toString();
        // A null death message, for example one cleared by another plugin, is recorded as
        // "Unknown".
        String cause = event.getDeathMessage() != null ? event.getDeathMessage() : "Unknown";

        // Create snapshot on main thread
        int snapshotId = plugin.getSnapshotManager().createSnapshot(player, "DEATH", cause);
        // The death point is read here, before the player can respawn.
        Location location = player.getLocation();
        
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getDatabaseManager().recordDeath(
                uuid,
                cause,
                location.getWorld() != null ? location.getWorld().getName() : "unknown",
                location.getX(),
                location.getY(),
                location.getZ(),
                snapshotId
            );
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        if (!isModuleEnabled("snapshots")) {
            return;
        }

        if (!plugin.getFileManager().getProtection().getBoolean("snapshots.triggers.world-change", true)) {
            return;
        }

        Player player = event.getPlayer();

        // Create snapshot on main thread
        plugin.getSnapshotManager().createSnapshot(player, "WORLD_CHANGE", null);
    }

    /**
     * A missing key counts as enabled, so every module is on unless the settings turn it off.
     */
    private boolean isModuleEnabled(String module) {
        return plugin.getFileManager().getSettings().getBoolean("enabled-modules." + module, true);
    }

    /**
     * A missing path gives an empty string rather than null. For example, prefix "[S] " and
     * message "%prefix%&aDone" become "[S] " followed by a green "Done".
     */
    private String getMessage(String path) {
        String prefix = plugin.getFileManager().getMessages().getString("prefix", "");
        String message = plugin.getFileManager().getMessages().getString(path, "");
        message = message.replace("%prefix%", prefix);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
