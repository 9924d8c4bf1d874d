/*
 * Stand-in for the carrier's MMS service. MicroEmulator opens an "mms:" URL through
 * this class; send writes the payload of each binary message to a file named after
 * its recipient, in the folder named by the system property phone.outbox.
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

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
			out.write(((BinaryMessage) message).getPayloadData());
		}
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("receiving is not supported");
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static final class MmsMessage implements BinaryMessage {

		private String address;

		private byte[] payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public byte[] getPayloadData() {
			return payload;
		}

		public void setPayloadData(byte[] data) {
			this.payload = data;
		}
	}
}
