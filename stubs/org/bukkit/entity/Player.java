// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** An online player: what it is sent is printed as "[name] text". */
public class Player extends Entity implements CommandSender {
	private final String name;
	private final boolean op;
	private final PrintStream out;

	public Player(String name, boolean op, Location location, PrintStream out) {
		super(location, EntityType.PLAYER);
		this.name = name;
		this.op = op;
		this.out = out;
	}

	public String getName() { return name; }
	public boolean isOp() { return op; }

	@Override
	public void sendMessage(String message) {
		out.println("[" + name + "] " + message);
	}

	/** A JSON chat message. */
	public void sendRawMessage(String json) {
		sendMessage(json);
	}
}
