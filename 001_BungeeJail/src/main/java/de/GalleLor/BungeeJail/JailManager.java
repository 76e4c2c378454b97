/*
 * Holds the proxy-wide jail settings read from the plugin config and the in-memory list of
 * JailedUser objects that other classes look up by name. loadConfig copies the jail and hub server
 * names, the hub-connect, command-blocking and chat flags, the allowed command lists and the
 * announcement second marks, and the constructor runs it once. Server getters resolve the stored
 * names against the proxy's registered servers on every call instead of caching a ServerInfo.
 */
package de.GalleLor.BungeeJail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;

public class JailManager {
	
	/**
	 * JailedUser constructors add themselves here, and lookups scan in order, so for duplicate
	 * names the first entry wins.
	 */
	private List<JailedUser> users = new ArrayList<JailedUser>();
	private String jailServer = "nullJail";
	private String hubServer = "nullHub";
	private boolean allowHubconnect,
	disableBukkitCommands, 
	disableBungeecordCommands, 
	disableChat;
	private List<String> allowedBukkitCommands = new ArrayList<String>();
	private List<String> allowedBungeecordCommands = new ArrayList<String>();
	private List<Integer> announcementList = new ArrayList<Integer>();
	
	public JailManager(){
		loadConfig();
	}
	public void loadConfig() {
		jailServer = Main.getConfig().getString("settings.jailserver");
		// The warning uses an exact, case-sensitive key match, while getJailServer matches
		// ignoring case, so a name that differs only in case logs a warning yet still resolves.
		if(!BungeeCord.getInstance().getServers().containsKey(jailServer)){
			Main.getInstance().getLogger().warning("Server: '"+jailServer+"' could not be found on BungeeCord(Config). (Case sensitive!)");
		}
		hubServer = Main.getConfig().getString("settings.hubserver");
		if(!BungeeCord.getInstance().getServers().containsKey(hubServer)){
			Main.getInstance().getLogger().warning("Server: '"+hubServer+"' could not be found on BungeeCord(Config). (Case sensitive!)");
		}
		allowHubconnect = Main.getConfig().getBoolean("settings.allow-hubconnect");
		disableBukkitCommands = Main.getConfig().getBoolean("settings.disable-bukkit-commands");
		disableBungeecordCommands = Main.getConfig().getBoolean("settings.disable-bungeecord-commands");
		disableChat = Main.getConfig().getBoolean("settings.disable-chat");
		// Each allowed list is replaced only when its key exists, otherwise the previous list,
		// empty at first, stays.
		if(Main.getConfig().get("settings.allowedbungeecordcommands")!=null)
			allowedBungeecordCommands = Main.getConfig().getStringList("settings.allowedbungeecordcommands");
		if(Main.getConfig().get("settings.allowedbukkitcommands")!=null)
			allowedBukkitCommands = Main.getConfig().getStringList("settings.allowedbukkitcommands");
		// Entries that aren't integers are skipped silently. The list is appended to without
		// clearing, which doesn't change the contains check JailedUser runs on it.
		for(String announcement : Main.getConfig().getStringList("settings.announcementlist")){
			try{
				announcementList.add(Integer.parseInt(announcement));
			} catch(Exception ex) {}
		}
		
	}
	public void addUser(JailedUser user){
		this.users.add(user);
	}
	
	public List<Integer> getAnnouncementList() {
		return announcementList;
	}
	
	public void removeUser(JailedUser user){
		this.users.remove(user);
	}
	/**
	 * If no user matches, the lookup yields null and List.remove(null) leaves the list unchanged.
	 */
	public void removeUser(String name){
		this.users.remove(getJailedUserByName(name));
	}
	public boolean jailedUserExistByName(String name) {
		if(getJailedUserByName(name) != null) {
			return true;
		}
		return false;
	}
	/**
	 * The name comparison ignores case, so "Steve" finds an entry stored as "steve". Returns null
	 * when nothing matches.
	 */
	public JailedUser getJailedUserByName(String name) {
		Iterator<JailedUser> iterator = users.iterator();
		while(iterator.hasNext()) {
			JailedUser jailedUser = iterator.next();
			if(jailedUser.getName().equalsIgnoreCase(name)) {
				return jailedUser;
			}
		}
		return null;
	}
	public String getJailServerName(){
		return jailServer;
	}
	
	public boolean jailServerExist(){
		if(getJailServer()!=null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns the first registered server whose name equals the configured jail name ignoring
	 * case, or null if none does.
	 */
	public ServerInfo getJailServer() {
		Iterator<ServerInfo> iterator = BungeeCord.getInstance().getServers().values().iterator();
		while(iterator.hasNext()) {
			ServerInfo si = iterator.next();
			if(si.getName().equalsIgnoreCase(jailServer)) {
				return si;
			}
		}
		return null;
	}
	
	public boolean hubServerExist(){
		if(getHubServer()!=null){
			return true;
		}else{
			return false;
		}
	}
	public ServerInfo getHubServer() {
		Iterator<ServerInfo> iterator = BungeeCord.getInstance().getServers().values().iterator();
		while(iterator.hasNext()) {
			ServerInfo si = iterator.next();
			if(si.getName().equalsIgnoreCase(hubServer)) {
				return si;
			}
		}
		return null;
	}
	public boolean hasHubServer() {
		if(getHubServer()!=null) {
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
	 * Both getters return the live lists, so changes made by a caller show up in the manager.
	 */
	public List<String> getAllowedBukkitCommands() {
		return allowedBukkitCommands;
	}
	
	
	public List<String> getAllowedBungeecordCommands() {
		return allowedBungeecordCommands;
	}
	public void setAllowedBukkitCommands(List<String> commandList) {
		allowedBukkitCommands = commandList;
	}
	public void setAllowedBungeecordCommands(List<String> commandList) {
		allowedBungeecordCommands = commandList;
	}
	
	
}
