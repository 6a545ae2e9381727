// Stand-in for Minecraft 1.7.10's ServerConfigurationManager: the online players and the ops.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerConfigurationManager {
    public final List<EntityPlayerMP> field_72404_b = new ArrayList<EntityPlayerMP>();
    /** Names of the ops, lower case. */
    public final Set<String> ops = new HashSet<String>();

    /**
     * Matches ops by lower-cased name; Minecraft matches by profile.
     */
    public boolean func_152596_g(GameProfile profile) {
        return ops.contains(profile.getName().toLowerCase());
    }
}
