/*
 * Billing stand-in. SMS sending is a billing service and is not rebuilt here: this is the
 * emulator's "sms:" connection, and its send always fails, so every purchase answers unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/** MicroEmulator opens Connector.open("sms://...") as org.microemu.cldc.sms.Connection. */
public class Connection implements MessageConnection, ConnectionImplementation {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) throws IOException {
		throw new IOException("SMS billing is not available: unpaid");
	}

	public void close() {
	}
}
