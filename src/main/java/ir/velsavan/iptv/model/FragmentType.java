package ir.velsavan.iptv.model;

/**
 * The part of the app a screen belongs to.
 */
public enum FragmentType {
    Rubino
}
