/*
 * Sends one text command over a stream pair borrowed from an IOStreamProvider and parses the
 * reply, with subclasses supplying body parsing and command building through hook methods.
 * process() starts a watcher thread, fetches fresh streams, then under the provider's lock writes
 * the command and calls parse(), which reads a two-character reply code and dispatches to an ASCII
 * or binary body parser. ASCII bodies are read as comma-separated rows up to an "EN" line, and
 * each row becomes the cursor that token() and its typed variants walk. Error replies fill
 * errorInfos and set commuExceptionOccurred, which hasError() and the watcher both read. The same
 * instance also builds commands by pushing tokens into tokenList and joining them with commas.
 */
package com.selrato.gstar.command;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandProcessor {

	/**
	 * Only isExpectingAscii() reads this; the type actually received is kept in outputType, which
	 * starts null and is set when a reply code is 'A' or 'B'.
	 */
	OutputType expectedOutputType = OutputType.OUTPUT_ASCII;

	DataInputStream din;
	OutputStream os;
	InputStream is;
	IOStreamProvider streamProvider;

	protected BufferedReader reader;

	/**
	 * Row cursor set by setCurrentLine() and advanced by token(); it is meaningful only while a
	 * body row is being parsed.
	 */
	private List<String> currentLineTokens;
	private int currentLineTokenIndex;
	OutputType outputType;

	/**
	 * Grows with every readErrors() call and nothing here clears it, so a reused instance keeps
	 * earlier errors.
	 */
	List<ErrorInfo> errorInfos = new ArrayList<ErrorInfo>();

	/**
	 * Set only on a malformed or denied reply; together with processCompleted it tells
	 * TimeoutChecker not to release the socket.
	 */
	boolean commuExceptionOccurred = false;
	boolean processCompleted = false;

	/**
	 * Running count of bytes taken through the din helpers and read(); characters read through
	 * reader are not counted.
	 */
	int readByteLength;
	String sentCommand;

	ErrorLog elog;
	/**
	 * With the default below the watcher waits 3000 + 10000 = 13000 ms; see
	 * getProcessTimeoutMillis().
	 */
	protected int initialTimeoutMillis = 3000;
	protected int commuTimeoutMillis = 10000;
	/**
	 * Taken from the binary header as its first int minus 8.
	 */
	long dataLength;
	short flag;
	short reserve1;
	short reserve2;

	short headerSum;

	public static class DeniedResponseException extends Exception {
		private static final long serialVersionUID = -8116070901508419956L;

		public DeniedResponseException() {
			super();
		}

		public DeniedResponseException(String detailMessage) {
			super(detailMessage);
		}

	}

	public static class MalformattedResponseException extends Exception {

		private static final long serialVersionUID = -2777241340617051208L;

		public MalformattedResponseException() {
			super();
		}

		public MalformattedResponseException(String detailMessage) {
			super(detailMessage);
		}

	}

	public static class WriteCommandFailedException extends Exception {
		private static final long serialVersionUID = 2864673448493835993L;

		public WriteCommandFailedException() {
			super();
		}

		public WriteCommandFailedException(String detailMessage) {
			super(detailMessage);
		}
	}

	public interface ErrorLog {
		void e(String tag, String message);
	}

	public static class ErrorInfo {
		public int no;
		public int commandPos;
		public int paramPos;

		public ErrorInfo(int no, int commandPos, int paramPos) {
			this.no = no;
			this.commandPos = commandPos;
			this.paramPos = paramPos;
		}
	}

	public interface Setupper {
		void setupCommandProcessor(CommandProcessor processor);
	}

	public void setErrorlog(ErrorLog elog) {
		this.elog = elog;
	}

	protected void logError(String msg) {
		if (elog != null) {
			elog.e(this.getClass().getSimpleName(), msg);
		}
	}

	/**
	 * Each number:number:number match becomes one ErrorInfo of (no, commandPos, paramPos); for
	 * example "1:2:0,5:3:1" adds two entries, and text with no triple adds nothing.
	 */
	protected void readErrors(String errorLine) {
		Pattern errorCodeParts = Pattern.compile("(\\d+):(\\d+):(\\d+)");
		Matcher m = errorCodeParts.matcher(errorLine);
		while (m.find()) {
			errorInfos.add(new ErrorInfo(Integer.valueOf(m.group(1)), Integer
					.valueOf(m.group(2)), Integer.valueOf(m.group(3))));
		}
		// The duplicate check covers the whole accumulated list and only logs; two entries with
		// commandPos 2 give a set of size 1 against a list of size 2.
		Set<Integer> commandPosSet = new HashSet<Integer>();
		for (ErrorInfo e : errorInfos) {
			commandPosSet.add(e.commandPos);
		}
		if (commandPosSet.size() != errorInfos.size()) {
			this.logError("multi error code for single command");
		}
	}

	public boolean hasError() {
		return commuExceptionOccurred || hasErrorResp();
	}

	public boolean hasErrorResp() {
		return !errorInfos.isEmpty();
	}

	public int getErrorNo() {
		return getErrorNo(0);
	}

	/**
	 * An index at or past the end returns 0, as does index 0 on an empty list, so 0 also means no
	 * error was recorded.
	 */
	public int getErrorNo(int index) {
		return (index < errorInfos.size()) ? errorInfos.get(index).no : 0;
	}

	/**
	 * A new list is returned so callers cannot change errorInfos itself; the ErrorInfo objects
	 * inside are shared.
	 */
	public List<ErrorInfo> getErrorInfos() {
		return new ArrayList<ErrorInfo>(errorInfos);
	}

	/**
	 * The watcher starts before the streams are fetched, so its timeout also covers stream setup,
	 * and parse() runs under the provider's lock so processors sharing that lock take turns on the
	 * stream. processCompleted is set only when parse() returns normally.
	 */
	public void process(String command) throws Exception {
		sentCommand = command;
		startTimeoutCheck();
		setupForParse();
		synchronized (getCommuLock()) {
			parse(command);
			postParse();
		}
		processCompleted = true;
	}

	private void postParse() {

	}

	/**
	 * A failed run also counts as completed here, so the watcher leaves the socket alone after an
	 * error reply.
	 */
	public boolean isProcessCompleted() {
		return processCompleted || commuExceptionOccurred;
	}

	protected int getProcessTimeoutMillis() {
		return getInitialTimeoutMillis() + getCommuTimeoutMillis();
	}

	protected void startTimeoutCheck() {
		int timeoutMillis = getProcessTimeoutMillis();
		Thread watchThread = new Thread(new TimeoutChecker(timeoutMillis, this));
		watchThread.start();
	}

	/**
	 * Sleeps once for the whole timeout, then releases the provider's socket only if the run has
	 * neither finished nor failed; an interrupt during the sleep ends it without releasing.
	 */
	static class TimeoutChecker implements Runnable {
		int durationMillis;
		CommandProcessor cp;
		public TimeoutChecker(int durationMillis, CommandProcessor cp) {
			this.durationMillis = durationMillis;
			this.cp = cp;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(durationMillis);
			} catch (InterruptedException e) {
				return;
			}
			if (!cp.isProcessCompleted()) {
				cp.releaseSocket();
			}
		}
	}

	/**
	 * Streams are fetched anew on every call, and din wraps the input so the reply header can be
	 * read as raw bytes before reader takes over.
	 */
	public void setupForParse() throws Exception {

		this.os = getOutputStream();
		this.is = getInputStream();
		this.din = new DataInputStream(this.is);
	}

	public void setInitialTimeoutMillis(int initialTimeoutMillis) {
		this.initialTimeoutMillis = initialTimeoutMillis;
	}

	protected int getInitialTimeoutMillis() {
		return this.initialTimeoutMillis;
	}

	public int getCommuTimeoutMillis() {
		return commuTimeoutMillis;
	}

	public void setCommuTimeoutMillis(int getterOutputWaitTimeMillis) {
		this.commuTimeoutMillis = getterOutputWaitTimeMillis;
	}

	protected void parse(String command) throws Exception {

		try {
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(this.os, "UTF-8"));
			// The command ends with CR LF, the same terminator CrlfForcedLineReader splits reply
			// lines on.
			writer.write(command + "\r\n");
			writer.flush();
		} catch (IOException e) {
			logError("failed to write command" + command);
			throw e;
		}
		long startTime = System.currentTimeMillis();

		// c1 must be 'E', and c2 selects error ('1' or '2'), empty ('0'), ASCII ('A') or binary
		// ('B'). Because readByte() sign-extends, a high byte such as 0xC3 appears as 65475 in the
		// log below.
		char c1 = readByte();
		char c2 = readByte();
		long elapsed = System.currentTimeMillis() - startTime;
		// Logged through the error log on every reply, not only on failure.
		this.logError("elapsed to initial response " + elapsed + " " + command);
		if (elapsed > 5000){
			this.logError("Over 5000ms ###");
		}
		// Created before the branches but read only in the text paths; the binary header below is
		// read straight from din, which works because reader has not buffered anything yet.
		reader = new CrlfForcedLineReader(new InputStreamReader(din, "UTF-8"));
		// A reply not starting with 'E' is drained for up to 3 seconds and then ends in
		// MalformattedResponseException; the loop only leaves by throwing.
		if (c1 != 'E') {
			// this is malformatted response!
			logError(String
					.format("malformatted data: begin to read data to discard, c1: %d",
							(int) c1));
			int maxDuration = 3000;
			startTime = System.currentTimeMillis();
			while (true) {
				long currentTime = System.currentTimeMillis();
				if (currentTime - startTime > maxDuration) {
					commuExceptionOccurred = true;
					throw new MalformattedResponseException(
							"malformatted data recmeived");
				}
				if (available() > 0) {
					reader.read();
				}

			}
		}
		// Codes '1' and '2' carry error triples on the rest of the line; they are recorded and the
		// call fails with DeniedResponseException.
		switch (c2) {
		case '1':
		case '2':
			// this means error response
			String restLine = reader.readLine();
			readErrors(restLine);
			commuExceptionOccurred = true;
			throw new DeniedResponseException("command error, E" + c2
					+ " returned " + restLine + " command:" + command);
		}
		// The two bytes after the code are consumed and discarded before the body is read.
		readByte();
		readByte();
		// A code other than '0', 'A' or 'B' leaves outputType unchanged, so on a fresh instance
		// parseBody() then does nothing.
		switch (c2) {
		case '0':
			// this means response is nothing
			return;

		case 'A':
			this.setAscii();
			break;
		case 'B':
			this.setBinary();
			break;
		}
		if (this.isBinary()) {
			// The binary header takes 12 bytes: an int and four shorts. For example an int of 1032
			// gives dataLength 1024.
			this.dataLength = this.readInt() - 8;
			this.flag = this.readShort();
			this.reserve1 = this.readShort();
			this.reserve2 = this.readShort();
			this.headerSum = this.readShort();
		}

		// enter main parsing process
		this.parseBody();
		return;
	}

	public void parseBody() throws Exception {
		if (this.isAscii()) {
			parseBodyAscii();
		} else if (this.isBinary()) {
			parseBodyBinary();
		}
	}

	/**
	 * Each row's cursor starts at getInitialTokenIndex(), so by default token() skips column 0. A
	 * failing row is logged with its tokens and the exception rethrown, which stops the remaining
	 * rows and skips postParseLines().
	 */
	protected void parseBodyAscii() throws Exception {
		List<ArrayList<String>> matrix = getCsvMatrix();
		for (List<String> list : matrix) {
			try {
				this.setCurrentLine(list, getInitialTokenIndex());
				parseAsciiLine(list);
			} catch (Exception e) {
				logError("error occured at string array: "
						+ list.toString());
				throw e;
			}
		}
		postParseLines();
	}

	protected void postParseLines() {

	}

	/**
	 * Subclasses whose data starts in column 0 override this or pass 0 to setCurrentLine()
	 * themselves.
	 */
	protected int getInitialTokenIndex() {
		return 1;
	}

	protected void parseAsciiLine(List<String> list) throws Exception {
	}

	protected void parseBodyBinary() throws Exception {
	}

	/**
	 * Token buffer for buildCommand(); prepareBuildCommand() empties it at the start of each
	 * build.
	 */
	protected List<String> tokenList = new ArrayList<String>();



	protected void prepareBuildCommand() {
		tokenList.clear();
	}

	/**
	 * null becomes an empty token so the comma slot is kept; push("A"), push((String) null),
	 * push(3) join to "A,,3".
	 */
	protected void push(String token) {
		String s = token == null ? "" : token;
		tokenList.add(s);
	}

	/**
	 * Quoting lets a value contain commas, matching the quote-aware splitting that
	 * splitWithQuote() applies to replies.
	 */
	protected void pushQuote(String token) {
		String s = token == null ? "" : token;
		tokenList.add(String.format("'%s'", s));
	}

	protected void push(int value) {
		tokenList.add(String.valueOf(value));
	}

	protected void push(boolean on) {
		tokenList.add(on ? "On" : "Off");
	}

	/**
	 * Clears tokenList, lets doBuildCommand() push tokens, then joins them with commas; pushes of
	 * "X", 2, true and quoted "a,b" give "X,2,On,'a,b'".
	 */
	public String buildCommand(Object commandParameter) {
		prepareBuildCommand();
		doBuildCommand(commandParameter);
		return TextUtils.join(",", tokenList);
	}

	public void doBuildCommand(Object commandParameter) {

	}

	/**
	 * isYes() upper-cases before valueOf(), so "yes" and "Yes" both map to YES.
	 */
	protected enum YesNoBoolean {
		YES(true), NO(false);
		protected boolean yes;

		YesNoBoolean(boolean isYes) {
			this.yes = isYes;
		}

		public boolean isYes() {
			return yes;
		}

	}

	/**
	 * isOn() calls valueOf() with no case change, so only "On" and "Off" match and "ON" throws
	 * IllegalArgumentException.
	 */
	protected enum OnOffBoolean {
		On(true), Off(false);
		protected boolean on;

		OnOffBoolean(boolean isOn) {
			this.on = isOn;
		}

		public boolean isOn() {
			return on;
		}

	}

	public enum OnOff {
		ON("On"),
		OFF("Off");

		public String commandStr;

		OnOff(String commandStr) {
			this.commandStr = commandStr;
		}

		/**
		 * Requires an exact match with "On" or "Off"; any other string, including null, gives
		 * null.
		 */
		public static OnOff getFromCommandType(String str) {
			for (OnOff val: values()) {
				if (val.commandStr.equals(str)) {
					return val;
				}
			}
			return null;
		}

		public boolean isActive() {
			return this == ON;
		}
	}

	protected enum OutputType {
		OUTPUT_ASCII, OUTPUT_BINARY
	}

	protected void setAscii() {
		this.outputType = OutputType.OUTPUT_ASCII;
	}

	protected void setBinary() {
		this.outputType = OutputType.OUTPUT_BINARY;
	}

	protected boolean isAscii() {
		return this.outputType == OutputType.OUTPUT_ASCII;
	}

	protected boolean isBinary() {
		return this.outputType == OutputType.OUTPUT_BINARY;
	}

	protected boolean isExpectingAscii() {
		return this.expectedOutputType == OutputType.OUTPUT_ASCII;
	}

	public void setStreamProvider(IOStreamProvider streamProvider) {
		this.streamProvider = streamProvider;
	}

	protected InputStream getInputStream() throws Exception {
		return this.streamProvider.getInputStream();
	}

	protected OutputStream getOutputStream() throws Exception {
		return this.streamProvider.getOutputStream();
	}

	protected Object getCommuLock() {
		return this.streamProvider.getLock();
	}

	protected void releaseSocket() {
		this.streamProvider.release();
	}

	/**
	 * Counts only what din can give without blocking; characters already pulled into reader's
	 * buffer are not included.
	 */
	protected int available() throws Exception {
		return din.available();
	}

	/**
	 * The signed byte is widened with sign extension, so bytes 0x80 to 0xFF become chars 0xFF80 to
	 * 0xFFFF, while ASCII letters compare as expected.
	 */
	protected char readByte() throws Exception {
		readByteLength++;
		return (char) din.readByte();
	}

	protected short readShort() throws Exception {
		readByteLength += 2;
		return din.readShort();
	}

	protected int readInt() throws Exception {
		readByteLength += 4;
		return din.readInt();
	}

	protected long readLong() throws Exception {
		readByteLength += 8;
		return din.readLong();
	}

	protected float readFloat() throws Exception {
		readByteLength += 4;
		return din.readFloat();
	}

	/**
	 * readFully either fills all len bytes or throws EOFException, so the return value is always
	 * len.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		readByteLength += len;
		din.readFully(b, off, len);
		return len;
	}

	/**
	 * Stops at an "EN" line or at end of stream. An IOException is passed on, so a body cut short
	 * is not taken for a whole one.
	 */
	protected List<String> getLineList() throws IOException {
		List<String> lines = new ArrayList<String>();
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.equals("EN")) {
				return lines;
			}
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Stops at an "EN" line or end of stream like getLineList() and splits each line with
	 * splitWithQuote(); the local tokenList is separate from the field used for building commands.
	 */
	protected List<ArrayList<String>> getCsvMatrix() throws IOException {
		List<ArrayList<String>> matrix = new ArrayList<ArrayList<String>>();
		for (;;) {
			String line = reader.readLine();
			if (line == null)
				break;
			if (line.equals("EN"))
				break;
			ArrayList<String> tokenList = new ArrayList<String>();
			List<String> tokens = this.splitWithQuote(line);
			for (String token : tokens) {
				tokenList.add(token);
			}
			matrix.add(tokenList);
		}
		return matrix;
	}

	/**
	 * Pattern.split drops trailing empty strings, so "a,b,," gives two tokens while "a,,b" keeps
	 * the empty middle one; quotes stay on the tokens, so "a,'b,c',d" gives a, 'b,c' and d.
	 */
	protected List<String> splitWithQuote(String csvString) {
		// split on commas that are not inside single quotes
		Pattern pattern = Pattern.compile(",(?=([^']*'[^']*')*(?![^']*'))");
		List<String> tokens = new ArrayList<String>();
		for (String l : pattern.split(csvString)) {
			tokens.add(l);
		}
		return tokens;
	}

	/**
	 * Returns a fixed-size list backed by the split array, so callers cannot add or remove items;
	 * trailing empty tokens are dropped.
	 */
	protected List<String> split(String target, String delimiterPattern) {
		Pattern p = Pattern.compile(delimiterPattern);
		String[] tokens = p.split(target);
		return Arrays.asList(tokens);
	}

	protected int parseInt(String string) throws Exception {
		return Integer.parseInt(string, 10);
	}

	protected double parseDouble(String string) throws Exception {
		return Double.parseDouble(string);
	}

	protected boolean isOn(String string) throws Exception {
		return OnOffBoolean.valueOf(string).isOn();
	}

	protected boolean isYes(String string) throws Exception {
		return YesNoBoolean.valueOf(string.toUpperCase()).isYes();
	}

	protected void setCurrentLine(List<String> tokens, int initialIndex) {
		this.currentLineTokens = tokens;
		this.currentLineTokenIndex = initialIndex;
	}

	/**
	 * Throws IndexOutOfBoundsException once the row runs out, so a parser must read no more tokens
	 * than the row holds.
	 */
	protected String token() {
		// increment index after getting with this.
		return currentLineTokens.get(currentLineTokenIndex++);
	}

	/**
	 * Absolute lookup that leaves the cursor where it is.
	 */
	protected String tokenAt(int pos) {
		return currentLineTokens.get(pos);
	}

	protected String tokenUpper() {
		return this.token().toUpperCase(Locale.US);
	}

	/**
	 * Reads one token and converts a number with a unit suffix to milliseconds, upper-casing with
	 * Locale.US first; "1.5s" gives 1500, "2min" 120000 and "1month" 30 days, 2592000000. A token
	 * that doesn't match, such as a bare number or a negative value, gives 0.
	 */
	@SuppressLint("DefaultLocale")
	protected long tokenMillis() {
		String timelength = this.token();
		String numeric;
		String unit;
		// The $ anchor makes the regex backtrack through the alternatives, so "10MSEC" and "10SEC"
		// match their long forms rather than failing on MS or S.
		Pattern p = Pattern.compile("^(\\d+\\.?\\d*)(MS|MSEC|S|SEC|MIN|H|HOUR|DAY|WEEK|MONTH)$");
		Matcher m = p.matcher(timelength.toUpperCase(Locale.US));
		if (!m.matches()){
			return 0;
		}
		if(m.groupCount() != 2) {
			return 0;
		}
		numeric = m.group(1);
		unit = m.group(2);

		long millis = 0;
		try {
			if (unit.equals("MS") || unit.equals("MSEC")) {
				millis = (long) Double.parseDouble(numeric);
			} else if (unit.equals("SEC") || unit.equals("S")) {
				// MS truncates toward zero, and S or SEC also truncates through an int cast, which
				// caps the result at 2147483647 (about 24.8 days); the longer units round to
				// nearest.
				millis = (int) (Double.parseDouble(numeric) * 1000);
			} else {
				double num = Double.parseDouble(numeric);
				if (unit.equals("MIN")) {
					millis = Math.round(num * 1000 * 60);
				} else if (unit.equals("HOUR") || unit.equals("H")) {
					millis = Math.round(num * 1000 * 60 * 60);
				} else if (unit.equals("DAY")) {
					millis = Math.round(num * 1000 * 60 * 60 * 24);
				} else if (unit.equals("WEEK")) {
					millis = Math.round(num * 1000 * 60 * 60 * 24 * 7);
				} else if (unit.equals("MONTH")) {
					millis = Math.round(num * 1000 * 60 * 60 * 24 * 30);
				}
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return millis;
	}

	/**
	 * Removes one quote at the start and one at the end independently, so "'abc'" and "abc'" both
	 * give abc.
	 */
	protected String tokenStripQuote() {
		return this.token().replaceAll("(^')|('$)", "");
	}

	protected int tokenInt() throws Exception {
		return this.parseInt(this.token());
	}

	protected double tokenDouble() throws Exception {
		return this.parseDouble(this.token());
	}

	protected boolean tokenOnOff() throws Exception {
		return this.isOn(this.token());
	}

	protected boolean tokenYesNo() throws Exception {
		return this.isYes(this.token());
	}

	protected String getSentCommand() {
		return this.sentCommand;
	}

	/**
	 * Makes a deep copy by serializing into memory and reading back; an IOException (a
	 * NotSerializableException among them) or a ClassNotFoundException prints its trace and
	 * returns null, so callers must handle null.
	 */
	public static Object copy(Object orig) {
		Object obj = null;
		try {
			// Write the object out to a byte array
			FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(fbos);
			out.writeObject(orig);
			out.flush();
			out.close();

			// Make an input stream from the byte array and read
			// a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(
					fbos.getInputStream());
			obj = in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
		return obj;
	}

	/**
	 * Subclasses inherit a typed copy(); the cast is unchecked and the result is null when copy()
	 * fails.
	 */
	public static class CopyClass<T> implements Serializable {
		public T copy() {
			return (T) CommandProcessor.copy(this);
		}
	}

	/**
	 * Growable byte buffer used by copy() so the serialized bytes can be read back without copying
	 * the array.
	 */
	static class FastByteArrayOutputStream extends OutputStream {
		/**
		 * Buffer and size
		 */
		protected byte[] buf = null;
		protected int size = 0;

		public FastByteArrayOutputStream(int initSize) {
			size = 0;
			buf = new byte[initSize];
		}

		public FastByteArrayOutputStream() {
			this(5120);
		}

		/**
		 * Ensures that we have a large enough buffer for the given size.
		 */
		private void verifyBufferSize(int sz) {
			if (sz > buf.length) {
				byte[] old = buf;
				// Grows to the larger of the needed size and double the current length; a
				// 5120-byte buffer needing 6000 becomes 10240.
				buf = new byte[Math.max(sz, 2 * buf.length)];
				System.arraycopy(old, 0, buf, 0, old.length);
			}
		}

		public int getSize() {
			return size;
		}

		/**
		 * Returns the byte array containing the written data. Note that this
		 * array will almost always be larger than the amount of data actually
		 * written.
		 */
		public byte[] getByteArray() {
			// This is the live buffer, not a copy, so later writes show through it.
			return buf;
		}

		@Override
		public final void write(byte b[]) {
			verifyBufferSize(size + b.length);
			System.arraycopy(b, 0, buf, size, b.length);
			size += b.length;
		}

		@Override
		public final void write(byte b[], int off, int len) {
			verifyBufferSize(size + len);
			System.arraycopy(b, off, buf, size, len);
			size += len;
		}

		@Override
		public final void write(int b) {
			verifyBufferSize(size + 1);
			buf[size++] = (byte) b;
		}

		/**
		 * Only rewinds size; the buffer keeps its capacity and old bytes.
		 */
		public void reset() {
			size = 0;
		}

		/**
		 * Gets a ByteInputStream that will read the underlying buffer.
		 */
		public InputStream getInputStream() {
			// The returned stream shares buf and sees only the first size bytes.
			return new FastByteArrayInputStream(buf, size);
		}
	}

	/**
	 * Reads from a shared array up to count; pos never passes count.
	 */
	static class FastByteArrayInputStream extends InputStream {
		/**
		 * Our byte buffer
		 */
		protected byte[] buf = null;

		/**
		 * Number of bytes that we can read from the buffer
		 */
		protected int count = 0;

		/**
		 * Number of bytes that have been read from the buffer
		 */
		protected int pos = 0;

		public FastByteArrayInputStream(byte[] buf, int count) {
			this.buf = buf;
			this.count = count;
		}

		@Override
		public final int available() {
			return count - pos;
		}

		@Override
		public final int read() {
			// Masking to 0 through 255 keeps byte values apart from the -1 end marker.
			return (pos < count) ? (buf[pos++] & 0xff) : -1;
		}

		@Override
		public final int read(byte[] b, int off, int len) {
			if (pos >= count)
				return -1;
			// Clamps len to what remains; with pos 10, count 12 and len 5 it copies 2 bytes.
			if ((pos + len) > count)
				len = (count - pos);
			System.arraycopy(buf, pos, b, off, len);
			pos += len;
			return len;
		}

		@Override
		public final long skip(long n) {
			if ((pos + n) > count)
				n = count - pos;
			// A negative n returns 0 and leaves pos unchanged.
			if (n < 0)
				return 0;
			pos += n;
			return n;
		}
	}


}
