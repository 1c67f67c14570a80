/*
 * Runs the command for senders holding nukerac.admin and suggests its subcommands as they type. A
 * sender without that permission gets only the no-permission message; otherwise the first argument
 * picks help, a debug toggle or a config reload. Every reply is a localized message that the
 * plug-in looks up by key.
 */
package me.project.nukerACSpigot121.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.project.nukerACSpigot121.NukerACSpigot121;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class NukerACCommand implements CommandExecutor, TabCompleter {

    private static final String ADMIN_PERMISSION = "nukerac.admin";
    private static final List<String> SUBCOMMANDS = Arrays.asList("debug", "help", "reload");

    private final NukerACSpigot121 plugin;

    public NukerACCommand(NukerACSpigot121 plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(plugin.getLocalizedMessage("messages.no-permission"));
            return true;
        }

        // With no arguments this behaves as "help". The word is lower-cased, so "RELOAD" runs
        // "reload", and any words after the first are ignored.
        String subcommand = (args.length == 0) ? "help" : args[0].toLowerCase();
        switch (subcommand) {
            case "help":
                sender.sendMessage(plugin.getLocalizedMessage("messages.help-header"));
                sender.sendMessage(plugin.getLocalizedMessage("messages.help-debug"));
                sender.sendMessage(plugin.getLocalizedMessage("messages.help-reload"));
                sender.sendMessage(plugin.getLocalizedMessage("messages.help-footer"));
                break;
            case "debug":
                plugin.toggleDebugMode();
                // The mode is read after the toggle, so the message reports the new state; reading
                // it first would report the opposite.
                sender.sendMessage(plugin.getLocalizedMessage(plugin.isDebugMode() ? "messages.debug-toggled-on" : "messages.debug-toggled-off"));
                break;
            case "reload":
                plugin.reloadPluginConfig();
                sender.sendMessage(plugin.getLocalizedMessage("messages.config-reloaded"));
                break;
            default:
                sender.sendMessage(plugin.getLocalizedMessage("messages.unknown-subcommand"));
        }
        // Every branch, including the refusal and unknown subcommands, returns true, so Bukkit
        // never prints the usage text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument gets suggestions. Later positions get an empty list rather than
        // null, which in Bukkit shows nothing instead of player names.
        if (args.length == 1) {
            for (String subcommand : SUBCOMMANDS) {
                // Prefix match on the lower-cased input: "Re" gives "reload", and an empty
                // argument after a trailing space matches all three.
                if (subcommand.startsWith(args[0].toLowerCase())) {
                    completions.add(subcommand);
                }
            }
        }
        return completions;
    }
}
