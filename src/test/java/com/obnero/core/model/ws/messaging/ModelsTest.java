/*
 * Tests the WebSocket messaging models: a header combines a connection id, an access token and a
 * fixed part holding message type, connection path and base URL, and from these it derives
 * resource paths and a connect query string that parses back into an equal header. Further tests
 * check that error messages survive JSON, that adding an error flags a body, that chunk types
 * travel as numbers, and what the base type registry holds.
 */
package com.obnero.core.model.ws.messaging;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnero.core.model.SerDeHelper;
import com.obnero.core.model.ws.messaging.Models.BaseWebSocketMessageTypeRegistry;
import com.obnero.core.model.ws.messaging.Models.ChunkType;
import com.obnero.core.model.ws.messaging.Models.ChunkedWebSocketMessageBody;
import com.obnero.core.model.ws.messaging.Models.PingMessageBody;
import com.obnero.core.model.ws.messaging.Models.WebSocketErrorMessage;
import com.obnero.core.model.ws.messaging.Models.WebSocketErrorMessageBody;
import com.obnero.core.model.ws.messaging.Models.WebSocketMessageHeader;
import com.obnero.core.model.ws.messaging.Models.WebSocketMessageHeader.WebSocketMessageHeaderFixed;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ModelsTest {

    /**
     * The fixed part's arguments are message type, connection path and base URL, as the derived
     * paths below show.
     */
    private static WebSocketMessageHeader header() {
        return new WebSocketMessageHeader("c1", "t", new WebSocketMessageHeaderFixed("/m", "/p", "/b"));
    }

    @Test
    public void headerGivesPathsAndQueryStringAndParsesItBack() {
        WebSocketMessageHeader header = header();
        // Paths are built as base, then action, then connection path, and the message path adds
        // the message type last: /b + /message + /p + /m.
        assertEquals("/b/message/p/m", header.getAppMessageResourcePath());
        assertEquals("/b/connect/p", header.getAppConnectResourcePath());
        assertEquals("/b/disconnect/p", header.getAppDisconnectResourcePath());
        assertEquals("wsBaseUrl=/b&accessToken=t&connectionPath=/p&messageType=/m", header.getConnectQueryString());

        // Build the parameter map the way a query string parser would, mapping each name to a
        // one-element list; this plain split works only because no value holds & or =.
        Map<String, List<String>> parameters = new HashMap<>();
        for (String parameter : header.getConnectQueryString().split("&")) {
            String[] keyValue = parameter.split("=");
            parameters.put(keyValue[0], Collections.singletonList(keyValue[1]));
        }
        // The connection id is not part of the query string, so it is passed in separately.
        WebSocketMessageHeader parsed = WebSocketMessageHeader.fromConnectParameterMap("c2", parameters);
        assertEquals("c2", parsed.getConnectionId());
        assertEquals(header.getConnectQueryString(), parsed.getConnectQueryString());
    }

    @Test
    public void errorMessageIsTypedErrorAndGoesThroughJson() throws Exception {
        // The resulting header carries the message type /error rather than the /m it was given, as
        // the checks below show.
        WebSocketErrorMessage message = WebSocketErrorMessage.getInstance(header(), 1022, "closed");
        ObjectMapper mapper = SerDeHelper.createObjectMapper();
        WebSocketErrorMessage back = mapper.readValue(mapper.writeValueAsString(message), WebSocketErrorMessage.class);
        assertEquals("/error", back.getWebSocketMessageHeader().getMessageType());
        assertEquals("/b/message/p/error", back.getWebSocketMessageHeader().getAppMessageResourcePath());
        assertEquals(1022, back.getWebSocketMessageBody().getValidationError().getErrorCode());
        assertEquals("closed", back.getWebSocketMessageBody().getValidationError().getMessage());
    }

    @Test
    public void addErrorMarksBodyErrored() {
        PingMessageBody body = new PingMessageBody();
        assertFalse(body.isErrored());
        body.addError(5, "failed");
        assertTrue(body.isErrored());
        assertEquals("failed", body.getErrors().getError(5).get().getMessage());
    }

    @Test
    public void chunkTypeTravelsAsItsWireValue() throws Exception {
        ChunkedWebSocketMessageBody body = new ChunkedWebSocketMessageBody();
        // Setting the number alone decides the enum: 3 maps to BODY, and the JSON carries only the
        // number.
        body.setChunkTypeValue(3);
        assertEquals(ChunkType.BODY, body.getChunkType());
        ObjectMapper mapper = SerDeHelper.createObjectMapper();
        String json = mapper.writeValueAsString(body);
        assertTrue(json.contains("\"chunkTypeValue\":3"));
        assertEquals(ChunkType.BODY, mapper.readValue(json, ChunkedWebSocketMessageBody.class).getChunkType());
    }

    @Test
    public void registryHoldsErrorAndPingTypes() {
        Map<Class<? extends Models.WebSocketMessageBody>, WebSocketMessageHeaderFixed> types = new BaseWebSocketMessageTypeRegistry().getMessageTypes();
        // The base registry maps exactly two body classes to their fixed headers, and the ping
        // entry is the shared constant itself.
        assertEquals(2, types.size());
        assertEquals("/error", types.get(WebSocketErrorMessageBody.class).getMessageType());
        assertSame(BaseWebSocketMessageTypeRegistry.PING_MESSAGE_FIXED_HEADER, types.get(PingMessageBody.class));
    }
}
