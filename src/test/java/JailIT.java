/*
 * Drives the plug-in end to end through StubProxy. start() enables it once with the default config
 * and no database, then writes OWNER_CONFIG and enables it again so MySQL connects, and joins
 * Alice, Bob and Carl on the default server lobby. Everything printed goes through System.out into
 * the shared buffer out, which each test resets first and reads back with output(), while rows()
 * reads the Jail table straight from db. Tests share players, table and tasks, so each jailing
 * test runs its countdown until release and leaves no rows or tasks behind.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built target/Jail.jar in the stand-in host, which loads it as the proxy does, against
 * the MariaDB database "jail" on localhost (user and password "jail") that .ci/run creates.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JailIT {
	/**
	 * The %...% markers are filled into the jail announcement that
	 * jailAnnouncesCountsDownAndReleases checks, and ServerListe names the two servers a jailed
	 * player is sent to.
	 */
	static final String OWNER_CONFIG = "MSG: '&4Der Spieler %JailPlayer% ist für %Zeit% %Value% von dem Team-Mitglied %Teamler% im Jail. Grund: %Grund%'\n"
			+ "Host: localhost\nPort: 3306\nDatabase: jail\nUsername: jail\nPassword: jail\nServerListe:\n- jail1\n- jail2\n";
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static StubProxy host;
	static Connection db;
	static Path config;
	static String newStart, newConfig, ownerStart;

	@BeforeAll
	static void start(@TempDir Path folder) throws Exception {
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/jail", "jail", "jail");
		// Dropping the table lets the enable test see the plug-in create it from scratch and gives
		// rows() an empty start.
		db.createStatement().execute("DROP TABLE IF EXISTS Jail");
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Path.of("target/Jail.jar"), folder.resolve("plugins/Jail.jar"));
		// Redirecting before the host starts puts the first enable's start-up messages into out,
		// so newStart can capture them.
		System.setOut(new PrintStream(out, true, UTF_8));
		host = new StubProxy(folder.toFile(), "lobby", "jail1", "jail2", "02spawn");
		newStart = output();
		config = folder.resolve("plugins/Jail/config.yml");
		newConfig = Files.readString(config);
		// The owner fills in config.yml and enables the plug-in again.
		Files.writeString(config, OWNER_CONFIG);
		// Reset so ownerStart holds only the output of the second onEnable call below.
		out.reset();
		host.manager.getPlugin("Jail").onEnable();
		ownerStart = output();
		// Only Alice gets every permission, so only she may use /jail; Bob and Carl are refused.
		host.handle("join Alice op");
		host.handle("join Bob");
		host.handle("join Carl");
	}

	@BeforeEach
	void clearOutput() {
		out.reset();
	}

	static String output() {
		return out.toString(UTF_8);
	}

	static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		ResultSet rs = db.createStatement().executeQuery("SELECT Name, Zeit, Grund FROM Jail");
		while (rs.next()) {
			// A row becomes, for example, Bob|3|Spam im Chat followed by the trailing space the
			// plug-in keeps after the reason.
			rows.add(rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getString(3));
		}
		return rows;
	}

	/** Waits for the countdown's first run, which the host starts at once, and returns it for the next runs. */
	static Runnable countdown() throws Exception {
		// The executor is single-threaded, so this empty task finishes only after the countdown's
		// first run, which was queued before it.
		host.executor.submit(() -> {}).get();
		// Index 0 is the oldest uncancelled task; since every test leaves tasks empty, it belongs
		// to the jailing just made.
		return host.tasks.get(0).getTask();
	}

	@Test
	void enableWritesDefaultsOnceThenConnects() throws Exception {
		assertTrue(newStart.contains("§4[Jail] §ewurde gestartet!\n§4[Jail] §eDeveloper: MaxMuster\n§4[Jail] §eVersion: 1.0\n"), newStart);
		assertTrue(newStart.contains("§4MySQL konnte nicht verbunden werden") && newStart.contains("§4MySQL hat die Tabelle erstellt!"), newStart);
		assertTrue(newConfig.contains("Host: YOURHOST") && newConfig.contains("ServerListe: []"), newConfig);
		assertEquals(OWNER_CONFIG, Files.readString(config));
		assertTrue(ownerStart.endsWith("§4[Jail] §eVersion: 1.0\n§4MySQL hat die Tabelle erstellt!\n"), ownerStart);
		assertEquals(List.of(), rows());
	}

	@Test
	void consoleIsNoPlayer() throws Exception {
		host.handle("/jail Bob 1 m Spam");
		assertEquals("Du bist kein Spieler.\n", output());
		assertEquals(List.of(), rows());
	}

	@Test
	void fewerThanFourArgumentsGiveUsageOrRefusal() {
		for (String args : new String[] {"", " Bob", " Bob 1", " Bob 1 m"}) {
			host.handle("Alice /jail" + args);
			host.handle("Bob /jail" + args);
		}
		// Four argument counts, each giving Alice the usage line and Bob the refusal, hence
		// repeat(4).
		assertEquals("[Alice] §c/jail <Name> <Zeit> <Value> <Grund>\n[Bob] §cDu bist nicht berechtigt für diesen Command.\n".repeat(4), output());
	}

	@Test
	void withoutPermissionNobodyIsJailed() throws Exception {
		host.handle("Bob /jail Alice 1 m Spam");
		assertEquals("[Bob] §cDu bist nicht berechtigt für diesen Command.\n", output());
		assertEquals(List.of(), rows());
	}

	@Test
	void jailAnnouncesCountsDownAndReleases() throws Exception {
		// The reason is the words after the unit joined with spaces, which leaves the trailing
		// space seen in the row and in the message.
		host.handle("Alice /jail Bob 3 m Spam im Chat");
		Runnable countdown = countdown();
		assertEquals(List.of("Bob|3|Spam im Chat "), rows());
		String text = output();
		String msg = "§4Der Spieler Bob ist für 3 m von dem Team-Mitglied Alice im Jail. Grund: Spam im Chat \n";
		assertTrue(text.matches("Bob -> jail[12]\n(?s).*") && text.contains("[Alice] " + msg) && text.contains("[Carl] " + msg), text);
		// The first run inside countdown() printed 3, so these two runs print 2 and 1.
		countdown.run();
		countdown.run();
		assertTrue(output().endsWith("[Bob] §cDu bist noch: §b3 §cMinuten im Jail.\n[Bob] §cDu bist noch: §b2 §cMinuten im Jail.\n[Bob] §cDu bist noch: §b1 §cMinuten im Jail.\n"), output());
		out.reset();
		// The fourth run releases Bob to 02spawn, deletes his row and cancels the task, which
		// removes it from host.tasks.
		countdown.run();
		assertEquals("Bob -> 02spawn\n", output());
		assertEquals(List.of(), rows());
		assertTrue(host.tasks.isEmpty());
	}

	@Test
	void twoJailingsCountDownApart() throws Exception {
		host.handle("Alice /jail Bob 1 m Spam");
		host.handle("Alice /jail Carl 2 m Spam");
		Runnable bob = countdown(), carl = host.tasks.get(1).getTask();
		// countdown() also waited out Carl's first run, which was queued before the empty task, so
		// Bob needs one more run and Carl two.
		out.reset();
		bob.run();
		carl.run();
		carl.run();
		assertEquals("Bob -> 02spawn\n[Carl] §cDu bist noch: §b1 §cMinuten im Jail.\nCarl -> 02spawn\n", output());
		assertEquals(List.of(), rows());
		assertTrue(host.tasks.isEmpty());
	}

	@Test
	void hoursAndDaysJailToo() throws Exception {
		for (String unit : new String[] {"h", "d"}) {
			host.handle("Alice /jail Bob 1 " + unit + " Spam");
			Runnable countdown = countdown();
			// The row keeps the number 1 whatever the unit, and, as with 1 m, one run after the
			// first releases Bob.
			assertEquals(List.of("Bob|1|Spam "), rows());
			countdown.run();
			assertTrue(output().endsWith("Bob -> 02spawn\n"), output());
			assertEquals(List.of(), rows());
		}
	}

	@Test
	void offlineTargetOrUnknownUnitJailsNobody() throws Exception {
		// Dave never joined and x is no known unit; neither command prints a message, writes a row
		// or schedules a task.
		host.handle("Alice /jail Dave 1 m Spam");
		host.handle("Alice /jail Bob 1 x Spam");
		assertEquals("", output());
		assertEquals(List.of(), rows());
		assertTrue(host.tasks.isEmpty());
	}

	@Test
	void jailedPlayerJoinsOnJailServer() throws Exception {
		host.handle("Alice /jail Bob 1 m Spam");
		Runnable countdown = countdown();
		out.reset();
		// Rejoining fires JOIN_PROXY, so the jailed Bob is sent to a ServerListe server and Carl
		// to lobby.
		for (String name : new String[] {"Bob", "Carl"}) {
			host.handle("leave " + name);
			host.handle("join " + name);
		}
		assertTrue(output().matches("Bob -> jail[12]\nCarl -> lobby\n"), output());
		countdown.run();
		host.handle("leave Bob");
		host.handle("join Bob");
		// Once released, Bob's rejoin lands on the default lobby again.
		assertTrue(output().endsWith("Bob -> 02spawn\nBob -> lobby\n"), output());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disableClearsInstance() throws Exception {
		Class<?> jail = host.manager.getPlugin("Jail").getClass();
		host.stop();
		// getInstance is static, so reflection invokes it with a null receiver on the plug-in's
		// own class.
		assertNull(jail.getMethod("getInstance").invoke(null));
	}
}
