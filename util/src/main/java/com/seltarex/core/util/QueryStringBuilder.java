/*
 * Appends key=value, preceded by & unless queryParams is null, when a new builder is returned.
 */
package com.seltarex.core.util;

public class QueryStringBuilder {

	public static StringBuilder addParam(StringBuilder queryParams, String key, String value){
		if(queryParams == null)
			queryParams = new StringBuilder(key + "=" + value);
		else
			queryParams.append("&" + key + "=" + value);
		
		return queryParams;

	}
}
