/*
 * Holds a latitude and longitude pair as boxed Double values.
 */
package ru.selrenia.s201.pilot;

class PointD {
    Double lat;
    Double lon;

    public PointD(Double lat, Double lon){
        this.lat = lat;
        this.lon = lon;
    }
}
