/*
 * Loads the database settings from config.yml into one static JDBC connection and runs
 * parameterized statements over it. connect must run before createTable or update can do anything,
 * because both depend on con being set. A failed connect leaves con null, so later statements
 * return silently instead of throwing.
 */
package me.LanlaVio.MySQL;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import me.LanlaVio.Jail.Jail;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds the connection to the MySQL/MariaDB database named by Host, Port, Database, Username and
 * Password in config.yml. Without a connection, statements are skipped.
 */
public class MySQL {
	private static Connection con;

	public static void connect() {
		try {
			Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(Jail.getInstance().getDataFolder(), "config.yml"));
			con = DriverManager.getConnection("jdbc:mysql://" + config.get("Host") + ":" + config.get("Port") + "/" + config.get("Database"), String.valueOf(config.get("Username")), String.valueOf(config.get("Password")));
		} catch (IOException | SQLException e) {
			// Setting null here means a failed re-enable also turns later statements into no-ops,
			// even if an earlier connect succeeded.
			con = null;
			Jail.getInstance().getProxy().getConsole().sendMessage("§4MySQL konnte nicht verbunden werden: §c" + e.getMessage());
		}
	}

	public static void createTable() {
		update("CREATE TABLE IF NOT EXISTS Jail (Name VARCHAR(16), Zeit INT, Grund TEXT)");
	}

	/**
	 * Runs one statement, with values for its '?' in order.
	 */
	static void update(String sql, Object... values) {
		if (con == null) {
			return;
		}
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			// JDBC parameters are 1-based, so values[0] fills the first '?'.
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		} catch (SQLException e) {
			Jail.getInstance().getProxy().getConsole().sendMessage("§4MySQL-Fehler: §c" + e.getMessage());
		}
	}
}
