/*
 * Sets up the jail plugin on the proxy. On enable it stores itself as the static instance and
 * registers the jail command. It then writes default settings into an empty config.yml, connects
 * MySQL, creates the table and registers the join listener. jailList and serverList are static, so
 * the command reaches them through the class.
 */
package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.LanlaVio.MySQL.MySQL;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Jail extends Plugin {
	/**
	 * Set in onEnable and cleared in onDisable, so getInstance returns null outside that span.
	 */
	private static Jail instance;
	/**
	 * UUIDs of players serving a term. COMMAND_Jail adds each one on jailing and its task removes
	 * it on release.
	 */
	public static List<UUID> jailList = new ArrayList<>();
	/**
	 * Stored as the default ServerListe, so a new config starts with no jail servers listed.
	 */
	public static List<String> serverList = new ArrayList<>();
	Configuration config;
	/**
	 * Raised to 1 once the defaults are written, so a second enable on this same object skips
	 * them.
	 */
	int configint = 0;

	public void onEnable() {
		// Must be set before the command can run, because the command reaches the plugin only
		// through getInstance.
		instance = this;
		getProxy().getPluginManager().registerCommand(this, new COMMAND_Jail("jail"));
		getProxy().getConsole().sendMessage("§4[Jail] §ewurde gestartet!");
		getProxy().getConsole().sendMessage("§4[Jail] §eDeveloper: MaxMuster");
		getProxy().getConsole().sendMessage("§4[Jail] §eVersion: " + this.getDescription().getVersion());
		if (!getDataFolder().exists()) {
			getDataFolder().mkdir();
		}
		File file = new File(getDataFolder().getPath(), "config.yml");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The defaults are written only into a new, empty config.yml. An existing one is kept as
		// the owner edited it.
		if (configint==0 && file.length()==0) {
			try {
				config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
				config.set("MainServer", "YourMainServer");
				config.set("MSG", "&4Der Spieler %JailPlayer% ist für %Zeit% %Value% von dem Team-Mitglied %Teamler% im Jail. Grund: %Grund%");
				config.set("Host", "YOURHOST");
				config.set("Password", "YOURPASSWORD");
				config.set("Username", "YOURUSERNAME");
				config.set("Database", "YOURDATABASE");
				config.set("Port", "YOURPORT");
				config.set("ServerListe", serverList);
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			configint++;
		}
		MySQL.connect();
		MySQL.createTable();
		getProxy().getConsole().sendMessage("§4MySQL hat die Tabelle erstellt!");
		getProxy().getPluginManager().registerListener(this, new EVENT_Join());

	}

	public void onDisable() {
		instance = null;
	}

	public static Jail getInstance() {
		return instance;
	}
}
