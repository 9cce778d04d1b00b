/*
 * Mutable holder for one ExecutorService, null until some caller assigns it.
 */
package app.call.session;

import java.util.concurrent.ExecutorService;

public final class ExecutorHolder {
    public ExecutorService executor;
}
