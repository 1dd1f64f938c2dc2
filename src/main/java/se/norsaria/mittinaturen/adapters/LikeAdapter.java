/*
 * Binds likes to rows of the user-item layout, showing who liked, their avatar and the date of the
 * like. A like without a user falls back to the anonymous label and the anonymous avatar string. A
 * null entry in the list blanks the row. The list is a private copy, which setItems replaces
 * before the list redraws.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import se.norsaria.mittinaturen.BaseFragmentActivity;
import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.objects.Like;

public class LikeAdapter extends BaseAdapter {

	private BaseFragmentActivity context;

	private ArrayList<Like> items = new ArrayList<>();
	private SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");


	public LikeAdapter(BaseFragmentActivity context, ArrayList<Like> objects) {
		items = new ArrayList<>(objects);
		this.context = context;
	}

	public void setItems(ArrayList<Like> objects) {
		items = new ArrayList<>(objects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Like getItem(int position) {
		return items.get(position);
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
			v = inflater.inflate(R.layout.layout_user_item, parent, false);
		}

		TextView name = (TextView) v.findViewById(R.id.user_name);
		// Both typefaces are set on every bind, since this adapter applies no font at inflation
		// time.
		name.setTypeface(context.getNaturApplication().getMyriadSemiBoldFont());

		TextView date = (TextView) v.findViewById(R.id.date);
		date.setTypeface(context.getNaturApplication().getMyriadFont());

		ImageView avatar = (ImageView)v.findViewById(R.id.user_avatar);
		// A null entry clears the row, so a recycled view does not show the previous like.
		if(items.get(pos) != null) {
			String username, imgUrl;
			if(items.get(pos).getUser() == null)
				username = context.getString(R.string.anonymous);
			else
				username = items.get(pos).getUser().getDisplayname();
			// The anonymous avatar comes from a string resource and is loaded like any other URL.
			imgUrl = (items.get(pos).getUser() == null) ? context.getString(R.string.anonymous_avatar) : items.get(pos).getUser().getProfile();

			SpannableString ss = new SpannableString(context.getString(R.string.s_likes, username));
			ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.text_color));
			// Colors the text after the name and leaves the name in its default color. For
			// example, with a 4-character name the span runs from offset 4 to the end, which
			// matches only when the formatted string begins with the name.
			ss.setSpan(fcs, username.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			NaturApplication.picasso.load(imgUrl).into(avatar);
			name.setText(ss);
			date.setText(sdf.format(items.get(pos).getCreated()));
		} else {
			// Cancels a pending avatar load so it cannot land on this recycled row after it is
			// blanked.
			NaturApplication.picasso.cancelRequest(avatar);
			avatar.setImageResource(R.drawable.empty_avatar);
			name.setText("");
			date.setText("");
		}

		return v;
	}
}
