package se.norsaria.mittinaturen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;

/**
 * Aborts the upload request whose id is given in the received intent
 *
 */
public class StopUploadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("debug", "Received intent");
		// A missing id gives -1. Ids with no request in UploadActivity.requests are ignored.
		int id = intent.getIntExtra("id", -1);
		if(id != -1){
			HttpPost request = UploadActivity.requests.get(id);
			if(request != null){
				request.abort();
			}
		}
	}

}
