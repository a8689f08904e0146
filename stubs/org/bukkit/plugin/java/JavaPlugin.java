// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin the stand-in server loads, with its name, data folder, logger and lifecycle manager.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Paper's JavaPlugin constructor throws unless its plugin class loader creates it; here any
 * subclass can be constructed, and getServer, getName and getDataFolder give null until init runs.
 */
public abstract class JavaPlugin {

    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private String name;
    private File dataFolder;

    /** Called by the stand-in server's loader before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "]: [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }
}
