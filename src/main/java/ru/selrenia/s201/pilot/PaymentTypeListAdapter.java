/*
 * Lists payment choices in a fixed order: cash, then account, then car options flagged as
 * payments, then saved cards, with only the types present in the EnumSet shown. getItem,
 * getItemPosition and getView all compute the same row ranges from pos, the size of the type set
 * minus one when CARD is in it, so they must stay in step. Card rows show a delete button that
 * asks for confirmation in an AlertDialog before passing the card to Callback.onCardDelete.
 * isEnabled disables expired cards.
 */
package ru.selrenia.s201.pilot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;
import java.util.EnumSet;

class PaymentTypeListAdapter extends BaseAdapter {

    interface Callback {
        void onCardDelete(CardInfo cardInfo);
    }

    /**
     * Payment types on offer; getCount treats a null set as an empty list.
     */
    private EnumSet<City.PaymentTypes> payments_type;
    private CardInfoList payments_cards;
    /**
     * Holds only the options with is_payment set; option row positions index this filtered copy.
     */
    private ArrayList<CarOption> payment_options;
    private Callback callback;

    private LayoutInflater inf;
    private Context context;
    private String currency;

    /**
     * Describes one row: its type, plus the card for CARD rows or the option's extern_id for
     * OPTION rows. getItem returns it and getItemPosition takes it as the key.
     */
    static class PaymentInfo {
        City.PaymentTypes type;
        CardInfo cardInfo;
        long optionId;
    }

    PaymentTypeListAdapter(Context context,
                           EnumSet<City.PaymentTypes> payments_type,
                           CardInfoList payments_cards,
                           ArrayList<CarOption> payment_options,
                           String currency,
                           Callback callback) {
        this.context = context;
        this.payments_type = payments_type;
        this.payments_cards = payments_cards;
        this.payment_options = new ArrayList<>();
        for (CarOption carOption: payment_options){
            if (carOption.is_payment) this.payment_options.add(carOption);
        }
        this.callback = callback;
        inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currency = currency;
    }

    @Override
    public int getCount() {
        // Example: {CASH, CARD} with 2 cards and 1 payment option gives 1 + 2 + 1 = 4 rows.
        if (payments_type == null) return 0;
        int count = 0;
        if (payments_type.contains(City.PaymentTypes.CASH)) {
            count++;
        }
        if (payments_type.contains(City.PaymentTypes.ACCOUNT)) {
            count++;
        }
        if (payments_type.contains(City.PaymentTypes.CARD)) count += payments_cards.size();
        count += payment_options.size();
        return count;
    }

    /**
     * Inverse of getItem; returns -1 when no row matches. Example: with types {CASH, ACCOUNT,
     * CARD}, 2 options and cards [a, b], pos is 2, option 1 maps to row 3 and card b maps to 2 + 2
     * + 1 = 5.
     */
    int getItemPosition(PaymentInfo item){
        int item_position = -1;
        int pos = payments_type.size();

        if (payments_type.contains(City.PaymentTypes.CARD)) {
            pos--;
        }

        // Cash is row 0 when it is enabled; account is row 0 without cash and row 1 with it.
        if (item.type == City.PaymentTypes.CASH || item.type == City.PaymentTypes.ACCOUNT) {
            if ((payments_type.contains(City.PaymentTypes.CASH) && item.type == City.PaymentTypes.CASH) ||
                    (!payments_type.contains(City.PaymentTypes.CASH) && item.type == City.PaymentTypes.ACCOUNT)) {
                item_position = 0;
            }else if (payments_type.contains(City.PaymentTypes.CASH) && item.type == City.PaymentTypes.ACCOUNT) {
                item_position = 1;
            }
        } else if (item.type == City.PaymentTypes.OPTION) {
            for (int i = 0; i < payment_options.size(); i++) {
                if (payment_options.get(i).extern_id == item.optionId) {
                    item_position = pos + i ;
                    break;
                }
            }
        }else{
            // Any other type is looked up among the cards by id, so item.cardInfo must not be null
            // here.
            for (int i = 0; i < payments_cards.size(); i++) {
                if (payments_cards.get(i).id.equals(item.cardInfo.id)) {
                    item_position = pos + payment_options.size() + i;
                    break;
                }
            }
        }

        return item_position;
    }

    /**
     * Maps a row index back to a PaymentInfo using the same ranges as getView. An index beyond
     * every range returns a PaymentInfo whose type is null.
     */
    @Override
    public Object getItem(int i) {
        PaymentInfo item = new PaymentInfo();

        int pos = payments_type.size();

        if (payments_type.contains(City.PaymentTypes.CARD)) {
            pos--;
        }

        // Rows below pos are the fixed cash and account rows.
        if (i < pos) {
            if (i == 0) {
                if (payments_type.contains(City.PaymentTypes.CASH)) {
                    item.type = City.PaymentTypes.CASH;
                    item.cardInfo = null;
                } else if (payments_type.contains(City.PaymentTypes.ACCOUNT)) {
                    item.type = City.PaymentTypes.ACCOUNT;
                    item.cardInfo = null;
                }
            } else if (i == 1) {
                if (payments_type.contains(City.PaymentTypes.ACCOUNT)) {
                    item.type = City.PaymentTypes.ACCOUNT;
                    item.cardInfo = null;
                }
            }
        } else if (i < pos + payment_options.size()) {
            item.type = City.PaymentTypes.OPTION;
            item.optionId = payment_options.get(i - pos).extern_id;
        } else if (i < pos + payment_options.size() + payments_cards.size()) {
            item.type = City.PaymentTypes.CARD;
            item.cardInfo = payments_cards.get(i - pos - payment_options.size());
        }

        return item;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        // Reuses the recycled view when one is passed and inflates payment_item only otherwise.
        if (view == null) {
            rowView = inf.inflate(R.layout.payment_item, viewGroup, false);
        }

        TextView tv = rowView.findViewById(R.id.tvTitle);
        int pos = payments_type.size();

        if (payments_type.contains(City.PaymentTypes.CARD)) {
            pos--;
        }

        String card_ex = "";
        int card_index = -1;

        if (i < pos) {
            if (i == 0) {
                if (payments_type.contains(City.PaymentTypes.CASH)) {
                    tv.setText(context.getResources().getString(R.string.pd_payment_type_cash));
                    tv.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_cash_list, context.getTheme()), null,null,null);
                    tv.setTag(City.PaymentTypes.CASH);
                } else if (payments_type.contains(City.PaymentTypes.ACCOUNT)) {
                    tv.setText(context.getResources().getString(R.string.pd_payment_type_account));
                    tv.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_account_list, context.getTheme()), null,null,null);
                    tv.setTag(City.PaymentTypes.ACCOUNT);
                }
            } else if (i == 1) {
                if (payments_type.contains(City.PaymentTypes.ACCOUNT)) {
                    tv.setText(context.getResources().getString(R.string.pd_payment_type_account));
                    tv.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_account_list, context.getTheme()), null,null,null);
                    tv.setTag(City.PaymentTypes.ACCOUNT);
                }
            }

        } else if (i < pos + payment_options.size()) {
            CarOption option = payment_options.get(i - pos);

            String label = option.title;
            // Adds the surcharge to the title, preferring the fixed amount over the percentage. A
            // positive value gets an explicit "+", for example "title (+<price><currency>)"; a
            // negative value relies on Service.formatPrice for its sign.
            if (option.price_fix != 0) {
                label += " (" + ((option.price_fix > 0) ? "+" : "") + Service.formatPrice(option.price_fix) + currency + ")";
            } else if (option.price_percent != 0) {
                label += " (" + ((option.price_percent > 0) ? "+" : "") + Service.formatPrice(option.price_percent) + "%)";
            }
            tv.setText(label);
            // The cash icon is the default; a paymentIcon of CARD, ACCOUNT or SBERBANK replaces
            // it. Option rows are tagged CASH.
            VectorDrawableCompat option_icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_cash_list, context.getTheme());

            switch (option.paymentIcon){
                case CARD:
                    option_icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_card_list, context.getTheme());
                    break;
                case ACCOUNT:
                    option_icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_account_list, context.getTheme());
                    break;
                case SBERBANK:
                    option_icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_sber_list, context.getTheme());
                    break;
                default:
                    break;
            }
            tv.setCompoundDrawablesWithIntrinsicBounds(option_icon,null,null,null);
            tv.setTag(City.PaymentTypes.CASH);
        } else if (i < pos + payment_options.size() + payments_cards.size()) {
            // Card rows come after the option rows, so the card index is i - pos -
            // payment_options.size().
            card_index = i - pos - payment_options.size();
            tv.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_payment_card_list, context.getTheme()), null,null,null);
            if (payments_cards.get(card_index).isExpired) {
                card_ex = context.getString(R.string.pd_payment_card_expired);
            }
            // The Html.fromHtml overload that takes a mode exists from API 24; older devices use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv.setText(Html.fromHtml(context.getResources().getString(R.string.pd_payment_type_card_num, payments_cards.get(card_index).number, card_ex), Html.FROM_HTML_MODE_LEGACY));
            }else
            {
                tv.setText(Html.fromHtml(context.getResources().getString(R.string.pd_payment_type_card_num, payments_cards.get(card_index).number, card_ex)));
            }
            tv.setTag(City.PaymentTypes.CARD);
        }

        ImageButton ibDelete = rowView.findViewById(R.id.ibDelete);
        // The delete button stores the card index as its tag, which deleteCardClickListener reads
        // back. Making it non-focusable keeps the row itself clickable inside the list.
        if (card_index >= 0) {
            ibDelete.setTag(card_index);
            ibDelete.setOnClickListener(deleteCardClickListener);
            ibDelete.setVisibility(View.VISIBLE);
            ibDelete.setFocusable(false);
        } else {
            ibDelete.setVisibility(View.GONE);
        }

        TextView tvCardholder = rowView.findViewById(R.id.tvCardholder);
        if (card_index >= 0) {
            // The cardholder name is shown in upper case and hidden when it is empty.
            String cardholder = payments_cards.get(card_index).cardholder.toUpperCase();
            if (!cardholder.equals("")) {
                tvCardholder.setText(cardholder);
                tvCardholder.setVisibility(View.VISIBLE);
            } else {
                tvCardholder.setVisibility(View.GONE);
            }
        } else {
            tvCardholder.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Looks up the card from the tagged index at tap time and sends the CardInfo, not the index,
     * to the callback, only after the user confirms.
     */
    private View.OnClickListener deleteCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            if (tag == null) {
                return;
            }
            int index = (int) tag;
            final CardInfo card = payments_cards.get(index);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.pd_delcard_title)
                    .setMessage(context.getString(R.string.pd_delcard_text, card.number))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            callback.onCardDelete(card);
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .create().show();
        }
    };

    @Override
    public boolean isEnabled(int position) {
        PaymentInfo paymentInfo = (PaymentInfo) getItem(position);
        return paymentInfo.cardInfo == null || !paymentInfo.cardInfo.isExpired;
    }
}
