/*
 * Turns each ASCII user line into a UserAuthRecord and appends it to authRecords. Only the first
 * token of the line is examined, and lines the pattern does not find are dropped.
 */
package com.selrato.gstar.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * FはS1コマ以降で入力されたAL/USERコマンドの定義で作成されたユーザ設定が格納されたデータを示します。
 *
 */
public class FUser extends CommandProcessor
{
	/**
	 * The pattern reads a login path letter, a level letter, a 20-character name, then 13 or 14
	 * F/L flags, one per UserAuthority in ordinal order.
	 */
	private static final Pattern pattern = Pattern.compile("([MWFSD]) ([AUM]) (.{20}) ([FL]{13,14})");

	public enum UserAuthority
	{
		MEMORY, MATH, DATA_SAVE, MESSAGE, BATCH, ALARM_ACK, COMMU, SCREEN_OPE,
		TIME_CHANGE, CONFIG_CHANGE, EXT_MEMORY, SYSTEM_OPE, OUTPUT_OPE,
		INPUT_MODIFY_OPE;
	};

	public static class UserAuthRecord
	{
		/** ユーザ名 */
		public String userName;

		/** ユーザレベル <code>A[dministrotor]</code> <code>U[ser]</code> <code>M[utual]</code> */
		public  String userLevel;

		/** ログインパス <code>M[easure]</code> <code>W[eb]</code> <code>F[tp]</code> <code>S[mtp]</code> <code>D[ata]</code> */
		public String loginPath;

		public Map<UserAuthority, Boolean> authMap;
	}

	public List<UserAuthRecord> authRecords = new ArrayList<>();

	@Override
	protected void parseAsciiLine(List<String> tokens) throws Exception
	{
		UserAuthRecord r = getRecord(tokens.get(0));
		if (r != null)
		{
			authRecords.add(r);
		}
	}

	/**
	 * Uses find(), so text before the match is allowed. A flag maps to true only when it is 'F'.
	 * With 13 flags, the fourteenth authority, INPUT_MODIFY_OPE, falls past the string and is set
	 * false. The name has its padding trimmed.
	 */
	protected UserAuthRecord getRecord(String line)
	{
		UserAuthRecord record = null;
		Matcher m = pattern.matcher(line);
		if (m.find())
		{
			record = new UserAuthRecord();
			record.loginPath = m.group(1);
			record.userLevel = m.group(2);
			record.userName = m.group(3).trim();

			String authChars = m.group(4);
			Map<UserAuthority, Boolean> map = new HashMap<UserAuthority, Boolean>();
			for (UserAuthority ua : UserAuthority.values())
			{
				try
				{
					map.put(ua, authChars.charAt(ua.ordinal()) == 'F');
				}
				catch (StringIndexOutOfBoundsException e)
				{
					// TODO 未チェックの項目が多い。
					map.put(ua, false);
				}
			}
			record.authMap = map;
		}
		return record;
	}
}
