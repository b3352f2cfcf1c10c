package javax.wireless.messaging;

/** WMA (JSR-120) text message: only what SmsSender calls. */
public interface TextMessage extends Message {

	void setPayloadText(String data);
}
