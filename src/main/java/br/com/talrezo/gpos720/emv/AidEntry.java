package br.com.talrezo.gpos720.emv;

/**
 * An application (AID) of the pinpad's tables offered to the kernel: for contact cards with its
 * match rule, for contactless cards with its kernel and the tags defined for it.
 */
class AidEntry {
    final int ref;
    final String aid;
    final boolean exactMatch;
    final int refData;
    final TlvStore tags;
    /**
     * These two are mutable, unlike the other fields. Candidate copies both from its entry.
     */
    String kernelId = "01";
    byte kernelType;

    AidEntry(byte ref, String aid, boolean exactMatch) {
        // The byte ref widens with its sign, so a ref of 0x80 or more becomes negative.
        this(ref, aid, exactMatch, 0, new TlvStore());
    }

    AidEntry(int ref, String aid, int refData) {
        this(ref, aid, false, refData, new TlvStore());
    }

    AidEntry(int ref, String aid, boolean exactMatch, int refData, TlvStore tags) {
        this.ref = ref;
        this.aid = aid;
        this.exactMatch = exactMatch;
        this.refData = refData;
        this.tags = tags;
    }

    String getAid() {
        return aid;
    }
}
