/*
 * Checks SharedUtils's joining of values into delimited text, which quotes fields that hold a
 * separator or quote, and its camel-casing of split words.
 */
package com.valdevel.ultradoxtemplating.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SharedUtilsTest {

	@Test
	void joinsValuesToCsvQuotingSeparators() {
		// A quote inside a field is doubled. "x;y" is quoted because ';' separates rows.
		assertEquals("a,\"b,c\";\"say \"\"hi\"\"\",\"x;y\"", SharedUtils.toTable(Arrays.asList(Arrays.asList("a", "b,c"), Arrays.asList("say \"hi\"", "x;y")), ',', ';'));
		assertEquals(",b,\"c,d\"", SharedUtils.toCSV(Arrays.asList("", "b", "c,d"), ','));
	}

	@Test
	void camelCasesWords() {
		assertEquals("firstName", SharedUtils.toCamelCase("First Name", " ", "", false));
		assertEquals("firstNAME", SharedUtils.toCamelCase("first_NAME", "_", ""));
		// The double space yields no empty word; true capitalizes the first word too.
		assertEquals("First-Name", SharedUtils.toCamelCase("first  name", " ", "-", true));
	}
}
