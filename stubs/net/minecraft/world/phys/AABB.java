// Stand-in for Minecraft's net.minecraft.world.phys.AABB (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.phys;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

public class AABB {
    // minX, minY, minZ, maxX, maxY, maxZ
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    // the corners may come in any order
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    // the unit cube of one block
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    // inflate(x, y, z): grows each side by the amount on its axis
    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    // inflate(amount)
    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    // intersects(other): the boxes overlap with positive volume
    public boolean m_82381_(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_
                && f_82289_ < other.f_82292_ && f_82292_ > other.f_82289_
                && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AABB box
                && Double.compare(box.f_82288_, f_82288_) == 0 && Double.compare(box.f_82289_, f_82289_) == 0
                && Double.compare(box.f_82290_, f_82290_) == 0 && Double.compare(box.f_82291_, f_82291_) == 0
                && Double.compare(box.f_82292_, f_82292_) == 0 && Double.compare(box.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[] {f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_});
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
