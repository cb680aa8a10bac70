// Stand-in for the scanner maker's SDK and its scanner, which can't be had here. The scanner is an image file:
// the system property valdator.scanner names a greyscale PNG, the finger on the glass, and valdator.scanner.serial
// is the serial number it reports. Templates are ISO/IEC 19794-2 records made by SourceAFIS.
package ValdaTor.FDxSDKPro;

import android.hardware.usb.UsbManager;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

public class JSGFPLib {
	private static final int DPI = 500;
	private byte[] pixels;
	private int width;
	private int height;

	public JSGFPLib(UsbManager manager) {
	}

	public long Init(long deviceName) {
		return 0;
	}

	/** 55, device not found, when valdator.scanner names no readable image. */
	public long OpenDevice(long devicePort) {
		return read();
	}

	private long read() {
		try {
			BufferedImage image = ImageIO.read(new File(System.getProperty("valdator.scanner")));
			width = image.getWidth();
			height = image.getHeight();
			int[] grey = image.getRaster().getSamples(0, 0, width, height, 0, (int[]) null);
			pixels = new byte[grey.length];
			for (int i = 0; i < grey.length; i++)
				pixels[i] = (byte) grey[i];
			return 0;
		} catch (Exception e) {
			return 55;
		}
	}

	public long GetDeviceInfo(SGDeviceInfoParam info) {
		info.imageWidth = width;
		info.imageHeight = height;
		info.imageDPI = DPI;
		return 0;
	}

	public long ReadSerialNumber(byte[] serialNumber) {
		byte[] serial = System.getProperty("valdator.scanner.serial", "").getBytes();
		System.arraycopy(serial, 0, serialNumber, 0, Math.min(serial.length, serialNumber.length));
		return 0;
	}

	/** The finger on the glass now: 55 once the image is gone, as when the scanner is unplugged. */
	public long GetImageEx(byte[] image, long timeout, long quality) {
		long error = read();
		if (error == 0)
			System.arraycopy(pixels, 0, image, 0, pixels.length);
		return error;
	}

	/** The contrast: the grey values' standard deviation, 64 and over scoring 100. */
	public long GetImageQuality(long width, long height, byte[] image, int[] quality) {
		long n = width * height;
		double sum = 0, squares = 0;
		for (int i = 0; i < n; i++) {
			int grey = image[i] & 0xff;
			sum += grey;
			squares += grey * grey;
		}
		double mean = sum / n;
		quality[0] = (int) Math.min(100, Math.sqrt(squares / n - mean * mean) * 100 / 64);
		return 0;
	}

	/** 768 is ISO/IEC 19794-2, the one format made here. */
	public long SetTemplateFormat(short format) {
		return 0;
	}

	/** A record with one finger view holds at most 255 minutiae of 6 bytes each. */
	public long GetMaxTemplateSize(int[] size) {
		size[0] = 24 + 4 + 255 * 6 + 2;
		return 0;
	}

	public long CreateTemplate(SGFingerInfo fingerInfo, byte[] image, byte[] template) {
		FingerprintTemplate made = new FingerprintTemplate(
				new FingerprintImage(width, height, image, new FingerprintImageOptions().dpi(DPI)));
		byte[] record = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005, made);
		System.arraycopy(record, 0, template, 0, record.length);
		return 0;
	}

	/** The record's length, from its header: four bytes, high first, after "FMR\0" and the version. */
	public long GetTemplateSize(byte[] template, int[] size) {
		size[0] = ByteBuffer.wrap(template).getInt(8);
		return 0;
	}

	public long CloseDevice() {
		pixels = null;
		return 0;
	}

	public long Close() {
		return 0;
	}
}
