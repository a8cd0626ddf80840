/*
 * Holds one process-wide, thread-safe integer counter that starts at zero.
 */
package app.download;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdSequence {

    public static final AtomicInteger counter = new AtomicInteger(0);
}
