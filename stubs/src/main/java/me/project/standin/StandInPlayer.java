// Part of the stand-in for a Spigot server (see README): a player, with the messages it was sent and why it was kicked.
package me.project.standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    public final List<String> messages = new CopyOnWriteArrayList<>();
    public volatile String kickReason;

    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final GameMode gameMode;
    private final Set<String> permissions;
    private volatile Location location = new Location(StandInServer.WORLD, 0.5, 64, 0.5);

    StandInPlayer(StandInServer server, String name, GameMode gameMode, String... permissions) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.gameMode = gameMode;
        this.permissions = Set.of(permissions);
    }

    // Where the feet are, and where the player looks.
    public void teleport(Location location) {
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only permissions passed at join count. On Spigot, a permission not set on the player
        // falls back to its declared default, which can grant it to operators or to everyone.
        return permissions.contains(permission);
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public Location getEyeLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY() + 1.62, location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565);
    }

    @Override
    public int getPing() {
        // Always 0 in this stub, unlike Spigot, which reports measured latency.
        return 0;
    }

    @Override
    public void kickPlayer(String message) {
        kickReason = message;
        server.remove(this);
        System.out.println(name + " was kicked: " + message);
    }
}
