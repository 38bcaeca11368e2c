/*
 * Thread-safe lazy holder: the value starts as a sentinel. The first getValue runs the initializer
 * under a lock, stores the result and drops the initializer. Later calls read the volatile field
 * without locking.
 */
package lang;

import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * 功能：Lazy实现
 */
public final class Lazy<T> implements kotlin.Lazy<T>, Serializable {
    public volatile Object value;
    public Function0<? extends T> initializer;
    public final Object lock;

    public Lazy(Function0 initializer, Object obj, int i) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UNINITIALIZED_VALUE.INSTANCE;
        this.lock = this;
    }

    @Override
    public T getValue() {
        Object object = this.value;
        UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
        // Fast path: once the value is set, the volatile read returns it without synchronizing.
        if (object != uninitialized) {
            return (T) object;
        }
        synchronized (this.lock) {
            // Re-read under the lock, because another thread may have stored the value between the
            // first check and taking the lock; two racing threads therefore never both run the
            // initializer.
            object = this.value;
            if (object == uninitialized) {
                Function0<? extends T> init = this.initializer;
                Intrinsics.checkNotNull(init);
                object = init.invoke();
                this.value = object;
                // Clearing the initializer releases whatever it captured once the value exists.
                this.initializer = null;
            }
        }
        return (T) object;
    }

    @Override
    public boolean isInitialized() {
        return this.value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public String toString() {
        // getValue is called only when the value is already set, so printing never triggers
        // initialization.
        return (this.value != UNINITIALIZED_VALUE.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.");
    }
}
