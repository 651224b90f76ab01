/*
 * Fills document templates with model data through the template Engine, and scans templates for
 * the variables and errors they contain. Zipped OpenDocument and Word templates are unzipped into
 * a name-to-bytes map. Each relevant XML part is then tidied, preprocessed by Converter,
 * transformed and post-processed: error markers are highlighted, styles and forms are inserted,
 * and images are fetched or decoded into the archive with matching manifest or relationship
 * entries. The archive is then zipped again, and PDF output is converted by a local office process
 * and may be stamped with a watermark or logo. HTML templates also get their links rewritten and
 * the entities in their expressions decoded, and they can be rebuilt into a responsive email
 * layout. init must run first because it sets the shared convertHelper and starts the shared
 * officeManager; per-thread builders, reset before each engine run and read afterwards, hold CSS,
 * styles and form markup to insert into the output.
 */
package com.valdevel.ultradoxtemplating.server;

import com.valdevel.jmte.Engine;
import com.valdevel.jmte.ProcessListener;
import com.valdevel.jmte.TemplateContext;
import com.valdevel.jmte.template.VariableDescription;
import com.valdevel.jmte.token.Token;
import com.valdevel.ultradoxtemplating.server.htmlparser.AST;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLStreamParser;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLToken;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLUtil;
import com.valdevel.ultradoxtemplating.server.renderer.HTMLRenderer;
import com.valdevel.ultradoxtemplating.server.template.Converter;
import com.valdevel.ultradoxtemplating.server.template.Converter.ConverterError;
import com.valdevel.ultradoxtemplating.server.template.Converter.PreprocessResult;
import com.valdevel.ultradoxtemplating.shared.Formats;
import com.valdevel.ultradoxtemplating.shared.Formats.InputFormat;
import com.valdevel.ultradoxtemplating.shared.Formats.OutputFormat;
import com.valdevel.ultradoxtemplating.shared.SharedUtils;
import com.valdevel.ultradoxtemplating.shared.Variable;
import com.valdevel.ultradoxtemplating.shared.Variable.Format;
import com.google.api.client.util.Base64;
import com.google.appengine.api.mail.MailService;

import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.MediaSpec;
import cz.vutbr.web.css.TermColor;
import cz.vutbr.web.domassign.StyleMap;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.i18n.MessageManager;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.Overlay.Position;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.apache.xalan.xsltc.trax.SAX2DOM;
import org.ccil.cowan.tagsoup.Parser;
import org.jodconverter.LocalConverter;
import org.jodconverter.document.DefaultDocumentFormatRegistry;
import org.jodconverter.document.DocumentFormat;
import org.jodconverter.office.LocalOfficeManager;
import org.jodconverter.office.OfficeException;
import org.jodconverter.office.OfficeManager;
import org.jodconverter.office.OfficeUtils;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Every method and shared field is static: officeManager and convertHelper are shared by all
 * threads, while the three ThreadLocal builders give each thread its own scratch buffers.
 */
public class TemplateApi {

	/**
	 * Marks a link target as a variable reference: toHtml rewrites an unwrapped target made of
	 * this prefix followed by a name into href="${name}", so the engine fills in the link.
	 */
	private static final String SMARTLINK_PREFIX = "http://ultradox/";

	/**
	 * Per-thread CSS buffer. toHtml replaces it with an empty builder right before the engine
	 * transform and afterwards splices its content in as the first rules of the HTML style block.
	 */
	public static ThreadLocal<StringBuilder> cssStyleBuilder = new ThreadLocal<StringBuilder>();
	/**
	 * Per-thread buffer of ODT style elements. The per-file transform resets it before the engine
	 * runs; for ODT output it then appends the two error-highlight styles and inserts the whole
	 * buffer into the automatic-styles element.
	 */
	public static ThreadLocal<StringBuilder> styleBuilder = new ThreadLocal<StringBuilder>();
	/**
	 * Per-thread buffer of form markup, reset together with styleBuilder; for ODT output any
	 * non-empty content is inserted directly after the office:text start tag.
	 */
	public static ThreadLocal<StringBuilder> formsBuilder = new ThreadLocal<StringBuilder>();

	public static final String ODT_CONTENT = "content.xml";
	public static final String ODT_STYLES = "styles.xml";

	/**
	 * Stored without angle brackets because OdtDocumentParts adds the opening and closing prefixes
	 * itself when it searches for the start and end tags.
	 */
	public static final String CONTENT_BODY_TAG = "office:body";
	/**
	 * Unlike the body tag names, this one is searched as a literal start tag, so it carries its
	 * brackets and only matches a start tag written with no attributes.
	 */
	public static final String CONTENT_TEXT_TAG = "<office:text>";
	/**
	 * In styles.xml the master-styles element plays the role the body plays in content.xml: only
	 * the text between its tags is preprocessed and transformed.
	 */
	public static final String STYLES_BODY_TAG = "office:master-styles";
	public static final String HTML_STYLE_TAG = "<style type=\"text/css\">";

	/**
	 * toHtml cuts everything from the first HTML_OL_STYLES_START_TAG after the style tag up to,
	 * but not including, this end marker, so the marker itself stays in the style block.
	 */
	public static final String HTML_OL_STYLES_END_TAG = "ol{margin:0;padding:0}";
	public static final String HTML_OL_STYLES_START_TAG = "ol.";

	public static final String WORD_CONTENT = "word/document.xml";
	public static final String WORD_STYLES = "word/styles.xml";
	public static final String WORD_BODY_TAG = "w:body";
	/**
	 * Transformed and parsed as a whole file, with no body split.
	 */
	public static final String WORD_CORE_PROPERTIES = "docProps/core.xml";

	/**
	 * Each listed part is transformed or parsed in full when it exists in the archive; absent
	 * parts are skipped with a log message.
	 */
	public static final String[] WORD_HEADERS_FOOTERS = { "word/header1.xml", "word/header2.xml", "word/footer1.xml", "word/footer2.xml" };

	/**
	 * Opening and closing tags used to find, or to create, the automatic-styles block that
	 * receives the error-highlight styles.
	 */
	private static final String AUTOMATIC_STYLES_TAG = "<office:automatic-styles>";
	private static final String AUTOMATIC_STYLES_END_TAG = "</office:automatic-styles>";

	/**
	 * Start of a redirect-wrapped href. The real target follows it and runs up to the first "&amp"
	 * that comes after it.
	 */
	private static final String GOOGLE_DOCS_LINK_PREFIX = "href=\"https://www.google.com/url?q=";

	/**
	 * Selects what addOverlay draws on each PDF page; only WATERMARK and LOGO have a drawing
	 * branch.
	 */
	private enum Stamp {
		WATERMARK, LOGO, NONE
	};

	private static final Logger logger = Logger.getLogger(TemplateApi.class.getName());

	/**
	 * Image bytes read once when the class loads and reused for every overlay.
	 */
	private static byte[] watermarkImage;
	private static byte[] logoImage;

	static {
		// An IOException while reading is logged instead of failing class loading, which leaves
		// any image not yet read as null.
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			IOUtils.copyLarge(Thread.currentThread().getContextClassLoader().getResourceAsStream("watermark.png"), outputStream);
			watermarkImage = outputStream.toByteArray();
			outputStream = new ByteArrayOutputStream();
			IOUtils.copyLarge(Thread.currentThread().getContextClassLoader().getResourceAsStream("logo.png"), outputStream);
			logoImage = outputStream.toByteArray();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to load watermark", e);
		}
	}

	/**
	 * Local names of ODT elements whose href attribute postProcessODT rewrites; matching ignores
	 * the namespace prefix.
	 */
	private static final List<String> ODT_IMAGE_TAGS = Arrays.asList("img", "image", "background-image");

	private static final String WORD_IMAGE_TAG = "blip";
	/**
	 * Maps a Word element's local name to the attribute that holds its target: blip elements keep
	 * an image reference in embed, and hyperlink elements keep a link in id. postProcessDOCX
	 * rewrites only these pairs.
	 */
	private static final Map<String, String> WORD_TAGS;

	static {
		WORD_TAGS = new HashMap<>();
		WORD_TAGS.put(WORD_IMAGE_TAG, "embed");
		WORD_TAGS.put("hyperlink", "id");
	}

	/**
	 * Set by init. Almost every method logs through it or asks it for engines and images, so any
	 * call made before init fails with a NullPointerException.
	 */
	public static ConvertHelperInterface convertHelper = null;

	/**
	 * Tells createEngine which markup the renderers emit. toOther picks WORD when either side is
	 * Word, PLAIN for plain-text output and ODT otherwise; toHtml uses HTML, and
	 * processInstructions uses PLAIN.
	 */
	public static enum RendererOutputFormat {
		PLAIN, HTML, ODT, WORD
	};

	/**
	 * Result holder: createHtmlTemplate fills content, and createOdtTemplate fills odt with a
	 * zipped archive; both set mimeType and description.
	 */
	public static class TemplateResult {
		public String content = "";
		public String mimeType = "";
		public String description = "";
		public byte[] odt;
	}

	/**
	 * Splits an XML document around the first bodyTag element into three parts: header (everything
	 * before its start tag), body (the element including its end tag) and footer (the rest). Only
	 * the body is transformed, and join puts the three back together with header and footer
	 * unchanged.
	 */
	public static class OdtDocumentParts {
		public String header;
		public String body;
		public String footer;
		public String document;
		public String bodyTag;

		public OdtDocumentParts(String document, String bodyTag) {
			this.document = document;
			this.bodyTag = bodyTag;
			split();
		}

		public String join() {
			return header + body + footer;
		}

		private void split() {
			// Only the first start and end occurrences count. For
			// "<a><office:body>x</office:body><b/>" this gives header "<a>", body
			// "<office:body>x</office:body>" and footer "<b/>".
			int bodyStart = this.document.indexOf("<" + this.bodyTag);
			int bodyEnd = document.indexOf("</" + this.bodyTag);
			// A document without the tag at all is kept whole as header with an empty body, so
			// transforming the body changes nothing. A lone start or end tag is rejected instead.
			if (bodyStart == -1 && bodyEnd == -1) {
				header = document;
				body = "";
				footer = "";
			} else if (bodyStart == -1) {
				throw new IllegalArgumentException("Malformed odt file, <office:body> start tag missing");
			} else if (bodyEnd == -1) {
				throw new IllegalArgumentException("Malformed odt file, </office:body> end tag missing");
			} else {
				// Moves the end past the closing tag: with the closing tag's "</" found at offset
				// 30 and an 11-character tag name, the body ends at 44, just after the '>'.
				bodyEnd = bodyEnd + this.bodyTag.length() + 3; // </ + > = 3
																// characters
				header = document.substring(0, bodyStart);
				body = document.substring(bodyStart, bodyEnd);
				footer = document.substring(bodyEnd);
			}
		}

	}

	/**
	 * SAX handler that collects the styleId of each w:style whose definition contains a w:numPr
	 * element; getWordIterationStyles hands the list to Converter. Element names are compared as
	 * qualified names, so the "w:" prefix must match literally.
	 */
	public static class WordIterationStylesHandler extends DefaultHandler {

		private List<String> iterationStyles = new ArrayList<String>();
		private String currentStyle;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if (qName.equals("w:style")) {
				// A w:numPr is credited to the most recent w:style not yet credited. Clearing
				// currentStyle after adding means each style is listed at most once, even when it
				// holds several w:numPr elements.
				currentStyle = attributes.getValue("w:styleId");
			} else if (qName.equals("w:numPr")) {
				if (currentStyle != null) {
					iterationStyles.add(currentStyle);
					currentStyle = null;
				}
			}
		}

		public List<String> getIterationStyles() {
			return iterationStyles;
		}
	}

	@SuppressWarnings("serial")
	public static class TidyException extends Exception {
		private Tag tag;

		public TidyException() {
		}

		public TidyException(String message, Tag tag) {
			super(message);
			this.tag = tag;
		}

		public Tag getTag() {
			return tag;
		}

	}

	/**
	 * Holds one text run between markup while tidyTemplate joins expressions. The counters record
	 * how many ${ and $[ openings are still unclosed, so isIncomplete tells whether the expression
	 * continues in the next run. The three-argument constructor instead records a markup tag's
	 * name, closing flag and start offset, and leaves content null.
	 */
	static class Tag {
		int openSquareBrackets = 0;
		int openCurlyBraces = 0;
		int tagStart;
		int tagEnd;
		boolean endsWithDollar = false;
		private String name;
		private String content;
		private boolean closing;

		/**
		 * Counting rules: "${" opens a curly expression and "$[" a square one, and the bracket
		 * after '$' is not counted again at the next index. A '[' counts only inside an open
		 * square expression when it is not preceded by '$'. So "${foo" ends with one open curly
		 * brace, "${x}" with none, and "$[a[b]" with one open square bracket.
		 */
		public Tag(String text) {
			this.content = text;
			// Text ending in '$' skips counting and is incomplete only through endsWithDollar.
			// This lets "total $" followed by markup and then "{sum}" be joined; tidyTemplate then
			// checks whether the next text really starts with '{'.
			if (text.endsWith("$")) {
				endsWithDollar = true;
			} else {
				for (int i = 0; i < text.length(); i++) {
					if (text.indexOf("${", i) == i) {
						openCurlyBraces++;
					} else if (text.indexOf("$[", i) == i) {
						openSquareBrackets++;
					} else if (text.charAt(i) == '[' && openSquareBrackets > 0 && text.charAt(i - 1) != '$') {
						openSquareBrackets++;
					} else if (openCurlyBraces > 0 && text.charAt(i) == '}') {
						openCurlyBraces--;
					} else if (openSquareBrackets > 0 && text.charAt(i) == ']') {
						openSquareBrackets--;
					}
				}
			}
		}

		public Tag(String name, boolean closing, int tagStart) {
			this.name = name;
			this.closing = closing;
			this.tagStart = tagStart;
		}

		/**
		 * Joins the next text run onto the open expression. Trailing whitespace and line breaks
		 * are removed from the held text, leading whitespace and line breaks from the new text,
		 * and one space is put back where needsSpace asks. For instance "${foreach" plus " items
		 * item}" becomes "${foreach items item}".
		 */
		public void append(String text) {
			content = content.replaceAll("\\s+$", "").replaceAll("(?:\\n|\\r)", "");
			if (needsSpace(content)) {
				content = content + " ";
			}
			content = content + text.replaceAll("^\\s+", "").replaceAll("(?:\\n|\\r)", "");
			// Unlike the constructor, this loop counts every '{' and '[' in the appended text as
			// an opening and every '}' and ']' as a closing. Any '{' also clears endsWithDollar,
			// which completes a "$" + "{...}" split.
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) == '}') {
					openCurlyBraces--;
				} else if (text.charAt(i) == ']') {
					openSquareBrackets--;
				} else if (text.charAt(i) == '{') {
					openCurlyBraces++;
					endsWithDollar = false;
				} else if (text.charAt(i) == '[') {
					openSquareBrackets++;
				}
			}
		}

		/**
		 * Keeps a space after the if and foreach keywords and after a foreach collection name.
		 * "${foreach items" has "${foreach" before its last space, so joining it with "item}"
		 * yields "${foreach items item}".
		 */
		private boolean needsSpace(String expression) {
			if ((expression.endsWith("${if") || expression.endsWith("${foreach"))) {
				return true;
			}
			int lastSpace = expression.lastIndexOf(' ');
			if (lastSpace > 0) {
				if (expression.substring(0, lastSpace).endsWith("${foreach")) {
					return true;
				}
			}
			return false;
		}

		/**
		 * An expression stays open while any curly or square opening is unbalanced, or while a
		 * trailing '$' awaits its brace.
		 */
		public boolean isIncomplete() {
			return openSquareBrackets > 0 || openCurlyBraces > 0 || endsWithDollar;
		}

		public String getText() {
			return content;
		}

		public int getTagStart() {
			return tagStart;
		}

		public String getTagName() {
			return name;
		}

		public boolean isClosing() {
			return closing;
		}

		public void setTagEnd(int tagEnd) {
			this.tagEnd = tagEnd;
		}

		public int getTagEnd() {
			return tagEnd;
		}

	}

	/**
	 * Builds the office process manager. A null officeHome leaves finding the office installation
	 * to the library, and the port list is passed to the builder unchanged.
	 */
	private static OfficeManager createOfficeManager(String officeHome, int[] portNumbers) {
		LocalOfficeManager.Builder builder = LocalOfficeManager.builder();
		if (officeHome != null) {
			builder.officeHome(officeHome);
		}
		builder.portNumbers(portNumbers);
		builder.install();
		return builder.build();
	}

	/**
	 * Created and started by init, used by convert for every PDF, and stopped by deinit.
	 */
	private static OfficeManager officeManager = null;

	/**
	 * Must run once before any conversion. The manager is started before convertHelper is
	 * assigned, so if start throws, convertHelper keeps its previous value.
	 */
	public static void init(ConvertHelperInterface convertHelperInterface, int[] portNumbers) throws OfficeException {
		officeManager = createOfficeManager(null, portNumbers);
		officeManager.start();
		convertHelper = convertHelperInterface;
	}

	/**
	 * Stops the office manager; stopQuietly swallows any failure during shutdown.
	 */
	public static void deinit() {
		OfficeUtils.stopQuietly(officeManager);
	}

	/**
	 * Loads the HTML starter template from the htmlTemplate message bundle for the locale. The
	 * caller's model is modified: a non-null header is stored under "header", with ODT line breaks
	 * turned into br tags. A null engine returns the bundle text untransformed.
	 */
	public static TemplateResult createHtmlTemplate(Locale locale, String header, Map<String, Object> model, Engine engine) {
		TemplateResult result = new TemplateResult();
		if (header != null) {
			header = header.replaceAll("<text:line-break/>", "<br>");
			model.put("header", header);
		}
		result.mimeType = MessageManager.getText("htmlTemplate", "mimetype", null, locale);
		result.description = MessageManager.getText("htmlTemplate", "description", null, locale);
		result.content = MessageManager.getText("htmlTemplate", "content", null, locale);
		if (engine != null)
			result.content = engine.transform(result.content, locale, model);
		return result;
	}

	/**
	 * Builds a new ODT archive entirely from emptyTemplate bundle entries. Only content.xml is run
	 * through the engine, so engine must not be null, and the mimetype entry holds the mime type
	 * string itself.
	 */
	public static TemplateResult createOdtTemplate(Locale locale, String header, Map<String, Object> model, Engine engine)
			throws Exception {
		TemplateResult result = new TemplateResult();
		result.mimeType = MessageManager.getText("emptyTemplate", "mimetype", null, locale);
		result.description = MessageManager.getText("emptyTemplate", "description", null, locale);
		Map<String, byte[]> unzipped = new HashMap<String, byte[]>();
		unzipped.put("META-INF/manifest.xml", MessageManager.getText("emptyTemplate", "manifest", null, locale).getBytes("UTF-8"));
		String content = MessageManager.getText("emptyTemplate", "content", null, locale);
		content = engine.transform(content, locale, model);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Unmodified content of new template=" + content));
		unzipped.put(ODT_CONTENT, content.getBytes("UTF-8"));
		unzipped.put("meta.xml", MessageManager.getText("emptyTemplate", "meta", null, locale).getBytes("UTF-8"));
		unzipped.put("mimetype", result.mimeType.getBytes("UTF-8"));
		unzipped.put("settings.xml", MessageManager.getText("emptyTemplate", "settings", null, locale).getBytes("UTF-8"));
		unzipped.put(ODT_STYLES, MessageManager.getText("emptyTemplate", "styles", null, locale).getBytes("UTF-8"));
		result.odt = zip(unzipped);
		return result;
	}

	/**
	 * Fills an HTML template in a fixed order: tidy, clean up the style block, rewrite links,
	 * decode entities in expressions, preprocess and transform. It then highlights error markers,
	 * optionally rebuilds the result as a responsive email, and applies processing instructions.
	 * Links become ${...} expressions before decodeEntities and preprocessing run, so those steps
	 * also see them.
	 */
	public static byte[] toHtml(Locale locale, Map<String, Object> model, Formats.OutputFormat outputFormat, byte[] content,
			String processingInstructions) throws Exception {
		String html = new String(content, "UTF-8");
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage(html));
		// Tidying first joins expressions that were split across markup; a TidyException
		// propagates to the caller.
		html = tidyTemplate(html);
		// Remove html list styles
		int styleBegin = html.indexOf(TemplateApi.HTML_STYLE_TAG);
		// If the style tag is missing, styleBegin is -1 and the search starts from the beginning.
		// The cut happens only when the start marker lies after offset 0 and before the end
		// marker.
		int olBegin = html.indexOf(TemplateApi.HTML_OL_STYLES_START_TAG, styleBegin);
		int olEnd = html.indexOf(TemplateApi.HTML_OL_STYLES_END_TAG);
		if (olBegin > 0 && olEnd > olBegin) {
			logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Removing list styles"));
			html = html.substring(0, olBegin) + html.substring(olEnd);
		}
		// Puts "body{margin:0}" in as the first rule of the style block; a style tag at offset 0
		// is left unchanged.
		if (styleBegin > 0) {
			html = html.substring(0, styleBegin + TemplateApi.HTML_STYLE_TAG.length()) + "body{margin:0}"
					+ html.substring(styleBegin + TemplateApi.HTML_STYLE_TAG.length());
		}
		// Find Google links with smart prefix and replace
		int index = 0;
		while ((index = html.indexOf(GOOGLE_DOCS_LINK_PREFIX)) > 0) {
			int begin = index + GOOGLE_DOCS_LINK_PREFIX.length();
			// end first marks the end of the wrapped URL and then moves on to the closing quote.
			// The replacement covers everything through that quote, which drops the redirect's
			// extra query parameters. Each such href must contain "&amp" after its target.
			int end = html.indexOf("&amp", begin);
			String url = html.substring(begin, end);
			end = html.indexOf('"', end);
			if (url.startsWith(SMARTLINK_PREFIX)) {
				String variable = url.substring(SMARTLINK_PREFIX.length());
				logger.log(convertHelper.getLogLevel(Level.INFO),
						convertHelper.enrichMessage("Found link with ultradox prefix, variable=" + variable));
				html = html.substring(0, index) + "href=\"${" + variable + "}\"" + html.substring(end + 1);
			} else {
				html = html.substring(0, index) + "href=\"" + URLDecoder.decode(url, "UTF-8") + "\"" + html.substring(end + 1);
			}
		}
		// Unescapes HTML entities inside each ${...} so the engine sees real characters in
		// expressions.
		html = decodeEntities(html);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("HTML with links=" + html));

		Engine engine = convertHelper.createEngine(model, RendererOutputFormat.HTML, false);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Document after tidy=" + html));

		// The model-aware Converter preprocesses the tidied markup; the engine then transforms
		// result.preprocessed, not the tidied HTML itself.
		Converter converter = new Converter(model).withLocale(locale);
		PreprocessResult result = converter.preprocess(html, false);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Preprocessed HTML=" + result.preprocessed));
		// A fresh buffer right before the transform keeps CSS collected on this thread by an
		// earlier call out of this document.
		cssStyleBuilder.set(new StringBuilder());
		byte[] document = engine.transform(result.preprocessed, locale, model).getBytes("UTF-8");
		// The DOCTYPE shifts offsets, so the style tag position is looked up again before the
		// collected CSS is inserted.
		html = "<!DOCTYPE html>" + new String(document, "UTF-8");
		String rendererCssStyles = cssStyleBuilder.get().toString();
		styleBegin = html.indexOf(TemplateApi.HTML_STYLE_TAG);
		if (styleBegin > 0) {
			html = html.substring(0, styleBegin + TemplateApi.HTML_STYLE_TAG.length()) + rendererCssStyles
					+ html.substring(styleBegin + TemplateApi.HTML_STYLE_TAG.length());
		}

		// Replaces each [!!key|message|context!!] marker left in the output with a yellow context
		// span, followed by a red link to the help URL from the errors bundle.
		html = highlightErrors(html, new Highlighter() {

			@Override
			public String highlight(String message, String helpUrl, String context, Locale locale) {
				String learnMore = MessageManager.getText("templateHelp", "learnMore", null, locale);
				StringBuilder htmlError = new StringBuilder();
				if (context != null && !context.isEmpty()) {
					htmlError.append("<span style='color: #000;background-color: #ffe000;padding: 1px 3px;border-radius: 3px' >").append(context).append("</span>");
				}
				htmlError.append("<a target='_blank' href='").append(helpUrl).append("' style='cursor:pointer;text-decoration:none;color: #fff;background-color: #ff0000;padding: 1px 3px;border-radius: 3px' title='" + learnMore + "'>").append(message).append("</a>");
				return htmlError.toString();	
			}
		}, locale);

		// Responsive rebuilding runs for email output, or for any output that contains the
		// mobile-phone character reference after offset 0, which lets a template opt in.
		if (outputFormat == Formats.OutputFormat.HTML_EMAIL || html.indexOf("&#x1f4f1;") > 0) {
			logger.log(convertHelper.getLogLevel(Level.INFO),
					convertHelper.enrichMessage("Output type email or responsive indicator (mobile phone) found in template"));
			html = makeResponsive(html);
		} else {
			logger.log(convertHelper.getLogLevel(Level.FINE),
					convertHelper.enrichMessage("No responsive indicator (mobile phone) found in html=" + html));
		}

		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Transformed HTML=" + html));

		// Processing instructions run last, on the final HTML; for HTML input only color
		// instructions have an effect.
		if (processingInstructions != null) {
			html = processInstructions(locale, html, Formats.InputFormat.HTML, processingInstructions, model);
		}
		return html.trim().getBytes("UTF-8");
	}

	/**
	 * Fills a zipped ODT or Word template, or a plain-text template, and for PDF output converts
	 * the result through the office process. A preview watermark takes precedence over the logo,
	 * and neither is applied to non-PDF output.
	 */
	public static byte[] toOther(Locale locale, Map<String, Object> model, InputFormat inputFormat, OutputFormat outputFormat,
			byte[] srcdocument, String processingInstructions, boolean addWatermark, boolean addAds) throws Exception {
		RendererOutputFormat rendererOutputFormat;
		if (inputFormat == InputFormat.WORD || outputFormat == OutputFormat.WORD) {
			rendererOutputFormat = RendererOutputFormat.WORD;
		} else if (outputFormat == OutputFormat.PLAIN_TEXT) {
			rendererOutputFormat = RendererOutputFormat.PLAIN;
		} else {
			rendererOutputFormat = RendererOutputFormat.ODT;
		}
		logger.log(convertHelper.getLogLevel(Level.INFO),
				convertHelper.enrichMessage("Creating renderers with output format=" + rendererOutputFormat));
		Engine engine = convertHelper.createEngine(model, rendererOutputFormat, true);
		byte[] transformed = transform(locale, srcdocument, inputFormat, outputFormat, engine, model, processingInstructions);
		byte[] document;
		// For PDF, convert reads the filled archive as docx when the input is Word and as odt
		// otherwise.
		if (outputFormat == OutputFormat.PDF) {
			document = convert(locale, transformed, inputFormat, outputFormat);
			if (addWatermark) {
				logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Preview mode, adding watermark"));
				document = addOverlay(document, Stamp.WATERMARK);
			} else if (addAds) {
				logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Free plan, add logo to document"));
				document = addOverlay(document, Stamp.LOGO);
			}
		} else {
			document = transformed;
		}
		return document;
	}

	/**
	 * Cancels one pair of unmatched tags left by skipped markup. This happens when the bottom of
	 * the stack is an end tag (of compensatingTagName, or of any name when null) and the top is a
	 * start tag of that same name. The closing at the start and the reopening at the end balance
	 * each other, so both are removed. For [</text:span>, </text:p>, <text:p>, <text:span>] and
	 * "text:span" the result is [</text:p>, <text:p>] and true.
	 */
	public static boolean cleanCompensatingTags(Stack<AST> stack, String compensatingTagName) {
		if (!stack.isEmpty() && stack.size() >= 2) {
			AST first = stack.get(0);
			HTMLToken firstToken = first.getToken();
			String tagName = firstToken.getText();
			AST last = stack.peek();
			if (firstToken.isEndTag() && (compensatingTagName == null || compensatingTagName.equals(tagName))
					&& last.getToken().isStartTag(tagName)) {
				stack.pop();
				stack.remove(0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Transforms with a listener that keeps the XML balanced around skipped sections. Markup
	 * inside tokens the engine skips is reduced to its unmatched tags. When the next token is
	 * evaluated, matching pairs are cancelled and the remaining unmatched tags are appended to the
	 * output, so tags opened or closed inside a skipped branch are not lost.
	 */
	public static String transformAndFixTags(Engine engine, String content, final Locale locale, Map<String, Object> model) {
		return engine.transform(content, locale, model, new ProcessListener() {
			Stack<AST> stack = null;

			public void log(TemplateContext context, Token token, Action action) {
				if (action == Action.SKIP) {
					// The stack is created at the first skipped token and reset to null after the
					// flush. Consecutive skipped tokens therefore share one stack, and a flush
					// happens only after at least one skip.
					if (stack == null) {
						stack = new Stack<AST>();
					}
					String markup = token.emit();
					cleanSkippedMarkup(markup, stack);
				} else if (action == Action.EVAL && stack != null) {
					// Pairs are cancelled in a fixed order: span, then paragraph, then a table
					// cell and row or, failing a cell pair, a list item. Each step runs only if
					// the previous one cancelled a pair.
					if (cleanCompensatingTags(stack, "text:span")) {
						if (cleanCompensatingTags(stack, "text:p")) {
							if (cleanCompensatingTags(stack, "table:table-cell")) {
								cleanCompensatingTags(stack, "table:table-row");
							} else {
								cleanCompensatingTags(stack, "text:list-item");
							}
						}
					}
					String cleaned = dumpStack(stack);
					context.engine.getOutputAppender().append(context.output, cleaned, token);
					stack = null;
				}
			}
		});
	}

	/**
	 * Returns the unmatched tags of a markup fragment as markup, in the order they were found.
	 */
	public static String cleanSkippedMarkup(String markup) {
		Stack<AST> stack = new Stack<AST>();
		cleanSkippedMarkup(markup, stack);
		return dumpStack(stack);
	}

	/**
	 * Text is ignored. An end tag that closes the start tag on top of the stack pops it, and any
	 * other non-empty tag is pushed. "<text:span>a</text:span>" leaves nothing, while
	 * "</text:span></text:p><text:p><text:span>x" leaves all four tags. Self-closing tags are
	 * never kept.
	 */
	private static void cleanSkippedMarkup(String markup, Stack<AST> stack) {
		HTMLStreamParser parser = new HTMLStreamParser(markup);
		AST element = null;
		while ((element = parser.nextElement()) != null) {
			HTMLToken token = element.getToken();
			if (token.isText()) {
				continue;
			} else if (token.isEndTag() && !stack.empty()) {
				String endTagName = token.getText();
				AST previousElement = stack.peek();
				if (previousElement.getToken().isStartTag(endTagName)) {
					stack.pop();
					continue;
				}
			}
			if (!token.isEmptyTag())
				stack.push(element);
		}
	}

	/**
	 * Iterating a Stack runs from bottom to top, so tags are written in the order they were
	 * pushed.
	 */
	private static String dumpStack(Stack<AST> stack) {
		StringBuilder builder = new StringBuilder();
		for (AST stackedElement : stack) {
			String text = HTMLUtil.toHTMLString(stackedElement, true);
			builder.append(text);
		}
		return builder.toString();
	}

	/**
	 * tidyTemplate is a simple step that goes over a template and removes
	 * whitespaces from tags and removes any kind of newline character such as
	 * \n and \r. It also joins expressions that are split across markup, such
	 * as incomplete <b>foreach</b> or if expressions.
	 * 
	 * @param template
	 *            text to process
	 * @return cleaned text
	 * @throws TidyException
	 *             if an incomplete tag has been found
	 */
	public static String tidyTemplate(String template) throws TidyException {
		// Works in two modes: 0 while reading text and 1 inside markup. Text is buffered until the
		// next '<', where it either starts a new Tag or extends the open one. While an expression
		// is open, markup between its pieces is parked in nestedTagsInIncompleteTagBuilder and
		// written after the joined expression, so "${foo<b>.bar}</b>" becomes "${foo.bar}<b></b>".
		// Line breaks inside markup are dropped.
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Before tidy template=" + template));
		int mode = 0;
		StringBuilder tidyBuilder = new StringBuilder();
		StringBuilder textBuilder = new StringBuilder();
		StringBuilder nestedTagsInIncompleteTagBuilder = new StringBuilder();
		Tag tag = new Tag("");
		for (int i = 0; i < template.length(); i++) {
			char currentChar = template.charAt(i);
			// next char is < thus we are coming out of text
			// mode 1
			if (currentChar == '<') {
				String text = textBuilder.toString();
				mode = 1;
				if (tag.isIncomplete()) {
					tag.append(text);
					// When the appended text ends in '$', the tag stays open only if the next
					// non-blank text after the following markup starts with '{'.
					if (text.endsWith("$")) {
						tag.endsWithDollar = nextTagStartsWithCurlyBrace(template, i);
					}
				} else {
					tag = new Tag(textBuilder.toString());
					if (tag.endsWithDollar) {
						tag.endsWithDollar = nextTagStartsWithCurlyBrace(template, i);
					}
				}
				// Once the expression is complete, the joined text is written first, then any
				// markup parked while it was open, then the current '<'.
				if (!tag.isIncomplete()) {
					tidyBuilder.append(tag.getText());
					if (nestedTagsInIncompleteTagBuilder.length() > 0) {
						tidyBuilder.append(nestedTagsInIncompleteTagBuilder.toString());
						nestedTagsInIncompleteTagBuilder = new StringBuilder();
					}
					tidyBuilder.append(currentChar);
				} else {
					nestedTagsInIncompleteTagBuilder.append(currentChar);
				}
			}
			// next char is > -> we are coming out of markup
			// mode 0
			else if (mode == 1 && currentChar == '>') {
				mode = 0;
				if (!tag.isIncomplete()) {
					tidyBuilder.append(currentChar);
				} else {
					nestedTagsInIncompleteTagBuilder.append(currentChar);
				}
				// The text buffer restarts at each markup end, so only the text run right before
				// the next '<' is examined.
				textBuilder = new StringBuilder();
			}
			// region markup
			else if (mode == 1) {
				if (!tag.isIncomplete()) {
					if (currentChar == '\n' || currentChar == '\r') {

					} else {
						tidyBuilder.append(currentChar);
					}
				} else {
					nestedTagsInIncompleteTagBuilder.append(currentChar);
				}
			}
			// region text
			else if (mode == 0) {
				textBuilder.append(currentChar);
			}
		}
		// An expression still open at the end makes the template unusable; the exception message
		// quotes at most 30 characters of it.
		if (tag.isIncomplete()) {
			throw new TidyException("Failed to process template, incomplete tag=" + ((tag.getText().length() < 30) ? tag.getText() : tag.getText().substring(0, 30) + "..."), tag);
		}
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("After tidy template=" + tidyBuilder.toString()));
		return tidyBuilder.toString();
	}

	/**
	 * Starting at the '<' at i, examines each text run between a '>' and the following '<',
	 * skipping empty or whitespace-only runs. It reports whether the first non-blank run begins
	 * with '{': for "$</w:t></w:r><w:r><w:t>{x}" the first non-blank run is "{x}", so the result
	 * is true. Returns false when no '<' follows.
	 */
	private static boolean nextTagStartsWithCurlyBrace(String template, int i) {
		for (int j = i; j < template.length(); j++) {
			if (template.charAt(j) == '>') {
				int nextTagStartIndex = template.indexOf('<', j + 1);
				if (nextTagStartIndex == -1) {
					return false;
				}
				String nextContent = template.substring(j + 1, nextTagStartIndex).replaceAll("^\\s+", "").replaceAll("(?:\\n|\\r)", "");
				if (!nextContent.isEmpty()) {
					return nextContent.startsWith("{");
				}
			}
		}
		return false;
	}

	// Input factory that does not resolve external entities
	private static XMLInputFactory newXmlInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory;
	}

	/**
	 * Streams content.xml or styles.xml through StAX and rewrites it on the way. A table named
	 * FormTable is lifted out of the paragraph or span that encloses it. Image hrefs that are http
	 * URLs or data URIs are replaced by pictures stored in the archive and listed in the manifest,
	 * and unzipped is modified in place.
	 */
	private static byte[] postProcessODT(byte[] content, Map<String, byte[]> unzipped) throws XMLStreamException,
			UnsupportedEncodingException {
		byte[] manifest = unzipped.get("META-INF/manifest.xml");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEventReader xmlEventReader = newXmlInputFactory().createXMLEventReader(new ByteArrayInputStream(content), "UTF-8");
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bos, "UTF-8");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		Map<String, String> downloadedImages = new HashMap<String, String>();
		// State for moving the form: movingForm turns on when FormTable is found, closedTags holds
		// the elements closed before it so they can be reopened after it, and formTable records
		// which counted table start was the form.
		boolean movingForm = false;
		// The two most recent start elements, updated after each event; they stand in for the
		// parent and grandparent of the element just read.
		StartElement parentStartElement = null;
		StartElement grandParentStartElement = null;
		List<StartElement> closedTags = new ArrayList<StartElement>();
		int countTables = 0;
		int formTable = 0;
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			boolean skip = false;
			// countTables rises at every table start but falls only once movingForm is set. At the
			// FormTable start it therefore equals that table's position among all table starts so
			// far.
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("table")) {
				countTables++;
				Iterator<Attribute> attributes = event.asStartElement().getAttributes();
				while (attributes.hasNext()) {
					Attribute next = attributes.next();
					QName name = next.getName();
					if (name.getLocalPart().equals("name")) {
						if (next.getValue().equals("FormTable")) {
							formTable = countTables;
							// If the table follows a span start, that span and the element before
							// it are closed and remembered, outer one first. If it follows a
							// paragraph start, only the paragraph is closed. Any other preceding
							// element leaves the table in place.
							if (parentStartElement != null) {
								if (parentStartElement.getName().getLocalPart().equals("span")) {
									movingForm = true;
									// End embedding tags
									xmlEventWriter.add(xmlEventFactory.createEndElement(parentStartElement.getName(), null));
									xmlEventWriter.add(xmlEventFactory.createEndElement(grandParentStartElement.getName(), null));
									closedTags.add(grandParentStartElement);
									closedTags.add(parentStartElement);
								} else if (parentStartElement.getName().getLocalPart().equals("p")) {
									movingForm = true;
									// End embedding tag
									EndElement closingParagraph = xmlEventFactory.createEndElement(parentStartElement.getName(), null);
									xmlEventWriter.add(closingParagraph);
									closedTags.add(parentStartElement);
								}
							}
							// Once FormTable is found, the remaining attributes are not examined.
							break;
						}
					}
				}
			}
			if (event.isStartElement() && ODT_IMAGE_TAGS.contains(event.asStartElement().getName().getLocalPart())) {
				StartElement startElement = event.asStartElement();
				Iterator<Attribute> attributes = startElement.getAttributes();
				List<Attribute> newAttributes = new ArrayList<Attribute>();
				while (attributes.hasNext()) {
					Attribute attribute = attributes.next();
					if (attribute.getName().getLocalPart().equals("href")) {
						String href = attribute.getValue();
						String relativePath = null;
						// Remote images are fetched once per URL and stored under Pictures/ with a
						// 32-character id and a .jpg name. A failed fetch leaves relativePath
						// null, so the element is written unchanged with its original href.
						if (href.startsWith("http")) {
							relativePath = downloadedImages.get(href);
							if (relativePath == null) {
								try {
									relativePath = "Pictures/" + SharedUtils.generateId(32) + ".jpg";
									unzipped.put(relativePath, convertHelper.fetchImage(href));
									downloadedImages.put(href, relativePath);
								} catch (Exception e) {
									relativePath = null;
									logger.log(convertHelper.getLogLevel(Level.WARNING),
											convertHelper.enrichMessage("Failed to download image with url=" + href), e);
								}
							}
						} else if (href.startsWith("data:image")) {
							// For a data URI the extension comes from the MIME subtype:
							// "data:image/png;base64,AAA" is stored as a .png picture, with the
							// bytes after the comma Base64-decoded. Data URIs are not cached, so
							// repeated ones are stored again.
							relativePath = "Pictures/" + SharedUtils.generateId(32) + "."
									+ href.substring("data:image/".length(), href.indexOf(';', "data:image/".length()));
							unzipped.put(relativePath, Base64.decodeBase64(href.substring(href.indexOf(',') + 1)));
						} else {
							// Any other href, such as a path already inside the archive, is kept
							// as it is.
							newAttributes.add(attribute);
						}
						if (relativePath != null) {
							skip = true;
							// Each new picture gets a manifest entry, and the updated manifest
							// goes back into the map so the zipped archive lists it.
							manifest = addEntryToManifest(manifest, relativePath);
							unzipped.put("META-INF/manifest.xml", manifest);
							newAttributes.add(xmlEventFactory.createAttribute("xlink", "http://www.w3.org/1999/xlink", "href",
									relativePath));
						}
					} else {
						newAttributes.add(attribute);
					}
				}
				// A rewritten element is emitted as a new start element carrying the replaced
				// href; skip then suppresses the original event.
				if (skip) {
					xmlEventWriter.add(xmlEventFactory.createStartElement(startElement.getName().getPrefix(), startElement.getName().getNamespaceURI(),
							startElement.getName().getLocalPart(), newAttributes.iterator(), startElement.getNamespaces()));
				}
			}
			if (!skip) {
				xmlEventWriter.add(event);
			}
			// When an end tag brings countTables back to one less than formTable, the form table
			// itself has closed. The remembered elements are then reopened in their original
			// order, so the content after the table stays inside them. For example, a form table
			// that is the second table start gives formTable 2, and its end takes countTables from
			// 2 to 1.
			if (movingForm && event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("table")) {
				countTables--;
				if (countTables == formTable - 1) {
					for (StartElement closedTag : closedTags) {
						xmlEventWriter.add(closedTag);
					}
					closedTags.clear();
				}
			}
			// Updated after the event is written, so the FormTable check above sees the element
			// that came before the table.
			if (event.isStartElement()) {
				grandParentStartElement = parentStartElement;
				parentStartElement = event.asStartElement();
			}

		}
		xmlEventReader.close();
		xmlEventWriter.flush();
		xmlEventWriter.close();
		return bos.toByteArray();
	}

	/**
	 * Streams a Word part through StAX. Image blips and hyperlinks whose target is an http URL or
	 * a data URI get a new relationship in word/_rels/document.xml.rels. Their attribute is
	 * replaced by an r-namespaced attribute holding the new relationship id; images are saved
	 * under word/media, and unzipped is modified in place.
	 */
	private static byte[] postProcessDOCX(byte[] content, Map<String, byte[]> unzipped) throws XMLStreamException,
			UnsupportedEncodingException {
		// The jpg content type is registered for every processed part, whether or not an image is
		// added; addEntryToContentTypes skips it when it is already present.
		byte[] contentTypes = addEntryToContentTypes(unzipped.get("[Content_Types].xml"), "image/jpg", "jpg");
		unzipped.put("[Content_Types].xml", contentTypes);
		byte[] rels = unzipped.get("word/_rels/document.xml.rels");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEventReader xmlEventReader = newXmlInputFactory().createXMLEventReader(new ByteArrayInputStream(content), "UTF-8");
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bos, "UTF-8");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		Map<String, String> downloadedImages = new HashMap<String, String>();
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			boolean skip = false;
			if (event.isStartElement()) {
				String localPart = event.asStartElement().getName().getLocalPart();
				String attributeName = WORD_TAGS.get(localPart);
				if (attributeName != null) {
					StartElement startElement = event.asStartElement();
					Iterator<Attribute> attributes = startElement.getAttributes();
					List<Attribute> newAttributes = new ArrayList<Attribute>();
					while (attributes.hasNext()) {
						Attribute attribute = attributes.next();
						if (attribute.getName().getLocalPart().equals(attributeName)) {
							String href = attribute.getValue();
							String relativePath = null;
							Object[] result = null;
							String rid = "";
							if (href.startsWith("http")) {
								// Image relationship targets are relative to the word folder, so
								// the file goes to word/media while the relationship points at
								// media/. Each URL is fetched once per part.
								if (localPart.equals(WORD_IMAGE_TAG)) {
									relativePath = downloadedImages.get(href);
									if (relativePath == null) {
										try {
											relativePath = "media/" + SharedUtils.generateId(32) + ".jpg";
											unzipped.put("word/" + relativePath, convertHelper.fetchImage(href));
											downloadedImages.put(href, relativePath);
										} catch (Exception e) {
											relativePath = null;
											logger.log(convertHelper.getLogLevel(Level.WARNING),
													convertHelper.enrichMessage("Failed to download image"), e);
										}
									}
									if (relativePath != null) {
										result = addEntryToRels(rels, relativePath,
												"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", null);
									}
								} else {
									// A remote hyperlink gets an External relationship whose
									// target is the URL itself. This is how help links that the
									// Word highlighter writes into r:id become real links.
									result = addEntryToRels(rels, href,
											"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", "External");
								}
							} else if (href.startsWith("data:image")) {
								// Data URIs are always saved with a .jpg name, whatever their MIME
								// subtype.
								relativePath = "media/" + SharedUtils.generateId(32) + ".jpg";
								unzipped.put("word/" + relativePath, Base64.decodeBase64(href.substring(href.indexOf(',') + 1)));
								result = addEntryToRels(rels, relativePath,
										"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", null);
							} else {
								newAttributes.add(attribute);
							}
							// result stays null when a fetch failed or the value was neither http
							// nor data; the original element is then written unchanged.
							if (result != null) {
								skip = true;
								// Keeping the updated rels bytes means the next addition numbers
								// its id after this one.
								rels = (byte[]) result[0];
								rid = (String) result[1];
								unzipped.put("word/_rels/document.xml.rels", rels);
								newAttributes.add(xmlEventFactory.createAttribute("r",
										"http://schemas.openxmlformats.org/officeDocument/2006/relationships", attributeName, rid));
							}
						} else {
							newAttributes.add(attribute);
						}
					}
					if (skip) {
						xmlEventWriter.add(xmlEventFactory.createStartElement(startElement.getName().getPrefix(), startElement.getName().getNamespaceURI(),
								startElement.getName().getLocalPart(), newAttributes.iterator(), startElement.getNamespaces()));
					}
				}
			}
			if (!skip) {
				xmlEventWriter.add(event);
			}
		}
		xmlEventReader.close();
		xmlEventWriter.flush();
		xmlEventWriter.close();
		return bos.toByteArray();
	}

	/**
	 * Appends a Default element for the extension just before the closing Types tag, unless an
	 * earlier Default already declares the extension, compared case-insensitively. Every Default
	 * element must carry an Extension attribute.
	 */
	private static byte[] addEntryToContentTypes(byte[] contentTypes, String contentType, String extension) throws XMLStreamException,
			FactoryConfigurationError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEventReader xmlEventReader = newXmlInputFactory().createXMLEventReader(new ByteArrayInputStream(contentTypes), "UTF-8");
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bos, "UTF-8");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		boolean found = false;
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("Default")) {
				if (event.asStartElement().getAttributeByName(new QName("Extension")).getValue().equalsIgnoreCase(extension)) {
					found = true;
				}
			}
			if (!found && event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("Types")) {
				List<Attribute> attributes = new ArrayList<Attribute>();
				attributes.add(xmlEventFactory.createAttribute("ContentType", contentType));
				attributes.add(xmlEventFactory.createAttribute("Extension", extension));
				xmlEventWriter.add(xmlEventFactory.createStartElement("", null, "Default", attributes.iterator(), null));
				xmlEventWriter.add(xmlEventFactory.createEndElement("", null, "Default"));
			}
			xmlEventWriter.add(event);
		}
		xmlEventReader.close();
		xmlEventWriter.flush();
		xmlEventWriter.close();
		logger.log(convertHelper.getLogLevel(Level.FINE),
				convertHelper.enrichMessage("Content types=" + new String(bos.toByteArray())));
		return bos.toByteArray();
	}

	/**
	 * Appends a Relationship before the closing Relationships tag, with the id "rId" plus one more
	 * than the largest existing number: with rId1 and rId7 present, the new id is rId8. Every
	 * existing Id must be "rId" followed by digits, or parsing throws NumberFormatException.
	 * Returns the new bytes and the id, which is null if no closing Relationships tag was met.
	 */
	private static Object[] addEntryToRels(byte[] rels, String path, String type, String targetMode) throws XMLStreamException,
			FactoryConfigurationError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEventReader xmlEventReader = newXmlInputFactory().createXMLEventReader(new ByteArrayInputStream(rels), "UTF-8");
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bos, "UTF-8");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		int counter = 0;
		String rId = null;
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("Relationship")) {
				String id = event.asStartElement().getAttributeByName(new QName("Id")).getValue();
				counter = Math.max(Integer.valueOf(id.substring(3)), counter);
			}
			if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("Relationships")) {
				List<Attribute> attributes = new ArrayList<Attribute>();
				attributes.add(xmlEventFactory.createAttribute("Target", path));
				attributes.add(xmlEventFactory.createAttribute("Type", type));
				rId = "rId" + (counter + 1);
				attributes.add(xmlEventFactory.createAttribute("Id", rId));
				if (targetMode != null) {
					attributes.add(xmlEventFactory.createAttribute("TargetMode", targetMode));
				}
				xmlEventWriter.add(xmlEventFactory.createStartElement("", null, "Relationship", attributes.iterator(), null));
				xmlEventWriter.add(xmlEventFactory.createEndElement("", null, "Relationship"));
			}
			xmlEventWriter.add(event);
		}
		xmlEventReader.close();
		xmlEventWriter.flush();
		xmlEventWriter.close();
		return new Object[] { bos.toByteArray(), rId };
	}

	/**
	 * Inserts a file-entry for path just before the first existing file-entry, reusing that
	 * element's namespaces; the media type is always image/jpeg. A manifest with no file-entry is
	 * returned unchanged.
	 */
	private static byte[] addEntryToManifest(byte[] manifest, String path) throws XMLStreamException, FactoryConfigurationError {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEventReader xmlEventReader = newXmlInputFactory().createXMLEventReader(new ByteArrayInputStream(manifest), "UTF-8");
		XMLEventWriter xmlEventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(bos, "UTF-8");
		XMLEventFactory xmlEventFactory = XMLEventFactory.newInstance();
		boolean insert = false;
		while (xmlEventReader.hasNext()) {
			XMLEvent event = xmlEventReader.nextEvent();
			if (!insert && event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("file-entry")) {
				StartElement startElement = event.asStartElement();
				List<Attribute> attributes = new ArrayList<Attribute>();
				attributes.add(xmlEventFactory.createAttribute("manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "media-type", "image/jpeg"));
				attributes.add(xmlEventFactory.createAttribute("manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "full-path", path));
				xmlEventWriter.add(xmlEventFactory.createStartElement("manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "file-entry", attributes.iterator(),
						startElement.getNamespaces()));
				xmlEventWriter.add(xmlEventFactory.createEndElement("manifest", "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "file-entry"));
				insert = true;
			}
			xmlEventWriter.add(event);
		}
		xmlEventReader.close();
		xmlEventWriter.flush();
		xmlEventWriter.close();
		return bos.toByteArray();
	}

	/**
	 * Reads every entry fully into memory in 2048-byte chunks; a later entry with the same name
	 * replaces an earlier one.
	 */
	public static Map<String, byte[]> unzip(byte[] bytes) throws Exception {
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes)));
		ZipEntry entry;
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		while ((entry = zin.getNextEntry()) != null) {
			byte[] data = new byte[2048];
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
			int count;

			while ((count = zin.read(data, 0, 2048)) != -1) {
				dest.write(data, 0, count);
			}

			dest.flush();
			dest.close();
			entries.put(entry.getName(), fos.toByteArray());
		}
		return entries;
	}

	/**
	 * Writes the entries in the map's iteration order with default compression.
	 */
	public static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bos);
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			out.putNextEntry(new ZipEntry(entry.getKey()));
			out.write(entry.getValue(), 0, entry.getValue().length);
			out.closeEntry();
		}
		out.close();
		return bos.toByteArray();
	}

	/**
	 * Parses a whole file, without a body split.
	 */
	private static void parse(Locale locale, TemplateItemInterface templateItem, Engine engine, List<Variable> variables,
			Map<String, byte[]> unzipped, String filename) throws Exception {
		parse(locale, templateItem, engine, variables, unzipped, filename, null);
	}

	/**
	 * Scans one part of a template for variables and errors, and records them on templateItem and
	 * in variables. A missing part is only logged. A tidy failure adds an incomplete-tag error
	 * with up to 20 characters of context, and scanning continues on the untidied text. An
	 * IllegalArgumentException, such as one from a malformed body, is logged and ends the scan of
	 * this part.
	 */
	private static void parse(Locale locale, TemplateItemInterface templateItem, Engine engine, List<Variable> variables,
			Map<String, byte[]> unzipped, String filename, String bodyTag) throws Exception {
		byte[] bytes = unzipped.get(filename);
		if (bytes == null) {
			logger.log(
					convertHelper.getLogLevel(Level.WARNING),
					convertHelper.enrichMessage("File from provided template with name=" + templateItem.getName() + " and id=" + templateItem.getFileId()
							+ " could not be accessed! Requested unzipped file=" + filename));
			return;
		}
		String template = new String(bytes, "UTF-8");
		try {
			if (bodyTag != null) {
				OdtDocumentParts parts = new OdtDocumentParts(template, bodyTag);
				template = parts.body;
			}
			try {
				template = tidyTemplate(template);
				// Runs only when tidying succeeds; otherwise the catch below records an
				// incomplete-tag error instead.
				convertHelper.addErrorsToTemplate(template, engine, locale, templateItem);
			} catch (TidyException e) {
				logger.log(convertHelper.getLogLevel(Level.SEVERE), convertHelper.enrichMessage("Failed to tidy template"), e);
				String context = e.getTag().getText();
				if (context.length() > 20) {
					context = context.substring(0, 20) + "...";
				}
				convertHelper.addErrorToTemplate("incomplete-tag", new Object[] { context }, locale, templateItem);
			}
			convertHelper.addVariables(variables, template, "placeholder", null, engine, locale);
			Converter converter = new Converter().withLocale(locale);
			// Word iteration styles are looked up only when the archive has word/styles.xml, so
			// ODT templates skip this step.
			if (unzipped.get(WORD_STYLES) != null)
				converter.setWordIterationStyles(getWordIterationStyles(unzipped.get(WORD_STYLES)));
			// Each required variable found by preprocessing is added with the format its renderer
			// implies, and each static error becomes a template error.
			PreprocessResult processingResult = converter.preprocess(template, true);
			Set<VariableDescription> requiredVariables = processingResult.requiredVariables;
			for (VariableDescription requiredVariable : requiredVariables) {
				Format format = convertHelper.getFormatByRenderer(requiredVariable.renderer);
				convertHelper.addVariable(variables, requiredVariable.name, format, false, "placeholder", null, locale);
			}
			for (ConverterError converterError : processingResult.staticErrors) {
				convertHelper.addErrorToTemplate(converterError.errorcode, converterError.arguments, locale, templateItem);
			}
		} catch (IllegalArgumentException e) {
			logger.log(convertHelper.getLogLevel(Level.SEVERE), convertHelper.enrichMessage("Failed to parse template=" + template), e);
		}
	}

	/**
	 * Dispatches on format. Plain text is transformed as a single string. Zipped templates are
	 * unzipped, their parts transformed in place, optionally restyled, and zipped again. A null
	 * document is logged and yields null.
	 */
	private static byte[] transform(Locale locale, byte[] document, InputFormat inputFormat, OutputFormat outputFormat, Engine engine,
			Map<String, Object> model, String processingInstructions) throws Exception {
		if (document == null) {
			logger.log(convertHelper.getLogLevel(Level.SEVERE), convertHelper.enrichMessage("document is null"));
			return null;
		} else if (outputFormat == OutputFormat.PLAIN_TEXT) {
			String template = new String(document, "UTF-8");
			String plainText = engine.transform(template, locale, model);
			return plainText.getBytes("UTF-8");
		} else {
			Map<String, byte[]> unzipped = unzip(document);
			logger.log(convertHelper.getLogLevel(Level.FINE),
					convertHelper.enrichMessage("Template has been unzipped"));
			// Word parts: the body of document.xml, then the core properties and the headers and
			// footers as whole files; processing instructions apply to word/styles.xml.
			if (inputFormat == InputFormat.WORD || outputFormat == OutputFormat.WORD) {
				transform(locale, unzipped, WORD_CONTENT, WORD_BODY_TAG, engine, model, OutputFormat.WORD);
				transform(locale, unzipped, WORD_CORE_PROPERTIES, engine, model, OutputFormat.WORD);
				for (String wordFile : WORD_HEADERS_FOOTERS) {
					transform(locale, unzipped, wordFile, engine, model, OutputFormat.WORD);
				}
				logger.log(convertHelper.getLogLevel(Level.INFO),
						convertHelper.enrichMessage("Template has been transformed, new Word document created"));
				if (processingInstructions != null) {
					processInstructions(locale, unzipped, WORD_STYLES, inputFormat, processingInstructions, model);
				}
			} else {
				// ODT parts: the office:body of content.xml and the master-styles of styles.xml;
				// processing instructions then restyle styles.xml.
				transform(locale, unzipped, ODT_CONTENT, CONTENT_BODY_TAG, engine, model, Formats.OutputFormat.ODT);
				transform(locale, unzipped, ODT_STYLES, STYLES_BODY_TAG, engine, model, Formats.OutputFormat.ODT);
				if (processingInstructions != null) {
					processInstructions(locale, unzipped, ODT_STYLES, inputFormat, processingInstructions, model);
				}
				logger.log(convertHelper.getLogLevel(Level.INFO),
						convertHelper.enrichMessage("Template has been transformed, new OpenDocument created"));
			}
			document = zip(unzipped);
			logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Template has been zipped"));
		}
		return document;
	}

	/**
	 * Applies instructions to one archive part in place; a missing part is left alone.
	 */
	private static void processInstructions(Locale locale, Map<String, byte[]> unzipped, String filename, InputFormat inputFormat, String instructions,
			Map<String, Object> model) throws Exception {
		byte[] content = unzipped.get(filename);
		if (content == null) {
			return;
		}
		unzipped.put(filename, processInstructions(locale, new String(content, "UTF-8"), inputFormat, instructions, model).getBytes("UTF-8"));
	}

	/**
	 * Instructions are first run through a plain-text engine, so they may contain expressions. The
	 * result is a semicolon-separated list of property:old=new entries, such as
	 * "font-size:11pt=12pt;color:#FF0000=#00FF00". An entry that does not split into exactly two
	 * parts at ':' and at '=' is logged and skipped, so values containing either character are
	 * rejected.
	 */
	private static String processInstructions(Locale locale, String content, InputFormat inputFormat, String instructions, Map<String, Object> model)
			throws Exception {
		Engine engine = convertHelper.createEngine(model, RendererOutputFormat.PLAIN, false);
		instructions = engine.transform(instructions, model);
		String[] processingInstructions = instructions.split(";");
		for (String processingInstruction : processingInstructions) {
			String[] instruction = processingInstruction.split(":");
			if (instruction.length == 2) {
				String property = instruction[0];
				String[] values = instruction[1].split("=");
				if (values.length == 2) {
					String oldValue = values[0];
					String newValue = values[1];
					logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Processing styles, replacing " + property + " old="
							+ oldValue + " with new=" + newValue));
					if (inputFormat == InputFormat.WORD) {
						if (property.equals("font-size")) {
							// Word stores sizes in half-points, so "11pt=12pt" replaces w:val="22
							// with w:val="24.
							content = replace(content, "<w:sz w:val", convertPt(oldValue), convertPt(newValue));
						} else if (property.equals("font-family")) {
							// The font is replaced in all four font attributes.
							content = replace(content, "w:hAnsi", oldValue, newValue);
							content = replace(content, "w:eastAsia", oldValue, newValue);
							content = replace(content, "w:cs", oldValue, newValue);
							content = replace(content, "w:ascii", oldValue, newValue);
						} else if (property.equals("color")) {
							// Word colors are written without '#', so both values lose it.
							content = replace(content, "<w:color w:val", stripHash(oldValue), stripHash(newValue));
						}
					} else if (inputFormat == InputFormat.LIBRE_OFFICE) {
						if (property.equals("font-size")) {
							content = replace(content, "style:font-size-asian", oldValue, newValue);
							content = replace(content, "fo:font-size", oldValue, newValue);
							content = replace(content, "style:font-size-complex", oldValue, newValue);
						} else if (property.equals("font-family")) {
							content = replace(content, "style:font-family-asian", oldValue, newValue);
							content = replace(content, "fo:font-family", oldValue, newValue);
							content = replace(content, "style:font-family-complex", oldValue, newValue);
						} else if (property.equals("color")) {
							// The old ODT color is matched in upper and lower case; the new one is
							// written as given.
							content = replace(content, "fo:color", oldValue.toUpperCase(), newValue);
							content = replace(content, "fo:color", oldValue.toLowerCase(), newValue);
						}
					} else if (inputFormat == InputFormat.HTML) {
						if (property.equals("color")) {
							// HTML colors are matched only in the exact form "color: value", with
							// one space after the colon.
							content = content.replace("color: " + oldValue.toUpperCase(), "color: " + newValue);
							content = content.replace("color: " + oldValue.toLowerCase(), "color: " + newValue);
						}
					}
				} else {
					logger.log(convertHelper.getLogLevel(Level.WARNING),
							convertHelper.enrichMessage("Processing instruction with invalid values: " + processingInstruction));
				}
			} else {
				logger.log(convertHelper.getLogLevel(Level.WARNING),
						convertHelper.enrichMessage("Invalid processing instruction: " + processingInstruction));
			}
		}
		logger.log(convertHelper.getLogLevel(Level.FINE),
				convertHelper.enrichMessage("Processes styles=" + content));
		return content;
	}

	/**
	 * Literal replacement of every attribute whose value starts with oldValue; the closing quote
	 * is not part of the match.
	 */
	private static String replace(String content, String tagName, String oldValue, String newValue) {
		return content.replace(tagName + "=\"" + oldValue, tagName + "=\"" + newValue);
	}

	private static String stripHash(String value) {
		return value.startsWith("#") ? value.substring(1) : value;
	}

	/**
	 * Converts points to Word half-points: "10pt" gives "20" and "7" gives "14". Only whole
	 * numbers parse; "10.5pt" throws NumberFormatException.
	 */
	private static String convertPt(String value) {
		return value.endsWith("pt") ? String.valueOf(2 * Integer.valueOf(value.substring(0, value.length() - 2))) : String.valueOf(2
				* Integer.valueOf(value));
	}

	/**
	 * Key under which filter data properties are nested inside the load or store properties.
	 */
	private static final String FILTER_DATA = "FilterData";
	private static final String FILTER_DATA_PREFIX_PARAM = "fd";
	private static final String LOAD_PROPERTIES_PREFIX_PARAM = "l";
	/**
	 * Parameter name prefixes: l and s select load and store properties, and lfd and sfd select
	 * their filter data. decodeParameters tests lfd before l; otherwise "lfdQuality" would become
	 * a load property named "fdQuality".
	 */
	private static final String LOAD_FILTER_DATA_PREFIX_PARAM = "l" + FILTER_DATA_PREFIX_PARAM;
	private static final String STORE_PROPERTIES_PREFIX_PARAM = "s";
	private static final String STORE_FILTER_DATA_PREFIX_PARAM = "s" + FILTER_DATA_PREFIX_PARAM;

	/**
	 * Stores the value with a type. Anything BooleanUtils reads as a boolean, such as "true",
	 * "yes" or "on", becomes a Boolean; otherwise it becomes an integer if it parses, else it
	 * stays a string. So "on" gives true, "90" gives 90, and "A4" stays "A4".
	 */
	private static void addFilterDataProperty(Map<String, Object> properties, String name, String value) {
		Boolean bool = BooleanUtils.toBooleanObject(value);
		if (bool != null) {
			properties.put(name, bool);
			return;
		}
		try {
			int ival = Integer.parseInt(value);
			properties.put(name, ival);
		} catch (NumberFormatException nfe) {
			properties.put(name, value);
		}
	}

	/**
	 * Prefixes are matched case-insensitively, but the rest of the name keeps its case:
	 * "LfdQuality=90" puts Quality=90 into the load filter data. Filter data maps are attached
	 * under FilterData only when they received something; null or empty parameters change nothing.
	 */
	private static void decodeParameters(Map<String, String> parameters, Map<String, Object> loadProperties, Map<String, Object> storeProperties) {
		if (parameters == null || parameters.isEmpty()) {
			return;
		}

		Map<String, Object> loadFilterDataProperties = new HashMap<String, Object>();
		Map<String, Object> storeFilterDataProperties = new HashMap<String, Object>();

		for (Map.Entry<String, String> param : parameters.entrySet()) {
			String key = param.getKey().toLowerCase();
			if (key.startsWith(LOAD_FILTER_DATA_PREFIX_PARAM)) {
				addFilterDataProperty(loadFilterDataProperties, param.getKey().substring(LOAD_FILTER_DATA_PREFIX_PARAM.length()), param.getValue());
			} else if (key.startsWith(LOAD_PROPERTIES_PREFIX_PARAM)) {
				addFilterDataProperty(loadProperties, param.getKey().substring(LOAD_PROPERTIES_PREFIX_PARAM.length()), param.getValue());
			} else if (key.startsWith(STORE_FILTER_DATA_PREFIX_PARAM)) {
				addFilterDataProperty(storeFilterDataProperties, param.getKey().substring(STORE_FILTER_DATA_PREFIX_PARAM.length()), param.getValue());
			} else if (key.startsWith(STORE_PROPERTIES_PREFIX_PARAM)) {
				addFilterDataProperty(storeProperties, param.getKey().substring(STORE_PROPERTIES_PREFIX_PARAM.length()), param.getValue());
			}
		}

		if (!loadFilterDataProperties.isEmpty()) {
			loadProperties.put(FILTER_DATA, loadFilterDataProperties);
		}
		if (!storeFilterDataProperties.isEmpty()) {
			storeProperties.put(FILTER_DATA, storeFilterDataProperties);
		}
	}

	/**
	 * parameters is created empty here, so decodeParameters returns at once: loading uses the
	 * library's default load properties, and storing uses none.
	 */
	private static byte[] convert(Locale locale, byte[] document, InputFormat inputFormat, OutputFormat outputFormat) throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			try (ByteArrayInputStream bais = new ByteArrayInputStream(document)) {
				DocumentFormat targetFormat = DefaultDocumentFormatRegistry
						.getFormatByExtension(outputFormat.getSuffix());
				Map<String, Object> loadProperties = new HashMap<String, Object>(LocalConverter.DEFAULT_LOAD_PROPERTIES);
				Map<String, Object> storeProperties = new HashMap<String, Object>();
				decodeParameters(parameters, loadProperties, storeProperties);
				LocalConverter converter = LocalConverter.builder()
						.officeManager(officeManager)
								.loadProperties(loadProperties)
								.storeProperties(storeProperties)
								.build();
				// The source format is named explicitly: docx for Word input and odt for
				// everything else.
				String suffix = "odt";
				if (inputFormat == InputFormat.WORD) {
					suffix = "docx";
				}
				converter.convert(bais).as(DefaultDocumentFormatRegistry.getFormatByExtension(suffix)).to(baos)
						.as(targetFormat).execute();
				return baos.toByteArray();
			}
		}
	}

	/**
	 * Builds a one-page overlay document the size of the first page and draws it in the foreground
	 * of every page of the PDF. Any failure is logged and rethrown, and both documents are closed
	 * in every case.
	 */
	private static byte[] addOverlay(byte[] pdf, Stamp stamp) throws Exception {
		PDDocument document = null;
		PDDocument overlayDoc = new PDDocument();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			document = PDDocument.load(pdf);
			PDRectangle mediaBox = document.getPage(0).getMediaBox();
			PDPage page = new PDPage(mediaBox);
			overlayDoc.addPage(page);
			Overlay overlay = new Overlay();
			overlay.setOverlayPosition(Position.FOREGROUND);

			PDType1Font font = PDType1Font.COURIER;
			float width = mediaBox.getWidth();
			float height = mediaBox.getHeight();
			PDPageContentStream contentStream = new PDPageContentStream(overlayDoc, page);

			if (stamp == Stamp.WATERMARK) {
				PDImageXObject pdImage = PDImageXObject.createFromByteArray(overlayDoc, watermarkImage, "watermark.png");
				// The watermark is a centred square half the page width: on a 595 by 842 page it
				// is 297.5 wide and drawn from (148.75, 272.25).
				float size = width / 2;
				contentStream.drawImage(pdImage, width / 2 - size / 2, height / 2 - size / 2, size, size);
			} else if (stamp == Stamp.LOGO) {
				PDImageXObject pdImage = PDImageXObject.createFromByteArray(overlayDoc, logoImage, "logo.png");
				// The logo is a 25-unit square with its lower-left corner 30 units left of and
				// below the top-right corner; PDF coordinates start at the bottom left.
				contentStream.drawImage(pdImage, width - 30, height - 30, 25, 25);
				contentStream.setFont(font, 8);
				contentStream.setNonStrokingColor(Color.LIGHT_GRAY);
				contentStream.beginText();
				// A rotation of three quarters of a turn makes the text run downwards along the
				// right edge; the second line starts 120 units lower than the first.
				contentStream.setTextMatrix(Matrix.getRotateInstance(3 * Math.PI / 2, width - 20, height - 40));
				contentStream.showText("Generated with DocGen: ");
				contentStream.setTextMatrix(Matrix.getRotateInstance(3 * Math.PI / 2, width - 20, height - 160));
				contentStream.setNonStrokingColor(new Color(220, 0, 33));
				contentStream.showText("https://www.docgen.example");
				contentStream.endText();
			}
			contentStream.close();
			overlay.setInputPDF(document);
			overlay.setAllPagesOverlayPDF(overlayDoc);
			// An empty page map makes the overlay apply the all-pages overlay document to every
			// page.
			Map<Integer, String> ovmap = new HashMap<Integer, String>();
			overlay.overlay(ovmap);
			document.save(bos);
			logger.log(Level.INFO, "Overlay added");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to add overlay", e);
			throw e;
		} finally {
			if (overlayDoc != null) {
				overlayDoc.close();
			}
			if (document != null) {
				document.close();
			}
		}
		return bos.toByteArray();
	};

	/**
	 * Transforms a whole file, without a body split.
	 */
	private static void transform(Locale locale, Map<String, byte[]> unzipped, String filename, Engine engine, Map<String, Object> model,
			OutputFormat outputFormat) throws Exception {
		transform(locale, unzipped, filename, null, engine, model, outputFormat);
	}

	/**
	 * Transforms one archive part in place: tidy, preprocess, transform with tag fixing, then
	 * format-specific post-processing and image handling. The resulting bytes are finally stored
	 * back under filename.
	 */
	private static void transform(Locale locale, Map<String, byte[]> unzipped, String filename, String bodyTag, Engine engine,
			Map<String, Object> model, OutputFormat outputFormat) throws Exception {
		Converter converter = new Converter(model).withLocale(locale);
		List<String> wordIterationStyles = null;
		// For Word output the iteration styles are passed even when styles.xml is missing, in
		// which case they are null.
		if (outputFormat == OutputFormat.WORD) {
			if (unzipped.get(WORD_STYLES) != null) {
				wordIterationStyles = getWordIterationStyles(unzipped.get(WORD_STYLES));
			}
			converter.setWordIterationStyles(wordIterationStyles);
		}

		byte[] bytes = unzipped.get(filename);
		if (bytes == null) {
			logger.log(convertHelper.getLogLevel(Level.INFO),
					convertHelper.enrichMessage("Unzipped document does not contain file=" + filename + ", do not transform"));
			return;
		}
		// Tidy failures propagate from here, before the per-thread builders are reset and before
		// the error report below.
		String template = tidyTemplate(new String(bytes, "UTF-8"));
		// Fresh buffers for each part, so the styles and forms collected while transforming this
		// part are the only ones inserted into it.
		styleBuilder.set(new StringBuilder());
		formsBuilder.set(new StringBuilder());
		String transformed = "";
		try {
			if (bodyTag == null) {
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("No body tag found, preprocessing template"));
				PreprocessResult result = converter.preprocess(template, false);
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("Preprocessed template=" + result.preprocessed));
				transformed = transformAndFixTags(engine, result.preprocessed, locale, model);
			} else {
				// Only the body is preprocessed and transformed; the header and footer are kept
				// verbatim and joined back around it.
				OdtDocumentParts parts = new OdtDocumentParts(template, bodyTag);
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("Body tag found, preprocessing body part=" + parts.body));
				PreprocessResult result = converter.preprocess(parts.body, false);
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("Body part found, preprocessed body part=" + result.preprocessed));
				parts.body = transformAndFixTags(engine, result.preprocessed, locale, model);
				logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Body has been transformed=" + parts.body));
				transformed = parts.join();
			}
		} catch (Exception e) {
			logger.log(convertHelper.getLogLevel(Level.SEVERE),
					convertHelper.enrichMessage("Failed to process template, sending email with attachments"), e);
			convertHelper.reportError(locale, MessageManager.getText("errors", "transformError", "description", new String[] { filename, e.getMessage() }, locale), null, new MailService.Attachment(
					filename, bytes), new MailService.Attachment("tidy" + filename, template.getBytes("UTF-8")), new MailService.Attachment(
					"transformed" + filename, transformed.getBytes("UTF-8")));
			throw e;
		}
		try {
			logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage(
					"Template has been transformed, before postprocessing (highlight errors, add forms)=" + transformed));
			if (outputFormat == OutputFormat.ODT) {

				// ODT markers become a span styled udxTemplateContext and a link whose text uses
				// udxTemplateError; both styles are defined just below, and all inserted text is
				// XML-escaped.
				transformed = highlightErrors(transformed, new Highlighter() {

					@Override
					public String highlight(String message, String helpUrl, String context, Locale locale) {
						String learnMore = MessageManager.getText("templateHelp", "learnMore", null, locale);
						StringBuilder odtError = new StringBuilder();
						if (context != null && !context.isEmpty()) {
							odtError.append("<text:span text:style-name='udxTemplateContext'>").append(StringEscapeUtils.escapeXml(context)).append("</text:span>");
						}
						odtError.append("<text:a office:title=\"").append(learnMore).append("\" xlink:href=\"").append(StringEscapeUtils.escapeXml(helpUrl))
								.append("\" xlink:type=\"simple\" office:target-frame-name=\"_blank\"><text:span text:style-name='udxTemplateError'>")
								.append(StringEscapeUtils.escapeXml(message)).append("</text:span></text:a>");
						return odtError.toString();
					}
				}, locale);

				StringBuilder stylesBuilder = styleBuilder.get();
				stylesBuilder
						.append("<style:style style:name='udxTemplateContext' style:family='text'><style:text-properties fo:color='#000000' fo:background-color='#ffe000'/></style:style>");
				stylesBuilder
						.append("<style:style style:name='udxTemplateError' style:family='text'><style:text-properties style:text-underline-style='none' fo:padding='1cm' fo:font-weight='bold' fo:color='#ffffff' fo:background-color='#ff0000' style:text-blinking='true'/></style:style>");
				String styles = stylesBuilder.toString();
				// Styles go right after the automatic-styles start tag. When the part has none, an
				// automatic-styles element is created just before the body tag, one position back
				// to include its '<'; bodyTag must therefore be set for ODT output.
				int automaticStylesIndex = transformed.indexOf(AUTOMATIC_STYLES_TAG);
				if (automaticStylesIndex == -1) {
					automaticStylesIndex = transformed.indexOf(bodyTag) - 1;
					transformed = transformed.substring(0, automaticStylesIndex) + AUTOMATIC_STYLES_TAG + styles + AUTOMATIC_STYLES_END_TAG
							+ transformed.substring(automaticStylesIndex);
				} else {
					automaticStylesIndex = automaticStylesIndex + AUTOMATIC_STYLES_TAG.length();
					transformed = transformed.substring(0, automaticStylesIndex) + styles + transformed.substring(automaticStylesIndex);
				}
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("Transformed before=" + transformed));
				String forms = formsBuilder.get().toString();
				logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("Forms=" + forms));
				if (forms != null && !forms.isEmpty()) {
					// Forms are inserted only when the office:text start tag is found after offset
					// 0.
					int formsIndex = transformed.indexOf(CONTENT_TEXT_TAG);
					if (formsIndex > 0) {
						formsIndex = formsIndex + CONTENT_TEXT_TAG.length();
						transformed = transformed.substring(0, formsIndex) + forms + transformed.substring(formsIndex);
					}
				}
				logger.log(convertHelper.getLogLevel(Level.FINE),
						convertHelper.enrichMessage("Transformed=" + transformed));
			} else if (outputFormat == OutputFormat.WORD) {
				// Word markers close the current text run, then add a yellow-highlighted run with
				// the context and a hyperlink run in white on red. A run is then reopened so the
				// following text stays valid. The help URL goes into r:id, which postProcessDOCX
				// turns into an External relationship.
				transformed = highlightErrors(transformed, new Highlighter() {

					@Override
					public String highlight(String message, String helpUrl, String context, Locale locale) {
						StringBuilder wordError = new StringBuilder();
						wordError.append(
								"</w:t></w:r><w:r><w:rPr><w:color w:val=\"000000\"/><w:highlight w:val=\"yellow\"/></w:rPr><w:t>")
								.append(StringEscapeUtils.escapeXml(StringUtils.defaultString(context))).append("</w:t></w:r><w:r><w:t xml:space=\"preserve\">");
						wordError.append("</w:t></w:r><w:hyperlink w:history=\"1\" r:id=\"").append(StringEscapeUtils.escapeXml(helpUrl))
								.append(
										"\"><w:r><w:rPr><w:color w:val=\"FFFFFF\"/><w:highlight w:val=\"red\"/><w:u w:val=\"none\"/></w:rPr><w:t>")
								.append(StringEscapeUtils.escapeXml(message)).append("</w:t></w:r></w:hyperlink><w:r><w:t xml:space=\"preserve\">");
						return wordError.toString();
					}
				}, locale);
			}
		} catch (Exception e) {
			logger.log(convertHelper.getLogLevel(Level.SEVERE), convertHelper.enrichMessage("Failed to post process template"), e);
			throw e;
		}
		try {
			if (outputFormat == OutputFormat.ODT) {
				bytes = postProcessODT(transformed.getBytes("UTF-8"), unzipped);
			} else if (outputFormat == OutputFormat.WORD) {
				// Drawings that ended up inside w:t text elements are unwrapped before image
				// references are rewritten.
				transformed = removeDrawingEnclosingTextElements(transformed);
				bytes = postProcessDOCX(transformed.getBytes("UTF-8"), unzipped);
				// Empty line breaks written back as a start and end pair are collapsed into a
				// single self-closing w:br.
				bytes = new String(bytes, "UTF-8").replace("<w:br></w:br>", "<w:br/>").getBytes("UTF-8");
			}
		} catch (Exception e) {
			logger.log(convertHelper.getLogLevel(Level.SEVERE), convertHelper.enrichMessage(
					"Failed to replace images in content=" + transformed), e);
			throw e;
		}
		logger.log(convertHelper.getLogLevel(Level.FINE),
				convertHelper.enrichMessage("Images have been downloaded and inserted, content=" + new String(bytes, "UTF-8")));
		// The rewritten part replaces the original entry, so the later zip picks it up.
		unzipped.put(filename, bytes);
	}

	/**
	 * Parses word/styles.xml with external entities disabled; a parse failure is logged, and the
	 * styles gathered up to that point are returned.
	 */
	public static List<String> getWordIterationStyles(byte[] bytes) {
		WordIterationStylesHandler handler = new WordIterationStylesHandler();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = saxParserFactory.newSAXParser();
			saxParser.parse(new ByteArrayInputStream(bytes), handler);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			logger.log(convertHelper.getLogLevel(Level.WARNING), convertHelper.enrichMessage("Failed to parse word styles"), e);
		}
		return handler.getIterationStyles();
	}

	/**
	 * Unwraps drawings nested inside w:t, with or without xml:space="preserve", so each drawing
	 * sits directly in its run.
	 */
	private static String removeDrawingEnclosingTextElements(String transformed) {
		transformed = transformed.replace("<w:t xml:space=\"preserve\"><w:drawing>", "<w:drawing>");
		transformed = transformed.replace("<w:t><w:drawing>", "<w:drawing>");
		transformed = transformed.replace("</w:drawing></w:t>", "</w:drawing>");
		return transformed;
	}

	/**
	 * Scans an ODT template into the item's input variables. HTML outputs scan only the content
	 * body; other outputs also scan the master styles.
	 */
	public static void parseODT(Locale locale, TemplateItemInterface item, Engine engine, Map<String, byte[]> unzipped) throws Exception {
		logger.log(convertHelper.getLogLevel(Level.INFO),
				convertHelper.enrichMessage("Parsing ODT template with name=" + item.getName()));
		List<Variable> inputVariables = item.getInputVariables();
		if (item.getOutputFormat() == OutputFormat.HTML || item.getOutputFormat() == OutputFormat.HTML_EMAIL) {
			parse(locale, item, engine, inputVariables, unzipped, ODT_CONTENT, CONTENT_BODY_TAG);
		} else {
			parse(locale, item, engine, inputVariables, unzipped, ODT_CONTENT, CONTENT_BODY_TAG);
			parse(locale, item, engine, inputVariables, unzipped, ODT_STYLES, STYLES_BODY_TAG);
		}
	}

	/**
	 * Scans a Word template: the document body, the core properties, then each header and footer
	 * part that is present.
	 */
	public static void parseWord(Locale locale, TemplateItemInterface item, Engine engine, Map<String, byte[]> unzipped) throws Exception {
		logger.log(convertHelper.getLogLevel(Level.INFO),
				convertHelper.enrichMessage("Parsing Word template with name=" + item.getName()));
		List<Variable> inputVariables = item.getInputVariables();
		parse(locale, item, engine, inputVariables, unzipped, WORD_CONTENT, WORD_BODY_TAG);
		parse(locale, item, engine, inputVariables, unzipped, WORD_CORE_PROPERTIES);
		for (String wordFile : WORD_HEADERS_FOOTERS) {
			parse(locale, item, engine, inputVariables, unzipped, wordFile);
		}
	}

	/**
	 * Rebuilds an HTML document as a responsive email. The widest pt width in the style block sets
	 * the layout width, and styles are computed and handed to HTMLRenderer for inlining. Each row
	 * of the first top-level table becomes a module, and its cells become full, half, third or
	 * two-thirds columns built from message bundle snippets. Requires a style block and at least
	 * one td.
	 */
	private static String makeResponsive(String html) throws Exception {
		String docsStyles = html.substring(html.indexOf(HTML_STYLE_TAG), html.indexOf("</style>"));
		int index = 0;
		double maxWidth = 0;
		// Every "width:" in the style block must be followed by a number and "pt", or parsing
		// throws. The search starts at offset 1.
		while ((index = docsStyles.indexOf("width:", index + 1)) > 0) {
			double width = Double.valueOf(docsStyles.substring(index + 6, docsStyles.indexOf("pt", index + 6)));
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		// Points become pixels at 4/3 and are then raised to a multiple of 6 so half and third
		// widths are whole numbers. For example, 451.3pt gives 601.73, which rounds to 602 and is
		// raised to 606, giving half 303 and third 202.
		int full = (int) Math.round(((maxWidth * 1.33333333)));
		while (full % 2 + full % 3 != 0) {
			full++;
		}
		int half = full / 2;
		int third = full / 3;
		logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Detected width px=" + full + ", half=" + half + ", third=" + third));
		String mediaQueries = MessageManager.getText("responsive", "responsiveEmail", "mediaQueries", null, Locale.US);
		// The media query snippet's width placeholders are replaced with pixel values, the
		// two-thirds value being twice the third.
		mediaQueries = mediaQueries.replace("fullWidth", full + "px");
		mediaQueries = mediaQueries.replace("halfWidth", half + "px");
		mediaQueries = mediaQueries.replace("thirdWidth", third + "px");
		mediaQueries = mediaQueries.replace("twoThirdWidth", 2 * third + "px");
		int styleIndex = html.indexOf("</style");
		String boilerplate = MessageManager.getText("responsive", "responsiveEmail", "boilerplate", null, Locale.US);
		html = html.substring(0, styleIndex) + boilerplate + mediaQueries + html.substring(styleIndex);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("HTML=" + html));
		// Now use TagSoup to parse
		Parser p = new Parser();
		// TagSoup turns the HTML into a namespace-free DOM so jStyleParser can compute a style map
		// for a 1600 by 1200 screen; that map is then passed to HTMLRenderer.inlineStyles for the
		// body.
		p.setFeature(Parser.namespacesFeature, false);
		p.setFeature(Parser.namespacePrefixesFeature, false);

		SAX2DOM sax2dom = new SAX2DOM();
		p.setContentHandler(sax2dom);
		p.parse(new InputSource(new StringReader(html)));
		Document document = (Document) sax2dom.getDOM();
		MediaSpec media = new MediaSpec("screen");
		media.setDimensions(1600, 1200);
		StyleMap styleMap = CSSFactory.assignDOM(document, "UTF-8", null, media, true);
		// Define default background color
		Node cell = document.getElementsByTagName("td").item(0);
		// The computed border-top-color of the first td becomes the background color passed to
		// every module.
		String backgroundColor = styleMap.get((Element) cell).getValue(TermColor.class, "border-top-color").toString();

		HTMLRenderer.inlineStyles(document, styleMap, document.getElementsByTagName("body").item(0));

		html = HTMLRenderer.toHTML(document);

		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("HTML after inlining styles=" + html));

		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		// The body's inlined style is reused in the generated header and body opening.
		String bodyStyle = doc.select("body").get(0).attr("style");
		String htmlBuilder = MessageManager.getText("responsive", "responsiveEmail", "header", new Object[] { bodyStyle, full }, Locale.US);
		htmlBuilder = htmlBuilder + boilerplate + mediaQueries
				+ MessageManager.getText("responsive", "responsiveEmail", "bodyBegin", new Object[] { bodyStyle, full }, Locale.US);
		// Only rows of a table directly under body become modules. The first cell's colspan picks
		// the layout on a six-column grid. A colspan of 6 gives one full-width column and 3 gives
		// two halves. A colspan of 2 gives a third followed by either two more thirds or one
		// two-thirds cell, and 4 gives two-thirds then a third.
		Elements tableRows = doc.select("body>table>tbody>tr");
		for (org.jsoup.nodes.Element tableRow : tableRows) {
			String rowStyle = tableRow.attr("style");
			htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "moduleBegin", new String[] { backgroundColor },
					Locale.US);
			if (tableRow.childNodeSize() > 0) {
				org.jsoup.nodes.Element firstCell = tableRow.child(0);
				String colspan = firstCell.attr("colspan");
				Elements images = tableRow.select("img");
				// Each image gets the size styles moved over from its parent. If an anchor exists
				// within the element three levels up, the image is wrapped in a link carrying the
				// first anchor's href.
				for (org.jsoup.nodes.Element image : images) {
					adjustImageStyle(image, getSize(image.parent()));
					Elements links = image.parent().parent().parent().select("a");
					String href = null;
					for (org.jsoup.nodes.Element link : links) {
						href = link.attr("href");
						break;
					}
					if (href != null) {
						org.jsoup.nodes.Element imageWithLink = new org.jsoup.nodes.Element(org.jsoup.parser.Tag.valueOf("a"), "");
						imageWithLink.attr("href", href);
						imageWithLink.html(image.toString());
						image.replaceWith(imageWithLink);
					}
				}
				// A full-width row whose content has a link at td>table>tbody>tr>td>p>span>a is
				// rebuilt as an emailButton table from the first inner cell's style and content.
				// Otherwise the first cell is copied as a left-aligned column.
				if (colspan.equals("6")) {
					Elements button = tableRow.select("td>table>tbody>tr>td>p>span>a");
					if (button.size() > 0) {
						org.jsoup.nodes.Element buttonCell = tableRow.select("td>table>tbody>tr>td").get(0);
						String style = buttonCell.attr("style");
						String buttonHtml = "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"" + style
								+ "\" class=\"emailButton\"><tr style=\"" + rowStyle + "\"><td align=\"center\" valign=\"middle\" class=\"buttonContent\">";
						buttonHtml = buttonHtml + buttonCell.html();
						buttonHtml = buttonHtml + "</td></tr></table>";
						htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { full, "", "100%", "center",
								rowStyle, firstCell.attr("style"), buttonHtml }, Locale.US);
					} else {
						org.jsoup.nodes.Element column = tableRow.child(0);
						htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { full, "", "100%",
								"left", rowStyle, column.attr("style"), tableRow.child(0).html() }, Locale.US);
					}
				} else if (colspan.equals("3")) {
					org.jsoup.nodes.Element left = tableRow.child(0);
					org.jsoup.nodes.Element right = tableRow.child(1);
					htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { half, "flexibleHalf",
							"100%", "left", rowStyle, left.attr("style"), left.html() }, Locale.US);
					htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { half, "flexibleHalf",
							"100%", "left", rowStyle, right.attr("style"), right.html() }, Locale.US);
				} else if (colspan.equals("2")) {
					org.jsoup.nodes.Element left = tableRow.child(0);
					htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third, "flexibleThird",
							"100%", "left", rowStyle, left.attr("style"), left.html() }, Locale.US);
					if (tableRow.child(1).attr("colspan").equals("2")) {
						org.jsoup.nodes.Element center = tableRow.child(1);
						org.jsoup.nodes.Element right = tableRow.child(2);
						htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third, "flexibleThird",
								"100%", "left", rowStyle, center.attr("style"), center.html() }, Locale.US);
						htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third, "flexibleThird",
								"100%", "left", rowStyle, right.attr("style"), right.html() }, Locale.US);
					} else {
						org.jsoup.nodes.Element right = tableRow.child(1);
						htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third * 2,
								"flexibleTwoThird", "100%", "left", rowStyle, right.attr("style"), right.html() }, Locale.US);
					}
				} else if (colspan.equals("4")) {
					org.jsoup.nodes.Element left = tableRow.child(0);
					org.jsoup.nodes.Element right = tableRow.child(1);
					htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third * 2,
							"flexibleTwoThird", "100%", "left", rowStyle, left.attr("style"), left.html() }, Locale.US);
					htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "table", new Object[] { third, "flexibleThird",
							"100%", "left", rowStyle, right.attr("style"), right.html() }, Locale.US);
				}
				htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "moduleEnd", null, Locale.US);
			}
		}
		// Every element after the first body table is kept as footer except the last one: for
		// table, p, p, div, the two paragraphs are kept.
		org.jsoup.nodes.Element sibling = doc.select("body>table").get(0);
		StringBuilder footerBuilder = new StringBuilder();
		while ((sibling = sibling.nextElementSibling()) != null) {
			if (sibling.nextElementSibling() != null) {
				footerBuilder.append(sibling.outerHtml());
			}
		}
		htmlBuilder = htmlBuilder + MessageManager.getText("responsive", "responsiveEmail", "bodyEnd", new String[] { footerBuilder.toString() },
				Locale.US);
		logger.log(convertHelper.getLogLevel(Level.FINE), convertHelper.enrichMessage("HTML=" + htmlBuilder));
		return htmlBuilder;
	}

	/**
	 * Prepares an image for a flexible layout. When the image's paragraph has no non-empty
	 * sibling, the image gets the flexibleImage class and zero line height. If the parent supplied
	 * no size styles, the image's own are used, and the parent becomes an inline block that hides
	 * overflow.
	 */
	private static void adjustImageStyle(org.jsoup.nodes.Element image, String sizeStyle) {
		org.jsoup.nodes.Element surroundingParagraph = image.parent().parent();
		if (!hasSiblings(surroundingParagraph)) {
			image.attr("class", "flexibleImage");
			image.parent().attr("style", surroundingParagraph.attr("style") + "; line-height: 0; ");
			surroundingParagraph.attr("style", surroundingParagraph.attr("style") + "; line-height: 0; ");
		}
		if (sizeStyle.isEmpty()) {
			sizeStyle = getSize(image, false);
			image.parent().attr("style", "display: inline-block; overflow: hidden; line-height: 0; ");
		}
		// The width attribute is taken from the pixel value after " width:", with decimals
		// dropped: " width: 120.5px;" gives "120". Only a width declaration preceded by a space is
		// found; getSize produces one for every declaration after the first.
		int widthIndex = sizeStyle.indexOf(" width:");
		if (widthIndex != -1) {
			int endIndex = sizeStyle.indexOf("px;", widthIndex + " width:".length() + 1);
			String width = sizeStyle.substring(widthIndex + " width:".length(), endIndex);
			int dotIndex = width.indexOf('.');
			if (dotIndex > 0) {
				width = width.substring(0, dotIndex);
			}
			image.attr("width", width.trim());
		}
		image.attr("style", "max-width:100%;" + sizeStyle);
	}

	/**
	 * True when any sibling element has child nodes; empty siblings do not count.
	 */
	private static boolean hasSiblings(org.jsoup.nodes.Element element) {
		Elements siblings = element.siblingElements();
		for (org.jsoup.nodes.Element sibling : siblings) {
			if (sibling != element && sibling.childNodeSize() > 0) {
				return true;
			}
		}
		return false;
	}

	private static String getSize(org.jsoup.nodes.Element element) {
		return getSize(element, true);
	}

	/**
	 * Splits the style attribute at ';' and collects the width, height and radius declarations,
	 * optionally removing them from the element. For "color:red; width:100px; border-radius:3px"
	 * the result is " width:100px; border-radius:3px;", and the element keeps "color:red;".
	 * Declarations keep their leading spaces.
	 */
	private static String getSize(org.jsoup.nodes.Element element, boolean remove) {
		String sizeStyle = "";
		String styleAttribute = element.attr("style");
		if (styleAttribute != null && !styleAttribute.isEmpty()) {
			StringBuilder adjustedStyles = new StringBuilder();
			String[] styles = styleAttribute.split(";");
			for (String style : styles) {
				if (style.trim().startsWith("width") || style.trim().startsWith("height") || style.trim().contains("-radius")) {
					sizeStyle += style + ";";
				} else {
					adjustedStyles.append(style).append(";");
				}
			}
			if (remove) {
				element.attr("style", adjustedStyles.toString());
			}
		}
		return sizeStyle;
	}

	/**
	 * Renders one error marker in the target markup from its message, help URL, optional context
	 * and locale.
	 */
	private interface Highlighter {
		public String highlight(String message, String helpUrl, String context, Locale locale);
	}

	/**
	 * Replaces markers of the form [!!key|message|context!!] one at a time, always the first one
	 * remaining, and strips any markup inside a marker first. The key selects the help URL from
	 * the errors bundle, the message is shown, and the context is optional. A marker without '|'
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String highlightErrors(String template, Highlighter highlighter, Locale locale) {
		while (true) {
			int indexStart = template.indexOf("[!!");
			int indexEnd = template.indexOf("!!]", indexStart);
			if (indexStart > 0 && indexEnd > 0 && indexEnd > indexStart) {
				String expression = template.substring(indexStart + 3, indexEnd);
				logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Error expression=" + expression));
				expression = Jsoup.parseBodyFragment(expression).body().text();
				logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Cleaned expression=" + expression));
				String[] tokens = expression.split("\\|");
				String messageKey = tokens[0];
				String localizedMessage = tokens[1];
				String href = MessageManager.getText("errors", messageKey, "helpUrl", null, locale);
				template = template.substring(0, indexStart) + highlighter.highlight(localizedMessage, href, (tokens.length > 2 ? tokens[2] : null), locale)
						+ template.substring(indexEnd + 3);
			} else {
				break;
			}
		}
		return template;
	}

	/**
	 * Handles each ${...} region from left to right, up to its first '}'. Curly single-quote
	 * entities become plain apostrophes, and other HTML entities are unescaped: "${a &gt; b}"
	 * becomes "${a > b}". The search resumes one character after each region's start.
	 */
	private static String decodeEntities(String html) {
		int indexStart = -1;
		while (true) {
			indexStart = html.indexOf("${", indexStart + 1);
			int indexEnd = html.indexOf("}", indexStart);
			if (indexStart > 0 && indexEnd > 0 && indexEnd > indexStart) {
				String encodedEntity = html.substring(indexStart + 2, indexEnd);
				encodedEntity = encodedEntity.replace("&rsquo;", "\'");
				encodedEntity = encodedEntity.replace("&lsquo;", "\'");
				String decodedEntity = StringEscapeUtils.unescapeHtml4(encodedEntity);
				logger.log(convertHelper.getLogLevel(Level.INFO), convertHelper.enrichMessage("Decoded entity=" + encodedEntity + " to decoded=" + decodedEntity));
				html = html.substring(0, indexStart + 2) + decodedEntity + html.substring(indexEnd);
			} else {
				break;
			}
		}
		return html;
	}

}
