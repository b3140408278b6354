/*
 * One autocomplete suggestion: showStr is drawn in the dropdown rows, while toString yields
 * setStr, which is empty by default.
 */
package ru.selrenia.s201.pilot;

public class AddressResult {
    String showStr;
    String setStr = "";

    @Override
    public String toString() {
        return setStr;
    }
}
