/*
 * Stand-in for the SMS centre (test and manual runs only; it is not part of the MIDlet).
 *
 * MicroEmulator opens "sms://..." by loading the class org.microemu.cldc.<protocol>.Connection and
 * calling ConnectionImplementation.openConnection(name, mode, timeouts) on a fresh instance; this
 * class comes first on the test class path and replaces the one in microemu-jsr-120, which does
 * nothing. It sends text messages only, to the connection's own address, and receives none.
 *
 * A text message to a plain number (sms://09123456789) is delivered: it is appended to the outbox
 * file (system property "sms.outbox", default target/sms-outbox.txt) as a line "To: <address>", the
 * text, and a line "----". A message to a number with a port (sms://+123:5000) goes to a service,
 * that is a purchase: it is answered unpaid with an IOException unless a test has called
 * markPaid(true), in which case it is delivered like any other message.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static final String PREFIX = "sms://";

    /** Set only by a test's own call to markPaid. */
    private static volatile boolean paid = false;

    /** The name the connection was opened with, e.g. "sms://09123456789" or "sms://+123:5000". */
    private String address;
    private boolean closed;

    /** Marks services (numbers with a port) as paid. For tests only. */
    public static void markPaid(boolean isPaid) {
        paid = isPaid;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        this.address = name;
        return this;
    }

    /**
     * The type is ignored: this always gives a text message, where JSR 120 builds a binary one for
     * "binary".
     */
    public Message newMessage(String type) {
        return new SmsTextMessage(address);
    }

    public Message newMessage(String type, String messageAddress) {
        return null;
    }

    public int numberOfSegments(Message message) {
        return 0;
    }

    /**
     * Returns null at once, where JSR 120 blocks until a message arrives.
     */
    public Message receive() throws IOException {
        return null;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String to = message.getAddress().substring(PREFIX.length());
        if (to.indexOf(':') >= 0 && !paid) {
            throw new IOException("service " + to + " answered: not paid");
        }
        File outbox = new File(System.getProperty("sms.outbox", "target/sms-outbox.txt"));
        synchronized (Connection.class) {
            outbox.getAbsoluteFile().getParentFile().mkdirs();
            try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                w.write("To: " + to + "\n");
                w.write(((TextMessage) message).getPayloadText());
                w.write("\n----\n");
            }
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
        closed = true;
    }
}
