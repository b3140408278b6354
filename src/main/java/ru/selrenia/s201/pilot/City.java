/*
 * Serializable settings for one city. Contact details, payment types, currency, bonus values and
 * the arbitrary-address flag come through the constructor, while car options and centre
 * coordinates do not.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;
import java.util.EnumSet;

public class City implements Serializable {
    private static final long serialVersionUID = 1L;

    enum PaymentTypes {
        CASH,
        ACCOUNT,
        OPTION,
        CARD
    }

    long id;
    String title;
    String taxi_title;
    String short_taxi_title;
    String phone;
    CarOptionsList car_options;
    float center_lon;
    float center_lat;
    EnumSet<PaymentTypes> paymentTypes;
    Currency currency;
    String default_city;
    float welcome_bonuses;
    float partner_bonuses;
    int allow_arbitrary_addresses;

    City(long id, String title, String taxi_title, String short_taxi_title, String phone, EnumSet<PaymentTypes> paymentTypes, Currency currency, String default_city, float welcome_bonuses, float partner_bonuses, int allow_arbitrary_addresses) {
        this.id = id;
        this.title = title;
        this.taxi_title = taxi_title;
        this.short_taxi_title = short_taxi_title;
        this.phone = phone;
        // Car options start as an empty list and the centre starts at (0, 0), since the
        // constructor takes neither.
        this.car_options = new CarOptionsList();
        this.center_lon = 0f;
        this.center_lat = 0f;
        this.paymentTypes = paymentTypes;
        this.currency = currency;
        this.default_city = default_city;
        this.welcome_bonuses = welcome_bonuses;
        this.partner_bonuses = partner_bonuses;
        this.allow_arbitrary_addresses = allow_arbitrary_addresses;
    }

    @Override
    public String toString() {
        return title;
    }
}
