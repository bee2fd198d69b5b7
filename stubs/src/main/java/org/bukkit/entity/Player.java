// Stand-in for the Bukkit API: a player, online or as last seen in this run.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(36);
    private final Inventory enderChest = new Inventory(27);
    private volatile InetSocketAddress address;
    private volatile Location location = new Location(new World("world"), 0, 64, 0);

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return server.getPlayer(uuid); }
    public boolean isOnline() { return getPlayer() == this; }
    public UUID getUniqueId() { return uuid; }
    public InetSocketAddress getAddress() { return address; }
    public void setAddress(InetSocketAddress address) { this.address = address; }
    public Location getLocation() { return location; }
    /**
     * No PlayerTeleportEvent is fired and nothing can refuse the move, so this always returns
     * true, unlike Bukkit.
     */
    public boolean teleport(Location location) { this.location = location; return true; }
    public Inventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    // No player is hidden from another here.
    public boolean canSee(Player player) { return true; }

    @Override public void sendMessage(String message) { server.print("[to " + name + "] " + message); }

    public void kickPlayer(String message) {
        server.print(name + " was kicked: " + message);
        server.quit(this);
    }
}
