/*
 * /<plugin name> reload: reloads the plugin's YAML files, merging in any keys they lack.
 */
package mc.ollie.command;

import mc.ollie.App;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ReloadCommand implements CommandExecutor {

    private final App plugin;

    public ReloadCommand(App plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a single argument equal to "reload", in any case, reloads. "now" or extra words get
        // the usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            plugin.getFileManager().reload();
            sender.sendMessage(plugin.getMessage("reload-done"));
        } else {
            // %command% becomes the label actually typed, so an alias shows up in the usage as
            // typed.
            sender.sendMessage(plugin.getMessage("reload-usage").replace("%command%", label));
        }
        return true;
    }
}
