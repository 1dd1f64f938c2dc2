/*
 * Binds activity events to list rows, each showing a thumbnail of the object the event concerns, a
 * sentence built from the event's action code, and the creation date. For the waiting, approved
 * and rejected actions, the sentence says whether the object is an image or a movie. For likes and
 * comments, it names the user, falling back to the anonymous label, and colors that name. Items
 * are held in a private copy that setItems replaces before redrawing.
 */
package se.norsaria.mittinaturen.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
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
import se.norsaria.mittinaturen.objects.Event;

public class EventAdapter extends BaseAdapter {

	private BaseFragmentActivity context;

	private ArrayList<Event> items = new ArrayList<>();
	/**
	 * The day without padding, the full month name and a four-digit year, in the default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");


	public EventAdapter(BaseFragmentActivity context, ArrayList<Event> objects) {
		items = new ArrayList<>(objects);
		this.context = context;
	}

	public void setItems(ArrayList<Event> objects) {
		items = new ArrayList<>(objects);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Event getItem(int position) {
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
			v = inflater.inflate(R.layout.layout_event_item, parent, false);

			// Only freshly inflated rows get the base font; the title's semi-bold face is set on
			// every bind below.
			context.setAppFont((ViewGroup) v, context.getNaturApplication().getMyriadFont());
		}

		TextView date = (TextView) v.findViewById(R.id.event_date);
		TextView title = (TextView) v.findViewById(R.id.event_title);
		ImageView image = (ImageView) v.findViewById(R.id.event_image);

		title.setTypeface(context.getNaturApplication().getMyriadSemiBoldFont());

		// extraText stays empty for object types other than image and movie, so the approval
		// sentences are then formatted with an empty argument.
		String extraText = "";
		if("image".equals(getItem(pos).getObject().getType()))
			extraText = context.getString(R.string.the_image);
		else if("movie".equals(getItem(pos).getObject().getType()))
			extraText = context.getString(R.string.the_movie);

		// A new builder is made on each bind. An action code outside 1 to 5 matches no case, which
		// leaves the title empty and loads no thumbnail.
		SpannableStringBuilder span = new SpannableStringBuilder("");
		ForegroundColorSpan fcs = new ForegroundColorSpan(context.getResources().getColor(R.color.text_color_blue)); //for custome color input

		// action codes: 1 waiting, 2 approved, 3 rejected, 4 liked, 5 commented
		switch(getItem(pos).getAction()) {
			case 1:
				span.append(context.getString(R.string.waiting, extraText));

				// Waiting and rejected rows show the launcher icon while the thumbnail loads; the
				// other actions set only the error image.
				NaturApplication.picasso.load(getItem(pos).getObject().getTemplates()
						.get("thumbnail")).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(image);
				break;
			case 2:
				span.append(context.getString(R.string.approved, extraText));

				NaturApplication.picasso.load(getItem(pos).getObject().getTemplates()
						.get("thumbnail")).error(R.drawable.ic_launcher).into(image);
				break;
			case 3:
				span.append(context.getString(R.string.rejected, extraText));

				NaturApplication.picasso.load(getItem(pos).getObject().getTemplates()
						.get("thumbnail")).placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(image);
				break;
			case 4:
				if(getItem(pos).getUser() == null)
					extraText = context.getString(R.string.anonymous);
				else
					extraText = getItem(pos).getUser().getUsername();
				span.append(context.getString(R.string.s_likes, extraText));
				// Colors the first extraText.length() characters; for example, a 5-character
				// username colors offsets 0 to 4. This covers the name when the string resource
				// puts it first.
				span.setSpan(fcs, 0, extraText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				NaturApplication.picasso.load(getItem(pos).getObject().getTemplates()
						.get("thumbnail")).error(R.drawable.ic_launcher).into(image);
				break;
			case 5:
				if(getItem(pos).getUser() == null)
					extraText = context.getString(R.string.anonymous);
				else
					extraText = getItem(pos).getUser().getUsername();
				span.append(context.getString(R.string.commented, extraText));
				span.setSpan(fcs, 0, extraText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

				NaturApplication.picasso.load(getItem(pos).getObject().getTemplates()
						.get("thumbnail")).error(R.drawable.ic_launcher).into(image);
				break;
		}

		title.setText(span);
		date.setText(sdf.format(getItem(pos).getCreated()));


		return v;
	}
}
