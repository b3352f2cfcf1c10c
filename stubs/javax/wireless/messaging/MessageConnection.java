package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** WMA (JSR-120) message connection: only what SmsSender calls. */
public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
