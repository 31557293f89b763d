package ir.aaap.messengercore.model;

/**
 * Where a channel was opened from.
 */
public enum ChannelOpenSource {
    RUBI
}
