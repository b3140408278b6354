/*
 * Lists the non-payment car options as checkbox rows with their price change, keeping the caller's
 * selectedOptions list in step with the checks. The list is the caller's own object, changed in
 * place, and options are matched by extern_id rather than by identity. Rows are recycled by the
 * list view, so each bind detaches the listener, sets the check state and then reattaches it.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Locale;

class OptionsListAdapter extends BaseAdapter {
    CarOptionsList selectedOptions;
    private CarOptionsList carOptionsList = new CarOptionsList();
    private LayoutInflater inf;
    private String currencySymbol;

    OptionsListAdapter(CarOptionsList _options, CarOptionsList _selected,
                       String _currSymbol, MainActivity act) {
        // Payment options are left out, so row positions index this filtered list, not the one
        // passed in.
        for (CarOption o : _options)
            if (!o.is_payment) carOptionsList.add(o);
        selectedOptions = _selected;
        currencySymbol = _currSymbol;
        inf = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return carOptionsList.size();
    }

    @Override
    public Object getItem(int i) {
        return (i >= 0 && i < carOptionsList.size()) ?
                carOptionsList.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup paramViewGroup) {
        if(v == null) v = inf.inflate(R.layout.options_list_view, paramViewGroup, false);

        OptionCheckBox checkBox = v.findViewById(R.id.cbOption);
        TextView tvPrice = v.findViewById(R.id.tvValue);

        CarOption c = carOptionsList.get(i);
        checkBox.setText(c.title);

        StringBuilder priceStr = new StringBuilder();

        // A fixed price wins over a percentage, and both zero leaves the price text empty.
        // Negative values get their minus sign from the format itself. In a comma-decimal locale,
        // 10 percent formats as "10,00" and shows as "+10%".
        if (c.price_fix != 0) {
            if (c.price_fix > 0) priceStr.append("+");
            priceStr.append(String.format(Locale.getDefault(),"%.2f", c.price_fix)
                    .replace(",00", "")).append(" ").append(currencySymbol);

        } else if (c.price_percent != 0) {
            if (c.price_percent > 0) priceStr.append("+");
            priceStr.append(String.format(Locale.getDefault(), "%.2f", c.price_percent)
                    .replace(",00", "")).append("%");
        }

        boolean checked = false;
        // A row is checked if any selected option has the same extern_id.
        for (int j = 0; j < selectedOptions.size(); j++) {
            if (selectedOptions.get(j).extern_id == c.extern_id) {
                checked = true;
                break;
            }
        }
        // Without detaching first, setChecked on a recycled view would fire the listener for the
        // option the row showed before and change selectedOptions.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.car_option = c;
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

        tvPrice.setText(priceStr.toString());

        return v;
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            boolean found = false;
            OptionCheckBox opChBox = (OptionCheckBox) compoundButton;
            // Unchecking removes the matching entry. Checking adds the option only if none with
            // its extern_id is present, so duplicates are not added.
            for(int i = 0; i < selectedOptions.size(); i++) {
                if(selectedOptions.get(i).extern_id == opChBox.car_option.extern_id) {
                    if(!b) selectedOptions.remove(selectedOptions.get(i));
                    found = true;
                    break;
                }
            }
            if(!found && b) {
                selectedOptions.add(opChBox.car_option);
            }
        }
    };
}
