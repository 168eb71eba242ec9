package com.milerel.webutils.response;

import java.net.HttpURLConnection;

import javax.ws.rs.WebApplicationException;

/**
 * The error member of a JSON-RPC 2.0 response.
 */
public final class JRPCError
{
    private Integer code;
    private String message;
    private Object data;

    /**
     * A WebApplicationException keeps its HTTP status as the code; any other failure is a 400.
     * data names the exception's class.
     */
    public static JRPCResponse generateResponseFrom(Exception ex, Object id)
    {
        JRPCError error = new JRPCError();
        error.setCode(ex instanceof WebApplicationException
                ? ((WebApplicationException) ex).getResponse().getStatus()
                : HttpURLConnection.HTTP_BAD_REQUEST);
        error.setMessage(ex.getMessage());
        error.setData(ex.getClass().getName());
        return new JRPCResponse(error, id);
    }

    public Integer getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public Object getData()
    {
        return data;
    }

    public void setCode(Integer code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setData(Object data)
    {
        this.data = data;
    }
}
