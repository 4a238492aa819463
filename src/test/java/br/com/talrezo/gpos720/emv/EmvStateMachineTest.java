/*
 * Tests the EmvStateMachine singleton. Its state only advances until reset, and waitForState
 * returns true once the target state or a later one is set from another thread. It returns false
 * on timeout or after cancelWaits. Because every test shares the one instance, reset runs before
 * each of them.
 */
package br.com.talrezo.gpos720.emv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The EMV state machine only moves forward, and its waits end on reach, timeout or cancel. */
public class EmvStateMachineTest {
    private final EmvStateMachine machine = EmvStateMachine.getInstance();

    @Before
    public void reset() {
        machine.reset();
    }

    @Test
    public void movesOnlyForwardUntilReset() {
        machine.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
        // A state earlier than the current one is ignored, so READ_RECORD stays.
        machine.setState(EmvState.EMV_STATE_KNL_FINAL_SELECT);
        assertTrue(machine.isCurrent(EmvState.EMV_STATE_KNL_READ_RECORD));
        assertTrue(machine.isAfter(EmvState.EMV_STATE_APP_END_SELECT));
        machine.reset();
        assertTrue(machine.isCurrent(EmvState.EMV_STATE_APP_INITIAL));
    }

    @Test
    public void waitEndsWhenTheStateIsReachedOrPassed() throws Exception {
        Thread kernel = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            // Sets a state past the one the main thread waits for, not the state itself.
            machine.setState(EmvState.EMV_STATE_KNL_END_PROCESS);
        });
        kernel.start();
        // END_PROCESS lands about 50 ms in, well inside the 5000 timeout.
        assertTrue(machine.waitForState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS, 5000));
        kernel.join();
    }

    @Test
    public void waitFailsOnTimeoutAndOnCancel() throws Exception {
        // No other thread sets a state here, so only the 50 timeout can end this wait.
        assertFalse(machine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 50));
        Thread canceller = new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            EmvStateMachine.cancelWaits();
        });
        canceller.start();
        // The canceller thread calls cancelWaits about 50 ms in, and this wait must then return
        // false.
        assertFalse(machine.waitForState(EmvState.EMV_STATE_KNL_END_PROCESS, 0));
        canceller.join();
    }
}
