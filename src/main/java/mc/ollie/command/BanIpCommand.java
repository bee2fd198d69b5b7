/*
 * /banip <player|address> [reason...]: bans the address IpBanTarget resolves the argument to,
 * kicks the player when online, and tells the sender.
 */
package mc.ollie.command;

import java.util.Arrays;

import mc.ollie.App;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class BanIpCommand implements CommandExecutor {

    private final App plugin;

    public BanIpCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getMessage("banip-usage"));
            return true;
        }
        // A null target means the argument could not be resolved to an address.
        IpBanTarget target = IpBanTarget.resolve(plugin, args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getMessage("banip-unknown").replace("%target%", args[0]));
            return true;
        }

        // The words after the target are joined by single spaces, so "banip Steve griefing again"
        // gives "griefing again". Without them, the already coloured default from messages.yml is
        // used.
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                : plugin.getMessage("banip-default-reason");
        // A null expiry makes the ban permanent. The ban is added before the kick, so the kicked
        // player cannot join again.
        Bukkit.getBanList(BanList.Type.IP).addBan(target.ip, reason, null, sender.getName());
        if (target.online != null) target.online.kickPlayer(reason);

        String message = target.isPlayer() ? "banip-banned-player" : "banip-banned-address";
        // String.valueOf keeps replace from throwing when there is no player name.
        sender.sendMessage(plugin.getMessage(message).replace("%player%", String.valueOf(target.playerName))
                .replace("%ip%", target.ip).replace("%reason%", reason));
        // Always returning true stops Bukkit from printing its own usage text. The banip-usage
        // message covers that case.
        return true;
    }
}
