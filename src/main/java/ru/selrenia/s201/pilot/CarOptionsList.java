/*
 * A named serializable list of car options with a fixed serialVersionUID, so stored instances stay
 * readable.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;
import java.util.ArrayList;

class CarOptionsList extends ArrayList<CarOption> implements Serializable {
    private static final long serialVersionUID = -5791407623412573526L;
}
