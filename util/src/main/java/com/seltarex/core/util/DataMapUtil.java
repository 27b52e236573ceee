/*
 * Converts between JSON text and Java objects with the Jackson 1.x ObjectMapper, and searches
 * parsed JSON for a named key. Each method builds its own mapper, so no state is shared between
 * calls. The readers turn off failure on unknown properties, so extra JSON fields are skipped. Key
 * search runs two ways: json-simple maps walked by getJsonProperty (used by buildTreeFromJson and
 * mapElasticSearchMapping), and Jackson trees in parseObject and searchNode, which reparse each
 * nested value from its string form.
 */
package com.seltarex.core.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.type.TypeReference;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DataMapUtil {
	private static final Logger logger = Logger
			.getLogger(DataMapUtil.class);
	
	public static String convertObjectTojson(Object obj) throws JsonGenerationException,
			JsonMappingException, IOException{
		// Uses default settings, so unlike the readers below it is not configured here.
		ObjectMapper mapper = new ObjectMapper();
		
	    return mapper.writeValueAsString(obj);
	}
	
	/**
	 * @method DataMapUtil: convertJsonToObject
	 * @param String, Class<T>
	 * @return <T> Object
	 * @description
	 * - method to format JSON to Object
	 */
	public static <T> Object convertJsonToObject(String message, Class<T> classType) throws JsonParseException,
			JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		// Without this, a JSON field with no matching property in classType would throw
		// JsonMappingException instead of being ignored.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		T object = mapper.readValue(message, classType);
		
		return object;
	}
	
	/**
	 * @method DataMapUtil: convertJsonToListOfObject
	 * @param String, Class<T>
	 * @return <T> Object
	 * @description
	 * - method to format JSON to a list of Objects
	 */
	public static <T> Object convertJsonToListOfObject(String message, Class<T> classType) throws JsonParseException,
			JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// The collection type carries classType as the element type, so "[{..},{..}]" becomes a
		// List of two classType instances rather than a List of maps.
		List<T> object = mapper.readValue(message, TypeFactory.defaultInstance()
                .constructCollectionType(List.class, classType));
		
		return object;
	}
	
	/**
	 * @method DataMapUtil: convertObjectToListObject
	 * @param Object, Class<T>
	 * @return <T> Object
	 * @description
	 * - method to convert objects to a list of objects
	 */
	public static <T> Object convertObjectToListObject(Object ob1, Class<T> classType){
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// No text is involved: ob1 is mapped through the same collection type, so it must have an
		// array form, or convertValue throws IllegalArgumentException.
		Object object = mapper.convertValue(ob1, TypeFactory.defaultInstance()
                .constructCollectionType(List.class, classType));
		
		return object;
	}
	
	/**
	 * @method DataMapUtil: convertJsonToPageObject
	 * @param String, TypeReference
	 * @return <T> Object
	 * @description
	 * - method to format JSON to Page Object
	 */
	public static Object convertJsonToPageObject(String message, TypeReference typeRef) throws JsonParseException,
			JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
		// The TypeReference keeps generic parameters that a Class cannot, so nested element types
		// are bound too.
		Object object = mapper.readValue(message, typeRef);
		
		return object;
	}
	
	public static void buildTreeFromJson(String message, String property) throws JsonProcessingException, IOException, ParseException{
		String json = null;
		JSONParser parser = new JSONParser();
        Object obj = parser.parse(message);
        // Throws ClassCastException when the top level of message is an array or scalar rather
        // than an object.
        JSONObject object = (JSONObject) obj;
        Object jSONObject = getJsonProperty(object, property);
        if (jSONObject != null) {
        	// The found value is an object, array or string turned back into text; a numeric or
        	// boolean match yields null, so nothing is printed.
        	json = jSONObject.toString();
        }
        if (json != null) {
        	parseObject(json);
        }
	}
	
	public static void parseObject(String json) throws JsonProcessingException, IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        // readTree parses the whole string on each recursive call, since nested values are passed
        // down as text.
        JsonNode rootNode = mapper.readTree(json);

        Iterator<Map.Entry<String, JsonNode>> fieldsIterator = rootNode
                .getFields();
        while (fieldsIterator.hasNext()) {

            Map.Entry<String, JsonNode> field = fieldsIterator.next();
            System.out.println("Key: " + field.getKey() + "\tValue:"
                    + field.getValue());
        	// Only nested objects are descended into; arrays are printed whole but not searched.
        	if (field.getValue() instanceof ObjectNode) {
        		parseObject(field.getValue().toString());
        	}
        }
	}
	
	public static boolean mapElasticSearchMapping(String message) throws ParseException {
		boolean rtnObj= false;
		JSONParser parser = new JSONParser();
		 
        Object obj = parser.parse(message);
        JSONObject object = (JSONObject) obj;
        // True only when some "properties" key, at any depth reached through objects, holds an
        // object, array or string.
        Object jSONObject = getJsonProperty(object, "properties");
        if (jSONObject != null) {
        	rtnObj = true;
        }
		return rtnObj;
	}
	
	/**
	 * Depth-first search through nested JSONObjects in keySet order, which follows HashMap and so
	 * is unspecified; values inside arrays are never searched.
	 */
	private static Object getJsonProperty(JSONObject object, String property){
		Object rtnObj = null;

        Iterator<?> json_keys = object.keySet().iterator();
        while(json_keys.hasNext()){
          String json_key = (String)json_keys.next();
          Object objectChild = getObjForKey(object,json_key);
          if(json_key.equals(property)){
        	  // A matching key ends the search at once, even when getFinalObject returns null, so
        	  // siblings are not tried.
        	  return getFinalObject(objectChild, json_key, property);
          } else if(objectChild instanceof JSONArray){
      } 
          else if(objectChild instanceof JSONObject){
        	 rtnObj = getJsonProperty((JSONObject) objectChild,property);
        	 if (rtnObj != null) {
        		 return rtnObj;
        	 }
          } 
          else if (objectChild instanceof String) {
            
          }
        }
        
       return rtnObj;
	}
	
	/**
	 * Passes objects, arrays and strings through unchanged; numbers, booleans and JSON null become
	 * null.
	 */
	private static Object getFinalObject(Object objectChild, String json_key, String property) {
		Object rtnObj = null;
		if (objectChild instanceof JSONArray) {
			return objectChild;
		} else if (objectChild instanceof JSONObject){
			return objectChild;
		} else if (objectChild instanceof String) {
			return objectChild;
		}
				
		return rtnObj;
	}
	
	private static Object getObjForKey(JSONObject object, String key){
		   return object.get(key);
}
	public static String findJsonElementString(String json, String elementName) throws JsonProcessingException, IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);

        String rtnObj = searchNode(factory, mapper, json, elementName);
        
        return rtnObj;
    }
	
	/**
	 * Each field value is reparsed from its JSON text and searched recursively; a scalar reparses
	 * to a node with no fields, so recursion stops there. For example, "name" in
	 * {"a":{"name":"x"}} yields "\"x\"".
	 */
	private static String searchNode(JsonFactory factory, ObjectMapper mapper, String json, String elementName) throws JsonProcessingException, IOException {
		String rtnObj = null;
        JsonNode rootNode = mapper.readTree(json);

        Iterator<Map.Entry<String, JsonNode>> fieldsIterator = rootNode
                .getFields();
        while (fieldsIterator.hasNext()) {
            Map.Entry<String, JsonNode> field = fieldsIterator.next();
            // elementName is the receiver, so a null name throws NullPointerException once any
            // field exists.
            if (elementName.equals(field.getKey())) {
            	// toString returns JSON text, so string values keep their surrounding quotes.
            	return field.getValue().toString();
            } else {
            	rtnObj = DataMapUtil.searchNode(factory, mapper, field.getValue().toString(), elementName);
            	if (rtnObj != null) {
            		return rtnObj;
            	}
            }
        }
        
        return rtnObj;
    }
}
