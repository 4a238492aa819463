package br.com.talrezo.gpos720.emv;

import java.util.Arrays;

/**
 * An application of the card that matches an AidEntry, with its label. {@link #label} is the
 * label in a fixed 17-byte slot (zero-padded), as the candidate list hands it to the engine;
 * {@link #tlvData} is the label as the card gave it.
 */
class Candidate extends AidEntry {
    static final int LABEL_SLOT = 17;

    final boolean confirmationRequired;
    final int priority;
    final byte[] label;
    final byte[] tlvData;

    Candidate(AidEntry entry, boolean confirmationRequired, int priority, byte[] label) {
        // Shares the entry's TlvStore, not a copy.
        super(entry.ref, entry.aid, entry.exactMatch, entry.refData, entry.tags);
        kernelId = entry.kernelId;
        kernelType = entry.kernelType;
        this.confirmationRequired = confirmationRequired;
        this.priority = priority;
        // Padded with zeros or cut to 17 bytes, e.g. a 5-byte label gives those 5 bytes and 12
        // zeros. A longer label loses its end.
        this.label = Arrays.copyOf(label, LABEL_SLOT);
        // The caller's array itself, so later changes to it show here.
        this.tlvData = label;
    }
}
