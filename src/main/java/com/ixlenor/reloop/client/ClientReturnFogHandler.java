/*
 * Drives client-side screen effects around a return: a darkening fog overlay that fades over a
 * countdown, a desaturate post shader for monochrome, and a tinted death-pressure overlay. Public
 * start methods set shared static countdowns. The end phase of each client tick decrements them,
 * releases queued effects and syncs the shader. The GUI overlay handler draws the fog and
 * death-pressure fills from the same state. While the fog is running, new monochrome requests are
 * held in pending fields and start only after the fog ends plus an 8-tick delay. Death-pressure
 * requests are held only while more than 18 fog ticks remain, and start once that threshold is
 * reached.
 */
package com.ixlenor.reloop.client;

import com.ixlenor.reloop.ReLoop;
import com.ixlenor.reloop.config.ReLoopConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the Forge event bus for the client dist, so the static handlers run without any
 * instance; the private constructor keeps it that way.
 */
@Mod.EventBusSubscriber(
        modid = "reloop",
        value = Dist.CLIENT
)
public final class ClientReturnFogHandler {
    /**
     * Fog countdown: remainingTicks drops by one per client tick, and totalTicks is cleared to 0
     * when it runs out, so both being positive is the "fog active" test used throughout.
     */
    private static int remainingTicks = 0;
    private static int totalTicks = 0;

    /**
     * Timed monochrome countdown; it does not tick while monochromeLocked or
     * persistentMonochromeActive is holding the effect.
     */
    private static int monochromeRemainingTicks = 0;
    private static int monochromeTotalTicks = 0;
    private static boolean monochromeLocked = false;

    /**
     * Death pressure has two phases: the main countdown, then an optional fade of
     * deathPressureFadeTotalTicks ticks counted by deathPressureFadeTicks; intensity is kept in
     * 0..100.
     */
    private static int deathPressureRemainingTicks = 0;
    private static int deathPressureTotalTicks = 0;
    private static int deathPressureFadeTicks = 0;
    private static int deathPressureFadeTotalTicks = 0;
    private static int deathPressureIntensity = 0;

    private static float monochromeShaderStrength = 0.0F;
    private static boolean monochromeShaderFailed = false;
    /**
     * Game time of the last failure warning, used to allow at most one warning per 200 game ticks.
     */
    private static long lastMonochromeShaderFailureLogTime = 0L;
    /**
     * Persistent exposure lies in 0..100 and only rises until a clear request resets it.
     */
    private static int persistentMonochromeExposure = 0;
    private static boolean persistentMonochromeActive = false;

    private static final ResourceLocation VANILLA_DESATURATE_SHADER = new ResourceLocation(
            "minecraft",
            "shaders/post/desaturate.json"
    );

    /**
     * Tracks what was last applied to f_91063_, so sync can skip reloading and shutdown releases
     * only when something was applied.
     */
    private static boolean gameRendererMonochromeApplied = false;
    private static ResourceLocation activeGameRendererMonochromeShader = null;
    private static int activeGameRendererMonochromeBucket = 0;

    /**
     * The delay is counted only after the fog has fully ended; the overlap threshold is the number
     * of remaining fog ticks at or below which queued death pressure may start.
     */
    private static final int POST_RETURN_EFFECT_DELAY_TICKS = 8;
    private static final int DEATH_PRESSURE_OVERLAP_START_TICKS = 18;

    // Return 黑屏期间到达的效果先记为 pending，
    // Death Pressure 在黑屏接近结束时启动，黑白效果在黑屏结束并延迟几 tick 后启动。
    private static int pendingMonochromeDurationTicks = 0;
    /**
     * Sticky: once any queued request is locked, the pending monochrome starts locked.
     */
    private static boolean pendingMonochromeLocked = false;
    private static int pendingMonochromeDelayTicks = 0;
    private static int pendingDeathPressureDurationTicks = 0;
    private static int pendingDeathPressureFadeTicks = 0;
    private static int pendingDeathPressureIntensity = 0;
    private static int pendingDeathPressureDelayTicks = 0;

    private ClientReturnFogHandler() {
    }

    /**
     * Non-positive durations are ignored, and anything shorter is floored to 20 ticks, so start(5)
     * still runs a 20-tick fog.
     */
    public static void start(int durationTicks) {
        if (durationTicks <= 0) {
            return;
        }

        int safeDurationTicks = Math.max(20, durationTicks);

        // Example: total 100 with 30 remaining, then start(60), gives remaining 60 and total 100,
        // so the overlay jumps back to a 0.6 ratio instead of restarting.
        if (remainingTicks > 0 && totalTicks > 0) {
            // Already fading: do not truncate the running fog, keep the larger duration.
            remainingTicks = Math.max(remainingTicks, safeDurationTicks);
            totalTicks = Math.max(totalTicks, remainingTicks);
        } else {
            // 进入新的回卷黑屏前，先把正在进行的黑白与 Death Pressure 效果转为 pending，
            // 待黑屏结束后再恢复。
            remainingTicks = safeDurationTicks;
            totalTicks = safeDurationTicks;

            // Locked monochrome stays on through the fog; only timed monochrome is paused,
            // requeued with its remaining ticks (floored to 100 by the queue), and its strength
            // zeroed.
            if (!monochromeLocked && monochromeRemainingTicks > 0) {
                queueMonochromeAfterReturnFog(monochromeRemainingTicks, false);
                monochromeRemainingTicks = 0;
                monochromeTotalTicks = 0;
                monochromeShaderStrength = 0.0F;
            }

            if (deathPressureRemainingTicks > 0 || deathPressureFadeTicks > 0) {
                // Death pressure already in its fade phase has 0 main ticks left, so it is
                // requeued with a 20-tick main phase plus its full fade; intensity is kept at
                // least 1 so the queue does not drop it.
                int pendingDuration = Math.max(deathPressureRemainingTicks, 20);
                int pendingFade = Math.max(deathPressureFadeTotalTicks, deathPressureFadeTicks);
                int pendingIntensity = Math.max(1, deathPressureIntensity);
                queueDeathPressureForReturnEnding(pendingDuration, pendingFade, pendingIntensity);
                deathPressureRemainingTicks = 0;
                deathPressureTotalTicks = 0;
                deathPressureFadeTicks = 0;
                deathPressureFadeTotalTicks = 0;
                deathPressureIntensity = 0;
            }
        }
    }

    /**
     * A clear request wins over any exposure value, wiping active and pending monochrome and
     * releasing the shader. A non-positive exposure without clear changes nothing.
     */
    public static void setMonochromeExposure(int exposure, boolean locked, boolean clear) {
        if (clear) {
            persistentMonochromeExposure = 0;
            persistentMonochromeActive = false;
            monochromeLocked = false;
            monochromeRemainingTicks = 0;
            monochromeTotalTicks = 0;
            monochromeShaderStrength = 0.0F;
            pendingMonochromeDurationTicks = 0;
            pendingMonochromeLocked = false;
            pendingMonochromeDelayTicks = 0;
            shutdownGameRendererMonochromeShader();
            return;
        }

        if (exposure <= 0) {
            return;
        }

        // Only ever raised: exposure 40 then 30 keeps 40, while 150 clamps to 100 and thereby
        // locks the effect.
        persistentMonochromeExposure = Math.max(
                persistentMonochromeExposure,
                Math.max(0, Math.min(100, exposure))
        );
        persistentMonochromeActive = true;
        monochromeLocked = locked || persistentMonochromeExposure >= 100;
        monochromeShaderFailed = false;

        // 持久化黑白不依赖短时计时器。
        // shader强度直接由exposure驱动。
        float exposureRatio = persistentMonochromeExposure / 100.0F;
        // Linear map from exposure to 0.25..1.0 strength; exposure 40 gives 0.25 + 0.4 * 0.75 =
        // 0.55.
        monochromeShaderStrength = Math.max(0.25F, Math.min(1.0F, 0.25F + exposureRatio * 0.75F));
        syncGameRendererMonochromeShader();
    }

    private static boolean hasPendingPostReturnEffects() {
        return pendingMonochromeLocked
                || pendingMonochromeDurationTicks > 0
                || pendingMonochromeDelayTicks > 0
                || pendingDeathPressureDurationTicks > 0
                || pendingDeathPressureIntensity > 0
                || pendingDeathPressureDelayTicks > 0;
    }

    /**
     * While the fog is active, the request is always queued regardless of how many fog ticks
     * remain; otherwise it starts at once.
     */
    public static void startMonochrome(int durationTicks, boolean locked) {
        if (remainingTicks > 0 && totalTicks > 0) {
            queueMonochromeAfterReturnFog(durationTicks, locked);
            return;
        }

        startMonochromeNow(durationTicks, locked);
    }

    /**
     * Locked mode holds full strength with no timer and leaves the shader to the next tick's sync.
     * A non-positive duration cancels timed monochrome. Timed runs last at least 100 ticks, so 40
     * becomes 100. Persistent exposure, if active, still takes precedence in
     * getMonochromeShaderStrength.
     */
    private static void startMonochromeNow(int durationTicks, boolean locked) {
        monochromeLocked = locked;
        monochromeShaderFailed = false;
        if (locked) {
            monochromeRemainingTicks = 0;
            monochromeTotalTicks = 0;
            monochromeShaderStrength = 1.0F;
            return;
        }

        if (durationTicks <= 0) {
            monochromeRemainingTicks = 0;
            monochromeTotalTicks = 0;
            monochromeShaderStrength = 0.0F;
            return;
        }

        monochromeRemainingTicks = Math.max(durationTicks, 100);
        monochromeTotalTicks = monochromeRemainingTicks;
        monochromeShaderStrength = 0.95F;
        syncGameRendererMonochromeShader();
    }

    /**
     * A non-positive duration or intensity cancels both the running and the queued death pressure.
     * Otherwise the request is queued while more than 18 fog ticks remain, or replaces the current
     * effect now.
     */
    public static void startDeathPressure(
            int durationTicks,
            int fadeTicks,
            int intensity
    ) {
        if (durationTicks <= 0 || intensity <= 0) {
            deathPressureRemainingTicks = 0;
            deathPressureTotalTicks = 0;
            deathPressureFadeTicks = 0;
            deathPressureFadeTotalTicks = 0;
            deathPressureIntensity = 0;
            pendingDeathPressureDurationTicks = 0;
            pendingDeathPressureFadeTicks = 0;
            pendingDeathPressureIntensity = 0;
            pendingDeathPressureDelayTicks = 0;
            return;
        }

        if (remainingTicks > DEATH_PRESSURE_OVERLAP_START_TICKS && totalTicks > 0) {
            queueDeathPressureForReturnEnding(durationTicks, fadeTicks, intensity);
            return;
        }

        startDeathPressureNow(durationTicks, fadeTicks, intensity);
    }

    /**
     * The fade counter starts at 0 and is loaded only when the main countdown ends. Intensity is
     * clamped, so 150 becomes 100. Unlike the queue, the duration is not floored here.
     */
    private static void startDeathPressureNow(
            int durationTicks,
            int fadeTicks,
            int intensity
    ) {
        if (durationTicks <= 0 || intensity <= 0) {
            return;
        }

        deathPressureRemainingTicks = durationTicks;
        deathPressureTotalTicks = durationTicks;
        deathPressureFadeTicks = 0;
        deathPressureFadeTotalTicks = Math.max(0, fadeTicks);
        deathPressureIntensity = Math.max(0, Math.min(100, intensity));
    }

    /**
     * Lock is OR-ed and durations merge by maximum with a 100-tick floor, locked requests adding
     * 0; queuing 40 then 300 keeps 300. The delay is set only when not already counting, so later
     * requests do not restart the 8-tick wait.
     */
    private static void queueMonochromeAfterReturnFog(int durationTicks, boolean locked) {
        pendingMonochromeLocked = pendingMonochromeLocked || locked;
        pendingMonochromeDurationTicks = Math.max(
                pendingMonochromeDurationTicks,
                locked ? 0 : Math.max(durationTicks, 100)
        );

        if (pendingMonochromeDelayTicks <= 0) {
            pendingMonochromeDelayTicks = POST_RETURN_EFFECT_DELAY_TICKS;
        }
    }

    /**
     * Each field merges by its own maximum, so requests (30, 10, 50) and (20, 40, 20) combine to
     * duration 30, fade 40 and intensity 50, even though no single request asked for that.
     */
    private static void queueDeathPressureForReturnEnding(
            int durationTicks,
            int fadeTicks,
            int intensity
    ) {
        if (durationTicks <= 0 || intensity <= 0) {
            return;
        }

        pendingDeathPressureDurationTicks = Math.max(
                pendingDeathPressureDurationTicks,
                Math.max(durationTicks, 20)
        );
        pendingDeathPressureFadeTicks = Math.max(
                pendingDeathPressureFadeTicks,
                Math.max(0, fadeTicks)
        );
        pendingDeathPressureIntensity = Math.max(
                pendingDeathPressureIntensity,
                Math.max(0, Math.min(100, intensity))
        );
        pendingDeathPressureDelayTicks = 0;
    }

    /**
     * Called after the fog decrement, so death pressure is released on the tick when the fog
     * reaches 18 or fewer ticks, or immediately if the fog has already ended. Monochrome waits for
     * a fog count of 0: the delay drops from 8 to 0 over eight calls, and the effect starts on the
     * ninth.
     */
    private static void tickPendingPostReturnEffects() {
        if (pendingDeathPressureDurationTicks > 0 && pendingDeathPressureIntensity > 0) {
            if (remainingTicks <= DEATH_PRESSURE_OVERLAP_START_TICKS) {
                int durationTicks = pendingDeathPressureDurationTicks;
                int fadeTicks = pendingDeathPressureFadeTicks;
                int intensity = pendingDeathPressureIntensity;
                pendingDeathPressureDurationTicks = 0;
                pendingDeathPressureFadeTicks = 0;
                pendingDeathPressureIntensity = 0;
                pendingDeathPressureDelayTicks = 0;
                startDeathPressureNow(durationTicks, fadeTicks, intensity);
            }
        }

        if (remainingTicks > 0) {
            return;
        }

        if (!pendingMonochromeLocked && pendingMonochromeDurationTicks <= 0) {
            return;
        }

        if (pendingMonochromeDelayTicks > 0) {
            pendingMonochromeDelayTicks--;
            return;
        }

        int monochromeDurationTicks = pendingMonochromeDurationTicks;
        // Pending values are copied into locals and cleared before starting, so startMonochromeNow
        // works from a clean queue; the local shadows the field of the same name.
        boolean monochromeLocked = pendingMonochromeLocked;
        pendingMonochromeDurationTicks = 0;
        pendingMonochromeLocked = false;
        pendingMonochromeDelayTicks = 0;
        startMonochromeNow(monochromeDurationTicks, monochromeLocked);
    }

    /**
     * Only the END phase is handled, so each tick is counted once. The fog is decremented first so
     * that pending release sees this tick's count. Monochrome and death pressure follow, then the
     * shader sync reflects the new state.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (remainingTicks <= 0) {
            totalTicks = 0;
        } else {
            remainingTicks--;

            if (remainingTicks <= 0) {
                totalTicks = 0;
            }
        }

        tickPendingPostReturnEffects();

        if (persistentMonochromeActive || monochromeLocked) {
            // 持久化或锁定的黑白不随计时递减。
        } else if (monochromeRemainingTicks <= 0) {
            monochromeTotalTicks = 0;
            monochromeShaderStrength = 0.0F;
        } else {
            monochromeRemainingTicks--;

            if (monochromeRemainingTicks <= 0) {
                monochromeTotalTicks = 0;
                monochromeShaderStrength = 0.0F;
            }
        }

        // Example: a duration of 3 with a fade of 5 gives three main ticks, then five fade ticks.
        // With no fade, the total is cleared at once; intensity remains, but getDeathPressureAlpha
        // returns 0.
        if (deathPressureRemainingTicks > 0) {
            deathPressureRemainingTicks--;

            if (deathPressureRemainingTicks <= 0) {
                deathPressureRemainingTicks = 0;

                if (deathPressureFadeTotalTicks > 0) {
                    deathPressureFadeTicks = deathPressureFadeTotalTicks;
                } else {
                    deathPressureTotalTicks = 0;
                }
            }
        } else if (deathPressureFadeTicks > 0) {
            deathPressureFadeTicks--;

            if (deathPressureFadeTicks <= 0) {
                deathPressureFadeTicks = 0;
                deathPressureTotalTicks = 0;
                deathPressureFadeTotalTicks = 0;
                deathPressureIntensity = 0;
            }
        }

        // Synced every tick, so a timed effect that has just expired, or a newly started one,
        // releases or applies the shader without waiting for another call.
        syncGameRendererMonochromeShader();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The monochrome shader lives in the game renderer;
        // syncGameRendererMonochromeShader() is responsible for applying and releasing it.
        return;
    }

    /**
     * Needs a level to read game time from; without one, the failure is not logged at all.
     */
    private static void logMonochromeShaderFailureOnce(
            ResourceLocation shaderLocation,
            int bucket,
            RuntimeException exception
    ) {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null || minecraft.f_91073_ == null) {
            return;
        }

        long currentGameTime = minecraft.f_91073_.m_46467_();

        if (currentGameTime - lastMonochromeShaderFailureLogTime < 200L) {
            return;
        }

        lastMonochromeShaderFailureLogTime = currentGameTime;

        ReLoop.LOGGER.warn(
                "[Re:Loop] Failed to apply monochrome shader: bucket={}, shader={}",
                bucket,
                shaderLocation,
                exception
        );
    }

    /**
     * Does nothing unless the instance, f_91073_ and f_91063_ are all present. Strength of 0.01 or
     * less releases the shader. The shader and bucket are fixed, so once applied they are not
     * reloaded each tick. After a failure the applied flag is false, so the next sync tries again,
     * with warnings throttled.
     */
    private static void syncGameRendererMonochromeShader() {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91063_ == null) {
            return;
        }

        float shaderStrength = getMonochromeShaderStrength();

        if (shaderStrength <= 0.01F) {
            shutdownGameRendererMonochromeShader();
            return;
        }

        ResourceLocation desiredShader = VANILLA_DESATURATE_SHADER;
        int desiredBucket = 100;

        if (gameRendererMonochromeApplied
                && desiredBucket == activeGameRendererMonochromeBucket
                && desiredShader.equals(activeGameRendererMonochromeShader)) {
            return;
        }

        tryApplyGameRendererShader(minecraft, desiredShader, desiredBucket);
    }

    /**
     * Any previously applied shader is released through m_109086_ before the new one is loaded. On
     * a RuntimeException all tracking is cleared, so state never claims a shader that failed to
     * load.
     */
    private static boolean tryApplyGameRendererShader(
            Minecraft minecraft,
            ResourceLocation shaderLocation,
            int bucket
    ) {
        if (minecraft == null || minecraft.f_91063_ == null || shaderLocation == null) {
            return false;
        }

        try {
            if (gameRendererMonochromeApplied) {
                minecraft.f_91063_.m_109086_();
            }

            minecraft.f_91063_.m_109128_(shaderLocation);
            gameRendererMonochromeApplied = true;
            activeGameRendererMonochromeShader = shaderLocation;
            activeGameRendererMonochromeBucket = bucket;
            monochromeShaderFailed = false;
            if (ReLoopConfig.enableDebugLog()) {
                ReLoop.LOGGER.info("[Re:Loop] Applied monochrome shader: bucket={}, shader={}", bucket, shaderLocation);
            }
            return true;
        } catch (RuntimeException exception) {
            gameRendererMonochromeApplied = false;
            activeGameRendererMonochromeShader = null;
            activeGameRendererMonochromeBucket = 0;
            monochromeShaderFailed = true;
            logMonochromeShaderFailureOnce(shaderLocation, bucket, exception);
            return false;
        }
    }

    /**
     * Exceptions from the release are swallowed so that the tracking fields still reset. If the
     * instance or f_91063_ is missing, the tracking is left untouched.
     */
    private static void shutdownGameRendererMonochromeShader() {
        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft == null || minecraft.f_91063_ == null) {
            return;
        }

        if (gameRendererMonochromeApplied) {
            try {
                minecraft.f_91063_.m_109086_();
            } catch (RuntimeException ignored) {
            }

            gameRendererMonochromeApplied = false;
            activeGameRendererMonochromeShader = null;
            activeGameRendererMonochromeBucket = 0;
        }
    }

    private static int getMonochromeShaderBucket(float strength) {
        return strength > 0.01F ? 100 : 0;
    }

    private static ResourceLocation getMonochromeShaderLocation(int bucket) {
        return VANILLA_DESATURATE_SHADER;
    }

    /**
     * Priority runs persistent, then locked, then timed. Timed strength eases with the remaining
     * ratio: base 0.95 at 50 of 100 ticks gives 0.95 * smoothStep(0.5) = 0.475. The 0.25 floor
     * keeps it above the sync threshold until the countdown ends, when it drops to 0 and the
     * shader is released.
     */
    private static float getMonochromeShaderStrength() {
        if (persistentMonochromeActive) {
            float exposureRatio = persistentMonochromeExposure / 100.0F;
            return Math.max(0.25F, Math.min(1.0F, 0.25F + exposureRatio * 0.75F));
        }

        if (monochromeLocked) {
            return 1.0F;
        }

        if (monochromeRemainingTicks <= 0 || monochromeTotalTicks <= 0) {
            return 0.0F;
        }

        float remainingRatio = monochromeRemainingTicks / (float) monochromeTotalTicks;
        float eased = smoothStep(remainingRatio);
        return Math.max(0.25F, Math.min(1.0F, monochromeShaderStrength * eased));
    }

    @SubscribeEvent
    public static void onRenderGuiOverlayPost(RenderGuiOverlayEvent.Post event) {
        // Draws once per frame, after the last vanilla overlay.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_LIST.type()) {
            return;
        }

        // Skipped when nothing is active; persistent and timed monochrome still pass this check
        // even though the monochrome overlay draws nothing.
        if (!(remainingTicks > 0 && totalTicks > 0)
                && !persistentMonochromeActive
                && !monochromeLocked
                && !(monochromeRemainingTicks > 0 && monochromeTotalTicks > 0)
                && !(deathPressureRemainingTicks > 0 && deathPressureTotalTicks > 0)
                && deathPressureFadeTicks <= 0) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        if (minecraft.m_91104_()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();

        // The fog stays at full strength for the first 18% of its run, then eases out over the
        // remaining 82%, capped at 0.82 alpha. Example: total 100 with 41 remaining gives elapsed
        // 0.59, progress 0.5 and strength 0.5, so alpha is 0.41.
        if (remainingTicks > 0 && totalTicks > 0) {
            float visualRatio = remainingTicks / (float) totalTicks;
            float elapsedRatio = 1.0F - visualRatio;
            float visibleStrength;

            if (elapsedRatio < 0.18F) {
                visibleStrength = 1.0F;
            } else {
                float progress = (elapsedRatio - 0.18F) / 0.82F;
                visibleStrength = 1.0F - smootherStep(progress);
            }

            float alpha = Math.min(0.82F, visibleStrength * 0.82F);

            int width = minecraft.m_91268_().m_85445_();
            int height = minecraft.m_91268_().m_85446_();

            RenderSystem.enableBlend();
            // Alpha goes into the top byte with RGB 0, a black fill; 0.41 * 255 truncates to 104.
            graphics.m_280509_(
                    0,
                    0,
                    width,
                    height,
                    ((int) (alpha * 255.0F)) << 24
            );
            RenderSystem.disableBlend();
        }

        renderMonochromeOverlay(graphics, minecraft);
        renderDeathPressureOverlay(graphics, minecraft);
    }

    private static void renderMonochromeOverlay(GuiGraphics graphics, Minecraft minecraft) {
        // 黑白效果由 game renderer 的 desaturate shader 处理，HUD 上不绘制。
        return;
    }

    private static void renderDeathPressureOverlay(GuiGraphics graphics, Minecraft minecraft) {
        float alpha = getDeathPressureAlpha();

        if (alpha <= 0.0F) {
            return;
        }

        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The alpha byte is OR-ed onto the fixed dark tint; at intensity 100 the maximum alpha of
        // 0.185 becomes 47.
        int color = (((int) (alpha * 255.0F)) << 24) | 0x120010;

        RenderSystem.enableBlend();
        graphics.m_280509_(0, 0, width, height, color);
        RenderSystem.disableBlend();
    }

    /**
     * Peak alpha is 0.025 + 0.16 * intensity ratio, so intensity 50 gives 0.105. The main phase
     * fades in over the first 22% and scales by the eased remaining ratio, floored at 0.35. At
     * elapsed 0.11 this gives 0.105 * 0.5 * smoothStep(0.89) ≈ 0.051. The fade phase starts at
     * 0.65 of the peak and eases to 0.
     */
    private static float getDeathPressureAlpha() {
        float intensityRatio = deathPressureIntensity / 100.0F;

        if (intensityRatio <= 0.0F) {
            return 0.0F;
        }

        float maxAlpha = 0.025F + intensityRatio * 0.160F;

        if (deathPressureRemainingTicks > 0 && deathPressureTotalTicks > 0) {
            float elapsedRatio = 1.0F - deathPressureRemainingTicks / (float) deathPressureTotalTicks;
            float fadeIn = elapsedRatio < 0.22F
                    ? smoothStep(elapsedRatio / 0.22F)
                    : 1.0F;

            float fadeOut = smoothStep(deathPressureRemainingTicks / (float) deathPressureTotalTicks);

            return Math.min(maxAlpha, maxAlpha * fadeIn * Math.max(0.35F, fadeOut));
        }

        if (deathPressureFadeTicks > 0 && deathPressureFadeTotalTicks > 0) {
            float fadeRatio = deathPressureFadeTicks / (float) deathPressureFadeTotalTicks;
            return Math.min(maxAlpha, maxAlpha * smoothStep(fadeRatio) * 0.65F);
        }

        return 0.0F;
    }

    /**
     * Clamps to 0..1, then returns 3x² − 2x³, which has a flat start and end; 0.5 maps to 0.5.
     */
    private static float smoothStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Clamps to 0..1, then returns 6x⁵ − 15x⁴ + 10x³, whose first and second derivatives are zero
     * at both ends, for a softer fog fade; 0.5 maps to 0.5.
     */
    private static float smootherStep(float value) {
        float clamped = Math.max(0.0F, Math.min(1.0F, value));
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }
}
