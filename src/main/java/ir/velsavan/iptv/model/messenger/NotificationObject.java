package ir.velsavan.iptv.model.messenger;

import ir.velsavan.iptv.model.Link;

/**
 * One notification to show, from polling or from a push: its id (the same id shows once), its
 * texts and where a tap leads.
 */
public class NotificationObject {

    public String notification_id;
    public String title;
    public String text;
    public Link link;
}
