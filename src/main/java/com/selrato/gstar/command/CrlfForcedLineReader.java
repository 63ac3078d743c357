/*
 * Reads lines that end only at a CR LF pair, so a lone CR or LF stays inside the line; "A\rB\r\n"
 * gives "A\rB".
 */
package com.selrato.gstar.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public final class CrlfForcedLineReader extends BufferedReader {
	private final static char CR = '\r';
	private final static char LF = '\n';

	public CrlfForcedLineReader(Reader reader) {
		super(reader);
	}

	@Override
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean lastCharCr = false;
		synchronized (lock) {
			for (;;) {
				int ch = read();
				if ( ch == -1) {
					break;
				}
				if (lastCharCr && ch==LF) {
					return sb.substring(0, sb.length() - 1); //strip last CR
				}
				if (ch == CR) {
					lastCharCr = true;
				} else {
					lastCharCr = false;
				}
				sb.append((char) ch);
			}
		}
		String result = sb.toString();
		// Text left at end of stream is returned without a terminator; an empty remainder means
		// end of stream, while an empty CR LF line returned "" above.
		if (result.length() == 0) { //means EOF
			result = null;
		}
		return result;
	}
}
