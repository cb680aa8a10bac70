/*
 * Wraps a fingerprint-reader library for an Android app and reports each capture to a
 * HelperInterface handler. SetApplicationContext must run before InitDevice, because InitDevice
 * reads the stored Activity. InitDevice ends any earlier session, opens the reader, and records
 * image size, serial number and model. BeginCapture then reads one image on a background thread,
 * scores its quality, optionally builds an FMR template, and passes everything to the handler.
 * errno is shared by the caller's thread and the capture thread, and writeLog appends progress
 * lines to hourly files on external storage.
 */
package com.valdator;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFingerInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.aadhar.commonapi.HelperInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ValdaTorWrapper {
	private int deviceType = 0;
	private int deviceID = 0;
	private int deviceVendorID = 100;
	private int thrQuality;
	private int captureTimeout;
	private String deviceMake = "ValdaTor";
	private String deviceModel = "";
	private String biometricDataType = "";
	private String deviceSerialNumber = "";
	/**
	 * Last library status; written by InitDevice, UnInitDevice, getFMR and the capture thread.
	 */
	private int errno = 0;
	/**
	 * Image dimensions are zero until InitDevice succeeds, and they size the capture buffer.
	 */
	private int imageHeight = 0;
	private int imageWidth = 0;
	private int imageResolution = 0;
	
	/**
	 * Codes that may be stored in deviceID; InitDevice chooses between HAMSTER_IV and
	 * HAMSTER_PRO_20 by image height.
	 */
	private int HAMSTER_PLUS = 3;           
	private int HAMSTER_IV = 4;  
	private int HAMSTER_PRO_20 = 5; 
	
	/**
	 * Null means no open session; each failing step in InitDevice, and UnInitDevice, resets it to
	 * null.
	 */
	private JSGFPLib sgfplib = null;
	private Thread captureThread = null;
	
	public static final String ACTION_USB_PERMISSION = "com.aadhar.commonapi.USB_PERMISSION";
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
    	public void onReceive(Context context, Intent intent) {
    		writeLog("USB broadcast: " + intent.getAction());
    	}
    };
    /**
     * These USB fields are static, so all instances share them.
     */
    public static UsbManager mManager;
    public static UsbDevice mDevice;
    public static UsbDeviceConnection mDeviceConnection;
    public static UsbInterface mInterface;
    public static PendingIntent mPermissionIntent = null;
    
    HelperInterface hlpobjsecugen=null;
    /**
     * The helper receives every capture result through handlerFunction.
     */
    public ValdaTorWrapper(HelperInterface obj){
    	writeLog("before  helper");
    	 	hlpobjsecugen=obj;
    	writeLog("inside helper");
    }
    
    private Activity context;
    /**
     * A context that is not an Activity makes the cast throw, which is caught and gives false.
     */
    public boolean SetApplicationContext(Context mcontext) {
		writeLog("SetApplicationContext called ");
		boolean blnResponse=false;
		try {
			this.context=(Activity) mcontext;
			mManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
			 IntentFilter filter = new IntentFilter();
	         filter.addAction(ACTION_USB_PERMISSION);
	         filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	         filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	         this.context.registerReceiver(mUsbReceiver, filter);
	         // InitDevice replaces this library object with a new one.
	         sgfplib = new JSGFPLib((UsbManager) mcontext.getSystemService(Context.USB_SERVICE));
			 
	         blnResponse=true;
		} catch (Exception ex) {
			writeLog("SetApplicationContext: " + ex.getMessage());
			blnResponse=false;
		}
		return blnResponse;
	}

	/**
	 * Each clock hour gets its own file via the yyyyMMddHH name, each entry starts with a
	 * seconds-level stamp line, and any exception is swallowed so logging never reaches the
	 * caller.
	 */
	@SuppressLint("SimpleDateFormat") 
	public static void writeLog(String strLog) {
		
			try {
				boolean isNewFile=false;
				String Dir = Environment.getExternalStorageDirectory().getPath() + "/valdator";
				String FileName;
				String logTime;
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
				String FileNameFormate = dateFormat.format(new Date());
				FileName = Dir + "/Log_" + FileNameFormate + ".txt";
				dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				logTime = dateFormat.format(new Date());
				File f = new File(Dir);
				if (f.exists() == false) {
					new File(Dir).mkdirs();
				}
				File logFile = new File(FileName);
				if (!logFile.exists()) {
					isNewFile=true;
					logFile.createNewFile();
				}
				FileOutputStream fOut = new FileOutputStream(logFile, true);
				try (OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
					// The first entry of a new file has no leading newline, so the file does not
					// open with a blank line.
					if(isNewFile){
						myOutWriter.append(logTime + "\n" + strLog);
					}
					else{
						myOutWriter.append("\n" + logTime + "\n" + strLog);
					}
					myOutWriter.flush();
				}
			} catch (Exception exp) {
				
			}
	}
	
	public int GetAttachedDeviceID(){
		return this.deviceID;
	}
	
	public int GetAttachedDeviceVendorID(){
		return this.deviceVendorID;
	}

	public String GetDeviceMake(){
		return this.deviceMake;
	}
	public String GetDeviceModel(){
		return this.deviceModel;
	}
	public String GetDeviceSerialNumber(){
		return this.deviceSerialNumber;
	}
	public int GetDeviceType(){
		return this.deviceType;
	}
	
	public void SetFingerprintBiometricDataType(String biodatatype){
		this.biometricDataType = biodatatype;
	}
	public void SetThresholdQuality(int quality){
		this.thrQuality = quality;
	}
	public void SetCaptureTimeout(int timeout){
		this.captureTimeout = timeout;
	}

	/**
	 * Returns 0 on success or the code from the first failing step. An image height of 400 selects
	 * HAMSTER_PRO_20/"HU20" and 336 selects HAMSTER_IV; any other height leaves deviceID and
	 * deviceModel as they were.
	 */
	public int InitDevice(int deviceTypeId){
		UnInitDevice();
		deviceType = deviceTypeId;
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
       
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
        sgfplib = new JSGFPLib((UsbManager)
		context.getSystemService(Context.USB_SERVICE));
		
		// 255: let the library detect the attached device
		errno = (int)sgfplib.Init(255L);	
		// Each failing stage undoes the stages before it in reverse order before dropping the
		// library.
		if (errno != 0){
			sgfplib=null;
		}else{
			errno = (int)sgfplib.OpenDevice(0L);
			if (errno != 0){   	
				sgfplib.Close();    
				sgfplib=null;
			}else{ 
				SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
				errno = (int)sgfplib.GetDeviceInfo(deviceInfo);
				if (errno != 0 ){
					sgfplib.CloseDevice();
					sgfplib.Close();
					sgfplib=null;
				} else {								
					imageHeight = deviceInfo.imageHeight;        
					imageWidth = deviceInfo.imageWidth;           
					imageResolution = deviceInfo.imageDPI; 
					// All 15 bytes are decoded with the default charset; the trailing zero bytes
					// of a shorter serial are trimmed.
					byte[] szSerialNumber = new byte[15];
					// This call's status is not stored in errno, so it does not change the return
					// value.
					sgfplib.ReadSerialNumber(szSerialNumber);										
					deviceSerialNumber = new String(szSerialNumber).trim();
					if(imageHeight==400){
						deviceID=HAMSTER_PRO_20;
						deviceModel="HU20";
					}else if(imageHeight==336){
						deviceID=HAMSTER_IV;
						deviceModel="HSDU04P";
					}
					
				}
			}
		}
		return errno;
	}
	private ContentResolver getContentResolver() {
		return null;
	}
	/**
	 * Needs a successful InitDevice, because sgfplib and the image size come from it. Each call
	 * starts a new thread and replaces the stored captureThread reference.
	 */
	public void BeginCapture(){
		captureThread = new Thread() {
			@SuppressWarnings("null")
			public void run() {
				
				int NFIQVal = 0;
				byte[] iso_template = null;
			    // One byte per pixel, so the buffer holds imageWidth times imageHeight bytes.
			    byte[] image_data = new byte[imageWidth * imageHeight];
			    int[] quality = new int[1];
			    boolean complete = false;
			    int status=0;
			    do {
			    	errno = (int) sgfplib.GetImageEx(image_data, captureTimeout, thrQuality);
			    	if (errno == 0) {
			    		errno = (int) sgfplib.GetImageQuality(imageWidth, imageHeight, image_data, quality);
			    		if (errno == 0) {
			    			if (quality[0] >= thrQuality) {
			    			    // Bands of 20: 85 gives 1, 45 gives 3, and 19 gives 5.
			    			    NFIQVal = getNFIQ(quality[0]);
			    			    if (biometricDataType.equalsIgnoreCase("fmr")){ 
			    			    	iso_template = getFMR(image_data, imageWidth, imageHeight, 0, quality[0]);
			    			    }
			    			    complete = true;
			    			    // getFMR may have changed errno, so a failed template is reported
			    			    // as a nonzero status with a null template.
			    			    status=errno;
			    			}
			    		} else {
			    			complete = true;
			    			status=errno;
			    		}
		    		} else {
		    			complete = true;
		    			status=errno;
		    		}
			    	
			    	// Every path through one pass sets complete or leaves quality at or above the
			    	// threshold, so the loop ends after a single call to GetImageEx. A quality score
			    	// under the threshold on an image that was read gives 54; a failed call keeps its code.
			    	if(!complete && quality[0] < thrQuality){
			    		complete = true;
			    		// 54: timed out
	    				errno = 54;
	    				status=errno;
	    				
			    	}
			    	
			    	// The handler runs on the capture thread, not on the caller's thread.
			    	CallHandler(image_data, imageHeight, imageWidth, status, getErrorMessage(errno), complete, iso_template, quality[0], NFIQVal);	
			    	
			    	
			    } while (complete == false && quality[0] < thrQuality); 
			    // Releases the buffer reference once the handler has returned.
			    image_data=null;
			    System.gc();	
			    
			}
			
			
			private void CallHandler(byte[] rawImage,int height,int width,int status, String errorMessage,boolean complete, byte[] isoData,int qualityScore, int finalNFIQ){
				
				hlpobjsecugen.handlerFunction(rawImage,height,width,status,errorMessage,complete,isoData,qualityScore,finalNFIQ);
			}
			
		 };
		captureThread.start();
	}
	/**
	 * This always returns 0. It first waits for a running capture, unless called from its handler.
	 * The first close error is left in errno, and the library is closed even if CloseDevice failed.
	 */
	public int UnInitDevice() {
			// A thread that joined itself would never return, so the join is skipped when the
			// handler calls in.
			if (captureThread != null && captureThread != Thread.currentThread()) {
				try {
					captureThread.join();
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the caller can still see it, and closing
					// continues.
					Thread.currentThread().interrupt();
				}
			}
			if (sgfplib != null) {
				errno = (int) sgfplib.CloseDevice();
				int closeError = (int) sgfplib.Close();
				if (errno == 0)
					errno = closeError;
			}
			sgfplib = null;

			return 0;
	}
	
	/**
	 * Copies the image and shifts values read as signed bytes: 6 to 126 drop by 3, so 100 becomes
	 * 97, while bytes with the high bit set read as negative and stay as they are. image_data must
	 * not be longer than width times height, or arraycopy throws.
	 */
	private byte[] contrastStrech(byte[] image_data, int width, int height){
		byte[] img = new byte[width * height];
		int[] histogram = new int[256];

		System.arraycopy(image_data, 0, img, 0, image_data.length);
		for (int iy = 0; iy < img.length; iy++){
		    int val = img[iy];
		    if (val < 127 && val > 5){
				val -= 3;
		    }else if (val > 127 && val < 252){
		    	val += 3; 
		    }
		    img[iy] = (byte) val;
		}
		 
		 
		return img;
	}
	/**
	 * Bands are inclusive at their lower bound: 80 gives 1, 79 gives 2, and exactly 20 gives 4.
	 */
	private int getNFIQ(int qualityScore){
		if (qualityScore >= 80)
            return 1;
        if (qualityScore >= 60)
        	return 2;
        if (qualityScore >= 40)
        	return 3;
        if (qualityScore >= 20)
        	return 4;
        
        //else less then 20
        return 5;
	}
	/**
	 * Only codes 6, 54 and 55 have text; any other code, 0 included, gives an empty string.
	 */
	private String getErrorMessage(int iError){
	        String errmsg = "";
	        switch (iError){
	        case 6:
	        	errmsg = "DLL Loading Error ";
	        	break;
	        case 54:
	        	errmsg="Timed Out"; break;
	        case 55:
	        	errmsg="Device Not found"; break;
	         default:
	        	 break;
	        }
	        
	        return errmsg;
	}
	
	/**
	 * Sets the template format, builds a template into a buffer of the maximum size, then trims it
	 * to the size the library reports. Any failing step returns null, leaving its code in errno.
	 */
	private byte[] getFMR(byte[] image_data, int width, int height,int finger_pos,int image_quality){
		errno = (int)sgfplib.SetTemplateFormat((short) 768);
		if(errno==0) {
			int []maxSize=new int[1];
			int []size=new int[1];
			
			SGFingerInfo fingerinfo = new SGFingerInfo();
	        fingerinfo.FingerNumber = finger_pos;
	        fingerinfo.ImageQuality = image_quality;
	        fingerinfo.ViewNumber = 0;
	        fingerinfo.ImpressionType = 0;
        	errno = (int)sgfplib.GetMaxTemplateSize(maxSize);
			byte[] tmp_template=new byte[maxSize[0]];
        	errno = (int)sgfplib.CreateTemplate(fingerinfo, image_data, tmp_template);
			
			if(errno==0){
				
				errno=(int) sgfplib.GetTemplateSize(tmp_template,size);
				
				if(errno==0){
					byte[] template = new byte[size[0]];
					// Copies only the used prefix; for example, a reported size of 400 keeps bytes
					// 0 to 399 of the larger buffer.
					for(int i=0;i<size[0];i++)
	        		{
	        			template[i] = tmp_template[i];
	        		}
				return template;
				}	
				else
					return null;
			}
			else
				return null;
		}
		else 
			return null;
	}

}
