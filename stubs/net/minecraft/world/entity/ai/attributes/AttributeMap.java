// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** Gives the entity this attribute with the base value (plumbing; done by the entity's constructor). */
    public AttributeInstance register(Attribute attribute, double baseValue) {
        AttributeInstance instance = new AttributeInstance(attribute, baseValue);
        instances.put(attribute, instance);
        return instance;
    }

    /** The instance of the attribute, or null when the entity does not have it. */
    public AttributeInstance getInstance(Attribute attribute) {
        return instances.get(attribute);
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : instances.values()) {
            list.add(instance.save());
        }
        return list;
    }

    /** Loads every entry whose "Name" is an attribute this entity has; others are skipped. */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            Attribute attribute = Attributes.byName(tag.m_128461_("Name"));
            AttributeInstance instance = attribute == null ? null : instances.get(attribute);
            if (instance != null) {
                instance.load(tag);
            }
        }
    }
}
