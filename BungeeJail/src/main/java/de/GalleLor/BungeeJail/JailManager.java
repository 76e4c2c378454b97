/*
 * Holds the proxy's jail state: an in-memory list of jailed users and the settings read from the
 * plugin config. The constructor calls loadConfig, which reads each setting, writes a default for
 * each missing key and saves the config once at the end if anything was added. Users are looked up
 * by case-insensitive name. The jail and hub servers are resolved on every call by a
 * case-insensitive scan of the proxy's registered servers, so a server that is not registered
 * yields null rather than an error.
 */
package de.GalleLor.BungeeJail;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;

public class JailManager {

	/**
	 * addUser does no duplicate check, and name lookups return the first case-insensitive match.
	 */
	private List<JailedUser> users = new ArrayList<JailedUser>();

	/**
	 * These placeholders are overwritten by loadConfig, which the constructor runs.
	 */
	private String jailServer = "nullJail";
	private String hubServer = "nullHub";
	private boolean allowHubconnect;
	private boolean disableBukkitCommands;
	private boolean disableBungeecordCommands;
	private boolean disableChat;
	private boolean offlineTimeExpiration;
	private List<String> allowedBukkitCommands = new ArrayList<String>();
	private List<String> allowedBungeecordCommands = new ArrayList<String>();
	private List<Integer> announcementList = new ArrayList<Integer>();
	private String aliasCommandJail, aliasCommandUnJail, aliasCommandCheck;

	public JailManager() {
		loadConfig();
	}

	public List<JailedUser> getJailedUsers() {
		return users;
	}
	
	@SuppressWarnings("deprecation")
	public void loadConfig() {
		// Set whenever a default is written, so the config is saved once at the end instead of
		// after each key.
		boolean changed = false;
		jailServer = Main.getConfig().getString("settings.jailserver");
		// containsKey is an exact, case-sensitive match, while getJailServer matches without case,
		// so this can warn about a server that getJailServer still finds.
		if(!BungeeCord.getInstance().getServers().containsKey(jailServer)) {
			Main.getInstance().getLogger().warning("Server: '"+jailServer+"' could not be found on BungeeCord(Config). "
					+ "(Case sensitive!)");
		}
		hubServer = Main.getConfig().getString("settings.hubserver");
		if(!BungeeCord.getInstance().getServers().containsKey(hubServer)) {
			Main.getInstance().getLogger().warning("Server: '"+hubServer+"' could not be found on BungeeCord(Config). "
					+ "(Case sensitive!)");
		}
		allowHubconnect	= Main.getConfig().getBoolean("settings.allow-hubconnect");
		disableBukkitCommands = Main.getConfig().getBoolean("settings.disable-bukkit-commands");
		disableBungeecordCommands = Main.getConfig().getBoolean("settings.disable-bungeecord-commands");
		disableChat = Main.getConfig().getBoolean("settings.disable-chat");

		// When the key is missing, only the config gets an empty list; the field keeps its current
		// list, which starts empty.
		if(Main.getConfig().get("settings.allowedbungeecordcommands") == null) {
			Main.getConfig().set("settings.allowedbungeecordcommands", new ArrayList<String>());
			changed = true;
		} else {
			allowedBungeecordCommands = Main.getConfig().getStringList("settings.allowedbungeecordcommands");
		}
		if(Main.getConfig().get("settings.allowedbukkitcommands") == null) {
			Main.getConfig().set("settings.allowedbukkitcommands", new ArrayList<String>());
			changed = true;
		} else {
			allowedBukkitCommands = Main.getConfig().getStringList("settings.allowedbukkitcommands");
		}
		// Entries that do not parse as integers are skipped; for example ["60","abc","300"] adds
		// 60 and 300.
		for(String s:Main.getConfig().getStringList("settings.announcementlist")) {
			try {
				announcementList.add(Integer.parseInt(s));
			} catch(Exception ignore) {continue;}
		}
		// This key is used as a marker: if it is absent, the users stored so far are given a
		// lastlogout before the config is saved below.
		if(Main.getConfig().get("settings.offlinetimeexpiration") == null) {
			Main.getConfig().set("settings.offlinetimeexpiration", false);
			offlineTimeExpiration = false;
			//give users stored before this setting existed a lastlogout of now
			checkOldUserConfig();
			changed = true;
		} else {
			offlineTimeExpiration = Main.getConfig().getBoolean("settings.offlinetimeexpiration");
		}

		// Each alias falls back to its plain command name when unset, and that name is written
		// into the config.
		if(Main.getConfig().get("settings.commandalias.jail") == null) {
			String preDefine = "jail";
			Main.getConfig().set("settings.commandalias.jail", preDefine);
			aliasCommandJail = preDefine;
			changed = true;
		} else {
			aliasCommandJail = Main.getConfig().getString("settings.commandalias.jail");
		}
		if(Main.getConfig().get("settings.commandalias.unjail") == null) {
			String preDefine = "unjail";
			Main.getConfig().set("settings.commandalias.unjail", preDefine);
			aliasCommandUnJail = preDefine;
			changed = true;
		} else {
			aliasCommandUnJail = Main.getConfig().getString("settings.commandalias.unjail");
		}
		if(Main.getConfig().get("settings.commandalias.checkjail") == null) {
			String preDefine = "checkjail";
			Main.getConfig().set("settings.commandalias.checkjail", preDefine);
			aliasCommandCheck = preDefine;
			changed = true;
		} else {
			aliasCommandCheck = Main.getConfig().getString("settings.commandalias.checkjail");
		}
		// The config is saved only when at least one default was written.
		if(changed) {
			Main.saveConfig();
		}
	}
	public void addUser(JailedUser jailedUser) {
		users.add(jailedUser);
	}
	public List<Integer> getAnnouncementList() {
		return announcementList;
	}
	public void removeUser(JailedUser jailedUser) {
		users.remove(jailedUser);
	}
	/**
	 * Removes the entry that getJailedUserByName returns.
	 */
	public void removeUser(String name) {
		users.remove(getJailedUserByName(name));
	}
	public boolean jailedUserExistByName(String name) {
		if(getJailedUserByName(name) != null) {
			return true;
		}
		return false;
	}
	/**
	 * Linear scan; returns null when no name matches, ignoring case.
	 */
	public JailedUser getJailedUserByName(String name) {
		for(JailedUser jailedUser:users) {
			if(jailedUser.getName().equalsIgnoreCase(name)) {
				return jailedUser;
			}
		}
		return null;
	}

	public String getJailServerName() {
		return jailServer;
	}

	public boolean jailServerExist() {
		if(getJailServer() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first registered server whose name equals jailServer, ignoring case, or null if
	 * there is none.
	 */
	public ServerInfo getJailServer() {
		for(ServerInfo si:BungeeCord.getInstance().getServers().values()) {
			if(si.getName().equalsIgnoreCase(jailServer)) {
				return si;
			}
		}
		return null;
	}

	public boolean hubServerExist() {
		if(getHubServer() != null) {
			return true;
		}
		return false;
	}

	public ServerInfo getHubServer() {
		for(ServerInfo si:BungeeCord.getInstance().getServers().values()) {
			if(si.getName().equalsIgnoreCase(hubServer)) {
				return si;
			}
		}
		return null;
	}

	/**
	 * Gives the same result as hubServerExist.
	 */
	public boolean hasHubServer() {
		if(getHubServer() != null) {
			return true;
		}
		return false;
	}

	public boolean isHubConnect() {
		return allowHubconnect;
	}

	public boolean isBungeecordCommandsDisabled() {
		return disableBungeecordCommands;
	}

	public boolean isBukkitCommandsDisabled() {
		return disableBukkitCommands;
	}

	public boolean isChatDisabled() {
		return disableChat;
	}

	/**
	 * Returns the stored list itself, so changes made by callers change this manager's state.
	 */
	public List<String> getAllowedBukkitCommands() {
		return allowedBukkitCommands;
	}

	public List<String> getAllowedBungeecordCommands() {
		return allowedBungeecordCommands;
	}

	/**
	 * Replaces the stored list reference; the config file is not updated here.
	 */
	public void setAllowedBukkitCommands(List<String> commandList) {
		allowedBukkitCommands = commandList;
	}

	public void setAllowedBungeecordCommands(List<String> commandList) {
		allowedBungeecordCommands = commandList;
	}

	public boolean isOfflineTimeExpiration() {
		return offlineTimeExpiration;
	}

	public String getAliasCommandJail() {
		return aliasCommandJail;
	}

	public String getAliasCommandUnJail() {
		return aliasCommandUnJail;
	}

	public String getAliasCommandCheck() {
		return aliasCommandCheck;
	}

	/**
	 * Gives each stored user without a lastlogout the current time, and leaves existing values
	 * alone. For example, if user "a" already has one and "b" does not, only "b" is set. Nothing
	 * is saved here: loadConfig's save writes the change.
	 */
	public void checkOldUserConfig() {
		if(Main.getConfig().get("users") == null) {
			return;
		}
		// Seconds since the epoch, not milliseconds.
		long time = System.currentTimeMillis()/1000;
		for(String name:Main.getConfig().getSection("users").getKeys()) {
			if(Main.getConfig().get("users."+name+".lastlogout") == null) {
				Main.getConfig().set("users."+name+".lastlogout", time);
			}
		}
	}

}
