/*
 * A serializable record of a payment card; isExpired starts false.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;

class CardInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    String id;
    String number;
    String cardholder;
    int expireMonth;
    int expireYear;
    boolean isExpired = false;
}
