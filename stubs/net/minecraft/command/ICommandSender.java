// Stand-in for Minecraft 1.7.10's ICommandSender: whoever runs a command and receives its chat lines.
package net.minecraft.command;

import net.minecraft.util.IChatComponent;

public interface ICommandSender {
    void func_145747_a(IChatComponent message);
}
