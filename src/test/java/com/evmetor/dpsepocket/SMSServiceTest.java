package com.evmetor.dpsepocket;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SmsGateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSServiceTest {
    @Test
    public void sendSmsDeliversTheMessageToTheNumber() throws Exception {
        SmsGateway.start();
        SmsGateway.MESSAGES.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new SMSService().sendSms("Fee counter opens at 8 AM & closes at 2 PM", "0507654321");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, SmsGateway.MESSAGES.size());
        assertArrayEquals(new String[]{"0507654321", "Fee counter opens at 8 AM & closes at 2 PM"},
                new String[]{SmsGateway.MESSAGES.get(0)[0], SmsGateway.MESSAGES.get(0)[1]});
    }
}
