// Stand-in for Paper's org.bukkit.command.CommandSender: whoever runs a command and is sent messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);

    /** Takes text with section-sign colour codes. */
    void sendMessage(String message);
}
