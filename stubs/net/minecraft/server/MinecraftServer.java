// Stand-in for Minecraft 1.7.10's MinecraftServer: the running server, its players, commands and console.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

public class MinecraftServer implements ICommandSender {
    private static MinecraftServer server;

    /**
     * Minecraft keeps commands in a command manager; this stub's map goes from command name to
     * command.
     */
    public final Map<String, ICommand> commands = new HashMap<String, ICommand>();
    public final World world = new World();
    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager();
    private final PrintStream console;

    public MinecraftServer(PrintStream console) {
        this.console = console;
        server = this;
    }

    public static MinecraftServer func_71276_C() {
        return server;
    }

    public ServerConfigurationManager func_71203_ab() {
        return configurationManager;
    }

    /** Chat sent to the console. */
    public void func_145747_a(IChatComponent message) {
        print(message.func_150260_c());
    }

    /** A line on the console. */
    public void print(String line) {
        console.println(line);
        console.flush();
    }
}
