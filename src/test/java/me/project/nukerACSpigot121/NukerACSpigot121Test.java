package me.project.nukerACSpigot121;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import com.sun.net.httpserver.HttpServer;

import me.project.standin.StandInPlayer;
import me.project.standin.StandInServer;
import me.project.standin.WebhookStandIn;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plug-in through the stand-in server as the console start does, and drives it with players, events and commands.
class NukerACSpigot121Test {

    @TempDir
    File folder;

    private StandInServer server;
    private NukerACSpigot121 plugin;
    private File dataFolder;

    @AfterEach
    void stopServer() {
        server.stop();
    }

    // A config.yml holds only the keys that a test changes; loadConfig gives the rest their defaults.
    private void start(String config) throws Exception {
        dataFolder = new File(folder, "plugins/NukerACSpigot121");
        if (config != null) {
            writeConfig(config);
        }
        server = new StandInServer(folder);
        plugin = (NukerACSpigot121) server.load(getClass().getClassLoader());
    }

    private void writeConfig(String config) throws Exception {
        dataFolder.mkdirs();
        Files.writeString(new File(dataFolder, "config.yml").toPath(), "anti-nuker:\n" + config);
    }

    private String log() {
        try {
            return Files.readString(new File(dataFolder, "violations.log").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String message(String key) {
        return plugin.getLocalizedMessage("messages." + key);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void look(StandInPlayer player, double x, double y, double z, float yaw) {
        player.teleport(new Location(StandInServer.WORLD, x, y, z, yaw, 0));
    }

    private boolean breakFar(StandInPlayer player) {
        return server.breakBlock(player, 0, 64, 20, Material.STONE);
    }

    @Test
    void startLeavesConfigLanguageFileAndLog() throws Exception {
        start(null);
        assertTrue(new File(dataFolder, "config.yml").isFile());
        assertTrue(new File(dataFolder, "lang/en_US.yml").isFile());
        assertTrue(new File(dataFolder, "violations.log").isFile());
    }

    @Test
    void nukeracCommand() throws Exception {
        start(null);
        StandInPlayer admin = server.join("Admin", GameMode.SURVIVAL, "nukerac.admin");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);

        server.dispatchCommand(admin, "nukerac");
        assertEquals(List.of(message("help-header"), message("help-debug"), message("help-reload"), message("help-footer")), admin.messages);

        server.dispatchCommand(admin, "nukerac debug");
        assertTrue(plugin.isDebugMode());
        assertTrue(Files.readString(new File(dataFolder, "config.yml").toPath()).contains("debug-mode: true"));
        server.dispatchCommand(admin, "nukerac debug");
        assertEquals(List.of(message("debug-toggled-on"), message("debug-toggled-off")), admin.messages.subList(4, 6));

        writeConfig("  reach-check:\n    max-break-reach: 100\n");
        server.dispatchCommand(admin, "nukerac reload");
        assertFalse(breakFar(steve));

        server.dispatchCommand(admin, "nukerac foo");
        assertEquals(List.of(message("config-reloaded"), message("unknown-subcommand")), admin.messages.subList(6, 8));

        server.dispatchCommand(steve, "nukerac reload");
        server.dispatchCommand(steve, "nukerac");
        assertEquals(List.of(message("no-permission"), message("no-permission")), steve.messages);

        assertEquals(List.of("reload"), server.tabComplete(admin, "nukerac re"));
        assertEquals(List.of("debug", "help", "reload"), server.tabComplete(admin, "nukerac "));
        assertEquals(List.of(), server.tabComplete(admin, "nukerac debug "));
    }

    @Test
    void reachCheckCancelsAndLogs() throws Exception {
        start(null);
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        assertFalse(server.breakBlock(steve, 0, 64, 3, Material.STONE));
        assertTrue(breakFar(steve));
        assertTrue(log().contains("Name player: Steve\n"));
        assertTrue(log().contains("Violation type: Reach\n"));
    }

    @Test
    void violationLevelsWarnCancelAndKick() throws Exception {
        start("  violation-decay:\n    interval-ms: 600000\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        StandInPlayer mod = server.join("Mod", GameMode.SURVIVAL, "nukerac.notify");
        for (int i = 0; i < 13; i++) {
            breakFar(steve);
        }
        waitFor(() -> steve.kickReason != null);
        assertEquals(message("kick-reason").replace("%type%", "Reach"), steve.kickReason);
        assertEquals(7, steve.messages.stream().filter(message("warning-violation").replace("%type%", "Reach")::equals).count());
        assertEquals(3, steve.messages.stream().filter(message("cancel-violation").replace("%type%", "Reach")::equals).count());
        waitFor(() -> mod.messages.size() == 11);
        assertTrue(mod.messages.get(0).contains("Steve") && mod.messages.get(0).contains("(VL 3)"));
        assertTrue(log().contains("Violation level: 13\n"));
    }

    @Test
    void decayLowersTheLevel() throws Exception {
        start("  violation-decay:\n    interval-ms: 100\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        breakFar(steve);
        Thread.sleep(1000);
        breakFar(steve);
        assertEquals(2, log().split("Violation level: 1\n", -1).length - 1);
    }

    @Test
    void directionCheckCancelsABlockBehind() throws Exception {
        start(null);
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        assertTrue(server.breakBlock(steve, 0, 64, -3, Material.STONE));
        assertTrue(log().contains("Violation type: Direction\n"));
    }

    @Test
    void directAimCheckCancelsBreaksAlongTheLineOfMovement() throws Exception {
        start(null);
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        for (int z = 2; z < 5; z++) {
            look(steve, 0.5, 64, z - 1.5, 0);
            assertFalse(server.breakBlock(steve, 0, 65, z, Material.STONE));
        }
        look(steve, 0.5, 64, 3.5, 0);
        assertTrue(server.breakBlock(steve, 0, 65, 5, Material.STONE));
        assertTrue(log().contains("Violation type: Direct Aim\n"));
    }

    @Test
    void areaCheckCancelsTooManyBlocksAround() throws Exception {
        start("  area-break-check:\n    max-blocks-in-area: 3\n    time-window-ms: 600000\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        for (int i = 0; i < 3; i++) {
            assertFalse(server.breakBlock(steve, i - 1, 64, 2, Material.STONE));
        }
        assertTrue(server.breakBlock(steve, 0, 65, 2, Material.STONE));
        assertTrue(log().contains("Violation type: Area Break\n"));
    }

    @Test
    void frequencyCheckRaisesWhenTheTimerRuns() throws Exception {
        start("  frequency-check:\n    max-blocks-per-second: 2\n    reset-interval-ms: 500\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        for (int i = 0; i < 6; i++) {
            assertFalse(server.breakBlock(steve, 0, 64, 2, Material.STONE));
        }
        waitFor(() -> log().contains("Violation type: Frequency\n"));
    }

    @Test
    void distanceRotationCheckCancelsAFastTurn() throws Exception {
        start("  distance-rotation-check:\n    enabled: true\n    threshold: 0.5\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        assertFalse(server.breakBlock(steve, 0, 65, 2, Material.STONE));
        Thread.sleep(20);
        look(steve, 0.5, 64, 0.5, 180);
        assertTrue(server.breakBlock(steve, 0, 65, -2, Material.STONE));
        assertTrue(log().contains("Violation type: Distance-Rotation\n"));
        assertTrue(log().contains("Rotated too fast for the distance"));
    }

    @Test
    void nukerLegitChecksRotationBetweenDamagedBlocks() throws Exception {
        start("  nuker-legit-check:\n    fast-break-yaw-threshold: 0.05\n    slow-break-yaw-threshold: 0.05\n    rotation-check-timeout-ms: 600000\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        assertFalse(server.breakBlock(steve, 0, 65, 2, Material.STONE));
        Thread.sleep(200);
        look(steve, 0.5, 64, 0.5, 170);
        assertFalse(server.breakBlock(steve, 0, 65, -3, Material.STONE));
        assertFalse(log().contains("LegitNuker"));

        Thread.sleep(200);
        look(steve, 0.5, 64, 0.5, 0);
        server.damageBlock(steve, 0, 65, 3, Material.STONE);
        assertTrue(server.breakBlock(steve, 0, 65, 3, Material.STONE));
        assertTrue(log().contains("Violation type: LegitNuker (Yaw)\n"));

        // A slow break while turning gradually: the rotation since the last break spreads over the gap and the break.
        Thread.sleep(100);
        server.damageBlock(steve, -1, 65, 3, Material.STONE);
        Thread.sleep(500);
        look(steve, 0.5, 64, 0.5, 18);
        assertFalse(server.breakBlock(steve, -1, 65, 3, Material.STONE));
    }

    @Test
    void bypassPermissionCreativeAndAdventureAreNeverCancelled() throws Exception {
        start(null);
        assertFalse(breakFar(server.join("Bypass", GameMode.SURVIVAL, "nukerac.bypass")));
        assertFalse(breakFar(server.join("Builder", GameMode.CREATIVE)));
        assertFalse(breakFar(server.join("Visitor", GameMode.ADVENTURE)));
        assertEquals("", log());
    }

    @Test
    void discordNotificationsReachTheWebhook() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer webhook = WebhookStandIn.start(0, bodies::add);
        String discord = "  discord-notifications:\n    webhook-url: 'http://127.0.0.1:" + webhook.getAddress().getPort() + "/'\n    enabled: ";
        start(discord + "true\n");
        StandInPlayer steve = server.join("Steve", GameMode.SURVIVAL);
        breakFar(steve);
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertTrue(body.contains("\"Steve\"") && body.contains("Reach") && body.contains("20.03 blocks away"));
        breakFar(steve);
        assertTrue(bodies.poll(10, TimeUnit.SECONDS).contains("(VL: 1) - Broke block from 20.03 blocks away (max 6.3).\\u000a["));

        writeConfig(discord + "false\n");
        plugin.reloadPluginConfig();
        breakFar(steve);
        assertNull(bodies.poll(1, TimeUnit.SECONDS));

        webhook.stop(0);
        writeConfig(discord + "true\n");
        plugin.reloadPluginConfig();
        BlockingQueue<String> warnings = new LinkedBlockingQueue<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    warnings.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        breakFar(steve);
        assertTrue(warnings.poll(10, TimeUnit.SECONDS).startsWith("Could not send Discord notification"));
    }
}
