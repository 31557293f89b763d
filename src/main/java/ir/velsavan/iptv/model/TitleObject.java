package ir.velsavan.iptv.model;

/**
 * A titled page of a pager; the camera screen's pages carry no data of their own.
 */
public class TitleObject {
}
