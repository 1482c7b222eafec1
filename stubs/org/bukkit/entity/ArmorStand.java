// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class ArmorStand extends Entity {
	private boolean arms, gravity = true, visible = true, small, canPickupItems = true;
	private ItemStack itemInHand;
	/**
	 * In this stub the right arm starts at zero angles, whereas a Minecraft armor stand starts it
	 * at -15, 0 and 10 degrees.
	 */
	private EulerAngle rightArmPose = new EulerAngle(0, 0, 0);

	public ArmorStand(Location location) {
		super(location, EntityType.ARMOR_STAND);
	}

	public boolean hasArms() { return arms; }
	public void setArms(boolean arms) { this.arms = arms; }
	public boolean hasGravity() { return gravity; }
	public void setGravity(boolean gravity) { this.gravity = gravity; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isSmall() { return small; }
	public void setSmall(boolean small) { this.small = small; }
	public boolean getCanPickupItems() { return canPickupItems; }
	public void setCanPickupItems(boolean pickup) { this.canPickupItems = pickup; }
	public ItemStack getItemInHand() { return itemInHand; }
	public void setItemInHand(ItemStack item) { this.itemInHand = item; }
	public EulerAngle getRightArmPose() { return rightArmPose; }
	public void setRightArmPose(EulerAngle pose) { this.rightArmPose = pose; }
}
