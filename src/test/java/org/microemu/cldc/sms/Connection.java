package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Test-only: MicroEmulator's Connector opens "sms://..." through the class org.microemu.cldc.sms.Connection.
 * Like MicroEmulator without it, it opens nothing (every send fails, unpaid) until a test sets paid;
 * then it takes each message as sent and paid, and keeps its address and text in sent.
 */
public final class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid;
    public static final Vector sent = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!paid) {
            throw new ConnectionNotFoundException(name);
        }
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        sent.addElement(((Text) message).address + " " + ((Text) message).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
