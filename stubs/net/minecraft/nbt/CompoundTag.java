// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps its entries in insertion order in a LinkedHashMap, while Minecraft's CompoundTag keeps
 * them in a HashMap, so the key order there is not kept.
 */
public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    // put
    public Tag m_128365_(String key, Tag value) {
        if (value == null) {
            throw new NullPointerException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    // plumbing: putByte
    public void putByte(String key, byte value) {
        tags.put(key, new ByteTag(value));
    }

    // plumbing: putShort
    public void putShort(String key, short value) {
        tags.put(key, new ShortTag(value));
    }

    // putInt
    public void m_128405_(String key, int value) {
        tags.put(key, new IntTag(value));
    }

    // putLong
    public void m_128356_(String key, long value) {
        tags.put(key, new LongTag(value));
    }

    // putFloat
    public void m_128350_(String key, float value) {
        tags.put(key, new FloatTag(value));
    }

    // putDouble
    public void m_128347_(String key, double value) {
        tags.put(key, new DoubleTag(value));
    }

    // putString
    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    // putBoolean (stored as a byte 1 or 0)
    public void m_128379_(String key, boolean value) {
        tags.put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    // putUUID (stored as an int array of four)
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    // hasUUID
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    // getUUID; like the host it fails when the entry is not a four-int array
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.getAsIntArray().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with 4 ints, key " + key);
        }
        int[] v = array.getAsIntArray();
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    // get
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    // contains(key)
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    // contains(key, type); type 99 accepts any numeric tag
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        // An absent key gives false even when type is 0, while Minecraft's contains reads the type
        // of a missing entry as 0 and so answers true for type 0.
        if (tag == null) {
            return false;
        }
        int id = tag.getId();
        return id == type || (type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    // getAllKeys
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    // isEmpty
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    // remove
    public void m_128473_(String key) {
        tags.remove(key);
    }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric : null;
    }

    // getByte
    public byte m_128445_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.getAsByte();
    }

    // getShort
    public short m_128448_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.getAsShort();
    }

    // getInt
    public int m_128451_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0 : tag.getAsInt();
    }

    // getLong
    public long m_128454_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0L : tag.getAsLong();
    }

    // getFloat
    public float m_128457_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0.0F : tag.getAsFloat();
    }

    // getDouble
    public double m_128459_(String key) {
        NumericTag tag = numeric(key);
        return tag == null ? 0.0D : tag.getAsDouble();
    }

    // getBoolean
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    // getString, "" when absent or not a string
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    // getCompound: the stored compound itself, or a new empty one
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    // getList(key, elementType): the stored list if empty or of that element type, else a new empty one
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    // copy (deep)
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            copy.tags.put(entry.getKey(), entry.getValue().m_6426_());
        }
        return copy;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Entries print in insertion order here, while Minecraft's string form sorts the keys
        // first, so the same compound can print differently.
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (out.length() > 1) {
                out.append(',');
            }
            String key = entry.getKey();
            out.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
