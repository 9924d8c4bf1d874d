/*
 * Stand-in for the phone's WMA 2.0 (JSR-205) MessagePart: one part of a multipart
 * message. It keeps the content, which the MMS stand-in sends.
 */
package javax.wireless.messaging;

public class MessagePart {

	private final byte[] content;

	/**
	 * Only the content is kept, unlike WMA's MessagePart.
	 */
	public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation, String encoding) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
