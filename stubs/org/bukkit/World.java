// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class World {
	private final String name;
	private final List<Entity> entities = new ArrayList<>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	/** Armor stands are the only entities spawned here. */
	public Entity spawnEntity(Location location, EntityType type) {
		Entity entity = new ArmorStand(location);
		entities.add(entity);
		return entity;
	}

	public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
		return entities.stream().filter(cls::isInstance).map(cls::cast).toList();
	}
}
