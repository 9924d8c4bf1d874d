/*
 * Stand-in for Motorola's file API (com.motorola.io.FileConnection), which only
 * the phone holds: the members that MediaUtil calls. The connection behind it is
 * org.microemu.cldc.file.Connection, on a folder of this machine.
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {

	boolean exists();

	boolean isDirectory();

	/** Full paths of the folder's entries. */
	String[] list() throws IOException;

	long fileSize() throws IOException;

	DataInputStream openDataInputStream() throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;

	void create() throws IOException;

	boolean delete() throws IOException;

	boolean canWrite();

	boolean isHidden();

	void close() throws IOException;
}
