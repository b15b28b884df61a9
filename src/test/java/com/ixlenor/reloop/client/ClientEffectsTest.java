/*
 * Drives the mod's client effects end to end: the server sends packets through ReLoopNetwork to a
 * player, and each test reads what the client draws in one rendered frame, as a list of fills,
 * plus the post-effect shader it has loaded. Fog, death pressure tint and monochrome exposure are
 * kept in ClientReturnFogHandler's static state, which the tests read by reflection. They advance
 * as the server ticks, since ticking the server ticks the client too. Before each test a fresh
 * server and player are started and leftover effects are run out, so every test begins with an
 * empty frame.
 */
package com.ixlenor.reloop.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlenor.reloop.config.ReLoopConfig;
import com.ixlenor.reloop.example.ReLoopStart;
import com.ixlenor.reloop.network.ReLoopNetwork;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientEffectsTest {
    /**
     * The shader that monochrome exposure loads; exposure draws no fill of its own.
     */
    private static final ResourceLocation DESATURATE = new ResourceLocation("minecraft", "shaders/post/desaturate.json");
    /**
     * Colour the death pressure fill carries in its low 24 bits; the tests mask the alpha off
     * before comparing with it.
     */
    private static final int TINT = 0x120010;

    @TempDir
    Path gameDir;

    MinecraftServer server;
    ServerPlayer player;
    Minecraft client;

    @BeforeEach
    void startAndSettle() {
        server = ReLoopStart.start(gameDir);
        player = ReLoopStart.join(server, "Dev", BlockPos.f_121853_);
        client = Minecraft.m_91087_();
        // The handler is process-wide: let effects left by earlier tests run out.
        ReLoopNetwork.clearMonochrome(player);
        for (int i = 0; i < 2000 && !frame().isEmpty(); i++) {
            client.tick();
        }
        // Fails setup rather than letting a leftover fill shift every fill index and alpha checked
        // below.
        assertTrue(frame().isEmpty());
    }

    @Test
    void aReturnDrawsItsFogThenTheDeathPressureHeldBehindItAndClearsMonochrome() {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                server.m_129783_().m_7731_(new BlockPos(x, -1, z), Blocks.f_50440_.m_49966_(), 3);
            }
        }
        // The force command refuses a player younger than minPlayerAgeForCheckpointTicks, so the
        // player is aged first.
        while (player.f_19797_ < ReLoopConfig.minPlayerAgeForCheckpointTicks()) {
            server.tick();
        }
        assertEquals(1, server.getCommands().m_230957_(player.m_20203_(), "/reloop checkpoint force"));
        // Exposure is set before the death so the assertions after it can show that a return
        // unloads the shader.
        ReLoopNetwork.sendMonochromeExposure(player, 40, false);
        assertEquals(DESATURATE, client.f_91063_.currentEffect());

        // A lethal hit starts a return, and the frame right after it shows only the fog.
        player.m_6469_(player.m_269291_().generic(), 1000.0F);

        // The return fog covers the GUI-scaled window (854x480 at scale 2); the return's death pressure waits.
        assertEquals(List.of(new GuiGraphics.Fill(0, 0, 427, 240, 0xD1000000, true)), frame());
        assertNull(client.f_91063_.currentEffect());
        int ticks = 0;
        // Counts ticks until the held death pressure joins the fog as a second fill; ticks above 0
        // proves it was held back and not drawn at once.
        while (ticks < 100 && frame().size() == 1) {
            server.tick();
            ticks++;
        }
        assertTrue(ticks > 0);
        assertEquals(2, frame().size());
        assertEquals(TINT, frame().get(1).color() & 0xFFFFFF);
        // After 30 more ticks the fog has run out while the tint still shows with a nonzero alpha;
        // 200 ticks later both are gone.
        for (int i = 0; i < 30; i++) {
            server.tick();
        }
        List<GuiGraphics.Fill> tintOnly = frame();
        assertEquals(1, tintOnly.size());
        assertEquals(TINT, tintOnly.get(0).color() & 0xFFFFFF);
        assertTrue(tintOnly.get(0).color() >>> 24 > 0);
        for (int i = 0; i < 200; i++) {
            server.tick();
        }
        assertTrue(frame().isEmpty());
    }

    @Test
    void returnFogIsFlooredExtendedAndFadesOutButNothingIsDrawnWhilePaused() {
        // Not sent at all for a duration of 0; a duration of 5 is floored to 20 ticks on the client.
        ReLoopNetwork.sendReturnFog(player, 0);
        // A duration of 0 sends nothing, so the frame stays empty.
        assertTrue(frame().isEmpty());
        ReLoopNetwork.sendReturnFog(player, 5);
        // A duration of 5 becomes 20 ticks: alpha 209 at once, 146 after 10 ticks, one fill still
        // after 19 and none at 20.
        assertEquals(209, alpha(0));
        ticks(10);
        assertEquals(146, alpha(0));
        ticks(9);
        assertEquals(1, frame().size());
        ticks(1);
        assertTrue(frame().isEmpty());

        ReLoopNetwork.sendReturnFog(player, 60);
        ticks(30);
        assertEquals(146, alpha(0));
        // A shorter fog cannot cut it, a longer one lengthens it without starting over: 40 of 60 left.
        ReLoopNetwork.sendReturnFog(player, 10);
        assertEquals(146, alpha(0));
        ReLoopNetwork.sendReturnFog(player, 40);
        assertEquals(198, alpha(0));

        // While a screen is open the frame has no fills; once it closes the fog shows again with
        // its 40 ticks untouched.
        client.f_91080_ = new Screen(Component.m_237113_("Game Menu"));
        assertTrue(frame().isEmpty());
        client.f_91080_ = null;
        ticks(39);
        assertEquals(1, frame().size());
        ticks(1);
        assertTrue(frame().isEmpty());
    }

    @Test
    void deathPressureIsHeldWhileTheFogShowsClampedAndFadesAfterItsHold() {
        // Ignored by the server for a duration or intensity of 0.
        ReLoopNetwork.sendDeathPressure(player, 0, 10, 50);
        ReLoopNetwork.sendDeathPressure(player, 40, 10, 0);
        assertTrue(frame().isEmpty());

        // Without fog it starts at once: intensity 50, at 20 of 40 hold ticks alpha 13, then a 10-tick fade.
        ReLoopNetwork.sendDeathPressure(player, 40, 10, 50);
        ticks(20);
        assertEquals(13, alpha(0));
        ticks(20);
        assertEquals(17, alpha(0));
        ticks(9);
        assertEquals(1, frame().size());
        ticks(1);
        assertTrue(frame().isEmpty());

        // Behind a 60-tick fog it starts when 18 fog ticks are left; intensity 150 draws as 100.
        ReLoopNetwork.sendReturnFog(player, 60);
        ReLoopNetwork.sendDeathPressure(player, 40, 10, 150);
        // After 41 ticks only the fog shows with 19 ticks left; at 42, with 18 left, the tint
        // appears as a second fill. At 61 the fog is gone and the tint, 19 ticks into its hold at
        // intensity 100, has alpha 23.
        ticks(41);
        assertEquals(1, frame().size());
        ticks(1);
        assertEquals(2, frame().size());
        assertEquals(TINT, frame().get(1).color() & 0xFFFFFF);
        ticks(19);
        assertEquals(1, frame().size());
        assertEquals(23, alpha(0));
    }

    @Test
    void monochromeExposureOnlyRisesIsClampedAndClearShutsTheShaderDown() throws ReflectiveOperationException {
        // effectLoads counts shader loads; the baseline shows that 40 loads the shader once and
        // that later packets load nothing new.
        int loads = client.f_91063_.effectLoads;
        ReLoopNetwork.sendMonochromeExposure(player, 40, false);
        assertEquals(DESATURATE, client.f_91063_.currentEffect());
        assertEquals(loads + 1, client.f_91063_.effectLoads);
        assertEquals(40, handler("persistentMonochromeExposure"));
        assertEquals(false, handler("monochromeLocked"));
        // The shader does it all: the HUD gets no fill.
        assertTrue(frame().isEmpty());

        // Exposure only rises: the lower 20 is ignored, and so is 0 with the lock set, lock
        // included.
        ReLoopNetwork.sendMonochromeExposure(player, 20, false);
        ReLoopNetwork.sendMonochromeExposure(player, 0, true);
        assertEquals(40, handler("persistentMonochromeExposure"));
        assertEquals(false, handler("monochromeLocked"));

        // The timed form carries its duration as exposure: 250 is clamped to 100, which locks.
        ReLoopNetwork.sendMonochrome(player, 250, false);
        assertEquals(100, handler("persistentMonochromeExposure"));
        assertEquals(true, handler("monochromeLocked"));
        // After 300 ticks the locked shader is still loaded and was not loaded a second time.
        ticks(300);
        assertEquals(DESATURATE, client.f_91063_.currentEffect());
        assertEquals(loads + 1, client.f_91063_.effectLoads);

        // Clearing unloads the shader and resets exposure and lock; the tick after shows the
        // shader does not come back.
        ReLoopNetwork.clearMonochrome(player);
        assertNull(client.f_91063_.currentEffect());
        assertEquals(0, handler("persistentMonochromeExposure"));
        assertEquals(false, handler("monochromeLocked"));
        ticks(1);
        assertNull(client.f_91063_.currentEffect());
    }

    @Test
    void forceRespawnMakesOnlyTheOwnClientAskToRespawn() {
        // The second player to log in is not the client's own player, so packets sent to it
        // produce neither a request from the client nor a fill.
        ServerPlayer other = ReLoopStart.join(server, "Other", new BlockPos(4, 0, 0));
        ReLoopNetwork.sendForceRespawn(other);
        ReLoopNetwork.sendReturnFog(other, 60);
        assertTrue(client.m_91403_().sent.isEmpty());
        assertTrue(frame().isEmpty());

        // Only the own player's force respawn makes the client send exactly one PERFORM_RESPAWN
        // request.
        ReLoopNetwork.sendForceRespawn(player);
        assertEquals(1, client.m_91403_().sent.size());
        ServerboundClientCommandPacket request = (ServerboundClientCommandPacket) client.m_91403_().sent.get(0);
        assertEquals(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN, request.getAction());
    }

    private List<GuiGraphics.Fill> frame() {
        // Renders with a partial tick of 0 and returns just the fills that frame drew.
        return client.renderFrame(0.0F).fills;
    }

    private int alpha(int fill) {
        return frame().get(fill).color() >>> 24;
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private static Object handler(String field) throws ReflectiveOperationException {
        // The handler's state is held in static fields, so the value is read with a null instance.
        Field value = ClientReturnFogHandler.class.getDeclaredField(field);
        value.setAccessible(true);
        return value.get(null);
    }
}
