package ir.aaap.messengercore;

/**
 * Shared values of the core.
 */
public class CoreUtilities {

    /** The answer of a username availability check. */
    public enum UsernameCheckType {
        Exist,
        NotExist
    }
}
