// Stand-in for Minecraft 1.7.10's CommandBase: base of server commands, with tab-completion matching.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Leaves func_71519_b abstract; Minecraft's checks the sender's permission level.
 */
public abstract class CommandBase implements ICommand {
    public int func_82362_a() {
        return 4;
    }

    /** The options that start with the last argument, ignoring case. */
    public static List func_71530_a(String[] args, String... options) {
        String last = args[args.length - 1];
        List<String> matches = new ArrayList<String>();
        for (String option : options) {
            if (option.regionMatches(true, 0, last, 0, last.length())) {
                matches.add(option);
            }
        }
        return matches;
    }
}
