package me.LanlaVio.MySQL;

/**
 * The rows of jailed players: name, time and reason.
 */
public class SQLManagment {

	public static void addPlayer(String name, int time, String grund) {
		MySQL.update("INSERT INTO Jail (Name, Zeit, Grund) VALUES (?, ?, ?)", name, time, grund);
	}

	public static void removePlayer(String name) {
		MySQL.update("DELETE FROM Jail WHERE Name = ?", name);
	}
}
