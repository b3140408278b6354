/*
 * A serializable list type for CardInfo entries, with a fixed serialVersionUID.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;
import java.util.ArrayList;

class CardInfoList extends ArrayList<CardInfo> implements Serializable {
    private static final long serialVersionUID = 1L;
}
