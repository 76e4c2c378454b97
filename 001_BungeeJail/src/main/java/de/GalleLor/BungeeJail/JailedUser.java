/*
 * Models one player's jail record, mirrored in the plugin config under users.<name> with a reason
 * and a time in seconds. Constructing one registers it in JailManager and loads any saved entry.
 * jailUser writes a new record and moves an online player to the jail server, and unJail deletes
 * it and sends them to the hub. checkUnjail starts an async countdown when none is flagged as
 * running: it lowers jailTime each second, saves the remainder when the player leaves and unjails
 * at zero.
 */
package de.GalleLor.BungeeJail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.protocol.packet.Chat;

public class JailedUser {
	
	
	private String name;
	private String jailReason;
	private long jailTime;
	private boolean isJailed;
	/**
	 * This flag marks a running countdown so checkUnjail won't start a second one. It is cleared
	 * when the player leaves the jail server or is unjailed while online.
	 */
	private boolean jailThread = false;
	
	public JailedUser(String name){
		this.name = name;
		Main.getJailManager().addUser(this);
		loadConfig();
	}
	
	public boolean isOnline(){
		if(BungeeCord.getInstance().getPlayer(name)!=null){
			return true;
		}else{
			return false;
		}
	}
	
	public void startJailThread() {
		jailThread = true;
		// The condition is fixed when the task starts, so an offline player, a record that isn't
		// jailed or a negative, permanent time makes the task end at once. Otherwise only a break
		// ends the loop.
		final boolean loop = isOnline() && isJailed && jailTime >= 0;
		BungeeCord.getInstance().getScheduler().runAsync(Main.getInstance(), new Runnable() {
			@Override
			public void run() {
				// Counts down once per second; only keeps going while the player is online in the jail server
				while(loop){
					try {
						Thread.sleep(1000);
						jailTime = jailTime - 1;
						// When the player goes offline the remaining seconds are saved, so the
						// next load resumes from there.
						if(!isOnline()) {
							Main.getConfig().set("users."+name+".time", jailTime);
							Main.saveConfig();
							break;
						}
						// On any server other than the jail server the flag is cleared before
						// stopping, so a later checkUnjail can start a new countdown.
						if(isJailed && getPlayer().getServer() != null && getPlayer().getServer().getInfo() != null && !getPlayer().getServer().getInfo().equals(Main.getJailManager().getJailServer())) {
							jailThread = false;
							break;
						}
						if(isJailed){
							// A time that reaches 0 or less releases the player through unJail.
							if(jailTime <= 0){
								unJail();
								break;
							}else{
								// A message goes out when the remaining seconds equal a listed
								// mark: with 60 in the list it fires once, on the tick where
								// jailTime becomes 60.
								int time = (int) jailTime;
								if(Main.getJailManager().getAnnouncementList().contains(time)) {
									String msg = Main.getMessages().TARGETUNJAILANNOUNCEMENT;
									msg = msg.replace("{[<TIME>]}", jailTime+"s");
									msg = ChatColor.translateAlternateColorCodes('&', msg);
									getPlayer().sendMessage(Main.getMessages().PLUGINPREFIX + msg);
								}
								if(Main.getMessages().TIMELEFTACTIONBAR!=null){
									// The action bar position shows the text there. The
									// configured text is inserted into the JSON as it is.
									getPlayer().unsafe().sendPacket(new Chat("{\"text\":\""+ Main.getMessages().TIMELEFTACTIONBAR.replace("{[<TIME>]}", jailTime+"")+"\"}", (byte) ChatMessageType.ACTION_BAR.ordinal()));
								} 
								continue;
							}
						}
						// This is reached once the record is no longer jailed, for example after a
						// command unjailed the player, and it stops the task.
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
	}
	
	/**
	 * The mere presence of users.<name> counts as jailed. The time is read as an int into the long
	 * field.
	 */
	public void loadConfig(){
		if(Main.getConfig().get("users."+name) != null){
			isJailed = true;
			jailReason = Main.getConfig().getString("users."+name+".reason");
			jailTime = Main.getConfig().getInt("users."+name+".time");
		}else{
			isJailed = false;
		}
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getJailReason(){
		return this.jailReason;
	}
	
	public long getJailedTime(){
		return this.jailTime;
	}
	
	public ProxiedPlayer getPlayer() {
		return BungeeCord.getInstance().getPlayer(name);
	}
	
	/**
	 * Gives the release moment as now plus jailTime seconds, formatted as dd.MM.yy HH:mm:ss: with
	 * 90 seconds left it shows a time 1.5 minutes ahead.
	 */
	public String getJailedDate() {
		Calendar gc = new GregorianCalendar();
		gc.setTimeInMillis(System.currentTimeMillis()+(jailTime*1000));
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
		return df.format(gc.getTime());
	}
	/**
	 * Only exactly 0 counts as over, so negative permanent times return false.
	 */
	public boolean isTimeOver(){
		if(jailTime==0){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isJailed(){
		return this.isJailed;
	}
	/**
	 * The config entry is removed and isJailed cleared. The player is moved to the hub only when
	 * they are online.
	 */
	public void unJail(){
		Main.getConfig().set("users."+name, null);
		Main.saveConfig();
		isJailed = false;
		if(isOnline()){
			if(Main.getJailManager().hasHubServer()) {
				BungeeCord.getInstance().getPlayer(name).connect(Main.getJailManager().getHubServer());
			}
			String msg = Main.getMessages().TARGETUNJAILED;
			msg = msg.replace("{[<REASON>]}", getJailReason());
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			getPlayer().sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			jailThread = false;
		}
	}
	
	/**
	 * Always returns false; its only effect is starting the countdown for a jailed record with no
	 * running one.
	 */
	public boolean checkUnjail(){
		if(isJailed && !jailThread){
			startJailThread();
		}
		return false;
	}
	
	public void remove() { Main.getJailManager().removeUser(this); }
	/**
	 * The player is connected before the record is saved. A negative number of seconds is stored
	 * as given, so the countdown never loops and the jail has no end.
	 */
	public void jailUser(String reason, int seconds){
		jailReason = reason;
		jailTime = seconds;
		isJailed = true;
		if(isOnline()){
			getPlayer().connect(Main.getJailManager().getJailServer());
		}
		Main.getConfig().set("users."+name+".reason", jailReason);
		Main.getConfig().set("users."+name+".time", jailTime);
		Main.saveConfig();
	}
}
