/*
 * Fills templates by preprocessing them with a Converter and then transforming the result with an
 * engine from the shared ConvertHelper. The tests check the filled text, the tidied text, the
 * static error markers and the location path in the Converter's log. The @BeforeAll step sets the
 * static TemplateApi.convertHelper before any test runs, because fill reads it. Every fill uses an
 * English locale and ODT output.
 */
package com.valdevel.ultradoxtemplating.server.template;

import static com.valdevel.ultradoxtemplating.server.TestSupport.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.ultradoxtemplating.server.ConvertHelper;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.valdevel.ultradoxtemplating.server.htmlparser.AST;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: tidying, the Converter's rewriting of a body and the engine's evaluation of it.
 */
class ConverterTest {

	/**
	 * The first %s is the row's attribute text: either empty or a style-name attribute with its
	 * leading space. The second %s is the paragraph text of the row's single cell.
	 */
	private static final String ROW = "<table:table-row%s><table:table-cell><text:p>%s</text:p></table:table-cell></table:table-row>";

	@BeforeAll
	static void start() {
		// A helper that is already set is kept, so every test class in the run shares one helper.
		if (TemplateApi.convertHelper == null) {
			TemplateApi.convertHelper = new ConvertHelper();
		}
	}

	private static String fill(String body, Map<String, Object> model) {
		// The same model goes to the Converter and to the engine. Only the preprocessed text is
		// used; the result's log and errors are ignored here.
		String preprocessed = new Converter(model).withLocale(Locale.ENGLISH).preprocess(body, false).preprocessed;
		return TemplateApi.transformAndFixTags(TemplateApi.convertHelper.createEngine(model, TemplateApi.RendererOutputFormat.ODT, false), preprocessed,
				Locale.ENGLISH, model);
	}

	private static String table(String... rows) {
		return "<table:table>" + String.join("", rows) + "</table:table>";
	}

	@Test
	void tidyJoinsExpressionsSplitAcrossMarkup() throws Exception {
		// In the expected text, each expression split by markup is joined again and the newline
		// after "if" becomes a space. The emptied span and b elements stay, in their order, at the
		// end of the paragraph.
		assertEquals("<text:p>${name} ${if paid}x${end} $[orders.name]<text:span></text:span><text:span></text:span><b></b></text:p>", TemplateApi
				.tidyTemplate("<text:p>${<text:span>na</text:span>me} ${if\n<text:span>paid</text:span>}x${end} $[orders.<b>name</b>]</text:p>"));
	}

	@Test
	void repeatsRowsPerElementAndAlternatesAdjacentRows() {
		// The list is copied into an ArrayList so that remove(2) below works; the list from
		// Arrays.asList alone would throw.
		List<Object> orders = new ArrayList<Object>(Arrays.asList(model("name", "a"), model("name", "b"), model("name", "c")));
		// Two template rows, styled A and B, use the same iterator. Three orders give rows styled
		// A, B, A, because the template rows alternate by index: a at 0, b at 1, c at 2.
		assertEquals(table(String.format(ROW, " table:style-name=\"A\"", "a"), String.format(ROW, " table:style-name=\"B\"", "b"),
				String.format(ROW, " table:style-name=\"A\"", "c")), fill(table(String.format(ROW, " table:style-name=\"A\"", "$[orders.name]"),
						String.format(ROW, " table:style-name=\"B\"", "$[orders.name]")), model("orders", orders)));
		orders.remove(2);
		// With a single template row and two orders, that row is repeated once per order.
		assertEquals(table(String.format(ROW, "", "a"), String.format(ROW, "", "b")), fill(table(String.format(ROW, "", "$[orders.name]")), model("orders", orders)));
	}

	@Test
	void marksMismatchedIteratorsAndIllegalExpressions() {
		// The two cells of one row iterate different collections. The second expression is wrapped
		// in a marker holding the error code, the message and the original expression.
		Converter.PreprocessResult result = new Converter().preprocess(table("<table:table-row><table:table-cell><text:p>$[orders.name]</text:p></table:table-cell>"
				+ "<table:table-cell><text:p>$[items.name]</text:p></table:table-cell></table:table-row>"));
		assertTrue(result.preprocessed.contains("<text:p>[!!iterator-mismatch-error|Iterator mismatch (was orders, now is items)|$[items.name]!!]</text:p>"),
				result.preprocessed);
		assertEquals("iterator-mismatch-error", result.staticErrors.get(0).errorcode);
		// $[end] is not allowed as an iterator expression, so it is marked as invalid.
		result = new Converter().preprocess(table(String.format(ROW, "", "$[end]")));
		assertTrue(result.preprocessed.contains("[!!invalid-expression|Illegal expression|$[end]!!]"), result.preprocessed);
		assertEquals("invalid-expression", result.staticErrors.get(0).errorcode);
	}

	@Test
	void hoistsIfThatEnclosesARow() {
		// ${if} opens in the first cell and ${end} closes in the second. A false condition leaves
		// an empty table, so the whole row is dropped, not just the cell contents.
		String body = table("<table:table-row><table:table-cell><text:p>${if paid}</text:p><text:p>Paid</text:p></table:table-cell>"
				+ "<table:table-cell><text:p>${end}</text:p></table:table-cell></table:table-row>");
		assertEquals("<table:table></table:table>", fill(body, model("paid", false)));
		assertTrue(fill(body, model("paid", true)).contains("<text:p>Paid</text:p>"));
	}

	@Test
	void branchesAndRebalancesMarkupOfSkippedBranches() {
		String body = "<text:p>${if paid}Paid${else}Open${end}</text:p>";
		assertEquals("<text:p>Paid</text:p>", fill(body, model("paid", true)));
		// The String "false" counts as false, just as the Boolean does.
		assertEquals("<text:p>Open</text:p>", fill(body, model("paid", "false")));
		// With paid missing, everything from B through C is dropped. The tags between them are
		// rebalanced, so both paragraphs and the span stay well formed.
		String skipped = fill("<text:p>A${if paid}B</text:p><text:p><text:span>C${end}D</text:span></text:p>", model());
		assertEquals("<text:p>A</text:p><text:p><text:span>D</text:span></text:p>", skipped);
	}

	@Test
	void parsesHtmlAndLocatesConversionsByElementCount() {
		// "<br/ >" comes back as "<br/>". Decoding turns "%20" into a space and leaves "+" and the
		// bare "%" in "50%" as they are.
		AST ast = HTMLUtil.parse("<p>a<br/ >b</p><td width=\"50%\" title=\"a+b%20c\"></td>");
		HTMLUtil.decodeAttributes(ast, "UTF-8");
		assertEquals("<p>a<br/>b</p><td width=\"50%\" title=\"a+b c\"></td>", HTMLUtil.toHTMLString(ast));
		Converter.PreprocessResult result = new Converter().preprocess("<table><tr><td><p>a</p><p>$[orders.name]</p></td></tr></table>");
		// The first log entry's "contextDown" is a list of AST nodes leading from the table down
		// to the expression's paragraph.
		List<?> path = (List<?>) result.log.get(0).model.get("contextDown");
		StringBuilder location = new StringBuilder();
		for (Object node : path) {
			Converter.ComposedAnnotation annotation = (Converter.ComposedAnnotation) ((AST) node).getAnnotation();
			location.append(annotation.displayName).append(' ').append(annotation.count).append(';');
		}
		// Counts start at 1 per kind of element: the expression stands in the second paragraph of
		// the first cell.
		assertEquals("table 1;row 1;cell 1;paragraph 2;", location.toString());
	}
}
