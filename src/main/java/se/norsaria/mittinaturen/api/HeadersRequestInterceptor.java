package se.norsaria.mittinaturen.api;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * This class will make sure that every request has the right headers added.
 */
public class HeadersRequestInterceptor implements ClientHttpRequestInterceptor {

	private Context context;
	
	/**
	 * Use this empty constructor if you don't have any variables
	 */
	public HeadersRequestInterceptor() {
		
	}
	/**
	 * Acceptes a context, this is needed to set the device id as header
	 * @param c
	 */
	public HeadersRequestInterceptor(Context c) {
		this.context = c;
	}

	/**
	 * Interceptors run after the body has been written, so a Content-Type set by a message
	 * converter is kept. Only requests without one get form-urlencoded.
	 */
	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body,
			ClientHttpRequestExecution execution) throws IOException {

		// If the content type hasen't been set ofr this request, set it to default (urlencoded)
		if (request.getHeaders().getContentType() == null) 
			request.getHeaders().setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		
		// The device id header is sent only when built with a Context. The no-arg form adds no
		// such header.
		if ( context != null) {
			String id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID); 
			request.getHeaders().add("X-Device-Id", id);  
		}
		return execution.execute(request, body);
	}

}
