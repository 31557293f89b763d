package ir.velsavan.iptv.fragment.rubino;

/**
 * Which button a profile row shows: follow only (hidden once followed or requested), follow with
 * unfollow and cancel-request, or block with unblock.
 */
public enum RubinoProfileButtonMode {
    FOLLOW,
    FOLLOW_UNFOLLOW,
    BLOCK_UNBLOCK
}
