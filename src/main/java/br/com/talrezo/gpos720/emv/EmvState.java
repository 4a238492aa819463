package br.com.talrezo.gpos720.emv;

/**
 * Phases of an EMV transaction, in the order they are reached: APP_ states are set by the calls
 * of the pinpad engine, KNL_ states by the kernel's callbacks. EmvStateMachine only moves
 * forward, so this order decides every wait.
 */
enum EmvState {
    /**
     * Put a new state where it occurs in the flow. Moving a state changes which waits it releases.
     */
    EMV_STATE_APP_INITIAL,
    // Data requests may come at any time; placed first, they never move a running transaction.
    EMV_STATE_KNL_OBTAIN_DATA,
    EMV_STATE_KNL_GET_CANDIDATES,
    EMV_STATE_KNL_FINAL_SELECT,
    EMV_STATE_APP_END_SELECT,
    EMV_STATE_KNL_GET_PROCESS_OPTION,
    EMV_STATE_KNL_READ_RECORD,
    EMV_STATE_APP_INIT_PROCESS,
    EMV_STATE_KNL_OFFLINE_DATA_AUTHENTICATION,
    EMV_STATE_KNL_PROCESS_LIMIT,
    EMV_STATE_KNL_INIT_PIN_ENTRY,
    EMV_STATE_KNL_END_PIN_ENTRY,
    EMV_STATE_KNL_CARDHOLDER_VERIFY,
    EMV_STATE_KNL_TERMINAL_RISK,
    EMV_STATE_KNL_TERMINAL_ACTION_ANALYSIS,
    EMV_STATE_KNL_ONLINE_PROCESS,
    EMV_STATE_APP_COMPLETE,
    EMV_STATE_KNL_ISSUER_AUTHENTICATION,
    EMV_STATE_KNL_END_PROCESS
}
