package ir.velsavan.iptv.model;

/**
 * Where a tap leads, as the servers send it: nothing, an alert to show, or a web address to open.
 */
public class Link {

    public enum LinkTypeEnum {
        none,
        alert,
        url
    }

    public LinkTypeEnum type;
    /** The alert shown for type alert. */
    public AlertData alert_data;
    /** The address opened for type url. */
    public String url;

    /** A message the server asks the app to show in a dialog. */
    public static class AlertData {
        public String title;
        public String message;
    }
}
