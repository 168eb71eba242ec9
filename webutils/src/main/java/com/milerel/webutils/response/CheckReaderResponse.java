/*
 * Carries the result of a check scan with front and back image strings and their image type, and
 * is marked pollable. The peer it sets is a field inherited from ServiceResponse; the constructor
 * without a peer stores -1 there.
 */
package com.milerel.webutils.response;

public final class CheckReaderResponse extends ServiceResponse
{
    /**
     * Default for imageType when the no-argument constructor is used.
     */
    public static final String JPEG = "jpeg";
    private String result = "";
    private String frontImage = "";
    private String backImage = "";
    private String imageType = JPEG;

    /**
     * Stores every argument as given, including a null peer.
     */
    public CheckReaderResponse(String result, String frontImage, String backImage, String imageType, Long peer)
    {
        this.result = result;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.imageType = imageType;
        this.peer = peer;
    }

    /**
     * Same as the five-argument constructor, but records -1 as the peer.
     */
    public CheckReaderResponse(String result, String frontImage, String backImage, String imageType)
    {
        this.result = result;
        this.frontImage = frontImage;
        this.backImage = backImage;
        this.imageType = imageType;
        this.peer = -1L;
    }

    @Override
    public String getResponseType()
    {
        return "checkReaderResponse";
    }

    @Override
    public boolean isPollable()
    {
        return true;
    }

    public String getResult()
    {
        return result;
    }

    public String getFrontImage()
    {
        return frontImage;
    }

    public String getBackImage()
    {
        return backImage;
    }

    public String getImageType()
    {
        return imageType;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setFrontImage(String frontImage)
    {
        this.frontImage = frontImage;
    }

    public void setBackImage(String backImage)
    {
        this.backImage = backImage;
    }

    public void setImageType(String imageType)
    {
        this.imageType = imageType;
    }
    
    public CheckReaderResponse()
    {
    }
}
