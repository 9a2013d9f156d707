package com.alvilin.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collection of useful functions for Date Operations.
 */
public final class DateUtils {

    private static final TimeZone gmtZone    = TimeZone.getTimeZone("GMT");
    private static final Calendar gmtCalendar = Calendar.getInstance(gmtZone);
    private static final String[] dateFormats = {
        "EEE, dd MMM yyyy HH:mm:ss Z","EEEE, dd-MMM-yy HH:mm:ss Z"
        ,"EEE MMM d HH:mm:ss yyyy","yyyy-MM-dd HH:mm:ss"
    };
    
    /**
     * Formats the hours, minutes and seconds of the given milliseconds.
     */
    public static String formatHms(long milliSeconds){
        long totalSeconds = milliSeconds/1000;
        long hour = totalSeconds/3600;
        long min = (totalSeconds%3600)/60;
        long second = totalSeconds%60;
        return String.format("",hour,min,second);
    }
    
    /**
     * Formats the days, hours and minutes of the given milliseconds;
     * at least one minute is shown.
     */
    public static String formatDayHourMinute(long timeMillis){
        long totalSeconds = timeMillis/1000;
        int day = (int)(totalSeconds/(3600 * 24));
        int hour = (int)(totalSeconds % (3600 * 24) / 3600);
        int min  = (int)(totalSeconds%3600/60);
        StringBuilder sb = new StringBuilder();
        if(day > 0){
            sb.append(day).append("");
            sb.append(hour).append("");
        } else if(hour > 0) {
            sb.append(hour).append("");
        }
        sb.append(min <= 0 ? 1 : min).append("");
        return sb.toString();
    }
    
    /**
     * return a date-times string using format "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatDateTime(long timeMillis){
        String dataFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat format;
        if(StringUtil.isBlank(dataFormat)){
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            format = new SimpleDateFormat(dataFormat);
        }
        return format.format(new Date(timeMillis));
    }
    
    /**
     * Formats the given time with the shared GMT calendar, one caller at a time.
     */
	public static synchronized final String formatHttpDate(final long milliSeconds) {
		java.util.Calendar calendar = gmtCalendar;
	    calendar.setTimeInMillis(milliSeconds);
	    return String.format(Locale.US, "%1$ta, %1$td %1$tb %1$tY %1$tT GMT", calendar);
	}
	
	/**
     * Parses the date string in GMT with each known format in turn.
     * @return the parsed date, or the epoch if no format matches
     */
    public static final Date parseHttpDate(final String dateString) {
        for (String dateFormat : dateFormats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                sdf.setTimeZone(gmtZone);
                return sdf.parse(dateString);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return new Date(0);
    }

    public static final Date parseDate(final String dateString) {
        return parseHttpDate(dateString);
    }
	
	/**
	 * convert to time of day object
	 */
    public static Date parseTimeOfDay(String time) {
        String[] fields = time.split(":");
        int hour = Integer.valueOf(fields[0]).intValue();
        int minute = Integer.valueOf(fields[1]).intValue();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTime();
    }
    
    /**
     * Formats the hours, minutes and seconds of the given seconds.
     */
    public static String formatSeconds(int second){
		int sec = second%60;
		int mm = second/60%60;
		int hour = second/60/60;
		return String.format("",hour,mm,sec);
	}
	
	public static String formatDefaultDate(long date){
		return (new SimpleDateFormat("")).format(new Date(date));
	}
	
	public static String formatDate(long time) {
		return formatDateTime(time);
	}

	/**
	 * Formats the given time with the given pattern.
	 */
	public static String formatDate(long time, String format) {
		return (new SimpleDateFormat(format)).format(new Date(time));
	}
}
