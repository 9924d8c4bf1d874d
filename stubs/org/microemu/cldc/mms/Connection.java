/*
 * Stand-in for the carrier's MMS service. MicroEmulator opens an "mms:" URL through
 * this class. Its messages are multipart ones, as on the phone; send writes the
 * content of each message's parts to a file named after its recipient, in the folder
 * named by the system property phone.outbox.
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!MULTIPART_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("an MMS message is a multipart message");
		}
		MmsMessage message = new MmsMessage();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String outbox = System.getProperty("phone.outbox");
		if (outbox == null) {
			throw new IOException("phone.outbox is not set");
		}
		String recipient = message.getAddress().substring("mms://".length());
		new File(outbox).mkdirs();
		try (OutputStream out = new FileOutputStream(new File(outbox, recipient))) {
			MessagePart[] parts = ((MultipartMessage) message).getMessageParts();
			for (int i = 0; i < parts.length; i++) {
				out.write(parts[i].getContent());
			}
		}
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	/**
	 * Throws on every call, unlike WMA's receive, which waits for an incoming message.
	 */
	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class MmsMessage implements MultipartMessage {

		private String address;

		private final Vector parts = new Vector();

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public void addMessagePart(MessagePart part) {
			parts.addElement(part);
		}

		public MessagePart[] getMessageParts() {
			MessagePart[] array = new MessagePart[parts.size()];
			parts.copyInto(array);
			return array;
		}
	}
}
