/*
 * Holds bank card terminal settings returned as a configuration response: two on/off flags, serial
 * port settings inherited from the superclass, per-flag timeouts and receipt copy counts, and an
 * IP address, port and key strings for the BOP side. The request constructor copies a request
 * field by field. The two timeout getters return a fallback instead of the stored value when
 * needed. Setters store whatever they are given, so a null or small timeout is resolved only when
 * it is read.
 */
package com.milerel.webutils.response;

import com.milerel.webutils.request.BankPosServiceRequest;

public class BankPosConfiguration extends SerialPortConfiguration
{
    private boolean arabiBank;
    private boolean BOP;
    /**
     * Stored as given and may be null; read it through getArabiTimeOut, which applies the fallback
     * below.
     */
    private Integer arabiTimeOut;
    private Integer bopTimeOut;
    private String bopIpAddress;
    private Integer bopPort;
    private String BOPTerminalPublicKey;
    private String BOPPosPublicKey;
    private String BOPPosPrivateKey;
    private Integer bopReceiptCopies;
    private Integer arabiReceiptCopies;

    @Override
    public String getResponseType()
    {
        return "bankPosConfiguration";
    }
    
    /**
     * Runs the superclass no-argument constructor, so serial defaults come from there. Each
     * nullable field is copied only when the request holds a value, so a missing value keeps the
     * existing default.
     */
    public BankPosConfiguration(BankPosServiceRequest request)
    {
        setArabiBank(request.isArabiBank());
        setBOP(request.isBOP());
        
        if(request.getPort() != null)
        {
            setPort(request.getPort());
        }
        
        if(request.getBaud() != null)
        {
            setBaud(request.getBaud());
        }
        
        if(request.getDataBits() != null)
        {
            setDataBits(request.getDataBits());
        }
        
        if(request.getParity() != null)
        {
            setParity(request.getParity());
        }
        
        if(request.getStopBits() != null)
        {
            setStopBits(request.getStopBits());
        }
        
        if(request.getFlowControl() != null)
        {
            setFlowControl(request.getFlowControl());
        }
        
        if(request.getArabiTimeOut() != null)
        {
            setArabiTimeOut(request.getArabiTimeOut());
        }
        
        if(request.getBopTimeOut() != null)
        {
            setBopTimeOut(request.getBopTimeOut());
        }
        
        if(request.getBopIpAddress() != null)
        {
            setBopIpAddress(request.getBopIpAddress());
        }
        
        if(request.getBopPort() != null)
        {
            setBopPort(request.getBopPort());
        }
        
        if(request.getBopReceiptCopies() != null)
        {
            setBopReceiptCopies(request.getBopReceiptCopies());
        }
        
        if(request.getArabiReceiptCopies() != null)
        {
            setArabiReceiptCopies(request.getArabiReceiptCopies());
        }
        
        // The three key strings are copied with no null check, so a null in the request becomes
        // null here.
        setBOPPosPrivateKey(request.getBOPPosPrivateKey());
        setBOPPosPublicKey(request.getBOPPosPublicKey());
        setBOPTerminalPublicKey(request.getBOPTerminalPublicKey());
    }

    /**
     * Returns the timeout only when it is non-null and strictly above 10000, and otherwise returns
     * 130000. For example, 20000 gives 20000, while null, 5000 and exactly 10000 each give 130000.
     */
    private Integer getMinTimeoutIfEmptyOrLessThanTen(Integer timeout)
    {
        return timeout != null && timeout > 10000 ? timeout : 130000;
    }
    
    /**
     * Never returns null, because the fallback replaces a missing value; the field itself keeps
     * what was set.
     */
    public Integer getBopTimeOut()
    {
        return getMinTimeoutIfEmptyOrLessThanTen(this.bopTimeOut);
    }
    
    public Integer getArabiTimeOut()
    {
        return getMinTimeoutIfEmptyOrLessThanTen(this.arabiTimeOut);
    }

    public boolean isArabiBank()
    {
        return arabiBank;
    }

    public boolean isBOP()
    {
        return BOP;
    }

    public String getBopIpAddress()
    {
        return bopIpAddress;
    }

    public Integer getBopPort()
    {
        return bopPort;
    }

    public String getBOPTerminalPublicKey()
    {
        return BOPTerminalPublicKey;
    }

    public String getBOPPosPublicKey()
    {
        return BOPPosPublicKey;
    }

    public String getBOPPosPrivateKey()
    {
        return BOPPosPrivateKey;
    }

    public Integer getBopReceiptCopies()
    {
        return bopReceiptCopies;
    }

    public Integer getArabiReceiptCopies()
    {
        return arabiReceiptCopies;
    }

    public void setArabiBank(boolean arabiBank)
    {
        this.arabiBank = arabiBank;
    }

    public void setBOP(boolean BOP)
    {
        this.BOP = BOP;
    }

    public void setArabiTimeOut(Integer arabiTimeOut)
    {
        this.arabiTimeOut = arabiTimeOut;
    }

    public void setBopTimeOut(Integer bopTimeOut)
    {
        this.bopTimeOut = bopTimeOut;
    }

    public void setBopIpAddress(String bopIpAddress)
    {
        this.bopIpAddress = bopIpAddress;
    }

    public void setBopPort(Integer bopPort)
    {
        this.bopPort = bopPort;
    }

    public void setBOPTerminalPublicKey(String BOPTerminalPublicKey)
    {
        this.BOPTerminalPublicKey = BOPTerminalPublicKey;
    }

    public void setBOPPosPublicKey(String BOPPosPublicKey)
    {
        this.BOPPosPublicKey = BOPPosPublicKey;
    }

    public void setBOPPosPrivateKey(String BOPPosPrivateKey)
    {
        this.BOPPosPrivateKey = BOPPosPrivateKey;
    }

    public void setBopReceiptCopies(Integer bopReceiptCopies)
    {
        this.bopReceiptCopies = bopReceiptCopies;
    }

    public void setArabiReceiptCopies(Integer arabiReceiptCopies)
    {
        this.arabiReceiptCopies = arabiReceiptCopies;
    }

    /**
     * Builds an empty instance with superclass defaults, to be filled through setters.
     */
    public BankPosConfiguration()
    {
    }
}
