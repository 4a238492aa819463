/*
 * Stand-in for the SmartPos device SDK (com.ftpos.library.smartpos), which no registry serves:
 * magnetic track data found by a card search (empty for chip cards).
 */
package com.ftpos.library.smartpos.emv;

public class TrackData {
    private String track1Data = "";
    private String track2Data = "";
    private String track3Data = "";
    private int track1errode;
    private int track2errode;
    private int track3errode;

    public String getTrack1Data() {
        return track1Data;
    }

    public String getTrack2Data() {
        return track2Data;
    }

    public String getTrack3Data() {
        return track3Data;
    }

    public int getTrack1errode() {
        return track1errode;
    }

    public int getTrack2errode() {
        return track2errode;
    }

    public int getTrack3errode() {
        return track3errode;
    }
}
