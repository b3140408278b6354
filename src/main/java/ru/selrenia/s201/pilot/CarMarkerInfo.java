/*
 * Pairs an osmdroid map marker with start and target bearings and coordinates, all starting at
 * zero, plus static helpers for bearing angles.
 */
package ru.selrenia.s201.pilot;

import org.osmdroid.views.overlay.Marker;

class CarMarkerInfo {
    Marker marker;
    float startBearing = 0;
    float toBearing = 0;
    double start_lat = 0;
    double start_lon = 0;
    double end_lat = 0;
    double end_lon = 0;

    public CarMarkerInfo(Marker m) {
        marker = m;
    }

    /**
     * Gives the initial great-circle bearing in degrees, folded into [0, 360). From (0,0) to
     * (0,1), dY > 0 and dX = 0, which gives 90; due west gives -90, which becomes 270.
     */
    static float calc_bearing(double start_lat, double start_lon, double end_lat, double end_lon) {
        double dHi = Math.toRadians(start_lat);
        double dLi = Math.toRadians(start_lon);
        double dHiPlus1 = Math.toRadians(end_lat);
        double dLiPlus1 = Math.toRadians(end_lon);
        double dDeltaL = dLiPlus1 - dLi;
        double dY = Math.sin(dDeltaL) * Math.cos(dHiPlus1);
        double dX = (Math.cos(dHi) * Math.sin(dHiPlus1)) - (Math.sin(dHi) * Math.cos(dHiPlus1) * Math.cos(dDeltaL));
        double dBearing = Math.toDegrees(Math.atan2(dY, dX));

        dBearing = (360 + dBearing) % 360;

        return (float)dBearing;
    }

    static float switchRotationType(float bearing) //Для перехода к новому типу поворота (против часовой/по часовой) отнимаем от 360
    {
        // Mirrors the angle into the other rotation direction, so 90 becomes 270; an input of 0
        // gives 360, not 0.
        return 360 - bearing;
    }
}
