/*
 * Stand-in for the trial-billing library, which no registry serves. The game is never paid for
 * here: the trial is counted in launches, kept in a record store, and ends after LAUNCH_LIMIT
 * launches. Nothing turns the check off.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    private static final String STORE_NAME = "TrialLaunches";
    private static final int LAUNCH_LIMIT = 5;

    /**
     * True once the launches already counted have reached the limit.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        return readLaunches() >= LAUNCH_LIMIT;
    }

    /**
     * Counts the current launch.
     */
    public static void setIsCheckedExpiration() {
        writeLaunches(readLaunches() + 1);
    }

    private static int readLaunches() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            int launches = 0;
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                launches = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            }
            store.closeRecordStore();
            return launches;
        } catch (Exception e) {
            // A store that cannot be read counts as a used-up trial.
            return LAUNCH_LIMIT;
        }
    }

    private static void writeLaunches(int launches) {
        byte[] data = { (byte) (launches >> 8), (byte) launches };
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
