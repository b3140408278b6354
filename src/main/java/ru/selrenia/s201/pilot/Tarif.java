/*
 * Holds one tariff's pricing values as package-visible fields, most starting at zero, and can
 * overwrite its rates from another tariff.
 */
package ru.selrenia.s201.pilot;

public class Tarif {
    long id = 0;
    String title;
    float tarif_landing = 0;
    float tarif_waiting = 0;
    float tarif_distance = 0;
    float tarif_time = 0;
    float tarif_minimal = 0;
    float fix_price;
    float free_waiting = 0;
    int tarif_minimal_is_final = 0;
    int suburban = 0;
    long unit_id;
    int tarif_schedule_from_minutes = 0;
    int tarif_schedule_to_minutes = 0;

    /**
     * Copies only six rate fields; id, title, fix_price, unit_id, tarif_minimal_is_final, suburban
     * and the schedule minutes keep their current values.
     */
    public void copyFrom(Tarif otherTarif) {
        this.tarif_landing = otherTarif.tarif_landing;
        this.tarif_waiting = otherTarif.tarif_waiting;
        this.tarif_distance = otherTarif.tarif_distance;
        this.tarif_time = otherTarif.tarif_time;
        this.tarif_minimal = otherTarif.tarif_minimal;
        this.free_waiting = otherTarif.free_waiting;
    }
}
