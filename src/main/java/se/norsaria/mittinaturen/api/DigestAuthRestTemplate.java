package se.norsaria.mittinaturen.api;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.Assert;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Add support for HTTP request Digest auth
 */
public class DigestAuthRestTemplate extends RestTemplate {

    /**
     * Read from 401 responses, then used again as the name of the rebuilt challenge header so that
     * DigestScheme can parse it as a challenge from the server.
     */
    protected static final String WWW_AUTHENTICATE = "WWW-Authenticate";

    /**
     * Received challenges, cached per host so they can be re-used
     * across requests.
     */
    protected static ConcurrentHashMap<String, String> hostChallengeCache = new ConcurrentHashMap<String, String>();

    /**
     * Response error handler that gets the WWW-Authenticate header
     */
    ResponseErrorHandler errorHandler = new DigestErrorHandlerWrapper(new DefaultResponseErrorHandler());

    /**
     * User credentials used to answer the digest challenges.
     */
    protected Credentials credentials;

    /**
     * Only the password in these credentials is used, and only to compute digest responses. It is
     * never sent as-is.
     */
    public DigestAuthRestTemplate(String username, String password) {
        this.credentials = new UsernamePasswordCredentials(username, password);
    }

    public DigestAuthRestTemplate(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public void setErrorHandler(ResponseErrorHandler errorHandler) {
        Assert.notNull(errorHandler, "'errorHandler' must not be null");
        // Every handler set from outside is wrapped. Without the wrapper a 401 would never become
        // DigestUnAuthorizedException, and doExecute would never retry.
        this.errorHandler = new DigestErrorHandlerWrapper(errorHandler);
    }

    @Override
    public ResponseErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    /**
     * Makes at most two round trips. The first uses the challenge cached for this host, if there
     * is one. On a 401 it makes one more with the challenge just received. A second 401 reaches
     * the caller as DigestUnAuthorizedException.
     */
    @Override
    protected <T> T doExecute(URI url, HttpMethod method, RequestCallback requestCallback, ResponseExtractor<T> responseExtractor)
            throws RestClientException {

        Object o;

        try {
            // try with what we have
            Header solution = createSolution(url, method);

            // if we have a solution, wrap the request callback,
            // so that the solution will be added to the request headers
            RequestCallback callback = requestCallback;
            // With no cached challenge the request goes out unchanged, and the server's 401
            // supplies one.
            if (solution != null) {
                callback = new DigestSolutionRequestCallbackWrapper(solution, requestCallback);
            }

            o = super.doExecute(url, method, callback, responseExtractor);

        } catch (DigestUnAuthorizedException digestUnAuthExp) {

            // we have the challenge, attempt next
            Header solution = createSolution(url, method, digestUnAuthExp.getChallenge());

            // if we have solution, do it again.
            if (solution == null) {
                // The challenge could not be turned into a header, for example a non-Digest
                // scheme, so the caller gets the 401.
                throw digestUnAuthExp;
            }

            // This wraps the original callback, not the one used on the first attempt, so the
            // Authorization header is added only once.
            DigestSolutionRequestCallbackWrapper dgRequestCallbackWrapper = new DigestSolutionRequestCallbackWrapper(solution, requestCallback);
            o = super.doExecute(url, method, dgRequestCallbackWrapper, responseExtractor);
        }

        return (T) o;
    }

    /**
     * Create digest solution based on the given url and method, using an
     * already received challenge
     * 
     * @param uri
     * @param method
     * @return null if that not succseed
     */
    public Header createSolution(URI uri, HttpMethod method) {
        // Looks only at the per-host cache. Returns null when no challenge has yet been seen for
        // this host.
        return createSolution(uri, method, null);
    }

    /**
     * This method is home-made cook, not like standard Rest template
     * This will do 2 phases setting digest auth 
     * 
     * @param uri
     * @param method
     * @return null if that not succseed
     */

    public Header createSolutionHomecook(URI uri, HttpMethod method) {
        // With nothing cached, a bare request with no callback and no extractor is sent only so
        // that its 401 stores the challenge for this host. Any non-401 error from that request
        // reaches the caller.
        Header h = createSolution(uri, method, null);
        if (h == null) {
            doExecute(uri, method, null, null);
            h = createSolution(uri, method, null);
        }

        return h;
    }

    /**
     * Create digest solution based on the given url, method and challenge
     * 
     * @param uri
     * @param method
     * @param challenge
     * @return null if that not succseed
     */
    protected Header createSolution(URI uri, HttpMethod method, String challenge) {

        // Null is the result of every failure path.
        Header header = null;

        // check if we have the challenge
        if (challenge == null) {
            // null == attempting only with already receieved challenge
            challenge = hostChallengeCache.get(uri.getHost());
            // A digest response cannot be computed without a challenge, so no header is returned.
            if (challenge == null) {

                // if null immediately return (dont attempt as that will fail
                // without the challenge)
                return header;
            }
        } else {

            // if a challenge is provided, add it (if its new or different)
            hostChallengeCache.put(uri.getHost(), challenge);
        }

        // The cache is keyed by host alone, so different ports and paths on one host share the
        // same challenge.
        Header challengeHeader = new BasicHeader(WWW_AUTHENTICATE, challenge);

        // A new scheme is made for every call, so no scheme state is shared between threads or
        // hosts.
        DigestScheme digestSolutionProvider = new DigestScheme();
        try {
            digestSolutionProvider.processChallenge(challengeHeader);

            // create the authentication solution
            header = digestSolutionProvider.authenticate(credentials, new BasicHttpRequest(method.name(), uri.getRawQuery() == null ? uri.getRawPath() : uri.getRawPath() + "?" + uri.getRawQuery()));
        } catch (Exception dg) {
            // Any parse or authentication failure leaves the header null.
            dg.printStackTrace();
        }

        return header;
    }

    /**
     * Wrap the response error handler to extract the reponse header.
     */
    protected class DigestErrorHandlerWrapper implements ResponseErrorHandler {

        ResponseErrorHandler wrappedResponseErrorHandler;

        public DigestErrorHandlerWrapper(ResponseErrorHandler wrappedResponseErrorHandler) {
            Assert.notNull(wrappedResponseErrorHandler, "'wrappedResponseErrorHandler' must not be null");
            this.wrappedResponseErrorHandler = wrappedResponseErrorHandler;
        }

        public boolean hasError(ClientHttpResponse response) throws IOException {
            // A 401 counts as an error even if the wrapped handler would not count it, so that
            // handleError can pull out the challenge.
            return response.getStatusCode().equals(HttpStatus.UNAUTHORIZED) || wrappedResponseErrorHandler.hasError(response);
        }

        public void handleError(ClientHttpResponse response) throws IOException {

            HttpStatus statusCode = response.getStatusCode();
            if (statusCode.equals(HttpStatus.UNAUTHORIZED)) {

                // if unauth, get the WWW-Authenticate header
                List<String> wwwAuthHeaders = response.getHeaders().get(WWW_AUTHENTICATE);
                if (wwwAuthHeaders != null) {

                    // Of several WWW-Authenticate values, the first one starting with "Digest "
                    // (any case) wins. If none does, the first value is kept. createSolution then
                    // fails on it, and the 401 is rethrown.
                    String challenge = wwwAuthHeaders.get(0);
                    for (String offered : wwwAuthHeaders) {
                        if (offered.regionMatches(true, 0, "Digest ", 0, 7)) {
                            challenge = offered;
                            break;
                        }
                    }
                    if (challenge != null) {

                        // throw the exception for processing and retry
                        throw new DigestUnAuthorizedException(challenge);
                    }
                }
            }

            // no challenge, or not unauth -> handle as normal
            wrappedResponseErrorHandler.handleError(response);
        }

    }

    /**
     * Exception to mark that the challenge was read successfully
     */
    protected class DigestUnAuthorizedException extends HttpClientErrorException {

        private String challenge;

        public DigestUnAuthorizedException(String challenge) {
            // The status is always 401. The raw challenge value travels with the exception.
            super(HttpStatus.UNAUTHORIZED);
            this.challenge = challenge;
        }

        public String getChallenge() {
            return challenge;
        }

    }

    /**
     * Wraps the request callback to add the solution header to the request
     */
    protected class DigestSolutionRequestCallbackWrapper implements RequestCallback {

        private Header solution;
        private RequestCallback wrappedRequestCallback;

        public DigestSolutionRequestCallbackWrapper(Header solution, RequestCallback wrappedRequestCallback) {
            this.solution = solution;
            this.wrappedRequestCallback = wrappedRequestCallback;
        }

        public void doWithRequest(ClientHttpRequest request) throws IOException {
            // The solution header is added before the wrapped callback runs. A null wrapped
            // callback is allowed, as sent by createSolutionHomecook.
            request.getHeaders().add(solution.getName(), solution.getValue());
            if (wrappedRequestCallback != null) {
                wrappedRequestCallback.doWithRequest(request);
            }
        }
    }
}
