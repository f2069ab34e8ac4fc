/*
 * Serializable result of a background task that carries only whether the task succeeded, so it can
 * travel inside a Bundle.
 */
package pt.beware.buscore.domain;

import java.io.Serializable;

/** Outcome of a background task, handed to a Handler in a message Bundle under "response". */
public class ThreadResponse implements Serializable {

    private final boolean success;

    public ThreadResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
