/*
 * Shared Bluetooth service name and UUIDs, server endpoint strings and small helpers: execute()
 * runs a task on a new thread, format() inserts a separator at fixed intervals, and the date
 * methods render local time as "yyyy-MM-dd HH:mm:ss".
 */
package com.landavan.oais.bpmeter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Common {

	public static final String BT_NAME = "BOLUTEK";
	public static final UUID UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Same value as UUID_SECURE, so both socket modes use one service UUID.
	 */
	public static final UUID UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public static final String GLOBAL_URL = "http://bpserver.example:88";

	public static final String POST_URL = GLOBAL_URL+"/oaisws/protobuf";
	public static final String UPDATE_URL = GLOBAL_URL+"/oaisws/download/com.landavan.oais.bpmeter.properties";

	public static void execute(Runnable task){
		new Thread(task).start();
	}

	/**
	 * Appends sp after every cycle characters, only when str is longer than cycle:
	 * format("abcdef",2,"-") gives "ab-cd-ef-", while "ab" with cycle 2 is returned unchanged.
	 */
	public static String format(String str,int cycle,String sp){
		String tmp;
		if(str==null){
			str="";
		}

		if(sp==null){
			sp="";
		}

		if(str.length()>cycle&&cycle>0){
			tmp="";
			for(int a=0;a<str.length();a++){
				tmp+=str.charAt(a);

				if((a+1)%cycle==0){
					tmp+=sp;
				}
			}
		}else{
			tmp=str;
		}

		return tmp;
	}
	
	public static String getCurrentDate(){
		// A new SimpleDateFormat on each call, because that class is not safe to share between
		// threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date());
	}
	
	public static String getDateFormat(long l){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new Date(l));
	}
}
