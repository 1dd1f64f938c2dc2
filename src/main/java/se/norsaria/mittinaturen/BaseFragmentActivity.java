/*
 * Shared base for the app's activities, which hold the plumbing they all need: on create it
 * registers itself with the application as the current context and turns on an indeterminate
 * progress spinner in the action bar. It also offers helpers for preferences, a lazily created
 * ORMLite helper and SimpleFacebook instance, REST authentication, font setting and toasts.
 * Activities that call registerFinishReceiver can all be closed at once by
 * killRegisteredActivities, which sends a broadcast that each registered receiver answers with
 * finish(); onDestroy unregisters it. The username and password stored in preferences feed both
 * isLoggedIn and the digest-auth template built in initAuth.
 */
package se.norsaria.mittinaturen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.sromku.simple.fb.SimpleFacebook;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

import se.norsaria.mittinaturen.api.DigestAuthRestTemplate;
import se.norsaria.mittinaturen.api.HeadersRequestInterceptor;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.NaturePreferences_;
import se.norsaria.mittinaturen.helpers.OrmLiteHelper;

@EActivity
public class BaseFragmentActivity extends SherlockFragmentActivity
{
	@Pref protected NaturePreferences_ prefs;
	/**
	 * Static, so every activity in the process shares one helper, created by the first getHelper
	 * call with that activity as context.
	 */
	private static OrmLiteHelper dbHelper;
	/**
	 * Stays null until registerFinishReceiver runs, which lets unregisterFinishReceiver skip
	 * activities that never registered.
	 */
	private BroadcastReceiver broadcast=null;
	private SimpleFacebook mSimpleFacebook;
	/**
	 * The same action is used to send the broadcast and to filter it, so the two always match.
	 */
	private static final String ACTION_FINISH="se.norsaria.mittinaturen.ACTION_FINISH";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getThisApplication().setContext(this);
		// A window feature must be requested before any content view is set, so this has to stay
		// in onCreate ahead of the subclass layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		showProgress(false);
	}

	protected void clearUserPrefs()
	{
		// Removes the stored login fields in one edit; apply writes them without blocking the
		// caller.
		getPrefs().edit().username().remove()
		.password().remove().avatar().remove().isSocialLogin().remove()
		.apply();
	}
	protected void registerFinishReceiver()
	{
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(ACTION_FINISH);
		// The receiver finishes this activity on any ACTION_FINISH broadcast, including one this
		// activity sends itself.
		broadcast=new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		registerReceiver(broadcast, intentFilter);
	}
	protected void unregisterFinishReceiver()
	{
		// Unregistering a receiver that is no longer registered throws, so the error is only
		// logged.
		if(broadcast!=null) try
		{
			unregisterReceiver(broadcast);
		}
		catch(Exception e){e.printStackTrace();}
	}
	public SimpleFacebook getSimpleFacebook()
	{
		if(mSimpleFacebook==null)
		{
			mSimpleFacebook=SimpleFacebook.getInstance(this);
		}
		return mSimpleFacebook;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded only once getSimpleFacebook has created the instance, so Facebook
		// flows started through it get their result.
		if(mSimpleFacebook!=null)
		{
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	@Override
	protected void onDestroy()
	{
		unregisterFinishReceiver();
		super.onDestroy();
	}
	protected void killRegisteredActivities()
	{
		Intent bi=new Intent();
		bi.setAction(ACTION_FINISH);
		sendBroadcast(bi);
	}
	public OrmLiteHelper getHelper()
	{
		if(dbHelper==null)
		{
			dbHelper=OpenHelperManager.getHelper(this, OrmLiteHelper.class);
		}
		return dbHelper;
	}
	public NaturApplication getThisApplication()
	{
		return (NaturApplication)getApplication();
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean val=false;
		// The action bar home button closes this activity rather than navigating to a parent.
		if(item.getItemId()== android.R.id.home)
		{
			finish();
			val=true;
		}
		else val=super.onOptionsItemSelected(item);
		return val;
	}
	public NaturApplication getNaturApplication()
	{
		return (NaturApplication)getApplication();
	}
	/**
	 * Walks the view tree depth first, so the recursion goes as deep as the layout's nesting.
	 */
	public void setAppFont(ViewGroup mContainer, Typeface tf)
	 {
	  if (mContainer == null) return;

	  final int mCount = mContainer.getChildCount();
	  
	  // Loop through all of the children.
	  for (int i = 0; i < mCount; ++i)
	  {
	   final View mChild = mContainer.getChildAt(i);
	   // Buttons and EditTexts are TextView subclasses, so they get the font too.
	   if (mChild instanceof TextView)
	   {
	    // Set the font if it is a TextView.
	    ((TextView) mChild).setTypeface(tf);
	   }
	   else if (mChild instanceof ViewGroup)
		   {
		    // Recursively attempt another ViewGroup.
		    setAppFont((ViewGroup) mChild, tf);
	   	}
	  }
	 }
	/**
	 * Builds a new template from the credentials stored at call time, so call it again after they
	 * change. Jackson is the only converter, and the header interceptor runs on every request.
	 */
	public void initAuth(NatureInterfaces restInterface)
	{
		DigestAuthRestTemplate dt=new DigestAuthRestTemplate(prefs.username().get(), prefs.password().get());
		List<HttpMessageConverter<?>> conv=new ArrayList<HttpMessageConverter<?>>();
		conv.add(new MappingJackson2HttpMessageConverter());
		dt.setMessageConverters(conv);
		List<ClientHttpRequestInterceptor> interceptors=new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(new HeadersRequestInterceptor(this));
		dt.setInterceptors(interceptors);
		restInterface.setRestTemplate(dt);
	}
	public boolean isLoggedIn()
	{
		// Logged in means only that a non-empty username is stored; the password is not checked.
		return !prefs.username().get().isEmpty();
	}
	public NaturePreferences_ getPrefs()
	{
		return prefs;
	}
	@UiThread
	public void showProgress(boolean loading)
	{
		setSupportProgressBarIndeterminateVisibility(loading);
	}
	@UiThread
	public void showToast(int id)
	{
		Toast.makeText(this, id, Toast.LENGTH_LONG).show();
	}
	@UiThread
	public void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
