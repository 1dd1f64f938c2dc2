/*
 * Lets the user title, describe and optionally geotag a picked photo or video, then posts it as a
 * multipart form to the nature API on a background thread while a notification shows progress.
 * onCreate reads the content Uri from the intent extras. afterViews then picks a notification id,
 * shows a preview (video thumbnail, rotated photo, or a downloaded and re-encoded copy when local
 * decoding throws) and reads EXIF GPS to seed the location. The location toggle and the location
 * picker maintain selectedGeoLocation and isLocationEnabled, which upload() reads when it builds
 * the entity. uploadFile keeps its HttpPost in the static requests map under the same id the
 * notification's cancel intent carries, and every outcome updates that one notification through
 * updateProgress on the UI thread.
 */
package se.norsaria.mittinaturen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpMethod;

import se.norsaria.mittinaturen.api.DigestAuthRestTemplate;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.CustomMultipartEntity;
import se.norsaria.mittinaturen.helpers.ImageHelper;
import se.norsaria.mittinaturen.helpers.MapHelper;
import se.norsaria.mittinaturen.views.SVTMediaController;

@EActivity(R.layout.layout_upload)
public class UploadActivity extends BaseFragmentActivity 
{
	/**
	 * Passed to initAuth in afterViews; upload() casts its RestTemplate to DigestAuthRestTemplate
	 * to build the POST authorization header.
	 */
	@RestService NatureInterfaces restInterface;
	@ViewById(R.id.upload_rootlinear) LinearLayout root;
	@ViewById(R.id.upload_title) EditText etTitle;
	@ViewById(R.id.upload_description) EditText etDescription;
	@ViewById(R.id.share_place_description) TextView place_description;
	@ViewById(R.id.upload_imageview) ImageView image;
	@ViewById(R.id.upload_mediaplayer) SVTMediaController controller;
	@ViewById(R.id.upload_upload) Button upload;
	@ViewById(R.id.upload_add_place) Button addPlace;
	@ViewById(R.id.upload_location_off) Button locOff;
	@ViewById(R.id.upload_location_on) Button locOn;
	
	/**
	 * Starts as the caller's Uri; fetchFileFromWeb replaces it with a Uri of a local temp JPEG,
	 * and upload() resolves whichever is current to a file path.
	 */
	private Uri fileUri;
	private LatLng selectedGeoLocation = null;
	/**
	 * Starts false, but afterViews calls toggleLocation once, so the screen opens with location
	 * switched on.
	 */
	private boolean isLocationEnabled = false;
	/**
	 * Total multipart size, set in upload() before any bytes are sent; the progress listener
	 * divides by it.
	 */
	private long contentLength = 0;
	/**
	 * Static, so it is shared by every instance of this screen and outlives it; an entry exists
	 * only while that upload's uploadFile is running.
	 */
	public static ConcurrentHashMap<Integer, HttpPost> requests = new ConcurrentHashMap<Integer, HttpPost>();

	private NotificationManager mNotifyManager;
	private int notificationId = 0;
	/**
	 * A single builder is reused for every update, so each call to notify replaces the same
	 * notification.
	 */
	private NotificationCompat.Builder mBuilder;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
    	super.onCreate(icicle);

    	// Cancelled is the default result; only the two upload paths set RESULT_OK before
    	// finishing.
    	setResult(Activity.RESULT_CANCELED);
    	Bundle extras = getIntent().getExtras();
        // Without extras or a "uri" parcelable there is nothing to preview or upload, so the
        // screen closes.
        if(extras == null)
        {
        	Log.e("debug", "extras is null");
        	finish();
        }
        else
        {
        	fileUri = extras.getParcelable("uri");
        	if(fileUri == null)
        	{
        		Log.e("debug", "file uri is null");
        		finish();
        	}
        }
    }
    
    public void onResume() {
    	super.onResume();
		controller.onResume();
    }
    
    public void onPause() {
    	controller.onPause();
    	super.onPause();
    }
    
    @AfterViews 
    protected void afterViews()
    {
    	initAuth(restInterface);
    	showProgress(false);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setTitle(R.string.upload);
    	    	
    	// Pick a notification id that is not used by a running upload
    	mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Ids fall in 0 to 255; if, say, 17 belongs to a running upload in requests, another
    	// number is drawn until a free one comes up.
    	notificationId = new Random().nextInt(256);
    	while(requests.containsKey(notificationId))
    	{
    		notificationId = new Random().nextInt(256);
    	}
    	// Initialize the notification
    	mBuilder = new NotificationCompat.Builder(this);
    	mBuilder.setSmallIcon(R.drawable.ic_launcher);
    	// Cancel action    	
    	Intent cancelNotificationIntent = new Intent(UploadActivity.this, StopUploadReceiver.class);
    	cancelNotificationIntent.putExtra("id", notificationId);
    	cancelNotificationIntent.setAction("notification_cancelled");
    	// The id doubles as the PendingIntent request code, so each upload gets its own broadcast
    	// with its own "id" extra instead of sharing one with other uploads.
    	mBuilder.setContentIntent(PendingIntent.getBroadcast(UploadActivity.this, notificationId, cancelNotificationIntent, 0));
    	
    	
    	
    	// Handle video and picture
    	ContentResolver cR = getContentResolver();
    	// A null MIME type falls through to the photo branch.
    	String type = cR.getType(fileUri);
    	
    	if (type != null && type.startsWith("video"))
    	{
    		// Video
    		// fileUri from Android Gallery is for instance:
    		// content://media/external/video/media/674
    		// switch to showing video and play button, hide imageview
    		controller.setVisibility(View.VISIBLE);
    		image.setVisibility(View.GONE);
    		controller.setVideo(fileUri);
    		controller.setEnableFullScreen(FullscreenVideoActivity_.class, true, this);
    		// createVideoThumbnail returns null when it cannot decode a frame, in which case the
    		// controller keeps no thumbnail.
    		Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(ImageHelper.getRealPathFromURI(fileUri, this), Thumbnails.MINI_KIND);
    		if(bmThumbnail != null)
    		{
    			controller.setThumbnail(bmThumbnail);
    		}
    		
    	}
    	else
    	{
    		// Photo
    		controller.setVisibility(View.GONE);
    		image.setVisibility(View.VISIBLE);
    		
    		// Create a bitmap, decide its size, and save to image view
    		try
    		{
    			// Make a rotated bitmap, fix it for smartphones and save it
    			image.setImageBitmap(ImageHelper.rotateFile(this, fileUri, 400, 400));
    			
    			// Fetch info about GPS
    			try {
					// An IOException while reading EXIF only skips geotagging; it is caught here
					// and does not reach the outer catch that downloads the file.
					ExifInterface exif = new ExifInterface(ImageHelper.getRealPathFromURI(fileUri, this));

					float[] latlon = new float[2]; // Fill with lat and lon in that order
					boolean hasGeo = exif.getLatLong(latlon);
					
					if(hasGeo)
					{
						// The EXIF floats are widened to doubles in LatLng, and this location is
						// used by upload() if the user never picks another.
						selectedGeoLocation = new LatLng(latlon[0], latlon[1]);
						fetchLocationInfo(latlon[0], latlon[1]);
					}
					else
					{
						Log.d("debug", "no geo information available");
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    		catch (Exception e)
    		{
	    		// Download file, resize it and store it to a temporary file
	    		fetchFileFromWeb();
	    	}    		
    	}
    	setAppFont(root, getNaturApplication().getPatuaFont());
    	place_description.setTypeface(getNaturApplication().getMyriadFont());
        etTitle.setTypeface(getNaturApplication().getMyriadFont());
        etDescription.setTypeface(getNaturApplication().getMyriadFont());
        addPlace.setTypeface(getNaturApplication().getMyriadFont());
        upload.setTypeface(getNaturApplication().getMyriadFont());
        
    	
    	// Flips the initial false to true, so location starts enabled; a photo without EXIF
    	// coordinates then needs a picked place before upload() accepts it.
    	toggleLocation();
    }
    
    /**
     * The Picasso get() call is synchronous, which is why this runs in the background. The bitmap
     * is re-encoded as JPEG at quality 90 into a temp file so the later upload has a file on disk
     * to send.
     */
    @Background protected void fetchFileFromWeb() 
    {
    	showProgress(true);
    	try
    	{
    		/**
    		 * Fetch file and rescale it. It does not support rotations since it is downloaded from the web.
    		 */
    		Bitmap bit = NaturApplication.picasso.load(fileUri).resize(400, 400).get(); //this is the downloaded bitmap
			File tempfile = File.createTempFile("temp", ".jpg");
            FileOutputStream out = new FileOutputStream(tempfile);
            bit.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            fileUri = Uri.fromFile(tempfile);
            
            // Posts the preview to the UI thread and points it at the new local file.
            updateImageGUI();
    	} 
    	catch (Exception e)
    	{
    		Log.e("debug", "I failed miserably");
    		showToast(R.string.cannot_upload_file);
    		e.printStackTrace();
    		// On any failure the screen closes through die() on the UI thread; the
    		// showProgress(false) below still runs.
    		die();
    	}
    	showProgress(false);
    }
    
    /**
     * Runs the place-name lookup off the UI thread and posts the resulting text to the add-place
     * button.
     */
    @Background protected void fetchLocationInfo(float lat, float lon)
    {
    	showProgress(true);
    	try
    	{
    		// The callers store the location before the lookup. If only the place name fails, the
    		// upload still sends those coordinates and the button shows "unknown".
    		updateLocationButtonGUI(MapHelper.ConvertPointToLocation(lat, lon, this));
    	}
    	catch (Exception e)
    	{
    		updateLocationButtonGUI(getString(R.string.unknown));
    	}
    	showProgress(false);
    }
    
    @UiThread protected void updateImageGUI()
    {
    	/**
    	 *  Last 2 arguments are sizes of the preview image. Picasso loads into a view only on
    	 *  the UI thread.
    	 */
    	NaturApplication.picasso.load(fileUri).resize(400, 400).into(image);
    }
    
    @UiThread protected void die() {
    	finish(); // the image could not be downloaded
    }
    
    @UiThread protected void updateLocationButtonGUI(String text)
    {
    	addPlace.setText(text);
    }
    
    @Click(R.id.upload_add_place) protected void addPlaceClick()
    {
		Intent intent = new Intent(this, LocationPickerActivity_.class);
		// The if has no braces, so only putExtra is conditional; the picker is started either way,
		// seeded with the current location when one exists.
		if(selectedGeoLocation != null) //if the user has picked a location on forward sent it to next view
		intent.putExtra("geo", selectedGeoLocation);
		startActivityForResult(intent, LocationPickerActivity.LAT_LNG_REQUESTCODE);
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
    	if(resultCode == Activity.RESULT_OK && requestCode == LocationPickerActivity.LAT_LNG_REQUESTCODE)
    	{
    		Bundle b = data.getExtras();
    		LatLng geo = b.getParcelable("geo");
    		// A result without a "geo" parcelable keeps the previous location and button text.
    		if(geo != null)
    		{
    			// User has picked another location, fetch its description
    			selectedGeoLocation = geo;
    			// The narrowing to float affects only the name lookup; selectedGeoLocation keeps
    			// the picker's doubles.
    			fetchLocationInfo((float)selectedGeoLocation.latitude, (float)selectedGeoLocation.longitude);
    		}
    	}
    }
    
    /**
     * Both buttons flip the flag rather than set it, so tapping the side that is already active
     * also switches state.
     */
    @Click(R.id.upload_location_on) protected void locationOnClick()
    {
    	toggleLocation();
    }
    
    protected void toggleLocation()
    {
    	isLocationEnabled = !isLocationEnabled;
    	// When enabled, the right-hand "on" button gets the highlighted background and darker text
    	// and the left-hand one the plain style; disabled reverses both.
    	locOn.setBackgroundResource(isLocationEnabled ? R.drawable.toggle_right_on : R.drawable.toggle_right_off);
    	locOn.setTextColor(isLocationEnabled ? getResources().getColor(R.color.text_color_darker) : Color.WHITE);
    	locOff.setBackgroundResource(isLocationEnabled ? R.drawable.toggle_left_off : R.drawable.toggle_left_on);
    	locOff.setTextColor(!isLocationEnabled ? getResources().getColor(R.color.text_color_darker) : Color.WHITE);
    	
    	// Hiding the button keeps selectedGeoLocation, so switching back on reuses the earlier
    	// choice.
    	addPlace.setVisibility(isLocationEnabled ? View.VISIBLE : View.GONE);
    	
    }
    
    @Click(R.id.upload_location_off) protected void locationOffClick()
    {
    	toggleLocation();
    }    
    
    /**
     * Kept in fields so the large-file dialog's listener can pass them to uploadFile after
     * upload() has returned.
     */
    private CustomMultipartEntity entity;
    private URI uri;
    private Header header;
    
    @Click(R.id.upload_upload) protected void upload()
    {
    	// Test that fields are filled in
    	String title = etTitle.getText().toString().trim();
    	String desc = etDescription.getText().toString().trim();
    	// Input is trimmed first, so whitespace-only text counts as empty.
    	if(title.isEmpty() || desc.isEmpty())
    	{
    		showToast(R.string.fields_not_filled);
    		return;
    	}
    	// A missing location matters only when location is enabled; otherwise "0,0" is sent.
    	if(isLocationEnabled && selectedGeoLocation == null)
    	{
    		showToast(R.string.specify_location);
    		return;
    	}
    	entity = new CustomMultipartEntity(
                new CustomMultipartEntity.ProgressListener()
                {
                	/**
                	 * We set an upper limitation to the number of updates we do:
                	 * at most one progress update per second.
                	 */
                	private Calendar lastUpdated = Calendar.getInstance();
                	boolean firstUpdate = true;
                    @Override
                    public void transferred(long num) 
                    {
                    	// The first callback always passes, later ones only when more than 1000 ms
                    	// have elapsed since the last update, capping updates at one per second.
                    	if(((Calendar.getInstance().getTimeInMillis() - lastUpdated.getTimeInMillis()) > 1000) || firstUpdate)
                    	{
                    		firstUpdate = false;
                    		lastUpdated = Calendar.getInstance();
                    		// For example 2,500,000 bytes sent of a 10,000,000 byte entity gives
                    		// 0.25 × 100 = 25 percent.
                    		int percent = (int) (((float)num / (float) contentLength)*100);
                    		Log.d("debug", "Current: " + num + " length: " + contentLength);
                    		Log.d("debug", percent + "%");
                    		updateProgress(percent, notificationType.NORMAL);
                    	}
                    }
                }
        );
        try 
        {
			Log.d("debug", "Actual path: " + ImageHelper.getRealPathFromURI(fileUri, this));
			File file = new File(ImageHelper.getRealPathFromURI(fileUri, this));
			
			entity.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
			entity.addPart("description", new StringBody(desc, Charset.forName("UTF-8")));
			// Iterate the hashtags
			Pattern regexHashtag = Pattern.compile("#\\S*", Pattern.MULTILINE);
			// Loop through it to find entities
			try
			{
				// "#\\S*" takes a hash and every following non-space character, so "Saw a #fox at
				// #dawn!" yields "#fox" and "#dawn!", each as its own keywords[] part; a lone "#"
				// matches as just "#".
				Matcher regexMatcher = regexHashtag.matcher(desc);
				
				while (regexMatcher.find()) 
				{
					entity.addPart("keywords[]", new StringBody(regexMatcher.group(), Charset.forName("UTF-8")));
				}
			} 
			catch (PatternSyntaxException ex)
			{
			    // Syntax error in the regular expression
			}
			//TODO: add keywords to match the description right now any
			entity.addPart("keywords[]", new StringBody(""));
			
			// add location
			if(isLocationEnabled)
			{
				// Sent as "latitude,longitude" from the stored doubles, for example "59.33,18.06".
				entity.addPart("latlng", new StringBody(selectedGeoLocation.latitude + "," + selectedGeoLocation.longitude));
			}
			else
			{
				entity.addPart("latlng", new StringBody("0,0"));
			}
			
			entity.addPart("file", new FileBody(file));
			
			
			// Must run after every addPart so the size includes all parts, and before uploadFile
			// so the listener has a divisor.
			contentLength = entity.getContentLength();
			uri = URI.create("https://api.nature.example/v2/objects.json");
			// The digest authorization header is computed for this exact URI and method before the
			// request is built.
			header = ((DigestAuthRestTemplate)restInterface.getRestTemplate()).createSolution(uri, HttpMethod.POST);
			
			// Alert user if larger than 10MB
			if(file.length() > 10 * 1024 * 1024)
			{
				// Files over 10 × 1024 × 1024 = 10,485,760 bytes ask first; choosing cancel leaves
				// the screen open and the entity unused.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.big_upload);
				builder.setTitle(R.string.big_upload_title);
				builder.setPositiveButton(R.string.big_upload_proceed, new DialogInterface.OnClickListener() 
				{
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // uploadFile returns at once because it is @Background, so the screen
	                	   // finishes while the transfer continues and reports only through the
	                	   // notification.
	                	   uploadFile(entity, uri, header);
	                	   controller.resetVideoView();
	                	   setResult(Activity.RESULT_OK);
	                	   finish();
	                   }
	               });
				builder.setNegativeButton(R.string.big_upload_cancel, new DialogInterface.OnClickListener() 
				{
	                   public void onClick(DialogInterface dialog, int id) {
	                	   // User cancelled the dialog
	                   }
	               });
				builder.show();
			}
			else
			{
				uploadFile(entity, uri, header);
				controller.resetVideoView();
				setResult(Activity.RESULT_OK);
				finish();
			}
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			showToast(R.string.cannot_upload_file);
		}
    }
    
    @Override
    protected void onDestroy() 
    {
    	controller.resetVideoView();
    	super.onDestroy();
    }
    
    @Background protected void uploadFile(MultipartEntity entity, URI uri, Header header)
    {	
    	// A new client per upload; its connection manager is shut down once the request ends,
    	// whatever the outcome.
    	HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		//Create request
		final HttpPost request = new HttpPost(uri);
		request.setHeader(header);
		request.setEntity(entity);
		// The entry exists from just before execute until after the connection manager is shut
		// down.
		requests.put(notificationId, request);
		updateProgress(0, notificationType.NORMAL);
		try
		{
			HttpResponse response = httpClient.execute(request, localContext);
			Log.d("debug", "Status code: " + response.getStatusLine().getStatusCode());
	        // The status code is only logged and the body read fully for logging; the notification
	        // outcome depends solely on whether an exception is thrown.
	        BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	        final StringBuilder total = new StringBuilder();
	        String line;
	        while ((line = r.readLine()) != null) 
	        {
	            total.append(line);
	        }
	        Log.d("debug", "response: " + total.toString());
	        updateProgress(100, notificationType.NORMAL);
		}
		catch (IOException ex)
		{
			// Any IOException, network errors included, is reported as cancelled; every other
			// exception as failed.
			updateProgress(100, notificationType.CANCELED);
			ex.printStackTrace();
		}
		catch (Exception e)
		{
			updateProgress(100, notificationType.ERROR);
			e.printStackTrace();
		}
		httpClient.getConnectionManager().shutdown();
		requests.remove(notificationId);
    }
    
    
    /**
     * Below 100 the notification shows an ongoing bar, for example 42 gives a bar at 42 of 100 and
     * the text "42% " followed by the cancel hint; 100 replaces it with the outcome text chosen by
     * type.
     */
    @UiThread protected void updateProgress(int percent, notificationType type)
    {
    	if(percent < 100)
    	{
    		mBuilder.setProgress(100, percent, false);
    		mBuilder.setOngoing(true);
    		// Displays the progress bar
    		mBuilder.setContentTitle(getString(R.string.app_name));
    		mBuilder.setContentText(percent + "% " + getString(R.string.cancel_click));
    		mNotifyManager.notify(notificationId, mBuilder.build());
    	}
    	else
    	{
    		// When the upload is finished, updates the notification
    		
    		if(type == notificationType.NORMAL)
    		{
    			mBuilder.setContentText(getString(R.string.upload_complete))
    	        // Removes the progress bar
    	        .setProgress(0,0,false);
    		}
    		else if(type == notificationType.CANCELED)
    		{
    			mBuilder.setContentText(getString(R.string.upload_cancelled))
    	        // Removes the progress bar
    	        .setProgress(0,0,false);
    		}
    		else
    		{
    			mBuilder.setContentText(getString(R.string.upload_failed))
    	        // Removes the progress bar
    	        .setProgress(0,0,false);
    		}
    		// Clearing ongoing lets the user dismiss the finished notification.
    		mBuilder.setOngoing(false);
    		mNotifyManager.notify(notificationId, mBuilder.build());
    	}
    }
    
    /**
     * Outcome passed to updateProgress; it only matters once percent reaches 100.
     */
    protected enum notificationType
    {
    	NORMAL, ERROR, CANCELED
    }
}
