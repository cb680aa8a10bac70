/*
 * Drives the wrapper under Robolectric, with the scanner's image named by the valdator.scanner
 * property. Each handler call is queued as a Capture record, so a test can start a capture and
 * then block on the queue. The tests pin the identity reported for two image heights, statuses 55
 * and 54, the FMR header, reopening after UnInitDevice, and the layout of the hourly log.
 */
package com.valdator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdaTorWrapperTest {
	record Capture(byte[] rawImage, int height, int width, int status, String errorMessage, boolean complete,
			byte[] isoData, int qualityScore, int finalNFIQ) {
	}

	/**
	 * The handler below fills this queue. Each poll has a 60-second limit, so a capture that never
	 * calls back fails the test instead of hanging it.
	 */
	private final BlockingQueue<Capture> captures = new LinkedBlockingQueue<>();
	private final ValdaTorWrapper wrapper = new ValdaTorWrapper((raw, h, w, status, message, complete, iso, quality,
			nfiq) -> captures.add(new Capture(raw, h, w, status, message, complete, iso, quality, nfiq)));
	private Activity activity;

	@Before
	public void attach() {
		// System properties are process-wide, so each test starts from the stock image and serial,
		// whatever an earlier test set.
		System.setProperty("valdator.scanner", "stubs/finger.png");
		System.setProperty("valdator.scanner.serial", "HU20A1234567");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(wrapper.SetApplicationContext(activity));
	}

	/**
	 * Writes the image to a temporary PNG, deleted when the JVM exits, and returns its path for
	 * valdator.scanner.
	 */
	private static String scanner(BufferedImage image) throws Exception {
		File file = File.createTempFile("scanner", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/**
	 * Opens the device, sets the type, the threshold and a 10-second timeout, starts the capture,
	 * and returns the first handler call. It fails if none comes within 60 seconds.
	 */
	private Capture capture(String dataType, int threshold) throws InterruptedException {
		assertEquals(0, wrapper.InitDevice(0));
		wrapper.SetFingerprintBiometricDataType(dataType);
		wrapper.SetThresholdQuality(threshold);
		wrapper.SetCaptureTimeout(10000);
		wrapper.BeginCapture();
		Capture capture = captures.poll(60, TimeUnit.SECONDS);
		assertNotNull("no capture reached the handler", capture);
		return capture;
	}

	@Test
	public void attachNeedsAnActivityAndRegistersForUsbBroadcasts() {
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.intentFilter.hasAction(ValdaTorWrapper.ACTION_USB_PERMISSION)
						&& r.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
						&& r.intentFilter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)));
		// With a null handler and the application rather than an Activity, attaching is expected
		// to fail.
		assertFalse(new ValdaTorWrapper(null).SetApplicationContext(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void initDeviceTellsTheScannerByItsImageHeight() throws Exception {
		assertEquals(0, wrapper.InitDevice(0));
		assertEquals("ValdaTor", wrapper.GetDeviceMake());
		assertEquals("HU20", wrapper.GetDeviceModel());
		assertEquals(5, wrapper.GetAttachedDeviceID());
		assertEquals("HU20A1234567", wrapper.GetDeviceSerialNumber());

		// A 300 x 336 crop of the same image is expected to report the other model and device ID
		// 4.
		System.setProperty("valdator.scanner", scanner(ImageIO.read(new File("stubs/finger.png")).getSubimage(0, 0, 300, 336)));
		assertEquals(0, wrapper.InitDevice(0));
		assertEquals("HSDU04P", wrapper.GetDeviceModel());
		assertEquals(4, wrapper.GetAttachedDeviceID());
	}

	@Test
	public void initDeviceWithNoScannerGives55() {
		System.clearProperty("valdator.scanner");
		assertEquals(55, wrapper.InitDevice(0));
	}

	@Test
	public void captureGivesTheImageAndAnFmrRecord() throws Exception {
		// The mixed-case type name is expected to still give an FMR record.
		Capture capture = capture("fMr", 50);
		assertEquals(0, capture.status());
		assertTrue(capture.complete());
		assertEquals(300 * 400, capture.rawImage().length);
		int quality = capture.qualityScore();
		assertTrue(quality >= 50);
		// Quality maps to NFIQ in bands of 20, best first. For example, 65 is at least 60 but
		// under 80, which gives 2.
		assertEquals(quality >= 80 ? 1 : quality >= 60 ? 2 : quality >= 40 ? 3 : quality >= 20 ? 4 : 5, capture.finalNFIQ());
		byte[] iso = capture.isoData();
		assertEquals("FMR\0", new String(iso, 0, 4));
		// Bytes 8 to 11 of the record hold its total length, high byte first.
		assertEquals(iso.length, ByteBuffer.wrap(iso).getInt(8));
	}

	@Test
	public void captureOfAnotherTypeGivesNoRecord() throws Exception {
		Capture capture = capture("jpeg", 50);
		assertEquals(0, capture.status());
		assertNull(capture.isoData());
	}

	@Test
	public void captureUnderTheThresholdTimesOut() throws Exception {
		// A uniform image has a grey-value deviation of 0, so its quality is 0. It never reaches
		// 50, and the capture ends at the timeout.
		System.setProperty("valdator.scanner", scanner(new BufferedImage(300, 400, BufferedImage.TYPE_BYTE_GRAY)));
		Capture capture = capture("FMR", 50);
		assertEquals(54, capture.status());
		assertEquals("Timed Out", capture.errorMessage());
		assertNull(capture.isoData());

		// The image is read at InitDevice and again at each capture, so deleting the copy after
		// opening makes the capture find no device.
		File unplugged = new File(scanner(ImageIO.read(new File("stubs/finger.png"))));
		System.setProperty("valdator.scanner", unplugged.getPath());
		assertEquals(0, wrapper.InitDevice(0));
		unplugged.delete();
		wrapper.BeginCapture();
		capture = captures.poll(60, TimeUnit.SECONDS);
		assertEquals(55, capture.status());
		assertEquals("Device Not found", capture.errorMessage());
		assertTrue(capture.complete());
	}

	@Test
	public void unInitDeviceClosesAndInitDeviceOpensAgain() throws Exception {
		assertEquals(0, wrapper.InitDevice(0));
		assertEquals(0, wrapper.UnInitDevice());
		assertEquals(0, capture("FMR", 50).status());

		// UnInitDevice called right after BeginCapture is expected to leave the running capture to
		// finish with a template.
		wrapper.BeginCapture();
		assertEquals(0, wrapper.UnInitDevice());
		Capture running = captures.poll(60, TimeUnit.SECONDS);
		assertNotNull("the capture died under UnInitDevice", running);
		assertEquals(0, running.status());
		assertNotNull(running.isoData());
	}

	@Test
	public void writeLogAppendsUnderATimeStamp() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(),
				"valdator/Log_" + new SimpleDateFormat("yyyyMMddHH").format(new Date()) + ".txt");
		// Deleting this hour's file first keeps entries from earlier runs out of the count.
		log.delete();
		ValdaTorWrapper.writeLog("first");
		ValdaTorWrapper.writeLog("second");
		// The -1 limit keeps a trailing empty string, so four parts mean a timestamp line before
		// each message and no newline after the last.
		String[] lines = new String(Files.readAllBytes(log.toPath())).split("\n", -1);
		assertEquals(4, lines.length);
		assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		assertEquals("first", lines[1]);
		assertTrue(lines[2].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
		assertEquals("second", lines[3]);
	}
}
