// Stand-in for NarutoDestination's NarutoEXPConfig: the XP multiplier the mod boosts by reflection.
package narutodestination.Mathioks.Config;

public class NarutoEXPConfig {
    public static double generalMultiplier = 1.0;
}
