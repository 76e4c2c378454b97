/*
 * Holds the configurable chat texts as public fields that Main reads when it builds player
 * messages. loadMessages copies each text from the settings.messages section of the shared config,
 * so Main.getConfig must already be loaded. The constructor runs it once, and Main.reloadConfig
 * runs it again after re-reading the file. createDefaultMessages writes a default for every key
 * and saves the file; Main calls it while filling a new config, before this class is constructed.
 */
package de.GalleLor.BungeeJail;

import net.md_5.bungee.api.ChatColor;

public class Messages {
	
	public String PLUGINPREFIX;
	public String NOPERMISSION;
	public String CMDTARGETJAILED;
	public String CMDCHECKTARGETJAILED;
	public String CMDTARGETUNJAILED;
	public String CMDTARGETJAILEDBROADCAST;
	public String CMDTARGETISNOTINJAIL;
	public String DEFAULTJAILREASON;
	public String TARGETJAILED;
	public String JAILMESSAGEONOTHERSERVERJOIN;
	public String JAILMESSAGEONJOIN;
	public String TARGETUNJAILANNOUNCEMENT;
	public String TARGETUNJAILED;
	public String TIMELEFTACTIONBAR;
	
	public Messages() {
		this.loadMessages();
	}
	
	/**
	 * Overwrites every field from the config, so a reload replaces all texts at once.
	 */
	public void loadMessages() {
		PLUGINPREFIX = Main.getConfig().getString("settings.messages.pluginprefix");
		NOPERMISSION = Main.getConfig().getString("settings.messages.nopermission");
		CMDTARGETJAILED = Main.getConfig().getString("settings.messages.cmdtargetjailed");
		CMDCHECKTARGETJAILED = Main.getConfig().getString("settings.messages.cmdchecktargetjailed");
		CMDTARGETUNJAILED = Main.getConfig().getString("settings.messages.cmdtargetunjailed");
		CMDTARGETJAILEDBROADCAST = Main.getConfig().getString("settings.messages.cmdtargetjailedbroadcast");
		CMDTARGETISNOTINJAIL = Main.getConfig().getString("settings.messages.cmdtargetisnotinjail");
		DEFAULTJAILREASON = Main.getConfig().getString("settings.messages.defaultjailreason");
		TARGETJAILED = Main.getConfig().getString("settings.messages.targetjailed");
		JAILMESSAGEONJOIN = Main.getConfig().getString("settings.messages.jailmessageonjoin");
		JAILMESSAGEONOTHERSERVERJOIN = Main.getConfig().getString("settings.messages.jailmessageonotherserverjoin");
		TARGETUNJAILANNOUNCEMENT = Main.getConfig().getString("settings.messages.targetunjailannouncement");
		TARGETUNJAILED = Main.getConfig().getString("settings.messages.targetunjailed");
		// Only the action bar text is colour-translated here. Main translates the jail texts after
		// filling their placeholders, and sends the prefix and no-permission texts as stored.
		TIMELEFTACTIONBAR = ChatColor.translateAlternateColorCodes('&', Main.getConfig().getString("settings.messages.timeleftactionbar"));
	}
	
	public static void createDefaultMessages() {
		// The defaults use section-sign colour codes directly, so they need no translation.
		// Placeholders such as {[<TARGET>]}, {[<TIME>]} and {[<REASON>]} stay in the text for the
		// sending code to replace.
		Main.getConfig().set("settings.messages.pluginprefix", "§8[§6BungeeJail§8] §e");
		Main.getConfig().set("settings.messages.nopermission", "§cYou don't have permission to use this command!");
    	Main.getConfig().set("settings.messages.cmdtargetjailed", "§eYou have been jailed §7{[<TARGET>]}§e for §7{[<TIME>]}§e. Reason: §7{[<REASON>]}");
    	Main.getConfig().set("settings.messages.cmdchecktargetjailed", "§ePlayer §7{[<TARGET>]}§e is for §7{[<TIME>]}§e in Jail. Reason: §7{[<REASON>]}");
    	Main.getConfig().set("settings.messages.cmdtargetunjailed", "§eYou have been released §7{[<TARGET>]}");
    	Main.getConfig().set("settings.messages.cmdtargetjailedbroadcast", "§ePlayer §7{[<TARGET>]}§e is for §7{[<TIME>]}§e in Jail. Reason: §7{[<REASON>]}");
    	Main.getConfig().set("settings.messages.cmdtargetisnotinjail", "§7{[<TARGET>]}§e is not in jail.");
    	Main.getConfig().set("settings.messages.defaultjailreason", "§cYou have committed a crime");
    	Main.getConfig().set("settings.messages.targetjailed", "§eYou have been jailed for §7{[<TIME>]}§e, because §7{[<REASON>]}");
    	Main.getConfig().set("settings.messages.jailmessageonjoin", "§eYou have been jailed for §7{[<TIME>]}§e, because §7{[<REASON>]}");
    	Main.getConfig().set("settings.messages.jailmessageonotherserverjoin", "§cYou can't join the server since you are in jail.");
    	Main.getConfig().set("settings.messages.targetunjailannouncement", "§eYou will be released in §7{[<TIME>]}");
    	Main.getConfig().set("settings.messages.targetunjailed", "§eYou were released");
    	// The "s" follows the placeholder, so this text expects a plain number of seconds in
    	// {[<TIME>]}.
    	Main.getConfig().set("settings.messages.timeleftactionbar", "§bTime left in jail: §7{[<TIME>]}s");
    	// Writes the file right after the defaults are set; loadConfig saves once more afterwards.
    	Main.saveConfig();
	}
}
