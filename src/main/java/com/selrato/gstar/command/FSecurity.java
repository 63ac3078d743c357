/*
 * Reads one ASCII line made of a key name and an integer, and sets the matching boolean in
 * setting. A nonzero integer gives true and zero gives false. Each line touches at most one flag,
 * so flags named by no line stay false.
 */
package com.selrato.gstar.command;

import java.util.List;

public class FSecurity extends CommandProcessor {
	public class Setting {
		public boolean useAs;
		public boolean useEncrypt;
		public boolean useSSL;
		public boolean useKDC;
		public boolean useLogin;
		public boolean useUserID;
		public boolean useSid;
	}
	
	public Setting setting = new Setting();
	
	
	/**
	 * The key token must equal a constant name exactly, since valueOf is case sensitive.
	 */
	private enum Keys {
		AS, ENCRYPT, SSL, KDC, LOGIN, USERID, SID
	};

	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception {
		Keys key = null;
		boolean use = false;
		boolean successful = false;
		// Any exception, such as an unknown key name or a bad integer, leaves successful false, so
		// the line is ignored and setting stays unchanged.
		try {
			key = Keys.valueOf(token());
			if (tokenInt() != 0) {
				use = true;
			} else {
				use = false;
			}
			successful = true;
		} catch (Exception ignored) {}
		
		if (successful) {
			switch (key) {
			case AS:
				setting.useAs = use;
				break;
			case ENCRYPT:
				setting.useEncrypt = use;
				break;
			case SSL:
				setting.useSSL = use;
				break;
			case KDC:
				setting.useKDC = use;
				break;

			case LOGIN:
				setting.useLogin = use;
				break;

			case USERID:
				setting.useUserID = use;
				break;

			case SID:
				setting.useSid = use;
				break;

			default:
				break;
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see com.selrato.gstar.command.CommandProcessor#getInitialTokenIndex()
	 */
	@Override
	protected int getInitialTokenIndex() {
		return 0;
	}

}
