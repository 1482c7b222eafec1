// Stand-in for a Bukkit server, which no registry serves: a short console that loads the plugin named in
// plugin.yml and plays the server's part, one line of standard input at a time (the README lists the lines).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final PrintStream out;
	private final World world = new World("world");
	private final Map<String, Player> players = new HashMap<>();
	private final List<Thread> tasks = new ArrayList<>();
	private final List<Runnable> nextTick = new ArrayList<>();
	private final CommandSender console;
	private final PluginDescriptionFile description;
	private final JavaPlugin plugin;
	private PluginManager pluginManager;

	/** Loads the plugin, its data folder under pluginsFolder, and enables it. */
	public Server(File pluginsFolder, PrintStream out) throws Exception {
		this.out = out;
		this.console = message -> out.println("[console] " + message);
		this.description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
		this.plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(pluginsFolder, description.getName()));
		enable();
		waitForTasks();
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
		Server server = new Server(new File("plugins"), out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
			if (!server.run(line)) return;
		server.run("stop");
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	/** Runs the task on the console's thread once the line is carried out, as a server does on its next tick. */
	public void runTask(Runnable task) {
		nextTick.add(task);
	}

	/** Runs the task on a thread of its own; the console waits for it before it reads the next line. */
	public void runTaskAsynchronously(Runnable task) {
		Thread thread = new Thread(task);
		tasks.add(thread);
		thread.start();
	}

	/** Carries out one console line and prints what the plugin throws; false once the console stops. */
	public boolean run(String line) {
		try {
			return carryOut(line.trim().split("\\s+"));
		} catch (Exception e) {
			e.printStackTrace(out);
			return true;
		} finally {
			waitForTasks();
		}
	}

	private void waitForTasks() {
		while (!nextTick.isEmpty())
			nextTick.remove(0).run();
		for (Thread task : tasks)
			try {
				task.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		tasks.clear();
	}

	private boolean carryOut(String[] w) throws Exception {
		switch (w[0]) {
		case "" -> { }
		case "join" -> {
			Player player = new Player(w[1], w.length > 2 && w[2].equals("op"), new Location(world, 0.5, 64, 0.5), out);
			players.put(w[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		case "move" -> {
			Player player = players.get(w[1]);
			Location to = at(w, 2);
			to.setYaw(Float.parseFloat(w[5]));
			player.teleport(to);
			pluginManager.callEvent(new PlayerMoveEvent(player));
		}
		case "click" -> tellCancelled(new PlayerInteractEvent(players.get(w[1]),
				w.length > 7 ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
				w[6].equals("-") ? null : new ItemStack(Material.valueOf(w[6])), new Block(at(w, 2)), BlockFace.valueOf(w[5])));
		case "touch" -> tellCancelled(new PlayerInteractEntityEvent(players.get(w[1]), world.getEntitiesByClass(ArmorStand.class)
				.stream().filter(stand -> stand.getUniqueId().equals(UUID.fromString(w[2]))).findFirst().orElseThrow()));
		case "stand" -> out.println(world.spawnEntity(at(w, 1), EntityType.ARMOR_STAND).getUniqueId());
		case "stands" -> {
			for (ArmorStand stand : world.getEntitiesByClass(ArmorStand.class)) {
				Location l = stand.getLocation();
				out.println(stand.getUniqueId() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " visible=" + stand.isVisible()
						+ " small=" + stand.isSmall() + " " + (stand.getItemInHand() == null ? "-" : stand.getItemInHand().getType()));
			}
		}
		case "reload" -> {
			plugin.onDisable();
			enable();
		}
		case "stop" -> {
			plugin.onDisable();
			return false;
		}
		default -> command(w[0].equals("console") ? console : players.get(w[0]), w);
		}
		return true;
	}

	private void enable() {
		pluginManager = new PluginManager();
		plugin.onEnable();
	}

	private Location at(String[] w, int i) {
		return new Location(world, Double.parseDouble(w[i]), Double.parseDouble(w[i + 1]), Double.parseDouble(w[i + 2]));
	}

	private void tellCancelled(PlayerEvent event) throws ReflectiveOperationException {
		pluginManager.callEvent(event);
		out.println(event.isCancelled() ? "cancelled" : "not cancelled");
	}

	/** Hands "/label args..." to the plugin and, when it returns false, sends the command's usage. */
	private void command(CommandSender sender, String[] w) {
		String label = w[1].substring(1);
		Map<String, Object> yaml = description.getCommands().get(label);
		if (yaml == null) {
			sender.sendMessage("Unknown command.");
			return;
		}
		Command command = new Command(label, (String) yaml.get("usage"));
		if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(w, 2, w.length)))
			sender.sendMessage(command.usage().replace("<command>", label));
	}
}
