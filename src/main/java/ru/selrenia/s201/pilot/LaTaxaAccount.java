/*
 * Holds one account's phone, key, balance, bonuses, referrer and card list, and formats the two
 * amounts.
 */
package ru.selrenia.s201.pilot;

class LaTaxaAccount {
    String phone, key;
    float account, bonuses;
    String referrer;
    CardInfoList cards;
    private String currency;

    LaTaxaAccount(String phone, String key, String currency) {
        this.phone = phone;
        this.key = key;
        cards = new CardInfoList();
        this.currency = currency;
    }

    /**
     * Formats the balance through Service.formatPrice and, if asked, adds a space and the currency
     * given to the constructor.
     */
    String getAccountString(boolean currency) {
        String account = Service.formatPrice(this.account);
        if (currency) account += " " + this.currency;
        return account;
    }

    /**
     * Same formatting as getAccountString, applied to bonuses.
     */
    String getBonusesString(boolean currency) {
        String bonuses = Service.formatPrice(this.bonuses);
        if (currency) bonuses += " " + this.currency;
        return bonuses;
    }
}
