package br.com.talrezo.gpos720;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error logger on top of SLF4J, indenting messages by call depth.
 */
public final class TraceLogger {

    /**
     * Controls log nesting level, indentation marks mirror call stack depth
     */
    private final StringBuilder indent;
    private Logger logger;

    /**
     * Create trace logger instance.
     */
    public TraceLogger() {
        this("PPComp");
    }

    /**
     * Create trace logger instance.
     *
     * @param name Logger name; an empty name selects "PPComp".
     */
    public TraceLogger(String name) {
        this.indent = new StringBuilder();
        // A null name throws here, before the default applies.
        if (name.isEmpty()) {
            name = "PPComp";
        }
        //Logging stays off when SLF4J is missing
        try {
            // If SLF4J classes are absent the logger stays null and logError() does nothing.
            this.logger = LoggerFactory.getLogger(name);
        } catch (NoClassDefFoundError e) {
            this.logger = null;
        }
    }

    /**
     * Controlled indentation of the log. Should be called on entering a function (with +) and then on leaving it (with -).
     * Example: nest('+');
     *
     * @param state Nest or un-nest logging messages.
     */
    public final void nest(final char state) {
        if (state == '+') {
            this.indent.append('\t');
        }
        if (state == '-') {
            // An unmatched '-' on an empty builder throws StringIndexOutOfBoundsException, so
            // calls must pair with '+'.
            this.indent.deleteCharAt(0);
        }
    }

    /**
     * Log errors
     *
     * @param format Message with SLF4J placeholders.
     * @param args   Arguments to be formatted.
     */
    public final void logError(final String format, final Object... args) {
        if (this.logger != null) {
            // The current tab indentation is prefixed to the format, so the depth shows in every
            // message.
            this.logger.error(indent + format, args);
        }
    }

    /**
     * Log debug messages
     *
     * @param format Message with printf placeholders.
     * @param args   Arguments to be formatted.
     */
    public final void debug(final String format, final Object... args) {
        if (this.logger != null && this.logger.isDebugEnabled()) {
            this.logger.debug(indent + String.format(format, args));
        }
    }
}
