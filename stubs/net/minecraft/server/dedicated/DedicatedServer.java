// Stand-in for the Forge 1.7.10 dedicated server: loads one mod like FML, ticks 20 times a second, runs console lines.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

public class DedicatedServer extends MinecraftServer {
    private final File workDir;
    private final EventBus modEvents = new EventBus(Mod.EventHandler.class);

    public DedicatedServer(File workDir, PrintStream console) {
        super(console);
        this.workDir = workDir;
    }

    /** Creates the mod, sets its @Mod.Instance field, then runs its preInit and server-starting handlers. */
    public void start(String modClass) throws Exception {
        // FML finds mods by scanning mod files for @Mod classes; here the caller names the one mod
        // class and its @Mod.Instance field is filled directly.
        Class<?> type = Class.forName(modClass);
        Object mod = type.newInstance();
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.set(null, mod);
            }
        }
        modEvents.register(mod);
        // FML also posts init, postInit and other lifecycle events; this stub posts only these
        // two.
        modEvents.post(new FMLPreInitializationEvent(new File(workDir, "config")));
        modEvents.post(new FMLServerStartingEvent(this));
    }

    public void stop() {
        // Minecraft's shutdown also saves the worlds and disconnects players; here only the
        // stopping event is posted.
        modEvents.post(new FMLServerStoppingEvent());
    }

    /** One server tick: the tick events, then each player's open window sends what changed. */
    public void tick() {
        // Minecraft also ticks worlds, entities and connections here; this stub posts the tick
        // events and refreshes open windows.
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        updateWindows();
    }

    private void updateWindows() {
        for (EntityPlayerMP player : func_71203_ab().field_72404_b) {
            if (player.field_71070_bA != null) {
                player.field_71070_bA.func_75142_b();
            }
        }
    }

    private EntityPlayerMP player(String name) {
        for (EntityPlayerMP player : func_71203_ab().field_72404_b) {
            if (player.func_70005_c_().equalsIgnoreCase(name)) {
                return player;
            }
        }
        throw new IllegalArgumentException("No player " + name + " online");
    }

    /** Runs one console line. */
    public void handle(String line) {
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            // join, leave, as, click, close and tab are no Minecraft console commands; they act
            // out a client logging in, leaving, running a command, clicking a slot, closing its
            // window or tab-completing.
            case "join":
                UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
                EntityPlayerMP joined = new EntityPlayerMP(world, new GameProfile(id, words[1]));
                func_71203_ab().field_72404_b.add(joined);
                print(words[1] + " joined the game");
                FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(joined));
                break;
            case "leave":
                EntityPlayerMP leaving = player(words[1]);
                leaving.func_71128_l();
                func_71203_ab().field_72404_b.remove(leaving);
                print(words[1] + " left the game");
                break;
            case "op":
                // Minecraft keeps ops as profiles with a permission level; here only the
                // lower-cased name is stored.
                func_71203_ab().ops.add(words[1].toLowerCase());
                print("Opped " + words[1]);
                break;
            case "deop":
                func_71203_ab().ops.remove(words[1].toLowerCase());
                print("De-opped " + words[1]);
                break;
            case "as":
                runCommand(player(words[1]), words[2]);
                break;
            case "click":
                EntityPlayerMP clicking = player(words[1]);
                if (clicking.field_71070_bA == null) {
                    throw new IllegalArgumentException(words[1] + " has no window open");
                }
                clicking.field_71070_bA.func_75144_a(Integer.parseInt(words[2]), 0, 0, clicking);
                break;
            case "close":
                player(words[1]).func_71128_l();
                break;
            case "tab":
                // The raw line: a trailing space means an empty last argument
                String[] parts = line.split(" ", 3)[2].replaceFirst("^/", "").split(" ", -1);
                ICommand command = commands.get(parts[0]);
                ICommandSender sender = words[1].equals("console") ? this : player(words[1]);
                List<?> options = command == null ? null : command.func_71516_a(sender, Arrays.copyOfRange(parts, 1, parts.length));
                print(String.valueOf(options == null ? Arrays.asList() : options));
                break;
            default:
                runCommand(this, line);
        }
        updateWindows();
    }

    private void runCommand(ICommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().replaceFirst("^/", "").split(" ");
        ICommand command = commands.get(parts[0]);
        if (command == null) {
            sender.func_145747_a(new ChatComponentText("Unknown command. Try /help for a list of commands"));
        } else if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentText("You do not have permission to use this command."));
        } else {
            command.func_71515_b(sender, Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Starts the mod named by the argument in the working folder and reads console lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        DedicatedServer server = new DedicatedServer(new File("."), System.out);
        server.start(args[0]);
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.print("Server started. Type stop to end it.");
        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                if (!line.trim().isEmpty()) {
                    try {
                        server.handle(line);
                    } catch (RuntimeException e) {
                        server.print("Error: " + e);
                    }
                }
            }
            server.tick();
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }
}
