package ir.aaap.messengercore.utilites;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
public class Objects {

    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
