/*
 * Sends a joining server-side player a chat notice about a running, unexpired XP event when join
 * notifications are enabled. The configured text has & turned into section-sign color codes, is
 * filled with the effective multiplier and remaining time, then gets per-word coloring.
 */
package eltabex.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import java.util.IllegalFormatException;

import eltabex.config.XPEventsConfig;
import eltabex.data.XPEventData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.ChatComponentText;

public class XPEventPlayerHandler {

    private final XPEventData eventData;

    public XPEventPlayerHandler(XPEventData eventData) {
        this.eventData = eventData;
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!XPEventsConfig.enableJoinNotification) {
            return;
        }

        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }

        XPEventData.ActiveXPEvent activeEvent = this.eventData.getActiveEvent();

        if (activeEvent == null || activeEvent.isExpired()) {
            return;
        }

        double multiplier = this.eventData.getEffectiveMultiplier();
        String timeRemaining = XPEventData.formatDuration(activeEvent.getTimeRemaining());

        String msg;
        try {
            msg = XPEventsConfig.joinNotificationMessage
                .replace("&", "\u00a7");
            // The multiplier is passed before the time text, so a template specifier that cannot
            // take its argument, such as %d for the multiplier, throws IllegalFormatException.
            msg = String.format(msg, multiplier, timeRemaining);
            // Apply per-word colors before giving the message to the player
            msg = XPEventData.colorPerWord(msg);
        } catch (IllegalFormatException e) {
            // The fallback drops the remaining time and shows the multiplier to two decimals, so
            // 1.5 becomes "1.50x".
            msg = "\u00a76[XP Event] \u00a7eA \u00a7b" + String.format("%.2fx", multiplier) + " \u00a7eXP Event is active!";
        }

        event.player.func_145747_a(new ChatComponentText(msg));
    }
}
