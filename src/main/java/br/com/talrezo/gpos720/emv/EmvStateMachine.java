/*
 * Tracks how far an EMV transaction has progressed as one process-wide state that only moves
 * forward, so application calls and kernel callbacks can test or wait for a point in the flow.
 * waitForState polls the volatile current state until it reaches the target, and cancelWaits lets
 * another thread end a wait early.
 */
package br.com.talrezo.gpos720.emv;

import java.util.concurrent.atomic.AtomicBoolean;

import br.com.talrezo.gpos720.TraceLogger;

class EmvStateMachine {
    private static final TraceLogger LOG = new TraceLogger(EmvStateMachine.class.getSimpleName());
    /**
     * Shared by all waits; each waitForState clears it on entry, so only a cancel issued during a
     * wait ends that wait.
     */
    private static final AtomicBoolean cancelled = new AtomicBoolean();
    private static volatile EmvStateMachine instance;
    private volatile EmvState currentState;
    EmvState previousState;

    static EmvStateMachine getInstance() {
        if (instance == null) {
            synchronized (EmvStateMachine.class) {
                if (instance == null) {
                    instance = new EmvStateMachine();
                }
            }
        }
        return instance;
    }

    private EmvStateMachine() {
        reset();
    }

    final void reset() {
        previousState = currentState = EmvState.EMV_STATE_APP_INITIAL;
    }

    /**
     * Forward-only: a state at or before the current one is ignored, so a late callback cannot
     * move the flow back.
     */
    final void setState(EmvState newState) {
        if (isBefore(newState)) {
            previousState = currentState;
            currentState = newState;
        }
    }

    final boolean isCurrent(EmvState state) {
        return currentState.equals(state);
    }

    final boolean isBefore(EmvState state) {
        return currentState.ordinal() < state.ordinal();
    }

    final boolean isAfter(EmvState state) {
        return currentState.ordinal() > state.ordinal();
    }

    /**
     * Returns true once the state reaches or passes the target, polling every 10 ms; a timeout of
     * zero or less waits without limit, while 100 gives up after just over 100 ms.
     */
    final boolean waitForState(EmvState state, int timeout) {
        long startTime = System.currentTimeMillis();
        cancelled.set(false);

        while (currentState.ordinal() < state.ordinal()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait, and the thread keeps its interrupted status.
                LOG.logError(e.toString());
                Thread.currentThread().interrupt();
                return false;
            }

            if (cancelled.get()) {
                return false;
            }

            if (timeout > 0 && ((System.currentTimeMillis() - startTime) > timeout)) {
                return false;
            }
        }

        return true;
    }


    static void cancelWaits() {
        cancelled.set(true);
    }

}
