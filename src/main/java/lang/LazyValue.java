package lang;

/**
 * A value computed on first use (kotlin.Lazy).
 */
public interface LazyValue<T> {
    T getValue();
}
