package br.com.alvonia.ppcomp;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Display callbacks that the payment app gives through PP_SetDspCallbacks: the pinpad's messages,
 * PIN prompts and menus are shown through them.
 */
public interface IPPCompDSPCallbacks {

    /**
     * Shows a message.
     *
     * @param type        display code of the message
     * @param message     text, lines separated by carriage returns
     * @param multistring extra text: the PIN mask or the remaining PIN attempts
     */
    void Text(long type, String message, String multistring);

    /**
     * Clears the display.
     */
    void Clear();

    /**
     * Starts a menu.
     *
     * @param title title of the menu
     * @param id    receives the menu identifier
     * @return how many options the menu takes, or 0 for no limit
     */
    int MenuStart(String title, AtomicLong id);

    /**
     * Shows the options of a menu and waits for the choice.
     *
     * @param id            menu identifier given by MenuStart
     * @param options       options to show
     * @param defaultOption option selected at first, or -1 for none
     * @return index of the chosen option, or -1 when the menu was cancelled
     */
    int MenuShow(long id, List<String> options, int defaultOption);
}
