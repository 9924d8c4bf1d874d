/*
 * Stand-in for the phone's WMA 2.0 (JSR-205) MessageConnection. It replaces
 * MicroEmulator's WMA 1.1 interface, which has no multipart messages, the kind an
 * "mms:" connection sends.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	String BINARY_MESSAGE = "binary";

	String MULTIPART_MESSAGE = "multipart";

	Message newMessage(String type);

	Message newMessage(String type, String address);

	int numberOfSegments(Message message);

	Message receive() throws IOException;

	void send(Message message) throws IOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
