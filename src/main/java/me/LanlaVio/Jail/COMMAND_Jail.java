/*
 * Runs the jail command on the proxy. A player with jail.set names a target, a count, a unit and a
 * reason. The target is stored through SQLManagment, sent to a random server from config.yml's
 * ServerListe, and the filled-in MSG text goes to every online player. A repeating scheduler task
 * per jailed player counts the term down and then releases the player. The task relies on the
 * command's maps, its own entry in playerSched and the static Jail.jailList.
 */
package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import me.LanlaVio.MySQL.SQLManagment;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * One instance is registered by Jail.onEnable, so these fields outlive each call and are shared by
 * every execution of the command.
 */
public class COMMAND_Jail extends Command {

	public COMMAND_Jail(String name) {
		super(name);
	}
	/**
	 * Reason text built from args[3] onward; each jail branch clears it afterwards.
	 */
	String grund = "";
	HashMap<ProxiedPlayer, Integer> timeList= new HashMap<>();
	/**
	 * Keyed by the running jailplayertime counter, so the first jailed player gets key 1 and the
	 * second key 2. Release removes the entry by its value.
	 */
	HashMap<Integer, ProxiedPlayer> jailplayerlist= new HashMap<>();
	Random rnd = new Random();
	/**
	 * Only ever incremented, so each jailing gets a fresh key in jailplayerlist.
	 */
	int jailplayertime;
	/**
	 * Holds the term from the latest call only. Each countdown task copies it when it is created,
	 * so a later call does not change a term that is already running.
	 */
	int jailtime;
	/**
	 * One countdown task per jailed player. The task looks itself up here to cancel itself on
	 * release.
	 */
	HashMap<ProxiedPlayer, ScheduledTask> playerSched = new HashMap<>();
	/**
	 * Reloaded from config.yml on each full command, so edits to ServerListe or MSG take effect
	 * without a restart.
	 */
	Configuration config;

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender cs, String[] args) {
		// Only players can use the command. The console gets just this line on standard output.
		if (!(cs instanceof ProxiedPlayer)) {
			System.out.println("Du bist kein Spieler.");
		} else {
			ProxiedPlayer pp = (ProxiedPlayer) cs;
			// Every call with fewer than four arguments shows the usage to permitted players,
			// because the reason is a required argument.
			if (args.length == 0) {
				if (pp.hasPermission("jail.set")) {
					pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>");
				} else {
					pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
				}
			} else if (args.length == 1) {
				if (pp.hasPermission("jail.set")) {
					pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>");
				} else {
					pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
				}
			} else if (args.length == 2) {
				if (pp.hasPermission("jail.set")) {
					pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>");
				} else {
					pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
				}
			} else if (args.length == 3) {
				if (pp.hasPermission("jail.set")) {
					pp.sendMessage("§c/jail <Name> <Zeit> <Value> <Grund>");
				} else {
					pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
				}
			} else if (args.length>3) {
				if (pp.hasPermission("jail.set")) {
					// The data folder and config.yml are recreated here if they have gone missing
					// since the plugin was enabled.
					if (!Jail.getInstance().getDataFolder().exists()) {
						Jail.getInstance().getDataFolder().mkdir();
					}
					File file = new File(Jail.getInstance().getDataFolder().getPath(), "config.yml");
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// ServerListe needs at least one entry, because nextInt(0) throws
					// IllegalArgumentException on an empty list.
					List<String> serverList = config.getStringList("ServerListe");
					String msg = config.getString("MSG");
					String jailServer = serverList.get(rnd.nextInt(serverList.size()));
					String playername = args[0];
					// args[1] must be a whole number. Otherwise Integer.valueOf throws
					// NumberFormatException before anyone is jailed.
					jailtime = Integer.valueOf(args[1]);
					String value = args[2];
					msg = msg.replace("%Zeit%", String.valueOf(jailtime));
					msg = msg.replace("%Teamler%", pp.getName());
					msg = msg.replace("%Value%", args[2]);
					// Colour codes are translated after %Zeit%, %Teamler% and %Value% are filled
					// in but before %JailPlayer% and %Grund%. So an '&' in the target name or the
					// reason stays literal.
					msg = ChatColor.translateAlternateColorCodes('&', msg);
					msg = msg.replace("%JailPlayer%", args[0]);
					grund = "";
					// Appends each word from args[3] onward followed by a space. For example,
					// "spam chat" becomes "spam chat ".
					for (int i=3; i<args.length; i++) {
						grund += args[i] + " ";
					}
					msg = msg.replace("%Grund%", grund);
					// If the named player is not online, nothing is done and no reply is sent.
					if (Jail.getInstance().getProxy().getPlayer(playername)!=null) {
						ProxiedPlayer jailplayer = Jail.getInstance().getProxy().getPlayer(playername);
						// The unit is chosen by the first letter of args[2], and case matters:
						// "m..." means minutes, "h..." hours and "d..." days. Any other value
						// jails no one and sends nothing.
						if (value.startsWith("m")) {
							SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
							jailplayer.connect(ProxyServer.getInstance().getServerInfo(jailServer));
							for (ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
								o.sendMessage(msg);
							}
							// The counter is incremented before use, so keys start at 1.
							jailplayertime++;
							jailplayerlist.put(jailplayertime, jailplayer);
							Jail.jailList.add(jailplayer.getUniqueId());
							// The task first runs at once and then once per unit. Each run reports
							// its own remaining count while it is nonzero, then decrements it. With a
							// time of 3 the player sees 3, 2 and 1, and is released on the fourth
							// run, three units later.
							playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {							
								// This copy of the outer term is the countdown that the task
								// decrements.
								int jailtime = COMMAND_Jail.this.jailtime;
								@Override
								public void run() {
									if (jailtime!=0) {
										jailplayer.sendMessage("§cDu bist noch: §b" + jailtime + " §cMinuten im Jail.");
									}
									if (jailtime==0) {
										// Release sends this task's player to "02spawn" and deletes
										// the SQL entry. It also removes the player from
										// jailplayerlist, the UUID from Jail.jailList and the task
										// from playerSched.
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailplayer.connect(ProxyServer.getInstance().getServerInfo("02spawn"));
										// Removes one entry whose value is this player, whatever
										// its counter key.
										jailplayerlist.values().remove(jailplayer);
										SQLManagment.removePlayer(jailplayer.getName());
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailtime = 0;
										Jail.jailList.remove(jailplayer.getUniqueId());
										playerSched.remove(jailplayer);
									}
									jailtime--;
								}
							}, 0, 1, TimeUnit.MINUTES));
							// Cleared so the shared field does not carry this reason into the next
							// call.
							grund = "";
						}
						// Same steps as the minute branch, but the task repeats every hour.
						if (value.startsWith("h")) {
							SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
							jailplayer.connect(ProxyServer.getInstance().getServerInfo(jailServer));
							for (ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
								o.sendMessage(msg);
							}
							jailplayertime++;
							jailplayerlist.put(jailplayertime, jailplayer);
							Jail.jailList.add(jailplayer.getUniqueId());
							playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {							
								int jailtime = COMMAND_Jail.this.jailtime;
								@Override
								public void run() {
									if (jailtime!=0) {
										jailplayer.sendMessage("§cDu bist noch: §b" + jailtime + " §cMinuten im Jail.");
									}
									if (jailtime==0) {
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailplayer.connect(ProxyServer.getInstance().getServerInfo("02spawn"));
										jailplayerlist.values().remove(jailplayer);
										SQLManagment.removePlayer(jailplayer.getName());
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailtime = 0;
										Jail.jailList.remove(jailplayer.getUniqueId());
										playerSched.remove(jailplayer);
									}
									jailtime--;
								}
							}, 0, 1, TimeUnit.HOURS));
							grund = "";
						} 
						// Same steps as the minute branch, but the task repeats every day.
						if (value.startsWith("d")) {
							SQLManagment.addPlayer(jailplayer.getName(), jailtime, grund);
							jailplayer.connect(ProxyServer.getInstance().getServerInfo(jailServer));
							for (ProxiedPlayer o : Jail.getInstance().getProxy().getPlayers()) {
								o.sendMessage(msg);
							}
							jailplayertime++;
							jailplayerlist.put(jailplayertime, jailplayer);
							Jail.jailList.add(jailplayer.getUniqueId());
							playerSched.put(jailplayer, Jail.getInstance().getProxy().getScheduler().schedule(Jail.getInstance(), new Runnable() {							
								int jailtime = COMMAND_Jail.this.jailtime;
								@Override
								public void run() {
									if (jailtime!=0) {
										jailplayer.sendMessage("§cDu bist noch: §b" + jailtime + " §cMinuten im Jail.");
									}
									if (jailtime==0) {
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailplayer.connect(ProxyServer.getInstance().getServerInfo("02spawn"));
										jailplayerlist.values().remove(jailplayer);
										SQLManagment.removePlayer(jailplayer.getName());
										Jail.getInstance().getProxy().getScheduler().cancel(playerSched.get(jailplayer));
										jailtime = 0;
										Jail.jailList.remove(jailplayer.getUniqueId());
										playerSched.remove(jailplayer);
									}
									jailtime--;
								}
							}, 0, 1, TimeUnit.DAYS));
							grund = "";
						} 
					}
				} else {
					// Permitted players with four or more arguments reach the jail branch.
					// Everyone else gets this refusal.
					pp.sendMessage("§cDu bist nicht berechtigt für diesen Command.");
				}
			}
		}
	}

}
