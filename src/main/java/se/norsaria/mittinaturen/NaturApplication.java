package se.norsaria.mittinaturen;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.EApplication;

/**
 * The application: the app's typefaces, the online flag, the current screen and the shared
 * Picasso instance with its memory cache.
 */
@EApplication
public class NaturApplication extends Application
{
	/**
	 * Picasso's memory cache; ProfileSettingsFragment evicts it after a new avatar.
	 */
	public static LruCache picassoCache;
	public static Picasso picasso;
	private Typeface myriadFont;
	private Typeface myriadSemiBoldFont;
	private Typeface patuaFont;
	/**
	 * Counts as online until setOnline says otherwise.
	 */
	private boolean isOnline=true;
	private Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The cache is created first and then handed to Picasso, so the static field is the same
		// cache Picasso uses and others can evict it.
		picassoCache=new LruCache(this);
		picasso=new Picasso.Builder(this).memoryCache(picassoCache).build();
		// The fonts are loaded once here and shared through the getters.
		myriadFont=Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Regular.ttf");
		myriadSemiBoldFont=Typeface.createFromAsset(getAssets(), "fonts/MyriadPro-Semibold.ttf");
		patuaFont=Typeface.createFromAsset(getAssets(), "fonts/PatuaOne-Regular.ttf");
	}
	public Typeface getMyriadFont()
	{
		return myriadFont;
	}
	public Typeface getMyriadSemiBoldFont()
	{
		return myriadSemiBoldFont;
	}
	public Typeface getPatuaFont()
	{
		return patuaFont;
	}
	public void setOnline(boolean online)
	{
		isOnline=online;
	}
	public boolean getIsOnline()
	{
		return isOnline;
	}
	/**
	 * The screen that was created last.
	 */
	public void setContext(Context context)
	{
		this.context=context;
	}
}
