/*
 * Plays a host app under Robolectric: it builds an Activity, gives the wrapper a handler that
 * prints each capture, opens the device, prints what the device reports, then starts one capture
 * and waits for the handler before closing the device.
 */
package com.valdator;

import android.app.Activity;

import com.aadhar.commonapi.HelperInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example host: does a host app's part, under Robolectric, and prints what the wrapper gives it.
 * Started by the README's command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		// Prints the status and image facts, then up to the first eight template bytes with NUL
		// shown as a dot, and releases the wait in run.
		HelperInterface helper = (rawImage, height, width, status, errorMessage, complete, isoData, qualityScore,
				finalNFIQ) -> {
			System.out.println("status " + status + " \"" + errorMessage + "\", complete " + complete + ", image "
					+ width + " x " + height + ", quality " + qualityScore + ", NFIQ " + finalNFIQ);
			System.out.println(isoData == null ? "no template" : "template " + isoData.length + " bytes, begins "
					+ new String(isoData, 0, Math.min(8, isoData.length)).replace('\0', '.'));
			done.countDown();
		};
		ValdaTorWrapper wrapper = new ValdaTorWrapper(helper);
		wrapper.SetApplicationContext(activity);
		int code = wrapper.InitDevice(0);
		System.out.println("InitDevice " + code);
		// A nonzero code ends the run before any capture; the tests expect 55 when no scanner
		// image is readable.
		if (code != 0)
			return;
		System.out.println("make " + wrapper.GetDeviceMake() + ", model " + wrapper.GetDeviceModel() + ", serial "
				+ wrapper.GetDeviceSerialNumber() + ", device ID " + wrapper.GetAttachedDeviceID()
				+ ", vendor ID " + wrapper.GetAttachedDeviceVendorID() + ", device type " + wrapper.GetDeviceType());
		// The valdator.type and valdator.quality system properties set the data type and quality
		// threshold, which default to FMR and 50.
		wrapper.SetFingerprintBiometricDataType(System.getProperty("valdator.type", "FMR"));
		wrapper.SetThresholdQuality(Integer.getInteger("valdator.quality", 50));
		wrapper.SetCaptureTimeout(10000);
		wrapper.BeginCapture();
		// If no callback comes within 60 seconds, the device is closed anyway.
		done.await(60, TimeUnit.SECONDS);
		System.out.println("UnInitDevice " + wrapper.UnInitDevice());
	}
}
