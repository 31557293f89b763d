/*
 * Makes a platform UnaryOperator usable as a library Function. apply forwards directly, while
 * compose and andThen turn the other function into a platform one through C.a, combine the two
 * there, and turn the result back with Function$VivifiedWrapper.convert.
 */
package j$.util.function;

import java.util.function.UnaryOperator;

/** Adapts a platform {@link UnaryOperator} to the desugared {@link Function}. */
public final class V0 implements Function {
    public final UnaryOperator a;

    private V0(UnaryOperator operator) {
        this.a = operator;
    }

    public static Function a(UnaryOperator operator) {
        // A null operator gives null rather than a wrapper that would fail on its first apply.
        return operator == null ? null : new V0(operator);
    }

    @Override
    public Object apply(Object t) {
        return a.apply(t);
    }

    @Override
    public Function compose(Function before) {
        return Function$VivifiedWrapper.convert(a.compose(C.a(before)));
    }

    @Override
    public Function andThen(Function after) {
        return Function$VivifiedWrapper.convert(a.andThen(C.a(after)));
    }
}
