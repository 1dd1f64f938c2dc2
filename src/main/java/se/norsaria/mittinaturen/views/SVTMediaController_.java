package se.norsaria.mittinaturen.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The class that layouts and ObjectAdapter name, in place of the one AndroidAnnotations'
 * @EViewGroup would generate (see SVTMediaController).
 */
public final class SVTMediaController_ extends SVTMediaController
{
	/**
	 * Layout inflation calls this two-argument constructor, which only forwards to
	 * SVTMediaController.
	 */
	public SVTMediaController_(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
