/*
 * Checks that Lazy runs its initializer only on the first getValue and reuses that result, and
 * that its toString tells whether a value exists yet. Also checks that Result.exceptionOrNull
 * gives a Failure's exception and null for anything else, null included.
 */
package lang;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

public class LangTest {

    @Test
    public void lazyComputesOnceOnFirstUseResultGivesAFailuresException() {
        AtomicInteger runs = new AtomicInteger();
        Lazy<Object> lazy = new Lazy<>(() -> {
            runs.incrementAndGet();
            return new Object();
        }, null, 0);
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, runs.get());
        Object value = lazy.getValue();
        assertSame(value, lazy.getValue());
        assertEquals(1, runs.get());
        assertEquals(String.valueOf(value), lazy.toString());

        IllegalStateException e = new IllegalStateException("x");
        assertSame(e, Result.exceptionOrNull(new Result.Failure(e)));
        assertNull(Result.exceptionOrNull("value"));
        assertNull(Result.exceptionOrNull(null));
    }
}
