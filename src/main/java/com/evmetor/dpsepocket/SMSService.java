/*
 * Sends a text message through a SOAP web service with ksoap2 and returns what the service
 * answered. sendSms stores the message and number in fields, runs SMSAsync and waits on get()
 * until the background call finishes, so the caller blocks for the whole request even though the
 * call itself runs on another thread.
 */
package com.evmetor.dpsepocket;

import android.os.AsyncTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SMSService {

    private static final String OPERATION_NAME = "SubmitMessage";
    private static final String SOAP_ACTION = "http://tempuri.org/SubmitMessage";
    private static final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ADDRESS = "http://synapse.vectramind.com/API/SYNAPSEWS.ASMX";

    /**
     * Shared with SMSAsync, which reads smsMsg and smsNumber when it runs; a later sendSms call
     * overwrites them.
     */
    String smsMsg = "", smsNumber = "", smsReference = "";
    public SMSService(){

    }

    public String sendSms(String msg, String number) {
        this.smsMsg = msg;
        this.smsNumber = number;
        SMSAsync sms = new SMSAsync();
        try {
            smsReference = sms.execute().get();
        } catch (Exception exception) {
            // An interrupted or failed wait returns the exception text in place of the service
            // reply.
            smsReference = exception.toString();
        }
        return smsReference;
    }

    class SMSAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {

        }
        @Override
        protected String doInBackground(String... params) {
            String fromservice = "";
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);
            request.addProperty("UserName", "SMS_USERNAME");
            request.addProperty("Password", "SMS_PASSWORD");
            request.addProperty("Message", smsMsg);
            request.addProperty("oMesgType", "0");
            request.addProperty("SenderID", "SMS_SENDER_ID");
            request.addProperty("MsgDestinations", smsNumber);
            request.addProperty("DLREnable", "1");
            // SOAP 1.1 envelope; dotNet makes ksoap2 encode the request the way .NET ASMX services
            // expect.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE se = new HttpTransportSE(SOAP_ADDRESS);
              try{
                  se.call(SOAP_ACTION, envelope);
                    Object response = envelope.getResponse();
                    fromservice = response.toString();
              }catch (Exception exception){
                // Transport errors and a null response both end here, so the returned text is
                // either the reply or an exception description.
                fromservice = exception.toString();
              }
            return fromservice;
      }
    }
}
