/*
 * Stands in for a real scanner by answering scan requests with two JPEG test pages bundled on the
 * classpath. A single shared instance is created when the class loads and starts disabled, so the
 * inherited scan() refuses it until a configuration enables it. doScan picks a five-page feeder
 * run or a single page, and readImage re-encodes each page at the configured JPEG quality and
 * Base64-encodes it. Each page is queued on MessageExchange in order, and only the final page is
 * flagged as last.
 */
package com.milerel.webutils.services.hardware.scanning;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerPropertiesResponse;
import com.milerel.webutils.response.ScannerResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * a virtual test device that answers scan requests with bundled test pages.
 *
 */
public final class DummyDeviceImpl extends ScannerDevice<Object> {

    private static final String IMAGE_ONE = "scanner-test-page-1.jpg";
    private static final String IMAGE_TWO = "scanner-test-page-2.jpg";

    private static final Logger LOG = Logger.getLogger(DummyDeviceImpl.class.getName());
    /**
     * Runs during class initialisation after the constants and logger, so getInstance sees a null
     * field and builds the disabled singleton before any caller can reach it.
     */
    private static DummyDeviceImpl instance = getInstance();


    @Override
    public Object getScanner() {
        return this;
    }

    @Override
    public ScannerPropertiesResponse getProps(ScannerServiceRequest request) throws ScanException {

        ScannerPropertiesResponse resp = new ScannerPropertiesResponse();
        // Fixed capabilities that do not depend on the request; only the peer is copied from it.
        resp.setFeederFU(1);
        resp.setFlatBedFU(0);
        resp.setPeer(request.getPeer());
        resp.setResolutionsList(Arrays.asList(100, 200, 300, 600));
        resp.setColorModesList(Arrays.asList(0, 10, 20));

        return resp;
    }

    @Override
    public String getName() {
        return "(Virtual) Test Scanner";
    }

    @Override
    public void doScan(ScannerServiceRequest request) throws ScanException {
        // A feeder value of 1 gives a five-page run; any other value gives a single page.
        if (request.getFeeder() == 1) {
            scanMulti(request);
        } else {
            scanOne(request);
        }
    }


    @Override
    public int getValidResolution(double requestedResolution){
        // Every requested resolution maps to 100, and scan() writes this back into the request
        // before configure() stores it.
        return 100;
    }

    private ScannerResponse readImage(String imagePath) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The page is read from the classpath, then re-encoded so the output size follows the
        // imageQuality setting.
        BufferedImage image = ImageIO.read(getClass().getClassLoader().getResource(imagePath));
        Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = (ImageWriter)iter.next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
            writer.setOutput(ios);
            ImageWriteParam iwparam = writer.getDefaultWriteParam();
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // imageQuality is a 0 to 100 percentage scaled to the writer's 0.0 to 1.0 range, so 75
            // becomes 0.75; the inherited default of 0 gives the lowest quality.
            iwparam.setCompressionQuality(getImageQuality()/100f);
            LOG.log(Level.INFO, "image quality is : {0}%", getImageQuality());
            writer.write(null, new IIOImage(image, null, null), iwparam);
            ios.flush();
        } finally {
            // The writer is disposed after the try-with-resources block has closed the output
            // stream, whether or not the write succeeded.
            writer.dispose();
        }
        LOG.log(Level.INFO, "image size = {0}", bos.size());
        byte[] bytes = bos.toByteArray();
        String base64bytes = Base64.getEncoder().encodeToString(bytes);
        return new ScannerResponse(base64bytes, -1, Integer.MAX_VALUE);
    }

    /**
     * @return the shared instance, created lazily... not thread safe
     */
    public static DummyDeviceImpl getInstance() {
        if (instance == null) {
            instance = new DummyDeviceImpl();
            instance.setEnabled(false); //disable by default
        }
        return instance;
    }

    private void scanMulti(ScannerServiceRequest request) throws ScanException {
        try {
            ScannerResponse response;
            // Pages alternate: indexes 0 and 2 use page two and indexes 1 and 3 use page one,
            // followed by a fifth page outside the loop.
            for (int i = 0; i < 4; i++) {
                // this writes the image to JPEG.
                response = readImage(i % 2 == 0 ? IMAGE_TWO : IMAGE_ONE);
                // A request row of 0 or more is replaced by the page index, 0 to 4; a negative row
                // is passed through unchanged on every page.
                if(request.getRow() > -1){
                    response.setRow(i);
                }
                else{
                    response.setRow(request.getRow());
                }
                response.setPeer(request.getPeer());
                response.setIsLast(false);
                MessageExchange.getInstance().addMessage(response);
            }
            
            response = readImage(IMAGE_ONE);
            if(request.getRow() > -1){
                response.setRow(4);
            }
            else{
                response.setRow(request.getRow());
            }
            response.setPeer(request.getPeer());
            response.setIsLast(true); // last in stream.
            MessageExchange.getInstance().addMessage(response);
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            // Pages queued before the failure stay queued, and none of them is flagged as last.
            throw new ScanException(ScanException.ScanExceptionCode.FAILED_TO_COMMMUNICATE_WITH_DEVICE);
        }
    }

    private void scanOne(ScannerServiceRequest request) throws ScanException {
        try {
            ScannerResponse response = readImage(IMAGE_ONE);
            // The request's row is used as is, with no per-page numbering.
            response.setRow(request.getRow());
            response.setPeer(request.getPeer());
            response.setIsLast(true);
            LOG.log(Level.INFO, "Test Image Read");
            MessageExchange.getInstance().addMessage(response);
        } catch (IOException ex) {
            LOG.severe(ex.getMessage());
            throw new ScanException(ScanException.ScanExceptionCode.FAILED_TO_COMMMUNICATE_WITH_DEVICE);
        }
    }

}
