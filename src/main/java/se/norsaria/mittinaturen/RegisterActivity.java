/*
 * Registers a new user account, either from a form the user fills in or straight from social-login
 * extras passed in the intent, in which case the form is hidden and no input is asked for. Both
 * paths end in upload, which runs on a background thread, posts a multipart request carrying a
 * precomputed digest header and, on status 201, stores the entered values in prefs before opening
 * MainActivity. The avatar is chosen through a chooser that offers the gallery and a camera
 * capture into a temp file. onActivityResult turns the pick into a file path, or downloads it
 * through Volley into a temp file when it cannot be read locally. The shared isRunning flag keeps
 * a second upload from starting while one is running, and onDestroy empties the external cache
 * that holds the camera files.
 */
package se.norsaria.mittinaturen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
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
import se.norsaria.mittinaturen.objects.User;

/**
 * Activity holding the registration for a user
 */
@EActivity(R.layout.layout_register)
public class RegisterActivity extends BaseFragmentActivity{

	@ViewById(R.id.register_rootlinear)
	LinearLayout root;
	
	@ViewById(R.id.register_name)
	EditText etUsername;
	
	@ViewById(R.id.register_email)
	EditText etEmail;
	
	@ViewById(R.id.register_displayname)
	EditText etDisplayname;
	
	@ViewById(R.id.register_password)
	EditText etPassword;
	
	@ViewById(R.id.register_verify_password)
	EditText etPasswordVerification;
	
	@ViewById(R.id.register_phone)
	EditText etPhone;
	
	@ViewById(R.id.register_avatar)
	ImageView avatar;
	
	@ViewById(R.id.register_terms_checkbox)
	CheckBox cbTerms;
	
	@ViewById(R.id.register_terms_textview)
	TextView termsTextView;
	
	/**
	 * upload casts this service's rest template to DigestAuthRestTemplate to build the auth
	 * header, so it must be set up through initAuth before any upload starts.
	 */
	@RestService
	NatureInterfaces interfaces;
	
	/**
	 * If any one of the four predef extras is non-null, afterViews hides the form and hands over
	 * to predefProceed instead of waiting for a click.
	 */
	@Extra
	String predefEmail = null;
	
	@Extra
	String predefUsername = null;
	
	@Extra
	String predefPassword = null;
	
	@Extra
	String predefDisplayname = null;
	
	/**
	 * Set only in afterViews; it makes a 409 finish the activity instead of asking for a new name,
	 * and marks a successful registration as a social login in prefs.
	 */
	private boolean isPredef = false;
	
	/**
	 * queue and mImageLoader are only used by fetchFileFromWeb, to download images that cannot be
	 * read from media storage.
	 */
	private RequestQueue queue;
	private ImageLoader mImageLoader;
	/**
	 * Passed to startActivityForResult; onActivityResult does not compare requestCode against it.
	 */
	public static final Integer TAKE_PICTURE_REQUEST_CODE = 1;
	/**
	 * Points at the avatar source: the camera temp file created in pickAvatar, then the picked
	 * image's path or the downloaded temp file; when it is non-null at upload it is sent as the
	 * "file" part.
	 */
	private Uri currentFileName;
	
	/**
	 * Holds the JPEG written from a downloaded bitmap, and is deleted again if writing it fails.
	 */
	private File tempfile = null;
	
	/**
	 * Lets only one upload run at a time: compareAndSet claims it at the start of upload, and it
	 * is cleared at the end.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	
	@AfterViews
	void afterViews(){
		queue = Volley.newRequestQueue(this);
		// The cache never stores a bitmap and always returns null, so every ImageLoader.get goes
		// to the network and its first, immediate callback carries no bitmap.
		mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				// do nothing
			}
			
			@Override
			public Bitmap getBitmap(String url) {
				return null;
			}
		});
		// Done before predefProceed below, which may start an upload straight away.
		initAuth(interfaces);	

		
		getSupportActionBar().setTitle(R.string.create_login_short);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setAppFont(root, getNaturApplication().getMyriadFont());
		registerFinishReceiver();
		
		//IF social auth is used skip avatar image and create login
		if(predefEmail != null || predefPassword != null || predefUsername != null 
				|| predefDisplayname != null){
			isPredef = true;
			root.setVisibility(View.GONE);
			predefProceed();
		}
		
		//set up possible links in the "terms" text view
		String termtext = getString(R.string.accept_terms);
		SpannableStringBuilder ssb = new SpannableStringBuilder(termtext);

		ClickableSpan clickableSpan = new ClickableSpan() {
			
			@Override
			public void onClick(View view) {
				 startActivity(new Intent(RegisterActivity.this , TermsActivity_.class ));			
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(getResources().getColor(R.color.text_color_blue));
				ds.setUnderlineText(false);
			}
		};
		// The span runs from the first "villkoren" to the end of the text, so the accept_terms
		// string must contain that word: indexOf returns -1 otherwise, which is not a valid span
		// start.
		ssb.setSpan(clickableSpan, termtext.indexOf("villkoren"), termtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Log.d("debug", "index: " + termtext.indexOf("villkoren") + " length: " + termtext.length());
		
		// Without LinkMovementMethod, taps on the text would not reach the ClickableSpan.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextView.setText(ssb);
	}
	
	@Click(R.id.register_button)
	protected void proceedClick(){
		// All inputs are trimmed first, so " abc " counts as the three-letter "abc" and fails the
		// length check.
		String usr = etUsername.getText().toString().trim();
		String displayName = etDisplayname.getText().toString().trim();
		String pw = etPassword.getText().toString().trim();
		String pw2 = etPasswordVerification.getText().toString().trim();
		String mail = etEmail.getText().toString().trim();
		String phone = etPhone.getText().toString().trim();
		
		// Checks run in this order and only the first failure shows a toast; email and phone are
		// optional, so an empty value skips their checks.
		if(usr.isEmpty() || pw.isEmpty() || pw2.isEmpty() || displayName.isEmpty()){
			showToast(R.string.fields_not_filled);
		} else if(usr.length() < 4){
			showToast(R.string.short_username);
		} else if(!usr.matches("(?i)[a-z0-9\\-.]*")){
			showToast(R.string.invalid_username);
		} else if(pw.length() < 6){
			showToast(R.string.short_password);
		} else if(!pw.equals(pw2)){
			showToast(R.string.password_mismatch);
		} else if(!mail.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,}$") && !mail.isEmpty()){
			showToast(R.string.invalid_email);
		} else if(!phone.matches("(?i)[+\\- 0-9]*") && !phone.isEmpty()){
			showToast(R.string.invalid_phone);
		} else if(phone.length() < 6 && !phone.isEmpty()){
			showToast(R.string.short_phone);
		} else if(!cbTerms.isChecked()){
			showToast(R.string.must_accept_terms);
		} else {
			// upload is a background method, so this call returns at once and the outcome arrives
			// later as a toast or a new activity.
			upload(usr, displayName, pw, phone, mail);
		}
	}
	
	/**
	 * Handles predefined information and decides what to perform next
	 */
	protected void predefProceed(){
		// Username and password are required and the username must have at least four characters;
		// otherwise social login is impossible and the activity closes before any request is made.
		if(predefUsername == null || predefPassword == null || predefUsername.isEmpty() || 
				predefPassword.isEmpty() || predefUsername.length() < 4){
			showToast(R.string.social_login_impossible);
			Log.d("debug", "Some required fields are missing");
			finish();
			return;
		}
		// An invalid email is not an error here: it becomes empty, and upload then leaves out the
		// email part.
		if(predefEmail == null || predefEmail.isEmpty() || 
				!predefEmail.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,}$")){
			predefEmail = "";
		}
		// With no display name given, the username is used in its place.
		if(predefDisplayname == null || predefDisplayname.isEmpty()){
			predefDisplayname = predefUsername;
		}
		
		// Phone is always empty here, so no phone part is sent.
		upload(predefUsername, predefDisplayname, predefPassword, "", predefEmail);
	}
	
	/**
	 * Contacts the REST interface and attempts to register a user
	 * @param usr
	 * @param displayname
	 * @param pw
	 * @param phone
	 * @param mail
	 */
	@Background
	protected void upload(String usr, String displayname, String pw, String phone, String mail){
		// If an upload is already running, this call returns without any message.
		if(isRunning.compareAndSet(false, true)){
			showProgress(true);
		} else {
			return;
		}
		// The listener ignores progress, so no byte count is shown.
		CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
			
			@Override
			public void transferred(long num) {
				// progress is not shown
			}
		});
		try{
			// username, password and displayname are always sent; email and phone are sent only
			// when they are non-empty.
			entity.addPart("username", new StringBody(usr, Charset.forName("UTF-8")));
			entity.addPart("password", new StringBody(pw, Charset.forName("UTF-8")));
			entity.addPart("displayname", new StringBody(displayname, Charset.forName("UTF-8")));
			if(mail != null && !mail.isEmpty()){
				entity.addPart("email", new StringBody(mail, Charset.forName("UTF-8")));
			}
			if(phone != null && !phone.isEmpty()){
				entity.addPart("phone", new StringBody(phone));
			}
			if(currentFileName != null){
				// currentFileName is only set once pickAvatar has run; the content URI is turned
				// into a file path for FileBody through ImageHelper.
				File f = new File(ImageHelper.getRealPathFromURI(currentFileName, this));
				Log.d("debug", "avatar upload path: " + currentFileName);
				entity.addPart("file", new FileBody(f));
			}
				
			URI uri = URI.create("https://api.nature.example/v2/users.json");
			DigestAuthRestTemplate restTemplate = ((DigestAuthRestTemplate) interfaces.getRestTemplate());
			// The digest header is computed up front for this exact URI and POST, and set on the
			// request below.
			Header digestHeader = restTemplate.createSolution(uri, HttpMethod.POST);
			
			// A separate Apache client sends the request, and its connection manager is shut down
			// in the finally block whatever the outcome.
			HttpClient client = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost request = new HttpPost(uri);
			request.setHeader(digestHeader);
			request.setEntity(entity);
			try{				
				HttpResponse response = client.execute(request, localContext);
				switch(response.getStatusLine().getStatusCode()){
				// 201 means the account was created: the body is parsed as a User only to read the
				// profile value, while the other fields are stored exactly as entered.
				case 201:
					ObjectMapper mapper = new ObjectMapper();
					User user = mapper.readValue(response.getEntity().getContent(), User.class);	

					prefs.edit().username().put(usr).apply();
					prefs.edit().password().put(pw).apply();
					prefs.edit().displayname().put(displayname).apply();
					prefs.edit().email().put(mail).apply();
					prefs.edit().phone().put(phone).apply();
					prefs.edit().avatar().put(user.getProfile()).apply();
					
					if(isPredef){
						getPrefs().edit().isSocialLogin().put(true).apply();
					}
					// Closes the registration screens that came before, opens the main screen and
					// then closes this one.
					killRegisteredActivities();
					startActivity(new Intent(this, MainActivity_.class));
					finish();
					break;
				// 409 means the name is taken; in social mode the user cannot pick another name,
				// so the activity finishes.
				case 409:
					//Username is taken
					if(!isPredef)
						showToast(R.string.username_taken);
					else{
						showToast(R.string.social_login_impossible);
						Log.d("debug", "Failed social login: error code 409");
						finish();
						return;
					}
					break;					
				// Any other status shows its code in a toast and writes the response body to the
				// log line by line.
				default:
					showToast("Statuscode: " + response.getStatusLine().getStatusCode());
					BufferedReader br = new BufferedReader(
							new InputStreamReader((response.getEntity().getContent())));
					String line = br.readLine();
					while(line != null){
						Log.e("debug", line);
						line = br.readLine();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(e.getMessage());
			} finally {
				client.getConnectionManager().shutdown();
			}

		} catch(Exception e){
			e.printStackTrace();
			showToast(R.string.cannot_upload_file);
		}
		// Reset after the request so the register button can start a new upload.
		isRunning.set(false);
		showProgress(false);
	}
	
	@Click(R.id.register_prompt_image)
	protected void pickAvatar(){		
		// Gallery pick of any image type, offered through the chooser below.
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		galleryIntent.setType("image/*");
		galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_photo));
		
		try {
			// The camera output file is created before the chooser opens, so onActivityResult can
			// fall back to it; if creating it fails, the chooser is shown without the camera
			// option.
			currentFileName = createImageFile();
			Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureImage.putExtra(MediaStore.EXTRA_OUTPUT, currentFileName);
			Intent[] intentArray = {captureImage};			
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		startActivityForResult(chooserIntent, TAKE_PICTURE_REQUEST_CODE);
	}
	
	/**
	 * Creates a temporary image file in the external cache directory
	 * @return the file's Uri 
	 * @throws IOException
	 */
	private Uri createImageFile() throws IOException{
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // createTempFile adds random characters between this prefix and the ".jpg" suffix, so two
	    // images taken in the same second still get different names.
	    String imageFileName = timeStamp + "_";
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        getExternalCacheDir()      /* directory */
	    );

	    return Uri.fromFile(image);
	}
	
	/**
	 * Updates the avatar image ImageView with the provided picture
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result is ignored; any other result code updates the avatar.
		if(resultCode != RESULT_CANCELED){
			//update whether camera or photo library was used
			Uri uri = null;
            try{
            	// Looks up the MediaStore DATA column to get a file path for the returned content
            	// URI; when data or the cursor is null, the NullPointerException falls back to the
            	// camera file.
            	String[] proj = { MediaStore.Images.Media.DATA };
            	Cursor cursor = getApplicationContext().getContentResolver().query(data.getData(), 
            			proj, null, null, null);
            	try{
            		// With no row, uri stays null and the camera file below is kept.
            		if(cursor.moveToFirst()){
            			uri = Uri.parse(cursor.getString(0));
            		}
            	} finally {
            		cursor.close();
            	}
            	
            }catch(NullPointerException e){
            	uri = currentFileName;
            }               
            
            //otherwise keep the camera file
            if(uri != null){
            	currentFileName = uri;
            }
			
            //update avatar image
            Log.d("debug", "path: " + currentFileName.toString());
			try {
				// If ImageHelper cannot load the path, the image is taken to be remote and is
				// downloaded instead.
				avatar.setImageBitmap(ImageHelper.rotateFile(this, currentFileName, 200, 200));
			} catch (Exception e) {
				//the image is on the web, not in media storage
				fetchFileFromWeb();
			}
		}
	}
	
	/**
	 * If the selected image is from the web (google images etc), fetch it
	 * and display it.
	 */
	@UiThread
	protected void fetchFileFromWeb(){
		try{
			// Requests the image at most 200 by 200 pixels; because the cache never hits, the
			// immediate callback has no bitmap and only the later, non-immediate response is used.
			mImageLoader.get(currentFileName.toString(), new ImageLoader.ImageListener() {
				
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if(!isImmediate){
						try{
							Bitmap bit = response.getBitmap();
							// The bitmap is written as JPEG at quality 90 into a temp file so
							// upload can send a real file, and currentFileName is moved to point
							// at it.
							tempfile = File.createTempFile("temp", ".jpg");
							FileOutputStream out = new FileOutputStream(tempfile);
							bit.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.close();	
							currentFileName = Uri.fromFile(tempfile);
							updateAvatar();
						} catch(Exception e){
							// A partly written file is removed so it is never uploaded.
							if(tempfile != null)
								tempfile.delete();
							Log.e("debug", "I failed miserably");
							Log.e("debug", "Immediate: " + isImmediate);
							showToast(R.string.cannot_upload_file);
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError error) {
					showToast(R.string.cannot_upload_file);
					error.printStackTrace();
					
				}
			}, 200, 200);
		} catch(Exception e){
			Log.e("debug", "I failed miserably");
			showToast(R.string.cannot_upload_file);
			e.printStackTrace();
		}	
	}
	
	@UiThread
	protected void updateAvatar(){
		avatar.setImageURI(currentFileName);
	}
	
	/**
	 * Performs file system cleanup tasks when done
	 */
	@Override
	protected void onDestroy() {
        // Clears the external cache after the superclass teardown; failures are only logged.
        super.onDestroy();
        try {
            trimCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Deletes the files in the external cache directory
	 */
	public static void trimCache(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, each child after its own contents, and leaves dir itself in place.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File child : children) {
                deleteDir(child);
                child.delete();
            }
        }
    }

}
