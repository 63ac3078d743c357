/*
 * Gives a command access to the output and input streams, a lock object and a way to release them.
 */
package com.selrato.gstar.command;

import java.io.InputStream;
import java.io.OutputStream;

public interface IOStreamProvider {
	public OutputStream getOutputStream() throws Exception;
	public InputStream getInputStream() throws Exception;
	public Object getLock();
	public void release();
}
