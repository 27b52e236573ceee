package com.seltarex.core.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.ISODateTimeFormat;

public class TimeDateUtil {
	/**
	 * @method TimeDateUtil: convertUTCtoDate
	 * @param String
	 * @return Date
	 * @description
	 * - method to convert UTC String to Date
	 */
	public static Date convertUTCtoDate(String strDate) {
		// Accepts ISO-8601 dates with or without a time and offset; text without an offset is read
		// in the default zone. Invalid text throws IllegalArgumentException.
		DateTime dt1 = ISODateTimeFormat.dateTimeParser().parseDateTime(strDate);

		return dt1.toDate();
	}

	/**
	 * @method TimeDateUtil: formattedTimeDifference
	 * @param Date, Date, boolean
	 * @return String
	 * @description
	 * - method to find the difference between two times, example 4 minutes 5 seconds etc,
	 * shortFormat cuts off anything after the first text returned for example 4 minutes 5 seconds with a true value will return 4 minutes
	 */
	public static String formattedTimeDifference(Date date1, Date date2, boolean shortFormat){
		StringBuilder builder = new StringBuilder();
		DateTime dt1 = new DateTime(date1);
		DateTime dt2 = new DateTime(date2);
		
		// Each count is the whole span in that unit, so the later units are reduced by % 24 and %
		// 60. For example, 90061 seconds gives "1 days 1 hours 1 minutes 1 seconds ".
		int days = Days.daysBetween(dt1, dt2).getDays();
		int hours = Hours.hoursBetween(dt1, dt2).getHours();
		int minutes = Minutes.minutesBetween(dt1, dt2).getMinutes();
		int seconds = Seconds.secondsBetween(dt1, dt2).getSeconds();
		
		// A unit is shown whenever its total is positive, so 3600 seconds gives "1 hours 0 minutes
		// 0 seconds ". date2 before date1, or a span under one second, gives "".
		if(days > 0){
			builder.append(days + " days ");
			if(shortFormat) return builder.toString();
		}
		if(hours > 0){
			builder.append(hours % 24 + " hours ");
			if(shortFormat) return builder.toString();
		}
		if(minutes > 0){
			builder.append(minutes % 60 + " minutes ");
			if(shortFormat) return builder.toString();
		}
		if(seconds > 0){ 
			builder.append(seconds % 60 + " seconds ");
			if(shortFormat) return builder.toString(); 
		}
		
		
		return builder.toString();
	}
	
	
}
