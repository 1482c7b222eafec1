/*
 * Checks two static rules with no server: which BlockFace a player's yaw maps to, and the point a
 * given distance from a location along each face.
 */
package ch.obvadex.miniblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The rules that the moves and the placing rest on. */
class RulesTest {

	/**
	 * Yaw 0 is south and 90 west; -90 matches 270 (east), and 330, 30 degrees short of a full
	 * turn, is still south.
	 */
	@ParameterizedTest
	@CsvSource({"0, SOUTH", "90, WEST", "180, NORTH", "270, EAST", "-90, EAST", "330, SOUTH"})
	void cardinalDirectionOfAYaw(float yaw, BlockFace face) {
		Location location = new Location(null, 0, 0, 0);
		location.setYaw(yaw);
		assertEquals(face, MiniBlockUtils.getCardinalDirection(new Player("p", false, location, System.out), 0));
	}

	@ParameterizedTest
	@CsvSource({"UP, 0, 2, 0", "DOWN, 0, -2, 0", "NORTH, 0, 0, -2", "SOUTH, 0, 0, 2", "EAST, 2, 0, 0", "WEST, -2, 0, 0"})
	void locationBesideEachFace(BlockFace face, double x, double y, double z) {
		// A distance of 2 from the origin changes one axis only, with NORTH as -z and EAST as +x.
		Location beside = MiniBlock.getLocation(new Location(null, 0, 0, 0), face, 2);
		assertEquals(List.of(x, y, z), List.of(beside.getX(), beside.getY(), beside.getZ()));
	}
}
