/*
 * A serializable car option with a fixed and a percentage price, a payment flag, and a payment
 * icon that converts to and from an int code.
 */
package ru.selrenia.s201.pilot;

import java.io.Serializable;

public class CarOption implements Serializable {
    enum PaymentIcon {
        CASH,
        ACCOUNT,
        CARD,
        SBERBANK;

        /**
         * The int codes do not follow declaration order (ACCOUNT is 2, CARD is 1), so use toInt
         * and iconFromInt rather than ordinal().
         */
        int toInt() {
            switch (this) {
                default:
                case CASH:
                    return 0;
                case ACCOUNT:
                    return 2;
                case CARD:
                    return 1;
                case SBERBANK:
                    return 3;
            }
        }
    }

    static PaymentIcon iconFromInt(int iconType) {
        switch (iconType) {
            // Any unrecognised code falls back to CASH, so 9 gives CASH. This method and toInt
            // round-trip for all four icons.
            default:
            case 0:
                return PaymentIcon.CASH;
            case 1:
                return PaymentIcon.CARD;
            case 2:
                return PaymentIcon.ACCOUNT;
            case 3:
                return PaymentIcon.SBERBANK;
        }
    }

    private static final long serialVersionUID = 1L;
    long extern_id;
    String title;
    String short_title;
    float price_fix;
    float price_percent;
    boolean is_payment;
    PaymentIcon paymentIcon;

    CarOption(long extern_id, String title, String short_title, float price_fix, float price_percent, boolean is_payment, PaymentIcon paymentIcon) {
        this.extern_id = extern_id;
        this.title = title;
        this.short_title = short_title;
        this.price_fix = price_fix;
        this.price_percent = price_percent;
        this.is_payment = is_payment;
        this.paymentIcon = paymentIcon;
    }

    @Override
    public String toString() {
        return title;
    }
}
