/*
 * Supplies the map's info window for a marker whose title is the index of an SVTObject in this
 * adapter's list, showing that object's title and thumbnail. One view is inflated once and reused
 * for every marker. When the thumbnail finishes loading, the callback sets ignoreNextDraw and
 * shows the window again. The next getInfoWindow call then returns the filled view without
 * starting another load.
 */
package se.norsaria.mittinaturen.adapters;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;

import se.norsaria.mittinaturen.BaseFragmentActivity;
import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.objects.SVTObject;

public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

	private BaseFragmentActivity activity;

	View v;
	ImageView img;
	TextView title;

	private ArrayList<SVTObject> items = new ArrayList<>();
	private boolean ignoreNextDraw = false;

	public CustomInfoWindow(BaseFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		if(v == null) {
			v = activity.getLayoutInflater().inflate(R.layout.layout_map_preview, null);
			img = (ImageView)v.findViewById(R.id.preview_image);
			title = (TextView) v.findViewById(R.id.preview_title);
		}

		// hack to show image preview
		if(ignoreNextDraw) {
			ignoreNextDraw = false;
			return v;
		}

		SVTObject item = getItem(marker.getTitle());
		if(item != null) {
			title.setText(item.getTitle());
			// Cancels any load still pending from the previous marker before the shared ImageView
			// gets a new one.
			NaturApplication.picasso.cancelRequest(img);
			NaturApplication.picasso.load(item.getTemplates().get("thumbnail")).noFade().into(img, new Callback() {
				@Override
				public void onSuccess() {
					ignoreNextDraw = true;
					marker.showInfoWindow();
					Log.d("debug", "success!");
				}

				@Override
				public void onError() {
					Log.d("debug", "error!");
				}
			});
		}

		return v;
	}

	public int getSize() {
		return items.size();
	}

	public void setItems(List<SVTObject> objects) {
		items.clear();
		items.addAll(objects);
	}

	/**
	 * Parses the marker title as a list index. A non-numeric or out-of-range title yields null;
	 * for example, "2" with three items gives the third item, and "x" gives null.
	 */
	public SVTObject getItem(String id) {
		SVTObject object = null;
		try {
			object = items.get(Integer.parseInt(id));
		}
		catch (Exception e) {
		}
		return object;
	}

	public SVTObject getItem(int id) {
		SVTObject object = null;
		try {
			object = items.get(id);
		}
		catch (Exception e) {
		}
		return object;
	}
}
