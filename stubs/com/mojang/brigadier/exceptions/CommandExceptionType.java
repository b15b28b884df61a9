// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType (library class of the host; not served by any registry). Only the members the mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
