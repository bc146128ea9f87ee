/*
 * Stand-in for the SMS centre (test and manual runs only; it is not part of the MIDlet).
 *
 * MicroEmulator opens "sms://..." by loading the class org.microemu.cldc.<protocol>.Connection and
 * calling ConnectionImplementation.openConnection(name, mode, timeouts) on a fresh instance; this
 * class comes first on the test class path and replaces the one in microemu-jsr-120, which does
 * nothing.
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

    /** The address after "sms://", e.g. "09123456789" or "+123:5000". */
    private String address;
    private boolean closed;

    public Connection() {
    }

    /** Marks services (numbers with a port) as paid. For tests only. */
    public static void markPaid(boolean isPaid) {
        paid = isPaid;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (name == null || !name.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        this.address = name.substring(PREFIX.length());
        this.closed = false;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address == null ? null : PREFIX + address);
    }

    public Message newMessage(String type, String messageAddress) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        return new SmsTextMessage(messageAddress);
    }

    public int numberOfSegments(Message message) {
        if (!(message instanceof TextMessage)) {
            return 0;
        }
        String text = ((TextMessage) message).getPayloadText();
        int length = text == null ? 0 : text.length();
        return length <= 160 ? 1 : (length + 152) / 153;
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS centre stand-in does not receive messages");
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(message instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are supported");
        }
        String to = message.getAddress();
        if (to == null) {
            to = address;
        } else if (to.startsWith(PREFIX)) {
            to = to.substring(PREFIX.length());
        }
        if (to == null || to.length() == 0 || to.startsWith(":")) {
            throw new IllegalArgumentException("no destination number");
        }
        boolean service = to.indexOf(':') >= 0;
        if (service && !paid) {
            throw new IOException("service " + to + " answered: not paid");
        }
        String text = ((TextMessage) message).getPayloadText();
        deliver(to, text == null ? "" : text);
        if (message instanceof SmsTextMessage) {
            ((SmsTextMessage) message).markSent();
        }
    }

    private static void deliver(String to, String text) throws IOException {
        File outbox = new File(System.getProperty("sms.outbox", "target/sms-outbox.txt"));
        synchronized (Connection.class) {
            File parent = outbox.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
                w.write("To: " + to + "\n");
                w.write(text);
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
