/*
 * Parses the binary reply to a FIFO read command into scans, one per block, and collects the text
 * messages found in each block with that block's time. parseBodyBinary reads the block count and
 * size. It then picks the header size and the record layout from the sent command, and from these
 * it works out how many channel records each block holds. parseBlock then reads each block's time,
 * messages and records, and parseData hands each record to the event or display reader. The fields
 * set in parseBodyBinary (chNum, dataClass, fifoHist) are read by the later methods, so they must
 * be set first. Every read takes bytes from one shared stream in order, so each read size must
 * match the wire layout.
 */
package com.selrato.gstar.command;

import android.annotation.SuppressLint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FifoDataBlockParser extends CommandProcessor implements FifoDataConst {

	/**
	 * numBlock and blockSize come straight from the reply; chNum is worked out from them in
	 * parseBodyBinary.
	 */
	protected int numBlock = 0;
	protected int blockSize = 0;
	protected int chNum = 0;

	/**
	 * Nothing here clears scans or messages, so a second parse on the same instance adds to the
	 * earlier results.
	 */
	protected List<FifoDataScan> scans = new ArrayList<FifoDataScan>();

	protected DataClass dataClass = DataClass.EVENT;

	protected List<MessageData> messages = new ArrayList<MessageData>();

	public FifoDataBlockParser(){
		expectedOutputType = OutputType.OUTPUT_BINARY;
	}


	@Override
	protected void parseBodyBinary() throws Exception {

		// The body starts with the block count and then the size in bytes of each block, both read
		// as shorts.
		numBlock = readShort();
		blockSize = readShort();


		// The command is upper-cased with Locale.US so the label checks ignore case; with no
		// tokens, nothing after the two shorts is read and scans stays empty.
		List<String> commandTokens = splitWithQuote(getSentCommand().toUpperCase(Locale.US));
		if(commandTokens.size()>=1){
			String commandLabel = commandTokens.get(0);
			boolean isFifoCur = commandLabel.equals("FFIFOCUR");

			// This flag is kept in a field because parseAlarm reads it for every record.
			fifoHist = commandLabel.equals("FFIFOHIST");

			final int BLOCK_HEADER_SIZE = 16;
			final int BLOCK_HEADER_SIZE_CUR = 8;

			final int EVENTDATA_BLOCK_UNIT_SIZE = 12;
			final int DISPDATA_BLOCK_UNIT_SIZE = 16;

			int blockHeaderSize = isFifoCur ? BLOCK_HEADER_SIZE_CUR : BLOCK_HEADER_SIZE;

			// Example: an event block of 136 bytes with the 16-byte header leaves 120 bytes, so
			// 120 / 12 gives chNum 10; FFIFOCUR with 44 bytes leaves 36, giving 3.
			int blockBodySize = blockSize - blockHeaderSize;

			dataClass = DataClass.EVENT;
			if(fifoHist){
				// A FFIFOHIST command with fewer than three tokens stops here, so numBlock and
				// blockSize are set but no scans are read.
				if(commandTokens.size() < 3){
					return;
				}
				// Only a third token of exactly "0" selects display records; any other value keeps
				// EVENT.
				if(commandTokens.get(2).equals("0")){
					dataClass = DataClass.DISPLAY;
				}
			}
			int blockDataUnitSize = (dataClass == DataClass.DISPLAY) ? DISPDATA_BLOCK_UNIT_SIZE : EVENTDATA_BLOCK_UNIT_SIZE;

			// When the body size is not a whole number of records, the method returns with no
			// scans and chNum keeps its earlier value.
			if(blockBodySize % blockDataUnitSize == 0){
				chNum = blockBodySize / blockDataUnitSize;
			}
			else{
				// data corrupted
				return;
			}

			// parse blocks
			for(int i=0; i<numBlock; i++){
				// Blocks are read one after another from the stream; a count of zero gives an
				// empty list.
				scans.add(parseBlock());
			}
		}
	}


	@SuppressLint("SimpleDateFormat")
	public String getTimeString(long posixMillis){
		String format = "yyyy/MM/dd HH:mm:ss.SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(new Date(posixMillis));
	}

	/**
	 * A block is laid out as its time, then 8 extra bytes, then numMessage fixed-size messages,
	 * then chNum channel records.
	 */
	protected FifoDataScan parseBlock() throws Exception{

		// The verbose scan lists its data in toString.
		FifoDataScan fb = new FifoDataScan(true);

		// block time
		long unixTimeMillis = parseBlockTime();
		

		byte[] additionals = new byte[8];

		// msg num and size
		read(additionals, 0, additionals.length);

		// Both bytes are read unsigned (0 to 255); a zero count or zero size gives no message
		// text.
		int numMessage = additionals[0] & 0xff;
		int messageSize = additionals[1] & 0xff;

		// DST *7 byte

		boolean dstOn = (additionals[7] & 01) == 1;

		// Bit 0 of the last extra byte sets the DST flag; one hour (3600000 ms) is taken off
		// before the time is given to the messages and the scan.
		if(dstOn){
			unixTimeMillis -= 60*60*1000;
		}

		// message * n
		for(int i=0; i<numMessage; i++){

			byte[] messageBlock = new byte[messageSize];

			Arrays.fill(messageBlock, (byte) 0);

			read(messageBlock, 0, messageSize);

			// The text runs up to the first zero byte, or the whole buffer if there is none; for
			// "AB\0\0" with size 4 the length is 2, and the bytes after the zero are still read
			// from the stream.
			int bodyLength = 0;
			for(int j=0; j<messageSize; j++){
				if(messageBlock[j] == 0){
					break;
				}
				bodyLength ++;
			}

			byte[] netBlock = new byte[bodyLength];

			System.arraycopy(messageBlock, 0, netBlock, 0, netBlock.length);

			// The text is decoded as UTF-8, so a multi-byte character cut short by the zero or the
			// buffer end will not decode cleanly.
			String message = new String(netBlock, "UTF-8");
			messages.add(new MessageData(unixTimeMillis, message));
		}

		fb.setUnixTimeMillis(unixTimeMillis);

		// Each block holds chNum records, and each one is read in the layout picked by dataClass.
		for(int i=0; i<chNum; i++){
			FifoData data = parseData();
			fb.add(data);
		}
		return fb;
	}


	protected long parseBlockTime() throws Exception{
		// The year field has two digits: below 70 is taken as 2000 or later, so 23 becomes 2023
		// and 95 becomes 1995.
		int year    = readByte();
		int month   = readByte();
		int day     = readByte();
		int hour    = readByte();
		int min     = readByte();
		int second  = readByte();
		// Only the low 10 bits are kept, so millis ranges from 0 to 1023, and any higher bits in
		// the short are dropped.
		int millis   = readShort()& 0x3ff;

		// two-digit year
		int cyear = year + ((year < 70) ? 2000 : 1900);
		// Calendar months start at zero, so a month field of 1 means January.
		int cmonth = month - 1;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Clearing removes the current time that getInstance filled in, so the milliseconds field
		// is zero until millis is added below.
		utc.clear();
		utc.set(cyear, cmonth, day, hour, min, second);
		return utc.getTimeInMillis() + millis;
	}

	protected FifoData parseData() throws Exception{

		FifoData fifoData;
		// The branch depends on the dataClass set in parseBodyBinary.
		if(dataClass == DataClass.DISPLAY){
			fifoData = parseDispData();
		}
		else{
			fifoData = parseEventData();
		}
		return fifoData;
	}

	/**
	 * Bit 0x20 outranks the code, so 0x21 maps to ADCARIBERROR; callers mask to 6 bits, so values
	 * such as 8 or 0x12 fall to UNKNOWN.
	 */
	protected Status getStatusFromValue(int statusvalue){
		Status status;

		if( (statusvalue & 0x20) != 0){
			status = Status.ADCARIBERROR;
		}
		else{
			switch(statusvalue){
			case 0: // G8ISTATUS_NORMAL
				status = Status.NONE;
				break;
			case 1: // G8ISTATUS_NODATA:
				status = Status.SKIP;
				break;
			case 2: // G8ISTATUS_PPER:
				status = Status.POVER;
				break;
			case 3: // G8ISTATUS_MNER:
				status = Status.MOVER;
				break;
			case 4: // G8ISTATUS_PUER:
				status = Status.PBOUT;
				break;
			case 5: // G8ISTATUS_MUER:
				status = Status.MBOUT;
				break;
			case 6: // G8ISTATUS_DBPRT:
				status = Status.ADERR;
				break;
			case 7: // G8ISTATUS_INVALID:
				status = Status.INVALID;
				break;
			case 0x10:
				status = Status.NAN;
				break;
			case 0x11: // G8ISTATUS_ERROR
				status = Status.COMMUERROR;
				break;
			default:
				status = Status.UNKNOWN;
			}
		}
		return status;
	}

	/**
	 * An event record has type, status, a channel-number short, 4 alarm bytes and one value, which
	 * adds up to the 12-byte unit.
	 */
	protected FifoData parseEventData() throws Exception{

		// type
		char typeInfo = readByte();
		char statusInfo = readByte();
		short chNoInfo = readShort();

		DataType dataType;
		// An upper nibble of 1 means an integer value; any other nibble means float.
		if(((typeInfo & 0xf0) >> 4) == 1){
			dataType = DataType.INT;
		}
		else{
			dataType = DataType.FLOAT;
		}

		ChannelType chType = ChannelType.IO;
		// The low nibble picks IO, MATH or COMMU; any other value stays IO.
		if((typeInfo & 0x0f) == 0x01){
			chType = ChannelType.IO;
		}
		else
		if((typeInfo & 0x0f) == 0x02){
			chType = ChannelType.MATH;
		}
		else
		if((typeInfo & 0x0f) == 0x03){
			chType = ChannelType.COMMU;
		}

		Status status = getStatusFromValue(statusInfo & 0x3f);

		int unitNo = -1;
		int modNo = -1;
		int chNo = 0;

		switch(chType){
		case IO:
			// IO numbers are decimal: 1203 gives unit 1, module 2, channel 3; MATH and COMMU keep
			// the low 10 bits (0 to 1023).
			chNo = chNoInfo % 100;
			modNo = (chNoInfo % 1000) / 100;
			unitNo = chNoInfo/1000;
			break;
		case MATH:
		case COMMU:
			chNo = chNoInfo & 0x3ff;
			break;
		}


		// Alarm
		byte[] alarm = new byte[4];
		read(alarm, 0, 4);

		FifoData fifoData = new FifoData();

		fifoData.setChannelType(chType);

		fifoData.setStatus(status);

		// How the alarm bytes are read depends on whether the command was FFIFOHIST.
		parseAlarm(alarm, fifoData);

		switch(chType){
		case IO:
			fifoData.setIoChannelNo(unitNo, modNo, chNo);
			break;
		case MATH:
			fifoData.setOpeChannelNo(chNo);
			break;
		case COMMU:
			fifoData.setCommuChannelNo(chNo);
			break;
		}

		// data
		switch(dataType){
		case INT:
			// The value comes after the alarm bytes, so the alarm bytes must be read first to keep
			// the stream aligned.
			int valueInt = readInt();
			fifoData.setIntValue(valueInt);
			break;
		case FLOAT:
			float valueFloat = readFloat();
			fifoData.setFloatValue(valueFloat);
			break;
		}

		return fifoData;
	}

	boolean fifoHist = false;

	private boolean isFifoHist() {
		return fifoHist;
	}


	/**
	 * For history data only bit 0x80 is read, as "occurring", with valid set to false. Otherwise
	 * the low 6 bits give the code, 0x40 means occurring and 0x80 means valid, so 0xC5 gives code
	 * 5, occurring and valid.
	 */
	private void parseAlarm(byte[] alarmBytes, FifoData fifoData) {
		if(isFifoHist()){
			for(int i=0; i<4; i++){
				int alarmByte = alarmBytes[i] & 0xff;

				boolean occuring = ((alarmByte & 0x80) != 0);

				fifoData.setUnknownAlarm(i, occuring, false);
			}

		}
		else{
			for(int i=0; i<4; i++){
				int alarmByte = alarmBytes[i] & 0xff;

				// 0bQAAAAAAA
				int alarmOccuringCode = alarmByte & 0x3f;
				boolean occuring = ((alarmByte & 0x40) != 0);

				// check dummy
				boolean valid = ((alarmByte & 0x80) != 0);


				fifoData.setAlarm(i, alarmOccuringCode, occuring, valid);
			}
		}

	}

	/**
	 * Display records have the same header and alarm bytes as event records, then a maximum and a
	 * minimum value, which makes the 16-byte unit.
	 */
	protected FifoData parseDispData() throws Exception{
		// type
		char typeInfo = readByte();
		char statusInfo = readByte();
		short chNoInfo = readShort();
		DataType type = DataType.INT;

		if(((typeInfo & 0xf0) >> 4) == 1){
			type = DataType.INT;
		}
		else{
			type = DataType.FLOAT;
		}

		ChannelType chType = ChannelType.IO;
		if((typeInfo & 0x0f) == 0x01){
			chType = ChannelType.IO;
		}
		else
		if((typeInfo & 0x0f) == 0x02){
			chType = ChannelType.MATH;
		}
		else
		if((typeInfo & 0x0f) == 0x03){
			chType = ChannelType.COMMU;
		}

		Status status = getStatusFromValue(statusInfo & 0x3f);

		int unitNo = -1;
		int modNo = -1;
		int chNo = 0;

		switch(chType){
		case IO:
			chNo = chNoInfo % 100;
			modNo = (chNoInfo % 1000) / 100;
			unitNo = chNoInfo/1000;
			break;
		case MATH:
		case COMMU:
			chNo = chNoInfo & 0x3ff;
			break;
		}


		// Alarm
		byte[] alarm = new byte[4];
		read(alarm, 0, 4);

		FifoData fifoData = new FifoData();

		fifoData.setChannelType(chType);

		fifoData.setStatus(status);

		parseAlarm(alarm, fifoData);

		switch(chType){
		case IO:
			fifoData.setIoChannelNo(unitNo, modNo, chNo);
			break;
		case MATH:
			fifoData.setOpeChannelNo(chNo);
			break;
		case COMMU:
			fifoData.setCommuChannelNo(chNo);
			break;
		}

		

		// data
		switch(type){
		case INT:
			// The wire order is max then min, while the setter takes min first.
			int valueMaxInt = readInt();
			int valueMinInt = readInt();
			fifoData.setIntValue(valueMinInt, valueMaxInt);
			break;
		case FLOAT:
			float valueMaxFloat = readFloat();
			float valueMinFloat = readFloat();
			fifoData.setFloatValue(valueMinFloat, valueMaxFloat);
			break;
		}
		return fifoData;
	}


	@Override
	public String toString(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		pw.println(super.toString());
		pw.printf("block num: %d\n", numBlock);
		pw.printf("block size: %d\n", blockSize);

		int cnt=0;
		boolean lastSkipped=false;

		for(FifoDataScan block: scans){
			cnt++;
			if(cnt > 5 && cnt < scans.size()-5){
				if(!lastSkipped){
					pw.println("         :");
					pw.println("         :");
				}
				lastSkipped = true;
				continue;
			}
			pw.printf("   [%3d] block - %s", cnt, block);
			lastSkipped = false;
		}
		pw.close();
		return sw.toString();
	}

	/**
	 * Returns the last block parsed, or null when there are none.
	 */
	public FifoDataScan getLatestScan(){
		FifoDataScan result = null;

		if(scans.size() > 0){
			result = scans.get(scans.size()-1);
		}

		return result;
	}

	/**
	 * This is the live list, so changes made by the caller show up in this parser.
	 */
	public List<FifoDataScan> getScans() {
		return scans;
	}

	public List<MessageData> getMessages() {
		return messages;
	}

	/**
	 * A message text paired with the time of its block, including any DST adjustment.
	 */
	public static class MessageData{
		private final long timeUnixMillis;

		private final String message;

		public MessageData(long timeUnixMillis, String message) {
			this.timeUnixMillis = timeUnixMillis;
			this.message = message;
		}

		public long getTimeUnixMillis() {
			return timeUnixMillis;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return "MessageData [timeUnixMillis=" + timeUnixMillis + ", message=" + message + "]";
		}

	}

}
