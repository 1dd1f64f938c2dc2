/*
 * Declares the client for version 2 of the nature service's REST API as an annotated interface.
 * Each method is bound to one absolute URL and one HTTP verb. A {name} placeholder in the URL is
 * filled from the parameter of the same name, and on a POST a parameter that is not named in the
 * URL becomes the request body. The @Rest annotation attaches HeadersRequestInterceptor and lists
 * the JSON and byte-array converters, which NatureInterfaces_ installs on its RestTemplate.
 */
package se.norsaria.mittinaturen.api;

import org.androidannotations.annotations.rest.Delete;
import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import se.norsaria.mittinaturen.objects.Comment;
import se.norsaria.mittinaturen.objects.Event;
import se.norsaria.mittinaturen.objects.SVTObject;
import se.norsaria.mittinaturen.objects.Tag;
import se.norsaria.mittinaturen.objects.User;
import se.norsaria.mittinaturen.objects.requestobjects.ContactRequest;
import se.norsaria.mittinaturen.objects.requestobjects.ObjectCommentRequest;
import se.norsaria.mittinaturen.objects.requestobjects.ObjectUpdateRequest;
import se.norsaria.mittinaturen.objects.requestobjects.UserRequest;
import se.norsaria.mittinaturen.objects.requestobjects.UserUpdateRequest;

/**
 * Mittinatuen Rest API connection
 */
@Rest(interceptors = { HeadersRequestInterceptor.class }, converters = {MappingJackson2HttpMessageConverter.class, ByteArrayHttpMessageConverter.class})
public interface NatureInterfaces {

	// Gives access to the template that every call goes through, so a caller can change settings
	// such as its error handler.
	public RestTemplate getRestTemplate();

	// Replaces the template for all later calls, for example with a DigestAuthRestTemplate so that
	// the calls can answer digest challenges.
	public void setRestTemplate(RestTemplate restTemplate);

	@Get("http://api.nature.example/v2/objects.json/{id}")
	public ResponseEntity<SVTObject> getObject(int id);

	@Get("http://api.nature.example/v2/metadata/places.json")
	public ResponseEntity<Object> getAllPlaces();

	// All seven query parameters appear in every request, and distance, offset, limit and sort are
	// ints, so they are always sent as numbers.
	@Get("http://api.nature.example/v2/objects.json?q={freetext}&center={center}&distance={distance}&offset={offset}&limit={limit}&username={username}&sort={sort}")
	public ResponseEntity<SVTObject[]> getListObjects(String freetext,
			String center, int distance, int offset, int limit,
			String username, int sort);

	@Get("http://api.nature.example/v2/metadata/keywords.json")
	public ResponseEntity<Tag[]> getAllKeywords();

	@Get("http://api.nature.example/v2/users/me/log.json?since={since}&limit={limit}")
	public ResponseEntity<Event[]> getMyEvents(String since, int limit);

	@Get("http://api.nature.example/v2/users/me.json")
	public ResponseEntity<User> getMyProfile();

	@Post("http://api.nature.example/v2/objects.json/{id}")
	public ResponseEntity<Object> updateObject(ObjectUpdateRequest objUpReq,
			int id);

	@Post("http://api.nature.example/v2/app/contact.json")
	public ResponseEntity<Void> sendContact(ContactRequest contactRequest);

	@Post("http://api.nature.example/v2/users.json")
	public ResponseEntity<Void> createUser(UserRequest userRequest);

	@Post("http://api.nature.example/v2/objects.json/{id}/comment")
	public ResponseEntity<Comment> commentObject(
			ObjectCommentRequest objCommentReqObj, int id);

	@Post("http://api.nature.example/v2/objects.json/{id}/like")
	public ResponseEntity<Void> likeObject(int id);

	// No body or parameter is sent, so the session is opened only with what the template itself
	// adds to the request.
	@Post("http://api.nature.example/v2/session.json")
	public ResponseEntity<User> doLogin();

	// userEmail itself is the request body, not a field of a request object.
	@Post("http://api.nature.example/v2/users/forgotpassword.json")
	public ResponseEntity<Void> forgotPassword(String userEmail);

	@Post("http://api.nature.example/v2/users/me.json")
	public ResponseEntity<UserUpdateRequest> updateUser(UserUpdateRequest userRequest);

	// Returns nothing, so a caller learns of a failure only through the exception or the error
	// handler.
	@Delete("http://api.nature.example/v2/session.json")
	public void logOut();
}
