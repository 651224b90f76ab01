/*
 * Static helpers that build random alphanumeric IDs, convert delimited strings to camel case, and
 * join values into CSV text with quoting. All ID generation draws from one Random, seeded once
 * from the clock when the class loads.
 */
package com.valdevel.ultradoxtemplating.shared;

import java.util.List;
import java.util.Random;

public class SharedUtils {
    private static final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int ID_DEFAULT_LENGTH = 20;
    private static final Random rand = new Random(System.currentTimeMillis());

    public static String generateId() {
        return generateId(ID_DEFAULT_LENGTH, true);
    }

    public static String generateId(int length) {
        return generateId(length, false);
    }

    /**
     * Each of the length characters is drawn uniformly from the 62 letters and digits. The
     * optional suffix drops the first five digits of the millisecond clock, so 1234567890123
     * appends "67890123". The no-argument form therefore gives 20 + 8 = 28 characters.
     */
    public static String generateId(int length, boolean appendTimestamp) {
        StringBuffer id = new StringBuffer();
        for (int i = 0; i < length; i++) {
            id.append(chars.charAt(rand.nextInt(chars.length())));
        }
        if (appendTimestamp) {
            id.append(String.valueOf(System.currentTimeMillis()).substring(5));
        }
        return id.toString();
    }

    /**
     * Keeps the parts' original case and only uppercases the first letter of each part after the
     * first.
     */
    public static String toCamelCase(String s, String delimiter, String separator) {
        return toCamelCase(s, delimiter, separator, false, true);
    }

    public static String toCamelCase(String s, String delimiter, String separator, boolean firstLetterUppercase) {
        return toCamelCase(s, delimiter, separator, firstLetterUppercase, false);
    }

    /**
     * The delimiter is a regular expression for String.split, so a literal "." or "|" must be
     * escaped. Empty parts are skipped, so "a__b" split on "_" still gives "aB". Example:
     * "HELLO_world", "_", "", false, false gives "hello" then "World", which is "helloWorld".
     */
    public static String toCamelCase(String s, String delimiter, String separator, boolean firstLetterUppercase, boolean keepUppercaseLetters) {
        String[] parts = s.split(delimiter);
        boolean first = true;
        StringBuilder camelCaseString = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (!first)
                    camelCaseString.append(separator);
                String segment = part;
                if (!keepUppercaseLetters) {
                    segment = segment.toLowerCase();
                }
                if (firstLetterUppercase || !first) {
                    segment = segment.substring(0, 1).toUpperCase() + segment.substring(1);
                }
                camelCaseString.append(segment);
                first = false;
            }
        }
        return camelCaseString.toString();
    }

    /**
     * Joins rows of values to a CSV table: values separated by the column separator, rows by the row separator.
     */
    public static String toTable(List<List<String>> rows, char columnSeparator, char rowSeparator) {
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                table.append(rowSeparator);
            }
            // Passing the row separator makes values that contain it get quoted, so they cannot
            // split a row.
            table.append(toCSV(rows.get(i), columnSeparator, rowSeparator));
        }
        return table.toString();
    }

    /**
     * The column separator also serves as the row separator, so only it, quotes and newlines
     * trigger quoting.
     */
    public static String toCSV(List<String> values, char separator) {
        return toCSV(values, separator, separator);
    }

    private static String toCSV(List<String> values, char separator, char rowSeparator) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            if (i > 0) {
                csv.append(separator);
            }
            // A null value throws NullPointerException here.
            if (value.indexOf(separator) != -1 || value.indexOf(rowSeparator) != -1 || value.indexOf('"') != -1 || value.indexOf('\n') != -1) {
                // Doubles any inner quotes and wraps the value in quotes, so a"b becomes "a""b".
                value = '"' + value.replace("\"", "\"\"") + '"';
            }
            csv.append(value);
        }
        return csv.toString();
    }
}
