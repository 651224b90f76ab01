package com.valdevel.ultradoxtemplating.server;

import static com.valdevel.ultradoxtemplating.server.TestSupport.docx;
import static com.valdevel.ultradoxtemplating.server.TestSupport.entry;
import static com.valdevel.ultradoxtemplating.server.TestSupport.model;
import static com.valdevel.ultradoxtemplating.server.TestSupport.odt;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.ultradoxtemplating.shared.Formats;
import com.valdevel.ultradoxtemplating.shared.Formats.InputFormat;
import com.valdevel.ultradoxtemplating.shared.Formats.OutputFormat;
import com.valdevel.ultradoxtemplating.shared.Variable;
import com.google.appengine.api.mail.dev.LocalMailService;
import com.google.appengine.tools.development.testing.LocalMailServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateApiTest {

	private static final String GOOGLE_DOCS_STYLE = "<style type=\"text/css\">ol.lst-kix_1-0{list-style-type:none}ol{margin:0;padding:0}.c1{width:450pt}</style>";

	@BeforeAll
	static void start() throws Exception {
		TestSupport.start();
	}

	private static byte[] toOther(Map<String, Object> model, InputFormat in, OutputFormat out, byte[] template, String instructions) throws Exception {
		return TemplateApi.toOther(Locale.ENGLISH, model, in, out, template, instructions, false, false);
	}

	private static String toHtml(Map<String, Object> model, OutputFormat out, String html) throws Exception {
		return new String(TemplateApi.toHtml(Locale.ENGLISH, model, out, html.getBytes(UTF_8), null), UTF_8);
	}

	@Test
	void fillsOdtTemplate() throws Exception {
		Map<String, Object> model = model("name", "Ann & Bob", "orders", Arrays.asList(model("item", "Tea"), model("item", "Cake")));
		String content = entry(toOther(model, InputFormat.LIBRE_OFFICE, OutputFormat.ODT, odt("<text:p>Dear ${name}</text:p><table:table><table:table-row>"
				+ "<table:table-cell><text:p>$[orders.item]</text:p></table:table-cell></table:table-row></table:table>"), null), TemplateApi.ODT_CONTENT);
		assertTrue(content.contains("<text:p>Dear Ann &amp; Bob</text:p><table:table><table:table-row><table:table-cell><text:p>Tea</text:p>"
				+ "</table:table-cell></table:table-row><table:table-row><table:table-cell><text:p>Cake</text:p></table:table-cell></table:table-row></table:table>"), content);
		content = entry(toOther(model, InputFormat.LIBRE_OFFICE, OutputFormat.ODT, odt("<text:p><text:span><table:table table:name=\"FormTable\"><table:table-row>"
				+ "<table:table-cell><text:p>${name}</text:p></table:table-cell></table:table-row></table:table></text:span></text:p>"), null), TemplateApi.ODT_CONTENT);
		assertTrue(content.contains("</table:table><text:p><text:span></text:span></text:p></office:text>"), content);
	}

	@Test
	void fillsWordTemplateAndRepeatsListParagraphs() throws Exception {
		Map<String, Object> model = model("name", "Ann", "items", Arrays.asList(model("name", "Tea"), model("name", "Cake")));
		String document = entry(toOther(model, InputFormat.WORD, OutputFormat.WORD, docx("<w:p><w:r><w:t>Hello ${name}</w:t></w:r></w:p><w:p><w:pPr>"
				+ "<w:pStyle w:val=\"ListNumber\"/></w:pPr><w:r><w:t>$[items.name]</w:t></w:r></w:p>"), null), TemplateApi.WORD_CONTENT);
		assertTrue(document.contains("<w:t>Hello Ann</w:t>"), document);
		assertTrue(document.contains("<w:t>Tea</w:t></w:r></w:p><w:p><w:pPr><w:pStyle w:val=\"ListNumber\"></w:pStyle></w:pPr><w:r><w:t>Cake</w:t>"), document);
	}

	@Test
	void convertsOdtToPdfWithWatermarkOrLogo() throws Exception {
		byte[] template = odt("<text:p>Invoice ${number}</text:p>");
		Map<String, Object> model = model("number", "42");
		try (PDDocument watermarked = PDDocument.load(TemplateApi.toOther(Locale.ENGLISH, model, InputFormat.LIBRE_OFFICE, OutputFormat.PDF, template, null, true, false));
				PDDocument advertised = PDDocument.load(TemplateApi.toOther(Locale.ENGLISH, model, InputFormat.LIBRE_OFFICE, OutputFormat.PDF, template, null, false, true))) {
			assertEquals("Invoice 42", new PDFTextStripper().getText(watermarked).trim());
			assertTrue(hasImage(watermarked.getPage(0).getResources()));
			String text = new PDFTextStripper().getText(advertised).replaceAll("\\s", "");
			assertTrue(text.contains("Invoice42") && text.contains("GeneratedwithDocGen"), text);
			assertTrue(hasImage(advertised.getPage(0).getResources()));
		}
	}

	private static boolean hasImage(PDResources resources) throws Exception {
		for (COSName name : resources.getXObjectNames()) {
			PDXObject xObject = resources.getXObject(name);
			if (xObject instanceof PDImageXObject || xObject instanceof PDFormXObject && hasImage(((PDFormXObject) xObject).getResources())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void fillsPlainTextWithoutEscaping() throws Exception {
		byte[] result = toOther(model("name", "<Ann>", "vip", true, "items", Arrays.asList("a", "b")), InputFormat.PLAIN_TEXT, OutputFormat.PLAIN_TEXT,
				"Hi ${name}${if vip}, VIP${end}: ${foreach items i ,}${i}${end}".getBytes(UTF_8), null);
		assertEquals("Hi <Ann>, VIP: a,b", new String(result, UTF_8));
	}

	@Test
	void fillsGoogleDocsHtmlWithSmartLinksAndEntities() throws Exception {
		String html = toHtml(model("name", "Ann", "account", "https://shop.example/a", "n", 1234.5),
				"<html><head>" + GOOGLE_DOCS_STYLE + "</head><body><p><a href=\"https://www.google.com/url?q=http://ultradox/account&amp;sa=D\">Account</a> "
						+ "<a href=\"https://www.google.com/url?q=https://docs.example/a%3Fb%3D1&amp;sa=D\">Docs</a> ${name} ${n;number(op=#,##0.00&nbsp;&euro;)}</p></body></html>");
		assertEquals("<!DOCTYPE html><html><head><style type=\"text/css\">body{margin:0}ol{margin:0;padding:0}.c1{width:450pt}</style></head><body><p>"
				+ "<a href=\"https://shop.example/a\">Account</a> <a href=\"https://docs.example/a?b=1\">Docs</a> Ann 1,234.50\u00a0\u20ac</p></body></html>", html);
	}

	private static String toHtml(Map<String, Object> model, String html) throws Exception {
		return toHtml(model, OutputFormat.HTML, html);
	}

	@Test
	void makesHtmlEmailResponsive() throws Exception {
		String html = toHtml(model("name", "Ann"), OutputFormat.HTML_EMAIL, "<html><head>" + GOOGLE_DOCS_STYLE + "</head><body><table><tbody>"
				+ "<tr><td colspan=\"6\" style=\"border-top-color:#cccccc\"><p>Hello ${name}</p></td></tr><tr><td colspan=\"3\"><p>Left</p></td><td colspan=\"3\">"
				+ "<p>Right</p></td></tr></tbody></table><p>Footer</p><p></p></body></html>");
		assertTrue(html.contains("id=\"bodyTable\"") && html.contains("width=\"600\""), html);
		assertTrue(html.matches("(?s).*Hello Ann.*class=\"flexibleHalf\".*Left.*class=\"flexibleHalf\".*Right.*Footer.*"), html);
	}

	@Test
	void processesStyleInstructions() throws Exception {
		String styles = entry(toOther(model("size", "14pt"), InputFormat.LIBRE_OFFICE, OutputFormat.ODT, odt("<text:p>x</text:p>"), "font-size:11pt=${size};bad"),
				TemplateApi.ODT_STYLES);
		assertTrue(styles.contains("fo:font-size=\"14pt\"") && !styles.contains("11pt"), styles);
	}

	@Test
	void showsTemplateErrorsWithDescriptionAndHelpLink() throws Exception {
		String html = toHtml(model("d", "soon", "testMode", "true"), "<html><head></head><body><p>${d;date}</p></body></html>");
		assertTrue(html.contains("href='https://www.templating.example/help#invalid-value'") && html.contains(">Invalid date value: soon</a>"), html);
		String content = entry(toOther(model(), InputFormat.LIBRE_OFFICE, OutputFormat.ODT, odt("<table:table><table:table-row><table:table-cell><text:p>$[orders.name]"
				+ "</text:p></table:table-cell><table:table-cell><text:p>$[items.name]</text:p></table:table-cell></table:table-row></table:table>"
				+ "<text:p>S ${x;social(platform=twitter)} E</text:p>"), null), TemplateApi.ODT_CONTENT);
		assertTrue(content.contains("xlink:href=\"https://www.templating.example/help#iterator-mismatch-error\"")
				&& content.contains(">Iterator mismatch (was orders, now is items)</text:span>"), content);
		assertTrue(content.contains("xlink:href=\"https://www.templating.example/help#social-html-email-only\"")
				&& content.contains(">Social buttons only supported in HTML emails</text:span></text:a> E</text:p>"), content);
	}

	@Test
	void parsesTemplatesForVariablesAndErrors() throws Exception {
		List<String> logged = new ArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger.getLogger(ConvertHelper.class.getName()).addHandler(handler);
		Item item = new Item();
		try {
			TemplateApi.parseODT(Locale.ENGLISH, item, TemplateApi.convertHelper.createEngine(model(), TemplateApi.RendererOutputFormat.ODT, false),
					TemplateApi.unzip(odt("<text:p>${name} ${d;date} ${if paid}${end}${end}</text:p><table:table><table:table-row><table:table-cell><text:p>$[items.price]"
							+ "</text:p></table:table-cell></table:table-row></table:table>")));
			TemplateApi.parseWord(Locale.ENGLISH, item, TemplateApi.convertHelper.createEngine(model(), TemplateApi.RendererOutputFormat.WORD, false),
					TemplateApi.unzip(docx("<w:p><w:pPr><w:pStyle w:val=\"ListNumber\"/></w:pPr><w:r><w:t>Note: $[notes.text]</w:t></w:r></w:p>"
							+ "<w:p><w:r><w:t>${p;currency} ${na</w:t></w:r></w:p>")));
		} finally {
			Logger.getLogger(ConvertHelper.class.getName()).removeHandler(handler);
		}
		List<String> variables = new ArrayList<String>();
		for (Variable variable : item.variables) {
			variables.add(variable.getName() + ":" + variable.getFormat());
		}
		assertEquals(Arrays.asList("name:STRING", "d:DATE", "paid:STRING", "items.price:STRING", "p:CURRENCY", "notes.text:STRING"), variables);
		assertEquals(Arrays.asList("Error in template with name=Letter: ${end} without matching ${if} or ${foreach}: ${end}",
				"Error in template with name=Letter: Incomplete tag: ${p;currency} ${na"), logged);
	}

	private static class Item implements TemplateItemInterface {
		final List<Variable> variables = new ArrayList<Variable>();

		public String getName() {
			return "Letter";
		}

		public String getFileId() {
			return "letter-1";
		}

		public List<Variable> getInputVariables() {
			return variables;
		}

		public Formats.OutputFormat getOutputFormat() {
			return OutputFormat.PDF;
		}
	}

	@Test
	void createsHtmlTemplateWithHeader() {
		TemplateApi.TemplateResult result = TemplateApi.createHtmlTemplate(Locale.ENGLISH, "Report <text:line-break/>Q4 & more", model(),
				TemplateApi.convertHelper.createEngine(model(), TemplateApi.RendererOutputFormat.HTML, false));
		assertEquals("text/html", result.mimeType);
		assertTrue(result.content.startsWith("<!DOCTYPE html>") && result.content.contains("<h1>Report <br>Q4 &amp; more</h1>"), result.content);
	}

	@Test
	void createsOdtTemplateThatCanBeFilledAndPrinted() throws Exception {
		TemplateApi.TemplateResult result = TemplateApi.createOdtTemplate(Locale.ENGLISH, null, model("header", "Report ${quarter}"),
				TemplateApi.convertHelper.createEngine(model(), TemplateApi.RendererOutputFormat.ODT, false));
		assertEquals("application/vnd.oasis.opendocument.text", result.mimeType);
		try (PDDocument pdf = PDDocument.load(toOther(model("quarter", "Q4"), InputFormat.LIBRE_OFFICE, OutputFormat.PDF, result.odt, null))) {
			assertTrue(new PDFTextStripper().getText(pdf).startsWith("Report Q4"));
		}
	}

	@Test
	void mailsTheTemplateWhenTransformationFails() throws Exception {
		LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalMailServiceTestConfig());
		helper.setUp();
		try {
			assertThrows(RuntimeException.class, () -> toOther(model(), InputFormat.LIBRE_OFFICE, OutputFormat.ODT, odt("<text:p>${if paid}</text:p>"), null));
			LocalMailService mailService = LocalMailServiceTestConfig.getLocalMailService();
			assertEquals(1, mailService.getSentMessages().size());
			assertEquals("Failed to transform content.xml: missing-end: ${if paid}", mailService.getSentMessages().get(0).getSubject());
			assertEquals(3, mailService.getSentMessages().get(0).getAttachmentCount());
		} finally {
			helper.tearDown();
		}
	}

	@Test
	void embedsLinkedImagesInOdtAndWord() throws Exception {
		byte[] image = TemplateApi.unzip(odt("")).get("styles.xml");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logo.png", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(image);
			}
		});
		server.start();
		try {
			Map<String, Object> model = model("logo", "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png");
			Map<String, byte[]> odt = TemplateApi.unzip(toOther(model, InputFormat.LIBRE_OFFICE, OutputFormat.ODT,
					odt("<text:p><draw:frame><draw:image xlink:href=\"${logo}\"/></draw:frame></text:p>"), null));
			String path = new String(odt.get(TemplateApi.ODT_CONTENT), UTF_8).replaceAll("(?s).*xlink:href=\"(Pictures/[^\"]+)\".*", "$1");
			assertArrayEquals(image, odt.get(path));
			assertTrue(new String(odt.get("META-INF/manifest.xml"), UTF_8).contains("manifest:full-path=\"" + path + "\""));
			String drawing = "<w:p><w:r><w:drawing><a:blip xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" r:embed=\"${logo}\"/></w:drawing></w:r></w:p>";
			Map<String, byte[]> docx = TemplateApi.unzip(docx(drawing + drawing));
			docx.put("[Content_Types].xml", entry(docx(""), "[Content_Types].xml").replace("<Default Extension=\"xml\"",
					"<Default Extension=\"jpg\" ContentType=\"image/jpeg\"/><Default Extension=\"xml\"").getBytes(UTF_8));
			Map<String, byte[]> word = TemplateApi.unzip(toOther(model, InputFormat.WORD, OutputFormat.WORD, TemplateApi.zip(docx), null));
			String document = new String(word.get(TemplateApi.WORD_CONTENT), UTF_8);
			assertTrue(document.contains("r:embed=\"rId2\"") && document.contains("r:embed=\"rId3\""), document);
			assertEquals(2, new String(word.get("[Content_Types].xml"), UTF_8).split("Extension=\"jpg\"", -1).length);
			String target = new String(word.get("word/_rels/document.xml.rels"), UTF_8).replaceAll("(?s).*Target=\"(media/[^\"]+)\".*Id=\"rId2\".*", "$1");
			assertArrayEquals(image, word.get("word/" + target));
		} finally {
			server.stop(0);
		}
	}
}
