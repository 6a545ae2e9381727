/*
 * Forge mod entry point that wires the XP event feature into the server lifecycle.
 * Pre-initialization fixes the mod's own config folder. Server start then reads the settings file,
 * loads the event data from a JSON file in a data subfolder, and hands that single data object to
 * the tick handler, the player handler and the command, so all three share one state. Server stop
 * reverses this: it closes open GUIs, shuts the data down and unregisters both handlers.
 */
package eltabex;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;

import java.io.File;

import eltabex.command.CommandXPEvent;
import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;
import eltabex.gui.XPEventGUIManager;
import eltabex.handler.XPEventPlayerHandler;
import eltabex.handler.XPEventTickHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
    modid = EltaBex.MODID, 
    name = EltaBex.NAME, 
    version = EltaBex.VERSION, 
    dependencies = "required-after:NarutoDestination@[1.24.0,)", 
    acceptableRemoteVersions = "*"
)
public class EltaBex {
    public static final String MODID = "EltaBex";
    public static final String NAME = "Naruto Destination XP Events";
    public static final String VERSION = "1.1.0";

    public static final Logger LOGGER = LogManager.getLogger(MODID);

    @Mod.Instance(MODID)
    public static EltaBex instance;

    private File configDir;
    private XPEventData eventData;
    private XPEventTickHandler tickHandler;
    private XPEventPlayerHandler playerHandler;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // The folder sits beside other mods' configs. onServerStarting builds every path from this
        // field, so it relies on FML running pre-initialization first.
        configDir = new File(event.getModConfigurationDirectory(), "EltaBex");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        
        LOGGER.info("EltaBex pre-initialization complete");
    }

    @Mod.EventHandler
    public void onServerStarting(FMLServerStartingEvent event) {
        LOGGER.info("Initializing EltaBex...");
        File mainConfigFile = new File(configDir, "XPEvents.cfg");
        // init only builds the configuration on its first call. A second server start in the same
        // process keeps the values already loaded and ignores this file.
        XPEventsConfig.init(mainConfigFile);

        File dataDir = new File(configDir, "data");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        File dataFile = new File(dataDir, "xpevents_data.json");
        // The resulting path is EltaBex/data/xpevents_data.json inside the mod config directory,
        // and load runs before any handler or command can read the data.
        eventData = new XPEventData(dataFile);
        eventData.load();

        tickHandler = new XPEventTickHandler(eventData);
        FMLCommonHandler.instance().bus().register(tickHandler);

        playerHandler = new XPEventPlayerHandler(eventData);
        FMLCommonHandler.instance().bus().register(playerHandler);

        event.registerServerCommand(new CommandXPEvent(eventData));

        // Automatic events are checked only when the loaded data has no active event, so the check
        // does not run over an event restored from the file.
        if (!eventData.isEventActive()) {
            tickHandler.checkAutoEvents();
        }

        LOGGER.info("EltaBex initialization complete");
    }

    @Mod.EventHandler
    public void onServerStopping(FMLServerStoppingEvent event) {
        LOGGER.info("Shutting down EltaBex...");

        XPEventGUIManager.getInstance().closeAllGuis();

        // These fields are assigned only in onServerStarting, so they are still null if the server
        // stops before that finished.
        if (eventData != null) {
            eventData.shutdown();
            LOGGER.info("Saved XP event data");
        }

        if (tickHandler != null) {
            FMLCommonHandler.instance().bus().unregister(tickHandler);
        }
        if (playerHandler != null) {
            FMLCommonHandler.instance().bus().unregister(playerHandler);
        }

        LOGGER.info("EltaBex shutdown complete");
    }

    public XPEventData getEventData() {
        return eventData;
    }

    public File getConfigDir() {
        return configDir;
    }
}
