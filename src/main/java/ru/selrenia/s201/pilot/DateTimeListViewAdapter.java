/*
 * Supplies a fixed two-row list that reuses the payment item layout. Row 0 shows the "now" label
 * and every other position shows the choose-time label. Rows carry no data, so getItem returns
 * null and every id is 0.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class DateTimeListViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inf;

	DateTimeListViewAdapter(Context context) {
		this.context = context;
		this.inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout, and only its title is rewritten below.
		if(convertView == null) {
			convertView = inf.inflate(R.layout.payment_item, parent, false);
		}

		TextView tvTitle = convertView.findViewById(R.id.tvTitle);

		if(position == 0) {
			tvTitle.setText(context.getResources().getString(R.string.dp_now));
		} else {
			tvTitle.setText(context.getResources().getString(R.string.dp_choose_time));
		}

		return convertView;
	}
}
