/*
 * Plugin entry point for the proxy: it loads config.yml, builds the jail manager, registers the
 * jail commands and listens to logins, disconnects, server switches and chat. Every player who
 * logs in gets a JailedUser. On login, stored offline time is subtracted from the sentence. On a
 * server switch, jailed players are redirected to the jail server, or to the hub or least-filled
 * lobby when hub connect is enabled. On the jail server, chat and commands are filtered. The
 * static config, configFile and jailManager fields are shared with the other classes through
 * static getters, so loadConfig must run before anything reads them.
 */
package de.GalleLor.BungeeJail;

import com.google.common.io.Files;

import cz.gameteam.dakado.multilobby.MultiLobby;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Main extends Plugin implements Listener {

	/**
	 * Set in onEnable when the MultiLobby plugin is present. When true, hub redirects use the
	 * least-filled server of its Lobbies group instead of the single hub server.
	 */
	private boolean useMultiLobby = false;

	private static Configuration config;
	private static File configFile;

	private static JailManager jailManager;

	public static Main main;
	public static Messages messages;

	private Command_BUNGEEJAIL cmdBungeeJail;

	/**
	 * Proxy command map, read by reflection on first use. It is null until then, or if reading it
	 * fails.
	 */
	public Map<String, Command> commandMap;

	/**
	 * Epoch seconds at which a jailed player last disconnected; 0 until one does.
	 */
	private long lastJailedUserLeave = 0L;

	public void onEnable() {
		main = this;
		// The static config is filled here, before the jail manager and the commands are created.
		loadConfig();
		jailManager = new JailManager();
		cmdBungeeJail = new Command_BUNGEEJAIL();
		ProxyServer.getInstance().getPluginManager()
				.registerListener(this, this);
		ProxyServer.getInstance().getPluginManager()
				.registerCommand(this, cmdBungeeJail);
		ProxyServer
				.getInstance()
				.getPluginManager()
				.registerCommand(
						this,
						new Command_JAIL(jailManager.getAliasCommandJail()));
		ProxyServer
				.getInstance()
				.getPluginManager()
				.registerCommand(
						this,
						new Command_UNJAIL(jailManager.getAliasCommandUnJail()));
		ProxyServer
				.getInstance()
				.getPluginManager()
				.registerCommand(
						this,
						new Command_CHECKJAIL(jailManager
								.getAliasCommandCheck()));
		messages = new Messages();
		
		// Both checks are needed: the plugin must be registered and its instance must exist.
		if(BungeeCord.getInstance().getPluginManager().getPlugin("MultiLobby") != null && MultiLobby.getInstance() != null){
			useMultiLobby = true;
			System.out.println("MultiLobby Plugin was found and ingetrated.");
		}
	}

	public static Messages getMessages() {
		return messages;
	}

	public void onDisable() {
		// A jailed player who left within the last 5 seconds may still have a countdown task that
		// wakes once per second and then writes the remaining time. Sleeping 1.5 seconds gives it
		// the chance to do so before the final save.
		boolean wasJailed = System.currentTimeMillis() / 1000L - lastJailedUserLeave < 5L;
		if (wasJailed) {
			System.out.println("Waiting of saving for Jailed User Files...");
			try {
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		saveConfig();
	}

	public static Main getInstance() {
		return main;
	}

	public Date getDate() {
		Calendar gc = new GregorianCalendar();
		gc.setTime(new Date());
		return gc.getTime();
	}

	@SuppressWarnings("unchecked")
	public void getCommandMap() {
		try {
			// The proxy's PluginManager keeps registered proxy commands in a private commandMap
			// field, so that field is read by reflection. Any failure is only printed and leaves
			// commandMap null.
			final Field commandMapField = PluginManager.class
					.getDeclaredField("commandMap");

			commandMapField.setAccessible(true);

			commandMap = (Map<String, Command>) commandMapField.get(getProxy()
					.getPluginManager());
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Commands were loaded.");
	}

	public static Configuration getConfig() {
		return config;
	}

	/**
	 * Method to convert args-array to string
	 * 
	 * @param start
	 *            Start-Position of args
	 * @param args
	 *            the args-array
	 * @return result string
	 */
	public static String arrayToString(int start, String[] args) {
		// Example: start 1 with jail, Bob, spam, bot builds " spam bot", and dropping the first
		// space gives "spam bot". A start at or past the end gives an empty string.
		String result = "";
		for (int i = start; i < args.length; i++) {
			result += " " + args[i];
		}
		result = result.replaceFirst(" ", "");
		return result;
	}

	public static JailManager getJailManager() {
		return jailManager;
	}

	/*
	 * ################################ BungeeCord Settings
	 * ################################
	 */

	public void loadConfig() {

		try {

			// The folder and an empty config.yml are created first, so the load below never meets
			// a missing file.
			if (!getDataFolder().exists()) {
				getDataFolder().mkdir();
			}

			configFile = new File(getDataFolder().getPath(), "config.yml");

			if (!configFile.exists()) {
				configFile.createNewFile();
			}

			InputStream configInputStream = Files.asByteSource(configFile)
					.openStream();
			try {
				config = ConfigurationProvider.getProvider(YamlConfiguration.class)
						.load(new BufferedReader(new InputStreamReader(
								configInputStream, StandardCharsets.UTF_8)));
			} finally {
				configInputStream.close();
			}

			// A missing settings section means a new config: default servers, announcement seconds
			// and messages are written and saved at once.
			if (config.get("settings") == null) {
				config.set("settings.jailserver", "jail");
				config.set("settings.hubserver", "lobby");
				List<String> announcement = new ArrayList<String>();
				announcement.add("5");
				announcement.add("15");
				announcement.add("30");
				announcement.add("60");
				announcement.add("300");
				announcement.add("600");
				announcement.add("900");
				config.set("settings.announcementlist", announcement);
				Messages.createDefaultMessages();
				saveConfig();
			}
			// These keys are checked separately, so a config that already has settings still gets
			// the four toggles, all set to false.
			if (config.get("settings.allow-hubconnect") == null) {
				config.set("settings.allow-hubconnect", false);
				config.set("settings.disable-bukkit-commands", false);
				config.set("settings.disable-bungeecord-commands", false);
				config.set("settings.disable-chat", false);
				saveConfig();
			}
		} catch (IOException e) {
			// An IOException is only logged, and config keeps its previous value.
			getLogger().warning("Config could not be created or loaded!");
		}
	}
	
	public List<String> getMultiLobbys(){
		return MultiLobby.getInstance().getGroup("Lobbies").getServers();
	}
	
	/**
	 * Returns the lobby with the fewest players, e.g. counts 3, 1, 1 pick the second; ties keep
	 * the earlier one in list order, and an empty group gives null.
	 */
	public ServerInfo getNextMultiLobby(){
		ServerInfo info = null;
		for(String serverName : getMultiLobbys()){
			if(info == null){
				info = BungeeCord.getInstance().getServerInfo(serverName);
				continue;
			}
			if(info.getPlayers().size() > BungeeCord.getInstance().getServerInfo(serverName).getPlayers().size()){
				info = BungeeCord.getInstance().getServerInfo(serverName);
			}
		}
		return info;
	}
	
	/**
	 * Server names are compared ignoring case.
	 */
	public boolean containsMultiLobby(String serverName){
		for(String name : getMultiLobbys()){
			if(name.equalsIgnoreCase(serverName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * The file is re-read first, so the messages and the manager pick up the new values.
	 */
	public void reloadConfig() {
		loadConfig();
		messages.loadMessages();
		jailManager.loadConfig();
	}

	public static void saveConfig() {
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(
				configFile), StandardCharsets.UTF_8)) {
			ConfigurationProvider
					.getProvider(YamlConfiguration.class)
					.save(config, writer);
		} catch (IOException e) {
			getInstance().getLogger()
					.warning("Config could not be saved!");
			e.printStackTrace();
		}
	}

	/*
	 * ################################ Listeners
	 * ################################
	 */

	@EventHandler
	public void onPlayerLogin(PostLoginEvent e) {
		// Every player who logs in gets a JailedUser, jailed or not, so the other handlers can
		// look players up by name.
		if (!jailManager.jailedUserExistByName(e.getPlayer().getName())) {
			new JailedUser(e.getPlayer().getName());
		}
		if (!jailManager.isOfflineTimeExpiration()) {
			return;
		}
		JailedUser jUser = jailManager.getJailedUserByName(e.getPlayer()
				.getName());
		if (!jUser.isJailed()) {
			return;
		}
		// 0 means no logout time was ever recorded, and a negative time is forever; in both cases
		// no offline time is subtracted.
		if (jUser.getLastLogout() == 0L || jUser.getJailedTime() < 0L) {
			return;
		}
		// Offline time is subtracted in seconds. A player who logged out at 1000 and logs in at
		// 1300 with 500 left has 200 left; with 250 left the player is released. The shortened
		// time is only held in memory here.
		long timeDifference = (System.currentTimeMillis() / 1000L)
				- jUser.getLastLogout();
		if (timeDifference >= jUser.getJailedTime()) {
			jUser.unJail();
		} else {
			jUser.setJailedTime(jUser.getJailedTime() - timeDifference);
		}
	}

	@EventHandler
	public void onDisconnectEvent(PlayerDisconnectEvent e) {
		if (jailManager.jailedUserExistByName(e.getPlayer().getName())) {
			JailedUser jailedUser = jailManager.getJailedUserByName(e
					.getPlayer().getName());
			if (jailedUser.isJailed()) {
				// Recorded for onDisable, which waits briefly when this is recent.
				lastJailedUserLeave = System.currentTimeMillis() / 1000L;
			}
			// The user object is dropped on every disconnect; the next login builds a new one from
			// the config.
			jailedUser.remove();
		}
	}

	@EventHandler
	public void onServerConnect(ServerConnectEvent e) {
		if (jailManager.jailedUserExistByName(e.getPlayer().getName())) {
			JailedUser jailedUser = jailManager.getJailedUserByName(e
					.getPlayer().getName());
			if (!jailedUser.isJailed()) {
				return;
			}
			// checkUnjail starts the countdown task for this jailed player if none is running yet.
			if (jailedUser.checkUnjail()) {
				e.setCancelled(true);
				return;
			}
			// No current server means this is the first connect after login.
			if (e.getPlayer().getServer() == null) {
				boolean hubConnect = false;
				// With hub connect, the first server is the hub or the least-filled lobby. Without
				// offline time expiration, the handler returns here and no message is sent.
				if (jailManager.isHubConnect()) {
					if(useMultiLobby){
						e.setTarget(getNextMultiLobby());
					}else{
						e.setTarget(getJailManager().getHubServer());
					}
					if (!jailManager.isOfflineTimeExpiration()) {
						return;
					}
					hubConnect = true;
				}
				// Without hub connect, the player is sent to the jail server, unless the hub and
				// jail server share a name.
				if (!hubConnect
						&& !jailManager.getHubServer().getName()
								.equalsIgnoreCase(jailManager.getJailServerName())) {
					e.setTarget(getJailManager().getJailServer());
				}
				String msg = getMessages().JAILMESSAGEONJOIN;
				// A negative remaining time is shown as forever, otherwise as seconds such as
				// 120s.
				if (jailedUser.getJailedTime() < 0L) {
					msg = msg.replace("{[<TIME>]}", "forever");
				} else {
					msg = msg.replace("{[<TIME>]}",
							jailedUser.getJailedTime() + "s");
				}
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				e.getPlayer().sendMessage(getMessages().PLUGINPREFIX + msg);
				return;
			}
			// A player already on the jail server may leave only with hub connect enabled, and
			// then only to the hub or to a lobby of the MultiLobby group; every other switch is
			// cancelled.
			if (e.getPlayer().getServer().getInfo()
					.equals(getJailManager().getJailServer())) {
				if (jailManager.isHubConnect()) {
					if(useMultiLobby){
						if(containsMultiLobby(e.getTarget().getName())){
							return;
						}
					}else{
						if (e.getTarget().equals(jailManager.getHubServer())) {
							return;
						}
					}
				}
				e.setCancelled(true);
				String msg = getMessages().JAILMESSAGEONOTHERSERVERJOIN;
				if (jailedUser.getJailedTime() < 0L) {
					msg = msg.replace("{[<TIME>]}", "forever");
				} else {
					msg = msg.replace("{[<TIME>]}",
							jailedUser.getJailedTime() + "s");
				}
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				e.getPlayer().sendMessage(getMessages().PLUGINPREFIX + msg);
				return;
			}
			// From any other server, a target other than the jail server is replaced by the jail
			// server.
			if (!e.getTarget().equals(getJailManager().getJailServer())) {
				e.setTarget(getJailManager().getJailServer());
				String msg = getMessages().JAILMESSAGEONJOIN;
				if (jailedUser.getJailedTime() < 0L) {
					msg = msg.replace("{[<TIME>]}", "forever");
				} else {
					msg = msg.replace("{[<TIME>]}",
							jailedUser.getJailedTime() + "s");
				}
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				e.getPlayer().sendMessage(getMessages().PLUGINPREFIX + msg);
				return;
			}
			if (e.getPlayer().getServer().getInfo()
					.equals(getJailManager().getJailServer())) {
				if (jailManager.isHubConnect()) {
					if(useMultiLobby){
						if(containsMultiLobby(e.getTarget().getName())){
							return;
						}
					}else{
						if (e.getTarget().equals(jailManager.getHubServer())) {
							return;
						}
					}
				}
				e.setCancelled(true);
				String msg = getMessages().JAILMESSAGEONOTHERSERVERJOIN;
				if (jailedUser.getJailedTime() < 0L) {
					msg = msg.replace("{[<TIME>]}", "forever");
				} else {
					msg = msg.replace("{[<TIME>]}",
							jailedUser.getJailedTime() + "s");
				}
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				e.getPlayer().sendMessage(getMessages().PLUGINPREFIX + msg);
				return;
			}
			// Remaining case: the target already is the jail server. It is set again and the join
			// message is sent.
			e.setTarget(getJailManager().getJailServer());
			String msg = getMessages().JAILMESSAGEONJOIN;
			if (jailedUser.getJailedTime() < 0L) {
				msg = msg.replace("{[<TIME>]}", "forever");
			} else {
				msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime()
						+ "s");
			}
			msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			e.getPlayer().sendMessage(getMessages().PLUGINPREFIX + msg);

		}
	}

	@EventHandler
	public void onPlayerChat(ChatEvent e) {
		ProxiedPlayer player = (ProxiedPlayer) e.getSender();
		JailedUser jailedUser = jailManager.getJailedUserByName(player
				.getName());
		if (jailedUser == null) {
			return;
		}
		if (!jailedUser.isJailed()) {
			return;
		}
		// Only players on the jail server are filtered; jailed players elsewhere, e.g. on the hub,
		// chat freely.
		if (!player.getServer().getInfo()
				.equals(jailManager.getJailServer())) {
			return;
		}
		if (e.isCommand()) {
			if (commandMap == null) {
				getCommandMap();
			}
			// The command name is the first word without its slash, e.g. /spawn home gives spawn.
			// Lowercased, it is looked up among proxy commands, and anything not found there is
			// treated as a server (Bukkit) command.
			String cmd = e.getMessage().split(" ")[0].replaceFirst("/", "");
			if (!commandMap.containsKey(cmd.toLowerCase())) {
				if (!getJailManager().isBukkitCommandsDisabled()) {
					return;
				} else {
					// A server command passes if it is listed as allowed or the player holds
					// bungeejail.command.bukkit.allow.<command>.
					if (jailManager.getAllowedBukkitCommands().contains(
							cmd.toLowerCase())
							|| player
									.hasPermission("bungeejail.command.bukkit.allow."
											+ cmd.toLowerCase()))
						return;
					player.sendMessage(getMessages().PLUGINPREFIX
							+ getMessages().NOPERMISSION);
					e.setCancelled(true);
				}
			} else {
				if (!getJailManager().isBungeecordCommandsDisabled()) {
					return;
				} else {
					// Proxy commands follow the same rule, with their own allowed list and
					// permission prefix.
					if (jailManager.getAllowedBungeecordCommands().contains(
							cmd.toLowerCase())
							|| player
									.hasPermission("bungeejail.command.bungeecord.allow."
											+ cmd.toLowerCase()))
						return;
					player.sendMessage(getMessages().PLUGINPREFIX
							+ getMessages().NOPERMISSION);
					e.setCancelled(true);
				}
			}
		} else {
			if (!getJailManager().isChatDisabled()) {
				return;
			} else {
				// Chat is blocked for jailed players without bungeejail.chat.exempt; they get the
				// jailed message with reason and time instead.
				if (player.hasPermission("bungeejail.chat.exempt")) {
					return;
				}
				String msg = getMessages().TARGETJAILED;
				if (jailedUser.getJailedTime() < 0L) {
					msg = msg.replace("{[<TIME>]}", "forever");
				} else {
					msg = msg.replace("{[<TIME>]}",
							jailedUser.getJailedTime() + "s");
				}
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				player.sendMessage(getMessages().PLUGINPREFIX + msg);
				e.setCancelled(true);
				return;
			}
		}
	}

	public Command_BUNGEEJAIL getCommandBungeeJail() {
		return cmdBungeeJail;
	}

}
