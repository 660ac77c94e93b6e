/*
 * Turns a millisecond duration into a compact string such as 1h02m. Each Precision value is a bit
 * mask built from Units flags, and each flag decides whether days, hours, minutes or seconds
 * appear. AUTO picks a mask from the size of the duration.
 */
package com.velrator.fragmentedtriptracklib.util;

public class TimeFormater {

    public enum Precision {
        D_H(Units.D.v + Units.H.v),
        D_H_M(Units.D.v + Units.H.v + Units.M.v),
        D_H_M_S(Units.D.v + Units.H.v + Units.M.v + Units.S.v),
        H_M(Units.H.v + Units.M.v),
        H_M_S(Units.H.v + Units.M.v + Units.S.v),
        M_S(Units.M.v + Units.S.v),
        S(Units.S.v),
        AUTO(0);

        /**
         * Bit mask in which days are 8, hours 4, minutes 2 and seconds 1, so H_M_S is 7.
         */
        int v;

        Precision(int v) {
            this.v = v;
        }


    }

    private enum Units {
        S(1),
        M(2),
        H(4),
        D(8);
        int v;

        Units(int v) {
            this.v = v;
        }
    }

    /**
     * duration must not be null, because it is unboxed on the first line. Any sub-second remainder
     * is dropped.
     */
    public static String formatDurationInMs(Long duration, Precision precision) {

        int s = (int) (duration / 1000);
        int m = 0;
        int h = 0;
        int d = 0;


        // AUTO example: 3725000 ms gives 3725 s, which is under a day, so H_M is chosen. The steps
        // below then yield d 0, h 1, m 2 and s 5, and the output is 1h02m.
        if (precision == Precision.AUTO) {
            if (s < 60) {
                precision = Precision.S;
            } else if (s < 3600) {
                precision = Precision.M_S;
            } else if (s < 24 * 3600) {
                precision = Precision.H_M;
            } else {
                precision = Precision.D_H_M;
            }
        }

        // Units are taken off from largest to smallest. A unit missing from the mask is dropped,
        // not carried into a smaller one, so 90 s with precision S prints 30s.
        d = s / 86400;
        s -= d * 86400;
        h = s / 3600;
        s -= h * 3600;
        m = s / 60;
        s -= m * 60;


        int isD = (precision.v & Units.D.v);
        int isH = (precision.v & Units.H.v);
        int isM = (precision.v & Units.M.v);
        int isS = (precision.v & Units.S.v);

        StringBuilder sb = new StringBuilder();

        if (isD > 0) {
            sb.append(d + "d");
        }
        if (isH > 0) {
            sb.append(h + "h");
        }
        if (isM > 0) {
            // Minutes and seconds are zero-padded to two digits, while days and hours are not.
            sb.append(String.format("%02d", m) + "m");
        }
        if (isS > 0) {
            sb.append(String.format("%02d", s) + "s");
        }


        return sb.toString();

    }
}
