/*
 * Static helpers that turn numbers and timestamps into display strings, such as durations, byte
 * sizes, amounts stored in hundredths, percentages, chat-style relative times and a city name,
 * plus one that parses a date string. They share no state, and each call builds its own formatter.
 * secToTime relies on unitFormat for its zero padding.
 */
package com.qualazo.iteacherphone.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {  
	  
    /**
     * Duration is in seconds, and hours wrap at 24 with days dropped: 3725 gives "01:02:05", 65
     * gives "01:05" with no hour part, and 90000 gives "01:00:00".
     */
    public static String formatTimeDuration(long duration) {  
        long sec = duration % 60;  
        long min = (duration / 60)%60;  
        long hour = (duration/60/60)%24;  
        String str = "" ;  
        if (hour > 0) {  
            str = String.valueOf(hour) + ":" ;  
            if (hour < 10) {  
                str = "0" + str ;  
            }  
        }  
        String minStr = String.valueOf(min);  
        if (min < 10) {  
            minStr = "0" + minStr ;  
        }  
        String secStr = String.valueOf(sec);  
        if (sec < 10) {  
            secStr = "0" + secStr ;  
        }  
        return str + minStr + ":" + secStr;  
    }  
      
    /**
     * Scales by 1024 at each step with two decimals, e.g. 1536 gives "1.50KB"; below 1024 the raw
     * count is followed by "bytes" with no space, and 1024 GB or more gives the error text.
     */
    public static  String getDataSize(long size){    
        String sizeString;    
        DecimalFormat formater = new DecimalFormat("####.00");    
        if (size < 1024){    
            sizeString = String.valueOf(size) + "bytes" ;    
        } else if (size < 1024 * 1024) {    
            float kbsize = size / 1024f;    
            sizeString = String.valueOf(formater.format(kbsize)) + "KB" ;    
        } else if (size < 1024 * 1024 * 1024) {    
            float mbsize = size / 1024f / 1024f;    
            sizeString = String.valueOf(formater.format(mbsize)) + "MB" ;    
        } else if (size < 1024L * 1024 * 1024 * 1024){    
            float gbsize = size / 1024f / 1024f / 1024f;    
            sizeString = String.valueOf(formater.format(gbsize)) + "GB" ;    
        } else {    
            sizeString = "size: error" ;    
        }    
        return sizeString;    
    }  
    
    
    /**
     * Input is seconds: 125 gives "02:05", 3725 gives minute 62, so hour 1, minute 2, second 5 and
     * "01:02:05"; zero or negative gives "00:00", and more than 99 hours is capped at "99:59:59".
     */
    public static String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0) {
            return "00:00";
        } else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                second = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
                        + unitFormat(second);
            }
        }
        return timeStr;
    }
  
    
    
    /**
     * Pads only 0 to 9 to two digits; negatives and values of 10 or more are returned as they are.
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
    
    
    public static String timestampToString(long timestamp, String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date=new Date(timestamp);
        return sdf.format(date);
    }
    
    
    /**
     * Picks a wording by age: under a minute, including future timestamps with a negative diff,
     * gives "刚刚"; a diff of 150000 ms gives "2分钟前"; under a day only the time is shown.
     */
    public static String timestampToChatString(long timestamp){
    	String str;
    	long diff = System.currentTimeMillis() - timestamp;
    	if(diff < 60 * 1000){
    		str = "刚刚";
    	}else if(diff < 60 * 60 * 1000){
    		str = new StringBuilder(String.valueOf((int)(diff/(60 * 1000)))).append("分钟前").toString();
    	}else if(diff < 24 * 60 * 60 * 1000){
        	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date date=new Date(timestamp);
            str = sdf.format(date);
    	}else if(diff < 24L * 60 * 60 * 1000 * 365){
        	// within a year: show month and day without the year
        	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
            Date date=new Date(timestamp);
            str = sdf.format(date);
    	}else{
        	SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
            Date date=new Date(timestamp);
            str = sdf.format(date);
    	}
    	return str;
    }
    
    
    
    /**
     * A null or empty pattern falls back to "yyyy-MM-dd HH:mm:ss"; text that does not parse is
     * printed and null is returned.
     */
    public static Date stringToDate(String _date, String pattern){  
    	String temp = pattern;
        if(temp == null || "".equals(temp)) temp = "yyyy-MM-dd HH:mm:ss";  
        SimpleDateFormat format = new SimpleDateFormat(temp);  
        Date date = null;  
        try {  
            date = format.parse(_date);  
        } catch (ParseException e) {  
            e.printStackTrace();  
        }  
        return date;  
    }  
    
    
    /**
     * The amount is in hundredths, e.g. 123456 gives "￥1,234.56" with thousands grouping.
     */
    public static String moneyFormatWithSymbol(int money){
    	float dd = (float)money/(float)100;
    	DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("##,##0.00");
    	return "￥" + myformat.format(dd);
    }
    
    
    /**
     * Same scaling without grouping or symbol: 5 gives "0.05".
     */
    public static String moneyFormat(int money){
    	float dd = (float)money/(float)100;
    	DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("#0.00");
    	return myformat.format(dd);
    }

    /** 分为单位的价格（旧的群付费页以 float 读入）。 */
    public static String moneyFormat(float money){
    	// Rounds to the nearest whole hundredth first, e.g. 199.6 becomes 200 and "2.00".
    	return moneyFormat(Math.round(money));
    }
    
    
    /**
     * Takes a fraction: 0.256 becomes 25.6, which the "##0" pattern rounds to "26%".
     */
    public static String percentFormat(float value){
    	DecimalFormat myformat = new DecimalFormat();
        myformat.applyPattern("##0");
    	return new StringBuilder(String.valueOf(myformat.format(value * 100))).append("%").toString();
    }
    
    
    /**
     * Any of the four municipalities, matched by pinyin in any case or by Chinese name with or
     * without 市, returns that municipality whatever the city is; otherwise city must be non-empty,
     * since its last character is read.
     */
    public static String formatCityName(String province, String city){
    	String result;
    	
    	if(province.toUpperCase().equals("BEIJING") || province.equals("北京") || province.equals("北京市")){
    		result = "北京市";
    	}else if(province.toUpperCase().equals("SHANGHAI") || province.equals("上海") || province.equals("上海市")){
    		result = "上海市";
    	}else if(province.toUpperCase().equals("TIANJIN") || province.equals("天津") || province.equals("天津市")){
    		result = "天津市";
    	}else if(province.toUpperCase().equals("CHONGQING") || province.equals("重庆") || province.equals("重庆市")){
    		result = "重庆市";
    	}else {
    		if(city.substring(city.length() - 1, city.length()).equals("市")){
        		result = city;
    		} else {
        		// For example ("广东", "广州") gives "广州市".
        		result = new StringBuilder(String.valueOf(city)).append("市").toString();
    		}
    	}
    	
    	return result;
    }
    
}
