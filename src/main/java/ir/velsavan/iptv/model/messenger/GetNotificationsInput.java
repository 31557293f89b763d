package ir.velsavan.iptv.model.messenger;

/**
 * Input of getNotifications: the state returned by the previous call (null on the first).
 */
public class GetNotificationsInput {

    public String state;
}
