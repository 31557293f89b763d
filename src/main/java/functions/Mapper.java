package functions;

import io.reactivex.functions.Function;

/**
 * A mapping step over untyped stream items.
 */
public interface Mapper extends Function<Object, Object> {
}
