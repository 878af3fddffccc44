package dk.prirevel.danalock.geofence;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Detects a double knock from accelerometer samples passed one at a time to checkPattern.
 */
public class KnockDetection2 {
    private int sample_num = 0;
    private long time_now = 0;
    private long time_begin = 0;

    // IIR filter information
    private static final float TIME_INTERVAL = 0.02f;
    /**
     * Gain of the first-order filter applied to the per-sample differences in checkPattern.
     */
    private static final float ALPHA = 0.24900839f;
    private static final float RC24 = 0.006631456f;
    /**
     * A tap counts as the second of a pair when an earlier tap lies more than 190 and less than
     * 800 ms before it.
     */
    private static final long TIME_WINDOW_LIMIT_FARTHEST = 800;
    private static final long TIME_WINDOW_LIMIT_CLOSEST = 190;

    /**
     * Each buffer keeps the last four (difference, filtered difference) pairs for one axis, and
     * index 0 is the oldest.
     */
    CircularFiloBuffer buf_x = new CircularFiloBuffer(4);
    CircularFiloBuffer buf_y = new CircularFiloBuffer(4);
    CircularFiloBuffer buf_z = new CircularFiloBuffer(4);

    private ArrayList<Long> tapHistory = new ArrayList<Long>();

    public void clear() {
    }

    private float x=0;
    private float y=0;
    private float z=0;

    private float dx2=0, dy2=0, dz2=0;
    private float ddx2=0, ddy2=0, ddz2=0;

    /**
     * Returns true once a double tap is seen. After that the stored reference position is left at
     * the last sample that was not a double tap.
     */
    public boolean checkPattern(float atX, float atY, float atZ) {
        time_now = System.currentTimeMillis() - time_begin;

        //get the differences of the x, y and z position to the last ones
        float dx = atX - x;
        float dy = atY - y;
        float dz = atZ - z;

        // On the very first call x, y and z are still 0, so the differences equal the raw
        // readings. The first two samples seed the filter with the raw difference because there is
        // no earlier difference to subtract.
        if (sample_num <= 1) {
            ddx2 = dx;
            ddy2 = dy;
            ddz2 = dz;
        } else {
            // Example: previous output 0, previous difference 0 and difference 1 give 0.249.
            ddx2 = ALPHA * (ddx2 + (dx - dx2));
            ddy2 = ALPHA * (ddy2 + (dy - dy2));
            ddz2 = ALPHA * (ddz2 + (dz - dz2));
        }

        buf_x.append(dx, ddx2);
        buf_y.append(dy, ddy2);
        buf_z.append(dz, ddz2);

        dx2 = dx;
        dy2 = dy;
        dz2 = dz;

        int tap=0;
        // From the fourth call on, four entries are buffered, so howMuchTap can read index 3
        // without LinkedList.get throwing.
        if (sample_num > 2) {
            tap = howMuchTap();
        }

        //only check for taps over time when something looks a tap happens
        if (tap>=8) {
            // A value of at least 8 means two or more axes spiked together. The tap is recorded
            // before the window check, but its own time never lies inside the window. Example: a
            // tap at 1000 pairs with an earlier tap at 201 to 809.
            tapHistory.add(time_now);

            long from = time_now - TIME_WINDOW_LIMIT_FARTHEST;
            long to = time_now - TIME_WINDOW_LIMIT_CLOSEST;
            boolean doubleTap = containsTabFromTo(from, to);

            if (doubleTap) {
                tap = 10; //this is a double tap
            }
        }

        final String res_str_2 = time_now + "\t" + x + "\t" + dx + "\t" + ddx2 + "\t" + tap + "\n";

        //if there was a tap, don't continue updating the last x, y and z vectors
        if (tap!=10) {
            // A double tap leaves the reference position and sample count unchanged.
            this.x = atX;
            this.y = atY;
            this.z = atZ;
            sample_num++;
        }   else {
            return true;    //knock detected, stop listening
        }

        return false;   //keep listening for knocks
    }

    /**
     * Both bounds are exclusive.
     */
    private boolean containsTabFromTo(long from, long to) {
        for (Long t: tapHistory) {
            if (t<to && t>from) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the axes that saw a tap-like spike
     *
     * @return the number of such axes, or 8 if more than one axis saw a spike
     */
    private int howMuchTap() {
        int retVal = 0;
        //tab on x?
        if ((Math.abs(buf_x.get(0).derived) > 0.1d)) {  // greater d-sample
            // The spike test compares index 0 with the two entries after it.
            if (Math.abs(buf_x.get(0).val - buf_x.get(1).val) > 1.2 || Math.abs(buf_x.get(0).val - buf_x.get(2).val) > 1.2) { //spike
                if (Math.abs(buf_x.get(1).val) > 0.3 || Math.abs(buf_x.get(2).val) > 0.3 || Math.abs(buf_x.get(3).val) > 0.3) { //rest
                    retVal++;
                }
            }
        }
        //tab on y?
        if ((Math.abs(buf_y.get(0).derived) > 0.1d)) {  // greater d-sample
            if (Math.abs(buf_y.get(0).val) > 0.6) { //spike
                if (Math.abs(buf_y.get(1).val) > 0.3 || Math.abs(buf_y.get(2).val) > 0.3 || Math.abs(buf_y.get(3).val) > 0.3) { //rest
                    retVal++;
                }
            }
        }

        //tab on z?
        if ((Math.abs(buf_z.get(0).derived) > 0.1d)) {  // greater d-sample
            if (Math.abs(buf_z.get(0).val) > 0.6) { //spike
                if (Math.abs(buf_z.get(1).val) > 0.3 || Math.abs(buf_z.get(2).val) > 0.3 || Math.abs(buf_z.get(3).val) > 0.3) { //rest
                    retVal++;
                }
            }
        }

        // Values above 1 collapse to 8, so the result is only ever 0, 1 or 8.
        if (retVal>1) {
            retVal = 8;
        }

        return retVal;
    }

    class InDerivPair {
        double val;
        double derived;

        public InDerivPair(double value, double derivation) {
            this.val = value;
            this.derived = derivation;
        }
    }

    /**
     * Appends at the tail and drops the head, so it keeps at most size entries.
     */
    class CircularFiloBuffer {
        int size = 0;
        LinkedList<InDerivPair> list = new LinkedList<InDerivPair>();

        public CircularFiloBuffer(int size) {
            this.size = size;
        }

        public boolean append(double val, double deriv) {
            boolean retVal = list.add(new InDerivPair(val, deriv));

            if (list.size() > size) {
                list.remove(0);
            }

            return retVal;
        }

        /**
         * Returns null past capacity. Within capacity but past the stored count, LinkedList.get
         * throws.
         */
        public InDerivPair get(int i) {
            if (size - 1 < i) {
                return null;
            }

            return list.get(i);
        }
    }
}
