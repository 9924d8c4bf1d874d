/*
 * Stand-in for the phone's file system. MicroEmulator opens a "file:" URL through
 * this class; the phone's path /a/mobile/picture/x.png is the folder named by the
 * system property phone.root plus the same path.
 */
package org.microemu.cldc.file;

import com.motorola.io.FileConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, FileConnection {

	private String path;

	private File file;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String root = System.getProperty("phone.root");
		if (root == null) {
			throw new IOException("phone.root is not set");
		}
		Connection connection = new Connection();
		connection.path = name.substring("file://".length());
		connection.file = new File(root, connection.path);
		return connection;
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public String[] list() throws IOException {
		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("not a folder: " + path);
		}
		Arrays.sort(files);
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = path + files[i].getName() + (files[i].isDirectory() ? "/" : "");
		}
		return paths;
	}

	public long fileSize() {
		return file.length();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(new FileInputStream(file));
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(new FileOutputStream(file));
	}

	public void create() throws IOException {
		if (!file.createNewFile()) {
			throw new IOException("cannot create " + path);
		}
	}

	public boolean delete() {
		return file.delete();
	}

	public boolean canWrite() {
		return file.canWrite();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public void close() {
	}
}
