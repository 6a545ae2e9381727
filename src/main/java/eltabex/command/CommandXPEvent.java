/*
 * Runs the /xpevent server command, which starts, stops, tunes and reports timed XP multiplier
 * events kept in a shared XPEventData object. func_71515_b reads the first argument and hands off
 * to one handler per sub-command. Each handler checks access, parses and range-checks its
 * arguments, writes to eventData and replies to the sender in colored chat. Settings come from
 * static XPEventsConfig fields, and the threshold handlers turn its player-count-to-multiplier map
 * into a sorted list of numbered steps. Starts and stops can be announced to online players
 * through the public static broadcast methods, and func_71516_a offers tab suggestions for each
 * argument position.
 */
package eltabex.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import eltabex.EltaBex;
import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;
import eltabex.gui.XPEventGUIManager;
import eltabex.gui.XPEventInventory;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.EnumChatFormatting;

public class CommandXPEvent extends CommandBase {
    
    /**
     * Event store passed in by the constructor. The GUI opened below gets this same object, so
     * changes made in the GUI and through commands land in one place.
     */
    private final XPEventData eventData;
    
    public CommandXPEvent(XPEventData eventData) {
        this.eventData = eventData;
    }
    
    /**
     * Returns 'xpevent', the word that the usage text and help lines put after the slash.
     */
    @Override
    public String func_71517_b() {
        return "xpevent";
    }
    
    @Override
    public int func_82362_a() {
        return 0;
    }
    
    /**
     * Accepts every sender, so read-only actions such as status stay open to anyone. Each handler
     * that changes state checks hasPermission or isOp itself.
     */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return true;
    }
    
    /**
     * Lists only the main sub-commands. setmultiplier, threshold and gui are missing here and
     * appear only in showHelp or tab completion.
     */
    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/xpevent [now <multiplier|threshold> <duration>|automatic <multiplier> <days>|stop|status|reload]";
    }
    
    /**
     * Picks a handler from the first argument, compared case-insensitively. Any unknown word falls
     * back to the help text.
     */
    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // With no arguments the result depends on the sender. An op player gets the GUI, a non-op
        // player sees the status, and a non-player sender such as the console gets help, since it
        // cannot open a GUI.
        if (args.length == 0) {
            if (sender instanceof EntityPlayerMP) {
                EntityPlayerMP player = (EntityPlayerMP) sender;
                if (!isOp(player)) {
                    showStatus(sender);
                    return;
                }
                XPEventGUIManager.getInstance().openGui(player, eventData);
            } else {
                showHelp(sender);
            }
            return;
        }
        
        // Only the first argument is lowercased here. Handlers compare later words themselves,
        // with equalsIgnoreCase or their own toLowerCase.
        String subCommand = args[0].toLowerCase();
        
        // Aliases share a handler: 'auto' for 'automatic' and 'setmult' for 'setmultiplier'.
        // 'help' and the default branch do the same thing.
        switch (subCommand) {
            // Same as the bare command for ops, but a non-op player gets a refusal here instead of
            // the status view.
            case "gui":
                if (sender instanceof EntityPlayerMP) {
                    EntityPlayerMP player = (EntityPlayerMP) sender;
                    if (!isOp(player)) {
                        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
                        return;
                    }
                    XPEventGUIManager.getInstance().openGui(player, eventData);
                } else {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "Only players can use the GUI."));
                }
                break;
                
            case "now":
                handleNow(sender, args);
                break;
                
            case "automatic":
            case "auto":
                handleAutomatic(sender, args);
                break;
                
            case "stop":
                handleStop(sender);
                break;

            case "setmultiplier":
            case "setmult":
                handleSetMultiplier(sender, args);
                break;

            case "threshold":
                handleThreshold(sender, args);
                break;

            case "status":
                showStatus(sender);
                break;
                
            case "reload":
                handleReload(sender);
                break;
                
            case "help":
                showHelp(sender);
                break;
                
            default:
                showHelp(sender);
                break;
        }
    }
    
    /**
     * Starts an event at once, from either a fixed multiplier or the current online-player
     * threshold. It lasts for a parsed duration or until the end of the current day, week or
     * month. Checks run in this order: access, argument count, multiplier, duration. The first
     * failure replies and returns before eventData is touched.
     */
    private void handleNow(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 3) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Usage: /xpevent now <multiplier|threshold> <duration>"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Multiplier: 1.15, 1.5, 1.75, 2, 3, or 'threshold'"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Duration: 1h, 2h, 6h, 12h, 1d, 2d, 3d, 7d, today, thisweek, thismonth"));
            return;
        }
        
        double multiplier;
        // The word 'threshold', in any case, takes the place of a number, e.g. '/xpevent now
        // threshold 6h'.
        boolean useThresholds = args[1].equalsIgnoreCase("threshold");
        
        if (useThresholds) {
            if (!XPEventsConfig.enablePlayerThresholds) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                    "Player thresholds are disabled in config."));
                return;
            }
            // The size of the server's player list field_72404_b is the online count passed to
            // getThresholdMultiplier, with 1.0 as its second argument.
            int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
            multiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, 1.0);
        } else {
            try {
                multiplier = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                    "Invalid multiplier: " + args[1]));
                return;
            }
            
            // Bounds are inclusive: 1.0 and 10.0 pass, while 0.5 or 12 are refused. 'Infinity'
            // parses but fails the upper bound.
            if (multiplier < 1.0 || multiplier > 10.0) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                    "Multiplier must be between 1.0 and 10.0"));
                return;
            }
        }
        
        String durationArg = args[2].toLowerCase();
        long duration;
        
        // The calendar keywords are measured to the end of their period by XPEventInventory's
        // calculation. A zero or negative result means that window has already ended, so no event
        // starts.
        if (durationArg.equals("today") || durationArg.equals("thisweek") || durationArg.equals("thismonth")) {
            duration = calculateTimeUntilEndOf(durationArg);
            if (duration <= 0) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                    "The configured event window for '" + args[2] + "' has already passed."));
                return;
            }
        } else {
            // Any other text goes to parseDuration, with the original casing. A result of zero or
            // less is reported as an invalid duration, followed by the accepted formats.
            duration = XPEventData.parseDuration(args[2]);
            if (duration <= 0) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                    "Invalid duration: " + args[2]));
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                    "Format: 1h, 6h, 1d, today, thisweek, thismonth"));
                return;
            }
        }
        
        // Once validation has passed, forceStartEvent is called and its outcome is not checked, so
        // the confirmation below is always sent. The third argument is false here, where the
        // automatic path passes true.
        eventData.forceStartEvent(multiplier, duration, false, useThresholds);
        
        // The confirmation shows the requested multiplier to two decimals, e.g. 1.5 becomes
        // '1.50x', with the duration written by formatDuration.
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
            "[XP Event] Started " + EnumChatFormatting.GOLD + String.format("%.2fx", multiplier) + 
            EnumChatFormatting.GREEN + " XP event for " + EnumChatFormatting.GOLD + 
            XPEventData.formatDuration(duration)));
        
        // The broadcast uses eventData's effective multiplier rather than the local value, so
        // players see what the event store holds after the start.
        if (XPEventsConfig.announceEventStart) {
            broadcastEventStart(eventData.getEffectiveMultiplier(), duration);
        }
    }
    
    /**
     * Saves a recurring schedule: a multiplier and a set of weekdays given as a comma list. After
     * saving, it may also start today's event right away if today is one of the chosen days.
     */
    private void handleAutomatic(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (args.length < 3) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Usage: /xpevent automatic <multiplier> <day1,day2,...>"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Days: monday,tuesday,wednesday,thursday,friday,saturday,sunday"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Example: /xpevent automatic 2.0 monday,friday,saturday"));
            return;
        }
        
        double multiplier;
        try {
            multiplier = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Invalid multiplier: " + args[1]));
            return;
        }
        
        if (multiplier < 1.0 || multiplier > 10.0) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "Multiplier must be between 1.0 and 10.0"));
            return;
        }
        
        // split drops trailing empty pieces, so 'monday,' yields just 'monday'. Each piece is
        // trimmed, so 'monday, friday' also works.
        String[] dayNames = args[2].split(",");
        Set<Integer> days = new HashSet<>();
        
        // One unknown name aborts the whole command before anything is saved, so a typo never
        // leaves a partly written schedule.
        for (String dayName : dayNames) {
            int day = XPEventData.parseDayName(dayName.trim());
            if (day == -1) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                    "Unknown day: " + dayName.trim()));
                return;
            }
            // A HashSet removes repeats, so 'friday,friday' stores one day.
            days.add(day);
        }
        
        if (days.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "No valid days specified."));
            return;
        }
        
        // Both setters run only after every day name has passed, and the multiplier is stored
        // before the days.
        eventData.setAutoMultiplier(multiplier);
        eventData.setAutoDays(days);
        
        // Names are sorted alphabetically for this reply, not in weekday order.
        List<String> dayList = new ArrayList<>();
        for (int day : days) {
            dayList.add(XPEventData.getDayName(day));
        }
        Collections.sort(dayList);
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
            "[XP Event] Automatic events configured:"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Multiplier: " + 
            EnumChatFormatting.GOLD + String.format("%.2fx", multiplier)));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Days: " + 
            EnumChatFormatting.AQUA + String.join(", ", dayList)));
        if (XPEventsConfig.enablePlayerThresholds) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + "Player thresholds: " +
                EnumChatFormatting.GREEN + "Enabled"));
        }

        // Today's DAY_OF_WEEK, in the JVM's default time zone, is looked up directly in days. For
        // this match to work, parseDayName must return Calendar's numbering.
        int currentDay = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.DAY_OF_WEEK);
        // Starts only when today is scheduled, no event is running and the config allows automatic
        // events. Otherwise the schedule is only saved.
        if (days.contains(currentDay) && !eventData.isEventActive() && XPEventsConfig.enableAutoEvents) {
            // Threshold mode needs both eventData's auto threshold flag and the config master
            // switch. In that mode the online count is passed with the scheduled multiplier as the
            // second argument, where handleNow passes 1.0.
            boolean useThresholds = eventData.isAutoEventThresholdMode() && XPEventsConfig.enablePlayerThresholds;
            double startMultiplier = multiplier;
            if (useThresholds) {
                int onlinePlayers = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b.size();
                startMultiplier = XPEventsConfig.getThresholdMultiplier(onlinePlayers, multiplier);
            }
            long duration = eventData.calculateAutoEventDuration();
            // The duration check comes first and short-circuits, so startEvent is never called
            // with a zero or negative length. The success reply and broadcast depend on startEvent
            // returning true; on false the sender gets no extra line.
            if (duration > 0 && eventData.startEvent(startMultiplier, duration, true, useThresholds)) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN +
                    "[XP Event] Today is active! Auto event started: " + EnumChatFormatting.GOLD +
                    String.format("%.2fx", eventData.getEffectiveMultiplier()) + EnumChatFormatting.GREEN +
                    " for " + EnumChatFormatting.GOLD + XPEventData.formatDuration(duration)));
                if (XPEventsConfig.announceEventStart) {
                    broadcastEventStart(eventData.getEffectiveMultiplier(), duration);
                }
            }
        }
    }
    
    /**
     * Ends the current event. stopEvent's boolean decides between a success reply with an optional
     * broadcast and a notice that nothing was running.
     */
    private void handleStop(ICommandSender sender) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        if (eventData.stopEvent()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "[XP Event] Active event stopped."));
            if (XPEventsConfig.announceEventEnd) {
                broadcastEventEnd();
            }
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW + 
                "[XP Event] No active event to stop."));
        }
    }

    /**
     * Overrides only the effective multiplier of an event that is already running. Order: access,
     * argument count, active event, parse, range, then apply.
     */
    private void handleSetMultiplier(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }

        if (args.length < 2) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "Usage: /xpevent setmultiplier <value>"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY +
                "Manually sets the effective multiplier on the active event."));
            return;
        }

        if (!eventData.isEventActive()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "[XP Event] No active event to modify."));
            return;
        }

        double newMultiplier;
        try {
            newMultiplier = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "Invalid multiplier: " + args[1]));
            return;
        }

        if (newMultiplier < 1.0 || newMultiplier > 10.0) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "Multiplier must be between 1.0 and 10.0"));
            return;
        }

        // The old value is kept so it can be shown in the reply and restored if applying fails.
        double oldEffective = eventData.getEffectiveMultiplier();
        eventData.setEffectiveMultiplier(newMultiplier);

        // setEffectiveMultiplier runs before applyMultiplier. On a false result the old value is
        // written back, so the stored value returns to what it was before this command.
        if (!eventData.applyMultiplier(newMultiplier)) {
            eventData.setEffectiveMultiplier(oldEffective);
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "[XP Event] Failed to apply multiplier (reflection error). Try again shortly."));
            return;
        }

        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN +
            "[XP Event] Effective multiplier set from " + EnumChatFormatting.GOLD + String.format("%.2fx", oldEffective) +
            EnumChatFormatting.GREEN + " to " + EnumChatFormatting.GOLD + String.format("%.2fx", newMultiplier)));
    }
    
    /**
     * Moves the effective multiplier among numbered steps built from the config threshold map. An
     * active event and at least one configured threshold are required before any action, 'list'
     * included, is read.
     */
    private void handleThreshold(ICommandSender sender, String[] args) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }

        if (!eventData.isEventActive()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "[XP Event] No active event to modify."));
            return;
        }

        List<Map.Entry<Integer, Double>> sorted = getSortedThresholds();
        if (sorted.isEmpty()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "[XP Event] No thresholds configured."));
            return;
        }

        if (args.length < 2) {
            showThresholdUsage(sender, sorted);
            return;
        }

        String action = args[1].toLowerCase();
        // The current step is worked out from the effective multiplier on every call; it is not
        // stored anywhere.
        int currentStep = getCurrentThresholdStep(sorted);

        switch (action) {
            case "set": {
                if (args.length < 3) {
                    showThresholdUsage(sender, sorted);
                    return;
                }
                int targetStep;
                try {
                    targetStep = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                        "Invalid step number: " + args[2]));
                    return;
                }
                // Steps are 1-based. With three thresholds, 1 to 3 are accepted and 0 or 4 are
                // refused.
                if (targetStep < 1 || targetStep > sorted.size()) {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                        "Step must be between 1 and " + sorted.size()));
                    return;
                }
                applyThresholdStep(sender, sorted, targetStep, currentStep);
                break;
            }

            case "increase":
            case "up": {
                int steps = 1;
                if (args.length >= 3) {
                    try {
                        steps = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                            "Invalid step count: " + args[2]));
                        return;
                    }
                }
                // Clamped to 1..size. With size 3 and current 2, 'up' gives 3 and 'up 5' gives
                // min(7,3)=3. At current 3 the target equals the current step, so nothing changes.
                // A negative count moves downward but never below step 1.
                int targetStep = Math.max(Math.min(currentStep + steps, sorted.size()), 1);
                if (targetStep == currentStep) {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW +
                        "[XP Event] Already at the highest threshold step."));
                    return;
                }
                applyThresholdStep(sender, sorted, targetStep, currentStep);
                break;
            }

            case "decrease":
            case "down": {
                int steps = 1;
                if (args.length >= 3) {
                    try {
                        steps = Integer.parseInt(args[2]);
                    } catch (NumberFormatException e) {
                        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                            "Invalid step count: " + args[2]));
                        return;
                    }
                }
                // Mirror of the up case. With size 3 and current 3, 'down' gives 2 and 'down 10'
                // gives max(-7,1)=1.
                int targetStep = Math.min(Math.max(currentStep - steps, 1), sorted.size());
                if (targetStep == currentStep) {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.YELLOW +
                        "[XP Event] Already at the lowest threshold step."));
                    return;
                }
                applyThresholdStep(sender, sorted, targetStep, currentStep);
                break;
            }

            // Prints every step with its multiplier and minimum player count, and marks the one
            // nearest the effective multiplier.
            case "list": {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD +
                    "=== Threshold Steps ==="));
                for (int i = 0; i < sorted.size(); i++) {
                    Map.Entry<Integer, Double> entry = sorted.get(i);
                    int step = i + 1;
                    boolean isCurrent = (step == currentStep);
                    String prefix = isCurrent ? EnumChatFormatting.GREEN + "> " : EnumChatFormatting.GRAY + "  ";
                    String suffix = isCurrent ? EnumChatFormatting.GREEN + " (current)" : "";
                    sender.func_145747_a(new ChatComponentText(prefix +
                        "Step " + step + ": " + EnumChatFormatting.GOLD +
                        String.format("%.2fx", entry.getValue()) +
                        EnumChatFormatting.GRAY + " (" + entry.getKey() + "+ players)" + suffix));
                }
                break;
            }

            default:
                showThresholdUsage(sender, sorted);
                break;
        }
    }

    /**
     * Works out the current step again itself, so any caller can use it. Callers reach it only
     * after handleThreshold's empty-list check.
     */
    private void showThresholdUsage(ICommandSender sender, List<Map.Entry<Integer, Double>> sorted) {
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
            "Usage: /xpevent threshold <set|increase|decrease|list> [step]"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY +
            "Steps: 1-" + sorted.size() + " | Current: " + EnumChatFormatting.GOLD + getCurrentThresholdStep(sorted)));
    }

    /**
     * Copies the config map's entries and orders them by player count, smallest first, so step N
     * is index N-1. E.g. {10=2.0, 5=1.5} gives step 1 = 5 players at 1.5x and step 2 = 10 players
     * at 2.0x. The list is rebuilt on every call, so a reload shows up on the next command.
     */
    private List<Map.Entry<Integer, Double>> getSortedThresholds() {
        List<Map.Entry<Integer, Double>> sorted = new ArrayList<>(XPEventsConfig.playerThresholds.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> a, Map.Entry<Integer, Double> b) {
                return Integer.compare(a.getKey(), b.getKey());
            }
        });
        return sorted;
    }

    /**
     * Picks the step whose multiplier is closest to the effective one. With steps 1.5, 2.0 and 3.0
     * and an effective 1.8, the differences are 0.3, 0.2 and 1.2, so step 2 wins. The strict
     * less-than keeps the earlier step on a tie, and an empty list returns 1.
     */
    private int getCurrentThresholdStep(List<Map.Entry<Integer, Double>> sorted) {
        double effective = eventData.getEffectiveMultiplier();
        int bestStep = 1;
        double bestDiff = Double.MAX_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            double diff = Math.abs(sorted.get(i).getValue() - effective);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestStep = i + 1;
            }
        }
        return bestStep;
    }

    /**
     * targetStep is 1-based, hence the minus one. Uses the same store, apply, roll-back order as
     * handleSetMultiplier, and the reply names the new step, its player count and the previous
     * multiplier.
     */
    private void applyThresholdStep(ICommandSender sender, List<Map.Entry<Integer, Double>> sorted, int targetStep, int currentStep) {
        Map.Entry<Integer, Double> entry = sorted.get(targetStep - 1);
        double newMultiplier = entry.getValue();
        double oldEffective = eventData.getEffectiveMultiplier();

        eventData.setEffectiveMultiplier(newMultiplier);
        if (!eventData.applyMultiplier(newMultiplier)) {
            eventData.setEffectiveMultiplier(oldEffective);
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED +
                "[XP Event] Failed to apply threshold step (reflection error). Try again shortly."));
            return;
        }

        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN +
            "[XP Event] Threshold set to step " + EnumChatFormatting.GOLD + targetStep +
            EnumChatFormatting.GREEN + " (" + EnumChatFormatting.GOLD + String.format("%.2fx", newMultiplier) +
            EnumChatFormatting.GREEN + ", " + entry.getKey() + "+ players) from " +
            EnumChatFormatting.GOLD + String.format("%.2fx", oldEffective)));
    }

    /**
     * Anyone may see this. The general multiplier line and the automatic settings section are
     * added only for ops and non-player senders.
     */
    private void showStatus(ICommandSender sender) {
        XPEventData.ActiveXPEvent event = eventData.getActiveEvent();
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + 
            "=== XP Event Status ==="));
        
        // An event that exists but has expired is reported the same as no event.
        if (event != null && !event.isExpired()) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
                "Active Event: " + EnumChatFormatting.GOLD + 
                String.format("%.2fx", event.baseMultiplier) + EnumChatFormatting.GREEN + " XP"));

            double effective = eventData.getEffectiveMultiplier();
            // The effective line appears only when it differs from the base by more than 0.001,
            // which ignores tiny floating-point gaps. E.g. base 2.0 with effective 2.5 prints it,
            // and base 2.0 with effective 2.0004 does not.
            if (Math.abs(effective - event.baseMultiplier) > 0.001) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.AQUA +
                    "Effective Multiplier: " + EnumChatFormatting.GOLD +
                    String.format("%.2fx", effective) + EnumChatFormatting.GRAY + " (player threshold)"));
            }

            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Time remaining: " + EnumChatFormatting.WHITE + 
                XPEventData.formatDuration(event.getTimeRemaining())));
            
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Type: " + (event.isAutomatic ? EnumChatFormatting.AQUA + "Automatic" : 
                            EnumChatFormatting.YELLOW + "Manual")));

            // General Multiplier (only for admins)
            boolean isAdminForGM = !(sender instanceof EntityPlayerMP) || isOp((EntityPlayerMP) sender);
            if (isAdminForGM) {
                double currentGM = XPEventData.readGeneralMultiplier();
                // A negative result from readGeneralMultiplier is shown as 'Not accessible'. A
                // readable value is printed to four decimals, tagged when eventData reports its
                // multiplier as applied.
                if (currentGM >= 0) {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                        "General Multiplier: " + EnumChatFormatting.WHITE +
                        String.format("%.4f", currentGM) +
                        (eventData.isMultiplierApplied() ? EnumChatFormatting.GREEN + " (boosted)" : "")));
                } else {
                    sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                        "General Multiplier: " + EnumChatFormatting.RED + "Not accessible"));
                }
            }
        } else {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "No active XP event."));
        }
        
        // Automatic config (admins only)
        boolean isAdmin = !(sender instanceof EntityPlayerMP) || isOp((EntityPlayerMP) sender);
        if (isAdmin) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + 
                "--- Automatic Settings ---"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                "Auto multiplier: " + EnumChatFormatting.WHITE + 
                String.format("%.2fx", eventData.getAutoMultiplier())));
            // Days appear here in the set's iteration order, unlike the sorted list in
            // handleAutomatic.
            Set<Integer> days = eventData.getAutoDays();
            if (days.isEmpty()) {
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                    "Auto days: " + EnumChatFormatting.RED + "None"));
            } else {
                List<String> dayNames = new ArrayList<>();
                for (int day : days) {
                    dayNames.add(XPEventData.getDayName(day));
                }
                sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY + 
                    "Auto days: " + EnumChatFormatting.AQUA + String.join(", ", dayNames)));
            }
            // Shows both flags because an automatic start uses thresholds only when both are on,
            // as handleAutomatic checks.
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GRAY +
                "Auto event thresholds: " + (eventData.isAutoEventThresholdMode() ? EnumChatFormatting.GREEN + "Enabled" : EnumChatFormatting.RED + "Disabled") +
                EnumChatFormatting.GRAY + " (config master switch: " + (XPEventsConfig.enablePlayerThresholds ? EnumChatFormatting.GREEN + "on" : EnumChatFormatting.RED + "off") + EnumChatFormatting.GRAY + ")"));
        }
    }
    
    /**
     * Builds the path to XPEvents.cfg in the mod's config directory and reloads it. reload returns
     * nothing, so the success reply is sent without any check.
     */
    private void handleReload(ICommandSender sender) {
        if (!hasPermission(sender, 2)) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + "No permission."));
            return;
        }
        
        File configFile = new File(EltaBex.instance.getConfigDir(), "XPEvents.cfg");
        XPEventsConfig.reload(configFile);
        
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + 
            "[XP Event] Configuration reloaded!"));
    }
    
    /**
     * Everyone sees the two public lines. The admin block uses the same op-or-non-player check as
     * showStatus.
     */
    private void showHelp(ICommandSender sender) {
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GOLD + 
            "=== XP Event Commands ==="));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "/xpevent" + 
            EnumChatFormatting.GRAY + " - Open the GUI (admins) / Show status"));
        sender.func_145747_a(new ChatComponentText(EnumChatFormatting.GREEN + "/xpevent status" + 
            EnumChatFormatting.GRAY + " - View current event status"));
        
        boolean isAdmin = !(sender instanceof EntityPlayerMP) || isOp((EntityPlayerMP) sender);
        if (isAdmin) {
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "--- Admin Commands ---"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent now <multiplier|threshold> <duration|today|thisweek|thismonth>" + 
                EnumChatFormatting.GRAY + " - Start an event instantly"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent automatic <multiplier> <days>" + 
                EnumChatFormatting.GRAY + " - Configure auto events"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent stop" + EnumChatFormatting.GRAY + " - Stop the active event"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent setmultiplier <value>" + EnumChatFormatting.GRAY + " - Override effective multiplier"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent threshold <set|up|down|list> [step]" + EnumChatFormatting.GRAY + " - Set threshold step"));
            sender.func_145747_a(new ChatComponentText(EnumChatFormatting.RED + 
                "/xpevent reload" + EnumChatFormatting.GRAY + " - Reload configuration"));
        }
    }
    
    /**
     * Gives suggestions by argument position: sub-commands first, then multipliers or threshold
     * actions, then durations, weekday lists or step numbers. The first position lists no aliases,
     * but later positions still accept 'auto' and 'setmult'. Any other position returns null.
     */
    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            return func_71530_a(args, new String[]{"now", "automatic", "stop", "status", "setmultiplier", "threshold", "reload", "help", "gui"});
        }
        if (args.length == 2) {
            if ("now".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"threshold", "1.15", "1.5", "1.75", "2", "3"});
            }
            if ("automatic".equalsIgnoreCase(args[0]) || "auto".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"1.15", "1.5", "1.75", "2", "3"});
            }
            if ("setmultiplier".equalsIgnoreCase(args[0]) || "setmult".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"1.15", "1.5", "1.75", "2", "3"});
            }
            if ("threshold".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"set", "increase", "decrease", "list"});
            }
        }
        if (args.length == 3) {
            if ("now".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"1h", "2h", "6h", "12h", "1d", "2d", "3d", "7d", "today", "thisweek", "thismonth"});
            }
            if ("automatic".equalsIgnoreCase(args[0]) || "auto".equalsIgnoreCase(args[0])) {
                return func_71530_a(args, new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "monday,friday", "saturday,sunday", "monday,wednesday,friday"});
            }
            if ("threshold".equalsIgnoreCase(args[0])) {
                // Generates step numbers from 1 to the map size, matching the numbering that
                // getSortedThresholds gives. They are offered after any threshold action, not only
                // 'set'.
                int size = XPEventsConfig.playerThresholds.size();
                String[] steps = new String[size];
                for (int i = 0; i < size; i++) {
                    steps[i] = String.valueOf(i + 1);
                }
                return func_71530_a(args, steps);
            }
        }
        return null;
    }
    
    /**
     * Any non-player sender passes. A player passes only if isOp returns true.
     */
    private boolean hasPermission(ICommandSender sender, int level) {
        if (!(sender instanceof EntityPlayerMP)) {
            return true;
        }
        return isOp((EntityPlayerMP) sender);
    }
    
    /**
     * Calls func_152596_g, on the value from func_71203_ab, with the player's func_146103_bH. Its
     * boolean is the op check used throughout this class.
     */
    private boolean isOp(EntityPlayerMP player) {
        return MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(
            player.func_146103_bH());
    }
    
    /**
     * Hands off to XPEventInventory, so this command and that class share one calculation for
     * today, thisweek and thismonth.
     */
    private long calculateTimeUntilEndOf(String period) {
        return XPEventInventory.calculateTimeUntilEndOf(period);
    }
    
    /**
     * Broadcast event start message
     */
    public static void broadcastEventStart(double multiplier, long duration) {
        // The config message has '&' turned into '§' before formatting. It then gets two format
        // arguments: the multiplier and the formatted duration. E.g. '%.1fx for %s' with 2.0
        // starts '2.0x for'. A mismatched specifier such as %d for the double throws
        // IllegalFormatException, which is logged and replaced by a fixed message.
        try {
            String msg = XPEventsConfig.eventStartMessage.replace("&", "§");
            msg = String.format(msg, multiplier, XPEventData.formatDuration(duration));
            msg = XPEventData.colorPerWord(msg);
            broadcastMessage(msg);
        } catch (IllegalFormatException e) {
            // Handle invalid format in config
            EltaBex.LOGGER.error("Invalid eventStartMessage format in config: " + e.getMessage());
            broadcastMessage("§6[XP Event] §eA §b" + String.format("%.2fx", multiplier) + " §eXP Event has started!");
        }
    }
    
    /**
     * Broadcast event end message
     */
    public static void broadcastEventEnd() {
        // There is no format step here, so unlike the start message nothing needs to catch a
        // format error.
        String msg = XPEventsConfig.eventEndMessage.replace("&", "§");
        msg = XPEventData.colorPerWord(msg);
        broadcastMessage(msg);
    }
    
    /**
     * Sends the same text to every player in field_72404_b. The console and other non-player
     * senders get nothing.
     */
    private static void broadcastMessage(String message) {
        List<EntityPlayerMP> players = MinecraftServer.func_71276_C().func_71203_ab().field_72404_b;
        for (EntityPlayerMP player : players) {
            player.func_145747_a(new ChatComponentText(message));
        }
    }
}
