package me.project.nukerACSpigot121;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Flags breaks where the view turned faster than allowed since the player's previous break. The
 * allowed rate depends on how quickly the block broke and how far it was from the eyes.
 */
public class NukerLegit implements Listener {

	private final NukerACSpigot121 plugin;
	private final Logger logger;

	// Configuration fields
	private boolean enabled;
	private double fastBreakYawThreshold;
	private double fastBreakPitchThreshold;
	private double slowBreakYawThreshold;
	private double slowBreakPitchThreshold;
	private long minTimeBetweenBreaksMs;
	private long rotationCheckTimeoutMs;
	private double nukerLegitDistanceThresholdMultiplier;

	/**
	 * This map is shared and filled elsewhere, keyed by player and then by exact block location.
	 * This class only reads it.
	 */
	private final Map<UUID, Map<Location, Long>> blockDamageStartTimes;

	// Map to store each player's last break data for rotation and movement
	// analysis
	private final Map<UUID, PlayerBreakData> playerBreakDataMap = new ConcurrentHashMap<>();

	public NukerLegit(NukerACSpigot121 plugin, boolean enabled, double fastBreakYawThreshold,
			double fastBreakPitchThreshold, double slowBreakYawThreshold, double slowBreakPitchThreshold,
			long minTimeBetweenBreaksMs, long rotationCheckTimeoutMs, double nukerLegitDistanceThresholdMultiplier,
			Map<UUID, Map<Location, Long>> blockDamageStartTimes) {
		this.plugin = plugin;
		this.logger = plugin.getLogger();

		// Initialize configuration fields
		this.enabled = enabled;
		this.fastBreakYawThreshold = fastBreakYawThreshold;
		this.fastBreakPitchThreshold = fastBreakPitchThreshold;
		this.slowBreakYawThreshold = slowBreakYawThreshold;
		this.slowBreakPitchThreshold = slowBreakPitchThreshold;
		this.minTimeBetweenBreaksMs = minTimeBetweenBreaksMs;
		this.rotationCheckTimeoutMs = rotationCheckTimeoutMs;
		this.nukerLegitDistanceThresholdMultiplier = nukerLegitDistanceThresholdMultiplier;
		this.blockDamageStartTimes = blockDamageStartTimes;

		logger.info("[NukerLegit] Initialized with enabled: " + enabled +
				", Fast Yaw: " + fastBreakYawThreshold + ", Fast Pitch: " + fastBreakPitchThreshold +
				", Slow Yaw: " + slowBreakYawThreshold + ", Slow Pitch: " + slowBreakPitchThreshold +
				", Min Time: " + minTimeBetweenBreaksMs + "ms, Timeout: " + rotationCheckTimeoutMs +
				", Distance Threshold Multiplier: " + nukerLegitDistanceThresholdMultiplier + ".");
	}

	/**
	 * Updates the configuration for the NukerLegit check.
	 *
	 * @param enabled                             Whether the check is enabled.
	 * @param fastBreakYawThreshold               Max allowed yaw speed for fast
	 *                                            break blocks.
	 * @param fastBreakPitchThreshold             Max allowed pitch speed for fast
	 *                                            break blocks.
	 * @param slowBreakYawThreshold               Max allowed yaw speed for slow
	 *                                            break blocks.
	 * @param slowBreakPitchThreshold             Max allowed pitch speed for slow
	 *                                            break blocks.
	 * @param minTimeBetweenBreaksMs              Minimum time between breaks to
	 *                                            start checking rotation.
	 * @param rotationCheckTimeoutMs              How long to wait for a successor
	 *                                            break.
	 * @param nukerLegitDistanceThresholdMultiplier Factor to reduce threshold
	 *                                            based on target block distance.
	 */
	public void updateConfig(boolean enabled, double fastBreakYawThreshold, double fastBreakPitchThreshold,
			double slowBreakYawThreshold, double slowBreakPitchThreshold,
			long minTimeBetweenBreaksMs, long rotationCheckTimeoutMs,
			double nukerLegitDistanceThresholdMultiplier) {
		this.enabled = enabled;
		this.fastBreakYawThreshold = fastBreakYawThreshold;
		this.fastBreakPitchThreshold = fastBreakPitchThreshold;
		this.slowBreakYawThreshold = slowBreakYawThreshold;
		this.slowBreakPitchThreshold = slowBreakPitchThreshold;
		this.minTimeBetweenBreaksMs = minTimeBetweenBreaksMs;
		this.rotationCheckTimeoutMs = rotationCheckTimeoutMs;
		this.nukerLegitDistanceThresholdMultiplier = nukerLegitDistanceThresholdMultiplier;
		logger.info("[NukerLegit] Config updated to enabled: " + enabled +
				", Fast Yaw: " + fastBreakYawThreshold + ", Fast Pitch: " + fastBreakPitchThreshold +
				", Slow Yaw: " + slowBreakYawThreshold + ", Slow Pitch: " + slowBreakPitchThreshold +
				", Min Time: " + minTimeBetweenBreaksMs + "ms, Timeout: " + rotationCheckTimeoutMs +
				", Distance Threshold Multiplier: " + nukerLegitDistanceThresholdMultiplier + ".");
		// Disabling drops all per-player history, so re-enabling starts every player without a
		// baseline. The shared damage-start map is left as is.
		if (!enabled) {
			playerBreakDataMap.clear();
		}
	}

	// Getter for enabled status
	public boolean isEnabled() {
		return enabled;
	}

	@EventHandler
	public void onBlockBreak(BlockBreakEvent event) {
		// While disabled, no baselines are recorded at all.
		if (!enabled) {
			return;
		}

		Player player = event.getPlayer();
		UUID playerUuid = player.getUniqueId();
		long currentTime = System.currentTimeMillis();

		// Bypass for creative/adventure mode players and players with bypass permission
		if (player.hasPermission(plugin.getBypassPermission()) ||
				player.getGameMode().equals(GameMode.CREATIVE) ||
				player.getGameMode().equals(GameMode.ADVENTURE)) {
			// Exempt players record no baseline. A stale entry left from before is discarded later
			// by the timeout check.
			return;
		}

		Location currentLookLocation = player.getEyeLocation();
		// Anti-NPE: Check current look location validity
		if (currentLookLocation == null || currentLookLocation.getWorld() == null) {
			// The baseline is still refreshed so that the next break has a recent reference.
			plugin.debugMessage("NukerLegit: Player " + player.getName()
					+ " has an invalid current eye location (null or null world). Skipping check.");
			// Re-store current data to keep map updated even if check is skipped
			playerBreakDataMap.put(playerUuid, new PlayerBreakData(currentTime, player.getEyeLocation().getYaw(),
					player.getEyeLocation().getPitch(), event.getBlock().getLocation()));
			return;
		}

		float currentYaw = currentLookLocation.getYaw();
		float currentPitch = currentLookLocation.getPitch();

		// Distance below is measured from the eyes to this block location.
		Location brokenBlockLocation = event.getBlock().getLocation();
		// Anti-NPE: Check broken block location validity
		if (brokenBlockLocation == null || brokenBlockLocation.getWorld() == null) {
			plugin.debugMessage("NukerLegit: Broken block at " + event.getBlock().getType()
					+ " has an invalid location (null or null world). Skipping check.");
			playerBreakDataMap.put(playerUuid,
					new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
			return;
		}

		// Retrieve the current block's start time from blockDamageStartTimes
		// Keyed by Location to match the detailed map in the passed-in field
		Long currentBlockDamageStartTime = blockDamageStartTimes.getOrDefault(playerUuid, new ConcurrentHashMap<>())
				.get(brokenBlockLocation);

		// Without a damage start there is no gap to measure. The baseline timestamp still becomes
		// now, so the next break is measured from here.
		if (currentBlockDamageStartTime == null) {
			plugin.debugMessage("NukerLegit: No damage start time recorded for block " +
					event.getBlock().getType() + " at " + brokenBlockLocation.getWorld().getName() +
					" " + brokenBlockLocation.getX() + "," + brokenBlockLocation.getY() + "," + brokenBlockLocation.getZ() +
					". Skipping rotation check for this block.");
			// Update last break data even if no damage start time, to keep our own history
			// consistent
			// The timestamp here will be the current time, meaning the next break will use
			// this as reference
			playerBreakDataMap.put(playerUuid,
					new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
			return;
		} else {
			plugin.debugMessage("NukerLegit: Found damage start time for block " +
					event.getBlock().getType() + " at " + brokenBlockLocation.getWorld().getName() +
					" " + brokenBlockLocation.getX() + "," + brokenBlockLocation.getY() + "," + brokenBlockLocation.getZ() +
					": " + currentBlockDamageStartTime);
		}

		// Process if previous break data exists
		if (playerBreakDataMap.containsKey(playerUuid)) {
			// The first break a player makes only records a baseline. A check needs a previous
			// break.
			PlayerBreakData lastData = playerBreakDataMap.get(playerUuid);

			// Angles from different worlds are not comparable, so a missing or foreign-world
			// baseline is replaced rather than used.
			if (lastData.lastBrokenBlockLocation == null || // Anti-NPE: Check lastBrokenBlockLocation
					lastData.lastBrokenBlockLocation.getWorld() == null ||
					!lastData.lastBrokenBlockLocation.getWorld().equals(brokenBlockLocation.getWorld())) {
				plugin.debugMessage("NukerLegit: Player " + player.getName()
						+ "'s last broken block location is stale or in a different world. Resetting data.");
				playerBreakDataMap.remove(playerUuid);
				playerBreakDataMap.put(playerUuid,
						new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
				return;
			}

			// Time between the *completion* of the previous block and the *start of damage*
			// of the current block
			long timeDifferenceBetweenBreaks = currentBlockDamageStartTime - lastData.lastBreakTimestamp;

			// If the next block hasn't started damaging within the rotationCheckTimeoutMs,
			// or if the timestamp is somehow negative (logic error)
			if (timeDifferenceBetweenBreaks > rotationCheckTimeoutMs || timeDifferenceBetweenBreaks < 0) {
				// A gap above the timeout means the previous baseline is too old to compare
				// against. A negative gap means this block's damage start was recorded before the
				// previous break completed. Either way the baseline restarts from this break and
				// nothing is checked.
				plugin.debugMessage("NukerLegit: Player " + player.getName()
						+ " has not started damaging next block within " + rotationCheckTimeoutMs
						+ "ms or time is negative (" + timeDifferenceBetweenBreaks + "ms). Resetting rotation check data.");
				playerBreakDataMap.remove(playerUuid);
				playerBreakDataMap.put(playerUuid,
						new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
				return;
			}

			// Only check rotation if enough time has passed since the *previous block was completely broken*
			// and this subsequent block has started being damaged, within the allowed legit timeframe.
			if (timeDifferenceBetweenBreaks < minTimeBetweenBreaksMs) {
				// Breaks that follow too quickly are not rotation-checked, but they still move the
				// baseline forward.
				plugin.debugMessage("NukerLegit: Player " + player.getName()
						+ " time between breaks (" + timeDifferenceBetweenBreaks + "ms) " +
						"is less than min-time-between-breaks-ms (" + minTimeBetweenBreaksMs + "ms). " +
						"Skipping detailed rotation check.");
				playerBreakDataMap.put(playerUuid,
						new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
				return;
			}

			float yawChange = calculateAngleDifference(lastData.lastYaw, currentYaw);
			float pitchChange = calculateAngleDifference(lastData.lastPitch, currentPitch);

			// Calculate the time taken for the current block to break (from its damage start to completion)
			long actualBreakTimeForCurrentBlock = currentTime - currentBlockDamageStartTime;

			// Velocity calculation based on the time interval between previous break completion
			// and current block's completion, over which the rotation was measured
			long rotationIntervalMs = currentTime - lastData.lastBreakTimestamp;
			// Velocity is degrees per millisecond over the whole span since the previous break
			// completed. For example, a 90 degree yaw change over 300 ms gives 0.3 deg/ms. Two
			// breaks in the same millisecond give 0, so they can never be flagged.
			double yawVelocity = (rotationIntervalMs > 0) ? yawChange / rotationIntervalMs
					: 0;
			double pitchVelocity = (rotationIntervalMs > 0) ? pitchChange / rotationIntervalMs
					: 0;

			double currentMaxYawVelocityThreshold;
			double currentMaxPitchVelocityThreshold;
			String appliedThresholdType; // For debugMessage

			// Use actualBreakTimeForCurrentBlock to determine if it's a fast break or slow break
			if (actualBreakTimeForCurrentBlock < 5) { // Under 5ms counts as a "fast" break
				// Break time runs from this block's recorded damage start to now. Only a break
				// under 5 ms uses the fast thresholds.
				currentMaxYawVelocityThreshold = fastBreakYawThreshold;
				currentMaxPitchVelocityThreshold = fastBreakPitchThreshold;
				appliedThresholdType = "FAST_BREAK";
				plugin.debugMessage(
						"NukerLegit: Using " + appliedThresholdType + " thresholds (" + fastBreakYawThreshold
								+ "/" + fastBreakPitchThreshold + ") for " + player.getName()
								+ " (Actual Break Time: " + actualBreakTimeForCurrentBlock + "ms)");
			} else { // Any break taking 5ms or longer is a "slow" break
				currentMaxYawVelocityThreshold = slowBreakYawThreshold;
				currentMaxPitchVelocityThreshold = slowBreakPitchThreshold;
				appliedThresholdType = "SLOW_BREAK";
				plugin.debugMessage(
						"NukerLegit: Using " + appliedThresholdType + " thresholds (" + slowBreakYawThreshold
								+ "/" + slowBreakPitchThreshold + ") for " + player.getName()
								+ " (Actual Break Time: " + actualBreakTimeForCurrentBlock + "ms)");
			}

			// Calculate distance to the block being currently broken
			double distanceToCurrentBlock = currentLookLocation.distance(brokenBlockLocation);

			// Adjust threshold based on distance
			// The longer the distance, the smaller the adjusted threshold, making detection stricter
			double thresholdReduction = distanceToCurrentBlock * nukerLegitDistanceThresholdMultiplier;
			// The 0.001 floor keeps the threshold positive however far away the block is. For
			// example, a slow yaw threshold of 0.5 with distance 4.2 and multiplier 0.05 loses
			// 0.21, leaving 0.29. The same reduction is taken from both yaw and pitch.
			currentMaxYawVelocityThreshold = Math.max(0.001, currentMaxYawVelocityThreshold - thresholdReduction);
			currentMaxPitchVelocityThreshold = Math.max(0.001, currentMaxPitchVelocityThreshold - thresholdReduction);

			plugin.debugMessage("NukerLegit: Player " + player.getName()
					+ " broke block. Time between breaks (prev complete to current damage start): " + timeDifferenceBetweenBreaks + "ms. "
					+ "Actual Break Time (current block): " + actualBreakTimeForCurrentBlock + "ms. "
					+ "Yaw change: " + String.format("%.2f", yawChange) + " degrees. "
					+ "Pitch change: " + String.format("%.2f", pitchChange) + " degrees. "
					+ "Yaw Velocity: " + String.format("%.4f", yawVelocity) + " deg/ms. "
					+ "Pitch Velocity: " + String.format("%.4f", pitchVelocity) + " deg/ms. "
					+ "Distance: " + String.format("%.2f", distanceToCurrentBlock)
					+ ", Threshold Reduction: " + String.format("%.4f", thresholdReduction) + ", "
					+ "Adjusted Yaw Threshold: " + String.format("%.4f", currentMaxYawVelocityThreshold) + ", "
					+ "Adjusted Pitch Threshold: " + String.format("%.4f", currentMaxPitchVelocityThreshold) + ".");

			// Yaw and pitch are judged independently. One break can add two violation levels, and
			// either check alone cancels the event.
			if (yawVelocity > currentMaxYawVelocityThreshold) {
				plugin.increaseViolationLevel(player, 1, "LegitNuker (Yaw)",
						"Unnatural yaw rotation velocity: " + String.format("%.4f", yawVelocity) +
								" deg/ms (max " + String.format("%.4f", currentMaxYawVelocityThreshold) + ").");
				event.setCancelled(true);
			}
			if (pitchVelocity > currentMaxPitchVelocityThreshold) {
				plugin.increaseViolationLevel(player, 1, "LegitNuker (Pitch)",
						"Unnatural pitch rotation velocity: " + String.format("%.4f", pitchVelocity) +
								" deg/ms (max " + String.format("%.4f", currentMaxPitchVelocityThreshold) + ").");
				event.setCancelled(true);
			}
		}

		// The baseline is updated even when the break was cancelled, so the next break is measured
		// from this one.
		playerBreakDataMap.put(playerUuid, new PlayerBreakData(currentTime, currentYaw, currentPitch, brokenBlockLocation));
	}

	/**
	 * Calculates the shortest absolute angle difference between two angles (in
	 * degrees).
	 * Handles wrap-around (e.g., 350 to 10 degrees is 20 degrees).
	 *
	 * @param angle1 The first angle.
	 * @param angle2 The second angle.
	 * @return The absolute difference between the angles, in the range [0, 180].
	 */
	private float calculateAngleDifference(float angle1, float angle2) {
		// Subtracting from 360 takes the shorter way round. For example, 350 and 10 give 340,
		// which becomes 20. Pitch stays within -90 to 90, so it never needs the wrap.
		float diff = Math.abs(angle2 - angle1);
		if (diff > 180.0f) {
			diff = 360.0f - diff;
		}
		return diff;
	}

	/**
	 * Inner class to store player's last break data for rotation and movement
	 * analysis.
	 */
	private static class PlayerBreakData {
		/**
		 * Wall-clock milliseconds at which the previous break event was handled, not when its
		 * damage began.
		 */
		long lastBreakTimestamp;
		float lastYaw;
		float lastPitch;
		/**
		 * Used only to detect a world change between consecutive breaks.
		 */
		Location lastBrokenBlockLocation;

		public PlayerBreakData(long lastBreakTimestamp, float lastYaw, float lastPitch,
				Location lastBrokenBlockLocation) {
			this.lastBreakTimestamp = lastBreakTimestamp;
			this.lastYaw = lastYaw;
			this.lastPitch = lastPitch;
			this.lastBrokenBlockLocation = lastBrokenBlockLocation;
		}
	}

}
