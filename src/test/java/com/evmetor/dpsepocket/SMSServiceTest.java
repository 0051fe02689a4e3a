/*
 * Checks SMSService.sendSms against the local SMS gateway, first delivering one message and then
 * with the gateway unreachable.
 */
package com.evmetor.dpsepocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SmsGateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SMSServiceTest {
    @Test
    public void sendSmsDeliversTheMessageAndReturnsTheGatewaysReference() throws Exception {
        SmsGateway.start();
        SmsGateway.MESSAGES.clear();
        // The ampersands must arrive intact, so the text has to be encoded in the request.
        String reference = new SMSService().sendSms("Fee counter opens at 8 AM & closes at 2 PM", "0507654321");
        assertEquals(1, SmsGateway.MESSAGES.size());
        assertArrayEquals(new String[]{"0507654321", "Fee counter opens at 8 AM & closes at 2 PM", reference},
                SmsGateway.MESSAGES.get(0));
        Fixtures.gatewayDown();
        // On failure, sendSms returns a string beginning with the exception's class name in place
        // of a reference, and nothing is delivered.
        assertTrue(new SMSService().sendSms("Bus 12 is late", "0507654321").startsWith("java.net.ConnectException"));
        assertEquals(1, SmsGateway.MESSAGES.size());
    }
}
