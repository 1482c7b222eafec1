package ch.obvadex.miniblock;

import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class MiniBlockUtils {

    /**
     * Gets the cardinal direction the player is facing, shifted by the given yaw offset.
     *
     * @param player The player whose yaw is used
     * @param yawOffset The offset added to the player's yaw
     * @return The {@link BlockFace} direction
     */
    public static BlockFace getCardinalDirection(Player player, double yawOffset) {
        // Java's % keeps the sign of the dividend, so a negative yaw gives a negative remainder;
        // e.g. -90 % 360 = -90, shifted to 270 (EAST).
        double rotation = (getYaw(player) + yawOffset) % 360;
        if (rotation < 0) {
            rotation += 360.0;
        }
        return getDirection(rotation);
    }

    /**
     * Expects rotation in [0, 360); each face spans 90 degrees centred on a multiple of 90.
     */
    private static BlockFace getDirection(double rotation) {
        if (0 <= rotation && rotation < 45) {
            return BlockFace.SOUTH;
        } else if (45 <= rotation && rotation < 135) {
            return BlockFace.WEST;
        } else if (135 <= rotation && rotation < 225) {
            return BlockFace.NORTH;
        } else if (225 <= rotation && rotation < 315) {
            return BlockFace.EAST;
        } else if (225 <= rotation && rotation < 360) {
            // Values from 315 up to 360 wrap around to the same face as 0 to 45.
            return BlockFace.SOUTH;
        } else {
            return null;
        }
    }

    private static double getYaw(Player player) {
        return player.getLocation().getYaw();
    }

}
