import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the code as a text SMS to sms://channel, then answers the SMS page: smsResult(true) once
 * sent, smsResult(false) on any failure.
 */
public class SmsSender implements Runnable {

	private gameSms sms;
	private String channel;
	private String code;

	public SmsSender(gameSms sms, String channel, String code) {
		this.sms = sms;
		this.channel = channel;
		this.code = code;
	}

	public void run() {
		MessageConnection conn = null;
		boolean sent = false;
		try {
			conn = (MessageConnection) Connector.open("sms://" + channel);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(code);
			conn.send(msg);
			sent = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Throwable t) {
		}
		sms.smsResult(sent);
	}
}
