package me.LanlaVio.Jail;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

/**
 * Sends a jailed player who joins the network to a random server from "ServerListe" instead of
 * the default server. Other connects, such as the release to "02spawn", are left alone.
 */
public class EVENT_Join implements Listener {
	Random rnd = new Random();

	@EventHandler
	public void onJoin(ServerConnectEvent e) throws IOException {
		if (e.getReason() == ServerConnectEvent.Reason.JOIN_PROXY && Jail.jailList.contains(e.getPlayer().getUniqueId())) {
			File file = new File(Jail.getInstance().getDataFolder().getPath(), "config.yml");
			List<String> serverList = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file).getStringList("ServerListe");
			e.setTarget(Jail.getInstance().getProxy().getServerInfo(serverList.get(rnd.nextInt(serverList.size()))));
		}
	}
}
