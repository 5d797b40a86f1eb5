/*
 * Shows a form filled in from the launching intent's "shortcodeis" and "message" extras, and on
 * tapping Send sends the edited text as an SMS to the edited number through SmsManager. A spinner
 * stays up until a sent or delivered result arrives. Each send registers two new receivers for
 * those results. A successful send records the message in the sent SMS provider, shows a toast and
 * closes the screen. Each handled failure shows its own toast and leaves the form open.
 */
package com.garvelin.api.purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garvelin.R;

public class SendSMSActivity extends Activity  {
     /**
      * Phone holds the destination number and Msg the body; both start from the intent extras, and
      * the user can edit both.
      */
     EditText Phone,Msg;
     Button Send;
     /**
      * message and shortcodeis keep the extras, while Fshortcode and fmsg hold the field values
      * read when Send is tapped.
      */
     String fmsg,message,shortcodeis,Fshortcode;
     ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    setContentView(R.layout.sendsmsactivity);
    Phone = (EditText) findViewById(R.id.editText1);
    Msg = (EditText) findViewById(R.id.editText2);
    Send = (Button) findViewById(R.id.button1);
    message=getIntent().getStringExtra("message");
    shortcodeis=getIntent().getStringExtra("shortcodeis");
    Phone.setText(shortcodeis);
    Msg.setText(message);
    progressBar = new ProgressDialog(this);
    // Being cancelable lets the back key dismiss the spinner even when no result broadcast
    // arrives.
    progressBar.setCancelable(true);
    progressBar.setMessage("Please wait..");
    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    Send.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) 
        {
         // The fields are read at tap time, so any edits made after the screen opened are what
         // gets sent.
         Fshortcode=Phone.getText().toString();
         fmsg=Msg.getText().toString();
        sendSMS(Fshortcode,fmsg);      
        }   
    });        
  }
    
    //---sends an SMS message to the given short code---
    private void sendSMS(final String shortcodeisz,final String messagez) 
    {   
        // These action strings link the PendingIntents to the receivers below; each IntentFilter
        // must use the same action to get its result.
        String SENT = "SMS_SENT";
        String DELIVERED = "SMS_DELIVERED";
        progressBar.show();
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);         
        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(DELIVERED), 0);
        //---when the SMS has been sent---
        registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Result codes not listed here are ignored and leave the spinner showing.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:                              
                        progressBar.hide();
                        // The sent record uses the number and body that were actually sent, not
                        // the original extras.
                        ContentValues valuess = new ContentValues();
                        valuess.put("address", shortcodeisz);
                        valuess.put("body", messagez);
                        getContentResolver().insert(Uri.parse("content://sms/sent"), valuess);
                        Toast.makeText(getBaseContext(), "Message Sent Successfully !", 
                                Toast.LENGTH_LONG).show();
                        // The screen finishes only on success, so after any failure the user can
                        // retry from the same form.
                        finish();
                            break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(SendSMSActivity.this,"Request Failed", Toast.LENGTH_SHORT).show();
                        progressBar.hide();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(SendSMSActivity.this,"No service", Toast.LENGTH_SHORT).show();
                        progressBar.hide();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(SendSMSActivity.this,"Null PDU", Toast.LENGTH_SHORT).show();
                        progressBar.hide();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(SendSMSActivity.this,"Radio off", Toast.LENGTH_SHORT).show();
                        progressBar.hide();
                        break;
                }
            }
        }, new IntentFilter(SENT));
        //---when the SMS has been delivered---
        registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Delivery results only hide the spinner; either outcome ends the wait.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        progressBar.hide();
                        break;
                    case Activity.RESULT_CANCELED:
                        progressBar.hide();
                        break;                        
                }
            }
        }, new IntentFilter(DELIVERED));        
        // Both receivers are registered before sending, so an early result is not missed.
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(shortcodeisz, null, messagez, sentPI, deliveredPI);        
    }    
}
