/*
 * Currency codes; the drawer picks its rate icon from these, and UNKNOWN gets no icon.
 */
package ru.selrenia.s201.pilot;

enum Currency {
	RUR, EUR, USD, UNKNOWN;
}
