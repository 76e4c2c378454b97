/*
 * Tracks one player's jail state, which is mirrored in the config under users.<name>. Creating an
 * object registers it with the jail manager and reads the reason, remaining seconds and last
 * logout from that section. jailUser writes a new sentence and sends an online player to the jail
 * server; unJail deletes the section and sends the player to the hub. startJailThread runs an
 * async countdown that lowers the remaining seconds, announces them, and writes the rest back once
 * the player goes offline or leaves the jail. The jailThread flag is shared between that task and
 * the other methods and is how the task is told to stop.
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
	/**
	 * Remaining jail seconds. A negative value means jailed forever and is never counted down,
	 * because the countdown only starts when this is 0 or more.
	 */
	private long jailTime;
	/**
	 * Epoch seconds of the last recorded logout. It stays 0 when none was stored, which the login
	 * handler treats as nothing to subtract.
	 */
	private long lastLogout;

	private boolean isJailed;
	/**
	 * True while a countdown task is meant to run. The task and stopJailThread clear it, and the
	 * task exits by saving once it sees false.
	 */
	private boolean jailThread = false;

	public JailedUser(String name) {
		this.name = name;
		// Registered before loadConfig, so the manager holds the user even when it has no config
		// entry.
		Main.getJailManager().addUser(this);
		loadConfig();
	}

	public boolean isOnline() {
		if (BungeeCord.getInstance().getPlayer(name) != null) {
			return true;
		}
		return false;
	}

	public void stopJailThread() {
		jailThread = false;
	}

	public void startJailThread() {
		jailThread = true;
		// Evaluated only once: if the player is offline, not jailed or jailed forever, the task's
		// loop never runs and nothing is counted down.
		boolean loop = isOnline() && isJailed && jailTime >= 0;
		BungeeCord.getInstance().getScheduler()
				.runAsync(Main.getInstance(), new Runnable() {
					@Override
					public void run() {
						// Counts the jail time down once per second; the loop ends when
						// the user is released or stops the countdown, saving the rest
						while (loop) {
							try {
								Thread.sleep(1000);
								jailTime--;
								// Going offline stops the countdown; the save further down then
								// records the remaining seconds and the logout time.
								if (!isOnline()) {
									jailThread = false;
								}
								if (isJailed) {
									// Being on any server other than the jail stops the countdown.
									// The exception is a player on the hub while both offline time
									// expiration and hub connect are enabled, whose time keeps
									// running.
									if (jailThread
											&& getPlayer().getServer() != null
											&& getPlayer().getServer()
													.getInfo() != null
											&& !(Main.getJailManager()
													.isOfflineTimeExpiration() && Main
													.getJailManager()
													.isHubConnect()
													&& Main.getJailManager()
															.getHubServer()
															.equals(getPlayer()
																	.getServer()
																	.getInfo())))
										if (!getPlayer()
												.getServer()
												.getInfo()
												.equals(Main.getJailManager()
														.getJailServer())) {
											jailThread = false;
										}
									// Reaching zero releases the player. unJail leaves isJailed
									// false, so the loop falls through to the break below.
									if (jailThread && jailTime <= 0L) {
										unJail();
									} else {
										// An announcement is sent when the remaining seconds equal
										// an entry of the manager's announcement list, e.g. at 30
										// seconds with the default list.
										int remaining = (int) jailTime;
										if (jailThread
												&& Main.getJailManager()
														.getAnnouncementList()
														.contains(remaining)) {
											String msg = Main.getMessages().TARGETUNJAILANNOUNCEMENT;
											msg = msg.replace("{[<TIME>]}",
													jailTime + "s");
											msg = ChatColor
													.translateAlternateColorCodes(
															'&', msg);
											getPlayer().sendMessage(
													Main.getMessages().PLUGINPREFIX
															+ msg);
										}
										if (jailThread
												&& Main.getMessages().TIMELEFTACTIONBAR != null) {
											// The action bar position shows the time left above
											// the hotbar each second.
											getPlayer()
													.unsafe()
													.sendPacket(
															new Chat(
																	"{\"text\":\""
																			+ Main.getMessages().TIMELEFTACTIONBAR
																					.replace(
																							"{[<TIME>]}",
																							jailTime
																									+ "")
																			+ "\"}",
																	(byte) ChatMessageType.ACTION_BAR.ordinal()));
										}
										// The rest in seconds is saved together with the current
										// epoch seconds, so the login handler can later subtract
										// the time spent offline.
										if (!jailThread) {
											Main.getConfig().set(
													"users." + name + ".time",
													jailTime);
											Main.getConfig().set(
													"users." + name
															+ ".lastlogout",
													(System
															.currentTimeMillis() / 1000L));
											Main.saveConfig();
											return;
										}
										continue;
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt ends the countdown: the next pass saves the rest.
								jailThread = false;
								continue;
							}
							break;
						}
					}
				});
	}

	public void loadConfig() {
		// An existing users.<name> section is what marks the player as jailed. lastLogout keeps
		// its old value when that key is missing.
		if (Main.getConfig().get("users." + name) != null) {
			isJailed = true;
			jailReason = Main.getConfig().getString(
					"users." + name + ".reason");
			jailTime = Main.getConfig().getInt("users." + name + ".time");
			if (Main.getConfig().get("users." + name + ".lastlogout") != null) {
				lastLogout = Main.getConfig().getLong(
						"users." + name + ".lastlogout");
			}
		} else {
			isJailed = false;
		}
	}

	public String getName() {
		return name;
	}

	public String getJailReason() {
		return jailReason;
	}

	public long getJailedTime() {
		return jailTime;
	}

	public void setJailedTime(long time) {
		this.jailTime = time;
	}

	public ProxiedPlayer getPlayer() {
		return BungeeCord.getInstance().getPlayer(name);
	}

	public String getJailedDate() {
		Calendar gc = new GregorianCalendar();
		// Release moment is now plus the remaining seconds, e.g. 90 seconds gives a time 90,000 ms
		// ahead; a negative forever-sentence yields a moment in the past.
		gc.setTimeInMillis(System.currentTimeMillis() + (jailTime * 1000));
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
		return df.format(gc.getTime());
	}

	public boolean isTimeOver() {
		// Only exactly zero counts as over; a negative forever-sentence never does.
		if (jailTime == 0L) {
			return true;
		}
		return false;
	}

	public boolean isJailed() {
		return isJailed;
	}

	public void unJail() {
		// Removing the whole section clears the stored sentence and also makes a later loadConfig
		// report the player as not jailed.
		Main.getConfig().set("users." + name, null);
		Main.saveConfig();
		isJailed = false;
		if (isOnline()) {
			// A player on no server yet (still logging in) is not moved: the login's own
			// connection takes the free player on.
			if (Main.getJailManager().hasHubServer() && getPlayer().getServer() != null) {
				if (!getPlayer()
						.getServer()
						.getInfo()
						.equals(Main.getJailManager().getHubServer())){
					BungeeCord.getInstance().getPlayer(name)
					.connect(Main.getJailManager().getHubServer());
				}
			}
			String msg = Main.getMessages().TARGETUNJAILED;
			msg = msg.replace("{[<REASON>]}", getJailReason());
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			getPlayer().sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			jailThread = false;
		}
	}

	public boolean checkUnjail() {
		// A countdown is started only when none is flagged as running, so repeated server switches
		// don't start parallel tasks.
		if (isJailed && !jailThread){
			startJailThread();
		}
		return false;
	}

	public void remove() {
		Main.getJailManager().removeUser(this);
	}

	public void jailUser(String reason, int seconds) {
		jailReason = reason;
		jailTime = seconds;
		isJailed = true;
		if (isOnline()) {
			getPlayer().connect(Main.getJailManager().getJailServer());
		}else{
			// An offline target gets the moment of jailing as its logout time, so offline time
			// expiration counts from now.
			lastLogout = System.currentTimeMillis() / 1000L;
			Main.getConfig().set("users." + name + ".lastlogout", lastLogout);
		}
		Main.getConfig().set("users." + name + ".reason", jailReason);
		Main.getConfig().set("users." + name + ".time", jailTime);
		Main.saveConfig();
	}

	public long getLastLogout(){
		return lastLogout;
	}
	public void setLastLogout(long lastLogout){
		this.lastLogout = lastLogout;
	}
}
