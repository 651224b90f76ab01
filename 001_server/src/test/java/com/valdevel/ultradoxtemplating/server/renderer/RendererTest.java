package com.valdevel.ultradoxtemplating.server.renderer;

import static com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat.HTML;
import static com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat.ODT;
import static com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat.PLAIN;
import static com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat.WORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdevel.ultradoxtemplating.server.ConvertHelper;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.valdevel.ultradoxtemplating.server.TestSupport;
import com.valdevel.ultradoxtemplating.server.TemplateApi.RendererOutputFormat;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Renders single expressions through an engine from ConvertHelper and compares the exact text each
 * output format gives.
 */
class RendererTest {

	/**
	 * Expected qrcode URL for "hello world" at 150x150; the markup formats keep the escaped &amp;,
	 * and PLAIN expects a bare &.
	 */
	private static final String QR = "http://api.qrserver.com/v1/create-qr-code/?data=hello+world&amp;size=150x150";
	/**
	 * Signature input; the PLAIN case decodes the rendered image back and checks its width and
	 * first pixel.
	 */
	private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==";

	@BeforeAll
	static void start() {
		// The helper is static and shared, so it is only created when no earlier test class has
		// set it.
		if (TemplateApi.convertHelper == null) {
			TemplateApi.convertHelper = new ConvertHelper();
		}
	}

	/**
	 * The same map is the model of both the engine and the transformation, so settings keys such
	 * as timeZone, currency and testMode reach the renderers.
	 */
	private static String render(RendererOutputFormat format, Locale locale, String template, Object... keysAndValues) {
		Map<String, Object> model = TestSupport.model(keysAndValues);
		return new ConvertHelper().createEngine(model, format, false).transform(template, locale, model);
	}

	private static String render(RendererOutputFormat format, String template, Object... keysAndValues) {
		return render(format, Locale.ENGLISH, template, keysAndValues);
	}

	@Test
	void valueRenderersGiveTheSameTextInEveryFormat() {
		for (RendererOutputFormat format : RendererOutputFormat.values()) {
			// Value renderers must not differ by format; ol=de gives 1.234,50, while currency with
			// only op=EUR keeps the English 1,234.50.
			assertEquals("05.03.2024 14:30 1.234,50 \u20ac1,234.50", render(format, "${d;date(op=dd.MM.yyyy)} ${t;time(op=SHORT;ol=de)} "
					+ "${n;number(op=#,##0.00;ol=de)} ${p;currency(op=EUR)}", "d", "2024-03-05", "t", "2024-03-05T14:30:00Z", "n", 1234.5, "p", 1234.5),
					format.name());
		}
	}

	@Test
	void dateTimeUseRenderingLocaleModelTimeZoneAndShifts() {
		// 14:30Z is 15:30 in Berlin in March; addDay=1 adds 86400 to the 1709649000 of 5 March
		// 14:30Z, giving 1709735400; hour=9 sets the Berlin hour, giving 09:30.
		assertEquals("Dienstag 5. M\u00e4rz 2024 15:30|05.03.2024, 15:30:00|1709735400|M\u00c4R|5. 09:30", render(PLAIN, Locale.GERMAN,
				"${d;datetime(op=EEEE d. MMMM yyyy HH:mm)}|${d;datetime}|${d;date(addDay=1;op=seconds)}|${d;date(op=MMM;uppercase)}|${d;datetime(hour=9;op=d. HH:mm)}",
				"d", "2024-03-05T14:30:00Z", "timeZone", "Europe/Berlin"));
	}

	@Test
	void inputPatternsAndLocalesReadText() {
		// Without ip, 05/03/2024 reads as 3 May; with dd/MM/yyyy it reads as 5 March. The +01:00
		// offset is applied, so 14:30:45 is written as 13:30:45 when the model has no timeZone.
		assertEquals("2024-03-05|2024-05-03|2024-03-05|2024-03-05 14:30|1,234.5|13:30:45", render(PLAIN, "${d;date(ip=dd/MM/yyyy;op=yyyy-MM-dd)}|"
				+ "${d;date(op=yyyy-MM-dd)}|${m;date(ip=d. MMMM yyyy;il=de;op=yyyy-MM-dd)}|${s;date(ip=seconds;op=yyyy-MM-dd HH:mm)}|${n;number(il=de;ol=en)}|"
				+ "${i;datetime(op=HH:mm:ss)}", "d", "05/03/2024", "m", "5. M\u00e4rz 2024", "s", "1709649000", "n", "1.234,5", "i", "2024-03-05T14:30:45.500+01:00"));
	}

	@Test
	void currencyReadsAndWritesTheModelCurrency() {
		// Without op, the model currency is used and may be lower case; a formatted currency
		// string is read back as a number.
		assertEquals("CHF1,234.50|\u20ac1,234.50", render(PLAIN, "${p;currency}|${s;currency(op=EUR)}", "p", 1234.5, "s", "CHF1,234.50", "currency", "chf"));
	}

	@Test
	void dateComparisonsDecideConditionsByDay() {
		// Comparisons go by day: the same day is neither before nor after, and equals ignores the
		// time, so 23:59Z still equals 10:00Z. Outside an if, a comparison renders true or false.
		assertEquals("baen|true|false", render(PLAIN, "${if d;date(before=2024-03-06)}b${end}${if d;date(before=2024-03-05)}x${end}${if d;date(after=$start)}a${end}"
				+ "${if d;date(equals=2024-03-05T23:59:00Z)}e${end}${if !d;date(equals=$start)}n${end}|${d;date(after=$start)}|${d;date(after=2024-03-05;before=2024-03-06)}",
				"d", "2024-03-05T10:00:00Z", "start", "2024-03-04"));
		// Midnight UTC on 6 March is 09:00 on 6 March in Tokyo, so the day stays the same.
		assertEquals("true", render(PLAIN, "${d;date(equals=2024-03-06)}", "d", "2024-03-06T00:00:00Z", "timeZone", "Asia/Tokyo"));
	}

	@Test
	void errorsRenderAsMarkerOnlyInTestMode() {
		String template = "${d;date}|${l;link}";
		// Only with testMode a failure renders as [!!code|message|renderer!!].
		assertEquals("[!!invalid-value|Invalid date value: not a date|date/time!!]|[!!invalid-value|Invalid string value: Integer|link!!]",
				render(PLAIN, template, "d", "not a date", "l", 5, "testMode", "true"));
		// Without testMode, a failing expression renders nothing and leaves only the separator.
		assertEquals("|", render(PLAIN, template, "d", "not a date", "l", 5));
	}

	@Test
	void imageRenderersGiveMarkupOfEachFormat() throws Exception {
		// WORD extents are in EMU at 9525 per pixel: 40 gives 381000 and 20 gives 190500. The QR
		// size comes from the size parameter of its URL.
		Map<RendererOutputFormat, String[]> expected = Map.of(PLAIN, new String[] { QR.replace("&amp;", "&") + " data:image/png;base64," },
				HTML, new String[] { "<img src=\"" + QR + "\" width=\"150\" height=\"150\"> <img src=\"data:image/png;base64,", "\" width=\"40\" height=\"20\">" },
				ODT, new String[] { "<draw:image xlink:href=\"" + QR + "\"", "svg:width=\"40px\" svg:height=\"20px\"><draw:image xlink:href=\"data:image/png;base64," },
				WORD, new String[] { "<w:drawing>", "<a:blip ", "r:embed=\"" + QR + "\"", "<wp:extent cx=\"381000\" cy=\"190500\"/>", "r:embed=\"data:image/png;base64," });
		for (RendererOutputFormat format : expected.keySet()) {
			String out = render(format, "${c;qrcode} ${s;signature(width=40;height=20)}", "c", "hello world", "s", PNG);
			for (String part : expected.get(format)) {
				assertTrue(out.contains(part), format + ": " + out);
			}
			if (format == PLAIN) {
				// The PLAIN QR URL has no comma, so the first comma is the one that ends the data
				// URL header.
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(out.substring(out.indexOf(',') + 1))));
				assertEquals(2, image.getWidth());
				// getRGB returns ARGB, so this is opaque red.
				assertEquals(0xffff0000, image.getRGB(0, 0));
			}
		}
		// A data URL that is not an image is passed through unchanged.
		assertEquals("data:text/plain;base64,aGk=", render(PLAIN, "${s;signature}", "s", "data:text/plain;base64,aGk="));
	}

	@Test
	void linkAndEmailGiveLinkOfEachFormat() {
		String template = "${u;link(text=A&B;color=red)} ${m;email(subject=Hi there;body=x)}";
		Object[] model = { "u", "http://x.example/a b", "m", "a@b.example" };
		// In HTML the link text is escaped but the href keeps its space; spaces in the mail
		// subject become %20.
		assertEquals("<a href=\"http://x.example/a b\" target=\"_self\" style=\"color:red;\">A&amp;B</a> <a href=\"mailto:a@b.example?subject=Hi%20there&body=x\""
				+ " target=\"_self\" style=\"\">a@b.example</a>", render(HTML, template, model));
		// ODT escapes the & that joins the mailto parameters.
		assertEquals("<text:a xlink:href=\"mailto:a@b.example?subject=Hi%20there&amp;body=x\" xlink:type=\"simple\" office:target-frame-name=\"_self\">"
				+ "a@b.example</text:a>", render(ODT, "${m;email(subject=Hi there;body=x)}", model));
		// WORD output starts by closing the open text run, so the hyperlink sits between runs.
		assertTrue(render(WORD, template, model).startsWith("</w:t></w:r><w:hyperlink w:history=\"1\" r:id=\"http://x.example/a b\"><w:r><w:rPr>"
				+ "<w:color w:val=\"red\"/></w:rPr><w:t>A&amp;B</w:t>"));
		// In PLAIN, only the URL is written, with its space percent-encoded.
		assertEquals("http://x.example/a%20b", render(PLAIN, "${u;link}", model));
	}

	@Test
	void stringOptionsCutCaseWrapAndTest() {
		// wrap turns a newline into each format's line break and still escapes the <.
		Map<RendererOutputFormat, String> lines = Map.of(PLAIN, "a<b\nc", HTML, "a&lt;b<br>c", ODT, "a&lt;b<text:line-break/>c", WORD,
				"a&lt;b</w:t><w:br/><w:t xml:space=\"preserve\">c");
		for (RendererOutputFormat format : lines.keySet()) {
			assertEquals(lines.get(format), render(format, "${s;string(wrap)}", "s", "a<b\nc"));
		}
		// Cuts: after the first @ up to the last dot gives mail.example. max=4 counts the text
		// before the ellipsis. A backslash escapes ; and = inside an option value.
		assertEquals("MAIL.EXAMPLE john... true John@mail.example.com;x=y", render(PLAIN, "${w;string(fromAfterFirst=@;toLast=.;uppercase)} "
				+ "${w;string(max=4;ellipsis=...)} ${w;string(endsWith=.com)} ${w;string(post=\\;x\\=y;titlecase)}", "w", "john@mail.example.com"));
		// A marker that is not found leaves the text uncut.
		assertEquals("abab", render(PLAIN, "${v;string(fromAfterFirst=zz;toAfterLast=zz)}${v;string(fromAfterLast=zz;toAfterFirst=zz)}", "v", "ab"));
	}

	@Test
	void booleanRendersSymbolsAsCharactersOrEntities() {
		String template = "${b;boolean} ${x;boolean} ${f;boolean(symbol=yes/no)} ${b;boolean(true=Ja)}|${f;boolean(false=)}";
		// The missing x renders the false symbol, and the string "true" counts as true; an empty
		// false= option renders nothing.
		assertEquals("\u2714 \u2716 No Ja|", render(PLAIN, template, "b", "true", "f", false));
		// HTML writes the same symbols as numeric entities.
		assertEquals("&#10004; &#10006; No Ja|", render(HTML, template, "b", true, "f", false));
	}

	@Test
	void htmlSelectRetrievesTableListAndAttribute() {
		// Several selectors give one row per match: "," between columns, ";" between rows, and a
		// value holding a comma is quoted.
		assertEquals("A,\"a, 1\";B,b|A,B|http://x.example", render(HTML, "${page;html(select=h1,h2;retrieve=text,text)}|"
				+ "${page;html(select=h1;retrieve=text)}|${page;html(select=a;retrieve=href)}",
				"page", "<h1>A</h1><h2>a, 1</h2><h1>B</h1><h2>b</h2><a href='http://x.example'>x</a>"));
		// When selectors match different counts, the missing cells stay empty.
		assertEquals("http://x.example,A;,B", render(HTML, "${page;html(select=a,h1;retrieve=href,text)}",
				"page", "<h1>A</h1><h1>B</h1><a href='http://x.example'>x</a>"));
	}

	@Test
	void bootstrapConversionBuildsCodePanelsBuildingBlocksAndVideos() {
		// Grey #f3f3f3 cells become code with their escapes kept; #fff2cc cells become building
		// blocks; redirected YouTube links become embeds.
		String template = "${page;html(fragment;select=body;convert=bootstrap3;retrieve=html)}";
		assertTrue(render(HTML, template, "page", "<table><tr><td style='background-color: #f3f3f3'><span>List&lt;String&gt; a &amp;lt; b</span></td></tr></table>")
				.contains("<code>List&lt;String&gt; a &amp;lt; b</code>"));
		assertTrue(render(HTML, template, "page", "<table><tr><td style='background-color: #fff2cc'><p>Block</p><p>icon-x</p><p>http://x.example,H</p>"
				+ "<p>OUT</p><p>Result</p></td></tr></table>").contains("<td class=\"icon-output\"></td>"));
		assertTrue(render(HTML, template, "page", "<a href='https://www.google.com/url?q=https://www.youtube.com/watch?v%3Dabc&amp;sa=D'>video</a>")
				.contains("src=\"https://youtube.com/embed/abc\""));
	}

	@Test
	void objectAndBinaryConvert() {
		// form encoding turns the space into +, nests maps as bracketed keys under prefix, and
		// renders a plain string as empty.
		assertEquals("{\"user\":{\"name\":\"Jo Do\"}}|a=b+c&n=true|p[user][name]=Jo+Do|aGk=|data:text/plain;base64,aGk=|49F68A5C8493EC2C0BF489821C21FC3B|hi||{\"a\":1}",
				render(HTML, "${o;object}|${j;object(of=form)}|${o;object(of=form;prefix=p)}|${s;binary(of=base64)}|"
						+ "${s;binary(of=dataurl;mediatype=text/plain)}|${b;binary(if=base64;of=hash)}|${b;binary(if=base64)}|${s;object(of=form)}|${x;object(if=xml)}",
						"o", Map.of("user", Map.of("name", "Jo Do")), "j", "{\"a\":\"b c\",\"n\":true}", "s", "hi", "b", "aGk=",
						"x", "<map><entry><string>a</string><int>1</int></entry></map>"));
		// An XML type outside the allowed ones is rejected by XStream's security check.
		assertThrows(ForbiddenClassException.class, () -> render(HTML, "${x;object(if=xml)}", "x", "<url>http://x.example</url>"));
	}

	@Test
	void socialButtonsOnlyInHtml() {
		String template = "${x;social(platform=twitter;title=Hi;hashtag=news)}|${x;social(platform=foo)}";
		assertTrue(render(HTML, template).matches("<a href=\"https://twitter.com/share\\?url=http://social.example&amp;text=Hi&amp;hashtags=news\" target=\"_self\">"
				+ "<img [^>]* src=\"https://static.example/ed/twitter.png\" alt=\"Share on Twitter\" /></a>\\|\\[!!social-platform-not-supported\\|Social platform foo not supported\\|social!!]"));
		// The & of the shared URL is escaped for HTML but not percent-encoded.
		assertTrue(render(HTML, "${u;social(platform=facebook)}", "u", "http://x.example/?a&b").startsWith("<a href=\"http://www.facebook.com/sharer.php?u=http://x.example/?a&amp;b\""));
		// Outside HTML, social buttons render only markers.
		assertEquals("[!!Social buttons only supported in HTML emails!!]|[!!social-platform-not-supported|Social platform foo not supported|social!!]", render(PLAIN, template));
	}

	@Test
	void xmlEscapingAppliesOnceToNonRawOutputOnly() {
		// Escaping applies once: a&b becomes a&amp;b, not a&amp;amp;b, and PLAIN leaves it as it
		// is.
		String template = "${d;date(op='<'yyyy'>')}|${s}|${s;string}";
		assertEquals("&lt;2024&gt;|a&amp;b|a&amp;b", render(HTML, template, "d", "2024-03-05", "s", "a&b"));
		assertEquals("<2024>|a&b|a&b", render(PLAIN, template, "d", "2024-03-05", "s", "a&b"));
	}
}
