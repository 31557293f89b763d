package ir.velsavan.iptv.model;

/**
 * A push message of type "notif": title and text of the notification and where a tap leads.
 */
public class PushNotificationObject {

    public String title;
    public String msg;
    public Link link;
}
