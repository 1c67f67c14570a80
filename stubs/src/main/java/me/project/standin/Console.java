// Part of the stand-in for a Spigot server (see README): the start. It loads each plug-in jar named, then reads one
// command a line from standard input until "stop" or the end of input.
package me.project.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;

public class Console {

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Console.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                run(server, line);
            } catch (Exception e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    private static void run(StandInServer server, String line) throws InterruptedException {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join": {
                boolean modeGiven = words.length > 2 && Arrays.stream(GameMode.values()).anyMatch(mode -> mode.name().equalsIgnoreCase(words[2]));
                GameMode mode = modeGiven ? GameMode.valueOf(words[2].toUpperCase()) : GameMode.SURVIVAL;
                server.join(words[1], mode, Arrays.copyOfRange(words, modeGiven ? 3 : 2, words.length));
                break;
            }
            case "move":
                server.getPlayer(words[1]).teleport(new Location(StandInServer.WORLD, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Float.parseFloat(words[5]), Float.parseFloat(words[6])));
                break;
            case "damage":
                server.damageBlock(server.getPlayer(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]),
                        Material.valueOf(words[5].toUpperCase()));
                break;
            case "break":
                boolean cancelled = server.breakBlock(server.getPlayer(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), Material.valueOf(words[5].toUpperCase()));
                System.out.println(cancelled ? "cancelled" : "broken");
                break;
            case "command":
                server.dispatchCommand(sender(server, words[1]), line.trim().split(" +", 3)[2]);
                break;
            case "tab":
                System.out.println(String.join(" ", server.tabComplete(sender(server, words[1]), line.replaceFirst("^\\s*tab +\\S+ ", ""))));
                break;
            case "sleep":
                Thread.sleep(Long.parseLong(words[1]));
                break;
            case "":
                break;
            default:
                System.out.println("Unknown line: " + line + " (join, move, damage, break, command, tab, sleep, stop)");
        }
    }

    private static CommandSender sender(StandInServer server, String name) {
        return name.equals("console") ? server.console : server.getPlayer(name);
    }
}
