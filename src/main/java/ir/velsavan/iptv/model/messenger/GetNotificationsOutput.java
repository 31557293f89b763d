package ir.velsavan.iptv.model.messenger;

import java.util.ArrayList;

/**
 * Output of getNotifications: the notifications that are new since the given state, the state to
 * send next time, and how many seconds to wait before the next call.
 */
public class GetNotificationsOutput {

    public ArrayList<NotificationObject> notifications = new ArrayList<>();
    public long next_call_time;
    public String new_state;
}
