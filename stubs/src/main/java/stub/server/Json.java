// Stands in for the call-centre server: the small JSON reader and writer its replies and data file use.
package stub.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are {@code Map<String,Object>} (insertion order kept), arrays {@code List<Object>},
 * numbers {@code Long} or {@code Double}, plus {@code String}, {@code Boolean} and {@code null}.
 */
final class Json {

	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	static Object parse(String text) {
		if (text == null) {
			throw new IllegalArgumentException("no JSON text");
		}
		Json reader = new Json(text);
		reader.skipSpace();
		Object value = reader.readValue();
		reader.skipSpace();
		if (reader.mPos != text.length()) {
			throw reader.error("trailing text");
		}
		return value;
	}

	/** The text parsed as an object, or null when it is not a JSON object. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> parseObject(String text) {
		try {
			Object value = parse(text);
			return value instanceof Map ? (Map<String, Object>) value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + mPos);
	}

	private void skipSpace() {
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos);
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				mPos++;
			} else {
				break;
			}
		}
	}

	private Object readValue() {
		if (mPos >= mText.length()) {
			throw error("unexpected end");
		}
		char c = mText.charAt(mPos);
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			return readString();
		case 't':
			return readWord("true", Boolean.TRUE);
		case 'f':
			return readWord("false", Boolean.FALSE);
		case 'n':
			return readWord("null", null);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return readNumber();
			}
			throw error("unexpected '" + c + "'");
		}
	}

	private Object readWord(String word, Object value) {
		if (!mText.startsWith(word, mPos)) {
			throw error("expected " + word);
		}
		mPos += word.length();
		return value;
	}

	private Object readNumber() {
		int start = mPos;
		boolean decimal = false;
		if (mText.charAt(mPos) == '-') {
			mPos++;
		}
		while (mPos < mText.length()) {
			char c = mText.charAt(mPos);
			if (c >= '0' && c <= '9') {
				mPos++;
			} else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
				decimal = true;
				mPos++;
			} else {
				break;
			}
		}
		String number = mText.substring(start, mPos);
		try {
			if (!decimal) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			throw error("bad number " + number);
		}
	}

	private String readString() {
		mPos++; // opening quote
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (mPos >= mText.length()) {
				throw error("unterminated string");
			}
			char c = mText.charAt(mPos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (mPos >= mText.length()) {
				throw error("unterminated escape");
			}
			char e = mText.charAt(mPos++);
			switch (e) {
			case '"':
			case '\\':
			case '/':
				sb.append(e);
				break;
			case 'b':
				sb.append('\b');
				break;
			case 'f':
				sb.append('\f');
				break;
			case 'n':
				sb.append('\n');
				break;
			case 'r':
				sb.append('\r');
				break;
			case 't':
				sb.append('\t');
				break;
			case 'u':
				if (mPos + 4 > mText.length()) {
					throw error("bad \\u escape");
				}
				try {
					sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
				} catch (NumberFormatException ex) {
					throw error("bad \\u escape");
				}
				mPos += 4;
				break;
			default:
				throw error("bad escape \\" + e);
			}
		}
	}

	private Map<String, Object> readObject() {
		mPos++; // {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		skipSpace();
		if (mPos < mText.length() && mText.charAt(mPos) == '}') {
			mPos++;
			return map;
		}
		while (true) {
			skipSpace();
			if (mPos >= mText.length() || mText.charAt(mPos) != '"') {
				throw error("expected a name");
			}
			String name = readString();
			skipSpace();
			if (mPos >= mText.length() || mText.charAt(mPos) != ':') {
				throw error("expected ':'");
			}
			mPos++;
			skipSpace();
			map.put(name, readValue());
			skipSpace();
			if (mPos >= mText.length()) {
				throw error("unterminated object");
			}
			char c = mText.charAt(mPos++);
			if (c == '}') {
				return map;
			}
			if (c != ',') {
				throw error("expected ',' or '}'");
			}
		}
	}

	private List<Object> readArray() {
		mPos++; // [
		List<Object> list = new ArrayList<Object>();
		skipSpace();
		if (mPos < mText.length() && mText.charAt(mPos) == ']') {
			mPos++;
			return list;
		}
		while (true) {
			skipSpace();
			list.add(readValue());
			skipSpace();
			if (mPos >= mText.length()) {
				throw error("unterminated array");
			}
			char c = mText.charAt(mPos++);
			if (c == ']') {
				return list;
			}
			if (c != ',') {
				throw error("expected ',' or ']'");
			}
		}
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote(sb, (String) value);
		} else if (value instanceof Boolean || value instanceof Long || value instanceof Integer) {
			sb.append(value);
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				sb.append((long) d);
			} else {
				sb.append(d);
			}
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = it.next();
				if (!first) {
					sb.append(',');
				}
				first = false;
				quote(sb, String.valueOf(entry.getKey()));
				sb.append(':');
				write(sb, entry.getValue());
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object item : (List<?>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(sb, item);
			}
			sb.append(']');
		} else {
			quote(sb, value.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/** Helpers for reading parsed values. */
	static String str(Map<String, Object> map, String name) {
		Object value = map == null ? null : map.get(name);
		return value == null ? null : value instanceof Double && (Double) value == Math.rint((Double) value)
				? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
	}

	static long num(Map<String, Object> map, String name, long fallback) {
		Object value = map == null ? null : map.get(name);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return fallback;
			}
		}
		return fallback;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : null;
	}

	@SuppressWarnings("unchecked")
	static List<Object> arr(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
	}

	/** A new ordered object from name/value pairs. */
	static Map<String, Object> of(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}
}
