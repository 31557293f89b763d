package j$.util.function;

/** The desugared library's Function: java.util.function.Function as desugared code sees it. */
public interface Function {

    Object apply(Object t);

    Function compose(Function before);

    Function andThen(Function after);
}
