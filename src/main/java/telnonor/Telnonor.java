/*
 * Bukkit plugin entry point that wires configuration, the pjc command, its permissions, the
 * database and a join listener together. onEnable first stores the instance in the static plugin
 * field, because MySQLManager reads its settings through it. It ensures the data folder and config
 * exist, then opens the database. Once the listener is registered, each player join runs that
 * player's queued commands. The error flag records any enable step that disabled the plugin, so
 * onDisable closes the database only when setup got that far.
 */
package telnonor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import telnonor.commands.PJC;

public class Telnonor extends JavaPlugin implements Listener{
	
    /**
     * Set at the start of onEnable and cleared in onDisable; other classes reach the config
     * through it.
     */
    public static Telnonor plugin;
    
    /**
     * The four permissions are registered in onEnable, and pjc.notify is also checked on join.
     */
    public Permission pjc_add = new Permission("pjc.add");
    public Permission pjc_lookup = new Permission("pjc.lookup");
    public Permission pjc_list = new Permission("pjc.list");
    public Permission pjc_notify = new Permission("pjc.notify");

    public MySQLManager mysql = new MySQLManager(this);
    
    /**
     * Set whenever onEnable disables the plugin; onDisable then skips closing the database.
     */
    boolean error = false;
    
    public void onEnable(){
    	
    	plugin = this;
    	
		File directory = new File(this.getDataFolder()+File.separator);
			
		if(!directory.exists()){
			System.out.println("Creating Plugin Directory: " + this.getDataFolder());
			boolean result = false;
			
			 
			
			// After the folder is made, the plugin is disabled and error is set, yet execution
			// carries on to the config check below.
			try{
				directory.mkdir();
				this.getServer().getPluginManager().disablePlugin(this);
				error=true;
					result = true;
				} 
					catch(SecurityException se){
						
					}        
			if(result){    
				System.out.println("The Directory has been created!");
			}
		}
		
		File file = new File(this.getDataFolder() + File.separator + "config.yml");
		
		Logger logger = getLogger();
		
		// On a first run the bundled config.yml is copied out and enabling stops, so the admin can
		// fill in database settings before restarting.
		if(!file.exists()){
			logger.info("Generating config file");
			copy(getResource("config.yml"), new File(this.getDataFolder(), "config.yml"));
			logger.severe("PLEASE EDIT THE CONFIG BEFORE USING THE SERVER. THE DEFAULT CONFIGS HAVE BEEN LOADED.'");
			this.getServer().getPluginManager().disablePlugin(this);
			error=true;
			return;
		}else{
			//Setup config
			processConfigFile();
		}
		
		getCommand("pjc").setExecutor(new PJC());
		
		
        logger.info("Created by Jordan Example 30/08/2015!");
        logger.info("author@mail.example");
        
        PluginManager pm = getServer().getPluginManager();
        pm.addPermission(pjc_add);
        pm.addPermission(pjc_lookup);
        pm.addPermission(pjc_list);
        pm.addPermission(pjc_notify);
        
        // A ClassNotFoundException is only logged and enabling continues; an SQLException disables
        // the plugin and returns before the join listener is registered.
        try {
			mysql.setupDB();
			logger.info("Connected to the DATABASE!");
	  	} catch (ClassNotFoundException e) {
	  		logger.info("SOMETHING WONG WID JABA!");
	  	} catch (SQLException e) {
	  		logger.severe("THE DATABASE CONNECTION FAILED, PLEASE FIX THE ISSUE!!");
	  		this.getServer().getPluginManager().disablePlugin(this);
	  		error=true;
	  		return;
	  	}
        getServer().getPluginManager().registerEvents(this, this);
        logger.info("PLUGIN ENABLED!");
        // checkUpdates wraps any failure in a RuntimeException, which is not caught here and so
        // propagates out of onEnable.
        if(getConfig().getBoolean("CHECK-UPDATES")){
			logger.info(checkUpdates(getDescription().getVersion()));
		}
	}
    
    public void onDisable(){
    	plugin = null;
    	PluginDescriptionFile pdfFile = this.getDescription();
		Logger logger = getLogger();
    	if(!error){
    		mysql.closeDB();
    		logger.info("Closing MySQL link!");
    	}
		logger.info(pdfFile.getName() + " has been disabled!");
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
    	Player p = event.getPlayer();
    	try {
			mysql.runcommands(p);
		} catch (ClassNotFoundException | SQLException e) {
			
		}
    	if(getConfig().getBoolean("CHECK-UPDATES") && p.hasPermission("pjc.notify")){
			p.sendMessage("[PJC] Update notification: " + checkUpdates(getDescription().getVersion()));
		}
    }
    
    /**
     * Copies in 1024-byte chunks until read returns 0 or less; any exception is printed, not
     * rethrown.
     */
    private void copy(InputStream in, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int len;
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Sends the current version as the cv query parameter and returns the whole response body as
     * text, read one char at a time in the platform default charset with a 60-second read timeout;
     * every exception is rethrown as a RuntimeException naming the address.
     */
    public static String checkUpdates(String version) {
        String myURL = "http://updates.example:81/telnonor.version.php?cv="+version;
        StringBuilder sb = new StringBuilder();
        URLConnection urlConn = null;
        InputStreamReader in = null;
        try {
            URL url = new URL(myURL);
            urlConn = url.openConnection();
            if(urlConn!=null)
                urlConn.setReadTimeout(60 * 1000);
            if (urlConn!=null && urlConn.getInputStream()!=null) {
                in = new InputStreamReader(urlConn.getInputStream(),
                Charset.defaultCharset());
                BufferedReader bufferedReader = new BufferedReader(in);
                if(bufferedReader!=null) {
                    int cp;
                    while ((cp = bufferedReader.read()) != -1) {
                        sb.append((char) cp);
                    }
                    bufferedReader.close();
                }
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("Exception while checking for updates on"
            + myURL, e);
        }
        return (sb.toString());
    }
    
    /**
     * Only keys absent from the config receive these defaults, so values the admin has edited
     * survive; the file is then saved.
     */
    public void processConfigFile() {
    	Map<String, Object> defParams = new HashMap<String, Object>();
    	
    	FileConfiguration config = getConfig();
    	config.options().copyDefaults(true);
    	
    	defParams.put("DB-HOST", "localhost");
		// Stored as the number 3306, although MySQLManager reads it back with getString.
		defParams.put("DB-PORT", 3306);
		defParams.put("DB-USER", "database username");
		defParams.put("DB-PASS", "password");
		defParams.put("DB-NAME", "database");
		defParams.put("onfailure", "stop");
		defParams.put("DB-TABLE", "PJC");
		defParams.put("CHECK-UPDATES", true);
    	
    	for(Map.Entry<String, Object> e : defParams.entrySet()){
			if(!config.contains(e.getKey())){
				config.set(e.getKey(), e.getValue());
			}
		}
    	
    	saveConfig();
    }

}
