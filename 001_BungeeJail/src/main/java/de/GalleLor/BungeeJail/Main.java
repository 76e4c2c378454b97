/*
 * Runs a BungeeCord proxy plugin that keeps jailed players on a jail server. It holds one shared
 * YAML configuration, the JailManager and the Messages in static fields. onEnable loads or creates
 * config.yml, builds the manager, listener, command and message texts, and checks whether
 * MultiLobby is present. The event handlers look up a JailedUser by player name through the
 * JailManager: login and disconnect create or remove entries, server connects are redirected or
 * cancelled, and chat and commands on the jail server are filtered by the configured switches.
 * Jail messages fill the {[<TIME>]} and {[<REASON>]} placeholders and translate '&' colour codes
 * before they are sent after the prefix.
 */
package de.GalleLor.BungeeJail;

import com.google.common.io.Files;

import cz.gameteam.dakado.multilobby.MultiLobby;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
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
	 * Proxy command names mapped to Command objects. It stays null until getCommandMap fills it,
	 * on the first command a jailed player sends from the jail server.
	 */
	public Map<String,Command> commandMap;
	/**
	 * Set to true in onEnable only when the MultiLobby plugin and its instance both exist. It
	 * switches hub routing to the least-filled server of the lobby group.
	 */
	private boolean useMultiLobby = false;
	
	private static Configuration config;
	private static File configFile;
	
	private static JailManager jailManager;
	
	public static Main main;
	public static Messages messages;
	public void onEnable() {
		// Assigned first because saveConfig reports failures through getInstance, and loadConfig
		// may call saveConfig.
		main = this;
		// The config must be loaded before Messages is built, because its constructor reads every
		// message key from it.
		loadConfig();
		jailManager = new JailManager();
		ProxyServer.getInstance().getPluginManager().registerListener(this, this);
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Command_BUNGEEJAIL());
		messages = new Messages();
		// Both checks must pass: the plugin is registered with the proxy and MultiLobby has an
		// instance to query.
		if(BungeeCord.getInstance().getPluginManager().getPlugin("MultiLobby") != null) {
			if(MultiLobby.getInstance() != null) {
				useMultiLobby = true;
				System.out.println("MultiLobby Plugin was found and ingetrated.");
			}
		}
	}
	
	public static Messages getMessages() {
		return messages;
	}
	
	public void onDisable() {
		saveConfig();
	}
	
	public static Main getInstance() {
		return main;
	}
	
	/**
	 * Returns the current moment; the calendar round trip yields the same time as new Date().
	 */
	public Date getDate() {
		Calendar gc = new GregorianCalendar();
		gc.setTime(new Date());
		return gc.getTime();
	}
	
	// Reads the proxy's registered commands via reflection to tell BungeeCord commands from server commands
	public void getCommandMap() {
		// On failure the stack trace is printed, commandMap stays null and the "loaded" line is
		// still printed.
		try {
			Field commandField = PluginManager.class.getDeclaredField("commandMap");
			commandField.setAccessible(true);
			commandMap = (Map)commandField.get(this.getProxy().getPluginManager());
		}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Commands were loaded.");
	}
	
	public static Configuration getConfig() {
		return config;
	}
	
	/**
	 * Joins the array elements from startIndex onward with single spaces. Example: startIndex 1
	 * over ["jail","Bob","spam"] builds " Bob spam", and replaceFirst drops the leading space to
	 * give "Bob spam". A startIndex at or past the end returns "".
	 */
	public static String arrayToString(int startIndex, final String[] array) {  
		String result = "";
		for (int i = startIndex; i < array.length; ++i) {
			result = result + " " + array[i];
		}
		result = result.replaceFirst(" ", "");
		return result;
	}
	
	public static JailManager getJailManager() {
		return jailManager;
	}

	public void loadConfig() {
        try {
            // Creates the data folder and an empty config.yml when they are missing, so the load
            // below reads an empty YAML file instead of failing on a missing one.
            if(!getDataFolder().exists()) {
                getDataFolder().mkdir();
            }
            configFile = new File(getDataFolder().getPath(),"config.yml");
            if(!configFile.exists()) {
            	configFile.createNewFile();
            }
            InputStream configinputstream = Files.asByteSource(configFile).openStream();
            try {
            	config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new BufferedReader(new InputStreamReader(configinputstream)));
            } finally {
            	configinputstream.close();
            }
            // A config with no settings section gets the jail and hub server names, the
            // announcement list and the default messages, and is then written out.
            // Messages.createDefaultMessages works on the config assigned just above.
            if(config.get("settings") == null) {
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
            // Checked on its own, so a config that has settings but lacks allow-hubconnect still
            // gets these four switches, each defaulting to false.
            if(config.get("settings.allow-hubconnect") == null) {
            	config.set("settings.allow-hubconnect", false);
            	config.set("settings.disable-bukkit-commands", false);
            	config.set("settings.disable-bungeecord-commands", false);
            	config.set("settings.disable-chat", false);
            	saveConfig();
            }
        } catch (IOException e) {
            // Only an I/O failure is caught. The config keeps its earlier value, which is null on
            // the first load.
            getLogger().warning("Config could not be created or loaded!");
        }
    }
	
	/**
	 * Server names of the MultiLobby group "Lobbies". The callers in this class reach it only when
	 * useMultiLobby is true.
	 */
	public List<String> getMultiLobbys() {
		return MultiLobby.getInstance().getGroup("Lobbies").getServers();
	}
	
	/**
	 * Picks the lobby with the fewest players. Ties keep the earlier lobby, because only a
	 * strictly smaller count replaces it. Example: lobby1 with 5 players, lobby2 with 3 and lobby3
	 * with 3 gives lobby2. An empty group returns null.
	 */
	public ServerInfo getNextMultiLobby() {
		ServerInfo info = null;
		for(String serverName : getMultiLobbys()) {
			if(info == null) {
				info = BungeeCord.getInstance().getServerInfo(serverName);
			}else {
				if(info.getPlayers().size() > BungeeCord.getInstance().getServerInfo(serverName).getPlayers().size()) {
					info = BungeeCord.getInstance().getServerInfo(serverName);
				}
			}
		}
		return info;
	}
	
	/**
	 * Matches the name against the lobby group without regard to case.
	 */
	public boolean containsMultiLobby(String serverName) {
		for(String name : getMultiLobbys()) {
			if(name.equalsIgnoreCase(serverName)) {
				return true;
			}
		}
		return false;
	}
    
    public void reloadConfig() {
    	// The file is re-read first, so that the messages and the manager pick up the new values.
    	loadConfig();
    	messages.loadMessages();
    	jailManager.loadConfig();
    }
    
    public static void saveConfig() {
        try {
        	// Writes the shared config to configFile, so loadConfig must have set both beforehand.
        	ConfigurationProvider.getProvider(YamlConfiguration.class).save(config,configFile);
        } catch (IOException e) {
            getInstance().getLogger().warning("Config could not be saved!");
            e.printStackTrace();
        }
    }
	
    @EventHandler
    public void onPlayerLogin(PostLoginEvent e) {
    	// Each player who logs in gets a JailedUser built for their name when the manager has none
    	// under that name.
    	if(!jailManager.jailedUserExistByName(e.getPlayer().getName())) {
    		new JailedUser(e.getPlayer().getName());
    	}
    }
    
    @EventHandler
    public void onDisconnectEvent(PlayerDisconnectEvent e) {
    	// Calls remove on the player's JailedUser, if one exists, when the player leaves the
    	// proxy.
    	if(jailManager.jailedUserExistByName(e.getPlayer().getName())) {
    		JailedUser jailedUser = jailManager.getJailedUserByName(e.getPlayer().getName());
    		jailedUser.remove();
    	}
    }
    
    @EventHandler
    public void onServerConnect(ServerConnectEvent e) {
    	if(jailManager.jailedUserExistByName(e.getPlayer().getName())) {
    		JailedUser jailedUser = jailManager.getJailedUserByName(e.getPlayer().getName());
    		if(jailedUser.isJailed()) {
        		// Routing applies only while checkUnjail returns false for a jailed user. When it
        		// returns true, the connect is cancelled.
        		if(!jailedUser.checkUnjail()) {
        			// No current server means the player is just joining the proxy. If hub connect
        			// is allowed, they go to the least-filled lobby or to the hub. Otherwise they
        			// are sent to the jail server with the join message.
        			if(e.getPlayer().getServer() == null) {
        				if(jailManager.isHubConnect()) {
        					if(useMultiLobby) {
        						e.setTarget(getNextMultiLobby());
        					}else {
								e.setTarget(getJailManager().getHubServer());
        					}
        				}else {
							e.setTarget(getJailManager().getJailServer());
		                	String msg = getMessages().JAILMESSAGEONJOIN;
		                	// A negative jailed time is shown as "forever". Otherwise the seconds
		                	// get an "s" appended, so 120 becomes "120s".
		                	if(jailedUser.getJailedTime() < 0L) {
		                		msg = msg.replace("{[<TIME>]}", "forever");
		                	}else {
		                		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
		                	}
		                	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
		                	msg = ChatColor.translateAlternateColorCodes('&', msg);
		                	e.getPlayer().sendMessage(getMessages().PLUGINPREFIX+msg);
        				}
            			return;
            		}else {
            			// From the jail server, the only permitted moves are to a lobby group
            			// server or to the hub, and only when hub connect is enabled. Every other
            			// target is cancelled with the other-server message.
            			if(e.getPlayer().getServer().getInfo().equals(getJailManager().getJailServer())){
            				if(jailManager.isHubConnect()) {
            					if(useMultiLobby) {
            						if(containsMultiLobby(e.getTarget().getName())) {
            	            			return;
            	            		}
            					}else {
	        						if(e.getTarget().equals(jailManager.getHubServer())) {
		            					return;
		            				}
	        					}
            				}
            				e.setCancelled(true);
        					String msg = getMessages().JAILMESSAGEONOTHERSERVERJOIN;
                        	if(jailedUser.getJailedTime() < 0L) {
                        		msg = msg.replace("{[<TIME>]}", "forever");
                        	}else {
                        		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
                        	}
                        	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
                        	msg = ChatColor.translateAlternateColorCodes('&', msg);
                        	e.getPlayer().sendMessage(getMessages().PLUGINPREFIX+msg);
            				return;
            			}else {
            				if(e.getTarget().equals(getJailManager().getJailServer())) {
            					if(e.getPlayer().getServer().getInfo().equals(getJailManager().getJailServer())){
            						if(jailManager.isHubConnect()) {
            							if(useMultiLobby) {
            								if(containsMultiLobby(e.getTarget().getName())) {
                    	            			return;
                    	            		}
            							}else {
			        						if(e.getTarget().equals(jailManager.getHubServer())) {
				            					return;
				            				}
		        						}
            						}
            						e.setCancelled(true);
                					String msg = getMessages().JAILMESSAGEONOTHERSERVERJOIN;
                                	if(jailedUser.getJailedTime() < 0L) {
                                		msg = msg.replace("{[<TIME>]}", "forever");
                                	}else {
                                		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
                                	}
                                	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
                                	msg = ChatColor.translateAlternateColorCodes('&', msg);
                                	e.getPlayer().sendMessage(getMessages().PLUGINPREFIX+msg);
            						return;
            					}else {
            						// The connect goes to the jail server and the player is told
            						// the time and reason.
            						e.setTarget(getJailManager().getJailServer());
		                        	String msg = getMessages().JAILMESSAGEONJOIN;
		                        	if(jailedUser.getJailedTime() < 0L) {
		                        		msg = msg.replace("{[<TIME>]}", "forever");
		                        	}else {
		                        		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
		                        	}
		                        	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
		                        	msg = ChatColor.translateAlternateColorCodes('&', msg);
		                        	e.getPlayer().sendMessage(getMessages().PLUGINPREFIX+msg);
            						return;
            					}
            				}else {
            					// A target other than the jail server is replaced by the jail
            					// server, and the player gets the join message.
            					e.setTarget(getJailManager().getJailServer());
	                        	String msg = getMessages().JAILMESSAGEONJOIN;
	                        	if(jailedUser.getJailedTime() < 0L) {
	                        		msg = msg.replace("{[<TIME>]}", "forever");
	                        	}else {
	                        		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
	                        	}
	                        	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
	                        	msg = ChatColor.translateAlternateColorCodes('&', msg);
	                        	e.getPlayer().sendMessage(getMessages().PLUGINPREFIX+msg);
            					return;
            				}
            			}
            		}
        		}else {
        			e.setCancelled(true);
        		}
        	}
    	}
    }
    
    
    @EventHandler
    public void onPlayerChat(ChatEvent e) {
    	ProxiedPlayer player = (ProxiedPlayer) e.getSender();
    	// Filtering applies only when this user is jailed and currently on the jail server.
    	JailedUser jailedUser = jailManager.getJailedUserByName(player.getName());
    	if(jailedUser.isJailed()) {
    		if(player.getServer().getInfo().equals(jailManager.getJailServer())) {
    			if(e.isCommand()) {
    				if(commandMap == null) {
    	                getCommandMap();
    	            }
    				// Takes the first word without its slash: "/Tp Bob" gives "Tp", which is
    				// looked up as "tp".
    				String cmd = e.getMessage().split(" ")[0].replaceFirst("/", "");
    				
    				// Names found in the proxy command map fall under the BungeeCord switch and
    				// its allow list. Every other command is treated as a server command under the
    				// Bukkit switch.
    				if(commandMap.containsKey(cmd.toLowerCase())) {
        				if(getJailManager().isBungeecordCommandsDisabled()) {
            	        	// A command passes if it is in the allow list or the player has the
            	        	// permission node for it. Both checks use the lower-cased name, as
            	        	// the map lookup above does.
            	        	if(jailManager.getAllowedBungeecordCommands().contains(cmd.toLowerCase()) || player.hasPermission("bungeejail.command.bungeecord.allow." + cmd.toLowerCase())) {
            	        		return;
            	        	}
            	        	
            	        	player.sendMessage(getMessages().PLUGINPREFIX+getMessages().NOPERMISSION);
    						e.setCancelled(true);
    			        }
        			} else {
        				if(getJailManager().isBukkitCommandsDisabled()) {
        					// Server commands follow the same rule, with their own allow list and
        					// permission prefix.
        					if(jailManager.getAllowedBukkitCommands().contains(cmd.toLowerCase()) || player.hasPermission("bungeejail.command.bukkit.allow." + cmd.toLowerCase())) {
            	        		return;
            	        	}
            	        	
            	        	player.sendMessage(getMessages().PLUGINPREFIX+getMessages().NOPERMISSION);
    						e.setCancelled(true);
    					}
        			}
    			}else {
    				// Plain chat is blocked with the jailed message only when chat is disabled and
    				// the player lacks bungeejail.chat.exempt.
    				if(getJailManager().isChatDisabled()) {
    					if(player.hasPermission("bungeejail.chat.exempt")) {
        	        		return;
        	        	}
    					
    					String msg = getMessages().TARGETJAILED;
                    	if(jailedUser.getJailedTime() < 0L) {
                    		msg = msg.replace("{[<TIME>]}", "forever");
                    	}else {
                    		msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime() + "s");
                    	}
                    	msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
                    	msg = ChatColor.translateAlternateColorCodes('&', msg);
                    	player.sendMessage(getMessages().PLUGINPREFIX+msg);
						e.setCancelled(true);
    				}
    			}
    			
    		}
    	}
    	
    }
}
