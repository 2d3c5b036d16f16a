/*
 * Stand-in for the SMS network and the company's SMS gateway, which can't be had here. It takes one SMS the app sent
 * (the caller reads the destination and text from wherever the phone's SmsManager put them), hands it to the server
 * (server.StubServer.handleMessage) if it is addressed to one of the server's numbers (VMNs), and delivers the
 * server's reply to the phone as the platform would: a reply for the SMS Retriever (sign-in, top-up) as
 * SmsRetriever.SMS_RETRIEVED_ACTION with the message and a SUCCESS status, any other reply ("ETOPUP.SR ...") as
 * android.provider.Telephony.SMS_RECEIVED with its PDUs. The tests (and a launcher) call it; the app does not.
 */
package smsgateway;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

public class SmsGateway {

    private final StubServer server;

    public SmsGateway(StubServer server) {
        this.server = server;
    }

    /**
     * Carries the SMS sent from fromMobile to destination: the server acts on it and its reply reaches the phone
     * (context) as a broadcast. Returns the reply, or null when destination is not a number of the server.
     */
    public String deliver(Context context, String destination, String text, String fromMobile) {
        if (!server.store().vmnNumbers().contains(destination)) {
            return null;
        }
        String reply = server.handleMessage(text, fromMobile);
        Intent intent;
        if (reply.startsWith("ETOPUP.SR")) {
            intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
            intent.putExtra("pdus", pdus(destination, reply));
            intent.putExtra("format", "3gpp");
        } else {
            intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
            intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, reply);
            intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        }
        context.sendBroadcast(intent);
        return reply;
    }

    /** 3GPP SMS-DELIVER PDUs from that number, the text in UCS-2, 70 characters a part. */
    static Object[] pdus(String from, String text) {
        List<Object> parts = new ArrayList<>();
        for (int start = 0; start < text.length(); start += 70) {
            byte[] ud = text.substring(start, Math.min(text.length(), start + 70)).getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00); // no service centre address
            pdu.write(0x04); // SMS-DELIVER, no more messages to send
            pdu.write(from.length());
            pdu.write(0x81); // unknown type of number, ISDN plan
            for (int i = 0; i < from.length(); i += 2) { // digits as swapped semi-octets, F-padded
                int high = i + 1 < from.length() ? Character.digit(from.charAt(i + 1), 10) : 0xF;
                pdu.write(high << 4 | Character.digit(from.charAt(i), 10));
            }
            pdu.write(0x00); // protocol id
            pdu.write(0x08); // data coding: UCS-2
            pdu.write(new byte[] {0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00}, 0, 7); // 2025-01-01 00:00:00 +0
            pdu.write(ud.length);
            pdu.write(ud, 0, ud.length);
            parts.add(pdu.toByteArray());
        }
        return parts.toArray();
    }
}
