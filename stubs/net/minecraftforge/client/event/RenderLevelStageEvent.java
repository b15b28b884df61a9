// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent (host class; not served by any registry). Only the members the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

// Fired after each stage of drawing the level.
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final int renderTick;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, int renderTick, float partialTick) {
        this.stage = stage;
        this.renderTick = renderTick;
        this.partialTick = partialTick;
    }

    public Stage getStage() {
        return stage;
    }

    public int getRenderTick() {
        return renderTick;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Stage {
        public static final Stage AFTER_SKY = new Stage("after_sky");
        public static final Stage AFTER_SOLID_BLOCKS = new Stage("after_solid_blocks");
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage("after_translucent_blocks");
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        public static final Stage AFTER_WEATHER = new Stage("after_weather");
        public static final Stage AFTER_LEVEL = new Stage("after_level");

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
