// Stand-in for Brigadier (Mojang's command library): com.mojang.brigadier.exceptions.CommandSyntaxException, a plain replacement written from the mod's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
