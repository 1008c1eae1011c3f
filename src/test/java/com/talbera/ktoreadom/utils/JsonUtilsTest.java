/*
 * Checks how org.json replies are turned into plain Java collections, and how the lenient number
 * parsers behave. jsonToMap must turn nested objects and arrays into HashMaps and ArrayLists that
 * are Serializable and can be changed. It must also keep each number in its narrowest boxed type
 * and read JSON null as null. toMap and ConverterUtil.toList are checked against the same shapes.
 */
package com.talbera.ktoreadom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The JSON model every VK reply goes through, and the string converters of dates and ids. */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void repliesBecomeMutableSerializableMapsAndLists() throws Exception {
        // 3000000000 is beyond int range, so it must stay a Long while 5 becomes an Integer;
        // assertEquals on boxed values fails if the types differ.
        Map<String, Object> map = JsonUtils.jsonToMap(new JSONObject(
                "{\"id\":5,\"big\":3000000000,\"rate\":44.5,\"gone\":null,\"user\":{\"name\":\"Анна\"},"
                        + "\"items\":[1,{\"type\":\"photo\"},[2]]}"));
        assertTrue(map instanceof HashMap && map instanceof Serializable);
        assertEquals(5, map.get("id"));
        assertEquals(3000000000L, map.get("big"));
        assertEquals(44.5, map.get("rate"));
        // The key set to JSON null must read back as a plain null.
        assertNull(map.get("gone"));
        assertEquals("Анна", ((Map) map.get("user")).get("name"));
        List items = (List) map.get("items");
        // The nested array inside the list must be converted too, not left as a JSONArray.
        assertTrue(items instanceof ArrayList && items.get(2) instanceof ArrayList);
        assertEquals("photo", ((Map) items.get(1)).get("type"));
        // callers add to what they get
        map.put("TYPE", "photo");
        // Both writes would throw on an unmodifiable or fixed-size collection.
        items.add(0, "first");
        // The two entry points must give equal maps for the same input.
        assertEquals(JsonUtils.toMap(new JSONObject("{\"a\":[1]}")), JsonUtils.jsonToMap(new JSONObject("{\"a\":[1]}")));
        assertEquals(3, ConverterUtil.toList(new JSONArray("[1,2,3]")).size());
    }

    @Test
    public void convertersAcceptDoublesAndFallBackToZero() {
        assertEquals(1500000000L, ConverterUtil.getLongFromString("1500000000"));
        // A trailing ".0" is accepted, so numbers that went through a double parse like plain
        // integers.
        assertEquals(1500000000L, ConverterUtil.getLongFromString("1500000000.0"));
        // null and non-numeric text both give 0 instead of throwing.
        assertEquals(0L, ConverterUtil.getLongFromString(null));
        assertEquals(0L, ConverterUtil.getLongFromString("вчера"));
        // "123.0" becomes 123 and a plain "1" still parses.
        assertEquals(123, ConverterUtil.getIntFromStringDouble("123.0"));
        assertEquals(1, ConverterUtil.getIntFromStringDouble("1"));
    }
}
