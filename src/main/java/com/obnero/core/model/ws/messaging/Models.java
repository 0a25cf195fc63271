/*
 * Defines the message model for a WebSocket layer: a generic envelope pairs a header with a body,
 * bodies carry query parameters and validation errors, and chunked bodies add a
 * start/body/end/abort marker. The header keeps the connection id and access token itself but
 * passes message type, connection path and base URL through to a nested fixed-header object, and
 * builds resource paths and a connect query string from those three values.
 * fromConnectParameterMap reads such a query string's parameters back into a header. The registry
 * maps body classes to fixed headers and is seeded statically with error and ping entries.
 */
package com.obnero.core.model.ws.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obnero.core.model.BaseCoreEntity;
import com.obnero.core.model.ValidationError;
import com.obnero.core.model.ValidationErrorCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Models {
    /**
     * Jackson ignores the enum getter and setter, so JSON carries the chunk type only as its
     * integer through chunkTypeValue.
     */
    public static class ChunkedWebSocketMessageBody extends WebSocketMessageBody {
        private ChunkType chunkType;


        @JsonIgnore
        public ChunkType getChunkType() {
            return chunkType;
        }

        @JsonIgnore
        public void setChunkType(ChunkType chunkType) {
            this.chunkType = chunkType;
        }

        /**
         * Throws NullPointerException if chunkType was never set, so a chunked body must have its
         * type before it is serialized.
         */
        public int getChunkTypeValue() {
            return getChunkType().getValue();
        }

        /**
         * Resolves through ChunkType.valueOf(int): 3 gives BODY, while an unknown value such as 7
         * gives null and leaves chunkType null.
         */
        public void setChunkTypeValue(int chunkType) {
            setChunkType(ChunkType.valueOf(chunkType));
        }
    }

    /**
     * Null-object connection: the id is always NULL_CONNECTION_ID ("-1") and any attempt to change
     * it throws IllegalStateException.
     */
    public static class NullWSConnectionPersisted implements BaseWebSocketConnectionPersisted {

        @Override
        public String getConnectionId() {
            return NULL_CONNECTION_ID;
        }

        @Override
        public void setConnectionId(String connectionId) {
            throw new IllegalStateException("");
        }
    }

    public enum ChunkType {
        START(1),
        EOF(2),
        BODY(3),
        ABORT(4);
        /**
         * Raw map keyed by boxed Integer values; it is filled by the static block, which runs
         * after all four constants are constructed.
         */
        private static Map map = new HashMap();

        /**
         * Overload of the built-in valueOf(String); it looks up by numeric value and returns null
         * for any value outside 1 to 4.
         */
        public static ChunkType valueOf(int chunkTypeValue) {
            return (ChunkType) map.get(chunkTypeValue);
        }

        int value;

        public int getValue() {
            return value;
        }

        ChunkType(int value) {
            this.value = value;
        }

        static {
            // Indexes each constant by its value so valueOf(int) is a single map lookup.
            for (ChunkType chunkType : ChunkType.values()) {
                map.put(chunkType.value, chunkType);
            }
        }
    }

    /**
     * Every instance returns the same static map, so the registry is effectively global.
     */
    public static class BaseWebSocketMessageTypeRegistry implements WebSocketMessageTypeRegistry {
        /**
         * ConcurrentHashMap allows entries to be read and added from several threads without
         * external locking.
         */
        private static ConcurrentMap<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> messageTypes = new ConcurrentHashMap<>();

        /**
         * Constructor order is (messageType, connectionPath, wsBaseUrl), so the ping type is
         * "/ws-alive", its path "/any" and its base URL "/isalive".
         */
        public static final WebSocketMessageHeader.WebSocketMessageHeaderFixed PING_MESSAGE_FIXED_HEADER = new WebSocketMessageHeader.WebSocketMessageHeaderFixed("/ws-alive", "/any", "/isalive");

        static {
            messageTypes.put(WebSocketErrorMessageBody.class, new WebSocketMessageHeader.WebSocketMessageHeaderFixed("/error", "/*", "/*"));
            messageTypes.put(PingMessageBody.class, PING_MESSAGE_FIXED_HEADER);
        }

        @Override
        public Map<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> getMessageTypes() {
            // Returns the live shared map, not a copy; a caller that puts into it changes the
            // registry for every user.
            return messageTypes;
        }
    }

    public interface BaseWebSocketConnectionPersisted extends BaseCoreEntity {
        /**
         * Connection id reported by NullWSConnectionPersisted.
         */
        String NULL_CONNECTION_ID = "-1";

        String getConnectionId();

        void setConnectionId(String connectionId);
    }

    public interface WebSocketMessageTypeRegistry {
        Map<Class<? extends WebSocketMessageBody>, WebSocketMessageHeader.WebSocketMessageHeaderFixed> getMessageTypes();
    }

    public static class WebSocketErrorMessage extends Models.WebSocketMessage<WebSocketErrorMessageBody> {
        public WebSocketErrorMessage() {
        }

        public WebSocketErrorMessage(WebSocketMessageHeader webSocketMessageHeader, WebSocketErrorMessageBody webSocketMessageBody) {
            super(webSocketMessageHeader, webSocketMessageBody);
        }

        /**
         * Convenience overload that wraps code and text in a ValidationError before delegating.
         */
        public static WebSocketErrorMessage getInstance(WebSocketMessageHeader webSocketMessageHeader, long errorCode, String errorMessage) {
            ValidationError validationError = new ValidationError(errorCode, errorMessage);
            return getInstance(webSocketMessageHeader, validationError);
        }

        public static WebSocketErrorMessage getInstance(WebSocketMessageHeader webSocketMessageHeader, ValidationError validationError) {
            WebSocketErrorMessageBody webSocketMessageBody = new WebSocketErrorMessageBody(validationError);
            // Changes the caller's header in place; the fixed part is held by reference, so any
            // other header sharing that same fixed object also sees "/error".
            webSocketMessageHeader.setMessageType("/error");
            Models.WebSocketErrorMessage webSocketErrorMessage = new Models.WebSocketErrorMessage(webSocketMessageHeader, webSocketMessageBody);
            return webSocketErrorMessage;
        }
    }

    public static class WebSocketErrorMessageBody extends WebSocketMessageBody {
        private ValidationError validationError;

        public WebSocketErrorMessageBody() {
        }

        public WebSocketErrorMessageBody(ValidationError validationError) {
            this.validationError = validationError;
        }

        public ValidationError getValidationError() {
            return validationError;
        }

        public void setValidationError(ValidationError validationError) {
            this.validationError = validationError;
        }
    }

    /**
     * Envelope of one header and one typed body; the no-argument constructor and setters let
     * Jackson build it.
     */
    public static class WebSocketMessage<T extends WebSocketMessageBody> {
        private WebSocketMessageHeader webSocketMessageHeader;
        private T webSocketMessageBody;

        public WebSocketMessage() {
        }

        public WebSocketMessage(WebSocketMessageHeader webSocketMessageHeader, T webSocketMessageBody) {
            this.webSocketMessageHeader = webSocketMessageHeader;
            this.webSocketMessageBody = webSocketMessageBody;
        }

        public WebSocketMessageHeader getWebSocketMessageHeader() {
            return webSocketMessageHeader;
        }

        public void setWebSocketMessageHeader(WebSocketMessageHeader webSocketMessageHeader) {
            this.webSocketMessageHeader = webSocketMessageHeader;
        }

        public T getWebSocketMessageBody() {
            return webSocketMessageBody;
        }

        public void setWebSocketMessageBody(T webSocketMessageBody) {
            this.webSocketMessageBody = webSocketMessageBody;
        }
    }

    public static class WebSocketMessageBody {
        /**
         * Starts as an empty map, but the setter can replace it with null.
         */
        private Map<String, String> queryParams = new HashMap<>();
        /**
         * Excluded from JSON by the getter's JsonIgnore and set only through setErrors, so a
         * deserialized body recomputes it when errors are set.
         */
        private boolean isErrored = false;
        private ValidationErrorCollection errors;

        public void setQueryParams(Map<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        public Map<String, String> getQueryParams() {
            return queryParams;
        }

        @JsonIgnore
        public boolean isErrored() {
            return isErrored;
        }

        private void setErrored(boolean errored) {
            isErrored = errored;
        }

        public ValidationErrorCollection getErrors() {
            return errors;
        }

        public void setErrors(ValidationErrorCollection errors) {
            // The flag only ever turns on: setting one error makes it true, and a later null or
            // empty collection leaves it true while errors becomes empty or null.
            if (errors != null && errors.getErrors().size() > 0) {
                setErrored(true);
            }
            this.errors = errors;
        }

        @JsonIgnore
        public void addError(ValidationError error) {
            // Replaces the whole collection with a one-element list rather than appending, so
            // after two addError calls only the second error remains.
            List<ValidationError> validationErrors = new ArrayList<>();
            validationErrors.add(error);
            setErrors(new ValidationErrorCollection(validationErrors));
        }

        @JsonIgnore
        public void addError(long errorCode, String message) {
            ValidationError validationError = new ValidationError(errorCode, message);
            addError(validationError);
        }
    }

    public static class WebSocketMessageHeader {
        private String connectionId;
        private String accessToken;

        /**
         * Default instance so the delegating setters work on a header built by the no-argument
         * constructor, for example during deserialization.
         */
        private WebSocketMessageHeaderFixed webSocketMessageHeaderFixed = new WebSocketMessageHeaderFixed();

        public WebSocketMessageHeader() {
        }

        public WebSocketMessageHeader(String connectionId, String accessToken, WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
            // Stored by reference; a null here makes every message-type, path and base-URL
            // accessor throw NullPointerException.
            this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
            this.connectionId = connectionId;
            this.accessToken = accessToken;
        }

        @JsonIgnore
        public WebSocketMessageHeaderFixed getWebSocketMessageHeaderFixed() {
            return webSocketMessageHeaderFixed;
        }
        @JsonIgnore
        public void setWebSocketMessageHeaderFixed(WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
            this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
        }

        public String getConnectionId() {
            return connectionId;
        }

        public void setConnectionId(String connectionId) {
            this.connectionId = connectionId;
        }

        /**
         * Because the fixed-object getter is ignored by Jackson, these three delegating properties
         * appear flat at header level in JSON.
         */
        public String getMessageType() {
            return webSocketMessageHeaderFixed.getMessageType();
        }

        public void setMessageType(String messageType) {
            webSocketMessageHeaderFixed.setMessageType(messageType);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getConnectionPath() {
            return webSocketMessageHeaderFixed.getConnectionPath();
        }

        public void setConnectionPath(String connectionPath) {
            webSocketMessageHeaderFixed.setConnectionPath(connectionPath);
        }

        public String getWsBaseUrl() {
            return webSocketMessageHeaderFixed.getWsBaseUrl();
        }

        public void setWsBaseUrl(String wsBaseUrl) {
            webSocketMessageHeaderFixed.setWsBaseUrl(wsBaseUrl);
        }

        @JsonIgnore
        public String getAppMessageResourcePath() {
            String connectionPath = getConnectionPath();
            String messageType = getMessageType();
            String wsBaseUrl = getWsBaseUrl();
            // Segments are joined with no separator added: base "/ws", path "/chat" and type
            // "/send" give "/ws/message/chat/send"; a null part appears as "null".
            return wsBaseUrl + "/message" + connectionPath + messageType;
        }

        @JsonIgnore
        public String getAppConnectResourcePath() {
            // With base "/ws" and path "/chat" this yields "/ws/connect/chat".
            return getWsBaseUrl() + "/connect" + getConnectionPath();
        }

        @JsonIgnore
        public String getAppDisconnectResourcePath() {
            return getWsBaseUrl() + "/disconnect" + getConnectionPath();
        }

        @JsonIgnore
        public String getConnectQueryString() {
            String connectQueryStringTemplate = "wsBaseUrl=%s&accessToken=%s&connectionPath=%s&messageType=%s";
            // Values are not URL-encoded and String.format renders null as "null", so a missing
            // token gives "accessToken=null".
            String connectQueryString = String.format(connectQueryStringTemplate, getWsBaseUrl(), getAccessToken(), getConnectionPath(), getMessageType());
            return connectQueryString;
        }

        @JsonIgnore
        public static WebSocketMessageHeader fromConnectParameterMap(String connectionId, Map<String, List<String>> connectParameterMap) {
            final String WS_BASE_URL_KEY = "wsBaseUrl";
            String wsBaseUrl = getValueFromMapIfExists(connectParameterMap, WS_BASE_URL_KEY);
            final String ACCESS_TOKEN_KEY = "accessToken";
            String accessToken = getValueFromMapIfExists(connectParameterMap, ACCESS_TOKEN_KEY);
            final String CONNECTION_PATH_KEY = "connectionPath";
            String connectionPath = getValueFromMapIfExists(connectParameterMap, CONNECTION_PATH_KEY);
            final String MESSAGE_TYPE_KEY = "messageType";
            String messageType = getValueFromMapIfExists(connectParameterMap, MESSAGE_TYPE_KEY);
            // Arguments to the fixed header go in its constructor order (messageType,
            // connectionPath, wsBaseUrl), not the order they were read.
            WebSocketMessageHeader webSocketMessageHeader = new WebSocketMessageHeader(connectionId, accessToken,
                    new WebSocketMessageHeaderFixed(messageType, connectionPath, wsBaseUrl));
            return webSocketMessageHeader;
        }

        private static String getValueFromMapIfExists(Map<String, List<String>> connectParameterMap, String key) {
            if(!connectParameterMap.containsKey(key)) {
                return null;
            }
            // Expects exactly one value per key, but asserts run only when enabled; otherwise
            // extra values are ignored and an empty list throws IndexOutOfBoundsException.
            assert connectParameterMap.get(key).size() == 1;
            return connectParameterMap.get(key).get(0);
        }

        /**
         * Groups the three routing values; the registry stores instances of it as per-body-class
         * templates.
         */
        public static class WebSocketMessageHeaderFixed {
            private String messageType;
            private String connectionPath;

            private String wsBaseUrl;

            public WebSocketMessageHeaderFixed() {

            }

            public WebSocketMessageHeaderFixed(String messageType, String connectionPath, String wsBaseUrl) {
                this.messageType = messageType;
                this.connectionPath = connectionPath;
                this.wsBaseUrl = wsBaseUrl;
            }

            public String getMessageType() {
                return messageType;
            }

            public void setMessageType(String messageType) {
                this.messageType = messageType;
            }

            public String getConnectionPath() {
                return connectionPath;
            }

            public void setConnectionPath(String connectionPath) {
                this.connectionPath = connectionPath;
            }

            public String getWsBaseUrl() {
                return wsBaseUrl;
            }

            public void setWsBaseUrl(String wsBaseUrl) {
                this.wsBaseUrl = wsBaseUrl;
            }
        }
    }

    /**
     * Typed envelope for ping bodies, whose registry header is PING_MESSAGE_FIXED_HEADER.
     */
    public static class PingWSMessage extends WebSocketMessage<PingMessageBody> {
        public PingWSMessage() {
        }

        public PingWSMessage(WebSocketMessageHeader webSocketMessageHeader, PingMessageBody webSocketMessageBody) {
            super(webSocketMessageHeader, webSocketMessageBody);
        }
    }

    /**
     * Carries no fields of its own; its class serves as the registry key for the ping header.
     */
    public static class PingMessageBody extends WebSocketMessageBody {

    }

}
