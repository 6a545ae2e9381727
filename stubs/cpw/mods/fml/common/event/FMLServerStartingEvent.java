// Stand-in for FML's FMLServerStartingEvent: lets the mod register its server commands.
package cpw.mods.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) {
        this.server = server;
    }

    public void registerServerCommand(ICommand command) {
        // Only the name is registered here, whereas Minecraft's CommandHandler also registers the
        // command's aliases.
        server.commands.put(command.func_71517_b(), command);
    }
}
