// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.command;

/** A command named in plugin.yml, with its usage line. */
public record Command(String name, String usage) {
}
