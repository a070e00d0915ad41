package com.belremex.common.data;

import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;

/**
 * A bag of named fields. Typed getters cast the stored value to the requested type
 * (a primitive class stands for its wrapper).
 */
public class DataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<String, Object> fields = new HashMap<String, Object>();

	public Map<String, Object> getFields() {
		return fields;
	}

	public void put(String key, Object value) {
		fields.put(key, value);
	}

	public <T> T get(Class<T> type, String key) {
		return get(null, type, key);
	}

	/**
	 * @return the value of key, or defaultValue when the field is absent or null
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(T defaultValue, Class<T> type, String key) {
		Object value = fields.get(key);
		if (value == null)
			return defaultValue;
		return (T) MethodType.methodType(type).wrap().returnType().cast(value);
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
