/*
 * Tracks a few unresolved problem cases per player, such as boss fights, dimension or teleport
 * transitions, dungeons, spawners, structures, caves, danger areas and raids, and uses them to
 * decide whether an ordinary checkpoint may be recorded. Callers build immutable Observation
 * snapshots with Observation.builder and pass them in. observe opens, refreshes and advances
 * cases. evaluateGate returns a GateDecision by judging only the strongest unresolved case.
 * onCheckpointRenewed resolves, reactivates or prunes cases after a checkpoint is written. The
 * mark methods react to single events such as a boss kill, a logout or a death on a return trip;
 * resolved spots are remembered as coarse bucket keys so they do not reopen, and the dirty flag
 * tells the owner when to call save.
 */
package com.ixlenor.reloop.timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Loop Case Guard
 *
 * 只记录玩家未了结的问题案件，不记录普通移动轨迹。
 *
 * 案件未解决时阻止普通检查点，直到出现安全离开、回家、清理、事件生存或补救路线形成等证据；
 * 问题点内生成的检查点不会直接证明案件已经解决。
 */
public final class LoopCaseTracker {
    private static final long CASE_SIGNAL_TICKS = 1800L; // 90 秒：发现 Boss / 地牢 / biome / 危险区后的信号窗口
    private static final long SOLVED_SIGNAL_TICKS = 3600L; // 180 秒：只有目标完成或补救行为明确后才使用
    private static final long SAFE_OUTSIDE_CONFIRM_TICKS = 360L; // 18 秒：已关闭案件保留的短尾巴
    private static final long BOSS_RESOLVE_CONFIRM_TICKS = 240L; // 12 秒：Boss 击杀后持续安全多久才确认解决
    private static final long CASE_STALE_TICKS = 108000L; // 5400 秒：超过后才放弃旧案件
    private static final long ALTERNATE_ROUTE_SURVIVE_TICKS = 12000L; // 10 分钟离开问题路线后才允许普通检查点释放
    private static final long ALTERNATE_ROUTE_HOME_SURVIVE_TICKS = 7200L; // 6 分钟：基地连续支援后缩短离开成本，但不放弃补救路线
    private static final long ALTERNATE_ROUTE_FAILED_UNSAFE_SURVIVE_TICKS = 16800L; // 14 分钟：死亡断链后恢复仍保持保守，不能死几次就自动放行
    private static final long MAX_ALTERNATE_ROUTE_PROGRESS_STEP_TICKS = 300L; // 防止异常大 tick 一次性吞掉长离开时间
    private static final int FAILED_UNSAFE_RETURN_DEATH_COUNT = 3; // 探测-补救路线中死亡 3 次才强制断链，避免误伤正常探索
    private static final double CASE_ABANDON_DISTANCE_SQR = 25600.0D; // 160 格
    private static final double ALTERNATE_ROUTE_DISTANCE_SQR = 9216.0D; // 96 格：保守要求真正离开问题路线，防连点/快速传送骗过检查点
    private static final int MAX_CASES_PER_PLAYER = 6; // 防刷内存
    private static final int RESOLVED_CASE_BUCKET_SIZE = 96; // 防重复奖励同一个地点但不误伤附近新遗迹
    private static final int MAX_RESOLVED_CASE_KEYS_PER_PLAYER = 96; // 防防重复列表撑爆存档

    /**
     * Holds, per player, the open cases and the closed ones not yet pruned, in insertion order.
     * Index 0 is the oldest and is evicted first once a list holds six (openOrRefresh, load).
     * openOrRefresh keeps at most one open case per type, because it refreshes the first open
     * match instead of adding another. observe can leave an empty list behind; pruneClosed deletes
     * the player's entry once the list empties.
     */
    private final Map<UUID, List<LoopCase>> casesByPlayer = new HashMap<>();
    /**
     * Holds the game time up to which shouldRunUrgentCheck answers true. Opening or refreshing a
     * case, a logout and a return death set it to now plus 1800; a boss solved signal sets it to
     * now plus 3600. save does not write it, so it is empty after load.
     */
    private final Map<UUID, Long> urgentSignalUntilByPlayer = new HashMap<>();
    /**
     * Holds resolved-location keys built by caseKey, oldest first and capped at 96 per player.
     * openOrRefresh and markSolvedSignal will not start a new case of a type whose key matches the
     * player's current position, so a cleared spot does not reopen the same kind of case.
     */
    private final Map<UUID, List<String>> resolvedCaseKeysByPlayer = new HashMap<>();
    /**
     * Set by every change that save would write; only markSaved and load clear it. The owner polls
     * isDirty, calls save, then calls markSaved.
     */
    private boolean dirty;

    /**
     * Returns true when a BOSS_CASE was opened or refreshed as OPEN. Returns false when the player
     * has no server or is not in a ServerLevel, or when no boss case is open and the player's
     * current bucket already holds a resolved BOSS_CASE key.
     */
    public boolean markBossCase(ServerPlayer player) {
        return openOrRefresh(player, CaseType.BOSS_CASE, CaseState.OPEN, "boss_entry_signal");
    }

    /**
     * Starts a kill window instead of closing the case. The case becomes PARTIALLY_RESOLVED, and
     * observe promotes it to RESOLVED only after 240 ticks of stable safety inside the 3600-tick
     * window. Returns false when the current bucket is already resolved for BOSS_CASE.
     */
    public boolean markBossSolved(ServerPlayer player) {
        return markSolvedSignal(player, CaseType.BOSS_CASE, "boss_killed");
    }

    /**
     * A null or empty source falls back to the reason teleport. The result of openOrRefresh is
     * dropped, so callers cannot tell whether a resolved key suppressed the case.
     */
    public void markTeleportCase(ServerPlayer player, String source) {
        openOrRefresh(player, CaseType.TELEPORT_CASE, CaseState.OPEN, source == null || source.isEmpty() ? "teleport" : source);
    }

    /**
     * Opens or refreshes a DIMENSION_CASE as OPEN and ignores the boolean result.
     */
    public void markDimensionCase(ServerPlayer player) {
        openOrRefresh(player, CaseType.DIMENSION_CASE, CaseState.OPEN, "dimension_transition");
    }

    /**
     * Freezes the alternate-route timers of the player's open cases at logout. Closed cases keep
     * their fields unchanged.
     */
    public void markPlayerLoggedOut(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        List<LoopCase> cases = casesByPlayer.get(player.m_20148_());
        if (cases == null || cases.isEmpty()) {
            return;
        }

        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            loopCase.lastLogoutGameTime = now;
            // With the last progress tick cleared, the next updateAlternateRouteProgress call
            // re-anchors at its own time instead of adding the gap, so offline time is not counted
            // as time away. For example, logging out at 10000 and being observed again at 50000
            // adds 0 ticks, where the 300-tick step cap alone would still add 300. Ticks earned
            // before logout are kept.
            loopCase.alternateRouteLastProgressGameTime = -1L;
            loopCase.lastObservedGameTime = now;
            dirty = true;
        }
        // The window runs from the logout time, so it only matters if the player is observed again
        // within 1800 ticks. It is set whenever the list is non-empty, even when every case in it
        // was skipped as closed.
        urgentSignalUntilByPlayer.put(player.m_20148_(), now + CASE_SIGNAL_TICKS);
    }

    /**
     * Counts one death against each open case and restarts that case's alternate-route timer.
     * lastReturnDeathGameTime becomes part of the reset floor, so time earned before the death
     * cannot be reused: a case holding 11000 of its 12000 required ticks starts again from zero at
     * the next candidate observation.
     */
    public void markReturnDeath(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }

        long now = player.m_20194_().m_129783_().m_46467_();
        List<LoopCase> cases = casesByPlayer.get(player.m_20148_());
        if (cases == null || cases.isEmpty()) {
            return;
        }

        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            loopCase.returnDeathCount++;
            loopCase.lastReturnDeathGameTime = now;
            loopCase.alternateRouteSinceGameTime = -1L;
            loopCase.alternateRouteOnlineTicks = 0L;
            loopCase.alternateRouteLastProgressGameTime = -1L;
            loopCase.lastObservedGameTime = now;
            // 连续回归死亡达到阈值时把案件标为 FAILED_UNSAFE；之后形成明确补救路线仍可走 ABANDONED 释放。
            // PARTIALLY_RESOLVED 的案件死亡只计数。
            if (loopCase.returnDeathCount >= FAILED_UNSAFE_RETURN_DEATH_COUNT
                    && loopCase.state != CaseState.PARTIALLY_RESOLVED) {
                // For example, the first and second deaths only count, and the third on an OPEN or
                // ACTIVE case lands here. A case that is already FAILED_UNSAFE passes this test
                // again on each later death, but appendReason stops the reason text from growing.
                loopCase.state = CaseState.FAILED_UNSAFE;
                loopCase.safeOutsideSinceGameTime = -1L;
                loopCase.reason = appendReason(loopCase.reason, "repeated_return_death");
            }
            dirty = true;
        }
        // Like the logout path, this refreshes the window whenever the player's list is non-empty,
        // even if every case in it was closed and skipped.
        urgentSignalUntilByPlayer.put(player.m_20148_(), now + CASE_SIGNAL_TICKS);
    }

    /**
     * Answers true while the urgent window runs, including its last tick. Otherwise it answers
     * true when any open case has a started alternate-route timer or is PARTIALLY_RESOLVED,
     * because both only move forward inside observe. An ACTIVE or FAILED_UNSAFE case with no
     * running timer does not keep checks on.
     */
    public boolean shouldRunUrgentCheck(ServerPlayer player, long gameTime) {
        if (player == null) {
            return false;
        }
        UUID playerId = player.m_20148_();
        // The default of -1 makes a player with no recorded window answer false here for any
        // gameTime of zero or more.
        if (urgentSignalUntilByPlayer.getOrDefault(playerId, -1L) >= gameTime) {
            return true;
        }

        List<LoopCase> cases = casesByPlayer.get(playerId);
        if (cases == null || cases.isEmpty()) {
            return false;
        }

        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            if (loopCase.alternateRouteSinceGameTime >= 0L || loopCase.alternateRouteOnlineTicks > 0L) {
                return true;
            }
            if (loopCase.state == CaseState.PARTIALLY_RESOLVED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same alternate-route verdict as evaluateGate for the strongest case, but through
     * isAlternateRouteReady. That method never starts or resets the timer and never abandons the
     * case, so this query changes no state.
     */
    public boolean hasSatisfiedAlternateRoute(ServerPlayer player, Observation observation) {
        if (player == null || observation == null) {
            return false;
        }
        List<LoopCase> cases = casesByPlayer.get(player.m_20148_());
        if (cases == null || cases.isEmpty()) {
            return false;
        }
        LoopCase strongest = strongestUnresolved(cases, observation.gameTime);
        if (strongest == null) {
            return false;
        }
        // A partially resolved boss case answers false here whenever the snapshot carries a boss
        // exit or boss resolved signal, whatever its accumulated timer.
        if (strongest.state == CaseState.RESOLVED
                || (strongest.state == CaseState.PARTIALLY_RESOLVED
                && strongest.type == CaseType.BOSS_CASE
                && (observation.bossExitSafe || observation.bossResolvedSafe))) {
            return false;
        }
        return isAlternateRouteReady(player, strongest, observation);
    }

    /**
     * Drives the case life cycle from one snapshot in three stages: prune, open or refresh cases
     * from the entry flags, then update each open case. A gameTime no later than a case's last
     * progress tick adds nothing to its alternate-route timer.
     */
    public void observe(ServerPlayer player, Observation observation) {
        if (player == null || observation == null) {
            return;
        }

        long now = observation.gameTime;
        UUID playerId = player.m_20148_();
        // computeIfAbsent means an observation for a player with no cases still leaves an empty
        // list in the map.
        List<LoopCase> cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        // Pruning first means a case older than 108000 ticks is already ABANDONED when findOpen
        // runs below. An entry flag for its type then opens a fresh case instead of refreshing the
        // stale one.
        prune(player, cases, observation);

        // 先根据快照维护案件，再更新 ACTIVE。
        // 入侵生存 / 基地防守：只标为 PARTIALLY_RESOLVED，这里不直接 RESOLVED。
        if (observation.eventSurvivedSafe || observation.baseDefendedSafe) {
            // A raid case opens at PARTIALLY_RESOLVED. The ordinal rule in openOrRefresh raises an
            // existing OPEN or ACTIVE raid case to that state, while a FAILED_UNSAFE raid case
            // keeps its state.
            openOrRefresh(player, CaseType.RAID_CASE, CaseState.PARTIALLY_RESOLVED,
                    observation.baseDefendedSafe ? "base_defended" : "event_survived");
        }

        // Boss 进度 / 边界 / 入场信号只打开或刷新 OPEN 案件；
        // 是否释放必须走 BOSS_CASE 的延迟确认。
        if (observation.bossHuntProgressSafe) {
            // The three boss flags can all fire in one call. They land on the same open BOSS_CASE,
            // so the last true one sets the stored reason; with all three set, boss_entry_safe
            // wins.
            openOrRefresh(player, CaseType.BOSS_CASE, CaseState.OPEN, "boss_hunt_progress");
        }
        if (observation.bossBoundaryEntrySafe) {
            openOrRefresh(player, CaseType.BOSS_CASE, CaseState.OPEN, "boss_boundary_entry");
        }
        if (observation.bossEntrySafe) {
            openOrRefresh(player, CaseType.BOSS_CASE, CaseState.OPEN, "boss_entry_safe");
        }

        // Both flags feed the same DIMENSION_CASE and differ only in the reason.
        // preDimensionEntrySafe takes precedence when both are set.
        if (observation.preDimensionEntrySafe) {
            openOrRefresh(player, CaseType.DIMENSION_CASE, CaseState.OPEN, "pre_dimension_entry");
        } else if (observation.dimensionEntry) {
            openOrRefresh(player, CaseType.DIMENSION_CASE, CaseState.OPEN, "dimension_entry");
        }

        if (observation.teleportTransition) {
            openOrRefresh(player, CaseType.TELEPORT_CASE, CaseState.OPEN, "teleport_transition");
        }

        // 环境案件按优先级每次只打开一种。
        if (observation.spawnerEntrySafe) {
            // For example, a snapshot with both spawnerEntrySafe and dungeonEntrySafe opens only a
            // SPAWNER_CASE. With caveEntrySafe and adaptiveNaturalAreaSafe both set, one CAVE_CASE
            // opens with the reason adaptive_natural_area.
            openOrRefresh(player, CaseType.SPAWNER_CASE, CaseState.OPEN, "spawner_entry");
        } else if (observation.dungeonEntrySafe) {
            openOrRefresh(player, CaseType.DUNGEON_CASE, CaseState.OPEN, "dungeon_entry");
        } else if (observation.structureUnlockEntrySafe) {
            openOrRefresh(player, CaseType.STRUCTURE_CASE, CaseState.OPEN, "structure_unlock_entry");
        } else if (observation.structureThresholdEntrySafe) {
            openOrRefresh(player, CaseType.STRUCTURE_CASE, CaseState.OPEN, "structure_threshold_entry");
        } else if (observation.structureEntrySafe) {
            openOrRefresh(player, CaseType.STRUCTURE_CASE, CaseState.OPEN, "structure_entry");
        } else if (observation.caveEntrySafe || observation.adaptiveNaturalAreaSafe) {
            openOrRefresh(player, CaseType.CAVE_CASE, CaseState.OPEN, observation.adaptiveNaturalAreaSafe ? "adaptive_natural_area" : "cave_entry");
        } else if (observation.adaptiveStructureAreaSafe) {
            openOrRefresh(player, CaseType.STRUCTURE_CASE, CaseState.OPEN, "adaptive_structure_area");
        }

        // 被困或猝死风险总是开案；其余危险信号只在不属于环境案件时开案。
        boolean meaningfulDangerCase = observation.trappedDanger
                || observation.suddenDeathRisk
                || ((observation.dangerEntry || observation.dangerousStandoffSafe || observation.woundedDangerSafe)
                && !observation.spawnerEntrySafe
                && !observation.dungeonEntrySafe
                && !observation.structureUnlockEntrySafe
                && !observation.structureThresholdEntrySafe
                && !observation.structureEntrySafe
                && !observation.caveEntrySafe
                && !observation.adaptiveNaturalAreaSafe
                && !observation.adaptiveStructureAreaSafe);
        if (meaningfulDangerCase) {
            // Trapped or sudden-death risk makes an AMBUSH_CASE; otherwise the case is a
            // DANGER_AREA_CASE. Opening at ACTIVE raises an existing OPEN case of that type. The
            // reason is the first true flag among wounded, standoff and entry, and falls back to
            // danger_active when only trapped or sudden-death risk is set.
            CaseType dangerType = observation.trappedDanger || observation.suddenDeathRisk
                    ? CaseType.AMBUSH_CASE
                    : CaseType.DANGER_AREA_CASE;
            openOrRefresh(player, dangerType, CaseState.ACTIVE,
                    observation.woundedDangerSafe ? "wounded_danger" :
                            observation.dangerousStandoffSafe ? "dangerous_standoff" :
                                    observation.dangerEntry ? "danger_entry" : "danger_active");
        }

        // 后续同 tick 按当前快照更新 ACTIVE / 延迟确认，避免新开案件被旧 cases 变量漏掉。
        cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        // Each case still open after the openings above, including one opened in this call, gets
        // lastObservedGameTime set to now. This keeps it inside the 108000-tick freshness limit
        // that strongestUnresolved applies, as long as observe keeps running.
        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            loopCase.lastObservedGameTime = now;

            // Any immediate danger stops progress on every open case. FAILED_UNSAFE is kept so its
            // stricter recovery rules still apply; any other state, including a PARTIALLY_RESOLVED
            // boss case, drops back to ACTIVE. The safe-outside and alternate-route timers reset,
            // so leaving has to start over.
            if (observation.activeDanger || observation.trappedDanger || observation.suddenDeathRisk) {
                // && binds tighter than ||, so the first clause reads as state neither ACTIVE nor
                // FAILED_UNSAFE. dirty is set only when one of the writes below will actually
                // change a field.
                if (loopCase.state != CaseState.ACTIVE && loopCase.state != CaseState.FAILED_UNSAFE
                        || loopCase.safeOutsideSinceGameTime != -1L
                        || loopCase.alternateRouteSinceGameTime != -1L
                        || loopCase.alternateRouteOnlineTicks != 0L
                        || loopCase.alternateRouteLastProgressGameTime != -1L) {
                    dirty = true;
                }
                if (loopCase.state != CaseState.FAILED_UNSAFE) {
                    loopCase.state = CaseState.ACTIVE;
                }
                loopCase.safeOutsideSinceGameTime = -1L;
                loopCase.alternateRouteSinceGameTime = -1L;
                loopCase.alternateRouteOnlineTicks = 0L;
                loopCase.alternateRouteLastProgressGameTime = -1L;
                continue;
            }

            // After the early continue above, the three danger terms here are already false. Only
            // safeEnough and teleportLandingRisk can still make this false.
            boolean genericStableSafe = observation.safeEnough
                    && !observation.teleportLandingRisk
                    && !observation.activeDanger
                    && !observation.trappedDanger
                    && !observation.suddenDeathRisk;

            if (loopCase.type == CaseType.BOSS_CASE) {
                // Boss 案件需在击杀信号有效期内持续安全一段时间才确认解决。
                boolean bossSolved = loopCase.solvedSignalUntilGameTime >= now;
                // For example, a kill at 1000 sets the window to 4600. The first stable
                // observation at 1100 starts the timer, and the observation at 1340, 240 ticks
                // later, makes the case RESOLVED. An expired window sends the case down the
                // alternate-route path while it stays PARTIALLY_RESOLVED.
                if (bossSolved && genericStableSafe) {
                    if (loopCase.state != CaseState.PARTIALLY_RESOLVED) {
                        dirty = true;
                    }
                    loopCase.state = CaseState.PARTIALLY_RESOLVED;
                    if (loopCase.safeOutsideSinceGameTime < 0L) {
                        loopCase.safeOutsideSinceGameTime = now;
                        dirty = true;
                    }
                    if (now - loopCase.safeOutsideSinceGameTime >= BOSS_RESOLVE_CONFIRM_TICKS) {
                        if (loopCase.state != CaseState.RESOLVED) {
                            dirty = true;
                        }
                        // A RESOLVED case counts as closed, so later observe calls skip it. prune
                        // removes it 360 ticks after this observation. Its resolved key is written
                        // only if pruneClosed or onCheckpointRenewed sees it before then.
                        loopCase.state = CaseState.RESOLVED;
                    }
                    continue;
                }
                // Outside the kill window, or at a moment that is not stably safe, the
                // confirmation stretch restarts. In the example, a dip at 1300 means the next
                // stable observation at 1320 starts a fresh 240 ticks, and the case resolves at
                // 1560.
                if (loopCase.safeOutsideSinceGameTime != -1L) {
                    loopCase.safeOutsideSinceGameTime = -1L;
                    dirty = true;
                }
                // A boss case outside confirmation falls back to the same alternate-route timer
                // that the other types use.
                updateAlternateRouteProgress(player, loopCase, observation);
                continue;
            }

            // Non-boss types are never resolved inside observe; their timer only advances or
            // resets here. Resolution for them happens in onCheckpointRenewed.
            updateAlternateRouteProgress(player, loopCase, observation);
        }
    }

    /**
     * Only the single strongest open case is judged; other open cases never block on their own.
     * The allow paths run in a fixed order: the alternate-route exit comes before FAILED_UNSAFE,
     * which returns before the pocket, secured-path and temporary-home checks. The two ABANDONED
     * exits close the case without recording a resolved key, so the same spot can open a new case
     * later. After an abandonment, the next call judges the next-strongest case.
     */
    public GateDecision evaluateGate(ServerPlayer player, Observation observation) {
        if (player == null || observation == null) {
            return GateDecision.allow();
        }

        List<LoopCase> cases = casesByPlayer.get(player.m_20148_());
        if (cases == null || cases.isEmpty()) {
            return GateDecision.allow();
        }

        // A null player or snapshot, a player with no cases, or no fresh unresolved case all lead
        // to an allow before this point. strongestUnresolved ignores cases that have not been
        // observed for more than 108000 ticks.
        LoopCase strongest = strongestUnresolved(cases, observation.gameTime);
        if (strongest == null) {
            return GateDecision.allow();
        }

        // A checkpoint that is itself a problem-base checkpoint for the strongest case's type is
        // allowed. onCheckpointRenewed then pulls matching cases back to ACTIVE, so this allow
        // does not count as progress on the case.
        if (observation.isProblemBaseCheckpoint(strongest.type)) {
            return GateDecision.allow();
        }

        if (strongest.state == CaseState.RESOLVED) {
            return GateDecision.allow();
        }

        // Boss 已击杀且当前稳定安全时，不封禁普通检查点。
        if (strongest.type == CaseType.BOSS_CASE) {
            // For example, a partially resolved boss case with safeEnough, no danger flags and no
            // boss exit or resolved signal is allowed when alwaysSafe is set with score 70. With
            // score 69 it falls through to the checks below.
            boolean bossSolvedAndStable = strongest.state == CaseState.PARTIALLY_RESOLVED
                    && observation.safeEnough
                    && !observation.activeDanger
                    && !observation.trappedDanger
                    && !observation.suddenDeathRisk
                    && !observation.teleportLandingRisk
                    && (observation.bossExitSafe || observation.bossResolvedSafe
                    || (observation.alwaysSafe && observation.score >= 70));
            if (bossSolvedAndStable) {
                return GateDecision.allow();
            }
        }

        // isAlternateRouteSatisfied can change state: it clears the timer when the player is not a
        // candidate and starts it when the timer is older than the reset floor. So the gate itself
        // can begin a route. Passing here abandons the case without recording a key.
        if (isAlternateRouteSatisfied(player, strongest, observation)) {
            strongest.state = CaseState.ABANDONED;
            strongest.lastObservedGameTime = observation.gameTime;
            dirty = true;
            return GateDecision.allow();
        }

        // 死亡断链后只放行明确的恢复检查点。
        if (strongest.state == CaseState.FAILED_UNSAFE) {
            // Only a recovery checkpoint lets a FAILED_UNSAFE case through, and that case stays
            // FAILED_UNSAFE. Refreshing lastObservedGameTime keeps it fresh for
            // strongestUnresolved.
            if (isFailedUnsafeRecoveryCheckpoint(strongest, observation)) {
                strongest.lastObservedGameTime = observation.gameTime;
                dirty = true;
                return GateDecision.allow();
            }
            // For example, a FAILED_UNSAFE dungeon case yields the reason
            // checkpoint_loop_case_failed_unsafe_dungeon_case.
            return GateDecision.block("checkpoint_loop_case_failed_unsafe_" + strongest.type.name().toLowerCase());
        }

        // The next three allow paths each need a type-specific flag and a minimum score of 70, 72
        // and 78 in turn. They leave the case open and its state unchanged, refreshing only
        // lastObservedGameTime.
        if (isSafePocketInsideProblemCheckpoint(strongest, observation)) {
            strongest.lastObservedGameTime = observation.gameTime;
            dirty = true;
            return GateDecision.allow();
        }

        if (isSecuredPathProgressCheckpoint(strongest, observation)) {
            strongest.lastObservedGameTime = observation.gameTime;
            dirty = true;
            return GateDecision.allow();
        }

        if (isTemporaryHomeStagingCheckpoint(strongest, observation)) {
            strongest.lastObservedGameTime = observation.gameTime;
            dirty = true;
            return GateDecision.allow();
        }

        // 强制建点且检查点已过旧时，在安全条件下放弃案件。
        if (observation.force
                && observation.checkpointAgeTicks >= CASE_STALE_TICKS
                && observation.safeEnough
                && !observation.activeDanger
                && !observation.trappedDanger
                && !observation.suddenDeathRisk) {
            // This path needs a forced request with a checkpoint at least 108000 ticks old, which
            // is 90 minutes at 20 ticks per second, in a safe moment. At age 107999 the request is
            // still blocked. The case is abandoned without a key, so the spot can open a new case
            // later.
            strongest.state = CaseState.ABANDONED;
            strongest.lastObservedGameTime = observation.gameTime;
            dirty = true;
            return GateDecision.allow();
        }

        // For example, an unresolved cave case yields checkpoint_loop_case_unresolved_cave_case.
        return GateDecision.block("checkpoint_loop_case_unresolved_" + strongest.type.name().toLowerCase());
    }

    /**
     * Takes one of three paths, checked in order: strong resolution, problem-base checkpoint, then
     * ordinary checkpoint. A snapshot that is both a strong resolution and a problem-base
     * checkpoint takes the resolving path.
     */
    public void onCheckpointRenewed(ServerPlayer player, Observation observation) {
        if (player == null || observation == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        List<LoopCase> cases = casesByPlayer.get(playerId);
        if (cases == null || cases.isEmpty()) {
            return;
        }
        long now = observation.gameTime;

        if (observation.isStrongResolutionCheckpoint()) {
            for (LoopCase loopCase : cases) {
                if (loopCase == null) {
                    continue;
                }
                // This loop does not skip closed cases. An ABANDONED case whose type accepts the
                // snapshot is turned RESOLVED and gets a key too, and a case resolved earlier by
                // observe gets its key here.
                if (loopCase.state == CaseState.RESOLVED
                        || shouldResolveCase(loopCase.type, observation)) {
                    rememberResolvedCase(playerId, loopCase);
                    loopCase.state = CaseState.RESOLVED;
                    loopCase.lastObservedGameTime = now;
                    dirty = true;
                }
            }
            // A type that does not accept the snapshot stays open. For example, a TELEPORT_CASE
            // survives a bossExitSafe checkpoint, while a BOSS_CASE on the same checkpoint is
            // resolved.
            pruneClosed(playerId, cases);
            return;
        }

        // 问题点中生成的普通检查点不证明问题已经过去。
        // 把对应案件拉回 ACTIVE，要求后续真正离开或出口安全后才自动关闭。
        if (observation.isProblemBaseCheckpoint()) {
            for (LoopCase loopCase : cases) {
                if (loopCase == null || loopCase.isClosed()) {
                    continue;
                }
                // Only cases whose type matches one of these entry flags are reactivated. A
                // snapshot whose only flag is bossHuntProgressSafe, preDimensionEntrySafe,
                // adaptiveNaturalAreaSafe or adaptiveStructureAreaSafe still counts as
                // problem-base, so the method returns with no case changed and nothing pruned.
                if ((observation.bossBoundaryEntrySafe || observation.bossEntrySafe) && loopCase.type == CaseType.BOSS_CASE
                        || observation.dimensionEntry && loopCase.type == CaseType.DIMENSION_CASE
                        || observation.spawnerEntrySafe && loopCase.type == CaseType.SPAWNER_CASE
                        || observation.dungeonEntrySafe && loopCase.type == CaseType.DUNGEON_CASE
                        || (observation.structureUnlockEntrySafe || observation.structureThresholdEntrySafe || observation.structureEntrySafe) && loopCase.type == CaseType.STRUCTURE_CASE
                        || observation.caveEntrySafe && loopCase.type == CaseType.CAVE_CASE
                        || (observation.dangerEntry || observation.dangerousStandoffSafe || observation.woundedDangerSafe) && (loopCase.type == CaseType.DANGER_AREA_CASE || loopCase.type == CaseType.AMBUSH_CASE)
                        || observation.teleportTransition && loopCase.type == CaseType.TELEPORT_CASE) {
                    loopCase.baseRenewedGameTime = now;
                    loopCase.lastObservedGameTime = now;
                    // ACTIVE is assigned whatever the prior state, so a matching FAILED_UNSAFE or
                    // PARTIALLY_RESOLVED case becomes ACTIVE again. returnDeathCount is kept, so
                    // one further death restores FAILED_UNSAFE once the count is already three or
                    // more. The alternate-route timer is not reset here.
                    loopCase.state = CaseState.ACTIVE;
                    loopCase.safeOutsideSinceGameTime = -1L;
                    dirty = true;
                }
            }
            return;
        }

        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            if (shouldResolveCase(loopCase.type, observation)) {
                rememberResolvedCase(playerId, loopCase);
                loopCase.state = CaseState.RESOLVED;
                loopCase.lastObservedGameTime = now;
                dirty = true;
            }
        }
        // pruneClosed records keys for RESOLVED cases left by observe's boss confirmation, then
        // drops every closed case.
        pruneClosed(playerId, cases);
    }

    /**
     * Wipes the resolved keys as well, so cleared spots can open cases again. dirty is set so that
     * the empty state gets saved.
     */
    public void clear() {
        casesByPlayer.clear();
        urgentSignalUntilByPlayer.clear();
        resolvedCaseKeysByPlayer.clear();
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Call this only after the tag from save has been stored. A change made between save and this
     * call is not flagged again.
     */
    public void markSaved() {
        dirty = false;
    }

    /**
     * Writes every player's cases into one flat list, each entry carrying its PlayerId. Closed
     * cases are written too, but load drops them. A case missing its type, state, dimension or
     * center is skipped without notice.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<UUID, List<LoopCase>> entry : casesByPlayer.entrySet()) {
            UUID playerId = entry.getKey();
            List<LoopCase> cases = entry.getValue();
            if (playerId == null || cases == null || cases.isEmpty()) {
                continue;
            }
            for (LoopCase loopCase : cases) {
                if (loopCase == null || loopCase.type == null || loopCase.state == null || loopCase.dimension == null || loopCase.center == null) {
                    continue;
                }
                CompoundTag c = new CompoundTag();
                c.m_128362_("PlayerId", playerId);
                // A null caseId gets a fresh random id in the tag only. The in-memory case keeps
                // null, so each save writes a different id for it.
                c.m_128362_("CaseId", loopCase.caseId == null ? UUID.randomUUID() : loopCase.caseId);
                c.m_128359_("Type", loopCase.type.name());
                c.m_128359_("State", loopCase.state.name());
                // The dimension is stored as its id string and the center as a long, and loadCase
                // turns both back into objects.
                c.m_128359_("Dimension", loopCase.dimension.m_135782_().toString());
                c.m_128356_("Center", loopCase.center.m_121878_());
                c.m_128356_("CreatedGameTime", loopCase.createdGameTime);
                c.m_128356_("LastObservedGameTime", loopCase.lastObservedGameTime);
                c.m_128356_("BaseRenewedGameTime", loopCase.baseRenewedGameTime);
                c.m_128356_("SignalUntilGameTime", loopCase.signalUntilGameTime);
                c.m_128356_("SolvedSignalUntilGameTime", loopCase.solvedSignalUntilGameTime);
                c.m_128356_("SafeOutsideSinceGameTime", loopCase.safeOutsideSinceGameTime);
                c.m_128356_("LastReturnDeathGameTime", loopCase.lastReturnDeathGameTime);
                c.m_128356_("AlternateRouteSinceGameTime", loopCase.alternateRouteSinceGameTime);
                c.m_128356_("AlternateRouteOnlineTicks", loopCase.alternateRouteOnlineTicks);
                c.m_128356_("AlternateRouteLastProgressGameTime", loopCase.alternateRouteLastProgressGameTime);
                c.m_128356_("LastLogoutGameTime", loopCase.lastLogoutGameTime);
                c.m_128405_("ReturnDeathCount", loopCase.returnDeathCount);
                c.m_128359_("Reason", loopCase.reason == null ? "" : loopCase.reason);
                list.add(c);
            }
        }
        tag.m_128365_("Cases", list);

        ListTag resolvedPlayerList = new ListTag();
        for (Map.Entry<UUID, List<String>> entry : resolvedCaseKeysByPlayer.entrySet()) {
            UUID playerId = entry.getKey();
            List<String> keys = entry.getValue();
            if (playerId == null || keys == null || keys.isEmpty()) {
                continue;
            }
            CompoundTag p = new CompoundTag();
            p.m_128362_("PlayerId", playerId);
            ListTag keyList = new ListTag();
            for (String key : keys) {
                if (key == null || key.isEmpty()) {
                    continue;
                }
                CompoundTag k = new CompoundTag();
                k.m_128359_("Key", key);
                keyList.add(k);
            }
            p.m_128365_("Keys", keyList);
            resolvedPlayerList.add(p);
        }
        tag.m_128365_("ResolvedCaseKeysByPlayer", resolvedPlayerList);
        return tag;
    }

    /**
     * Replaces all in-memory state. Urgent windows are not stored, so they start empty. A null or
     * empty tag leaves everything empty and clean.
     */
    public void load(CompoundTag tag) {
        casesByPlayer.clear();
        urgentSignalUntilByPlayer.clear();
        resolvedCaseKeysByPlayer.clear();
        if (tag == null || tag.m_128456_()) {
            dirty = false;
            return;
        }

        // 10：复合标签类型
        ListTag resolvedPlayerList = tag.m_128437_("ResolvedCaseKeysByPlayer", 10);
        for (int i = 0; i < resolvedPlayerList.size(); i++) {
            CompoundTag p = resolvedPlayerList.m_128728_(i);
            if (!p.m_128403_("PlayerId")) {
                continue;
            }
            UUID playerId = p.m_128342_("PlayerId");
            ListTag keyList = p.m_128437_("Keys", 10);
            List<String> keys = new ArrayList<>();
            for (int k = 0; k < keyList.size(); k++) {
                String key = keyList.m_128728_(k).m_128461_("Key");
                // Duplicate or empty keys are skipped, so the list holds each key at most once, as
                // rememberResolvedCase also ensures.
                if (key != null && !key.isEmpty() && !keys.contains(key)) {
                    keys.add(key);
                }
            }
            // Removing from the front keeps the 96 keys stored last, which matches the
            // oldest-first eviction in rememberResolvedCase.
            while (keys.size() > MAX_RESOLVED_CASE_KEYS_PER_PLAYER) {
                keys.remove(0);
            }
            if (!keys.isEmpty()) {
                resolvedCaseKeysByPlayer.put(playerId, keys);
            }
        }

        ListTag list = tag.m_128437_("Cases", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag c = list.m_128728_(i);
            if (!c.m_128403_("PlayerId")) {
                continue;
            }
            UUID playerId = c.m_128342_("PlayerId");
            LoopCase loopCase = loadCase(c);
            // Cases that fail to parse, and closed cases, are dropped here. Only open cases come
            // back into memory.
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            List<LoopCase> cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
            // The cap keeps the cases read last. For example, eight stored cases for one player
            // keep the final six.
            while (cases.size() >= MAX_CASES_PER_PLAYER) {
                cases.remove(0);
            }
            cases.add(loopCase);
        }
        // Memory now counts as matching storage even when entries were dropped or trimmed above.
        // Those drops reach storage only after the next change sets dirty.
        dirty = false;
    }

    /**
     * Returns null when the Type or State string is not a constant of its enum, for example after
     * a rename, or when the dimension string does not parse. Both lead load to drop the case.
     */
    private LoopCase loadCase(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        CaseType type;
        CaseState state;
        try {
            type = CaseType.valueOf(tag.m_128461_("Type"));
            state = CaseState.valueOf(tag.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (dimensionId == null) {
            return null;
        }

        LoopCase out = new LoopCase();
        // A missing CaseId gets a new random id, which stays stable in memory from here on.
        out.caseId = tag.m_128403_("CaseId") ? tag.m_128342_("CaseId") : UUID.randomUUID();
        out.type = type;
        out.state = state;
        out.dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        out.center = BlockPos.m_122022_(tag.m_128454_("Center")).m_7949_();
        out.createdGameTime = tag.m_128454_("CreatedGameTime");
        out.lastObservedGameTime = tag.m_128454_("LastObservedGameTime");
        out.baseRenewedGameTime = tag.m_128454_("BaseRenewedGameTime");
        out.signalUntilGameTime = tag.m_128454_("SignalUntilGameTime");
        out.solvedSignalUntilGameTime = tag.m_128454_("SolvedSignalUntilGameTime");
        out.safeOutsideSinceGameTime = tag.m_128454_("SafeOutsideSinceGameTime");
        out.lastReturnDeathGameTime = tag.m_128454_("LastReturnDeathGameTime");
        out.alternateRouteSinceGameTime = tag.m_128454_("AlternateRouteSinceGameTime");
        out.alternateRouteOnlineTicks = tag.m_128454_("AlternateRouteOnlineTicks");
        // The progress tick is forced to -1, as at logout, so time between save and load adds
        // nothing to the alternate-route timer.
        out.alternateRouteLastProgressGameTime = -1L;
        out.lastLogoutGameTime = tag.m_128454_("LastLogoutGameTime");
        // The count is clamped so a negative stored value starts from zero.
        out.returnDeathCount = Math.max(0, tag.m_128451_("ReturnDeathCount"));
        out.reason = tag.m_128461_("Reason");
        return out;
    }

    /**
     * The refresh path ignores resolved keys and never moves the case center. The create path
     * checks the player's current bucket, evicts the oldest case when six are held, and centers
     * the new case on the player. Both paths reset the signal and urgent windows to now plus 1800.
     */
    private boolean openOrRefresh(ServerPlayer player, CaseType type, CaseState state, String reason) {
        if (player == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        long now = player.m_20194_().m_129783_().m_46467_();
        UUID playerId = player.m_20148_();
        List<LoopCase> cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        LoopCase existing = findOpen(cases, type);
        if (existing != null) {
            // States only move toward higher ordinals here. For example, an ACTIVE case refreshed
            // with OPEN stays ACTIVE, an OPEN case refreshed with PARTIALLY_RESOLVED is raised,
            // and a FAILED_UNSAFE case stays FAILED_UNSAFE for any of the three states passed in
            // this file.
            if (state.ordinal() > existing.state.ordinal()) {
                existing.state = state;
                dirty = true;
            }
            existing.lastObservedGameTime = now;
            existing.signalUntilGameTime = now + CASE_SIGNAL_TICKS;
            existing.reason = reason == null || reason.isEmpty() ? existing.reason : reason;
            urgentSignalUntilByPlayer.put(playerId, now + CASE_SIGNAL_TICKS);
            dirty = true;
            return true;
        }

        // The key comes from the player's current position, so standing in a resolved bucket
        // suppresses a new case of that type even far from where the earlier case was centered.
        if (isResolvedCase(playerId, type, level.m_46472_(), player.m_20183_())) {
            return false;
        }

        // Eviction takes index 0 whatever its state, so an old open case can be dropped to make
        // room.
        while (cases.size() >= MAX_CASES_PER_PLAYER) {
            cases.remove(0);
        }

        LoopCase loopCase = new LoopCase();
        loopCase.caseId = UUID.randomUUID();
        loopCase.type = type;
        loopCase.state = state;
        loopCase.dimension = level.m_46472_();
        loopCase.center = player.m_20183_().m_7949_();
        loopCase.createdGameTime = now;
        loopCase.lastObservedGameTime = now;
        loopCase.signalUntilGameTime = now + CASE_SIGNAL_TICKS;
        // With no reason given, the lowercase type name is used, for example boss_case.
        loopCase.reason = reason == null || reason.isEmpty() ? type.name().toLowerCase() : reason;
        cases.add(loopCase);
        urgentSignalUntilByPlayer.put(playerId, now + CASE_SIGNAL_TICKS);
        dirty = true;
        return true;
    }

    /**
     * When no case of the type is open, one is opened as PARTIALLY_RESOLVED at the player's
     * position. The state is then set without the ordinal rule, so an ACTIVE or FAILED_UNSAFE case
     * also becomes PARTIALLY_RESOLVED and its safe-outside timer restarts.
     */
    private boolean markSolvedSignal(ServerPlayer player, CaseType type, String reason) {
        if (player == null || player.m_20194_() == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        UUID playerId = player.m_20148_();
        if (isResolvedCase(playerId, type, level.m_46472_(), player.m_20183_())) {
            return false;
        }

        long now = player.m_20194_().m_129783_().m_46467_();
        List<LoopCase> cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        LoopCase loopCase = findOpen(cases, type);
        if (loopCase == null) {
            boolean opened = openOrRefresh(player, type, CaseState.PARTIALLY_RESOLVED, reason);
            // Opening can still fail, for example when the player is not in a ServerLevel. Nothing
            // is then changed.
            if (!opened) {
                return false;
            }
            // The list is fetched again and searched, because openOrRefresh may have evicted and
            // appended entries.
            cases = casesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
            loopCase = findOpen(cases, type);
        }
        if (loopCase == null) {
            return false;
        }

        loopCase.state = CaseState.PARTIALLY_RESOLVED;
        // The 3600-tick window is the span in which observe may confirm the kill, and the urgent
        // window is stretched to match.
        loopCase.solvedSignalUntilGameTime = now + SOLVED_SIGNAL_TICKS;
        loopCase.safeOutsideSinceGameTime = -1L;
        loopCase.reason = reason == null || reason.isEmpty() ? loopCase.reason : reason;
        urgentSignalUntilByPlayer.put(playerId, now + SOLVED_SIGNAL_TICKS);
        dirty = true;
        return true;
    }

    /**
     * Returns the first non-closed case of the type in list order, or null when there is none.
     */
    private LoopCase findOpen(List<LoopCase> cases, CaseType type) {
        if (cases == null) {
            return null;
        }
        for (LoopCase loopCase : cases) {
            if (loopCase != null && loopCase.type == type && !loopCase.isClosed()) {
                return loopCase;
            }
        }
        return null;
    }

    /**
     * Scores each fresh unresolved case by type weight plus a state bonus: ACTIVE +2,
     * FAILED_UNSAFE +3, PARTIALLY_RESOLVED -2. For example, an ACTIVE dungeon case scores 7 and
     * beats an OPEN boss case at 6. A partially resolved boss case scores 4.
     */
    private LoopCase strongestUnresolved(List<LoopCase> cases, long gameTime) {
        LoopCase strongest = null;
        int strongestWeight = Integer.MIN_VALUE;
        for (LoopCase loopCase : cases) {
            if (loopCase == null || loopCase.isClosed()) {
                continue;
            }
            // A case not observed for more than 108000 ticks is ignored here without being closed.
            if (gameTime - loopCase.lastObservedGameTime > CASE_STALE_TICKS) {
                continue;
            }
            if (loopCase.state == CaseState.RESOLVED) {
                continue;
            }
            int weight = loopCase.type.weight;
            if (loopCase.state == CaseState.ACTIVE) {
                weight += 2;
            }
            if (loopCase.state == CaseState.FAILED_UNSAFE) {
                weight += 3;
            }
            if (loopCase.state == CaseState.PARTIALLY_RESOLVED) {
                weight -= 2;
            }
            // Strict comparison means a tie goes to the earlier case in the list. A
            // PARTIALLY_RESOLVED boss case and an OPEN cave case both score 4, so the older one
            // wins.
            if (weight > strongestWeight) {
                strongestWeight = weight;
                strongest = loopCase;
            }
        }
        return strongest;
    }

    /**
     * Removes null entries and closed cases whose lastObservedGameTime is more than 360 ticks old.
     * Any case created more than 108000 ticks ago is marked ABANDONED, whatever its state.
     */
    private void prune(ServerPlayer player, List<LoopCase> cases, Observation observation) {
        if (player == null || cases == null || observation == null) {
            return;
        }
        Iterator<LoopCase> iterator = cases.iterator();
        while (iterator.hasNext()) {
            LoopCase loopCase = iterator.next();
            if (loopCase == null) {
                iterator.remove();
                continue;
            }
            // RESOLVED / ABANDONED / CORRUPTED 只短暂保留。
            if (loopCase.isClosed() && observation.gameTime - loopCase.lastObservedGameTime > SAFE_OUTSIDE_CONFIRM_TICKS) {
                iterator.remove();
                continue;
            }
            // 创建过久的案件标为 ABANDONED。
            if (observation.gameTime - loopCase.createdGameTime > CASE_STALE_TICKS) {
                // For example, a case created at 0 is abandoned on the first prune after 108000.
                // observe stops refreshing a closed case's lastObservedGameTime, so a later prune
                // removes it once 360 more ticks have passed.
                if (loopCase.state != CaseState.ABANDONED) {
                    dirty = true;
                }
                loopCase.state = CaseState.ABANDONED;
            }
        }
    }

    private void pruneClosed(UUID playerId, List<LoopCase> cases) {
        if (playerId == null || cases == null) {
            return;
        }
        // 先记住已解决案件的位置，再移除所有已关闭案件。
        for (LoopCase loopCase : cases) {
            if (loopCase != null && loopCase.state == CaseState.RESOLVED) {
                rememberResolvedCase(playerId, loopCase);
            }
        }
        // removeIf also drops ABANDONED and CORRUPTED cases, and no keys are recorded for them.
        if (cases.removeIf(candidate -> candidate == null || candidate.isClosed())) {
            dirty = true;
        }
        if (cases.isEmpty()) {
            // Removing the empty list keeps players with no cases out of the map and out of save.
            casesByPlayer.remove(playerId);
            dirty = true;
        }
    }

    /**
     * Runs the timer that counts safe time away from the problem. For example, a case created at
     * 1000 with its first candidate observation at 2000 starts its timer with 0 ticks.
     * Observations every 20 ticks then reach 12000 ticks at 14000. A non-candidate observation
     * resets everything.
     */
    private void updateAlternateRouteProgress(ServerPlayer player, LoopCase loopCase, Observation observation) {
        if (player == null || loopCase == null || observation == null || loopCase.isClosed()) {
            return;
        }
        if (!isAlternateRouteCandidate(player, loopCase, observation)) {
            if (loopCase.alternateRouteSinceGameTime != -1L
                    || loopCase.alternateRouteOnlineTicks != 0L
                    || loopCase.alternateRouteLastProgressGameTime != -1L) {
                dirty = true;
            }
            loopCase.alternateRouteSinceGameTime = -1L;
            loopCase.alternateRouteOnlineTicks = 0L;
            loopCase.alternateRouteLastProgressGameTime = -1L;
            return;
        }

        // The floor is the later of creation and the last return death. A timer started before
        // that point, or never started, begins again at this observation.
        long resetFloor = Math.max(loopCase.createdGameTime, loopCase.lastReturnDeathGameTime);
        if (loopCase.alternateRouteSinceGameTime < resetFloor) {
            loopCase.alternateRouteSinceGameTime = observation.gameTime;
            loopCase.alternateRouteOnlineTicks = 0L;
            loopCase.alternateRouteLastProgressGameTime = observation.gameTime;
            dirty = true;
            return;
        }

        // A cleared progress tick, as left by logout or load, only re-anchors the timer. The gap
        // is not counted.
        if (loopCase.alternateRouteLastProgressGameTime < 0L) {
            loopCase.alternateRouteLastProgressGameTime = observation.gameTime;
            dirty = true;
            return;
        }

        long delta = observation.gameTime - loopCase.alternateRouteLastProgressGameTime;
        // A repeated or earlier gameTime adds nothing.
        if (delta <= 0L) {
            return;
        }
        // Each step adds at most 300 ticks. For example, observations 600 ticks apart add 300, so
        // long gaps between observations count for less than their real length.
        loopCase.alternateRouteOnlineTicks += Math.min(delta, MAX_ALTERNATE_ROUTE_PROGRESS_STEP_TICKS);
        loopCase.alternateRouteLastProgressGameTime = observation.gameTime;
        dirty = true;
    }

    /**
     * Gives the same answer as the final comparison in isAlternateRouteSatisfied, without starting
     * or resetting the timer.
     */
    private boolean isAlternateRouteReady(ServerPlayer player, LoopCase loopCase, Observation observation) {
        if (player == null || loopCase == null || observation == null || loopCase.isClosed()) {
            return false;
        }
        if (!isAlternateRouteCandidate(player, loopCase, observation)) {
            return false;
        }
        long resetFloor = Math.max(loopCase.createdGameTime, loopCase.lastReturnDeathGameTime);
        if (loopCase.alternateRouteSinceGameTime < resetFloor) {
            return false;
        }
        return loopCase.alternateRouteOnlineTicks >= alternateRouteRequiredTicks(loopCase, observation);
    }

    /**
     * Checks candidacy and the reset floor, but does not add ticks; ticks are added only by
     * updateAlternateRouteProgress in observe. A fresh start here returns false even if the
     * requirement were zero.
     */
    private boolean isAlternateRouteSatisfied(ServerPlayer player, LoopCase loopCase, Observation observation) {
        if (player == null || loopCase == null || observation == null || loopCase.isClosed()) {
            return false;
        }
        if (!isAlternateRouteCandidate(player, loopCase, observation)) {
            if (loopCase.alternateRouteSinceGameTime != -1L
                    || loopCase.alternateRouteOnlineTicks != 0L
                    || loopCase.alternateRouteLastProgressGameTime != -1L) {
                dirty = true;
            }
            loopCase.alternateRouteSinceGameTime = -1L;
            loopCase.alternateRouteOnlineTicks = 0L;
            loopCase.alternateRouteLastProgressGameTime = -1L;
            return false;
        }
        long resetFloor = Math.max(loopCase.createdGameTime, loopCase.lastReturnDeathGameTime);
        if (loopCase.alternateRouteSinceGameTime < resetFloor) {
            loopCase.alternateRouteSinceGameTime = observation.gameTime;
            loopCase.alternateRouteOnlineTicks = 0L;
            loopCase.alternateRouteLastProgressGameTime = observation.gameTime;
            dirty = true;
            return false;
        }

        long required = alternateRouteRequiredTicks(loopCase, observation);
        return loopCase.alternateRouteOnlineTicks >= required;
    }

    /**
     * FAILED_UNSAFE is checked first, so home support on such a case still requires 16800 ticks.
     * The requirement is read from the current snapshot: 9000 earned ticks pass on a
     * home-supported snapshot needing 7200 but fail on a plain one needing 12000.
     */
    private long alternateRouteRequiredTicks(LoopCase loopCase, Observation observation) {
        if (loopCase != null && loopCase.state == CaseState.FAILED_UNSAFE) {
            return ALTERNATE_ROUTE_FAILED_UNSAFE_SURVIVE_TICKS;
        }
        if (observation == null) {
            return ALTERNATE_ROUTE_SURVIVE_TICKS;
        }
        // Any one of these flags gives the shorter 7200-tick requirement.
        boolean stableHomeSupport = observation.homeTeleportArrivalSafe
                || observation.homeReturnAfterSurvivalSafe
                || observation.homeReturnSafe
                || observation.preparedDepartureSafe
                || observation.temporaryCampSafe
                || observation.baseDefendedSafe
                || observation.eventSurvivedSafe
                || observation.dungeonClearedSafe
                || observation.structureClearedSafe
                || observation.valuableLootSecuredSafe
                || observation.homeSafe;
        return stableHomeSupport ? ALTERNATE_ROUTE_HOME_SURVIVE_TICKS : ALTERNATE_ROUTE_SURVIVE_TICKS;
    }

    private boolean isAlternateRouteCandidate(ServerPlayer player, LoopCase loopCase, Observation observation) {
        if (player == null || loopCase == null || observation == null) {
            return false;
        }
        // Any danger, landing risk or an unsafe moment disqualifies the snapshot, and the caller
        // then resets the timer.
        if (!observation.safeEnough || observation.activeDanger || observation.trappedDanger
                || observation.suddenDeathRisk || observation.teleportLandingRisk) {
            return false;
        }
        // Standing at an entry point of this same problem is never treated as being away from it.
        if (observation.isProblemBaseCheckpoint(loopCase.type)) {
            return false;
        }
        // A FAILED_UNSAFE case accepts only the stricter recovery checkpoint; distance alone is
        // not enough for it.
        if (loopCase.state == CaseState.FAILED_UNSAFE) {
            return isFailedUnsafeRecoveryCheckpoint(loopCase, observation);
        }
        // Any single term qualifies, including the final plain distance test. A player 96 or more
        // blocks away horizontally, or in another dimension, is a candidate even with no home or
        // escape flag set.
        return observation.homeTeleportArrivalSafe
                || observation.homeReturnAfterSurvivalSafe
                || observation.homeReturnSafe
                || observation.preparedDepartureSafe
                || observation.homeSafe
                || (observation.beforeCommitmentSafe && isAwayFromCase(player, loopCase))
                || (observation.temporaryCampSafe && isAwayFromCase(player, loopCase))
                || (observation.baseDefendedSafe && observation.safeEnough)
                || (observation.eventSurvivedSafe && observation.safeEnough)
                || (observation.dungeonClearedSafe && observation.safeEnough)
                || (observation.structureClearedSafe && observation.safeEnough)
                || (observation.valuableLootSecuredSafe && observation.safeEnough)
                || (observation.lootSecuredSafe && observation.safeOutsideProblem)
                || (observation.dimensionArrivalSecuredSafe && observation.safeEnough)
                || (observation.desperateEscapeSafe && observation.safeOutsideProblem)
                || observation.safeOutsideDangerSafe
                || (observation.escapeSafe && observation.safeOutsideProblem)
                || (observation.alwaysSafe && observation.score >= 78)
                || isAwayFromCase(player, loopCase);
    }

    /**
     * Applies the safety gate first, then accepts one of five groups in turn: an explicit recovery
     * flag, homeSafe with score at least 78, an escape outside the problem, escapeSafe outside the
     * problem with score at least 76, secured loot outside the problem with score at least 80, or
     * alwaysSafe with score at least 84.
     */
    private boolean isFailedUnsafeRecoveryCheckpoint(LoopCase loopCase, Observation observation) {
        if (loopCase == null || observation == null) {
            return false;
        }
        if (!observation.safeEnough || observation.activeDanger || observation.trappedDanger
                || observation.suddenDeathRisk || observation.teleportLandingRisk) {
            return false;
        }
        // 明确的补救路线可以恢复断链：稳固回基地、规划/撤离、事件生存、战场守住、战利品保存。
        if (observation.bossExitSafe
                || observation.baseDefendedSafe
                || observation.eventSurvivedSafe
                || observation.dungeonClearedSafe
                || observation.structureClearedSafe
                || observation.valuableLootSecuredSafe
                || observation.homeTeleportArrivalSafe
                || observation.homeReturnAfterSurvivalSafe
                || observation.homeReturnSafe
                || observation.preparedDepartureSafe
                || (observation.homeSafe && observation.score >= 78)) {
            return true;
        }
        // safeOutsideDangerSafe needs no score. desperateEscapeSafe needs safeOutsideProblem as
        // well.
        if (observation.safeOutsideDangerSafe || (observation.desperateEscapeSafe && observation.safeOutsideProblem)) {
            return true;
        }
        if (observation.escapeSafe && observation.safeOutsideProblem && observation.score >= 76) {
            return true;
        }
        if (observation.lootSecuredSafe && observation.safeOutsideProblem && observation.score >= 80) {
            return true;
        }
        return observation.alwaysSafe && observation.score >= 84;
    }

    /**
     * Lets a scored safe pocket inside the problem area through without closing the case. BOSS,
     * RAID, TELEPORT and HOME_RETURN cases are excluded, and so is any FAILED_UNSAFE case.
     */
    private boolean isSafePocketInsideProblemCheckpoint(LoopCase loopCase, Observation observation) {
        if (loopCase == null || observation == null) {
            return false;
        }
        if (loopCase.state == CaseState.FAILED_UNSAFE) {
            // 死亡断链后不能用问题区内的安全包点放行。
            return false;
        }
        if (!observation.safePocketInsideProblemSafe || !observation.safeEnough
                || observation.activeDanger || observation.trappedDanger
                || observation.suddenDeathRisk || observation.teleportLandingRisk) {
            return false;
        }
        // 分数不足 70 时不放行。
        if (observation.score < 70) {
            // For example, score 69 fails here, while score 70 passes when the type check below
            // matches.
            return false;
        }
        return loopCase.type == CaseType.DANGER_AREA_CASE
                || loopCase.type == CaseType.AMBUSH_CASE
                || loopCase.type == CaseType.CAVE_CASE
                || loopCase.type == CaseType.DUNGEON_CASE
                || loopCase.type == CaseType.SPAWNER_CASE
                || loopCase.type == CaseType.STRUCTURE_CASE
                || loopCase.type == CaseType.DIMENSION_CASE;
    }

    /**
     * Works like the safe-pocket check but is keyed on securedPathSafe and needs a score of at
     * least 72. It accepts the same seven types.
     */
    private boolean isSecuredPathProgressCheckpoint(LoopCase loopCase, Observation observation) {
        if (loopCase == null || observation == null) {
            return false;
        }
        if (loopCase.state == CaseState.FAILED_UNSAFE) {
            // 死亡断链后不能靠已掌握的路线放行；需要明确恢复证明或更久的补救路线。
            return false;
        }
        if (!observation.securedPathSafe || !observation.safeEnough
                || observation.activeDanger || observation.trappedDanger
                || observation.suddenDeathRisk || observation.teleportLandingRisk) {
            return false;
        }
        // 路线已经掌握时允许建点，但分数不足 72 时不放行。
        if (observation.score < 72) {
            return false;
        }
        return loopCase.type == CaseType.DANGER_AREA_CASE
                || loopCase.type == CaseType.AMBUSH_CASE
                || loopCase.type == CaseType.CAVE_CASE
                || loopCase.type == CaseType.DUNGEON_CASE
                || loopCase.type == CaseType.SPAWNER_CASE
                || loopCase.type == CaseType.STRUCTURE_CASE
                || loopCase.type == CaseType.DIMENSION_CASE;
    }

    /**
     * Needs temporaryHomeInsideProblemSafe and a score of at least 78, and accepts the same seven
     * types as the two checks above.
     */
    private boolean isTemporaryHomeStagingCheckpoint(LoopCase loopCase, Observation observation) {
        if (loopCase == null || observation == null) {
            return false;
        }
        // This method does not look at the case state. In evaluateGate a FAILED_UNSAFE case
        // returns before reaching it.
        if (!observation.temporaryHomeInsideProblemSafe || !observation.safeEnough
                || observation.activeDanger || observation.trappedDanger
                || observation.suddenDeathRisk || observation.teleportLandingRisk) {
            return false;
        }
        // 问题区内的临时家需要分数至少 78 才放行。
        if (observation.score < 78) {
            return false;
        }
        return loopCase.type == CaseType.DANGER_AREA_CASE
                || loopCase.type == CaseType.AMBUSH_CASE
                || loopCase.type == CaseType.CAVE_CASE
                || loopCase.type == CaseType.DIMENSION_CASE
                || loopCase.type == CaseType.DUNGEON_CASE
                || loopCase.type == CaseType.SPAWNER_CASE
                || loopCase.type == CaseType.STRUCTURE_CASE;
    }

    /**
     * Being in another dimension counts as away. Otherwise the test uses horizontal distance from
     * the center block's middle and ignores height.
     */
    private boolean isAwayFromCase(ServerPlayer player, LoopCase loopCase) {
        if (player == null || loopCase == null || loopCase.dimension == null || loopCase.center == null) {
            return false;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (!loopCase.dimension.equals(level.m_46472_())) {
            return true;
        }
        // For example, with center (0, 64, 0), a player at x 96, z 0 gives 95.5 squared, which is
        // 9120.25, below 9216 and so not away. A player at x 70, z 70 gives 9660.5 and is away.
        double dx = player.m_20185_() - (loopCase.center.m_123341_() + 0.5D);
        double dz = player.m_20189_() - (loopCase.center.m_123343_() + 0.5D);
        return dx * dx + dz * dz >= ALTERNATE_ROUTE_DISTANCE_SQR;
    }

    /**
     * Each type lists the snapshot signals that close it. The switch expression has no default, so
     * adding a CaseType constant will not compile until a branch is added here.
     */
    private boolean shouldResolveCase(CaseType type, Observation observation) {
        if (type == null || observation == null) {
            return false;
        }
        return switch (type) {
            case RAID_CASE -> (observation.baseDefendedSafe && observation.safeEnough)
                    || (observation.eventSurvivedSafe && observation.safeEnough)
                    || (observation.homeReturnAfterSurvivalSafe && observation.safeEnough)
                    || (observation.homeSafe && observation.safeEnough);
            // A boss exit resolves on its own; a boss resolved signal also needs safeEnough.
            case BOSS_CASE -> observation.bossExitSafe || (observation.bossResolvedSafe && observation.safeEnough);
            case DIMENSION_CASE -> (observation.homeTeleportArrivalSafe && observation.safeEnough)
                    || (observation.dimensionArrivalSecuredSafe && observation.safeEnough)
                    || (observation.safeTeleportArrivalSafe && observation.safeOutsideProblem)
                    || observation.safeOutsideDangerSafe;
            case DUNGEON_CASE, SPAWNER_CASE -> (observation.dungeonClearedSafe && observation.safeEnough)
                    || observation.safeOutsideDangerSafe
                    || (observation.homeReturnAfterSurvivalSafe && observation.safeEnough)
                    || (observation.homeSafe && observation.safeEnough);
            case STRUCTURE_CASE -> (observation.structureClearedSafe && observation.safeEnough)
                    || (observation.dungeonClearedSafe && observation.safeEnough)
                    || observation.safeOutsideDangerSafe
                    || (observation.homeReturnAfterSurvivalSafe && observation.safeEnough)
                    || (observation.homeSafe && observation.safeEnough);
            case AMBUSH_CASE, DANGER_AREA_CASE, CAVE_CASE -> (observation.desperateEscapeSafe && observation.safeOutsideProblem)
                    || observation.safeOutsideDangerSafe
                    || (observation.homeReturnAfterSurvivalSafe && observation.safeEnough)
                    || (observation.homeSafe && observation.safeEnough);
            case HOME_RETURN_CASE -> (observation.homeReturnAfterSurvivalSafe && observation.safeEnough)
                    || (observation.homeReturnSafe && observation.safeEnough)
                    || (observation.preparedDepartureSafe && observation.safeEnough)
                    || (observation.homeSafe && observation.safeEnough);
            case TELEPORT_CASE -> (observation.homeTeleportArrivalSafe && observation.safeEnough)
                    || (observation.safeTeleportArrivalSafe && observation.safeEnough)
                    || (observation.homeReturnSafe && observation.safeEnough)
                    || (observation.homeReturnAfterSurvivalSafe && observation.safeEnough);
        };
    }

    /**
     * Compares the key of the given type at the given position with the player's stored keys.
     * Nulls answer false, meaning not resolved.
     */
    private boolean isResolvedCase(UUID playerId, CaseType type, ResourceKey<Level> dimension, BlockPos pos) {
        if (playerId == null || type == null || dimension == null || pos == null) {
            return false;
        }
        List<String> keys = resolvedCaseKeysByPlayer.get(playerId);
        if (keys == null || keys.isEmpty()) {
            return false;
        }
        return keys.contains(caseKey(type, dimension, pos));
    }

    /**
     * Appends the case's key once. When 96 keys are held, the oldest is dropped first, so the list
     * never grows past 96.
     */
    private void rememberResolvedCase(UUID playerId, LoopCase loopCase) {
        if (playerId == null || loopCase == null || loopCase.type == null || loopCase.dimension == null || loopCase.center == null) {
            return;
        }
        List<String> keys = resolvedCaseKeysByPlayer.computeIfAbsent(playerId, ignored -> new ArrayList<>());
        String key = caseKey(loopCase.type, loopCase.dimension, loopCase.center);
        if (keys.contains(key)) {
            return;
        }
        while (keys.size() >= MAX_RESOLVED_CASE_KEYS_PER_PLAYER) {
            keys.remove(0);
            dirty = true;
        }
        keys.add(key);
        dirty = true;
    }

    /**
     * Joins reasons with a pipe and skips an extra reason already present. For example, appending
     * repeated_return_death to boss_entry_signal gives boss_entry_signal|repeated_return_death.
     */
    private String appendReason(String currentReason, String extraReason) {
        if (extraReason == null || extraReason.isEmpty()) {
            return currentReason == null ? "" : currentReason;
        }
        if (currentReason == null || currentReason.isEmpty()) {
            return extraReason;
        }
        // The presence test is a substring check. Extra text found anywhere inside the current
        // reason is treated as already present.
        if (currentReason.contains(extraReason)) {
            return currentReason;
        }
        return currentReason + "|" + extraReason;
    }

    /**
     * Groups positions into 96-block cubes using floorDiv, so negative coordinates round down. For
     * example, x 95 falls in bucket 0, x 96 in bucket 1 and x -1 in bucket -1, so positions one
     * block apart across a boundary give different keys.
     */
    private String caseKey(CaseType type, ResourceKey<Level> dimension, BlockPos pos) {
        int bx = Math.floorDiv(pos.m_123341_(), RESOLVED_CASE_BUCKET_SIZE);
        int by = Math.floorDiv(pos.m_123342_(), RESOLVED_CASE_BUCKET_SIZE);
        int bz = Math.floorDiv(pos.m_123343_(), RESOLVED_CASE_BUCKET_SIZE);
        String dimensionId = dimension == null ? "unknown" : dimension.m_135782_().toString();
        return type.name() + "|" + dimensionId + "|" + bx + "|" + by + "|" + bz;
    }

    /**
     * The weight feeds strongestUnresolved. Names are written by save and read back with valueOf,
     * so renaming a constant makes stored cases of that type fail to load.
     */
    public enum CaseType {
        BOSS_CASE(6),
        RAID_CASE(5),
        DIMENSION_CASE(5),
        DUNGEON_CASE(5),
        SPAWNER_CASE(5),
        STRUCTURE_CASE(4),
        CAVE_CASE(4),
        TELEPORT_CASE(4),
        DANGER_AREA_CASE(4),
        AMBUSH_CASE(4),
        HOME_RETURN_CASE(3);

        private final int weight;

        CaseType(int weight) {
            this.weight = weight;
        }
    }

    /**
     * Declaration order matters: openOrRefresh only raises a state to a higher ordinal. RESOLVED,
     * ABANDONED and CORRUPTED count as closed. Names are stored, as with CaseType.
     */
    private enum CaseState {
        OPEN,
        ACTIVE,
        PARTIALLY_RESOLVED,
        RESOLVED,
        FAILED_UNSAFE,
        ABANDONED,
        CORRUPTED
    }

    /**
     * Holds one tracked problem at one location. Time fields use -1 to mean not set. The
     * alternate-route fields hold the timer's start, its earned ticks and its last step.
     */
    private static final class LoopCase {
        private UUID caseId;
        private CaseType type;
        private CaseState state;
        private ResourceKey<Level> dimension;
        private BlockPos center;
        private long createdGameTime;
        private long lastObservedGameTime;
        private long baseRenewedGameTime = -1L;
        private long signalUntilGameTime = -1L;
        private long solvedSignalUntilGameTime = -1L;
        private long safeOutsideSinceGameTime = -1L;
        private long lastReturnDeathGameTime = -1L;
        private long alternateRouteSinceGameTime = -1L;
        private long alternateRouteOnlineTicks = 0L;
        private long alternateRouteLastProgressGameTime = -1L;
        private long lastLogoutGameTime = -1L;
        private int returnDeathCount = 0;
        private String reason = "";

        /**
         * A closed case is skipped by findOpen, observe and strongestUnresolved, and removed by
         * pruneClosed and, after 360 ticks, by prune.
         */
        private boolean isClosed() {
            return state == CaseState.RESOLVED || state == CaseState.ABANDONED || state == CaseState.CORRUPTED;
        }
    }

    /**
     * Holds the result of evaluateGate: an allowed flag and a reason. The reason is empty for
     * allow and a case-specific string for block.
     */
    public static final class GateDecision {
        /**
         * Every allow returns this one shared instance.
         */
        private static final GateDecision ALLOW = new GateDecision(true, "");
        private final boolean allowed;
        private final String reason;

        private GateDecision(boolean allowed, String reason) {
            this.allowed = allowed;
            this.reason = reason == null ? "" : reason;
        }

        public static GateDecision allow() {
            return ALLOW;
        }

        public static GateDecision block(String reason) {
            return new GateDecision(false, reason);
        }

        public boolean allowed() {
            return allowed;
        }

        public String reason() {
            return reason;
        }
    }

    /**
     * Holds an immutable snapshot of flags and numbers about the player's situation at one game
     * time, built only through Builder. Score thresholds in the checks above range from 70 to 84.
     */
    public static final class Observation {
        private final long gameTime;
        private final long checkpointAgeTicks;
        private final boolean force;
        private final int score;
        private final String reason;
        private final boolean safeEnough;
        private final boolean activeDanger;
        private final boolean trappedDanger;
        private final boolean suddenDeathRisk;
        private final boolean teleportLandingRisk;
        private final boolean teleportTransition;
        private final boolean homeTeleportArrivalSafe;
        private final boolean dimensionArrivalSecuredSafe;
        private final boolean safeTeleportArrivalSafe;
        private final boolean dimensionEntry;
        private final boolean preDimensionEntrySafe;
        private final boolean dangerEntry;
        private final boolean spawnerEntrySafe;
        private final boolean dungeonEntrySafe;
        private final boolean structureUnlockEntrySafe;
        private final boolean structureThresholdEntrySafe;
        private final boolean structureEntrySafe;
        private final boolean caveEntrySafe;
        private final boolean adaptiveNaturalAreaSafe;
        private final boolean adaptiveStructureAreaSafe;
        private final boolean safeButDangerNear;
        private final boolean dangerousStandoffSafe;
        private final boolean woundedDangerSafe;
        private final boolean safePocketInsideProblemSafe;
        private final boolean homeSafe;
        private final boolean homeReturnSafe;
        private final boolean homeReturnAfterSurvivalSafe;
        private final boolean preparedDepartureSafe;
        private final boolean beforeCommitmentSafe;
        private final boolean securedPathSafe;
        private final boolean temporaryCampSafe;
        private final boolean temporaryHomeInsideProblemSafe;
        private final boolean eventSurvivedSafe;
        private final boolean baseDefendedSafe;
        private final boolean dungeonClearedSafe;
        private final boolean structureClearedSafe;
        private final boolean valuableLootSecuredSafe;
        private final boolean lootSecuredSafe;
        private final boolean safeOutsideDangerSafe;
        private final boolean desperateEscapeSafe;
        private final boolean escapeSafe;
        private final boolean bossHuntProgressSafe;
        private final boolean bossBoundaryEntrySafe;
        private final boolean bossEntrySafe;
        private final boolean bossResolvedSafe;
        private final boolean bossExitSafe;
        private final boolean alwaysSafe;
        private final boolean safeOutsideProblem;

        private Observation(Builder builder) {
            this.gameTime = builder.gameTime;
            // A negative checkpoint age is clamped to zero, and a null reason becomes empty.
            this.checkpointAgeTicks = Math.max(0L, builder.checkpointAgeTicks);
            this.force = builder.force;
            this.score = builder.score;
            this.reason = builder.reason == null ? "" : builder.reason;
            this.safeEnough = builder.safeEnough;
            this.activeDanger = builder.activeDanger;
            this.trappedDanger = builder.trappedDanger;
            this.suddenDeathRisk = builder.suddenDeathRisk;
            this.teleportLandingRisk = builder.teleportLandingRisk;
            this.teleportTransition = builder.teleportTransition;
            this.homeTeleportArrivalSafe = builder.homeTeleportArrivalSafe;
            this.dimensionArrivalSecuredSafe = builder.dimensionArrivalSecuredSafe;
            this.safeTeleportArrivalSafe = builder.safeTeleportArrivalSafe;
            this.dimensionEntry = builder.dimensionEntry;
            this.preDimensionEntrySafe = builder.preDimensionEntrySafe;
            this.dangerEntry = builder.dangerEntry;
            this.spawnerEntrySafe = builder.spawnerEntrySafe;
            this.dungeonEntrySafe = builder.dungeonEntrySafe;
            this.structureUnlockEntrySafe = builder.structureUnlockEntrySafe;
            this.structureThresholdEntrySafe = builder.structureThresholdEntrySafe;
            this.structureEntrySafe = builder.structureEntrySafe;
            this.caveEntrySafe = builder.caveEntrySafe;
            this.adaptiveNaturalAreaSafe = builder.adaptiveNaturalAreaSafe;
            this.adaptiveStructureAreaSafe = builder.adaptiveStructureAreaSafe;
            this.safeButDangerNear = builder.safeButDangerNear;
            this.dangerousStandoffSafe = builder.dangerousStandoffSafe;
            this.woundedDangerSafe = builder.woundedDangerSafe;
            this.safePocketInsideProblemSafe = builder.safePocketInsideProblemSafe;
            this.homeSafe = builder.homeSafe;
            this.homeReturnSafe = builder.homeReturnSafe;
            this.homeReturnAfterSurvivalSafe = builder.homeReturnAfterSurvivalSafe;
            this.preparedDepartureSafe = builder.preparedDepartureSafe;
            this.beforeCommitmentSafe = builder.beforeCommitmentSafe;
            this.securedPathSafe = builder.securedPathSafe;
            this.temporaryCampSafe = builder.temporaryCampSafe;
            this.temporaryHomeInsideProblemSafe = builder.temporaryHomeInsideProblemSafe;
            this.eventSurvivedSafe = builder.eventSurvivedSafe;
            this.baseDefendedSafe = builder.baseDefendedSafe;
            this.dungeonClearedSafe = builder.dungeonClearedSafe;
            this.structureClearedSafe = builder.structureClearedSafe;
            this.valuableLootSecuredSafe = builder.valuableLootSecuredSafe;
            this.lootSecuredSafe = builder.lootSecuredSafe;
            this.safeOutsideDangerSafe = builder.safeOutsideDangerSafe;
            this.desperateEscapeSafe = builder.desperateEscapeSafe;
            this.escapeSafe = builder.escapeSafe;
            this.bossHuntProgressSafe = builder.bossHuntProgressSafe;
            this.bossBoundaryEntrySafe = builder.bossBoundaryEntrySafe;
            this.bossEntrySafe = builder.bossEntrySafe;
            this.bossResolvedSafe = builder.bossResolvedSafe;
            this.bossExitSafe = builder.bossExitSafe;
            this.alwaysSafe = builder.alwaysSafe;
            this.safeOutsideProblem = builder.safeOutsideProblem;
        }

        /**
         * Reports whether the snapshot is an entry point for any problem. onCheckpointRenewed uses
         * it to tell apart checkpoints made inside a problem.
         */
        private boolean isProblemBaseCheckpoint() {
            return bossHuntProgressSafe || bossBoundaryEntrySafe || bossEntrySafe || preDimensionEntrySafe || dimensionEntry
                    || spawnerEntrySafe || dungeonEntrySafe || structureUnlockEntrySafe || structureThresholdEntrySafe
                    || structureEntrySafe || caveEntrySafe || adaptiveNaturalAreaSafe || adaptiveStructureAreaSafe
                    || woundedDangerSafe || dangerousStandoffSafe || dangerEntry || (teleportTransition && safeEnough);
        }

        /**
         * The typed form differs from the untyped one. For RAID_CASE it uses baseDefendedSafe and
         * eventSurvivedSafe, for AMBUSH and DANGER_AREA it adds safeButDangerNear, and for
         * HOME_RETURN_CASE it uses home flags; none of these appear in the untyped form.
         */
        private boolean isProblemBaseCheckpoint(CaseType type) {
            if (type == null) {
                return isProblemBaseCheckpoint();
            }
            return switch (type) {
                case BOSS_CASE -> bossHuntProgressSafe || bossBoundaryEntrySafe || bossEntrySafe;
                case DIMENSION_CASE -> preDimensionEntrySafe || dimensionEntry;
                case TELEPORT_CASE -> teleportTransition && safeEnough;
                case RAID_CASE -> baseDefendedSafe || eventSurvivedSafe;
                case DUNGEON_CASE -> dungeonEntrySafe;
                case SPAWNER_CASE -> spawnerEntrySafe;
                case STRUCTURE_CASE -> structureUnlockEntrySafe || structureThresholdEntrySafe || structureEntrySafe || adaptiveStructureAreaSafe;
                case AMBUSH_CASE, DANGER_AREA_CASE -> woundedDangerSafe || dangerousStandoffSafe || dangerEntry || safeButDangerNear;
                case CAVE_CASE -> caveEntrySafe || adaptiveNaturalAreaSafe;
                case HOME_RETURN_CASE -> homeReturnAfterSurvivalSafe || homeReturnSafe || preparedDepartureSafe || (homeSafe && safeEnough);
            };
        }

        /**
         * Lists the signals that send onCheckpointRenewed down its resolving path. Each branch of
         * shouldResolveCase matches at least one of these terms.
         */
        private boolean isStrongResolutionCheckpoint() {
            return bossExitSafe || bossResolvedSafe || baseDefendedSafe || eventSurvivedSafe
                    || dungeonClearedSafe || structureClearedSafe || valuableLootSecuredSafe
                    || homeTeleportArrivalSafe || dimensionArrivalSecuredSafe || safeTeleportArrivalSafe
                    || homeReturnAfterSurvivalSafe || homeReturnSafe || preparedDepartureSafe
                    || (lootSecuredSafe && safeOutsideProblem)
                    || (desperateEscapeSafe && safeOutsideProblem)
                    || safeOutsideDangerSafe
                    || (escapeSafe && safeOutsideProblem)
                    || (homeSafe && safeEnough)
                    || (alwaysSafe && score >= 78);
        }

        /**
         * The game time is fixed when the builder is made, and every other field keeps its default
         * until a setter is called.
         */
        public static Builder builder(long gameTime) {
            return new Builder(gameTime);
        }

        /**
         * All flags start false and score starts at 0. With score 0, every score threshold above
         * fails, so a caller that never sets it cannot pass the scored checks.
         */
        public static final class Builder {
            private final long gameTime;
            private long checkpointAgeTicks;
            private boolean force;
            private int score;
            private String reason = "";
            private boolean safeEnough;
            private boolean activeDanger;
            private boolean trappedDanger;
            private boolean suddenDeathRisk;
            private boolean teleportLandingRisk;
            private boolean teleportTransition;
            private boolean homeTeleportArrivalSafe;
            private boolean dimensionArrivalSecuredSafe;
            private boolean safeTeleportArrivalSafe;
            private boolean dimensionEntry;
            private boolean preDimensionEntrySafe;
            private boolean dangerEntry;
            private boolean spawnerEntrySafe;
            private boolean dungeonEntrySafe;
            private boolean structureUnlockEntrySafe;
            private boolean structureThresholdEntrySafe;
            private boolean structureEntrySafe;
            private boolean caveEntrySafe;
            private boolean adaptiveNaturalAreaSafe;
            private boolean adaptiveStructureAreaSafe;
            private boolean safeButDangerNear;
            private boolean dangerousStandoffSafe;
            private boolean woundedDangerSafe;
            private boolean safePocketInsideProblemSafe;
            private boolean homeSafe;
            private boolean homeReturnSafe;
            private boolean homeReturnAfterSurvivalSafe;
            private boolean preparedDepartureSafe;
            private boolean beforeCommitmentSafe;
            private boolean securedPathSafe;
            private boolean temporaryCampSafe;
            private boolean temporaryHomeInsideProblemSafe;
            private boolean eventSurvivedSafe;
            private boolean baseDefendedSafe;
            private boolean dungeonClearedSafe;
            private boolean structureClearedSafe;
            private boolean valuableLootSecuredSafe;
            private boolean lootSecuredSafe;
            private boolean safeOutsideDangerSafe;
            private boolean desperateEscapeSafe;
            private boolean escapeSafe;
            private boolean bossHuntProgressSafe;
            private boolean bossBoundaryEntrySafe;
            private boolean bossEntrySafe;
            private boolean bossResolvedSafe;
            private boolean bossExitSafe;
            private boolean alwaysSafe;
            private boolean safeOutsideProblem;

            private Builder(long gameTime) {
                this.gameTime = gameTime;
            }

            public Builder checkpointAgeTicks(long value) {
                this.checkpointAgeTicks = value;
                return this;
            }

            public Builder force(boolean value) {
                this.force = value;
                return this;
            }

            public Builder score(int value) {
                this.score = value;
                return this;
            }

            public Builder reason(String value) {
                this.reason = value;
                return this;
            }

            public Builder safeEnough(boolean value) {
                this.safeEnough = value;
                return this;
            }

            public Builder activeDanger(boolean value) {
                this.activeDanger = value;
                return this;
            }

            public Builder trappedDanger(boolean value) {
                this.trappedDanger = value;
                return this;
            }

            public Builder suddenDeathRisk(boolean value) {
                this.suddenDeathRisk = value;
                return this;
            }

            public Builder teleportLandingRisk(boolean value) {
                this.teleportLandingRisk = value;
                return this;
            }

            public Builder teleportTransition(boolean value) {
                this.teleportTransition = value;
                return this;
            }

            public Builder homeTeleportArrivalSafe(boolean value) {
                this.homeTeleportArrivalSafe = value;
                return this;
            }

            public Builder dimensionArrivalSecuredSafe(boolean value) {
                this.dimensionArrivalSecuredSafe = value;
                return this;
            }

            public Builder safeTeleportArrivalSafe(boolean value) {
                this.safeTeleportArrivalSafe = value;
                return this;
            }

            public Builder dimensionEntry(boolean value) {
                this.dimensionEntry = value;
                return this;
            }

            public Builder preDimensionEntrySafe(boolean value) {
                this.preDimensionEntrySafe = value;
                return this;
            }

            public Builder dangerEntry(boolean value) {
                this.dangerEntry = value;
                return this;
            }

            public Builder spawnerEntrySafe(boolean value) {
                this.spawnerEntrySafe = value;
                return this;
            }

            public Builder dungeonEntrySafe(boolean value) {
                this.dungeonEntrySafe = value;
                return this;
            }

            public Builder structureUnlockEntrySafe(boolean value) {
                this.structureUnlockEntrySafe = value;
                return this;
            }

            public Builder structureThresholdEntrySafe(boolean value) {
                this.structureThresholdEntrySafe = value;
                return this;
            }

            public Builder structureEntrySafe(boolean value) {
                this.structureEntrySafe = value;
                return this;
            }

            public Builder caveEntrySafe(boolean value) {
                this.caveEntrySafe = value;
                return this;
            }

            public Builder adaptiveNaturalAreaSafe(boolean value) {
                this.adaptiveNaturalAreaSafe = value;
                return this;
            }

            public Builder adaptiveStructureAreaSafe(boolean value) {
                this.adaptiveStructureAreaSafe = value;
                return this;
            }

            public Builder safeButDangerNear(boolean value) {
                this.safeButDangerNear = value;
                return this;
            }

            public Builder dangerousStandoffSafe(boolean value) {
                this.dangerousStandoffSafe = value;
                return this;
            }

            public Builder woundedDangerSafe(boolean value) {
                this.woundedDangerSafe = value;
                return this;
            }

            public Builder safePocketInsideProblemSafe(boolean value) {
                this.safePocketInsideProblemSafe = value;
                return this;
            }

            public Builder homeSafe(boolean value) {
                this.homeSafe = value;
                return this;
            }

            public Builder homeReturnSafe(boolean value) {
                this.homeReturnSafe = value;
                return this;
            }

            public Builder homeReturnAfterSurvivalSafe(boolean value) {
                this.homeReturnAfterSurvivalSafe = value;
                return this;
            }

            public Builder preparedDepartureSafe(boolean value) {
                this.preparedDepartureSafe = value;
                return this;
            }

            public Builder beforeCommitmentSafe(boolean value) {
                this.beforeCommitmentSafe = value;
                return this;
            }

            public Builder securedPathSafe(boolean value) {
                this.securedPathSafe = value;
                return this;
            }

            public Builder temporaryCampSafe(boolean value) {
                this.temporaryCampSafe = value;
                return this;
            }

            public Builder temporaryHomeInsideProblemSafe(boolean value) {
                this.temporaryHomeInsideProblemSafe = value;
                return this;
            }

            public Builder eventSurvivedSafe(boolean value) {
                this.eventSurvivedSafe = value;
                return this;
            }

            public Builder baseDefendedSafe(boolean value) {
                this.baseDefendedSafe = value;
                return this;
            }

            public Builder dungeonClearedSafe(boolean value) {
                this.dungeonClearedSafe = value;
                return this;
            }

            public Builder structureClearedSafe(boolean value) {
                this.structureClearedSafe = value;
                return this;
            }

            public Builder valuableLootSecuredSafe(boolean value) {
                this.valuableLootSecuredSafe = value;
                return this;
            }

            public Builder lootSecuredSafe(boolean value) {
                this.lootSecuredSafe = value;
                return this;
            }

            public Builder safeOutsideDangerSafe(boolean value) {
                this.safeOutsideDangerSafe = value;
                return this;
            }

            public Builder desperateEscapeSafe(boolean value) {
                this.desperateEscapeSafe = value;
                return this;
            }

            public Builder escapeSafe(boolean value) {
                this.escapeSafe = value;
                return this;
            }

            public Builder bossHuntProgressSafe(boolean value) {
                this.bossHuntProgressSafe = value;
                return this;
            }

            public Builder bossBoundaryEntrySafe(boolean value) {
                this.bossBoundaryEntrySafe = value;
                return this;
            }

            public Builder bossEntrySafe(boolean value) {
                this.bossEntrySafe = value;
                return this;
            }

            public Builder bossResolvedSafe(boolean value) {
                this.bossResolvedSafe = value;
                return this;
            }

            public Builder bossExitSafe(boolean value) {
                this.bossExitSafe = value;
                return this;
            }

            public Builder alwaysSafe(boolean value) {
                this.alwaysSafe = value;
                return this;
            }

            public Builder safeOutsideProblem(boolean value) {
                this.safeOutsideProblem = value;
                return this;
            }

            public Observation build() {
                return new Observation(this);
            }
        }
    }
}
