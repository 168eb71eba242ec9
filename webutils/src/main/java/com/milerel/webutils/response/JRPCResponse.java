/*
 * Models a JSON-RPC 2.0 reply that carries a result or an error together with the request id. It
 * can be built through the two constructors or step by step through the nested builder, which
 * writes straight into one response object. Ids passed as Object are converted with
 * String.valueOf, so 42 becomes "42" and null becomes "null".
 */
package com.milerel.webutils.response;

import javax.ws.rs.WebApplicationException;

public final class JRPCResponse<T>
{
    /**
     * Set to "2.0" on every construction path; only setJsonrpc changes it.
     */
    private String jsonrpc = "2.0";
    private T result;
    private JRPCError error;
    private String id;

    /**
     * Leaves error null.
     */
    public JRPCResponse(T result, Object id)
    {
        this.result = result;
        this.id = String.valueOf(id);
    }

    /**
     * Leaves result null.
     */
    public JRPCResponse(JRPCError error, Object id)
    {
        this.error = error;
        this.id = String.valueOf(id);
    }

    public static JRPCResponseBuilder builder()
    {
        return new JRPCResponseBuilder<>();
    }

    public String getJsonrpc()
    {
        return jsonrpc;
    }

    public T getResult()
    {
        return result;
    }

    public JRPCError getError()
    {
        return error;
    }

    public String getId()
    {
        return id;
    }

    public void setJsonrpc(String jsonrpc)
    {
        this.jsonrpc = jsonrpc;
    }

    public void setResult(T result)
    {
        this.result = result;
    }

    public void setError(JRPCError error)
    {
        this.error = error;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Each builder owns one response from the start, and build returns that same instance, so
     * calls made after build still change the response already handed out.
     */
    public static final class JRPCResponseBuilder<T>
    {
        private final JRPCResponse<T> response;

        public JRPCResponseBuilder()
        {
            response = new JRPCResponse<>();
        }

        public JRPCResponse build()
        {
            return response;
        }

        public JRPCResponseBuilder result(T result)
        {
            this.response.result = result;
            return this;
        }

        public JRPCResponseBuilder id(Object id)
        {
            this.response.id = String.valueOf(id);
            return this;
        }

        /**
         * Replaces any error set earlier with one that holds data, code and message.
         */
        public JRPCResponseBuilder error(String message, Object data, Integer code)
        {
            JRPCError error = new JRPCError();
            error.setData(data);
            error.setCode(code);
            error.setMessage(message);

            this.response.error = error;
            return this;
        }
        
        public JRPCResponseBuilder error(String message, Integer code)
        {
            JRPCError error = new JRPCError();
            error.setCode(code);
            error.setMessage(message);
            
            this.response.error = error;
            return this;
        }
        
        /**
         * Puts the exception message into data, not message, so the error's message stays unset.
         */
        public JRPCResponseBuilder error(Throwable ex, Integer code)
        {
            JRPCError error = new JRPCError();
            error.setData(ex.getMessage());
            error.setCode(code);

            this.response.error = error;
            return this;
        }
        
        public JRPCResponseBuilder error(JRPCError error)
        {
            this.response.error = error;
            return this;
        }
        
        /**
         * Uses the HTTP status of the exception's response as the code and that response's entity
         * as the data.
         */
        public JRPCResponseBuilder error(WebApplicationException ex)
        {
            JRPCError error = new JRPCError();

            error.setCode(ex.getResponse().getStatus());
            error.setMessage(ex.getMessage());
            error.setData(ex.getResponse().getEntity());
            
            this.response.error = error;
            return this;
        }
    }

    public JRPCResponse()
    {
    }
}
