package com.milerel.webutils.services.hardware.scanning;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainConstants;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.milerel.webutils.common.MessageExchange;
import com.milerel.webutils.request.ScannerServiceRequest;
import com.milerel.webutils.response.ScannerPropertiesResponse;
import com.milerel.webutils.response.ScannerResponse;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Static helpers that drive a TWAIN source through Morena. Both public entry points close Morena
 * in their finally block, even after a failure. A close failure is thrown as MORENA_CLOSE_FAILED
 * and replaces any exception already leaving the try block.
 */
public final class TwainScanning {

	/**
	 * The Logger.
	 */
	private static final Logger LOG = Logger.getLogger(TwainScanning.class.getName());

	/**
	 * Private constructor.
	 */
	private TwainScanning() {
		// This way this class will never be initialized and will only be used as a
		// utility class.
		throw new IllegalArgumentException("This is a utility class");
	}

	/**
	 *
	 * @param request The service request.
	 * @param device The device to query.
	 *
	 * @return The scanner properties.
	 *
	 * @throws ScanException If the TWAIN driver fails or Morena cannot be closed.
	 */
	public static ScannerPropertiesResponse getScannerProperties(final ScannerServiceRequest request, TwainDeviceImpl device)
			throws ScanException {

		try {

			// Sources are matched by their toString text. If nothing matches, this method carries
			// on with the source the device already holds, unlike scanTwain, which fails with
			// DEVICE_NOT_FOUND.
			for (TwainSource source : TwainManager.listSources()) {
				if (source.toString().equals(device.getScanner().toString())) {
					device.setScanner(source);
					break;
				}
			}

			// inititalize an empty list
			List<Integer> supportedResolutions = new ArrayList<>();
			// fill the list with supported resolution values
			double[] supportedXResolution = device.getScanner().getSupportedXResolution();
			// Values above 600 DPI are dropped and fractions are floored, so 300.0 and 300.5 both
			// yield 300 and may appear twice.
			for (double res : supportedXResolution) {
				// if the resolution value is less than or equal to 600 DPI
				if (res <= 600) {
					// add it to the list
					supportedResolutions.add((int) Math.floor(res));
				}
			}

			// inititalize an empty list
			List<Integer> supportedColors = new ArrayList<>();
			// fill the list with supported color values
			for (int mode : device.getScanner().getSupportedPixelType()) {
				supportedColors.add(mode);
			}

			return new ScannerPropertiesResponse(supportedResolutions, supportedColors, 1, 0);

		} catch (TwainException e) {
			// checkConnected may throw FAILED_TO_COMMMUNICATE_WITH_DEVICE first, and then
			// TWAIN_DRIVER_FAILED is never reached.
			LOG.severe(e.getMessage());
			checkConnected(e, device);
			throw new ScanException(ScanException.ScanExceptionCode.TWAIN_DRIVER_FAILED);
		} finally {
			try {
				Morena.close();
			} catch (MorenaException ex) {
				LOG.severe(ex.getMessage());
				throw new ScanException(ScanException.ScanExceptionCode.MORENA_CLOSE_FAILED);
			}
		}
	}

	/**
	 * The basic twain scan function.
	 *
	 * @param request The service request.
	 *
	 * @throws ScanException if the scan fails.
	 */
	public static void scanTwain(final ScannerServiceRequest request, TwainDeviceImpl device) throws ScanException {

		// Gates the finally block, so the mask flags are restored only on a source this call
		// actually configured.
		boolean found = false;

		try {

			// Sources are matched by their toString text, and the device is rebound to the
			// instance from the current listing.
			for (TwainSource source : TwainManager.listSources()) {
				if (source.toString().equals(device.getScanner().toString())) {
					device.setScanner(source);
					found = true;
					break;
				}
			}

			if (!found) {
				throw new ScanException(ScanException.ScanExceptionCode.DEVICE_NOT_FOUND);
			}
			LOG.info("found image source");

			// Report unsupported capabilities and bad values as exceptions.
			device.getScanner().maskUnsupportedCapabilityException(false);
			// These flags are set back to true in the finally block, but only when a source was
			// matched.
			device.getScanner().maskBadValueException(false);

			device.getScanner().setVisible(false);

			LOG.info("configured source");

			// try setting the units to inches
			// not all devices support this
			try {
				device.getScanner().setUnits(0);
				LOG.info("set units to inch");
			} catch (TwainException ex) {
				LOG.info("did not set units to inch");
				// Each optional setting runs checkConnected first. A lost device aborts the whole
				// scan, while an unsupported capability is only logged and the scan goes on.
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
			}

			// try allowing the source to set the size of the image.
			// not all devices support this.
			try {
				device.getScanner().setUndefinedImageSize(true);
				LOG.info("allowed undifined image sizes");
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.info("did not allow undifined image sizes");
			}

			// prefer jpeg (4) to bmp (2).
			// not all devices support bmp or jpeg.
			if (supportsJpeg(device)) {
				device.getScanner().setImageFileFormat(4);
			} else if (supportsBmp(device)) {
				LOG.info("device does not support JPEG");
				device.getScanner().setImageFileFormat(2);
			} else {
				LOG.severe("device does not support BMP or JPEG");
				throw new ScanException(ScanException.ScanExceptionCode.IMAGE_IO_ERROR);
			}
			LOG.info("set file format");

			// try setting the scan to single or double sided
			// not all devices support this
			if (device.getScanDuplex() != ScannerDevice.CONS_OPTION_DEFAULT) {
				try {
					switch (device.getScanDuplex()) {
						case ScannerDevice.CONS_OPTION_NO:
							device.getScanner().setDuplexEnabled(false);
							LOG.info("Duplex scanning supported and disabled");
							break;

						case ScannerDevice.CONS_OPTION_YES:
							device.getScanner().setDuplexEnabled(true);
							LOG.info("Duplex scanning supported and enabled");
							break;

						default:
							LOG.log(Level.SEVERE, "Duplex scanning value is invalid = {0}", device.getScanDuplex());
					}
				} catch (TwainException ex) {
					checkConnected(ex, device);
					LOG.severe(ex.getMessage());
					LOG.info("Duplex scanning is not supported");
				}
			} else {
				LOG.info("Duplex scanning is set to scanner default");
			}

			// try setting the brightness
			// not all devices support this
			try {
				device.getScanner().setBrightness(device.convertBrightness(device.getBrightness()));
				LOG.log(Level.INFO, "set brightness to : {0}", device.getBrightness());
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
				LOG.info("Device does not allow setting brightness");
			}

			//try setting the contrast value
			// not all devices support this
			try {
				device.getScanner().setContrast(device.convertContrast(device.getContrast()));
				LOG.log(Level.INFO, "set contrast to : {0}", device.getContrast());
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
				LOG.info("Device does not allow setting contrast");
			}

			//set the resolution
			double res = device.getValidResolution(device.getResolution());
			// This setting is not guarded, so a TwainException here ends the scan as
			// TWAIN_SCAN_FAILED.
			device.getScanner().setResolution(res);
			LOG.log(Level.INFO, "set resolution to : {0} DPI", res);

			//set the crop size
			if (device.getClipx1() > 0 || device.getClipy1() > 0 || device.getClipx2() > 0
					|| device.getClipy2() > 0) {
				//not all devices support this
				try {
					device.getScanner().setFrame(device.getClipx1(), device.getClipy1(), device.getClipx2(), device.getClipy2());
					LOG.log(Level.INFO, "set frame to :{0},{1},{2},{3},", new Object[]{device.getClipx1(), device.getClipx2(), device.getClipy1(), device.getClipy2()});
				} catch (TwainException ex) {
					checkConnected(ex, device);
					LOG.severe(ex.getMessage());
					LOG.info("Device does not allow setting frame");
				}
			}

			// try setting grayscale or color
			// not all devices support this
			if (device.getColor() != ScannerDevice.CONS_OPTION_DEFAULT) {
				try {
					switch (device.getColor()) {
						case ScannerDevice.CONS_OPTION_NO:
							device.getScanner().setGrayScaleMode();
							LOG.info("set grayscale");
							break;

						case ScannerDevice.CONS_OPTION_YES:
							device.getScanner().setColorMode();
							LOG.info("set color");
							break;

						default:
							LOG.log(Level.SEVERE, "Color value is invalid = {0}", device.getColor());
					}
				} catch (TwainException ex) {
					checkConnected(ex, device);
					LOG.severe(ex.getMessage());
				}
			} else {
				LOG.info("Color value is set to scanner default");
			}

			// enable the feeder only when the ADF is selected.
			boolean autoFeeder = (device.getFeeder()
					== 1);
			try {
				device.getScanner().setFeederEnabled(autoFeeder);
				LOG.log(Level.INFO, "set setFeederEnabled = {0}", autoFeeder);
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
				// The source does not support feeders
				if (autoFeeder) {
					// A feeder failure is fatal only when the ADF was requested. For flatbed scans
					// it is logged and ignored.
					throw new ScanException(ScanException.ScanExceptionCode.FAILED_TO_COMMMUNICATE_WITH_DEVICE);
				}
			}

			// some devices require this to be set
			try {
				device.getScanner().setAutoFeed(autoFeeder);
				LOG.log(Level.INFO, "set AutoFeed = {0}", autoFeeder);
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
			}

			// fail early if the feeder is used but empty
			try {
				// FEEDER_EMPTY is a ScanException, so the catch below does not swallow it. If the
				// loaded-state query itself fails, the check is skipped, and scanImage reports an
				// empty first page instead.
				if (autoFeeder && !device.getScanner().getFeederLoaded()) {
					throw new ScanException(ScanException.ScanExceptionCode.FEEDER_EMPTY);
				}
				LOG.info("going to use ADF");
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
			}

			// transfer all available images
			try {
				device.getScanner().setTransferCount(-1);
				LOG.log(Level.INFO, "set feeder to {0}", (device.getFeeder()
							== 0) ? "flatbed" : "adf");
			} catch (TwainException ex) {
				checkConnected(ex, device);
				LOG.severe(ex.getMessage());
			}

			// try setting auto scan
			// not all devices support this
			if (device.getAutoScan() != ScannerDevice.CONS_OPTION_DEFAULT) {
				try {
					switch (device.getAutoScan()) {
						case ScannerDevice.CONS_OPTION_NO:
							device.getScanner().setAutoScan(false);
							LOG.info("auto scanning is supported and disabled");
							break;

						case ScannerDevice.CONS_OPTION_YES:
							device.getScanner().setAutoScan(true);
							LOG.info("auto scanning is supported and enabled");
							break;

						default:
							LOG.log(Level.SEVERE, "auto scanning value is invalid = {0}", device.getAutoScan());
					}
				} catch (TwainException ex) {
					checkConnected(ex, device);
					LOG.severe(ex.getMessage());
					LOG.info("auto scanning is not supported");
				}
			} else {
				LOG.info("Auto scanning set to default");
			}

			scanLoop(request, device);
		} catch (TwainException e) {
			checkConnected(e, device);
			LOG.severe(e.getMessage());
			throw new ScanException(ScanException.ScanExceptionCode.TWAIN_SCAN_FAILED);
		} catch (IOException ex) {
			LOG.severe(ex.getMessage());
			throw new ScanException(ScanException.ScanExceptionCode.IMAGE_IO_ERROR);
		} finally {
			try {
				// Restores the masking that was turned off before configuration.
				if (found && device.getScanner() != null) {
					device.getScanner().maskUnsupportedCapabilityException(true);
					device.getScanner().maskBadValueException(true);
				}
			} catch (TwainException e) {
				checkConnected(e, device);
				LOG.severe(e.getMessage());
			}

			try {
				Morena.close();
			} catch (MorenaException ex) {
				LOG.severe(ex.getMessage());
				throw new ScanException(ScanException.ScanExceptionCode.MORENA_CLOSE_FAILED);
			}
		}

	}

	/**
	 * Checks if the device supports JPEG.
	 *
	 * @param device
	 *
	 * @return true if it does.
	 *
	 * @throws TwainException
	 */
	public static boolean supportsJpeg(TwainDeviceImpl device) throws TwainException {
		LOG.info("checking for JPEG support");
		boolean supportsJpeg = false;
		for (int format : device.getScanner().getSupportedImageFileFormat()) {
			if (format == 4) {
				supportsJpeg = true;
				LOG.info("device supports JPEG");
			}
		}
		return supportsJpeg;
	}

	/**
	 * Checks if the device supports BMP.
	 *
	 * @param device
	 *
	 * @return true if it does.
	 *
	 * @throws TwainException
	 */
	public static boolean supportsBmp(TwainDeviceImpl device) throws TwainException {
		LOG.info("checking for BMP support");
		boolean supportsBmp = false;
		for (int format : device.getScanner().getSupportedImageFileFormat()) {
			if (format == 2) {
				supportsBmp = true;
				LOG.info("device supports BMP");
			}
		}
		return supportsBmp;
	}

	/**
	 * Obtains a {@link BufferedImage} and does any required post processing on it.
	 *
	 * @param source The {@link TwainSource} to scan from
	 * @param angle The angle to flip the image to. 0 means dont flip, other means
	 * flip 180 degrees.
	 *
	 * @return A {@link BufferedImage} or null if the current image in the source
	 * is empty. (ie - feeder tray is empty)
	 *
	 * @throws TwainException
	 * @throws IOException
	 */
	private static BufferedImage getBufferedImage(TwainSource source, int angle) throws TwainException, IOException {
		LOG.info("obtaining image");
		LOG.log(Level.INFO, "source Result Code is : {0} = {1}", new Object[]{source.getResultCode(), TwainConstants.RESULT_CODE_STRING[source.getResultCode()]});
		LOG.log(Level.INFO, "source state is : {0} = {1}", new Object[]{source.getState(), TwainConstants.STATE_STRING[source.getState()]});
		LOG.log(Level.INFO, "source Condition Code is : {0} = {1}", new Object[]{source.getConditionCode(), TwainConstants.CONDITION_CODE_STRING[source.getConditionCode()]});

		LOG.log(Level.INFO, "source is {0}", source);

		// direct twain-awt call here
		Image image = Toolkit.getDefaultToolkit().createImage(source);
		MediaTracker tracker = new MediaTracker(new Component() {
		});
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		tracker.removeImage(image);

		int width = image.getWidth(null);
		// A negative width after waiting means the producer delivered no image, and this is
		// treated as an empty page.
		if (width < 0) {
			return null;
		}

		int height = image.getHeight(null);
		// A zero dimension is an error rather than an empty page, and scanTwain reports it as
		// IMAGE_IO_ERROR.
		if (width == 0 || height == 0) {
			throw new IOException("Image is too small");
		}

		BufferedImage bimg = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_BGR);
		Graphics2D g = bimg.createGraphics();

		// this flips the image
		if (angle != 0) {
			// Translating and then rotating by pi maps (x, y) to (width - x, height - y). With
			// width 100 and height 50, the pixel at (0, 0) lands at (100, 50).
			g.translate(width, height);
			g.rotate(Math.PI); // 180 degrees
		}

		g.drawImage(image, 0, 0, null);

		// undo the flip
		if (angle != 0) {
			g.rotate(-Math.PI); // -180 degrees
			g.translate(-width, -height);
		}
		g.dispose();

		return bimg;
	}

	/**
	 * Writes the {@link BufferedImage} to the output stream.
	 *
	 * @param bos Content output
	 * @param image The image to write
	 * @param device The device whose image quality is used
	 *
	 * @throws IOException
	 */
	private static void writeImage(ByteArrayOutputStream bos, BufferedImage image, TwainDeviceImpl device) throws IOException {
		LOG.info("writing image");
		// At least one JPEG writer must be registered, or next() throws.
		Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = (ImageWriter) iter.next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(bos)) {
			writer.setOutput(ios);
			ImageWriteParam iwparam = writer.getDefaultWriteParam();
			iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality is a percentage: 85 becomes 0.85. ImageWriteParam accepts only 0 to 1, so
			// the value must lie between 0 and 100.
			iwparam.setCompressionQuality(device.getImageQuality() / 100f);
			LOG.log(Level.INFO, "image quality is : {0}%", device.getImageQuality());
			writer.write(null, new IIOImage(image, null, null), iwparam);
			ios.flush();
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Main scanning loop.
	 *
	 * @param request The scan request
	 *
	 * @throws ScanException
	 * @throws IOException
	 * @throws TwainException
	 */
	private static void scanLoop(final ScannerServiceRequest request, TwainDeviceImpl device) throws ScanException, IOException, TwainException {
		LOG.info("begun scanning");
		// A row of -1 means no row mode. Otherwise pages get consecutive rows, for example 5, 6,
		// 7, and the row advances even for an empty, unsent page.
		int row = request.getRow();
		int i = 1;
		// The do-while always attempts at least one page, even when the source reports no more
		// images.
		do {
			LOG.log(Level.INFO, "Scanning image : {0}", i);
			scanImage(request, device, row, i);
			// If the row was specified, we will be in row + column
			// mode, meaning a sequence of images will be sent that
			// keep their original row order.
			if (row > -1) {
				++row;
			}
			i++;
		} while (device.getScanner().hasMoreImages());
		LOG.info("finished scanning");
	}

	/**
	 * Scans an image from the device.
	 *
	 * @param request The scan request
	 * @param row The row number of the image
	 * @param imageCount The position of the image in the current scan, starting at 1
	 *
	 * @throws ScanException
	 * @throws IOException
	 * @throws TwainException
	 */
	public static void scanImage(final ScannerServiceRequest request, TwainDeviceImpl device, int row, int imageCount) throws ScanException, IOException, TwainException {

		BufferedImage image = getBufferedImage(device.getScanner(), device.getAngle());
		if (image != null) {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				writeImage(bos, image, device);

				LOG.log(Level.INFO, "image size = {0}", bos.size());

				byte[] bytes = bos.toByteArray();
				String base64bytes = Base64.getEncoder().encodeToString(bytes);
				ScannerResponse response = new ScannerResponse(base64bytes,
						row,
						device.getMaxSize());
				response.setPeer(request.getPeer());
				// isLast uses the same hasMoreImages check that ends scanLoop.
				if (!device.getScanner().hasMoreImages()) {
					response.setIsLast(true);
				} else {
					response.setIsLast(false);
				}
				MessageExchange.getInstance().addMessage(response);
			}
			// if the first image is empty, the tray was empty in adf mode.
		} else if (device.getFeeder() == 1 && imageCount == 1) {
			throw new ScanException(ScanException.ScanExceptionCode.FEEDER_EMPTY);
		} else {
			LOG.log(Level.INFO, "image#{0} is empty", imageCount);
		}
	}

	/**
	 * this method checks if the device is available. This could mean that the
	 * device has been switched off, unplugged, etc. The device is marked as
	 * disabled so that if it comes back, it can be used again.
	 *
	 * @param ex the Exception
	 *
	 * @throws ScanException
	 */
	private static void checkConnected(Exception ex, TwainDeviceImpl device) throws ScanException {
		// Any message containing "open" or "OPERATIONERROR" counts as a lost device, which makes
		// the first test redundant. Because this throws, callers' catch code after the call only
		// runs when the device is still considered connected.
		if (ex.getMessage().contains("Can't open source (FAILURE, OPERATIONERROR)")
				|| ex.getMessage().contains("open")
				|| ex.getMessage().contains("OPERATIONERROR")) {
			device.setEnabled(false);
			throw new ScanException(ScanException.ScanExceptionCode.FAILED_TO_COMMMUNICATE_WITH_DEVICE);
		}
	}

	/**
	 * calculate the nearest available resolution to the one requested.
	 *
	 * @param device
	 * @param requestedResolution the requested resolution
	 *
	 * @return nearest valid resolution to the one requested
	 *
	 * @throws ScanException
	 */
	public static int getValidResolution(TwainDeviceImpl device, double requestedResolution) throws ScanException {
		// not all scanners support resolution
		try {
			// If the query fails and the device is still connected, whatever list the device
			// already holds is used below.
			device.setSupportedResolutions(device.getScanner().getSupportedXResolution());
		} catch (TwainException ex) {
			checkConnected(ex, device);
			LOG.severe(ex.getMessage());
			LOG.info("device does not allow setting resolution");
		}

		double res = requestedResolution;
		LOG.log(Level.INFO, "requested resolution = {0} DPI", requestedResolution);

		// Walks the supported list from the end and takes the first value not above the request,
		// falling back to the first entry, so the list must be ascending. With {100, 200, 300,
		// 600}, a request of 250 gives 200, 50 gives 100 and 1200 gives 600. This rounds down
		// rather than to the nearest value.
		for (int i = device.getSupportedResolutions().length - 1; i >= 0; i--) {
			if (res >= device.getSupportedResolutions()[i] || i == 0) {
				res = device.getSupportedResolutions()[i];
				break;
			}
		}

		// The cast truncates: 299.7 becomes 299. If the list is empty, the loop never runs and the
		// request itself is returned.
		return (int) res;
	}
}
