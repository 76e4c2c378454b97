/*
 * Stand-in for the MultiLobby proxy plugin, which no registry serves. It holds only what BungeeJail
 * calls: the instance, set once enabled, and the groups of lobby servers listed in its own
 * config.yml under groups.<name>.
 */
package cz.gameteam.dakado.multilobby;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MultiLobby extends Plugin {

	private static MultiLobby instance;

	private Configuration config;

	public static MultiLobby getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		try {
			config = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			throw new IllegalStateException("MultiLobby could not load its config.yml", e);
		}
		instance = this;
	}

	public Group getGroup(String name) {
		return new Group(config.getStringList("groups." + name));
	}

	public static class Group {

		private final List<String> servers;

		Group(List<String> servers) {
			this.servers = servers;
		}

		public List<String> getServers() {
			return servers;
		}
	}
}
