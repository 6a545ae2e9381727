// Stand-in for FML's FMLServerStoppingEvent, posted when the server shuts down.
package cpw.mods.fml.common.event;

public class FMLServerStoppingEvent {
}
