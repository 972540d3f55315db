// Stand-in for Paper's JavaPlugin: data folder, config.yml, bundled resources, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private File dataFolder;
    private PluginDescriptionFile description;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the loader (here stubs/standin/Host) before onEnable. */
    public final void init(File dataFolder, PluginDescriptionFile description) {
        this.dataFolder = dataFolder;
        this.description = description;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    public final File getDataFolder() { return dataFolder; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final String getName() { return description.getName(); }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return Bukkit.getPluginCommand(name); }
    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    /**
     * Unlike Bukkit, no defaults from the bundled config.yml are attached, so absent keys read as
     * null or false.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); }
        catch (IOException exception) { logger.severe("Could not save config.yml: " + exception.getMessage()); }
    }

    public void saveResource(String path, boolean replace) {
        var target = new File(dataFolder, path);
        try (var stream = getResource(path)) {
            if (stream == null) throw new IllegalArgumentException("No resource " + path);
            target.getParentFile().mkdirs();
            // An existing file is kept silently here; Bukkit logs a warning when replace is false.
            if (replace || !target.exists()) Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) { logger.severe("Could not save " + path + ": " + exception.getMessage()); }
    }
}
