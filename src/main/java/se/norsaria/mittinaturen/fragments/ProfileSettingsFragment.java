/*
 * Lets the user edit display name, email, phone, password and avatar, with the fields prefilled
 * from stored preferences. Picking an avatar opens a chooser that offers the gallery or a camera
 * capture into a temp file. The result is resolved to a local path and previewed, or, if it cannot
 * be decoded, downloaded through Volley and rewritten as a temp JPEG. Saving validates the fields
 * and hands them to a background multipart POST with a digest-auth header. On success, preferences
 * and image caches are updated; currentFileName carries the chosen avatar from picking through to
 * upload.
 */
package se.norsaria.mittinaturen.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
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

import se.norsaria.mittinaturen.MainActivity;
import se.norsaria.mittinaturen.NaturApplication;
import se.norsaria.mittinaturen.R;
import se.norsaria.mittinaturen.api.DigestAuthRestTemplate;
import se.norsaria.mittinaturen.api.NatureInterfaces;
import se.norsaria.mittinaturen.helpers.CustomMultipartEntity;
import se.norsaria.mittinaturen.helpers.ImageHelper;
import se.norsaria.mittinaturen.objects.User;

@EFragment(R.layout.layout_profilesettings)
public class ProfileSettingsFragment extends BaseFragment
{
    @ViewById(R.id.profile_settings_rootlinear)
    LinearLayout root;

    @ViewById(R.id.profile_settings_name)
    TextView name;

    @ViewById(R.id.profile_settings_displayname)
    EditText displayName;

    @ViewById(R.id.profile_settings_avatar)
    ImageView avatar;

    @ViewById(R.id.profile_settings_email)
    EditText email;

    @ViewById(R.id.profile_settings_phone)
    EditText phone;

    @ViewById(R.id.profile_settings_currentpw)
    EditText currentPassword;

    @ViewById(R.id.profile_settings_newpw)
    EditText newPassword;

    @ViewById(R.id.profile_settings_newpw2)
    EditText newPasswordVerification;

    @RestService
    NatureInterfaces interfaces;

    /**
     * Created in the default temporary directory rather than the external cache, and deleted if
     * writing the downloaded bitmap fails.
     */
    private File tempfile = null;

    /**
     * Lets only one upload run at a time. A save pressed while one is in flight does nothing.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Passed to startActivityForResult when the avatar chooser is opened.
     */
    public static final Integer TAKE_PICTURE_REQUEST_CODE = 1;

    /**
     * The queue and loader are used only by fetchFileFromWeb.
     */
    private RequestQueue queue;

    private ImageLoader mImageLoader;

    /**
     * The avatar to upload. It is set to the camera target when the chooser opens, then replaced
     * by a picked file's path or a downloaded temp file. It is reset to null after a successful
     * upload, and a null value means no file part is sent.
     */
    private Uri currentFileName;

    public static void trimCache(Context context)
    {
        try
        {
            // Empties the app's external cache, which holds the camera temp files created by
            // createImageFile. Any failure is only logged.
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory())
                deleteDir(dir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            // Deletes the contents depth-first but not dir itself. For cache/a/b.jpg: deleteDir(a)
            // deletes b.jpg, then a is deleted, and cache remains empty.
            for (File f : dir.listFiles())
            {
                deleteDir(f);
                f.delete();
            }
        }
    }

    @AfterViews
    protected void afterViews()
    {
        queue = Volley.newRequestQueue(getBaseFragmentActivity());

        // Volley's ImageLoader requires a cache object. This one never returns or stores a bitmap,
        // so every get goes through the request queue.
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache()
        {

            @Override
            public Bitmap getBitmap(String key)
            {
                return null;
            }

            @Override
            public void putBitmap(String key, Bitmap bitmap)
            {

            }
        });

        // Attaches auth to interfaces, whose REST template later supplies the digest header in
        // upload.
        getBaseFragmentActivity().initAuth(interfaces);

        getBaseFragmentActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getBaseFragmentActivity().setAppFont(root, getBaseFragmentActivity().getNaturApplication().getMyriadFont());
        name.setTypeface(getBaseFragmentActivity().getNaturApplication().getPatuaFont());
        name.setText(getPrefs().username().get());

        email.setText(getPrefs().email().get());
        phone.setText(getPrefs().phone().get());
        displayName.setText(getPrefs().displayname().get());
        // Social-login accounts have the password fields hidden. They stay empty, so saveClick
        // skips the password-change checks and keeps the stored password.
        if (getPrefs().isSocialLogin().get())
        {
            currentPassword.setVisibility(View.GONE);
            newPassword.setVisibility(View.GONE);
            newPasswordVerification.setVisibility(View.GONE);

        }

        // skipMemoryCache makes Picasso bypass its memory cache for this load. An empty path shows
        // the bundled placeholder instead.
        String path = getPrefs().avatar().get();
        if (path != null && !path.isEmpty())
            NaturApplication.picasso.load(getPrefs().avatar().get()).skipMemoryCache().into(avatar);
        else avatar.setImageResource(R.drawable.empty_avatar);

    }

    @Click(R.id.profile_settings_pick)
    protected void avatarPickClick()
    {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_photo));

        try
        {
            // currentFileName is pointed at the camera's output file before the chooser is shown,
            // so a camera result can be found even when no data comes back.
            currentFileName = createImageFile();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentFileName);
            Intent[] intentArray = { cameraIntent };
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        }
        catch (IOException e)
        {
            // If the temp file cannot be created, the chooser offers only the gallery and
            // currentFileName keeps its earlier value.
            e.printStackTrace();
        }

        startActivityForResult(chooserIntent, TAKE_PICTURE_REQUEST_CODE);
    }

    private Uri createImageFile() throws IOException
    {
        // The resulting name is the timestamp, an underscore, createTempFile's random digits and
        // ".jpg", stored in the external cache directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        File image = File.createTempFile(imageFileName, ".jpg", getBaseFragmentActivity().getExternalCacheDir());
        return Uri.fromFile(image);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Uri imagePath = null;

        // Anything but a cancel is handled, including results that are not RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED)
        {
            try
            {
                String[] projection = { MediaStore.MediaColumns.DATA };
                // A gallery pick returns a content URI whose DATA column holds a file path, which
                // Uri.parse turns into a Uri without a scheme. A null intent or data (as from a
                // camera writing to EXTRA_OUTPUT), a null cursor or a null column value throws a
                // NullPointerException, and the catch below falls back to the camera file.
                Cursor metaCursor = getBaseFragmentActivity().getApplicationContext().getContentResolver().query(data.getData(), projection, null, null, null);
                try
                {
                    if (metaCursor.moveToFirst())
                    {
                        imagePath = Uri.parse(metaCursor.getString(0));
                    }
                }
                finally
                {
                    metaCursor.close();
                }
            }
            catch(NullPointerException e)
            {
                imagePath = currentFileName;
            }

            // An empty cursor leaves imagePath null, so currentFileName keeps the camera target
            // set when the chooser opened.
            if(imagePath != null)
                currentFileName = imagePath;

            Log.d("debug", "path: " + currentFileName.toString());

            try
            {       // Rotate the image if necessary
                avatar.setImageBitmap(ImageHelper.rotateFile(getBaseFragmentActivity(), currentFileName, 200, 200));
            }
            catch (Exception e)
            {

                // If the image cannot be decoded locally, the same string is tried as a URL
                // through Volley.
                fetchFileFromWeb();
            }
        }
    }

    /**
     * Volley's ImageLoader.get must be called on the main thread, hence the UI-thread annotation.
     */
    @UiThread
    protected void fetchFileFromWeb()
    {
        try
        {
            mImageLoader.get(currentFileName.toString(), new ImageLoader.ImageListener()
            {

                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean immediate)
                {
                    // ImageLoader first calls back at once with immediate set and, since this
                    // cache holds nothing, no bitmap. Only the later network delivery is handled.
                    if (!immediate)
                    {
                        try
                        {
                            Bitmap bit = imageContainer.getBitmap();
                            tempfile = File.createTempFile("temp", ".jpg");

                            FileOutputStream out = new FileOutputStream(tempfile);
                            // The bitmap was decoded to fit within 200 by 200 and is re-encoded as
                            // JPEG at quality 90, so this smaller image is what upload will send.
                            bit.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();

                            // Points currentFileName at the local copy so upload can read it as a
                            // file.
                            currentFileName = Uri.fromFile(tempfile);

                            updateAvatar();
                        }
                        catch (Exception e)
                        {
                            if (tempfile != null) tempfile.delete();
                            Log.e("debug", "I failed miserably");
                            Log.e("debug", "Immediate: " + immediate);
                            showToast(R.string.cannot_upload_file);
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    showToast(R.string.cannot_upload_file);
                    volleyError.printStackTrace();
                }
            }, 200, 200);
        }
        catch (Exception e)
        {
            Log.e("debug", "I failed miserably");
            showToast(R.string.cannot_upload_file);
            e.printStackTrace();

        }
    }

    @UiThread
    protected void updateAvatar()
    {
        // Runs on the UI thread because it is reached from the Volley callback.
        avatar.setImageURI(currentFileName);
    }

    @Override
    public void onDestroy()
    {
        // Empties the external cache, which holds camera temp files. Exceptions are logged so
        // destruction completes.
        super.onDestroy();
        try
        {
            trimCache(getBaseFragmentActivity());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Click(R.id.profile_settings_save)
    protected void saveClick()
    {
        String oldPass = currentPassword.getText().toString().trim();
        String newPass = newPassword.getText().toString().trim();
        String newPassVer = newPasswordVerification.getText().toString().trim();
        String newEmail = email.getText().toString().trim();
        String newPhone = phone.getText().toString().trim().replace(" ", "").replace("-", "");
        String newName = displayName.getText().toString().trim();

        // Starts from the stored password, so the upload always sends a password even when it is
        // not being changed.
        String finalPassword = getPrefs().password().get();
        // The checks run only if either new-password field is filled, in this order. With a
        // correct current password and "abc" typed twice, the mismatch and current-password checks
        // pass and the short_password message is shown.
        if(!newPass.isEmpty() || !newPassVer.isEmpty())
        {
            if(!newPass.equals(newPassVer))
            {
                showToast(R.string.new_password_mismatch);
                return;
            }
            if(!oldPass.equals(getPrefs().password().get()))
            {
                showToast(R.string.current_password_wrong);
                return;
            }
            if(newPass.length() < 6)
            {
                showToast(R.string.short_password);
                return;
            }
            finalPassword = newPass;
        }
        String finalEmail = "";
        if(newEmail.matches("(?i)^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,}$"))
            finalEmail = newEmail;
        else if(!newEmail.isEmpty())
        {
            showToast(R.string.invalid_email);
            return;
        }

        // Spaces and dashes were already stripped, so "+46 70-12" arrives as "+467012" (7
        // characters) and passes. "12-34" becomes "1234" and is too short. Letters fail the
        // pattern, and an empty value is allowed.
        String finalPhone = newPhone;
        if(newPhone.matches("(?i)[+\\- 0-9]*") || newPhone.isEmpty())
        {
            if(newPhone.length() < 6 && !newPhone.isEmpty())
            {
                showToast(R.string.short_phone);
                return;
            }
        }
        else
        {
            showToast(R.string.invalid_phone);
            return;
        }

        // An empty name becomes null, so it is neither sent nor written to preferences.
        String finalName = null;
        if(!newName.isEmpty())
            finalName = newName;

        upload(finalPassword, finalPhone, finalEmail, finalName);
    }

    @Background
    protected void upload(String pw, String phone, String mail, String name)
    {
        // The flag is claimed atomically, so a second background call while one is running skips
        // the whole body.
        if (isRunning.compareAndSet(false, true))
        {
            showProgress(true);
            CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener()
            {
                public void transferred(long num)
                {
                }
            });

            try
            {
                if (pw != null)
                    multipartContent.addPart("password", new StringBody(pw, Charset.forName("UTF-8")));

                if(mail != null && !mail.isEmpty())
                    multipartContent.addPart("email", new StringBody(mail, Charset.forName("UTF-8")));

                // Sent without an explicit charset. After saveClick's checks it holds only digits
                // and plus signs.
                if(phone != null && !phone.isEmpty())
                    multipartContent.addPart("phone", new StringBody(phone));

                if(name != null && !name.isEmpty())
                    multipartContent.addPart("displayname", new StringBody(name, Charset.forName("UTF-8")));

                if(currentFileName != null)
                {
                    // If ImageHelper cannot resolve a file path, the exception lands in the outer
                    // catch and shows cannot_upload_file.
                    File file = new File(ImageHelper.getRealPathFromURI(currentFileName, getBaseFragmentActivity()));
                    Log.d("debug", "avatar upload path: " + currentFileName);
                    multipartContent.addPart("file", new FileBody(file));
                }

                URI uri = URI.create("https://api.nature.example/v2/users/me.json");
                DigestAuthRestTemplate template = (DigestAuthRestTemplate) interfaces.getRestTemplate();
                // The multipart body is sent through HttpClient rather than the REST template, so
                // the template is used only to compute a digest header for this URI and POST.
                Header authHeader = template.createSolution(uri, HttpMethod.POST);

                HttpClient httpClient = new DefaultHttpClient();
                HttpContext localContext = new BasicHttpContext();

                HttpPost httpPost = new HttpPost(uri);
                httpPost.setHeader(authHeader);
                httpPost.setEntity(multipartContent);

                try
                {
                    HttpResponse response = httpClient.execute(httpPost, localContext);

                    // 200 applies the changes, 401 reports access denied, and any other status is
                    // shown as its number.
                    switch (response.getStatusLine().getStatusCode())
                    {
                        case 200:

                            ObjectMapper mapper = new ObjectMapper();
                            User user = mapper.readValue(response.getEntity().getContent(), User.class);

                            // Preferences are updated only for the values that were sent. The
                            // avatar preference is always replaced with the profile URL from the
                            // returned user.
                            if(pw != null)
                                getPrefs().edit().password().put(pw).apply();
                            if(mail != null && !mail.isEmpty())
                                getPrefs().edit().email().put(mail).apply();
                            if(phone != null && !phone.isEmpty())
                                getPrefs().edit().phone().put(phone).apply();
                            if(name != null)
                                getPrefs().edit().displayname().put(name).apply();
                            getPrefs().edit().avatar().put(user.getProfile()).apply();
                            // Re-run after the password is written to preferences.
                            getBaseFragmentActivity().initAuth(interfaces);

                            Log.d("debug", "Clearing cache");
                            // Clears Picasso's memory cache so later loads fetch the avatar again.
                            NaturApplication.picassoCache.evictAll();

                            // Only after a new avatar was sent: the flag is set for MainActivity,
                            // currentFileName is cleared so a later save does not upload the file
                            // again, and Picasso's disk cache directory is emptied.
                            if (currentFileName != null)
                            {
                                MainActivity.avatarUpdated = true;
                                currentFileName = null;
                                File cache = new File(getBaseFragmentActivity().getApplicationContext().getCacheDir(), "picasso-cache");
                                if (cache.exists())
                                {
                                    deleteDir(cache);
                                }
                            }

                            showToast(R.string.profile_updated);
                            break;

                        case 401:
                            showToast(R.string.access_denied);
                            break;

                        default:
                            showToast("Statuscode: " + response.getStatusLine().getStatusCode());
                            break;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showToast(e.getMessage());
                }
                finally
                {
                    // The connection manager is shut down whatever the response or error.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            catch (Exception e)
            {
                // Covers failures while building the request, such as creating the parts or the
                // auth header.
                e.printStackTrace();
                showToast(R.string.cannot_upload_file);
            }

            // Reached after success and after both catches, so a later save can start an upload
            // again.
            isRunning.set(false);
            showProgress(false);
        }
    }

}
