/*
 * Feeds a fixed five-row navigation drawer, with each row a TextView carrying a label and a left
 * vector icon. Row 0 is rates, and its icon is chosen by the currency given at construction. Rows
 * 1 to 3 are rules, promo activation and about. Row 4 is a share entry whose label depends on the
 * partner-bonus flag. The context supplies strings, drawables and theme, while the inflater comes
 * from the MainActivity argument.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

public class DrawerListViewAdapter extends BaseAdapter {
	private Context context;
	private Currency currency;
	private LayoutInflater inf;
	private boolean hasPartnerBonuses;

	DrawerListViewAdapter(Context context, Currency currency, MainActivity inst, boolean hasPartnerBonuses) {
		this.context = context;
		this.currency = currency;
		this.inf = (LayoutInflater) inst.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.hasPartnerBonuses = hasPartnerBonuses;
	}

	@Override
	public int getCount() {
		// Positions 0 to 4 each have their own case in getView.
		return 5;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no backing data object, so getItem is null and every id is 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = inf.inflate(R.layout.menu_item, parent, false);
		}

		// The root of the menu_item layout is cast straight to TextView, so the layout must be a
		// bare TextView.
		TextView tvTitle = (TextView) convertView;
		Drawable icon = null;

		switch (position) {
			case 0:
				tvTitle.setText(context.getResources().getString(R.string.am_rates));

				// UNKNOWN matches no case and leaves icon null, which clears any left drawable
				// left over on a recycled row.
				switch (currency) {
					case USD:
						icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_usd, context.getTheme());
						break;
					case EUR:
						icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_euro, context.getTheme());
						break;
					case RUR:
						icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_rouble, context.getTheme());
						break;
				}
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 1:
				tvTitle.setText(context.getResources().getString(R.string.am_rules));
				icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_rules, context.getTheme());
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 2:
				tvTitle.setText(context.getResources().getString(R.string.am_activate_promo));
				icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_giftcard, context.getTheme());
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 3:
				tvTitle.setText(context.getResources().getString(R.string.am_about));
				icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_info, context.getTheme());
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
			case 4:
				// With partner bonuses the row invites a friend, otherwise it offers the share
				// link; the share icon is the same either way.
				if(hasPartnerBonuses) {
					tvTitle.setText(R.string.am_invite_friend);
				} else {
					tvTitle.setText(R.string.am_share_link);
				}

				icon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_share, context.getTheme());
				tvTitle.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				break;
		}

		return convertView;
	}
}
