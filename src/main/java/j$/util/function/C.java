/*
 * Makes a library Function callable as a platform Function. The static a returns null for null,
 * returns the held platform function of a Function$VivifiedWrapper, and otherwise wraps the
 * function in a C.
 */
package j$.util.function;

/** Adapts a desugared {@link Function} to the platform {@code java.util.function.Function}. */
public final class C implements java.util.function.Function {
    public final Function a;

    private C(Function function) {
        this.a = function;
    }

    public static java.util.function.Function a(Function function) {
        if (function == null) {
            return null;
        }
        if (function instanceof Function$VivifiedWrapper) {
            return ((Function$VivifiedWrapper) function).a;
        }
        // The C keeps the library function in field a, and apply forwards each argument to it
        // unchanged.
        return new C(function);
    }

    @Override
    public Object apply(Object t) {
        return a.apply(t);
    }
}
