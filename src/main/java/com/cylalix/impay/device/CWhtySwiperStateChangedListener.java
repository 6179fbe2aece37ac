/*
 * Callback interface for reader events: waiting, detection, plugging and Bluetooth bonding, swipe
 * and IC card detection, decoding, timeout, cancellation and errors. Results come back through
 * onDecodeCompleted, onGetKsnCompleted and onICResponse.
 */
package com.cylalix.impay.device;

public interface CWhtySwiperStateChangedListener {

	void onWaitingForDevice();
	void onWaitingForCardSwipe();

	
	void onDetected();
	void onNoDeviceDetected(); 
	
	void onDeviceUnplugged();
	void onDevicePlugged();
	void onTimeout();
	 
	 void onDetectIcc();
	 
	void onError(int errorState, String message);
	
	void onDetecteError(); 
	
	void onDetectNoBlueTooth();
	void onTradeCancel();
	 
	
	 void onDetectStart();
	 void onDecodingStart();
	 
	 void onInterrupted();
	 
	 void onBluetoothBounding();
	 void onBluetoothBounded();
	 void onCardSwipeDetected();
	 
	 /**
	  * Delivers a finished decode in one call, including the encrypted tracks with each track's
	  * encrypted length and separate key serial numbers for tracks and PIN.
	  */
	 void  onDecodeCompleted(String format,				
								String maskedPAN,		
								String encTracks,			
								int    encTrack1Length,		
								int    encTrack2Length,		
								int	   encTrack3Length,		
								String psamNo,				
								String tracks,				
								String encPwd,				
								String randomNumber,		
								String trackKsn,			
								String pwdKsn,
								String expiryDate,
								boolean isPiccTrack, String encryptedNo,String cardValidate);	
	 
	 
	 void  onGetKsnCompleted(String  ksn);
	 
	 
	 
	 
	 void  onICResponse(int resultCode, byte[] decodeResult, byte[] K0Array);
	 

	 void onDecodeError(int errorState);
	
	
	
 
	
}
