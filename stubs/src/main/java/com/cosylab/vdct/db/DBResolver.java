/*
 * Small replacement for the VisualDCT db parser (not the real library), written from the
 * project's callers: reads the records and fields of an EPICS db file.
 */
package com.cosylab.vdct.db;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses record/grecord blocks and their field(...) entries. Other record entries (info,
 * alias...) and other top-level statements (include, path, menu, template...) are skipped.
 */
public class DBResolver {

	private static final String PUNCT = "(){},";

	private final String fileName;
	/** Punctuation as one character, quoted strings prefixed with '"', bare words as they are. */
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> lines = new ArrayList<>();
	private int pos;

	private DBResolver(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param dsId a {@link DBData} to add the records to, or null for a new one
	 * @param fileName path of the db file
	 * @throws Exception if the file is missing or has a syntax error (the message gives the line)
	 */
	public static DBData resolveDB(Object dsId, String fileName) throws Exception {
		if (!new File(fileName).isFile()) {
			throw new Exception(fileName + ": file not found");
		}
		DBData data = dsId instanceof DBData ? (DBData) dsId : new DBData();
		DBResolver resolver = new DBResolver(fileName);
		resolver.tokenize(new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8));
		while (resolver.pos < resolver.tokens.size()) {
			resolver.statement(data);
		}
		return data;
	}

	private void tokenize(String s) throws Exception {
		int line = 1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int start = i, startLine = line;
			if (c == '#') {
				i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i) - 1;
				continue;
			}
			else if (Character.isWhitespace(c)) {
				line += c == '\n' ? 1 : 0;
				continue;
			}
			else if (c == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; i < s.length() && (c = s.charAt(i)) != '"'; i++, b.append(c)) {
					if (c == '\\' && i + 1 < s.length()) {
						c = s.charAt(++i);
						int k = "nrt\"\\'".indexOf(c);
						b.append(k < 0 ? "\\" : "");
						c = k >= 0 && k < 3 ? "\n\r\t".charAt(k) : c;
					}
					line += c == '\n' ? 1 : 0;
				}
				if (i >= s.length()) {
					throw error(startLine, "unterminated string");
				}
				tokens.add(b.toString());
			}
			else if (PUNCT.indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
			}
			else {
				for (; i < s.length() && !Character.isWhitespace(c = s.charAt(i)) && (PUNCT + "\"#").indexOf(c) < 0; i++) {
					if (c == '$' && i + 1 < s.length() && "({".indexOf(s.charAt(i + 1)) >= 0) {
						// a macro such as $(P) or ${P} belongs to the word
						if ((i = s.indexOf(s.charAt(i + 1) == '(' ? ')' : '}', i)) < 0) {
							throw error(line, "unterminated macro");
						}
					}
				}
				tokens.add(s.substring(start, i--));
			}
			lines.add(startLine);
		}
	}

	private void statement(DBData data) throws Exception {
		String keyword = next(null);
		if (keyword.equals("record") || keyword.equals("grecord")) {
			next("(");
			String type = next("");
			next(",");
			DBRecordData record = new DBRecordData(next(""), type);
			next(")");
			data.records.add(record);
			for (boolean body = accept("{"); body && !accept("}");) {
				if (next("").equals("field")) {
					next("(");
					String name = next("");
					next(",");
					record.setField(name, next(""));
					next(")");
				}
				else {
					// info(...), alias(...)
					skip("(", ")");
				}
			}
		}
		else if (!isWord(keyword)) {
			throw error(lines.get(pos - 1), "unexpected '" + keyword + "'");
		}
		else if (pos < tokens.size() && tokens.get(pos).startsWith("\"")) {
			// include "file", path "dir"...
			pos++;
		}
		else if (at("(")) {
			// menu(name) {...}, template(...) {...}...
			skip("(", ")");
			if (at("{")) {
				skip("{", "}");
			}
		}
	}

	/** Skips from the open token at the current position to its matching close token. */
	private void skip(String open, String close) throws Exception {
		next(open);
		for (int depth = 1; depth > 0;) {
			String t = next(null);
			depth += t.equals(open) ? 1 : t.equals(close) ? -1 : 0;
		}
	}

	private boolean at(String punct) {
		return pos < tokens.size() && tokens.get(pos).equals(punct);
	}

	private boolean accept(String punct) {
		return at(punct) && ++pos > 0;
	}

	/**
	 * Reads the next token: any (as stored) when expected is null, a name or value (returned
	 * without quotes) when it is "", else the given punctuation.
	 */
	private String next(String expected) throws Exception {
		if (pos >= tokens.size()) {
			throw error(lines.isEmpty() ? 1 : lines.get(lines.size() - 1), "unexpected end of file");
		}
		String t = tokens.get(pos++);
		if (expected != null && (expected.isEmpty() ? !isWord(t) : !t.equals(expected))) {
			throw error(lines.get(pos - 1), (expected.isEmpty() ? "name or value" : "'" + expected + "'")
					+ " expected instead of '" + (t.startsWith("\"") ? t.substring(1) : t) + "'");
		}
		return expected != null && t.startsWith("\"") ? t.substring(1) : t;
	}

	private static boolean isWord(String token) {
		return token.length() != 1 || PUNCT.indexOf(token.charAt(0)) < 0;
	}

	private Exception error(int line, String message) {
		return new Exception(fileName + ", line " + line + ": " + message);
	}
}
