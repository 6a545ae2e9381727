// Stand-in for Minecraft 1.7.10's EnumChatFormatting: the § colour codes the mod uses.
package net.minecraft.util;

public enum EnumChatFormatting {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    private final char code;

    EnumChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
