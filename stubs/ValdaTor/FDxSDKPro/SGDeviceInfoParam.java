// Stand-in for the scanner maker's SDK (see JSGFPLib): what GetDeviceInfo reports.
package ValdaTor.FDxSDKPro;

public class SGDeviceInfoParam {
	public int imageWidth;
	public int imageHeight;
	public int imageDPI;
}
