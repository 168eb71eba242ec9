/*
 * Holds a time clock's type, IP, port and login as a ServiceResponse that reports the type
 * clockConfiguration and is always pollable. All five fields are set together through the
 * constructor or one at a time through setters, and read back through plain getters.
 */
package com.milerel.webutils.response;

/**
 * The time clock's type, address and login, kept in the settings.
 */
public final class ClockConfiguration extends ServiceResponse
{
    private String type;
    private String ip;
    /**
     * Because the port is an Integer, a missing port stays null rather than becoming 0.
     */
    private Integer port;
    private String userName;
    private String password;

    public ClockConfiguration(String type, String ip, Integer port, String userName, String password)
    {
        this.type = type;
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    /**
     * This constructor leaves every field null until the setters fill them in.
     */
    public ClockConfiguration()
    {
    }

    @Override
    public String getResponseType()
    {
        // This fixed type string names the kind of response whatever the field values are.
        return "clockConfiguration";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getType()
    {
        return type;
    }

    public String getIp()
    {
        return ip;
    }

    public Integer getPort()
    {
        return port;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public void setPort(Integer port)
    {
        this.port = port;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
