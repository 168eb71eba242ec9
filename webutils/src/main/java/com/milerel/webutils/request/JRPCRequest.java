package com.milerel.webutils.request;

import com.milerel.webutils.response.JRPCResponse;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A JSON-RPC 2.0 request. params holds the call's arguments; id is handed back on the response.
 */
@Getter
@Setter
@NoArgsConstructor
public final class JRPCRequest<T> {

    private String jsonrpc = "2.0";
    private Object id;
    private String method;
    private T params;

    /**
     * A builder for a response to this request, with its id already set.
     */
    public <R> JRPCResponse.JRPCResponseBuilder<R> responseBuilder(Class<R> resultType) {
        return new JRPCResponse.JRPCResponseBuilder<R>().id(id);
    }

    /**
     * A response to this request whose result is "OK".
     */
    public JRPCResponse<String> success() {
        return new JRPCResponse<>("OK", id);
    }
}
