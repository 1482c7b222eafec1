/*
 * Bukkit plugin that lets players place small blocks, each an invisible small armor stand holding
 * the item in its right hand, and nudge them with chat commands. Right-clicking a block in
 * mini-block mode spawns a MiniBlockEntity, registers it under a numeric string id and its stand
 * UUID, and sends a clickable chat panel whose buttons run /miniblock subcommands handled by
 * onCommand. Blocks are written to save.json on disable and reloaded on enable as unresolved
 * entries holding only id, UUID and world. Their stands are looked up on the first join or move,
 * or lazily when a command touches them.
 */
package ch.obvadex.miniblock;

import ch.obvadex.miniblock.versions.VersionChecker;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mkremins.fanciful.FancyMessage;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class MiniBlock extends JavaPlugin implements Listener {
	
	/**
	 * Players whose right-clicks on blocks place mini blocks instead of normal blocks; the toggle
	 * subcommand adds and removes them.
	 */
	public List<Player> playerInMiniBlockMod;
	/**
	 * Mini blocks keyed by their id as a decimal string, which is the form command arguments
	 * arrive in.
	 */
	public Map<String, MiniBlockEntity> miniBlocks;
	/**
	 * Starting point for nextID's search for a free id; the del subcommand sets it to the deleted
	 * id so that id is reused next.
	 */
	private int lastID = 0;
	/**
	 * Per-player distance in blocks that each move subcommand shifts a stand; it is set to 0.1875
	 * (three sixteenths) when absent.
	 */
	private Map<Player, Double> forceByPlayer;
	/**
	 * The same blocks keyed by armor stand UUID, used to recognise stands in entity clicks and
	 * position queries.
	 */
	public Map<UUID, MiniBlockEntity> blockByArmor;
	/**
	 * False only after save.json held entries, until a join or move event resolves all stored
	 * stands.
	 */
	private boolean isInit = true;
	public static MiniBlock INSTANCE;
	
	/**
	 * Publishes the instance through INSTANCE as soon as the server constructs the plugin, before
	 * onEnable runs.
	 */
	public MiniBlock() {
		INSTANCE = this;
	}
	
	public void onEnable() {
		this.getServer().getPluginManager().registerEvents(this, this);
		this.playerInMiniBlockMod = new ArrayList<Player>();
		this.miniBlocks = new HashMap<>();
		this.forceByPlayer = new HashMap<>();
		this.blockByArmor = new HashMap<UUID, MiniBlockEntity>();
		
		// The version check runs off the main thread; onPlayerLogin later reads its result through
		// VersionChecker's static fields.
		new BukkitRunnable() {
			
			@Override
			public void run() {
				VersionChecker.checkVersion();
			}
		}.runTaskAsynchronously(this);
		
		try {
			File f = new File(this.getDataFolder(), "save.json");
			// A missing file is created empty and nothing is loaded, leaving isInit true.
			if(!f.exists()) {
				this.getDataFolder().mkdirs();
				f.createNewFile();
				return;
			}
			String json = readFile(f);
			// An empty file also means there are no blocks to restore.
			if(json.isEmpty()) return;
			// Entries loaded from here on have no stand yet, so the next join or move must resolve
			// them.
			isInit = false;
			JsonArray array = new JsonParser().parse(json).getAsJsonArray();
			for(JsonElement e : array) {
				JsonObject obj = e.getAsJsonObject();
				int id = obj.get("id").getAsInt();
				UUID uuid = UUID.fromString(obj.get("UUID").getAsString());
				// getWorld returns null for an unknown or unloaded world name; such entries can
				// never resolve their stand.
				World w = this.getServer().getWorld(obj.get("world").getAsString());
				MiniBlockEntity block = new MiniBlockEntity(id, uuid, w);
				this.miniBlocks.put(Integer.toString(id), block);
				this.blockByArmor.put(uuid, block);
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		} 
	}
	
	/**
	 * Reads the whole file and appends a newline after each line, so an empty file yields an empty
	 * string.
	 */
	private static String readFile(File file) throws IOException{
		FileInputStream fin = new FileInputStream(file);
		InputStreamReader inr = new InputStreamReader(fin);
		BufferedReader br = new BufferedReader(inr);
		StringBuffer sb = new StringBuffer();
		while(true) {
			String line = br.readLine();
			if(line == null) break;
			sb.append(line);
			sb.append("\n");
		}
		
		br.close();
		inr.close();
		fin.close();
		return sb.toString();
	}
	
	public void onDisable() {
		this.playerInMiniBlockMod.clear();
		JsonArray array = new JsonArray();
		// Iterates over a copy because getUUID calls needInit, which can remove unresolvable
		// blocks from miniBlocks during the loop.
		ArrayList<MiniBlockEntity> blocks = new ArrayList<>();
		blocks.addAll(miniBlocks.values());
		for(MiniBlockEntity block : blocks) {
			JsonObject obj = new JsonObject();
			int id = block.getID();
			String armorUUID = block.getUUID(this);
			// A block whose stand is gone and whose world was never known returns null here and is
			// dropped from the save.
			if(armorUUID == null) continue;
			String worldName = block.getWorld().getName();
			obj.addProperty("id", id);
			obj.addProperty("UUID", armorUUID);
			obj.addProperty("world", worldName);
			array.add(obj);
		}
		this.blockByArmor.clear();
		this.miniBlocks.clear();
		this.forceByPlayer.clear();
		// Reset so that a later re-enable starts the id search from zero.
		this.lastID = 0;
		try {
			// Overwrites save.json with an array of {id, UUID, world} objects, the same form that
			// onEnable reads back.
			Files.write(array.toString().getBytes(), new File(this.getDataFolder(), "save.json"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Only players can use the command; returning false makes Bukkit show the usage text.
		if(!Player.class.isAssignableFrom(sender.getClass())) return false;
		Player p = (Player) sender;
		
		// toggle and here take no block id, so they are handled before the two-argument check.
		if(args.length == 1) {
			if(args[0].equals("toggle")) {
				return this.togglePlayerMod(p);
			}
			if(args[0].equals("here")) {
				return this.sendBlocksAt(p);	
			}
		}
		
		if(args.length < 2) return false;
		
		String firstArgs = args[0];
		// force and precision take a number instead of an id, e.g. /miniblock force 0.01.
		if(firstArgs.equals("force") || firstArgs.equals("precision")) {
			return this.setPlayerForce(p, args[1]);
		}
		
		if(!this.miniBlocks.containsKey(args[1])) {
			p.sendMessage("Il n'y a pas de block avec cet id");
			return false;
		}
		
		MiniBlockEntity block = this.miniBlocks.get(args[1]);
		
		// Uses the default step of 0.1875 if the player never set one.
		if(!this.forceByPlayer.containsKey(p)) {
			this.forceByPlayer.put(p, 0.1875D);
		}
		double force = this.forceByPlayer.get(p);
		switch (firstArgs) {
		case "edit":
			block.edit();	
			this.sendGui(p, block);
			break;
		case "end":
			block.endEdit();
			break;
		case "invisible":
			if(args.length < 3) return false;
			// Visibility is set to whether the third argument is exactly false: "invisible false"
			// shows the stand, and any other value hides it.
			block.setVisibility(args[2].equals("false"), this);
			break;

		// Horizontal moves pass angle offsets to MiniBlockUtils.getCardinalDirection; up and down
		// use fixed faces.
		case "front":
			block.move(MiniBlockUtils.getCardinalDirection(p, 0), force, this);
			break;
		case "back":
			block.move(MiniBlockUtils.getCardinalDirection(p, 180), force, this);
			break;
		case "left":
			block.move(MiniBlockUtils.getCardinalDirection(p, -90), force, this);
			break;
		case "right":
			block.move(MiniBlockUtils.getCardinalDirection(p, 90), force, this);
			break;
		case "up":
			block.move(BlockFace.UP, force, this);
			break;
		case "down":
			block.move(BlockFace.DOWN, force, this);
			break;
		case "del":
			// Removes the UUID entry by value, because the stand UUID may not be resolved yet.
			this.blockByArmor.values().remove(block);
			block.destroy(this);
			this.miniBlocks.remove(args[1]);
			// The next placement reuses this id, because nextID starts its search here.
			this.lastID = Integer.parseInt(args[1]);
			break;
		default:
			p.sendMessage("Commande inconnue !");
			return false;
		}

		
		return true;
	}

	/**
	 * Lists tracked blocks whose stands lie in a box about 1.1 blocks wide. The box starts half a
	 * block below the player's block X and Z and one block below the block Y; e.g. block X 5 gives
	 * X from 4.5 to 5.6.
	 */
	private boolean sendBlocksAt(Player p) {
		List<MiniBlockEntity> stands = new LinkedList<>();
		double x = p.getLocation().getBlockX() - 0.5D;
		double y = p.getLocation().getBlockY() - 1;
		double z = p.getLocation().getBlockZ() - 0.5D;
		for(ArmorStand stand : p.getWorld().getEntitiesByClass(ArmorStand.class)) {
			Location loc = stand.getLocation();
			if(loc.getX() >= x && loc.getX() <= x + 1.1 && loc.getY() >= y && loc.getY() <= y + 1.1&& loc.getZ() >= z && loc.getZ() <= z + 1.1) {
				if(this.blockByArmor.containsKey(stand.getUniqueId()))
					stands.add(this.blockByArmor.get(stand.getUniqueId()));
			}
		}
		FancyMessage line1 = new FancyMessage("Miniblocks à votre position : ");
		FancyMessage msg = new FancyMessage("");
		
		if(!stands.isEmpty()) {
			boolean first = true;
			for(MiniBlockEntity mini : stands) {
				// Stands of loaded entries are resolved lazily before their held item is read for
				// the tooltip.
				if(mini.getStand() == null) mini.init();
				if(!first)
					msg.then(", ");
				FancyMessage tooltip = new FancyMessage("Block : "  + mini.getStand().getItemInHand().getType().toString());
				msg.then(Integer.toString(mini.getID()))
					.formattedTooltip(tooltip);
				first = false;
			}
		} else {
			msg.then("Il n'y a pas de miniblock à cette position.");
		}

		line1.send(p);;
		msg.send(p);
		return true;
	}

	private void sendGui(Player player, MiniBlockEntity e) {
		List<FancyMessage> jsons = getGui(e);
		for(FancyMessage json : jsons) {
			json.send(player);
		}
		
	}
	
	/**
	 * An unparsable number makes parseDouble throw and the method returns false, which shows the
	 * usage; the confirmation echoes the raw text.
	 */
	private boolean setPlayerForce(Player p, String s) {
		try {
			double d = Double.parseDouble(s);
			this.forceByPlayer.put(p, d);
			p.sendMessage("Vous bougez maintenent les blocks de " + s + " block par mouvement.");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Entering the mode also resets the player's step to 0.1875. Leaving returns the result of the
	 * removal, which is true because the player was present.
	 */
	private boolean togglePlayerMod(Player p) {
		try {
			if(this.playerInMiniBlockMod.contains(p)) {
				p.sendMessage("Vous allez maintenent poser des blocks normaux !");
				return this.playerInMiniBlockMod.remove(p);
			} else {
				this.playerInMiniBlockMod.add(p);
				this.forceByPlayer.put(p, 0.1875D);
				p.sendMessage("Vous allez maintenent poser des mini blocks !");
				return true;
			}
		} catch(Exception e) {
			return false;
		}
	}
	@EventHandler
	public void onPlayerLogin(PlayerJoinEvent e) {
		if(e.getPlayer().isOp() && !VersionChecker.lastest) {
			new FancyMessage("Une nouvelle version (v" + VersionChecker.lastVersion +") du plugin Miniblocks est disponible là : ").color(ChatColor.RED)
			.then("lien")
			.style(ChatColor.BOLD, ChatColor.UNDERLINE)
			.color(ChatColor.GOLD)
			.tooltip(VersionChecker.postURL)
			.link(VersionChecker.postURL)
			.send(e.getPlayer());
		}
		
		new FancyMessage("").send(e.getPlayer());;
		
		new FancyMessage(ChatColor.translateAlternateColorCodes('&', "Ce serveur utilise le plugin &2MiniBlocks&r, créé par "))
		.then(ChatColor.translateAlternateColorCodes('&', "[&eJ&ca&en&4e&cD&eo&4e&r]")).send(e.getPlayer());
		new FancyMessage("de la team Example Crew :")
		.then("[").then("Twitter").link("https://social.example/examplecrew").color(ChatColor.AQUA).style(ChatColor.UNDERLINE).tooltip("https://social.example/examplecrew")
		.then("], [")
		.then("PMC").color(ChatColor.DARK_GREEN).style(ChatColor.UNDERLINE).link("http://www.community.example/member/example_crew/").tooltip("http://www.community.example/member/example_crew/")
		.then("]")
		.send(e.getPlayer());;
		
		// Stored stands are looked up one tick later on the main thread; once that task has run,
		// the flag stops later events from scheduling it again.
		if(!this.isInit) 
			new BukkitRunnable() {
				
				@Override
				public void run() {
					for(MiniBlockEntity block : MiniBlock.this.miniBlocks.values())
						block.init();
					MiniBlock.this.isInit = true;
				}
			}.runTask(this);
	}
	
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e) {
		// Same deferred resolution as on join, covering players who were already online when the
		// plugin enabled.
		if(!this.isInit) 
			new BukkitRunnable() {
				
				@Override
				public void run() {
					for(MiniBlockEntity block : MiniBlock.this.miniBlocks.values())
						block.init();
					MiniBlock.this.isInit = true;
				}
			}.runTask(this);
	}

	@EventHandler
	public void onPlayerClicBlock(PlayerInteractEvent e) {
		Block b = e.getClickedBlock();
		Action a = e.getAction();
		ItemStack item = e.getItem();
		// Acts only on a right-click on a block while the player holds an item and is in
		// mini-block mode; the event is cancelled so no normal block is placed.
		if(b != null && item != null && this.playerInMiniBlockMod.contains(e.getPlayer()) && a == Action.RIGHT_CLICK_BLOCK) {
			try {
				e.setCancelled(true);
				this.onPlaceMiniBlock(b, item, e.getBlockFace(), e.getPlayer());
			} catch (MiniBlockException ex) {
				// Failures reach the player in red, using the exception's reason.
				e.getPlayer().sendMessage(ChatColor.RED.toString() + ex.getReson());
			}
		}
	}

	@EventHandler
	public void onPlayerClickEntity(PlayerInteractEntityEvent e){
		if(e.getRightClicked().getType().equals(EntityType.ARMOR_STAND)){
			ArmorStand armor = (ArmorStand) e.getRightClicked();
			
			// Right-clicks on stands tracked in blockByArmor are cancelled; other entities and
			// untracked stands are left alone.
			if(this.blockByArmor.containsKey(armor.getUniqueId())){
				e.setCancelled(true);
			}
		}
	}
	
	private void onPlaceMiniBlock(Block b, ItemStack item, BlockFace blockFace, Player player) throws MiniBlockException {
		if(this.miniBlocks.containsKey(player)) {
			throw new MiniBlockException("Vous modifiez déjà un block, terminer son positionement pour poser un nouveau block.");
		} else {
			// The placement point is one block out from the clicked block along the clicked face.
			Location loc = getLocation(b.getLocation(), blockFace, 1);
		
			MiniBlockEntity miniblock = new MiniBlockEntity(loc, 0.0D, 0.0D, 0.0D, item);
			miniblock.setID(this.nextID());
			this.miniBlocks.put(Integer.toString(miniblock.getID()), miniblock);
			// A new block is registered in both maps and its edit panel opens right away.
			this.blockByArmor.put(miniblock.getStand().getUniqueId(), miniblock);
			this.sendGui(player, miniblock);
		}
	}
	
	/**
	 * Scans upward from lastID for the first id not in miniBlocks; e.g. with ids 0 to 2 taken and
	 * lastID 0, it returns 3.
	 */
	private String nextID() {
		while(this.miniBlocks.containsKey(Integer.toString(lastID))) {
			this.lastID++;
		}
		return Integer.toString(this.lastID);
	}
	/**
	 * Builds the edit panel as chat lines whose gold words run /miniblock subcommands with this
	 * block's id. The 1 MB button sets the step to 0.1875, which matches the default.
	 */
	private List<FancyMessage> getGui(MiniBlockEntity miniblock) {
		ArrayList<FancyMessage> list = new ArrayList<>();
		double d = 0.1875D;
		
		list.add(new FancyMessage(""));
		list.add(new FancyMessage("Edition du block ID : " + miniblock.getID()).color(ChatColor.GOLD));
		list.add(new FancyMessage("  [").then("Terminer").color(ChatColor.GOLD).command("/miniblock end "+ miniblock.getID())
				.then("]        [").then("Supprimer").color(ChatColor.GOLD).command("/miniblock del "+ miniblock.getID())
				.then("]         [").then("1 MB").color(ChatColor.GOLD).command("/miniblock force " + Double.toString(d))
				.then("] [").then("0.01B").color(ChatColor.GOLD).command("/miniblock force 0.01").then("]"));
		list.add(new FancyMessage("              /\\                          /\\   "));
		list.add(new FancyMessage("          [").then("Devant").color(ChatColor.GOLD).command("/miniblock front "+ miniblock.getID())
				.then("]                    [").then("Haut").color(ChatColor.GOLD).command("/miniblock up "+ miniblock.getID()).then("]   "));
		list.add(new FancyMessage("               ||                            ||"));
		list.add(new FancyMessage("<[").then("Gauche").color(ChatColor.GOLD).command("/miniblock left " + miniblock.getID())
				.then("]== ==[").then("Droite").color(ChatColor.GOLD).command("/miniblock right " + miniblock.getID())
				.then("]>              ||"));
		list.add(new FancyMessage("               ||                            ||"));
		list.add(new FancyMessage("         [").then("Derrière").color(ChatColor.GOLD).command("/miniblock back "+ miniblock.getID())
				.then("]                   [").then("Bas").color(ChatColor.GOLD).command("/miniblock down "+ miniblock.getID()).then("]  "));
		list.add(new FancyMessage("              \\/                          \\/   "));
		return list;
	}
	
	/**
	 * Shifts a location by d along one of the six axis faces and drops yaw and pitch; any other
	 * face leaves the coordinates unchanged. E.g. (10, 64, -3) with NORTH and d 1 gives (10, 64,
	 * -4).
	 */
	public static Location getLocation(Location loc, BlockFace blockFace, double d) {
		double x = loc.getX();
		double y = loc.getY();
		double z = loc.getZ();
		switch (blockFace) {
		case DOWN:
			y -= d;
			break;
		case EAST:
			x += d;
			break;
		case NORTH:
			z -= d;
			break;
		case SOUTH:
			z += d;
			break;
		case UP:
			y += d;
			break;
		case WEST:
			x -= d;
			break;
		default:
			
			break;
		}
		return new Location(loc.getWorld(),x,y,z);
	}
	
}
