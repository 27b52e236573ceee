package com.seltarex.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnitUtil {

	/**
	 * Decimal units use powers of 1000 and binary units powers of 1024: KiB 1024, MiB 1048576, GiB
	 * 1073741824.
	 */
	private static final long KB_FACTOR = 1_000;
	private static final long KIB_FACTOR = 1 << 10;
	private static final long MB_FACTOR = KB_FACTOR * KB_FACTOR;
	private static final long MIB_FACTOR = KIB_FACTOR * KIB_FACTOR;
	private static final long GB_FACTOR = MB_FACTOR * KB_FACTOR;
	private static final long GIB_FACTOR = MIB_FACTOR * KIB_FACTOR;

	/**
	 * @method UnitUtil : convertToBytes
	 * @param String
	 * @return double
	 * @description
	 * - method to convert values to bytes based off the abbreviation for example k:kilobyte, Mi:mebibyte, etc
	 */
	public static double convertToBytes(String number){
		// For example, "512Mi" gives units "Mi" and amount "512", so the result is 512 * 1048576 =
		// 536870912.
		String units = UnitUtil.findUnits(number);
		// replaceAll treats units as a regex; plain letters match literally.
		String amount =  number.replaceAll(units, "");
		double convertedAmount = UnitUtil.convertToBytes(amount, units);

		return convertedAmount;
	}
	
	/**
	 * @method UnitUtil : convertToBytes
	 * @param String, String
	 * @return double
	 * @description
	 * - method to convert values to bytes based off the abbreviation for example k:kilobyte, Mi:mebibyte, etc
	 */
	public static double convertToBytes(String number, String type){
		// A non-numeric number throws NumberFormatException. Unit matching ignores case, and an
		// unknown unit returns -1.0 instead of throwing.
		double ret = Double.parseDouble(number);
		switch(type.toUpperCase()){
		case "GB":
			return ret * GB_FACTOR;
		case "G": 
			return ret * GB_FACTOR;
		case "GI": 
			return ret * GIB_FACTOR;
		case "MB":
			return ret * MB_FACTOR;
		case "M": 
			return ret * MB_FACTOR;
		case "MI": 
			return ret * MIB_FACTOR;
		case "KB":
			return ret * KB_FACTOR;
		case "K": 
			return ret * KB_FACTOR;
		case "KI": 
			return ret * KIB_FACTOR;
		}
		return -1.0;
	}
	
	/**
	 * @method UnitUtil : convertToString
	 * @param double, String
	 * @return String
	 * @description
	 * - method to convert a byte count to string based off the type for example k:kilobyte, Mi:mebibyte, etc;
	 */
	public static String convertToString(double number, String type){
		double converted = 0.0d;
		// Rounds to whole units, so 1.5e9 with "GB" gives "2G". The suffix case depends on type:
		// "G" gives "g" but "GB" gives "G". An unknown type returns null.
		switch(type.toUpperCase()){
		case "GB":
			converted = number/GB_FACTOR;
			return Math.round(converted) + "G";
		case "G": 
			converted = number/GB_FACTOR;
			return Math.round(converted) + "g";
		case "GI": 
			converted = number/GIB_FACTOR;
			return Math.round(converted) + "Gi";
		case "MB":
			converted = number/MB_FACTOR;
			return Math.round(converted) + "M";
		case "M": 
			converted = number/MB_FACTOR;
			return Math.round(converted) + "m";
		case "MI": 
			converted = number/MIB_FACTOR;
			return Math.round(converted) + "Mi";
		case "KB":
			converted = number/KB_FACTOR;
			return Math.round(converted) + "K";
		case "K": 
			converted = number/KB_FACTOR;
			return Math.round(converted) + "k";
		case "KI": 
			converted = number/KIB_FACTOR;
			return Math.round(converted) + "Ki";
		}
		return null;
	}
	
	/**
	 * @method UnitUtil : findUnits
	 * @param String
	 * @return String
	 * @description
	 * - method to find the units for a string cpu or memory unit
	 */
	public static String findUnits(String amount){
		// Input must contain a digit followed by a letter, otherwise m.group throws
		// IllegalStateException. The result is the input with every copy of the first number
		// removed, so "512Mi" gives "Mi" and "0.5Gi" gives "Gi".
		Pattern p = Pattern.compile("([0-9.]+)([A-Z]|[a-z]+)");
		Matcher m = p.matcher(amount);
		if(!m.find()){
		}
		String s = m.group(1);
		m.group(2);

		return amount.replace(s, "");
	}
	

	
}
