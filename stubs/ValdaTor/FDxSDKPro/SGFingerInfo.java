// Stand-in for the scanner maker's SDK (see JSGFPLib): what CreateTemplate is told of the finger.
package ValdaTor.FDxSDKPro;

public class SGFingerInfo {
	public int FingerNumber;
	public int ImageQuality;
	public int ViewNumber;
	public int ImpressionType;
}
