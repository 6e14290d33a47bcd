/*
 * Keeps a MySQL table of console commands queued per player name, runs a player's pending ones
 * when asked, and lists finished or pending rows to a command sender. setupDB opens the long-lived
 * connection in db and creates the table, and runcommands reuses that connection. addcommand,
 * getrecords and getactiverecords each build a fresh connection, use it and close it. Host, port,
 * credentials and table name are read on every call from the plugin config through the static
 * Telnonor.plugin, which must already be set.
 */
package telnonor;

import code.husky.mysql.MySQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import telnonor.commands.PJC;

public class MySQLManager {
	
	
	public Telnonor main;
	public PJC pjc;
	/**
	 * Opened by setupDB, reused by runcommands and closed by closeDB; runcommands dereferences it
	 * without a null check, so setupDB must run first.
	 */
	private MySQL db;
	/**
	 * Replaced by a new connection object on every addcommand call.
	 */
	private MySQL dbb;
	/**
	 * Shared by getrecords and getactiverecords, each overwriting it with its own new connection.
	 */
	private MySQL dbad;
	
	public MySQLManager(Telnonor plugin) {
		main = plugin;
	}
	
	public MySQLManager(PJC pjc) {
		this.pjc = pjc;
	}
	
	
	public void setupDB () throws SQLException, ClassNotFoundException {
	  	
	  	db = new MySQL(main, Telnonor.plugin.getConfig().getString("DB-HOST"), Telnonor.plugin.getConfig().getString("DB-PORT"), Telnonor.plugin.getConfig().getString("DB-NAME"), Telnonor.plugin.getConfig().getString("DB-USER"), Telnonor.plugin.getConfig().getString("DB-PASS"));
		
	    db.openConnection();
	    Statement statement = db.getConnection().createStatement();
	  	// In this schema, completed holds '0' for pending and '1' for done, and completed-time
	  	// keeps its zero default until runcommands stamps it.
	  	statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + Telnonor.plugin.getConfig().getString("DB-TABLE") + "` (`id` int(6) unsigned NOT NULL AUTO_INCREMENT,`username` varchar(20) NOT NULL,`command` varchar(60) NOT NULL,`completed` varchar(60) NOT NULL DEFAULT '0',`completed-time` datetime NOT NULL DEFAULT '0000-00-00 00:00:00',  PRIMARY KEY (`id`));");
	  	statement.close();
	}
	
	/**
	 * Does nothing if setupDB never assigned db; a close failure is printed rather than thrown.
	 */
	public void closeDB(){
		try {
			if (db != null) db.closeConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void runcommands(Player p) throws ClassNotFoundException, SQLException {
		// The name is lowercased before it is bound into the username match.
		String pname = p.getName().toLowerCase();
		
		// Reopens the shared connection if checkConnection reports it unusable, for example after
		// the server has dropped an idle link.
		if (!db.checkConnection()){
			db.openConnection();
	    }
	    PreparedStatement statement = db.getConnection().prepareStatement("SELECT * FROM `"+Telnonor.plugin.getConfig().getString("DB-TABLE")+"` WHERE `username`=? AND `completed`='0'");
	    // Prepared once and then rebound for every row in the loop below.
	    PreparedStatement complete = db.getConnection().prepareStatement("UPDATE `"+Telnonor.plugin.getConfig().getString("DB-TABLE")+"` set `completed`='1', `completed-time`=? WHERE `id`=?");
	    
	    statement.setString(1, pname);
	    ResultSet rs = statement.executeQuery();
	    // Each pending row is dispatched as the console before it is marked done, so if the update
	    // throws, that row stays at '0' and runs again on the next call.
	    while (rs.next()) {
	    	    Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), rs.getString("command"));
	    	    System.out.println("[PJC] Executed command: '"+rs.getString("command")+ "'");
	    	    // The text uses MySQL's datetime layout, year-month-day then 24-hour time, so it
	    	    // can be stored in the datetime column.
	    	    complete.setString(1, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	    	    complete.setString(2, rs.getString("id"));
	    	    complete.executeUpdate();
	    }
	    complete.close();
	    statement.close();
	}
	
	public void addcommand(final String playername, final String command) throws ClassNotFoundException,
    SQLException
{
		dbb = new MySQL(main, Telnonor.plugin.getConfig().getString("DB-HOST"), Telnonor.plugin.getConfig().getString("DB-PORT"), Telnonor.plugin.getConfig().getString("DB-NAME"), Telnonor.plugin.getConfig().getString("DB-USER"), Telnonor.plugin.getConfig().getString("DB-PASS"));
		// Opens the connection and then checks it once more, reopening it if needed.
		dbb.openConnection();
		if (!dbb.checkConnection())
		{
			dbb.openConnection();
		}

		PreparedStatement statement = dbb.getConnection().prepareStatement("INSERT INTO `"+Telnonor.plugin.getConfig().getString("DB-TABLE")+"` (`username`, `command`, `completed`) VALUES (?,?, '0')");
		// An insert failure is printed instead of thrown, and the connection below is still
		// closed.
		try
		{
			statement.setString(1, playername);
			statement.setString(2, command);
			statement.executeUpdate();
			
			statement.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		dbb.closeConnection();
	}
	
	public void getrecords(final String playername, final String time, final CommandSender sender) throws ClassNotFoundException,
    SQLException
{
		dbad = new MySQL(main, Telnonor.plugin.getConfig().getString("DB-HOST"), Telnonor.plugin.getConfig().getString("DB-PORT"), Telnonor.plugin.getConfig().getString("DB-NAME"), Telnonor.plugin.getConfig().getString("DB-USER"), Telnonor.plugin.getConfig().getString("DB-PASS"));
		dbad.openConnection();
		if (!dbad.checkConnection())
		{
			dbad.openConnection();
		}

		// Only completed rows whose stamp falls within the last time days are returned; for
		// example, time "7" lists commands run in the past week.
		PreparedStatement statement = dbad.getConnection().prepareStatement("SELECT *,DATE_FORMAT(`completed-time`, '%m/%d/%Y') FROM `"+Telnonor.plugin.getConfig().getString("DB-TABLE")+"` WHERE `username`=? AND `completed`='1' AND `completed-time` > DATE_SUB(NOW(), INTERVAL ? DAY);");
	    
	    statement.setString(1, playername);
	    statement.setString(2, time);
	    ResultSet rs = statement.executeQuery();
	    while (rs.next()) {
	    	    // The raw completed-time column is printed, not the DATE_FORMAT column selected
	    	    // above.
	    	    sender.sendMessage(ChatColor.RED+"[PJC] Command: '"+ChatColor.GREEN+rs.getString("command")+ChatColor.RED+"' ON '"+ChatColor.GREEN+rs.getString("completed-time")+ChatColor.RED+"'!");
	    }
	    statement.close();
	    dbad.closeConnection();
	}
	
	public void getactiverecords(CommandSender sender, String playername) throws ClassNotFoundException, SQLException {
	dbad = new MySQL(main, Telnonor.plugin.getConfig().getString("DB-HOST"), Telnonor.plugin.getConfig().getString("DB-PORT"), Telnonor.plugin.getConfig().getString("DB-NAME"), Telnonor.plugin.getConfig().getString("DB-USER"), Telnonor.plugin.getConfig().getString("DB-PASS"));
	
	dbad.openConnection();
	if (!dbad.checkConnection())
	{
		dbad.openConnection();
	}
	// Selects this player's pending rows; if there are none, the sender receives no message.
	PreparedStatement statement = dbad.getConnection().prepareStatement("SELECT * FROM `"+Telnonor.plugin.getConfig().getString("DB-TABLE")+"` WHERE `username`=? AND `completed`='0';");
	
	statement.setString(1, playername);
	ResultSet rs = statement.executeQuery();
    while (rs.next()) {
	    sender.sendMessage(ChatColor.RED+"[PJC] Command: '"+ChatColor.GREEN+rs.getString("command")+ChatColor.RED+"'!");
    }
    statement.close();
    dbad.closeConnection();
    }
}
