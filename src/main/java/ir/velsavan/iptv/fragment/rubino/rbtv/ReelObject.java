package ir.velsavan.iptv.fragment.rubino.rbtv;

/**
 * The reel a {@link ReelCell} stands for. The cell keeps a slot for it ({@code currentObject});
 * what it shows comes from the post it is bound to with setData.
 */
public class ReelObject {
}
