/*
 * Supplies the fixed rows of the share dialog. Each row shows the name and icon at the same index,
 * and the row id is its position.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.norsaria.mittinaturen.R;

/**
 * The rows of the share dialog: Facebook at position 0, Twitter at 1.
 */
public class ShareAdapter extends BaseAdapter {

	/**
	 * NAMES and ICONS are parallel: index i in one must match index i in the other, and getCount
	 * uses NAMES' length.
	 */
	private static final int[] NAMES = {R.string.share_facebook, R.string.share_twitter};
	private static final int[] ICONS = {R.drawable.share_facebook, R.drawable.share_twitter};

	private Context context;

	public ShareAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public String getItem(int position) {
		return context.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		// A recycled row is reused as is; only a new one is inflated.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_share_item, parent, false);
		}
		TextView tv = (TextView) v.findViewById(R.id.share_item_name);
		// The string resource id is passed straight to setText, which resolves it.
		tv.setText(NAMES[pos]);
		tv.setCompoundDrawablesWithIntrinsicBounds(ICONS[pos], 0, 0, 0);
		return v;
	}
}
