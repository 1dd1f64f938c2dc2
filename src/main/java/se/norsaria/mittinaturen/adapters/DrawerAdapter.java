/*
 * Fills the navigation drawer with one row per string. Each row has a label in the application's
 * Patua font and an icon chosen by the row's position, not by its text. setItems swaps the row
 * strings and redraws the list.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
	private String[] items;
	private boolean isLoggedIn = true;

	public DrawerAdapter(Context context, String[] objects) {
		// Keeps the caller's array itself, not a copy, so edits to that array show on the next
		// redraw.
		this.items = objects;
		this.context = context;
	}

	public void setItems(String[] objects) {
		this.items = objects;
		notifyDataSetChanged();
	}

	public void setIsLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public String getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.drawer_list_item, parent, false);
		}


		TextView tv = (TextView) v.findViewById(R.id.draweritem_name);
		tv.setText(items[pos]);
        // The typeface is set on every bind, whether the row was inflated or recycled.
        tv.setTypeface(((NaturApplication)context.getApplicationContext()).getPatuaFont());
        ImageView iv = (ImageView)v.findViewById(R.id.draweritem_icon);

		// Rows past position 6 get no icon.
		switch(pos) {
			case 0:
				iv.setImageResource(R.drawable.drawer_home);
				break;
			case 1:
				iv.setImageResource(R.drawable.drawer_map);
				break;
			case 2:
				iv.setImageResource(R.drawable.drawer_picture);
				break;
			case 3:
				iv.setImageResource(R.drawable.drawer_video);
				break;
			case 4:
				iv.setImageResource(R.drawable.drawer_gallery);
				break;
			case 5:
				iv.setImageResource(R.drawable.drawer_profile);
				break;
			case 6:
				iv.setImageResource(R.drawable.drawer_search);
				break;
			default:
				// Clearing the icon is needed because a recycled row would otherwise keep the icon
				// of the position it last showed.
				iv.setImageDrawable(null);
		}

		return v;
	}
}
