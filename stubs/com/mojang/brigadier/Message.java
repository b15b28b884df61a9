// Stand-in for Brigadier's com.mojang.brigadier.Message (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
