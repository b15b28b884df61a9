// Stand-in for Minecraft's net.minecraft.nbt.Tag (host class; not served by any registry). Only the members the mod calls.
package net.minecraft.nbt;

public interface Tag {
    // Type ids as the host numbers them; 99 asks for any numeric type.
    byte TAG_END = 0;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    // copy (deep)
    Tag m_6426_();

    // plumbing: the type id of this tag
    byte getId();
}
