/*
 * Binds a list of comments to list rows, each showing the author's avatar and display name, the
 * creation date and the comment text. The adapter keeps its own copy of the list. setItems
 * replaces that copy wholesale and asks the list to redraw. A tap on the name goes to whatever
 * OnUserClickListener is set at the moment of the tap, so the listener may be attached before or
 * after rows are bound.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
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
import se.norsaria.mittinaturen.helpers.AdapterInterfaces;
import se.norsaria.mittinaturen.objects.Comment;
import se.norsaria.mittinaturen.objects.User;

public class CommentAdapter extends BaseAdapter {

	private BaseFragmentActivity context;
	private AdapterInterfaces.OnUserClickListener userlistener;

	private ArrayList<Comment> items = new ArrayList<>();
	/**
	 * Formats dates as the day without padding, the full month name and a four-digit year, in the
	 * default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");


	/**
	 * Copies the given list, so later changes to the caller's list do not reach the rows until
	 * setItems is called.
	 */
	public CommentAdapter(BaseFragmentActivity context, ArrayList<Comment> objects) {
		items = new ArrayList<>(objects);
		this.context = context;
	}

	public void setItems(ArrayList<Comment> objects) {
		items = new ArrayList<>(objects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Comment getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_comment_item, parent, false);

			// The font is applied only when a row is inflated; a recycled row keeps the font it
			// got then.
			context.setAppFont((ViewGroup) v, context.getNaturApplication().getMyriadFont());
		}

		ImageView avatar = (ImageView) v
				.findViewById(R.id.comment_item_avatar);
		TextView username = (TextView) v.findViewById(R.id.comment_item_user);
		username.setTypeface(context.getNaturApplication().getMyriadSemiBoldFont());
		// A comment without an author shows the empty avatar and the anonymous label. Its click
		// listener is then cleared so a recycled row does not open the previous author.
		final User thisAuthor = getItem(pos).getCreatedBy();
		if(thisAuthor != null) {
			NaturApplication.picasso.load(items.get(pos).getCreatedBy().getProfile()).into(avatar);

			username.setText(getItem(pos).getCreatedBy().getDisplayname());
			// thisAuthor is captured on each bind, so a tap on a recycled row reports the author
			// of the comment it now shows.
			username.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(userlistener != null)
						userlistener.onUserClick(thisAuthor);
				}
			});
		}
		else {
			NaturApplication.picasso.cancelRequest(avatar);
			avatar.setImageResource(R.drawable.empty_avatar);
			username.setText(context.getString(R.string.anonymous));
			username.setOnClickListener(null);
		}

		TextView date = (TextView) v.findViewById(R.id.comment_item_date);
		date.setText(sdf.format(getItem(pos).getCreated()));

		TextView comment = (TextView) v.findViewById(R.id.comment_item_text);
		comment.setText(getItem(pos).getComment());

		return v;
	}

	public void setOnUserClickListener(AdapterInterfaces.OnUserClickListener listener) {
		this.userlistener = listener;
	}
}
