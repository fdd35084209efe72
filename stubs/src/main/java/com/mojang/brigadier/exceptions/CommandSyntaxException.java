// Stand-in for Mojang's brigadier: a parse error in command or data syntax (not served by any registry here).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    /**
     * Takes plain text here, whereas brigadier's constructor takes an exception type and a
     * message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
