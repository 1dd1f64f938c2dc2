package se.norsaria.mittinaturen.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;

/**
 * A video view with a thumbnail over it, a play control and an optional full screen control.
 * Layouts use SVTMediaController_. It binds its views itself: AndroidAnnotations 3's @EViewGroup
 * cannot implement its HasViews over the final View.findViewById of SDK 26 and later.
 */
public class SVTMediaController extends RelativeLayout
{
	protected VideoView video;
	protected ImageView thumbnail;
	protected ImageButton play;
	protected ImageButton fullscreen;
	private Uri videoUri;
	private Class<?> fullScreenActivity;
	private Activity activity;
	/**
	 * -1 means nothing to resume. onResume restarts playback only when this is 0 or more.
	 */
	private int pausedAt=-1;

	public SVTMediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attaching the layout to this view makes its children findable by the lookups below.
		LayoutInflater.from(context).inflate(R.layout.layout_mediacontroller, this, true);
		video=(VideoView)findViewById(R.id.mediacontroller_video);
		thumbnail=(ImageView)findViewById(R.id.mediacontroller_thumbnail);
		play=(ImageButton)findViewById(R.id.mediacontroller_play);
		fullscreen=(ImageButton)findViewById(R.id.mediacontroller_fullscreen);
		play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playClick();
			}
		});
		fullscreen.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fullScreenClick();
			}
		});
	}
	public void setVideo(Uri uri)
	{
		videoUri=uri;
	}
	public void setThumbnail(Bitmap bitmap)
	{
		thumbnail.setImageBitmap(bitmap);
	}
	public void setThumbnail(String url)
	{
		NaturApplication.picasso.load(url).into(thumbnail);
	}
	/**
	 * Shows or hides the control that opens activityClass, from activity, with the video as its
	 * uri extra.
	 */
	public void setEnableFullScreen(Class<?> activityClass, boolean enable, Activity activity)
	{
		fullScreenActivity=activityClass;
		this.activity=activity;
		fullscreen.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	protected void playClick()
	{
		// Without a video a tap does nothing, and the thumbnail and play control stay shown.
		if(videoUri==null) return;
		thumbnail.setVisibility(View.GONE);
		play.setVisibility(View.GONE);
		video.setVideoURI(videoUri);
		video.start();
	}
	protected void fullScreenClick()
	{
		// Both the video and the activity given to setEnableFullScreen are needed. Otherwise the
		// tap is ignored.
		if(videoUri==null || activity==null) return;
		// Stops the inline playback first, so it does not go on behind the full screen activity,
		// and the thumbnail is back on return.
		resetVideoView();
		Intent intent=new Intent(activity, fullScreenActivity);
		// The full screen activity receives the video as a String under "uri".
		intent.putExtra("uri", videoUri.toString());
		activity.startActivity(intent);
	}
	/**
	 * Stops the video and shows the thumbnail and play control again.
	 */
	public void resetVideoView()
	{
		video.stopPlayback();
		// Clears any saved position, so a later onResume does not restart a video that was stopped
		// here.
		pausedAt=-1;
		thumbnail.setVisibility(View.VISIBLE);
		play.setVisibility(View.VISIBLE);
	}
	public void onPause()
	{
		// Only a playing video saves its position, so a video that was never started stays stopped
		// on resume.
		if(video.isPlaying())
		{
			pausedAt=video.getCurrentPosition();
			video.pause();
		}
	}
	public void onResume()
	{
		if(pausedAt>=0)
		{
			video.seekTo(pausedAt);
			video.start();
			// Reset so that a second onResume does not seek and start again.
			pausedAt=-1;
		}
	}
}
