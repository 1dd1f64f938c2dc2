/*
 * Shows one image from the uri extra through the shared Picasso instance, under a title that
 * defaults to the app name. The spinner runs from the start of the load until Picasso reports
 * success or error.
 */
package se.norsaria.mittinaturen;

import android.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.layout_fs_image)
public class FullscreenImageActivity extends BaseFragmentActivity
{
	@Extra String uri;
	@Extra String title="Mitt i Naturen";
	@ViewById(R.id.fs_image) ImageView image;
	@AfterViews
	protected void afterViews()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);
		showProgress(true);
		// Both callbacks hide the spinner, so a failed load clears it too.
		NaturApplication.picasso.load(uri).into(image,new com.squareup.picasso.Callback()
		{
			@Override
			public void onSuccess()
			{
				showProgress(false);
			}
			@Override
			public void onError(){showProgress(false);}
		});
	}
}
