package ir.velsavan.iptv.fragment.rubino;

/**
 * The list types of the older profile list screen, each the same as the one of
 * {@link NewRubinoProfileListActivity} that now shows that list.
 */
public class RubinoProfileListActivity {

    public static int blockedType = NewRubinoProfileListActivity.blockedType;
}
