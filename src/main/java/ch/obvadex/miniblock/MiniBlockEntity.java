/*
 * Wraps one mini block's armor stand, which is either spawned and posed directly or restored from
 * save data as a UUID and world. For restored blocks, init later matches that UUID against the
 * world's stands. Methods that act on the stand first call needInit, which drops the block from
 * the plugin's maps when the stand cannot be found.
 */
package ch.obvadex.miniblock;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class MiniBlockEntity {
	
	
	/**
	 * Null for restored blocks until init finds the stand carrying tempUUID.
	 */
	private ArmorStand stand;
	private UUID tempUUID;
	private World tempWorld;
	private String id;
	private boolean isEditing;
	public double rotateX;
	public double rotateY;
	public double rotateZ;
	/**
	 * Offsets the stand so the held item sits on the block grid. Each block coordinate mod 3,
	 * divided by 16, is subtracted as a correction; e.g. block X 7 gives 7 % 3 = 1 and subtracts
	 * 0.0625. Negative coordinates give a negative correction, because Java's remainder keeps the
	 * sign.
	 */
	public MiniBlockEntity(Location loc, double x, double z, double y, ItemStack item) {
		double posX = loc.getBlockX();
		posX = (posX % 3) / 16D;
		double posY = loc.getBlockY();
		posY = (posY % 3) / 16D;
		double posZ = loc.getBlockZ();
		posZ = (posZ % 3) / 16D;
		loc.setX(loc.getBlockX() + 0.43D + x - posX);
		loc.setY(loc.getY() - 0.43752D + y - posY);
		loc.setZ(loc.getBlockZ() - 0.005D + z - posZ);
		
		this.stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
		this.stand.setArms(true);
		this.stand.setGravity(false);
		this.stand.setVisible(false);
		this.stand.setItemInHand(item);
		this.stand.setSmall(true);
		this.stand.setCanPickupItems(false);
		this.rotateX = -41D;
		this.rotateY = 41D;
		this.rotateZ = -18.5D;
		this.stand.setRightArmPose(new EulerAngle(Math.toRadians(rotateX), Math.toRadians(rotateY), Math.toRadians(rotateZ)));
	}
	
	public MiniBlockEntity(int id, UUID uuid, World w) {
		this.id = Integer.toString(id);
		this.tempUUID = uuid;
		this.tempWorld = w;
	}
	
	public void setVisibility(boolean b, MiniBlock plugin) {
		this.needInit(plugin);
		if(this.stand == null) return;
		this.stand.setVisible(b);
	}

	public void move(BlockFace facing, double d, MiniBlock plugin) {
		this.needInit(plugin);
		if(this.stand == null) return;
		Location loc = MiniBlock.getLocation(stand.getLocation(),facing,d);
		stand.teleport(loc);
	}
	
	/**
	 * A failed resolution removes the block from both plugin maps; callers then find the stand
	 * still null and return.
	 */
	private void needInit(MiniBlock plugin) {
		if(this.stand == null) 
			if(!this.init()) {
				plugin.miniBlocks.remove(Integer.toString(this.getID()));
				plugin.blockByArmor.remove(this.tempUUID);
			}
	}

	public void destroy(MiniBlock plugin) {
		this.needInit(plugin);
		if(this.stand == null) return;
		this.stand.remove();
	}
	
	public String getUUID(MiniBlock plugin) {
		this.needInit(plugin);
		// An unresolved block keeps its stored UUID only when its world is known; null tells
		// onDisable to drop it.
		if(this.stand == null) return this.tempWorld == null ? null : this.tempUUID.toString();
		return this.stand.getUniqueId().toString();
	}

	public void setID(String newID) {
		this.id = newID;
	}
	
	public boolean isEditing() {
		return isEditing;
	}
	
	public void edit() {
		this.isEditing = true;
	}
	
	public void endEdit() {
		this.isEditing = false;
	}
	
	/**
	 * Throws NumberFormatException if the stored id is not numeric.
	 */
	public int getID() {
		return Integer.parseInt(this.id);
	}

	/**
	 * Returns false when the world is null or when no armor stand in the world has the stored
	 * UUID.
	 */
	public boolean init() {
		if(this.tempWorld == null) return false;
		ArmorStand[] stands = this.tempWorld.getEntitiesByClass(ArmorStand.class).toArray(new ArmorStand[0]);
		for(ArmorStand armor : stands) {
			if(armor.getUniqueId().equals(this.tempUUID)) {
				this.stand = armor;
				return true;
			}
		}
		return false;
	}

	public World getWorld() { 
		return this.stand == null ? this.tempWorld : this.stand.getWorld();
	}

	public ArmorStand getStand() {
		return this.stand;
	}
}
