/*
 * Tracks one link-mic session through a fixed set of states, driven only by events passed to
 * transition. transition ignores any event that is not valid in the current state and returns the
 * resulting state. A separate joined flag records whether a first frame was confirmed since the
 * last apply, so recovery from a poor network or a reconnect goes back to CONNECTED or to
 * CONNECTING accordingly. restore sets the state directly and derives joined from it. Every method
 * is synchronized on the instance, so the state and the flag change together.
 */
package com.aliyun.auilinkmickit;

public final class LinkMicConnectionStateMachine {

    public enum State {
        IDLE,
        APPLYING,
        CONNECTING,
        CONNECTED,
        NETWORK_POOR,
        RECONNECTING,
        LEAVING
    }

    public enum Event {
        APPLY_SUBMITTED,
        APPLICATION_ACCEPTED,
        FIRST_FRAME_CONFIRMED,
        NETWORK_BECAME_POOR,
        NETWORK_RECOVERED,
        RECONNECT_STARTED,
        APPLICATION_REJECTED,
        LEAVE_REQUESTED,
        CONNECTION_FAILED,
        END
    }

    private State state = State.IDLE;
    /**
     * Set on FIRST_FRAME_CONFIRMED and cleared on apply, rejection, failure or END; LEAVING keeps
     * it, but isJoined hides it.
     */
    private boolean joined;

    public synchronized State getState() {
        return state;
    }

    public synchronized State transition(Event event) {
        // A null event is a no-op that just reports the current state.
        if (event == null) return state;
        switch (event) {
            case APPLY_SUBMITTED:
                if (state == State.IDLE) {
                    state = State.APPLYING;
                    joined = false;
                }
                break;
            case APPLICATION_ACCEPTED:
                if (state == State.APPLYING) state = State.CONNECTING;
                break;
            case FIRST_FRAME_CONFIRMED:
                if (state == State.CONNECTING || state == State.RECONNECTING || state == State.NETWORK_POOR) {
                    state = State.CONNECTED;
                    joined = true;
                }
                break;
            case NETWORK_BECAME_POOR:
                if (state == State.CONNECTED) state = State.NETWORK_POOR;
                break;
            case NETWORK_RECOVERED:
                if (state == State.NETWORK_POOR || state == State.RECONNECTING) {
                    // Example: CONNECTING, then RECONNECT_STARTED, then NETWORK_RECOVERED gives
                    // CONNECTING again, because no confirmed first frame has set joined.
                    state = joined ? State.CONNECTED : State.CONNECTING;
                }
                break;
            case RECONNECT_STARTED:
                if (state == State.CONNECTING || state == State.CONNECTED || state == State.NETWORK_POOR) {
                    state = State.RECONNECTING;
                }
                break;
            case APPLICATION_REJECTED:
                if (state == State.APPLYING) {
                    state = State.IDLE;
                    joined = false;
                }
                break;
            case LEAVE_REQUESTED:
                if (state != State.IDLE && state != State.LEAVING) state = State.LEAVING;
                break;
            case CONNECTION_FAILED:
                // A failure while LEAVING leaves the state unchanged, so from LEAVING only END
                // returns to IDLE.
                if (state != State.LEAVING) {
                    state = State.IDLE;
                    joined = false;
                }
                break;
            case END:
                state = State.IDLE;
                joined = false;
                break;
        }
        return state;
    }

    public synchronized void restore(State restoredState) {
        state = restoredState == null ? State.IDLE : restoredState;
        // States after the first frame imply joined, while CONNECTING restores as not joined; a
        // null argument restores IDLE.
        joined = state == State.CONNECTED || state == State.NETWORK_POOR || state == State.RECONNECTING;
    }

    public synchronized boolean isApplying() {
        return state == State.APPLYING;
    }

    public synchronized boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public synchronized boolean isJoined() {
        return joined && state != State.LEAVING;
    }

    public synchronized boolean isLeaving() {
        return state == State.LEAVING;
    }

    /**
     * True in every state except IDLE, APPLYING and LEAVING.
     */
    public synchronized boolean hasActivePush() {
        return state == State.CONNECTING
                || state == State.CONNECTED
                || state == State.NETWORK_POOR
                || state == State.RECONNECTING;
    }
}
