package com.valdevel.ultradoxtemplating.server;

import static com.valdevel.ultradoxtemplating.server.TestSupport.docx;
import static com.valdevel.ultradoxtemplating.server.TestSupport.entry;
import static com.valdevel.ultradoxtemplating.server.TestSupport.model;
import static com.valdevel.ultradoxtemplating.server.TestSupport.odt;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.ultradoxtemplating.shared.Formats.InputFormat;
import com.valdevel.ultradoxtemplating.shared.Formats.OutputFormat;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateApiTest {

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	@Test
	void fillsOdtTemplate() throws Exception {
		Map<String, Object> model = model("name", "Ann & Bob", "orders", Arrays.asList(model("item", "Tea"), model("item", "Cake")));
		byte[] result = TemplateApi.toOther(Locale.ENGLISH, model, InputFormat.LIBRE_OFFICE, OutputFormat.ODT,
				odt("<text:p>Dear ${name}</text:p><table:table><table:table-row><table:table-cell><text:p>$[orders.item]</text:p></table:table-cell></table:table-row></table:table>"),
				null, false, false);
		String content = entry(result, TemplateApi.ODT_CONTENT);
		System.out.println(content);
		assertTrue(content.contains("<text:p>Dear Ann &amp; Bob</text:p>"), content);
	}
}
