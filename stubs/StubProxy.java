/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is no proxy: no network and no
 * Minecraft protocol. It loads the jars in plugins/ with the API's own PluginManager, keeps the
 * servers named on its command line (the first is the default one) and the players who joined,
 * runs scheduled tasks in real time, and reads lines from standard input:
 *   join NAME [op]   a player joins (op: with every permission)
 *   leave NAME       the player goes offline
 *   NAME /jail ...   that player types a command; /jail ... the console types it
 *   end              disables the plug-ins and stops
 * Only the members the plug-in calls do work; any other call throws UnsupportedOperationException.
 */
import static org.mockito.Mockito.mock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mockito.invocation.InvocationOnMock;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StubProxy {
	File folder;
	PluginManager manager;
	final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	/** The scheduled tasks not yet cancelled. */
	final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();
	final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	final Logger logger = Logger.getLogger("Proxy");
	final CommandSender console = mock(CommandSender.class, inv -> switch (name(inv)) {
		case "sendMessage" -> print(inv.getArgument(0));
		default -> unsupported(inv);
	});
	final ProxyConfig config = mock(ProxyConfig.class, inv -> name(inv).equals("isLogCommands") ? false : unsupported(inv));
	final TaskScheduler scheduler = mock(TaskScheduler.class, inv -> switch (name(inv)) {
		case "schedule" -> schedule(inv.getArgument(1), inv.getArgument(2), inv.getArgument(3), inv.getArgument(4));
		case "cancel" -> {
			((ScheduledTask) inv.getArgument(0)).cancel();
			yield null;
		}
		default -> unsupported(inv);
	});
	final ProxyServer proxy = mock(ProxyServer.class, inv -> switch (name(inv)) {
		case "getLogger" -> logger;
		case "getConsole" -> console;
		case "getPluginsFolder" -> new File(folder, "plugins");
		case "getPluginManager" -> manager;
		case "getScheduler" -> scheduler;
		case "getServerInfo" -> servers.get(inv.getArgument(0));
		case "getPlayers" -> players.values();
		case "getPlayer" -> players.get(inv.getArgument(0));
		case "getDisabledCommands" -> List.of();
		case "getConfig" -> config;
		default -> unsupported(inv);
	});

	/** Sets itself as the proxy and loads and enables the plug-ins in folder/plugins. */
	public StubProxy(File folder, String... serverNames) {
		this.folder = folder;
		for (String server : serverNames) {
			servers.put(server, mock(ServerInfo.class, inv -> switch (name(inv)) {
				case "getName" -> server;
				default -> unsupported(inv);
			}));
		}
		ProxyServer.setInstance(proxy);
		manager = new PluginManager(proxy);
		manager.detectPlugins(proxy.getPluginsFolder());
		manager.loadPlugins();
		manager.enablePlugins();
	}

	public static void main(String[] args) throws Exception {
		StubProxy host = new StubProxy(new File("."), args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("end");) {
			try {
				host.handle(line.trim());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		host.stop();
	}

	/** Carries out one line of input. */
	public void handle(String line) {
		String[] words = line.split(" ");
		if (words[0].equals("join")) {
			ProxiedPlayer player = player(words[1], line.endsWith(" op"));
			players.put(words[1], player);
			connect(player, servers.values().iterator().next(), ServerConnectEvent.Reason.JOIN_PROXY);
		} else if (words[0].equals("leave")) {
			players.remove(words[1]);
		} else if (!line.isEmpty()) {
			CommandSender sender = line.startsWith("/") ? console : players.get(words[0]);
			manager.dispatchCommand(sender, line.substring(line.indexOf('/') + 1));
		}
	}

	public void stop() {
		manager.getPlugins().forEach(Plugin::onDisable);
		executor.shutdownNow();
	}

	ProxiedPlayer player(String name, boolean op) {
		UUID uuid = UUID.nameUUIDFromBytes(name.getBytes());
		return mock(ProxiedPlayer.class, inv -> switch (name(inv)) {
			case "getName" -> name;
			case "getUniqueId" -> uuid;
			case "hasPermission" -> op;
			case "sendMessage" -> print("[" + name + "] " + inv.getArgument(0));
			case "connect" -> connect((ProxiedPlayer) inv.getMock(), inv.getArgument(0), ServerConnectEvent.Reason.PLUGIN);
			default -> unsupported(inv);
		});
	}

	/** Fires ServerConnectEvent as the proxy does and moves the player to the event's target. */
	Object connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
		ServerConnectEvent event = manager.callEvent(new ServerConnectEvent(player, target, reason));
		return event.isCancelled() ? null : print(player.getName() + " -> " + event.getTarget().getName());
	}

	ScheduledTask schedule(Runnable task, long delay, long period, TimeUnit unit) {
		Future<?>[] future = new Future<?>[1];
		ScheduledTask scheduled = mock(ScheduledTask.class, inv -> switch (name(inv)) {
			case "getTask" -> task;
			case "cancel" -> {
				tasks.remove(inv.getMock());
				future[0].cancel(false);
				yield null;
			}
			default -> unsupported(inv);
		});
		tasks.add(scheduled);
		future[0] = executor.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "Task of a plug-in failed", e);
			}
		}, delay, period, unit);
		return scheduled;
	}

	static String name(InvocationOnMock inv) {
		return inv.getMethod().getName();
	}

	static Object print(Object text) {
		System.out.println(text);
		return null;
	}

	static Object unsupported(InvocationOnMock inv) {
		throw new UnsupportedOperationException(inv.getMethod().toString());
	}
}
