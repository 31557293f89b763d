/*
 * Wraps one channel GUID, set by the constructor, for channel references.
 */
package ir.jallavan.ai.model;

public class ChannelContent {

    public String channel_guid;

    public ChannelContent(String channel_guid) {
        this.channel_guid = channel_guid;
    }
}
