package com.seldatec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the string variables of a JavaScript file such as www/locale/en.js: every
 * var name = "text"; and var name = ["a", "b", ...]; in file order. Strings take single or double
 * quotes and JavaScript escapes, arrays may span lines, and comments are skipped. A statement that
 * is not of these forms is skipped up to its ';' or the end of its line.
 */
public class JavaScriptVarParser {

	public interface Callback {
		void onVariable(String key, List<String> values);
	}

	private String text;
	private int pos;

	public void process(InputStream in, Callback callback) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		in.close();
		text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		pos = 0;

		while (skipSpaceAndComments() < text.length()) {
			int start = pos;
			List<String> values = null;
			String key = null;
			if (identifier().equals("var")) {
				skipSpaceAndComments();
				key = identifier();
				if (!key.isEmpty() && skipSpaceAndComments() < text.length() && text.charAt(pos) == '=') {
					++pos;
					values = value();
				}
			}
			if (values != null) {
				callback.onVariable(key, values);
				if (skipSpaceAndComments() < text.length() && text.charAt(pos) == ';') ++pos;
			} else {
				// not a string variable: drop the rest of the statement, its ';' included
				pos = start;
				while (pos < text.length() && text.charAt(pos) != '\n' && text.charAt(pos++) != ';') { }
			}
		}
	}

	/** A string gives one value, an array of strings its items; anything else gives null. */
	private List<String> value() {
		List<String> values = new ArrayList<>();
		if (skipSpaceAndComments() >= text.length()) return null;
		if (text.charAt(pos) != '[') {
			String s = string();
			if (s == null) return null;
			values.add(s);
			return values;
		}
		++pos;
		while (skipSpaceAndComments() < text.length() && text.charAt(pos) != ']') {
			String s = string();
			if (s == null) return null;
			values.add(s);
			if (skipSpaceAndComments() < text.length() && text.charAt(pos) == ',') ++pos;
		}
		if (pos >= text.length()) return null;
		++pos;
		return values;
	}

	private String string() {
		char quote = text.charAt(pos);
		if (quote != '"' && quote != '\'') return null;
		StringBuilder sb = new StringBuilder();
		for (++pos; pos < text.length(); ++pos) {
			char c = text.charAt(pos);
			if (c == quote) {
				++pos;
				return sb.toString();
			}
			if (c != '\\' || pos + 1 >= text.length()) {
				sb.append(c);
				continue;
			}
			c = text.charAt(++pos);
			switch (c) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'v': sb.append('\u000b'); break;
				case '0': sb.append('\0'); break;
				case 'u': case 'x':
					int digits = (c == 'u') ? 4 : 2;
					sb.append((char) Integer.parseInt(text.substring(pos + 1, pos + 1 + digits), 16));
					pos += digits;
					break;
				case '\r':
					if (pos + 1 < text.length() && text.charAt(pos + 1) == '\n') ++pos;
					break;
				case '\n': break; // a line continuation adds nothing
				default: sb.append(c);
			}
		}
		return null;
	}

	private String identifier() {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '$')) ++pos;
		return text.substring(start, pos);
	}

	/** Moves past white space and comments and returns the new position. */
	private int skipSpaceAndComments() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c) || c == '\uFEFF') {
				++pos;
			} else if (text.startsWith("//", pos)) {
				while (pos < text.length() && text.charAt(pos) != '\n') ++pos;
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				pos = (end < 0) ? text.length() : end + 2;
			} else {
				break;
			}
		}
		return pos;
	}
}
