/*
 * Flags suspicious block breaking by scoring each break against several checks and adding to a
 * per-player violation level that rises on failures and decays over time. The plugin class is both
 * the entry point and a listener. onEnable loads settings and messages, prepares the log file,
 * registers this class and a NukerLegit listener, and starts two repeating async tasks: one lowers
 * violation levels, the other judges and zeroes per-interval break counts. onBlockBreak runs
 * distance-rotation, reach, frequency, direction, direct-aim and area checks in that order over
 * UUID-keyed maps. Each failing check calls increaseViolationLevel, which records history, appends
 * to a log file, can post to a Discord webhook, and warns, alerts staff or kicks by threshold.
 */
package me.project.nukerACSpigot121;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import me.project.nukerACSpigot121.commands.NukerACCommand;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Settings live in plain fields that loadConfig fills at enable and again on reload. Per-player
 * state lives in ConcurrentHashMaps keyed by UUID, because the decay and frequency timers read and
 * write them off the main thread while event handlers write them on it.
 */
public class NukerACSpigot121 extends JavaPlugin implements Listener {

    private FileConfiguration config;
    private boolean debugMode;
    private String bypassPermission;
    private String notifyPermission;
    private boolean veinminerIntegrationEnabled;
    /**
     * Compared with the count built up over one resetIntervalMs window, not over a literal second;
     * with the defaults both are 23 blocks per 1000 ms.
     */
    private int maxBlocksPerSecond;
    /**
     * Also sets the frequency timer period at enable time, divided by 50 to turn milliseconds into
     * server ticks, so 1000 ms becomes 20 ticks.
     */
    private long resetIntervalMs;
    private double maxBreakReach;
    private boolean directionCheckEnabled;
    /**
     * Largest allowed angle in degrees between the look direction and the eye-to-block-centre
     * vector; the default of 87 lets nearly any block in front of the player pass.
     */
    private double directionTolerance;
    private boolean directAimVectorCheckEnabled;
    /**
     * Angle in degrees below which the eye's movement between breaks counts as lined up with the
     * step from the previous block to the current one.
     */
    private double directAimVectorThresholdDegrees;
    /**
     * Number of lined-up breaks in a row needed before the direct-aim check adds violation level.
     */
    private int directAimVectorConsecutiveBlocks;
    private boolean areaBreakCheckEnabled;
    private int areaBreakRadius;
    private int maxBlocksInArea;
    private long areaBreakTimeWindowMs;
    /**
     * The three thresholds are tested from kick down to warning in increaseViolationLevel, so each
     * increase produces at most one tier's messages.
     */
    private int warningViolationThreshold;
    private int cancelViolationThreshold;
    private int kickViolationThreshold;
    /**
     * Divided by 50 to give the decay timer period in ticks; the default 5000 ms is 100 ticks.
     */
    private long violationDecayIntervalMs;
    private int violationDecayAmount;
    private double fastbreakToleranceMs;
    private double minExpectedBreakTimeMs;
    private boolean customBreakTimesEnabled;
    private boolean checkUnrecordedDamage;
    private boolean fastbreakCheckEnabled;
    private Set<Material> fastbreakWhitelistBlocks;
    private boolean distanceRotationCheckEnabled;
    private double distanceRotationThreshold;
    /**
     * Cast to int when applied, so fractional values are cut down: 1.9 adds 1 and 0.5 adds 0.
     */
    private double distanceRotationViolationAmount;
    private double distanceRotationMultiplier;
    
    private boolean discordNotificationsEnabled;
    private String discordWebhookUrl;
    private DiscordWebhookSender discordSender;

    private boolean nukerLegitCheckEnabled;
    private double fastBreakYawThreshold;
    private double fastBreakPitchThreshold;
    private double slowBreakYawThreshold;
    private double slowBreakPitchThreshold;
    private long minTimeBetweenBreaksMs;
    private long rotationCheckTimeoutMs;
    private double nukerLegitDistanceThresholdMultiplier;
    private NukerLegit nukerLegitCheck;

    // Fast Burst Bypass
    private boolean fastBurstBypassEnabled;
    /**
     * A break counts toward the fast burst only when it follows the previous break by less than
     * this many milliseconds.
     */
    private static final long FAST_BURST_BYPASS_THRESHOLD_MS = 2;
    private static final int FAST_BURST_BYPASS_MIN_BLOCKS = 5;
    /**
     * Length of the current run of closely spaced breaks per player, extended or reset to 1 on
     * every tracked break.
     */
    private final Map<UUID, Integer> blocksBrokenInShortBurst = new ConcurrentHashMap<>();

    // Ultra Fast Burst Bypass (Absolute Bypass)
    private boolean ultraFastBurstBypassEnabled;
    /**
     * Ultra tier limits: a gap under 3 ms and a run of at least 3 blocks.
     */
    private static final long ULTRA_FAST_BURST_BYPASS_THRESHOLD_MS = 3;
    private static final int ULTRA_FAST_BURST_BYPASS_MIN_BLOCKS = 3;

    // Custom Break Times maps
    private Map<Material, Double> defaultToolSpeeds;
    private Map<Material, Double> blockHardnessOverrides;
    private Map<Material, Long> fixedBreakTimesMs;

    /**
     * Used both as the resource path inside the plugin JAR and, through saveResource, as the
     * relative path of the copy under the data folder.
     */
    private final String LANGUAGE_RESOURCE_PATH = "lang/en_US.yml";
    private File langConfigFile;
    private YamlConfiguration langConfig;

    // Caching Map
    private final Map<UUID, Map<Location, Long>> blockDamageStartTimes = new ConcurrentHashMap<>(); 
    
    /**
     * Timestamp of each player's last tracked break, used to measure the gap that drives burst
     * counting.
     */
    private final Map<UUID, Long> lastBreakTimes = new ConcurrentHashMap<>();
    /**
     * Breaks counted in the current frequency window; the frequency timer reads and then zeroes
     * it.
     */
    private final Map<UUID, Integer> blockBreakCounts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakCountResetTimes = new ConcurrentHashMap<>();
    
    /**
     * Eye location and block location from each player's previous break, used by the direct-aim
     * check and refreshed at the end of onBlockBreak.
     */
    private final Map<UUID, Location> lastPlayerLocations = new ConcurrentHashMap<>(); 
    private final Map<UUID, Location> lastBlockLocations = new ConcurrentHashMap<>(); 
    private final Map<UUID, Location> playerEyeLocations = new ConcurrentHashMap<>(); 

    /**
     * Consecutive lined-up breaks per player for the direct-aim check; set to 0 whenever the chain
     * is broken.
     */
    private final Map<UUID, Integer> directAimViolationCounts = new ConcurrentHashMap<>();

    /**
     * Current violation level per player, raised by increaseViolationLevel and lowered by the
     * decay timer, never below 0.
     */
    private final Map<UUID, Long> violationLevels = new ConcurrentHashMap<>();
    /**
     * Sliding window of recent breaks per player for the area check, pruned to
     * areaBreakTimeWindowMs on each break.
     */
    private final Map<UUID, LinkedList<BlockBreakData>> areaBreakData = new ConcurrentHashMap<>();
    /**
     * The most recent violations per player, capped at 10 by increaseViolationLevel, used in log
     * entries and webhook summaries.
     */
    private final Map<UUID, LinkedList<ViolationEntry>> violationHistory = new ConcurrentHashMap<>();
    private File violationsLogFile;
    private static final String VIOLATIONS_LOG_FILENAME = "violations.log";

    /**
     * At most the two most recent break records per player, compared pairwise by the
     * distance-rotation check.
     */
    private final Map<UUID, LinkedList<BreakRecord>> playerBreakRecords = new ConcurrentHashMap<>();

    /**
     * Localized strings cached with colour codes already translated; placeholders such as %type%
     * and %player% are filled in when they are used.
     */
    private String msgNoPermission;
    private String msgDebugToggledOn;
    private String msgDebugToggledOff;
    private String msgConfigReloaded;
    private String msgUnknownSubcommand;
    private String msgHelpHeader;
    private String msgHelpDebug;
    private String msgHelpReload;
    private String msgHelpFooter;
    private String msgKickReason;
    private String msgWarningViolation;
    private String msgCancelViolation;
    private String msgStaffWarningNotification;
    private String msgStaffCancelNotification;
    private String msgStaffKickNotification;
    private String msgDistanceRotationViolation;

    /**
     * Loading order matters. Config fields must be set before the Discord sender, the NukerLegit
     * listener and the timers read them. The log file must exist before any event can append to
     * it.
     */
    @Override
    public void onEnable() {
        getLogger().info("NukerACSpigot121 has been enabled!");

        loadConfig();
        loadLanguageFile();
        setupViolationsLog();

        getServer().getPluginManager().registerEvents(this, this);
        int pluginId = 26395; 
        // Starts bStats metrics reporting under the given plugin id.
        new Metrics(this, pluginId);

        // One handler object serves as both the executor and the tab completer for the nukerac
        // command.
        NukerACCommand commandHandler = new NukerACCommand(this);
        getCommand("nukerac").setExecutor(commandHandler);
        getCommand("nukerac").setTabCompleter(commandHandler);

        // Built after loadConfig so it gets the loaded webhook URL and enabled flag;
        // increaseViolationLevel checks it for null before using it.
        discordSender = new DiscordWebhookSender(getLogger(), discordWebhookUrl, discordNotificationsEnabled);

        // Receives the loaded thresholds and the shared damage-start map, then is registered as a
        // separate listener alongside this class.
        nukerLegitCheck = new NukerLegit(
            this,
            nukerLegitCheckEnabled,
            fastBreakYawThreshold,
            fastBreakPitchThreshold,
            slowBreakYawThreshold,
            slowBreakPitchThreshold,
            minTimeBetweenBreaksMs,
            rotationCheckTimeoutMs,
            nukerLegitDistanceThresholdMultiplier,
            blockDamageStartTimes
        );
        getServer().getPluginManager().registerEvents(nukerLegitCheck, this);

        // Decay timer, run off the main thread every violationDecayIntervalMs/50 ticks. With the
        // defaults, a player at level 4 drops to 3 after 100 ticks and reaches 0 after four runs
        // with no new violations. Math.max keeps levels from going negative when the amount is
        // larger than the level.
        new BukkitRunnable() {
            @Override
            public void run() {
                violationLevels.forEach((uuid, level) -> {
                    if (level > 0) {
                        violationLevels.compute(uuid, (k, v) -> Math.max(0, v - violationDecayAmount));
                    }
                });
            }
        }.runTaskTimerAsynchronously(this, violationDecayIntervalMs / 50, violationDecayIntervalMs / 50);

        // Frequency timer. Each run judges every player who has a count entry. For example, 24
        // breaks in a 1000 ms window against a limit of 23 add 1 level. The count is then zeroed
        // so the next window starts fresh.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (UUID playerUuid : blockBreakCounts.keySet()) {
                    int brokenBlocks = blockBreakCounts.getOrDefault(playerUuid, 0);
                    if (brokenBlocks > maxBlocksPerSecond) {
                        // Players who have gone offline give null and get no penalty, but their
                        // counter is still reset below.
                        Player player = getServer().getPlayer(playerUuid);
                        if (player != null) { 
                            increaseViolationLevel(player, 1, "Frequency", "Broke " + brokenBlocks + " blocks in " + resetIntervalMs + "ms.");
                            debugMessage(player.getName() + " frequency violation: " + brokenBlocks + " blocks in " + resetIntervalMs + "ms");
                        }
                    }
                    // Sits outside the threshold test, so every tracked player, flagged or not,
                    // starts the next window at zero.
                    blockBreakCounts.put(playerUuid, 0); 
                    lastBreakCountResetTimes.put(playerUuid, System.currentTimeMillis());
                }
            }
        }.runTaskTimerAsynchronously(this, resetIntervalMs / 50, resetIntervalMs / 50);
    }

    @Override
    public void onDisable() {
        getLogger().info("NukerACSpigot121 has been disabled!");
    }

    /**
     * saveDefaultConfig writes the bundled config.yml only when none exists. Each getter supplies
     * a default used when its key is missing. Sets and maps are rebuilt from scratch on each call,
     * so a reload drops entries removed from the file.
     */
    private void loadConfig() {
        saveDefaultConfig(); 
        config = getConfig();

        debugMode = config.getBoolean("anti-nuker.debug-mode", false); 
        bypassPermission = config.getString("anti-nuker.bypass-permission", "nukerac.bypass");
        notifyPermission = config.getString("anti-nuker.notify-permission", "nukerac.notify");
        veinminerIntegrationEnabled = config.getBoolean("anti-nuker.veinminer-integration.enabled", true);

        maxBlocksPerSecond = config.getInt("anti-nuker.frequency-check.max-blocks-per-second", 23);
        resetIntervalMs = config.getLong("anti-nuker.frequency-check.reset-interval-ms", 1000);

        maxBreakReach = config.getDouble("anti-nuker.reach-check.max-break-reach", 6.3);

        directionCheckEnabled = config.getBoolean("anti-nuker.direction-check.enabled", true);
        directionTolerance = config.getDouble("anti-nuker.direction-check.tolerance", 87.0);

        directAimVectorCheckEnabled = config.getBoolean("anti-nuker.direct-aim-vector-check.enabled", true);
        directAimVectorThresholdDegrees = config.getDouble("anti-nuker.direct-aim-vector-check.threshold-degrees", 0.8);
        directAimVectorConsecutiveBlocks = config.getInt("anti-nuker.direct-aim-vector-check.consecutive-blocks", 3);

        areaBreakCheckEnabled = config.getBoolean("anti-nuker.area-break-check.enabled", true);
        areaBreakRadius = config.getInt("anti-nuker.area-break-check.radius", 3);
        maxBlocksInArea = config.getInt("anti-nuker.area-break-check.max-blocks-in-area", 25);
        areaBreakTimeWindowMs = config.getLong("anti-nuker.area-break-check.time-window-ms", 1000);

        warningViolationThreshold = config.getInt("anti-nuker.violation-thresholds.warning", 3);
        cancelViolationThreshold = config.getInt("anti-nuker.violation-thresholds.cancel", 10);
        kickViolationThreshold = config.getInt("anti-nuker.violation-thresholds.kick", 13);
        violationDecayIntervalMs = config.getLong("anti-nuker.violation-decay.interval-ms", 5000);
        violationDecayAmount = config.getInt("anti-nuker.violation-decay.amount", 1);

        fastbreakToleranceMs = config.getDouble("anti-nuker.fastbreak-check.tolerance-ms", 10.0);
        minExpectedBreakTimeMs = config.getDouble("anti-nuker.fastbreak-check.min-expected-break-time-ms", 0.0);
        customBreakTimesEnabled = config.getBoolean("anti-nuker.fastbreak-check.custom-break-times.enabled", true);
        checkUnrecordedDamage = config.getBoolean("anti-nuker.fastbreak-check.check-unrecorded-damage", true);
        fastbreakCheckEnabled = config.getBoolean("anti-nuker.fastbreak-check.enabled", true);
        
        fastbreakWhitelistBlocks = new HashSet<>();
        // Names are upper-cased before Material.valueOf, so "stone" and "STONE" both match. An
        // unknown name throws IllegalArgumentException, which is logged and skipped so one typo
        // does not stop loading.
        if (config.isList("anti-nuker.fastbreak-check.whitelist-blocks")) {
            for (String materialName : config.getStringList("anti-nuker.fastbreak-check.whitelist-blocks")) {
                try {
                    fastbreakWhitelistBlocks.add(Material.valueOf(materialName.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in fastbreak-check.whitelist-blocks config: " + materialName);
                }
            }
        }

        distanceRotationCheckEnabled = config.getBoolean("anti-nuker.distance-rotation-check.enabled", false);
        distanceRotationThreshold = config.getDouble("anti-nuker.distance-rotation-check.threshold", 10.0);
        distanceRotationViolationAmount = config.getDouble("anti-nuker.distance-rotation-check.violation-amount", 1.0);
        distanceRotationMultiplier = config.getDouble("anti-nuker.distance-rotation-check.multiplier", 1.0);
        
        discordNotificationsEnabled = config.getBoolean("anti-nuker.discord-notifications.enabled", false);
        discordWebhookUrl = config.getString("anti-nuker.discord-notifications.webhook-url", "");

        nukerLegitCheckEnabled = config.getBoolean("anti-nuker.nuker-legit-check.enabled", true);
        fastBreakYawThreshold = config.getDouble("anti-nuker.nuker-legit-check.fast-break-yaw-threshold", 0.8);
        fastBreakPitchThreshold = config.getDouble("anti-nuker.nuker-legit-check.fast-break-pitch-threshold", 0.8);
        slowBreakYawThreshold = config.getDouble("anti-nuker.nuker-legit-check.slow-break-yaw-threshold", 0.3);
        slowBreakPitchThreshold = config.getDouble("anti-nuker.nuker-legit-check.slow-break-pitch-threshold", 0.3);
        minTimeBetweenBreaksMs = config.getLong("anti-nuker.nuker-legit-check.min-time-between-breaks-ms", 50);
        rotationCheckTimeoutMs = config.getLong("anti-nuker.nuker-legit-check.rotation-check-timeout-ms", 1000);
        nukerLegitDistanceThresholdMultiplier = config.getDouble("anti-nuker.nuker-legit-check.distance-threshold-multiplier", 0.0);
        
        // The three custom break-time maps are filled from their config sections using the same
        // upper-case parsing. A missing section leaves its map empty, and bad keys are logged and
        // skipped.
        defaultToolSpeeds = new HashMap<>();
        blockHardnessOverrides = new HashMap<>();
        fixedBreakTimesMs = new HashMap<>();

        ConfigurationSection defaultToolSpeedsSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.default-tool-speeds");
        if (defaultToolSpeedsSection != null) {
            defaultToolSpeedsSection.getKeys(false).forEach(key -> {
                try {
                    defaultToolSpeeds.put(Material.valueOf(key.toUpperCase()), defaultToolSpeedsSection.getDouble(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in default-tool-speeds config: " + key);
                }
            });
        }

        ConfigurationSection blockHardnessSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.block-hardness-overrides");
        if (blockHardnessSection != null) {
            blockHardnessSection.getKeys(false).forEach(key -> {
                try {
                    blockHardnessOverrides.put(Material.valueOf(key.toUpperCase()), blockHardnessSection.getDouble(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in block-hardness-overrides config: " + key);
                }
            });
        }

        ConfigurationSection fixedBreakTimesSection = config.getConfigurationSection("anti-nuker.fastbreak-check.custom-break-times.fixed-break-times-ms");
        if (fixedBreakTimesSection != null) {
            fixedBreakTimesSection.getKeys(false).forEach(key -> {
                try {
                    fixedBreakTimesMs.put(Material.valueOf(key.toUpperCase()), fixedBreakTimesSection.getLong(key));
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Invalid Material in fixed-break-times-ms config: " + key);
                }
            });
        }
    }

    /**
     * Ensures the lang folder and en_US.yml exist, loads the file, then caches every message. If
     * no copy can be made, loadConfiguration finds no keys and each lookup falls back inside
     * getLocalizedMessage.
     */
    private void loadLanguageFile() {
        File langDir = new File(getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        langConfigFile = new File(langDir, "en_US.yml");

        if (!langConfigFile.exists()) {
            // The resource stream is opened only to test that the JAR contains the default file;
            // try-with-resources closes it, and saveResource then copies it to the same relative
            // path under the data folder.
            try (InputStream defaultLangStream = getResource(LANGUAGE_RESOURCE_PATH)) {
                if (defaultLangStream != null) {
                    saveResource(LANGUAGE_RESOURCE_PATH, false);
                    getLogger().info("lang/en_US.yml not found in data folder, created default.");
                } else {
                    getLogger().severe("Default language file " + LANGUAGE_RESOURCE_PATH + " not found inside plugin JAR! Messages will be broken.");
                }
            } catch (IOException e) {
                getLogger().severe("Error checking/saving default language file: " + e.getMessage());
            }
        }

        langConfig = YamlConfiguration.loadConfiguration(langConfigFile);

        msgNoPermission = getLocalizedMessage("messages.no-permission");
        msgDebugToggledOn = getLocalizedMessage("messages.debug-toggled-on");
        msgDebugToggledOff = getLocalizedMessage("messages.debug-toggled-off");
        msgConfigReloaded = getLocalizedMessage("messages.config-reloaded");
        msgUnknownSubcommand = getLocalizedMessage("messages.unknown-subcommand");
        msgHelpHeader = getLocalizedMessage("messages.help-header");
        msgHelpDebug = getLocalizedMessage("messages.help-debug");
        msgHelpReload = getLocalizedMessage("messages.help-reload");
        msgHelpFooter = getLocalizedMessage("messages.help-footer");
        msgKickReason = getLocalizedMessage("messages.kick-reason");
        msgWarningViolation = getLocalizedMessage("messages.warning-violation");
        msgCancelViolation = getLocalizedMessage("messages.cancel-violation");
        msgStaffWarningNotification = getLocalizedMessage("messages.staff-warning-notification");
        msgStaffCancelNotification = getLocalizedMessage("messages.staff-cancel-notification");
        msgStaffKickNotification = getLocalizedMessage("messages.staff-kick-notification");
        msgDistanceRotationViolation = getLocalizedMessage("messages.distance-rotation-violation");
    }

    /**
     * Resolves a message in three steps: the data-folder language file, then the default file read
     * fresh from the JAR, then an error string naming the key. The result has '&' colour codes
     * turned into chat colours. For example, a key missing everywhere yields the "&cError" text
     * shown in red.
     */
    public String getLocalizedMessage(String key) {
        String message = langConfig.getString(key);
        if (message == null) {
            try (InputStream defaultLangStream = getResource(LANGUAGE_RESOURCE_PATH)) {
                if (defaultLangStream != null) {
                    YamlConfiguration defaultMessagesConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultLangStream, StandardCharsets.UTF_8));
                    message = defaultMessagesConfig.getString(key, "&cError: Message key '" + key + "' not found in language files.");
                } else {
                    message = "&cError: Message key '" + key + "' not found and default language file " + LANGUAGE_RESOURCE_PATH + " is missing from JAR.";
                }
            } catch (IOException e) {
                getLogger().severe("Could not read default messages for fallback: " + e.getMessage());
                message = "&cError: Message key '" + key + "' not found and default language file cannot be read.";
            }
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Must run before the first violation is logged. logViolationToFile opens the file with APPEND
     * only, and without CREATE that open fails on a missing file; the failure is then only
     * reported to the server log.
     */
    private void setupViolationsLog() {
        File dataFolder = getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        violationsLogFile = new File(dataFolder, VIOLATIONS_LOG_FILENAME);
        if (!violationsLogFile.exists()) {
            try {
                violationsLogFile.createNewFile();
                getLogger().info("Created violations log file: " + violationsLogFile.getAbsolutePath());
            } catch (IOException e) {
                getLogger().severe("Could not create violations log file: " + e.getMessage());
            }
        }
    }

    /**
     * Appends one text block per violation: name, IP, UUID, type, time, level, then up to five of
     * the latest history entries and a separator. A new SimpleDateFormat is made on each call,
     * because that class is not thread-safe and this method can be reached from the async
     * frequency timer.
     */
    private void logViolationToFile(Player player, ViolationEntry currentViolation) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedTime = sdf.format(new Date(currentViolation.timestamp));
            
            // getAddress can be null, in which case "N/A" is written instead of an address.
            String playerIp = (player.getAddress() != null) ? player.getAddress().getAddress().getHostAddress() : "N/A";

            StringBuilder logContent = new StringBuilder();
            logContent.append(String.format("Name player: %s\n", player.getName()));
            logContent.append(String.format("IP player: %s\n", playerIp));
            logContent.append(String.format("UUID player: %s\n", player.getUniqueId().toString()));
            logContent.append(String.format("Violation type: %s\n", currentViolation.violationType));
            logContent.append(String.format("Time: %s\n", formattedTime));
            logContent.append(String.format("Violation level: %d\n", currentViolation.violationLevel));

            // The current violation is already in the history at this point, so the listed entries
            // include it. With 10 stored entries, skip(5) keeps entries 6 to 10.
            LinkedList<ViolationEntry> history = violationHistory.get(player.getUniqueId());
            if (history != null && !history.isEmpty()) {
                logContent.append("Violation history:\n");
                history.stream()
                       .skip(Math.max(0, history.size() - 5)) 
                       .forEach(entry -> logContent.append(String.format("  - %s\n", entry.toShortString())));
            } else {
                logContent.append("Violation history: No previous violations recorded.\n");
            }
            logContent.append("--------------------\n\n");

            // Runs on the calling thread, so each violation costs a file write inside the event or
            // timer that raised it.
            Files.write(violationsLogFile.toPath(), logContent.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        } catch (IOException e) {
            getLogger().severe("Could not write violation to log file: " + e.getMessage());
        }
    }

    /**
     * Stores when the player began damaging this block, keyed by its location. A repeat hit on the
     * same block overwrites the earlier time. Nothing in this class removes entries.
     */
    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location blockLoc = block.getLocation(); 
        long damageTime = System.currentTimeMillis();

        blockDamageStartTimes.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>()).put(blockLoc, damageTime);
        debugMessage("FastBreak: " + player.getName() + " started damaging " + block.getType() + " at " + blockLoc.getWorld().getName() + " " + blockLoc.getX() + "," + blockLoc.getY() + "," + blockLoc.getZ() + " (" + damageTime + ")");
    }

    /**
     * Exempt players leave at once. Otherwise the method updates burst state, then runs
     * distance-rotation, reach, frequency, direction, direct-aim and area checks in order. Most
     * failures cancel the break but let later checks run and add more level; only a
     * distance-rotation failure returns early. It ends by caching this break's eye and block
     * locations.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        UUID playerUuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // Exempt players return before any tracking, so their burst, frequency, area and location
        // caches are never updated.
        if (player.hasPermission(bypassPermission) ||
            player.getGameMode().equals(GameMode.CREATIVE) ||
            player.getGameMode().equals(GameMode.ADVENTURE)) {
            return;
        }

        boolean skipFastbreakCheck = false; 
        
        if (fastbreakWhitelistBlocks.contains(block.getType())) {
            skipFastbreakCheck = true;
            debugMessage(player.getName() + " broke " + block.getType() + ". Bypassing Fastbreak check due to whitelist.");
        }

        boolean bypassAllOtherChecks = false; 
        // On a player's first break the default of 0 makes the gap equal to the current epoch
        // milliseconds, so the burst count starts at 1.
        long lastBreak = lastBreakTimes.getOrDefault(playerUuid, 0L);
        long timeSinceLastBreak = currentTime - lastBreak;
        int currentBurstCount = blocksBrokenInShortBurst.getOrDefault(playerUuid, 0);

        // Resolves to 3 ms, the larger of the two tier gaps. For example, breaks at t, t+1 and t+2
        // give counts 1, 2 and 3; a gap of 3 ms or more resets the count to 1.
        long longestBurstThreshold = Math.max(ULTRA_FAST_BURST_BYPASS_THRESHOLD_MS, FAST_BURST_BYPASS_THRESHOLD_MS);
        if (timeSinceLastBreak < longestBurstThreshold) {
            blocksBrokenInShortBurst.put(playerUuid, currentBurstCount + 1);
        } else {
            blocksBrokenInShortBurst.put(playerUuid, 1);
        }
        lastBreakTimes.put(playerUuid, currentTime);

        int updatedBurstCount = blocksBrokenInShortBurst.get(playerUuid);

        // The ultra tier is tried first and needs both its enable flag and a gap under 3 ms with
        // at least 3 blocks. The fast tier needs a gap under 2 ms and 5 blocks. Either one skips
        // reach, frequency, direction and direct-aim and clears area data. Distance-rotation below
        // still runs.
        if (ultraFastBurstBypassEnabled && timeSinceLastBreak < ULTRA_FAST_BURST_BYPASS_THRESHOLD_MS && updatedBurstCount >= ULTRA_FAST_BURST_BYPASS_MIN_BLOCKS) {
            bypassAllOtherChecks = true;
            skipFastbreakCheck = true; 
            debugMessage(player.getName() + " detected ultra fast burst (" + updatedBurstCount + " blocks in " + timeSinceLastBreak + "ms). Bypassing ALL checks.");
        }
        else if (fastBurstBypassEnabled && timeSinceLastBreak < FAST_BURST_BYPASS_THRESHOLD_MS && updatedBurstCount >= FAST_BURST_BYPASS_MIN_BLOCKS) {
            bypassAllOtherChecks = true; 
            skipFastbreakCheck = true; 
            debugMessage(player.getName() + " detected fast burst (" + updatedBurstCount + " blocks in " + timeSinceLastBreak + "ms). Bypassing Fastbreak, Reach, Frequency, and Area Break increments.");
        }
        
        // ====== Logic Distance Rotation Check (Balance Check) ======
        if (distanceRotationCheckEnabled) {
            // Holds the previous and current break for this player; trimmed to two entries after
            // each add.
            LinkedList<BreakRecord> records = playerBreakRecords.computeIfAbsent(playerUuid, k -> new LinkedList<>());

            // Ambil posisi mata dan lokasi blok (titik tengah) secara bersamaan
            // Ini akan digunakan saat ini sebagai cache record baru
            Location playerEyeLoc = player.getEyeLocation();
            // Shifting the block's corner location by 0.5 on each axis gives its centre, which is
            // used for the distance measurements.
            Location blockCenterLoc = block.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).toLocation(block.getWorld());

            // Pemeriksaan validitas sebelum menyimpan record baru ke cache
            if (playerEyeLoc != null && playerEyeLoc.getWorld() != null && blockCenterLoc != null && blockCenterLoc.getWorld() != null && playerEyeLoc.getWorld().equals(blockCenterLoc.getWorld())) {
                records.add(new BreakRecord(playerEyeLoc, blockCenterLoc, currentTime));
                
                while (records.size() > 2) {
                    records.removeFirst();
                }
                
                // Needs two records, so the first valid break after enabling, clearing or
                // reloading only stores a record and checks nothing.
                if (records.size() == 2) {
                    BreakRecord prevRecord = records.get(0); 
                    BreakRecord currentRecord = records.get(1); 

                    // Pemeriksaan validitas sebelum menggunakan data cache untuk perhitungan
                    if (prevRecord.playerEyeLocation != null && prevRecord.playerEyeLocation.getWorld() != null && 
                        prevRecord.blockLocation != null && prevRecord.blockLocation.getWorld() != null &&
                        currentRecord.playerEyeLocation != null && currentRecord.playerEyeLocation.getWorld() != null &&
                        currentRecord.blockLocation != null && currentRecord.blockLocation.getWorld() != null &&
                        prevRecord.playerEyeLocation.getWorld().equals(currentRecord.playerEyeLocation.getWorld()) &&
                        prevRecord.blockLocation.getWorld().equals(currentRecord.blockLocation.getWorld()) &&
                        currentRecord.playerEyeLocation.getWorld().equals(currentRecord.blockLocation.getWorld())) {
                            
                        
                        // Both distances are measured from the current eye position, one to the
                        // current block and one to the previous block.
                        double distanceToCurrentBlock = currentRecord.playerEyeLocation.distance(currentRecord.blockLocation);
                        double distanceToPreviousBlock = currentRecord.playerEyeLocation.distance(prevRecord.blockLocation);
                        double avgDistance = (distanceToCurrentBlock + distanceToPreviousBlock) / 2.0;
                        
                        long timeDiff = currentRecord.timestamp - prevRecord.timestamp;

                        // Two breaks within the same millisecond give a difference of 0; they are
                        // skipped, which also avoids dividing by zero.
                        if (timeDiff > 0) { 
                            double yawChange = Math.abs(currentRecord.playerEyeLocation.getYaw() - prevRecord.playerEyeLocation.getYaw());
                            double pitchChange = Math.abs(currentRecord.playerEyeLocation.getPitch() - prevRecord.playerEyeLocation.getPitch());

                            // Keeps yaw change on the short way around. For example, from 170 to
                            // -170 the raw difference is 340, which becomes 20.
                            if (yawChange > 180) {
                                yawChange = 360 - yawChange;
                            }

                            // Rotation speed in degrees per millisecond between the two breaks.
                            double yawVelocity = yawChange / timeDiff;
                            double pitchVelocity = pitchChange / timeDiff;

                            double rotationCoefficient = Math.max(yawVelocity, pitchVelocity);

                            // Worked example: distances 4 and 5 average 4.5; a yaw change of 20
                            // over 10 ms gives 2.0 and a pitch change of 5 gives 0.5, so the
                            // coefficient is 2.0; with multiplier 1 the value is 9.0, below the
                            // default threshold of 10, so no violation.
                            double checkValue = avgDistance * rotationCoefficient * distanceRotationMultiplier;

                            debugMessage(player.getName() + " Distance-Rotation Check: Avg Dist=" + String.format("%.2f", avgDistance) +
                                         ", RotCoeff=" + String.format("%.4f", rotationCoefficient) +
                                         ", Multiplier=" + String.format("%.2f", distanceRotationMultiplier) +
                                         ", CheckValue=" + String.format("%.2f", checkValue));

                            if (checkValue > distanceRotationThreshold) {
                                increaseViolationLevel(player, (int) distanceRotationViolationAmount, "Distance-Rotation",
                                    msgDistanceRotationViolation.replace("%value%", String.format("%.2f", checkValue))
                                                                  .replace("%threshold%", String.valueOf(distanceRotationThreshold))
                                                                  .replace("%avg_dist%", String.format("%.2f", avgDistance))
                                                                  .replace("%rot_coeff%", String.format("%.4f", rotationCoefficient))
                                );
                                // Returning here skips all later checks and the final location
                                // update, so the direct-aim cache keeps the locations from the
                                // break before this one.
                                event.setCancelled(true);
                                return; 
                            }
                        } else {
                            debugMessage(player.getName() + " Distance-Rotation Check: Time difference is zero or negative. Skipping check for this pair.");
                        }
                    } else {
                        debugMessage(player.getName() + " Distance-Rotation Check: Stale or invalid cached locations in records. Clearing all records for player.");
                        // Clearing both records means the check needs two new valid breaks before
                        // it compares again.
                        records.clear(); 
                    }
                }
            } else {
                debugMessage(player.getName() + " Distance-Rotation Check: Current player or block location is invalid. Skipping record storage.");
            }
        }

        // ====== Reach Check ======
        Location playerEyeLoc = player.getEyeLocation();
        Location blockCenterLoc = block.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).toLocation(block.getWorld());

        // Pemeriksaan validitas world sebelum perhitungan jarak
        if (playerEyeLoc.getWorld() != null && blockCenterLoc.getWorld() != null && playerEyeLoc.getWorld().equals(blockCenterLoc.getWorld())) {
            if (!bypassAllOtherChecks) { 
                double distance = playerEyeLoc.distance(blockCenterLoc);
                if (distance > maxBreakReach) {
                    String formattedDistance = String.format("%.2f", distance);
                    increaseViolationLevel(player, 1, "Reach", "Broke block from " + formattedDistance + " blocks away (max " + maxBreakReach + ").");
                    debugMessage(player.getName() + " reach violation: " + formattedDistance + " blocks");
                    event.setCancelled(true); 
                }
            } 
        } else {
            debugMessage("Could not safely calculate distance for " + player.getName() + " (Reach Check) due to null world or different worlds. Skipping check.");
        }


        // ====== Frequency Check (with Fast Burst Bypass Increment) ======
        if (!bypassAllOtherChecks) { 
            // Counted even when an earlier check cancelled this break; only burst-bypassed breaks
            // are left out of the frequency window.
            blockBreakCounts.put(playerUuid, blockBreakCounts.getOrDefault(playerUuid, 0) + 1);
        }

        // ====== Direction Aim Check ======
        if (!bypassAllOtherChecks && directionCheckEnabled) { 
            // Compares where the player looks with the direction from the eye to the block centre.
            // A block straight ahead gives about 0 degrees, and one directly behind gives about
            // 180, above the default 87.
            Vector playerLookDir = player.getLocation().getDirection().normalize();
            Vector expectedAimVector = block.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(playerEyeLoc.toVector()).normalize();
            double angle = Math.toDegrees(playerLookDir.angle(expectedAimVector));
            
            debugMessage(player.getName() + " calculated direction angle: " + String.format("%.2f", angle));

            if (angle > directionTolerance) {
                String formattedAngle = String.format("%.2f", angle);
                increaseViolationLevel(player, 1, "Direction", "Looked " + formattedAngle + " degrees away from block (max " + directionTolerance + ").");
                debugMessage(player.getName() + " direction violation: angle " + formattedAngle);
                event.setCancelled(true);
            }
        } 

        // ====== Direct Aim Vector Check ======
        if (!bypassAllOtherChecks && directAimVectorCheckEnabled && lastPlayerLocations.containsKey(playerUuid) && lastBlockLocations.containsKey(playerUuid)) {
            Location prevPlayerLoc = lastPlayerLocations.get(playerUuid); 
            Location prevBlockLoc = lastBlockLocations.get(playerUuid); 

            // Pemeriksaan validitas prevPlayerLoc dan prevBlockLoc serta world sebelum perhitungan
            if (prevPlayerLoc == null || prevPlayerLoc.getWorld() == null || prevBlockLoc == null || prevBlockLoc.getWorld() == null ||
                !prevPlayerLoc.getWorld().equals(player.getWorld()) || !prevBlockLoc.getWorld().equals(block.getWorld())) {
                debugMessage(player.getName() + " Direct Aim Check: Cached location data is stale or invalid (world mismatch/null). Resetting.");
                lastPlayerLocations.remove(playerUuid); // Reset semua data cache direct aim
                lastBlockLocations.remove(playerUuid);
                directAimViolationCounts.put(playerUuid, 0);
            } else if (prevBlockLoc.distance(block.getLocation()) > 1.5) { 
                directAimViolationCounts.put(playerUuid, 0); 
            } else {
                // The expected vector is the step from the previous block to this one; its 0.5
                // offsets cancel out. The actual vector is how far the eye moved since the
                // previous break. A tiny angle between them means the eye moved exactly along the
                // line of blocks.
                Vector expectedAimVector = block.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).subtract(prevBlockLoc.toVector().add(new Vector(0.5, 0.5, 0.5))).normalize();
                Vector actualMovementVector = player.getEyeLocation().toVector().subtract(prevPlayerLoc.toVector()).normalize();

                double angleDeviation = Math.toDegrees(expectedAimVector.angle(actualMovementVector));
                debugMessage(player.getName() + " direct aim deviation: " + String.format("%.2f", angleDeviation));

                if (angleDeviation < directAimVectorThresholdDegrees) {
                    directAimViolationCounts.put(playerUuid, directAimViolationCounts.getOrDefault(playerUuid, 0) + 1);
                    // Once the count reaches the limit, each further lined-up break adds 2 more
                    // level and cancels, because the counter only resets on a larger deviation, a
                    // gap or a world change.
                    if (directAimViolationCounts.get(playerUuid) >= directAimVectorConsecutiveBlocks) {
                        String consecutiveCount = String.valueOf(directAimViolationCounts.get(playerUuid));
                        increaseViolationLevel(player, 2, "Direct Aim", "Maintained direct aim for " + consecutiveCount + " consecutive blocks (threshold " + directAimVectorThresholdDegrees + " degrees).");
                        debugMessage(player.getName() + " direct aim violation: consecutive " + consecutiveCount);
                        event.setCancelled(true);
                    }
                } else {
                    directAimViolationCounts.put(playerUuid, 0);
                }
            }
        } 

        // ====== Area Break Check ======
        if (areaBreakCheckEnabled) {
            // Clearing the window on a burst stops burst breaks from counting toward a later area
            // check.
            if (bypassAllOtherChecks) {
                areaBreakData.remove(playerUuid);
                debugMessage(player.getName() + " Area Break data cleared due to burst bypass.");
            } else {
                // Pemeriksaan validitas world blok sebelum membuat BlockBreakData
                if (block.getWorld() == null) {
                    debugMessage(player.getName() + " Area Break Check: Block has no valid world. Skipping storage for this break.");
                } else {
                    areaBreakData.computeIfAbsent(playerUuid, k -> new LinkedList<>()).add(new BlockBreakData(block.getLocation(), currentTime));
                }

                LinkedList<BlockBreakData> areaData = areaBreakData.get(playerUuid);
                if (areaData != null) {
                    // Drops breaks older than the window. For example, with 1000 ms, an entry 1200
                    // ms old is removed and one 900 ms old stays.
                    areaData.removeIf(blockData -> currentTime - blockData.timestamp > areaBreakTimeWindowMs);

                    int blocksInRadius = 0;
                    // Taken from the player's feet location plus 0.5, then compared with stored
                    // block corner locations, not with block centres.
                    Location playerCenter = player.getLocation().toVector().add(new Vector(0.5, 0.5, 0.5)).toLocation(player.getWorld());
                    
                    // Pemeriksaan validitas playerCenter world sebelum perhitungan jarak
                    if (playerCenter.getWorld() == null) {
                        debugMessage(player.getName() + " Area Break Check: Player's world is null. Skipping area calculation for this iteration.");
                        // Pastikan tidak ada data lama yang menyebabkan error di iterasi ini
                        areaBreakData.remove(playerUuid); 
                    } else {
                        // Loops over a copy so that removing bad entries from areaData does not
                        // disturb the loop.
                        for (BlockBreakData data : new LinkedList<>(areaData)) { 
                            // Pemeriksaan validitas data.location dan world sebelum perhitungan jarak
                            if (data.location == null || data.location.getWorld() == null || !data.location.getWorld().equals(playerCenter.getWorld())) {
                                debugMessage(player.getName() + " Area Break Check: Stale or invalid block location in area data. Removing entry.");
                                areaData.remove(data);
                                continue;
                            }
                            if (data.location.distance(playerCenter) <= areaBreakRadius) {
                                blocksInRadius++;
                            }
                        }
                        
                        debugMessage(player.getName() + " blocks in area: " + blocksInRadius + " (max " + maxBlocksInArea + ")");

                        // Example: with the defaults, 26 recent breaks within 3 blocks of the
                        // player inside 1000 ms exceed 25 and add 2 level.
                        if (blocksInRadius > maxBlocksInArea) {
                            increaseViolationLevel(player, 2, "Area Break", "Broke " + blocksInRadius + " blocks in " + areaBreakRadius + " radius within " + areaBreakTimeWindowMs + "ms (max " + maxBlocksInArea + ").");
                            debugMessage(player.getName() + " area break violation: " + blocksInRadius + " blocks in radius " + areaBreakRadius);
                            event.setCancelled(true);
                        }
                    }
                }
            }
        }

        // Update lastPlayerLocations dan lastBlockLocations
        // Pastikan updating ini selalu dilakukan untuk cache baru
        lastPlayerLocations.put(playerUuid, player.getEyeLocation());
        lastBlockLocations.put(playerUuid, block.getLocation());
    }

    /**
     * Matches by name: any material whose name contains "_ORE", "_LOG", "_WOOD" or "_STEM",
     * ancient debris, plus the listed storage blocks. For example, DEEPSLATE_IRON_ORE and
     * STRIPPED_OAK_WOOD both match.
     */
    private boolean isOreOrWood(Material material) {
        String name = material.name();
        return name.contains("_ORE") || 
               name.contains("ANCIENT_DEBRIS") || 
               name.contains("NETHER_GOLD_ORE") ||
               material == Material.COAL_BLOCK ||
               material == Material.IRON_BLOCK ||
               material == Material.GOLD_BLOCK ||
               material == Material.DIAMOND_BLOCK ||
               material == Material.EMERALD_BLOCK ||
               material == Material.LAPIS_BLOCK ||
               material == Material.REDSTONE_BLOCK ||
               name.contains("_LOG") ||
               name.contains("_WOOD") ||
               name.contains("_STEM");
    }

    /**
     * Writes to the server log only while debug mode is on, with a fixed prefix.
     */
    public void debugMessage(String message) {
        if (debugMode) {
            getLogger().info("[NukerAC] [DEBUG] " + message);
        }
    }

    public String getBypassPermission() {
        return bypassPermission;
    }

    /**
     * Adds to the player's level and saves a history entry capped at 10. It then appends to the
     * log file and, if enabled, sends a webhook with ping, IP and the last five entries. Finally
     * it picks the highest tier reached. For example, level 9 plus 2 gives 11, the cancel tier
     * with defaults; 12 plus 2 gives 14, a kick. The cancel tier only sends messages; cancelling
     * the event is left to the caller.
     */
    public void increaseViolationLevel(Player player, int amount, String violationType, String verboseMessage) {
        long currentVL = violationLevels.getOrDefault(player.getUniqueId(), 0L);
        long newVL = currentVL + amount;
        violationLevels.put(player.getUniqueId(), newVL);

        ViolationEntry newViolation = new ViolationEntry(violationType, System.currentTimeMillis(), newVL, verboseMessage);
        violationHistory.computeIfAbsent(player.getUniqueId(), k -> new LinkedList<>()).add(newViolation);
        // Keeps only the 10 newest entries by dropping the oldest once an add goes past 10.
        if (violationHistory.get(player.getUniqueId()).size() > 10) { 
            violationHistory.get(player.getUniqueId()).removeFirst();
        }

        logViolationToFile(player, newViolation);

        // discordSender is null until onEnable builds it, so the null test guards calls made
        // before that.
        if (discordNotificationsEnabled && discordSender != null) {
            String playerIp = (player.getAddress() != null) ? player.getAddress().getAddress().getHostAddress() : "N/A";
            int playerPing = player.getPing(); 
            LinkedList<ViolationEntry> history = violationHistory.get(player.getUniqueId());
            
            String historySummary = (history != null) ?
                    history.stream()
                              .skip(Math.max(0, history.size() - 5)) 
                              .map(ViolationEntry::toShortString)
                              .collect(Collectors.joining("\n"))
                    : "No previous violations.";

            discordSender.sendViolationNotification(
                player.getName(),
                player.getUniqueId().toString(),
                playerIp,
                newViolation.violationType,
                newVL,
                playerPing,
                verboseMessage,
                historySummary
            );
        }

        String staffMessageContent = "";

        if (newVL >= kickViolationThreshold) {
            String kickMessage = msgKickReason.replace("%type%", violationType);
            // The kick is handed to the main thread with runTask, because this method can be
            // called from the async frequency timer.
            Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(kickMessage));
            debugMessage(player.getName() + " kicked for VL: " + newVL + " (Type: " + violationType + ")");
            staffMessageContent = msgStaffKickNotification
                .replace("%player%", player.getName())
                .replace("%type%", violationType)
                .replace("%level%", String.valueOf(newVL))
                .replace("%details%", verboseMessage);

        } else if (newVL >= cancelViolationThreshold) {
            player.sendMessage(msgCancelViolation.replace("%type%", violationType));
            debugMessage(player.getName() + " violated (cancel): " + newVL + " (Type: " + violationType + ")");
            staffMessageContent = msgStaffCancelNotification
                .replace("%player%", player.getName())
                .replace("%type%", violationType)
                .replace("%level%", String.valueOf(newVL))
                .replace("%details%", verboseMessage);

        } else if (newVL >= warningViolationThreshold) {
            player.sendMessage(msgWarningViolation.replace("%type%", violationType));
            debugMessage(player.getName() + " violated (warning): " + newVL + " (Type: " + violationType + ")");
            staffMessageContent = msgStaffWarningNotification
                .replace("%player%", player.getName())
                .replace("%type%", violationType)
                .replace("%level%", String.valueOf(newVL))
                .replace("%details%", verboseMessage);
        }

        // Staff are alerted only when a tier matched. Below the warning threshold the violation is
        // still logged and sent to the webhook, but no player or staff message goes out. The
        // broadcast runs on the main thread and reaches every online player holding the notify
        // permission.
        if (!staffMessageContent.isEmpty()) {
            String finalStaffMessageContent = staffMessageContent;
            Bukkit.getScheduler().runTask(this, () -> {
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    if (onlinePlayer.hasPermission(notifyPermission)) {
                        onlinePlayer.sendMessage(finalStaffMessageContent);
                    }
                }
            });
        }
    }

    /**
     * Same as the full method, with a fixed placeholder detail message.
     */
    public void increaseViolationLevel(Player player, int amount, String violationType) {
        increaseViolationLevel(player, amount, violationType, "No specific verbose message provided.");
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Also saves the flag to config.yml, so the setting stays after a restart or reload.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        config.set("anti-nuker.debug-mode", debugMode);
        saveConfig(); 
    }

    public void toggleDebugMode() {
        setDebugMode(!debugMode);
    }

    /**
     * reloadConfig re-reads config.yml from disk before loadConfig copies values into fields. The
     * timers keep the periods set at enable, so a new interval changes only the values they read,
     * such as the decay amount and block limit. NukerLegit is updated in place rather than
     * replaced.
     */
    public void reloadPluginConfig() {
        reloadConfig(); 
        loadConfig();   
        loadLanguageFile(); 
        setupViolationsLog(); 

        discordSender = new DiscordWebhookSender(getLogger(), discordWebhookUrl, discordNotificationsEnabled);

        nukerLegitCheck.updateConfig(
            nukerLegitCheckEnabled,
            fastBreakYawThreshold,
            fastBreakPitchThreshold,
            slowBreakYawThreshold,
            slowBreakPitchThreshold,
            minTimeBetweenBreaksMs,
            rotationCheckTimeoutMs,
            nukerLegitDistanceThresholdMultiplier
        );
        
        // Only burst, area and distance-rotation state are reset. Violation levels, history,
        // frequency counts and direct-aim caches carry over.
        blocksBrokenInShortBurst.clear();
        areaBreakData.clear();
        playerBreakRecords.clear(); 

        getLogger().info("NukerACSpigot121 configuration reloaded.");
    }

    /**
     * A snapshot of one violation: its type, when it happened, the level right after it and the
     * detail text; stored in the history and printed in logs and webhooks.
     */
    private static class ViolationEntry {
        String violationType;
        long timestamp;
        long violationLevel;
        String verboseMessage;

        public ViolationEntry(String violationType, long timestamp, long violationLevel, String verboseMessage) {
            this.violationType = violationType;
            this.timestamp = timestamp;
            this.violationLevel = violationLevel;
            this.verboseMessage = verboseMessage;
        }

        /**
         * Formats one history line as "[HH:mm:ss] type (VL: n) - details" in the server's default
         * time zone.
         */
        public String toShortString() {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            return String.format("[%s] %s (VL: %d) - %s", sdf.format(new Date(timestamp)), violationType, violationLevel, verboseMessage);
        }
    }

    /**
     * Eye location (which includes yaw and pitch) and block centre at the moment of a break, used
     * by the distance-rotation check.
     */
    private static class BreakRecord {
        Location playerEyeLocation; 
        Location blockLocation; 
        long timestamp;

        public BreakRecord(Location playerEyeLocation, Location blockLocation, long timestamp) {
            this.playerEyeLocation = playerEyeLocation;
            this.blockLocation = blockLocation;
            this.timestamp = timestamp;
        }
    }

    /**
     * A block's corner location and break time, kept in the area-check sliding window.
     */
    private static class BlockBreakData {
        Location location;
        long timestamp;

        public BlockBreakData(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }
    }
}
