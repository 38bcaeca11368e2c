package lang;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * An outcome that is either a value of type [T] or a [Failure].
 */
public final class Result<T> implements Serializable {

    /**
     * Returns the exception held by a [Failure], or null for any other value.
     */
    public static final Throwable exceptionOrNull(Object value) {
        // Any value that is not a Failure, including null, yields null.
        return ((value instanceof Failure) ? ((Failure) value).exception : null);
    }

    /**
     * A failure result holds an [exception] with the reason of failure.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            // A Failure must hold an exception; null is rejected here.
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }
        @Override
        public boolean equals(Object o) {
            return o instanceof Failure && Intrinsics.areEqual(this.exception, ((Failure) o).exception);
        }
        @Override
        public int hashCode() {
            // No null check is needed because the constructor rejects a null exception.
            return this.exception.hashCode();
        }
        @Override
        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
