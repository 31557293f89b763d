package j$.util.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.UnaryOperator;

import org.junit.Test;

/** Platform functions cross to the desugared Function and back, through C and V0. */
public class FunctionWrapperTest {

    @Test
    public void functionsConvertBothWaysWithoutStackingWrappers() {
        java.util.function.Function<Object, Object> twice = x -> (Integer) x * 2;
        Function desugared = Function$VivifiedWrapper.convert(twice);
        assertEquals(6, desugared.apply(3));
        assertEquals(desugared, Function$VivifiedWrapper.convert(twice));
        // back to the platform, the wrapped function itself; and a C converts back to what it wraps
        assertSame(twice, C.a(desugared));
        Function increment = Function$VivifiedWrapper.convert((UnaryOperator<Object>) x -> (Integer) x + 1);
        assertTrue(increment instanceof V0);
        assertSame(increment, Function$VivifiedWrapper.convert(C.a(increment)));
        // V0 composes through the platform and converts the result back
        assertEquals(6, increment.andThen(desugared).apply(2));
        assertEquals(5, increment.compose(desugared).apply(2));
    }
}
