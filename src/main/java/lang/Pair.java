package lang;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * @param <F> type of the first value.
 * @param <S> type of the second value.
 */
public final class Pair<F, S> implements Serializable {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        super();
        this.first = first;
        this.second = second;
    }

    /**
     * Returns string representation of the [Pair] including its [first] and [second] values.
     */
    @Override
    public String toString() {
        // For example, a pair of 1 and "a" prints as (1, a).
        return "(" + first + ", " + second + ')';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Pair)) return false;
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Null-safe comparison, so two null components count as equal.
        if (!Intrinsics.areEqual(first, other.first)) return false;
        return Intrinsics.areEqual(second, other.second);

    }

    @Override
    public int hashCode() {
        // Null components hash as 0, consistent with equals; for example, (null, null) hashes to
        // 0.
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;

    }
}
