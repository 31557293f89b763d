/*
 * Wraps a platform java.util.function.Function so it can stand in for the desugared Function,
 * forwarding every call to the wrapped instance held in a. The static convert method decides how
 * each input is adapted.
 */
package j$.util.function;

import java.util.function.UnaryOperator;

/**
 * Adapts a platform {@code java.util.function.Function} to the desugared {@link Function} interface.
 */
public final class Function$VivifiedWrapper implements Function {
    public final java.util.function.Function a;

    private Function$VivifiedWrapper(java.util.function.Function function) {
        this.a = function;
    }

    /**
     * Null input yields null. Inputs that are C or UnaryOperator take their own routes, and only
     * other functions get a new wrapper.
     */
    public static Function convert(java.util.function.Function function) {
        if (function == null) {
            return null;
        }
        if (function instanceof C) {
            return ((C) function).a;
        }
        if (function instanceof UnaryOperator) {
            return V0.a((UnaryOperator) function);
        }
        return new Function$VivifiedWrapper(function);
    }

    @Override
    public final Object apply(Object arg) {
        return this.a.apply(arg);
    }

    @Override
    public final Function compose(Function before) {
        // The platform function performs the composition, and convert re-adapts the result so
        // callers get the desugared type back.
        return convert(this.a.compose(C.a(before)));
    }

    @Override
    public final Function andThen(Function after) {
        return convert(this.a.andThen(C.a(after)));
    }

    @Override
    public final boolean equals(Object obj) {
        // Unwrapping another wrapper lets two wrappers around equal functions compare equal, which
        // is consistent with hashCode delegating too.
        if (obj instanceof Function$VivifiedWrapper) {
            obj = ((Function$VivifiedWrapper) obj).a;
        }
        return this.a.equals(obj);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }
}
