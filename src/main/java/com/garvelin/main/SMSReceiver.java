/*
 * Handles incoming SMS broadcasts by rebuilding each message part from its raw PDU bytes and
 * reading its user data as characters. From the part after the first colon it takes five
 * characters as a code and rebroadcasts it in-process under the action "bubbly.sms" with the extra
 * "message". A readable summary of every part is built up and logged only in debug builds. Any
 * exception is caught and printed, so a malformed part silently stops the remaining parts.
 */
package com.garvelin.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.garvelin.littleendian.BuildConfig;

public class SMSReceiver extends BroadcastReceiver 
{ 

     Activity activity;

     public static final String ACTION = "bubbly.sms";
    static boolean listenForSms;


    @Override
    public void onReceive(Context context, Intent intent) 
     { 
     	String toast = "";
     	try
     	{
     	
     	Bundle bundle = intent.getExtras();  
     	
     	
     	     if(bundle != null)
            {  
     	     
     	      // The "pdus" extra holds one byte array per message part; each part is handled and
     	      // broadcast separately.
     	      Object[] pdusObj = (Object[]) bundle.get("pdus");  

     	      
     	      SmsMessage[] messages = new SmsMessage[pdusObj.length];

     	      for(int i = 0; i < messages.length; i++)  
                  {  
                       
                       messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);    
                       toast+= "Binary SMS from " + messages[i].getOriginatingAddress() + " :"; 
                       toast+="\nBINARY MESSAGE: "; 	                     
	                       
                       byte[] data = messages[i].getUserData(); //Getting message data in bytes format
                       for(int index=0; index < data.length; ++index)  
                       {  
                    	   toast=toast+Byte.toString(data[index]);
                       }
                       
                       toast+="\nTEXT MESSAGE (FROM BINARY): "; 
                       String message = "";
                       for(int index=0; index < data.length; ++index)  
                       { 
                    	   // Each signed byte is cast straight to a char, so only ASCII text comes
                    	   // through unchanged; bytes above 127 become chars in the 0xFF80–0xFFFF
                    	   // range.
                    	   message = message+Character.toString((char)data[index]);
                       }
                      // the code is the first five characters after the first ':'
                      message = message.split(":")[1].substring(0,5).trim();
                       // For user data "PIN:48213 ok", the split gives "48213 ok" and the first
                       // five characters give "48213", which is sent here.
                       Intent SmsIntent = new Intent(ACTION);
      			  	   SmsIntent.putExtra("message", message);    		
      			  	   // The local broadcast reaches only receivers registered in this process.
      			  	   LocalBroadcastManager.getInstance(context).sendBroadcast(SmsIntent);
                      
                       toast = toast + message+"\n";                      
                  }
     	        
     	      // BuildConfig sets DEBUG to false, so the summary is not logged in this build.
     	      if (BuildConfig.DEBUG) {
     	          Log.d("SMSReceiver",toast);
     	      }
                   

            } 
     	     
     
     	} catch(Exception e) 
     	{ 
     		// Also catches text with no colon or fewer than five characters after it; no broadcast
     		// is sent for that part or later ones.
     		e.printStackTrace();
     	}
     }
     



  
}
