/*
 * Holds one block's time and its channel records. toString prints the time in UTC with
 * milliseconds and, when verbose, each record or a "nodata" line.
 */
package com.selrato.gstar.command;

import android.annotation.SuppressLint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class FifoDataScan{

	protected long unixTimeMillis;

	boolean verbose = false;

	protected List<FifoData> dataList = new ArrayList<FifoData>();

	public FifoDataScan(){
	}

	public FifoDataScan(boolean verbose){
		this.verbose = verbose;
	}

	public void setUnixTimeMillis(long unixTimeMillis) {
		this.unixTimeMillis = unixTimeMillis;
	}

	public void add(FifoData fifoData){
		dataList.add(fifoData);
	}

	@Override
	public String toString(){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MMM/dd HH:mm:ss");

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The pattern has no milliseconds, so they are added from the remainder; 1500 ms ends with
		// ".500".
		pw.println(sdf.format(unixTimeMillis) + String.format(".%03d", unixTimeMillis%1000));

		if(verbose){
			int cnt=0;
			for(FifoData data: dataList){
				pw.printf("     data[%d] %s", cnt++, data);
			}

			if (dataList.isEmpty()) {
				pw.printf("     -- nodata!!\n");
			}
		}
		pw.close();
		return sw.toString();

	}

	public List<FifoData> getDataList() {
		return dataList;
	}

	public long getTime() {
		return unixTimeMillis;
	}



}
