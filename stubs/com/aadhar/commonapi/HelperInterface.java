// Stand-in for the host app's callback type: the host owns it and hands an implementation to ValdaTorWrapper.
package com.aadhar.commonapi;

public interface HelperInterface {
	void handlerFunction(byte[] rawImage, int height, int width, int status, String errorMessage, boolean complete,
			byte[] isoData, int qualityScore, int finalNFIQ);
}
