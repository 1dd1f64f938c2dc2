/*
 * Plays the video at the uri extra full screen, with the action bar hidden and the standard media
 * controls.
 */
package se.norsaria.mittinaturen;

import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Plays the video in the uri extra full screen.
 */
@EActivity(R.layout.layout_fs_video)
public class FullscreenVideoActivity extends BaseFragmentActivity
{
	@Extra String uri;
	@ViewById(R.id.fs_video) VideoView video;

	@AfterViews
	protected void afterViews()
	{
		// The support action bar can be null here, so it is checked before hiding.
		if(getSupportActionBar()!=null) getSupportActionBar().hide();
		video.setMediaController(new MediaController(this));
		video.setVideoURI(Uri.parse(uri));
		video.start();
	}
}
