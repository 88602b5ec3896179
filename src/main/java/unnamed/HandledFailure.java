/*
 * Wraps a Throwable with a volatile int flag, stored as 1 or 0, that callers can read or update
 * atomically through the public field updater; toString shows the class name and cause.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class HandledFailure {
    public final Throwable cause;
    private volatile int handled;
    public static final AtomicIntegerFieldUpdater HANDLED_UPDATER = AtomicIntegerFieldUpdater
            .newUpdater(HandledFailure.class, "handled");

    public HandledFailure(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = (handled ? 1 : 0);
    }

    @Override
    public final String toString() {
        return this.getClass().getSimpleName() + '[' + this.cause + ']';
    }
}
