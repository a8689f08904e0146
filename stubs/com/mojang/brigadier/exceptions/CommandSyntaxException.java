// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a typed line that no command tree takes.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
