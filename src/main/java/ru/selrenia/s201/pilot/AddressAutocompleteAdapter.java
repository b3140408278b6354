/*
 * Feeds address suggestions to an autocomplete dropdown. setNewItems swaps the current list and
 * notifies the view, and the count, the items and the rows all read that current list rather than
 * the one passed to the ArrayAdapter base. Each row reuses or inflates autocomplete_row and shows
 * the suggestion's showStr.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

class AddressAutocompleteAdapter extends ArrayAdapter<AddressResult> {

    private List<AddressResult> suggestions;

    AddressAutocompleteAdapter(@NonNull Context context, int resource, @NonNull List<AddressResult> objects) {
        super(context, resource, objects);
        this.suggestions = objects;
    }

    void setNewItems(List<AddressResult> objects) {
        suggestions = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Nullable
    @Override
    public AddressResult getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list is replaced.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
        try {
            // Reuse the recycled row when one is given. Otherwise inflate with attachToRoot false,
            // because the list attaches the row itself.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.autocomplete_row, viewGroup, false);
            }

            AddressResult item = getItem(position);
            if (item != null) {
                TextView textview = view.findViewById(R.id.text1);
                textview.setText(item.showStr);
            }
            return view;
        } catch (Exception x) {
            // Fall back to an empty view so the list keeps working
            return new View(viewGroup.getContext());
        }
    }
}
