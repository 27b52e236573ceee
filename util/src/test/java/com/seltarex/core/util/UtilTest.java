/*
 * Checks the static helpers of this package with fixed inputs: JSON mapping and searching in
 * DataMapUtil, query building, MD5 and padding, UTC parsing and time differences, and byte unit
 * conversion. Each test calls the helpers directly and compares against values worked out by hand,
 * so a change to a format or rounding rule shows up as a failed equality.
 */
package com.seltarex.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.jupiter.api.Test;

class UtilTest {

	/**
	 * Public fields for the mapper; with no field for extra, reading skips it and writing leaves
	 * it out.
	 */
	public static class Item {
		public String name;
		public int size;
	}

	@Test
	void jsonConvertsToObjectsListsAndPagesAndBack() throws Exception {
		Item item = (Item) DataMapUtil.convertJsonToObject("{\"name\":\"a\",\"size\":2,\"extra\":true}", Item.class);
		assertEquals("a", item.name);
		assertEquals("{\"name\":\"a\",\"size\":2}", DataMapUtil.convertObjectTojson(item));

		List<?> items = (List<?>) DataMapUtil.convertJsonToListOfObject("[{\"name\":\"a\"},{\"name\":\"b\"}]", Item.class);
		assertEquals("b", ((Item) items.get(1)).name);

		Map<String, Object> raw = Map.of("name", "c", "size", 3);
		// A list of plain maps converts element by element into Item objects.
		List<?> converted = (List<?>) DataMapUtil.convertObjectToListObject(Arrays.asList(raw), Item.class);
		assertEquals(3, ((Item) converted.get(0)).size);

		// The TypeReference decides the result type, here a map whose total keeps its integer
		// value.
		Map<?, ?> page = (Map<?, ?>) DataMapUtil.convertJsonToPageObject("{\"content\":[1,2],\"total\":2}",
				new TypeReference<Map<String, Object>>() {});
		assertEquals(2, page.get("total"));
	}

	@Test
	void jsonElementsAreFoundAndPrinted() throws Exception {
		String json = "{\"a\":{\"b\":\"x\",\"c\":{\"properties\":{\"f\":1}}},\"list\":[{\"b\":\"y\"}]}";
		// The first b found is the one under a, not the one in list, and it comes back as JSON
		// text with its quotes.
		assertEquals("\"x\"", DataMapUtil.findJsonElementString(json, "b"));
		assertNull(DataMapUtil.findJsonElementString(json, "missing"));
		// True when a properties object is found; a properties value that is a number gives false.
		assertTrue(DataMapUtil.mapElasticSearchMapping(json));
		assertFalse(DataMapUtil.mapElasticSearchMapping("{\"properties\":5}"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			DataMapUtil.buildTreeFromJson(json, "c");
			DataMapUtil.buildTreeFromJson(json, "missing");
		} finally {
			System.setOut(out);
		}
		// Only the search for c prints, walking down from properties to f, while missing prints
		// nothing; carriage returns are dropped so the check holds with either line ending.
		assertEquals("Key: properties\tValue:{\"f\":1}\nKey: f\tValue:1\n", printed.toString().replace("\r", ""));
	}

	@Test
	void queryStringStartsWithoutSeparator() {
		// A null builder starts a new query with no leading ampersand.
		StringBuilder query = QueryStringBuilder.addParam(null, "a", "1");
		assertEquals("a=1&b=2", QueryStringBuilder.addParam(query, "b", "2").toString());
	}

	@Test
	void md5HashAndRightPadding() throws Exception {
		// The standard MD5 test vector for abc, as lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtil.md5Hash("abc"));
		assertEquals("foo   ", StringUtil.rightPadding("foo", 6));
		// A string already longer than the width comes back unchanged.
		assertEquals("foobar", StringUtil.rightPadding("foobar", 3));
	}

	@Test
	void datesParseAndDifferencesRead() {
		Date start = TimeDateUtil.convertUTCtoDate("2020-01-01T00:00:00Z");
		// Midnight of 2020-01-01 UTC in epoch milliseconds.
		assertEquals(1577836800000L, start.getTime());
		// 90061000 ms = 86400000 + 3600000 + 60000 + 1000, one day, hour, minute and second.
		Date end = new Date(start.getTime() + 90061000L);
		assertEquals("1 days 1 hours 1 minutes 1 seconds ", TimeDateUtil.formattedTimeDifference(start, end, false));
		// With true only the days part is printed.
		assertEquals("1 days ", TimeDateUtil.formattedTimeDifference(start, end, true));
		// A negative difference prints as an empty string.
		assertEquals("", TimeDateUtil.formattedTimeDifference(end, start, false));
		assertThrows(IllegalArgumentException.class, () -> TimeDateUtil.convertUTCtoDate("not a date"));
	}

	@Test
	void unitsConvertToBytesAndBack() {
		// Mi is binary, 512 × 1048576 = 536870912, while k below is decimal, 2 × 1000.
		assertEquals(536870912.0, UnitUtil.convertToBytes("512Mi"));
		assertEquals(2000.0, UnitUtil.convertToBytes("2k"));
		// 0.5 × 1073741824 gives the same 536870912 bytes.
		assertEquals(536870912.0, UnitUtil.convertToBytes("0.5Gi"));
		// An unknown unit gives -1.0 here and null from convertToString.
		assertEquals(-1.0, UnitUtil.convertToBytes("3", "Xb"));
		// 1.5e9 bytes is 1.5 GB, shown rounded as 2G.
		assertEquals("2G", UnitUtil.convertToString(1.5e9, "GB"));
		assertEquals("512Mi", UnitUtil.convertToString(536870912, "Mi"));
		assertNull(UnitUtil.convertToString(1, "Xb"));
	}
}
