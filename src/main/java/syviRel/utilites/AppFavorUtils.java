package syviRel.utilites;

/**
 * Addresses the app links to, read once from settings (system properties, like
 * ir.velsavan.iptv.ServerUrls): "rubino.url" is the social API, "ai.rules.url" the assistant's
 * rules page. Empty when not set.
 */
public class AppFavorUtils {

    public static final String SETTING_RUBINO_URL = "rubino.url";
    public static final String SETTING_AI_RULES_URL = "ai.rules.url";

    public static String rubinoUrlNew = System.getProperty(SETTING_RUBINO_URL, "");
    public static String AI_RULES_URL = System.getProperty(SETTING_AI_RULES_URL, "");
}
