/*
 * Carries one serving cell's identifiers and signal as an intent extra. Being Serializable lets
 * ServiceUtilMonitor put it into the cellRfid intent.
 */
package cz.ixvovo.TraceMe.geo;

import java.io.Serializable;

/**
 * The serving cell, sent in the G frame. Signal strength is 0 to 31, or 99 when unknown.
 */
public class CellInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int mcc;
    public int mnc;
    public int lac;
    public int cellId;
    public int signalStrength;

    public CellInfo(int mcc, int mnc, int lac, int cellId, int signalStrength) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cellId = cellId;
        this.signalStrength = signalStrength;
    }
}
