/*
 * Enums shared by the FIFO parsers: value status, numeric type, channel kind and record layout
 * (event or display).
 */
package com.selrato.gstar.command;

public interface FifoDataConst {

	public static enum Status{
		NONE,
		SKIP,
		POVER,
		MOVER,
		PBOUT,
		MBOUT,
		ADERR,
		INVALID,
		NAN,
		COMMUERROR,
		ADCARIBERROR,
		UNKNOWN
	}

	public static enum DataType{
		INT,
		FLOAT
	}

	public static enum ChannelType{
		IO,
		MATH,
		COMMU
	}

	public static enum DataClass{
		EVENT,
		DISPLAY
	}
}
