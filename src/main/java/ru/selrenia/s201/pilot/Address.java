/*
 * Holds one address: a title, coordinates, the outcome of a check-address request, and whether it
 * was entered as text or as coordinates. It is Serializable, and it compares and hashes by title
 * alone.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;

class Address implements Serializable {
    enum Mode {
        address,
        coordinates
    }

    // Коды результатов проверки в check-address
    enum CheckAddressResultCode {
        unknown(-1),
        error(0),
        ok(1),
        inaccurate(2),
        places(3);

        private final int rawValue;

        CheckAddressResultCode(int rawValue) {
            this.rawValue = rawValue;
        }

        int getRawValue() {
            return rawValue;
        }

        /**
         * Maps a raw code back to a constant. Anything outside 0..3, including -1 itself, gives
         * unknown, so valueOf(7) and valueOf(-1) both return unknown.
         */
        static CheckAddressResultCode valueOf(int rawCode) {
            switch (rawCode) {
                case 0:
                    return error;
                case 1:
                    return ok;
                case 2:
                    return inaccurate;
                case 3:
                    return places;
                default:
                    return unknown;
            }
        }
    }

    String title;
    float lat;
    float lon;
    CheckAddressResultCode checkStatus;
    Mode mode;

    Address(String title, float lat, float lon, CheckAddressResultCode checkStatus, Mode mode) {
        this.title = title;
        this.lat = lat;
        this.lon = lon;
        this.checkStatus = checkStatus;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Two addresses with the same title are equal even when their coordinates or status
        // differ. The title must be non-null here and in hashCode.
        return o instanceof Address && title.equals(((Address) o).title);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
