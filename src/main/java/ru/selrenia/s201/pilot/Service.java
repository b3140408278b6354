/*
 * Static helpers that hold two background colors packed as 0xRRGGBB, blend two such colors by a
 * weight into an Android color int, and format prices with two decimals only when fractional.
 */
package ru.selrenia.s201.pilot;

import android.graphics.Color;

import java.util.Locale;

public class Service {
    static long activeBackground = 0x0000FF00;
    static long scheduledBackground = 0x00FFFF22;
    // Blends two 0xRRGGBB colors; transparency is the weight of color2
    static int addColorsWithTransparency(long color1, long color2, float transparency) {
        // Channels come from repeated division by 256, so 0x00FFFF22 gives b=0x22, g=0xFF, r=0xFF,
        // and bits above the low 24 are dropped.
        long b1 = color1%256;
        long g1 = color1/256%256;
        long r1 = color1/256/256%256;
        long b2 = color2%256;
        long g2 = color2/256%256;
        long r2 = color2/256/256%256;
        int r, g, b;
        // Casting truncates: weight 0.25 with r1=0 and r2=255 gives 63.75, stored as 63.
        r = (int) (r1*(1-transparency)+r2*transparency);
        g = (int) (g1*(1-transparency)+g2*transparency);
        b = (int) (b1*(1-transparency)+b2*transparency);
        return Color.rgb(r, g, b);
    }
    static String formatPrice(double price) {
        // 12.0 prints "12" and 12.5 prints "12.50", using the default locale's decimal separator.
        if (price%1 != 0) {
            return String.format(Locale.getDefault(), "%.2f", price);
        } else {
            return String.format(Locale.getDefault(), "%.0f", price);
        }
    }
    static String formatPrice(float number) {
        if (number%1 != 0) {
            return String.format(Locale.getDefault(), "%.2f", number);
        } else {
            return String.format(Locale.getDefault(), "%.0f", number);
        }
    }
}
