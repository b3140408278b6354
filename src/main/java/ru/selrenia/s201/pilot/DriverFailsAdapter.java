/*
 * Shows a checkbox list of driver failure reasons and records the ticked ones in a set of reason
 * ids supplied by the caller, which is updated in place. Binding sets each box's text, its checked
 * state from the set, and its tag to the reason id. The adapter itself handles clicks, adding or
 * removing that id. getSelected returns the chosen ids as a list.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.HashSet;
import java.util.List;

public class DriverFailsAdapter extends RecyclerView.Adapter<DriverFailsAdapter.ViewHolder> implements View.OnClickListener {
	private Context ctx;
	private List<MainActivity.DriverFailReason> items;
	private HashSet<Integer> selected;

	static class ViewHolder extends RecyclerView.ViewHolder {
		CheckBox currentView;

		public ViewHolder(View itemView) {
			super(itemView);
			currentView = (CheckBox) itemView;
		}
	}

	DriverFailsAdapter(Context ctx, List<MainActivity.DriverFailReason> items, HashSet<Integer> selected) {
		this.ctx = ctx;
		this.items = items;
		this.selected = selected;
	}

	@Override
	public void onClick(View v) {
		// The tag holds the reason id set in onBindViewHolder. A CheckBox has already toggled when
		// onClick runs, so isChecked gives the new state.
		int tag = (int) v.getTag();
		CheckBox cb = (CheckBox) v;

		if(cb.isChecked()) {
			selected.add(tag);
		} else {
			selected.remove(tag);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CheckBox cb = (CheckBox) LayoutInflater.from(ctx).inflate(R.layout.driver_fail_row, parent, false);
		return new ViewHolder(cb);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) {
		MainActivity.DriverFailReason item = items.get(i);
		viewHolder.currentView.setText(item.title);
		// The checked state is restored from the set on every bind, so recycled rows don't keep a
		// tick from another reason.
		viewHolder.currentView.setChecked(selected.contains(item.id));
		viewHolder.currentView.setTag(item.id);
		viewHolder.currentView.setOnClickListener(this);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public List<Integer> getSelected() {
		// The order of the list follows HashSet iteration, which is unspecified.
		return ArrayUtils.toArrayList(selected.toArray(new Integer[0]));
	}
}
