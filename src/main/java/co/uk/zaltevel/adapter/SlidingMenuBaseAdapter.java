/*
 * Serves the menu's prebuilt cells from the fragment's static mCells to a list view.
 */
package co.uk.zaltevel.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import co.uk.zaltevel.fragment.SlidingMenuBaseFragment;

/**
 * The menu's rows are the cells that the fragment has already built, one per model string.
 */
public class SlidingMenuBaseAdapter extends BaseAdapter {
	private final SlidingMenuBaseFragment mFragment;

	public SlidingMenuBaseAdapter(SlidingMenuBaseFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getCount() {
		// Counts mCells but getItem reads mBaseListModels, so both must hold the same number of
		// entries in the same order.
		return SlidingMenuBaseFragment.mCells.size();
	}

	@Override
	public Object getItem(int position) {
		return mFragment.mBaseListModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; each position always gets the same prebuilt view back.
		return SlidingMenuBaseFragment.mCells.get(position);
	}
}
