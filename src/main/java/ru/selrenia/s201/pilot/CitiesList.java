/*
 * A serializable list of cities with its own fixed serialVersionUID.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;
import java.util.ArrayList;

class CitiesList extends ArrayList<City> implements Serializable {
    private static final long serialVersionUID = -6420461184558769208L;
}
