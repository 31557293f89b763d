/*
 * Holds a shared, mutable upper limit on reel duration, counted in seconds.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

public class RubinoConstants {
    public static int MaxReelDurationInSecond = 300;
}
