package javax.wireless.messaging;

/** WMA (JSR-120) message, for SmsSender: the emulator has none. */
public interface Message {
}
