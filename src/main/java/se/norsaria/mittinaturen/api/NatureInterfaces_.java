/*
 * Implements NatureInterfaces by making one RestTemplate.exchange call for each endpoint. The
 * constructor builds a RestTemplate, appends the JSON and byte-array converters and installs a
 * HeadersRequestInterceptor, which fills in Content-Type when a request has none. Each method puts
 * the URL placeholders in a map, wraps any request object in an HttpEntity as the body, and asks
 * exchange to convert the response to the declared type. All failures take the same path: a
 * RestClientException is rethrown while restErrorHandler is null, and otherwise it is passed to
 * that handler and the method returns null.
 */
package se.norsaria.mittinaturen.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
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
 * The class is final, so its behaviour is changed through setRestTemplate and the template's own
 * settings rather than by subclassing.
 */
public final class NatureInterfaces_ implements NatureInterfaces {
  /**
   * Every endpoint method shares this template, and replacing it affects only the calls made
   * afterwards.
   */
  private RestTemplate restTemplate;
  
  private String rootUrl;
  /**
   * While this is null, each method rethrows the RestClientException to its caller. When it is
   * set, the handler receives the exception and the method returns null, or in the case of logOut
   * simply returns.
   */
  private RestErrorHandler restErrorHandler;
  
  public NatureInterfaces_() {
    restTemplate = new RestTemplate();
    rootUrl = "";
    // These converters are added after the template's defaults, and the first converter that can
    // handle a type is the one chosen.
    restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
    restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
    // A fresh list is installed before the add, so the template ends up with exactly this one
    // interceptor.
    restTemplate.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
    // The interceptor is built without a Context, so it only sets the default Content-Type and
    // never adds the X-Device-Id header.
    restTemplate.getInterceptors().add(new HeadersRequestInterceptor());
  }
  
  // The form in which the processor's generated screens create it.
  public NatureInterfaces_(Context context) {
    // The context is neither kept nor passed on, so this constructor builds exactly the same
    // client as the no-argument one.
    this();
  }
  
  @Override
  public RestTemplate getRestTemplate() {
    return restTemplate;
  }
  
  @Override
  public void setRestTemplate(RestTemplate restTemplate) {
    // The converters and interceptor added in the constructor stay with the old template, and the
    // new template is used as it is.
    this.restTemplate = restTemplate;
  }
  
  @Override
  public ResponseEntity<SVTObject> getObject(int id) {
    // This stays null unless exchange returns, so after a handled error the caller receives null
    // instead of a response.
    ResponseEntity<SVTObject> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    // The key must match the {id} placeholder, which the template expands; for example, id 42
    // gives .../objects.json/42.
    mapRequestVars.put("id", id);
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/objects.json/{id}", HttpMethod.GET, null, SVTObject.class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Object> getAllPlaces() {
    ResponseEntity<Object> _result = null;
    try {
      // The URL has no placeholders, so no variable map is built and the URL goes to exchange
      // unchanged.
      _result = restTemplate.exchange("http://api.nature.example/v2/metadata/places.json", HttpMethod.GET, null, Object.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<SVTObject[]> getListObjects(String freetext, String center, int distance, int offset, int limit, String username, int sort) {
    ResponseEntity<SVTObject[]> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    // Entries are looked up by name, so their order does not matter; for example, limit 20 and
    // offset 40 expand to offset=40&limit=20 in the query.
    mapRequestVars.put("limit", limit);
    mapRequestVars.put("center", center);
    mapRequestVars.put("username", username);
    mapRequestVars.put("distance", distance);
    mapRequestVars.put("sort", sort);
    mapRequestVars.put("offset", offset);
    mapRequestVars.put("freetext", freetext);
    try {
      // Asking for SVTObject[] lets the JSON converter build an array from a list in the response.
      _result = restTemplate.exchange("http://api.nature.example/v2/objects.json?q={freetext}&center={center}&distance={distance}&offset={offset}&limit={limit}&username={username}&sort={sort}", HttpMethod.GET, null, SVTObject[].class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Tag[]> getAllKeywords() {
    ResponseEntity<Tag[]> _result = null;
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/metadata/keywords.json", HttpMethod.GET, null, Tag[].class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Event[]> getMyEvents(String since, int limit) {
    ResponseEntity<Event[]> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    mapRequestVars.put("limit", limit);
    mapRequestVars.put("since", since);
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/users/me/log.json?since={since}&limit={limit}", HttpMethod.GET, null, Event[].class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<User> getMyProfile() {
    ResponseEntity<User> _result = null;
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/users/me.json", HttpMethod.GET, null, User.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Object> updateObject(ObjectUpdateRequest objUpReq, int id) {
    // Wrapping objUpReq in an HttpEntity without headers makes it the body, which exchange writes
    // with the first converter that can handle its type.
    HttpEntity<ObjectUpdateRequest> httpRequestEntity = new HttpEntity<ObjectUpdateRequest>(objUpReq);
    ResponseEntity<Object> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    mapRequestVars.put("id", id);
    try {
      // With the response type Object, the JSON converter returns whatever structure the server
      // sends, such as a map or a list.
      _result = restTemplate.exchange("http://api.nature.example/v2/objects.json/{id}", HttpMethod.POST, httpRequestEntity, Object.class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Void> sendContact(ContactRequest contactRequest) {
    HttpEntity<ContactRequest> httpRequestEntity = new HttpEntity<ContactRequest>(contactRequest);
    ResponseEntity<Void> _result = null;
    try {
      // With Void.class no response body is converted, so the result carries only the status and
      // headers.
      _result = restTemplate.exchange("http://api.nature.example/v2/app/contact.json", HttpMethod.POST, httpRequestEntity, Void.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Void> createUser(UserRequest userRequest) {
    HttpEntity<UserRequest> httpRequestEntity = new HttpEntity<UserRequest>(userRequest);
    ResponseEntity<Void> _result = null;
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/users.json", HttpMethod.POST, httpRequestEntity, Void.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Comment> commentObject(ObjectCommentRequest objCommentReqObj, int id) {
    HttpEntity<ObjectCommentRequest> httpRequestEntity = new HttpEntity<ObjectCommentRequest>(objCommentReqObj);
    ResponseEntity<Comment> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    mapRequestVars.put("id", id);
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/objects.json/{id}/comment", HttpMethod.POST, httpRequestEntity, Comment.class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Void> likeObject(int id) {
    ResponseEntity<Void> _result = null;
    HashMap<String, Object> mapRequestVars = new HashMap<String, Object>();
    mapRequestVars.put("id", id);
    try {
      // A null entity sends the POST with no body and with no headers beyond those the interceptor
      // adds.
      _result = restTemplate.exchange("http://api.nature.example/v2/objects.json/{id}/like", HttpMethod.POST, null, Void.class, mapRequestVars);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<User> doLogin() {
    ResponseEntity<User> _result = null;
    try {
      // No credentials are passed here, so any authentication comes from the template in use.
      _result = restTemplate.exchange("http://api.nature.example/v2/session.json", HttpMethod.POST, null, User.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<Void> forgotPassword(String userEmail) {
    // userEmail itself is the body, so it is written by whichever converter accepts a String.
    HttpEntity<String> httpRequestEntity = new HttpEntity<String>(userEmail);
    ResponseEntity<Void> _result = null;
    try {
      _result = restTemplate.exchange("http://api.nature.example/v2/users/forgotpassword.json", HttpMethod.POST, httpRequestEntity, Void.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public ResponseEntity<UserUpdateRequest> updateUser(UserUpdateRequest userRequest) {
    HttpEntity<UserUpdateRequest> httpRequestEntity = new HttpEntity<UserUpdateRequest>(userRequest);
    ResponseEntity<UserUpdateRequest> _result = null;
    try {
      // The response is read into the same UserUpdateRequest type that was sent.
      _result = restTemplate.exchange("http://api.nature.example/v2/users/me.json", HttpMethod.POST, httpRequestEntity, UserUpdateRequest.class);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
    return _result;
  }
  
  @Override
  public void logOut() {
    try {
      // A null response type means no response body is converted, and the result of exchange is
      // discarded.
      restTemplate.exchange("http://api.nature.example/v2/session.json", HttpMethod.DELETE, null, null);
    } catch (RestClientException e) {
      if (restErrorHandler == null) {
        throw e;
      }
      restErrorHandler.onRestClientExceptionThrown(e);
    }
  }
  
}
