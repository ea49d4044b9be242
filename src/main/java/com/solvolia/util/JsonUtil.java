package com.solvolia.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns server replies into maps and lists.
 * Scalar values are kept as the text the server sent (a number 0 stays "0", never "0.0"),
 * nested objects and arrays are kept as their JSON text, so
 * getList(map.get("files").toString()) reads them again, and JSON null becomes null.
 */
public class JsonUtil {

	/**
	 * Returns null for null, empty or non-JSON text, and for JSON that is not an object.
	 * The raw Map lets callers hold it as Map<String,Object> or Map<String,String>.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getMap(String json) {
		JsonElement element = parse(json);
		if (element == null || !element.isJsonObject()) {
			return null;
		}
		return toMap(element.getAsJsonObject());
	}

	/**
	 * Returns a mutable list of mutable maps, one per object of the array; an empty list for
	 * bad input. Elements that are not objects are left out.
	 */
	public static List<Map<String, Object>> getList(String jsonArray) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JsonElement element = parse(jsonArray);
		if (element == null || !element.isJsonArray()) {
			return list;
		}
		JsonArray array = element.getAsJsonArray();
		for (int i = 0; i < array.size(); i++) {
			JsonElement item = array.get(i);
			if (item != null && item.isJsonObject()) {
				list.add(toMap(item.getAsJsonObject()));
			}
		}
		return list;
	}

	private static JsonElement parse(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return JsonParser.parseString(json);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, Object> toMap(JsonObject object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			map.put(entry.getKey(), toValue(entry.getValue()));
		}
		return map;
	}

	private static Object toValue(JsonElement value) {
		if (value == null || value.isJsonNull()) {
			return null;
		}
		if (value.isJsonPrimitive()) {
			// For numbers this is the literal text of the reply.
			return value.getAsString();
		}
		return value.toString();
	}
}
