/*
 * Stand-in for the phone's WMA 2.0 (JSR-205) MultipartMessage, the message an MMS
 * connection sends: the members the MIDlet and the MMS stand-in call.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {

	void addMessagePart(MessagePart part);

	MessagePart[] getMessageParts();
}
