/*
 * Text message of the SMS centre stand-in (see Connection in this package).
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class SmsTextMessage implements TextMessage {

    private final String address;
    private String payloadText;

    public SmsTextMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Ignores its argument, unlike Message.setAddress, which sets the address.
     */
    public void setAddress(String address) {
    }

    public Date getTimestamp() {
        return null;
    }

    public String getPayloadText() {
        return payloadText;
    }

    public void setPayloadText(String text) {
        this.payloadText = text;
    }
}
