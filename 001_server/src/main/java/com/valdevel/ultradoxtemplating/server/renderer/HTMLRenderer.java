/*
 * Reshapes an HTML string according to render parameters. format parses the input with jsoup,
 * optionally after inlining computed CSS through TagSoup, a SAX-to-DOM builder and the
 * cz.vutbr.web style library. It then strips style blocks, attributes or tags, and either returns
 * the whole document or extracts values from CSS-selected elements, joining several selections
 * into CSV or a table. With convert=bootstrap3, processBootstrap3 rewrites the chosen element in
 * place into Bootstrap 3 markup, helped by addButton and addParameters. retrieve decides what text
 * each chosen element contributes.
 */
package com.valdevel.ultradoxtemplating.server.renderer;

import com.valdevel.jmte.RenderFormatInfo;
import com.valdevel.jmte.renderer.OptionRenderFormatInfo;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.jmte.util.Util;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.valdevel.ultradoxtemplating.shared.SharedUtils;

import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.MediaSpec;
import cz.vutbr.web.css.NodeData;
import cz.vutbr.web.domassign.StyleMap;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.xsltc.trax.SAX2DOM;
import org.ccil.cowan.tagsoup.Parser;
import org.jsoup.Jsoup;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Renderer registered under NAME that accepts String values and returns rewritten HTML or values
 * extracted from it.
 */
public class HTMLRenderer extends
        AbstractParameterRenderer<String> implements RawRenderer {

    /**
     * Suffixes after "tab:" that decide how a panel's tab pane is built: an editable Ace editor, a
     * read-only editor filled from a transform request, an iframe preview, or a read-only
     * evaluated view. Any other language gets a prettyprint code block.
     */
    private static final String INTERACTIVE_TAB_PREFIX = "interactive-";
    private static final String TRANSFORMED_TAB_PREFIX = "transformed-";
    private static final String PREVIEW_TAB_PREFIX = "preview-";
    private static final String EVALUATED_TAB_PREFIX = "evaluated-";

    /**
     * Name returned by getName.
     */
    public static final String NAME = "html";
    /**
     * Prefix of redirect links; the anchor pass strips it, cuts the query at "&sa" and URL-decodes
     * what remains.
     */
    private static final String GOOGLE_DOCS_LINK = "https://www.google.com/url?q=";
    /**
     * Marker in link text that makes the anchor open in a new window.
     */
    private static final String EXTERN_LINK_IDENTIFIER = "[extern]";
    /**
     * Link text such as "button-primary:Go" becomes a Bootstrap button with class btn-primary and
     * the text Go.
     */
    private static final String BUTTON_IDENTIFIER = "button-";
    /**
     * Span text that starts a new tab inside a panel cell, e.g. "tab:Java".
     */
    private static final String TAB_IDENTIFIER = "tab:";
    /**
     * Courier New span text such as "icon:foo" becomes an empty span with the classes fs-icon and
     * foo.
     */
    private static final String ICON_IDENTIFIER = "icon:";
    /**
     * URL-encoded form of the watch query as it appears inside a still-encoded redirect href; used
     * to find where the video id starts.
     */
    private static final String YOUTUBE_URL = "https://www.youtube.com/watch?v%3D";

    private static final Logger logger = Logger.getLogger(HTMLRenderer.class.getName());
    /**
     * Output format supplied by the caller at construction.
     */
    private final TemplateApi.RendererOutputFormat format;

    /**
     * Parses possibly malformed HTML with TagSoup into a W3C DOM and computes cascaded styles for
     * print media. It writes those styles into style attributes from the body down and serialises
     * the result. Any parse, style or transform failure propagates as Exception; format catches it
     * and continues with the original HTML.
     */
    public static String inlineStyles(String html) throws Exception {
        Parser parser = new Parser();
        // Namespace handling is switched off in the SAX stream, so SAX2DOM receives plain element
        // names.
        parser.setFeature(Parser.namespacesFeature, false);
        parser.setFeature(Parser.namespacePrefixesFeature, false);
        SAX2DOM sax2dom = new SAX2DOM();
        parser.setContentHandler(sax2dom);
        parser.parse(new InputSource(new StringReader(html)));
        // SAX2DOM built the tree from TagSoup's events; its root here is the Document.
        Document document = (Document) sax2dom.getDOM();

        // Styles are resolved as for print media; the given size is the viewport that media
        // queries testing width or height are evaluated against.
        MediaSpec media = new MediaSpec("print");
        media.setDimensions(1600, 1200);
        // Returns the computed declarations per element; the final true asks for inherited values
        // to be included.
        StyleMap styleMap = CSSFactory.assignDOM(document, "UTF-8", null,
            media, true);
        // Only the first body element is walked, so head content keeps its markup. If there were
        // no body, item(0) would be null and the walk would do nothing, because null is not an
        // Element.
        inlineStyles(document, styleMap, document.getElementsByTagName("body").item(0));

        return toHTML(document);
    }

    /**
     * Serialises a DOM with the JAXP identity transformer in html output mode, UTF-8, indented by
     * two spaces. An HTML5 doctype is prepended as text, since no doctype property is set on the
     * transformer.
     */
    public static String toHTML(Document document) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.setOutputProperty(OutputKeys.METHOD, "html");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Two-space indent width, set through the Apache serializer's extension property.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter htmlWriter = new StringWriter();
        transformer.transform(new DOMSource(
                document), new StreamResult(htmlWriter));
        return "<!DOCTYPE html>\n" + htmlWriter.toString();
    }

    /**
     * Depth-first walk that replaces each element's style attribute with its computed declarations
     * and drops its class attribute, since class rules are now inlined. Newlines are removed so
     * the attribute stays on one line. Elements with no computed properties keep their original
     * style but still lose their class. Non-element nodes end the walk on their branch. styleMap
     * must be built from the same document, because it is looked up per element.
     */
    public static void inlineStyles(Document document, StyleMap styleMap,
        Node node) {
        if (node instanceof Element) {
            NodeData nodeData = styleMap.get((Element) node);
            Collection<String> styleProperties = nodeData.getPropertyNames();
            if (styleProperties.size() > 0) {
                ((Element) node).setAttribute("style", nodeData.toString()
                        .replace("\n", ""));
            }
            ((Element) node).removeAttribute("class");
            NodeList childNodes = node.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                inlineStyles(document, styleMap, childNodes.item(i));
            }
        }
    }

    /**
     * Logs the chosen output format at FINE level.
     */
    public HTMLRenderer(TemplateApi.RendererOutputFormat format) {
        this.format = format;
        logger.log(Level.FINE, "Constructing HTML renderer with output format="
                + format);
    }

    /**
     * No format options are offered, so the option list is empty.
     */
    @Override
    public RenderFormatInfo getFormatInfo() {
        return new OptionRenderFormatInfo(new String[0]);
    }

    public String getName() {
        return NAME;
    }

    /**
     * Only String values are handled by this renderer.
     */
    @Override
    public Class<?>[] getSupportedClasses() {
        return new Class<?>[] { String.class };
    }

    /**
     * Non-string values give null.
     */
    @Override
    protected String parse(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }

    /**
     * Pipeline: parse, drop style blocks, select, strip attributes and tags, convert, then output.
     * fragment, inlineStyles and removeStyle are checked only for presence, so any value turns
     * them on. select, retrieve and removeAttr are comma-separated lists; removeTag is one jsoup
     * selector; convert must equal bootstrap3.
     */
    @Override
    protected String format(String value, Locale locale,
            Map<String, Object> parameters, Map<String, Object> model) {
        String html = value;
        org.jsoup.nodes.Document doc;
        // A fragment is wrapped in generated html, head and body elements, and style inlining is
        // never applied to it.
        if (parameters.containsKey("fragment")) {
            doc = Jsoup.parseBodyFragment(html);
        }
        else {
            if (parameters.containsKey("inlineStyles")) {
                try {
                    // If inlining fails, the error is logged and the unmodified input is parsed
                    // instead.
                    html = inlineStyles(html);
                    logger.log(Level.FINE, "HTML with inlined styles=" + html);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to inline styles", e);
                }
            }
            doc = Jsoup.parse(html);
        }

        if (parameters.containsKey("removeStyle")) {
            // Removes every style element in the whole document, head included, before any
            // selection is made.
            doc.select("style").remove();
        }

        String select = (String) parameters.get("select");
        // Splitting on commas turns a grouped selector into several columns. For example,
        // select="h1,h2" gives two columns rather than one combined selection.
        List<String> selects = select == null ? null : Arrays.asList(select.split(","));
        String retrieve = (String) parameters.get("retrieve");
        List<String> retrieves = retrieve == null ? null : Arrays.asList(retrieve.split(","));

        org.jsoup.nodes.Element selectedElement = null;
        Elements selectedElements = null;
        if (selects != null) {
            // Several selectors: each becomes a column, and the i-th match of every selector forms
            // row i. For example, two selectors matching 3 and 2 elements give 3 rows, the last
            // with an empty second cell. The j-th retrieve entry applies to column j.
            if (selects.size() != 1) {
                List<Elements> selections = new ArrayList<Elements>();
                int rowCount = 0;
                for (int i = 0; i < selects.size(); i++) {
                    selectedElements = doc.select(selects.get(i));
                    selections.add(selectedElements);
                    // rowCount ends as the largest match count, so shorter columns are padded with
                    // empty strings below.
                    rowCount = Math.max(rowCount, selectedElements.size());
                }
                List<List<String>> rows = new ArrayList<List<String>>();
                for (int i = 0; i < rowCount; i++) {
                    List<String> columns = new ArrayList<String>();
                    for (int j = 0; j < selects.size(); j++) {
                        columns.add(i < selections.get(j).size() ? retrieve(selections.get(j).get(i), retrieves, j) : "");
                    }
                    rows.add(columns);
                }
                // Returns at once, so removeAttr, removeTag and convert are not applied to
                // multi-selector output.
                return SharedUtils.toTable(rows, ',', ';');
            }
            // Exactly one selector from here on. Zero or several matches give a comma-separated
            // list of retrieved values, all using the first retrieve entry.
            selectedElements = doc.select(select);
            if (selectedElements.size() != 1) {
                List<String> values = new ArrayList<String>();
                for (int col = 0; col < selectedElements.size(); col++) {
                    values.add(retrieve(selectedElements.get(col), retrieves, 0));
                }
                return SharedUtils.toCSV(values, ',');
            }
            // One match: it becomes the element that the removal and conversion steps below act
            // on.
            selectedElement = selectedElements.first();
            selectedElements = null;
        }
        else {
            // Without select, the body is processed and the whole document is returned at the end.
            selectedElement = doc.body();
        }
        if (selectedElement != null) {
            String removeAttr = (String) parameters.get("removeAttr");
            // Attribute names to strip from the chosen element and every descendant.
            final List<String> removeAttrs = removeAttr == null ? null : Arrays.asList(removeAttr.split(","));
            if (removeAttrs != null) {
                // Attributes are removed in tail, after a node's children have been visited; head
                // does nothing.
                NodeTraversor nodeTraversor = new NodeTraversor(new NodeVisitor() {
                    @Override
                    public void tail(org.jsoup.nodes.Node node, int depth) {
                        if (node instanceof org.jsoup.nodes.Element) {
                            org.jsoup.nodes.Element e = (org.jsoup.nodes.Element) node;
                            for (String removeAttr : removeAttrs) {
                                e.removeAttr(removeAttr);
                            }
                        }
                    }

                    @Override
                    public void head(org.jsoup.nodes.Node node, int depth) {
                    }
                });
                nodeTraversor.traverse(selectedElement);
            }

            String removeTag = (String)parameters.get("removeTag");
            if (removeTag != null) {
                // removeTag is matched only inside the chosen element; matches are detached
                // together with their content.
                Elements removeElements = selectedElement.select(removeTag);
                for (org.jsoup.nodes.Element removeElement : removeElements) {
                    removeElement.remove();
                }
            }
        }

        String process = (String) parameters.get("convert");
        // The conversion edits the same element in place, so its changes show in both return paths
        // below.
        if (process != null && process.equals("bootstrap3")) {
            processBootstrap3(selectedElement);
        }

        // With select set, the single chosen element goes through retrieve with the first retrieve
        // entry; otherwise the full document, head included, is serialised.
        if (select != null) {
            return retrieve(selectedElement, retrieves, 0);
        }
        else {
            return doc.toString();
        }
    }

    /**
     * Rewrites the element in place into Bootstrap 3 markup. The first pass handles each table
     * cell whose row is its tbody's only row. A single cell is dispatched by its background colour
     * to a code panel, an info or danger alert, a raw HTML block or a building block; several
     * cells become a grid row. Either way, the whole enclosing table is replaced. Later passes
     * restyle images, video links, spans, anchors, styles, tables, empty paragraphs and headings,
     * then wrap each h3 with its following content.
     */
    private void processBootstrap3(org.jsoup.nodes.Element selectedElement) {
        // Set once the Ace script tag has been emitted, so several editor tabs in one call load
        // the script only once.
        boolean ace = false;
        // Raw HTML blocks are emptied now and filled only at the end, so none of the later passes
        // rewrite the raw markup.
        Map<org.jsoup.nodes.Element, String> rawHtmlElements = new HashMap<org.jsoup.nodes.Element, String>();
        // Collected once up front; the grid-row case also advances i past the sibling cells it has
        // already consumed.
        Elements tables = selectedElement.select("table>tbody>tr>td");
        for (int i = 0; i < tables.size(); i++) {
            org.jsoup.nodes.Element table = tables.get(i);
            // Only single-row tables qualify: the cell's row must have no sibling elements.
            if (table.parent().siblingElements().size() == 0) {
                int numberOfSiblings = table.siblingElements().size();
                if (numberOfSiblings == 0) {
                    // HTML Code: Panel
                    String style = table.attr("style");
                    // Panel: each span in the cell is either a tab header (tab:...) or one line of
                    // code. Text before the first header goes to codeBuilder; after it, text goes
                    // to the current tab pane.
                    if (style.contains("background-color: #f3f3f3")) {
                        StringBuilder navBuilder = new StringBuilder();
                        navBuilder.append("<ul role='tablist' class='nav nav-tabs'>");
                        StringBuilder tabBuilder = new StringBuilder();
                        tabBuilder.append("<div class='tab-content'>");
                        StringBuilder codeBuilder = new StringBuilder();
                        Elements spans = table.select("span");
                        boolean tabsDetected = false;
                        boolean firstTab = true;
                        boolean firstText = true;
                        String language = "";
                        String closingTabTag = "";
                        // Identity hash codes serve as ids in the generated markup; tableId ties
                        // together the editors, the preview and the script variables of one panel.
                        int tableId = System.identityHashCode(table);
                        for (org.jsoup.nodes.Element span : spans) {
                            String text = span.text();
                            if (text.startsWith(TAB_IDENTIFIER)) {
                                // A header like "tab:Result[evaluated-json]" displays Result and
                                // uses evaluated-json as its language. Without a bracket pair
                                // after the first character, display and language are the same
                                // text.
                                language = text.substring(TAB_IDENTIFIER.length());
                                String display = language;
                                int langIndex = language.indexOf('[');
                                if (langIndex > 0 && language.lastIndexOf(']') > langIndex) {
                                    display = language.substring(0, langIndex);
                                    language = language.substring(
                                            langIndex + 1,
                                            language.lastIndexOf(']'));
                                }
                                int uniqueId = System.identityHashCode(span);
                                // Closes the previous pane before opening the new one;
                                // closingTabTag is empty before the first tab, and each branch
                                // below sets it for the pane it opens.
                                tabBuilder.append(closingTabTag);
                                // The first tab's nav item and pane get the active classes, so
                                // that tab is shown initially.
                                navBuilder.append("<li role='presentation' class='"
                                        + (firstTab ? "active" : "")
                                        + "'><a href='#"
                                        + uniqueId
                                        + "' data-toggle='tab'>"
                                        + display
                                        + "</a></li>");
                                tabsDetected = true;
                                tabBuilder.append("<div class='tab-pane fade " + (firstTab ? "in active" : "") + " ' id='"
                                        + uniqueId + "'>");
                                // Script variable naming this tab's editor: the lower-cased
                                // display text plus tableId. The transformed tab's script reads
                                // template, data and result variables with the same tableId, so it
                                // expects sibling tabs whose display text lower-cases to those
                                // words.
                                String editorVariable = display.toLowerCase() + tableId;
                                // interactive-<mode>: an editable Ace editor in that mode, with
                                // the gutter shown only for json.
                                if (language.startsWith(INTERACTIVE_TAB_PREFIX)) {
                                    String mode = language.substring(INTERACTIVE_TAB_PREFIX.length());
                                    boolean gutter = mode.equals("json");
                                    if (!ace) {
                                        tabBuilder.append("<script src='https://www.templating.example/app/ace/ace.js' type='text/javascript' charset='utf-8'></script>");
                                        ace = true;
                                    }
                                    tabBuilder.append("<pre class='sourcecodeditor lang-" + language + "' id='ace" + uniqueId + "'>");
                                    // The editor script is emitted after the closing pre, because
                                    // Ace attaches to the element by its id.
                                    closingTabTag = "</pre></div><script>var " + editorVariable + "= ace.edit('ace"
                                            + uniqueId
                                            + "');"
                                            + editorVariable
                                            + ".setTheme('ace/theme/textmate');"
                                            + editorVariable
                                            + ".session.setMode('ace/mode/" + mode + "');"
                                            + editorVariable + ".renderer.setShowGutter(" + gutter + ");"
                                            + editorVariable + ".setFontSize(13);" + "</script>";
                                }
                                else if (language.startsWith(TRANSFORMED_TAB_PREFIX)) {
                                    // transformed-<mode>: a read-only editor whose content comes
                                    // from POSTing the Template and Data editors' values to the
                                    // transform service. html mode sends HTML; any other mode
                                    // sends PLAIN.
                                    String mode = language.substring(TRANSFORMED_TAB_PREFIX.length());
                                    String rendererOutputFormat = mode.equals("html") ? "HTML" : "PLAIN";
                                    if (!ace) {
                                        tabBuilder.append("<script src='https://www.templating.example/app/ace/ace.js' type='text/javascript' charset='utf-8'></script>");
                                        ace = true;
                                    }
                                    tabBuilder.append("<pre class='sourcecodeditor lang-" + language + "' id='ace" + uniqueId + "'>");
                                    // The update function puts the response into this editor. It
                                    // also writes the response into the panel's preview iframe
                                    // when one exists, and pretty-prints its evaluated value into
                                    // the result editor. It is bound to every tab link on the page
                                    // and runs when a tab other than Data or Template is shown.
                                    closingTabTag = "</pre></div><script>function update"
                                            + uniqueId
                                            + "(){"
                                            + editorVariable
                                            + ".setValue('Working...');"
                                            + editorVariable
                                            + ".clearSelection();"
                                            + "var xhr=new XMLHttpRequest();"
                                            + "xhr.open('POST', 'https://www.templating.example/_ah/api/app/v1/app/transform', true);"
                                            + "xhr.onreadystatechange= function() {if (this.readyState != 4) return;var json=this.responseText;var response=JSON.parse(json);"
                                            + editorVariable
                                            + ".setValue(response.transformed);"
                                            + editorVariable
                                            + ".clearSelection();"
                                            + "var preview=$('#preview"
                                            + tableId
                                            + "');"
                                            + "if ( preview.length ) { var frame = preview[0].contentWindow.document;frame.open();frame.write(response.transformed)};"
                                            + "if ( result"
                                            + tableId
                                            + " ) { result"
                                            + tableId
                                            + ".setValue(JSON.stringify(eval(response.transformed), null, 2));result" + tableId + ".clearSelection()}};"
                                            + "var payload={'mode':'"
                                            + rendererOutputFormat
                                            + "','template':template"
                                            + tableId
                                            + ".getValue(),'model':data"
                                            + tableId
                                            + ".getValue()};"
                                            + "xhr.send(JSON.stringify(payload));};"
                                            + "var " + editorVariable + "=ace.edit('ace" + uniqueId + "');"
                                            + editorVariable + ".setTheme('ace/theme/textmate');"
                                            + editorVariable + ".session.setMode('ace/mode/" + mode + "');"
                                            + editorVariable + ".setReadOnly(true);"
                                            + editorVariable + ".renderer.setShowGutter(false);"
                                            + editorVariable + ".setFontSize(13);"
                                            + "$('a[data-toggle=\"tab\"]').on('shown.bs.tab', function (e) {"
                                            + "var text = $(e.target).text();"
                                            + "if ( text != 'Data' && text != 'Template' ) { "
                                            + "update" + uniqueId + "() }});"
                                            + "</script>";
                                }
                                else if (language.startsWith(EVALUATED_TAB_PREFIX)) {
                                    // evaluated-<mode>: a read-only editor showing the span text
                                    // as written, without a gutter.
                                    String mode = language.substring(EVALUATED_TAB_PREFIX.length());
                                    if (!ace) {
                                        tabBuilder.append("<script src='https://www.templating.example/app/ace/ace.js' type='text/javascript' charset='utf-8'></script>");
                                        ace = true;
                                    }
                                    tabBuilder.append("<pre class='sourcecodeditor lang-" + language + "' id='ace" + uniqueId + "'>");
                                    closingTabTag = "</pre></div><script>var " + editorVariable + "= ace.edit('ace"
                                            + uniqueId
                                            + "');"
                                            + editorVariable
                                            + ".setTheme('ace/theme/textmate');"
                                            + editorVariable
                                            + ".setReadOnly(true);"
                                            + editorVariable
                                            + ".session.setMode('ace/mode/" + mode + "');"
                                            + editorVariable + ".renderer.setShowGutter(false);"
                                            + editorVariable + ".setFontSize(13);" + "</script>";
                                }
                                else if (language.startsWith(PREVIEW_TAB_PREFIX)) {
                                    // preview-...: an iframe whose id, preview plus tableId, is
                                    // where the transformed tab's script writes its response.
                                    tabBuilder.append("<iframe class='preview lang-" + language + "' id='preview" + tableId + "'>");
                                    closingTabTag = "</iframe></div>";
                                }
                                else {
                                    // Any other language: a static code block for prettyprint.
                                    tabBuilder.append("<pre class='sourcecode prettyprint lang-" + language + "'><code>");
                                    closingTabTag = "</code></pre></div>";
                                }
                                firstTab = false;
                                // Header spans contribute no code text.
                                continue;
                            }
                            String source = span.text();
                            // Non-breaking spaces become plain spaces. & is escaped before < so
                            // the & inside the new &lt; is not escaped again, since the text is
                            // later inserted as HTML.
                            source = source.replace("\u00a0", " "); // nbsp to space
                            source = source.replace("&", "&amp;").replace("<", "&lt;");
                            // Each code span is one line, so every code span after the first is
                            // prefixed with a newline.
                            if (!firstText) {
                                source = "\n" + source;
                            }
                            firstText = false;
                            if (tabsDetected) {
                                tabBuilder.append(source);
                            }
                            else {
                                codeBuilder.append(source);
                            }
                        }
                        // Closes the last open pane; if no tab header was seen, closingTabTag is
                        // empty and the tab markup is not used below.
                        tabBuilder.append(closingTabTag);
                        tabBuilder.append("</div>"); // tab-content
                        navBuilder.append("</ul>");
                        // With tabs, the enclosing table becomes a nav list plus tab content;
                        // without tabs, all code goes into one prettyprint pre.
                        if (tabsDetected) {
                            org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                            div.html(navBuilder.toString()).append(tabBuilder.toString());
                            table.parent().parent().parent().replaceWith(div);
                        }
                        else {
                            org.jsoup.nodes.Element pre = new org.jsoup.nodes.Element(Tag.valueOf("pre"), "");
                            pre.attr("class", "sourcecode prettyprint");
                            pre.html("<code>" + codeBuilder.toString() + "</code>");
                            table.parent().parent().parent().replaceWith(pre);
                        }
                    } // Panel
                    else if (style.contains("background-color: #cfe2f3")) {
                        // HTML Code: Info
                        org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                        // Info: the cell's own HTML is kept inside an alert-info div, preceded by
                        // a star glyphicon.
                        div.attr("class", "alert alert-info");
                        div.attr("role", "alert");
                        div.html("<span class='glyphicon glyphicon-star-empty' aria-hidden='true'></span>" + table.html());
                        table.parent().parent().parent().replaceWith(div);
                    }
                    else if (style.contains("background-color: #d9ead3")) {
                        // HTML Code: Raw HTML integration
                        StringBuilder htmlBuilder = new StringBuilder();
                        // Raw HTML: span text is already entity-decoded by text(), so joining it
                        // line by line yields markup that is parsed at the end. Meanwhile the
                        // table stays as an empty placeholder.
                        Elements spans = table.select("span");
                        for (org.jsoup.nodes.Element span : spans) {
                            String source = span.text();
                            htmlBuilder.append(source).append("\n");
                        }
                        String html = htmlBuilder.toString();
                        logger.log(Level.INFO, "Processing raw HTML content=" + html);
                        rawHtmlElements.put(table.parent().parent().parent(), html);
                        table.parent().parent().parent().html("");
                    }
                    else if (style.contains("background-color: #f4cccc")) {
                        // HTML Code: Danger
                        org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                        // Danger: the cell's HTML goes into an alert-danger div, preceded by an
                        // exclamation glyphicon.
                        div.attr("class", "alert alert-danger");
                        div.attr("role", "alert");
                        div.html("<span class='glyphicon glyphicon-exclamation-sign' aria-hidden='true'></span>" + table.html());
                        table.parent().parent().parent().replaceWith(div);
                    }
                    else if (style.contains("background-color: #fff2cc")) {
                        // Building block: cell children are read by position. The first is the
                        // title element (moved into the new table), the second is the icon spec
                        // and the third is the link spec. The code indexes these three directly.
                        List<org.jsoup.nodes.Element> children = table.children();
                        org.jsoup.nodes.Element titleElement = children.get(0);
                        String[] iconTokens = children.get(1).text().split(",");
                        String[] linkTokens = children.get(2).text().split(",");
                        // New table that replaces the source table: its first row holds a nested
                        // fs-toolbar table, and later rows hold variables.
                        org.jsoup.nodes.Element buildingBlock = new org.jsoup.nodes.Element(Tag.valueOf("table"), "").attr("class", "fs-building-block");
                        org.jsoup.nodes.Element toolbar = buildingBlock.appendElement("tr").appendElement("td").attr("colspan", "2")
                                .appendElement("table")
                                .attr("class", "fs-toolbar")
                                .appendElement("tr");
                        if (iconTokens[0].startsWith("http")) { // e.g. http://...jpg,8,My Title

                            // <td class='fs-image-icon'>
                            //   <img src="${iconTokens[0]}" class="fs-image-icon">
                            // </td>
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-image-icon")
                                    .appendElement("img")
                                    .attr("src", iconTokens[0])
                                    .attr("class", "fs-image-icon");
                        }
                        else {
                            // <td class="fs-type icon-block">
                            //   <div class="bg fs-action">
                            //     <div class="${iconTokens[1]}"></div>
                            //   </div>
                            // </td>
                            org.jsoup.nodes.Element icon = toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-type " + iconTokens[0]);
                            // With a second icon token, an inner div pair is added. Its outer
                            // class is the first word of the first token plus fs-action. Without a
                            // second token, the cell has only its class.
                            if (iconTokens.length > 1) {
                                icon.appendElement("div").attr("class", iconTokens[0].split(" ")[0] + " fs-action")
                                        .appendElement("div").attr("class", iconTokens[1]);
                            }
                        }
                        // class="fs-title">
                        if (linkTokens.length > 1) { // e.g. www.google.com,H
                            // 			<td class="fs-title">
                            // 	 			<a href="www.google.com" title="H">
                            //       			A building block
                            //     		</a>
                            //          </td>

                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-title")
                                    .appendElement("a")
                                    .attr("href", linkTokens[0])
                                    .attr("title", linkTokens[1])
                                    .appendChild(titleElement);
                        } else {
                            // A link spec without a comma gives no anchor; its single token is
                            // used as the license text further down.
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-title")
                                    .appendChild(titleElement);
                        }

                        // Rows for the IN and OUT sections, created on first use so that both
                        // share one fs-variables row.
                        org.jsoup.nodes.Element variablesToolbar = null;
                        org.jsoup.nodes.Element inVariablesToolbar = null;
                        org.jsoup.nodes.Element outVariablesToolbar = null;
                        // The remaining children form a small state machine. A child starting with
                        // BUTTONS, PARAMETERS, IN or OUT switches the mode, and every other child
                        // is handled by the current mode. Children before any marker fall in mode
                        // 0 and are ignored.
                        if (children.size() > 3) {
                            // add buttons and parameters
                            int mode = 0;
                            for (int childIndex = 3; childIndex < children.size(); childIndex++) {
                                String text = children.get(childIndex).text();
                                if (text.startsWith("BUTTONS")) {
                                    mode = 1;
                                }
                                else if (text.startsWith("PARAMETERS")) {
                                    mode = 2;
                                }
                                else if (text.startsWith("IN")) {
                                    mode = 3;
                                }
                                else if (text.startsWith("OUT")) {
                                    mode = 4;
                                }
                                else if (mode == 1) {
                                    addButton(toolbar, text);
                                }
                                else if (mode == 2) {
                                    // A PARAMETERS line is "in;out" with each half "title,colour".
                                    // For example, "Date,blue;Result" gives an input titled Date
                                    // with class blue and an output titled Result. Each line adds
                                    // its own row, with in/out icons only while no IN or OUT row
                                    // exists.
                                    String inOutTokens[] = text.split(";");
                                    org.jsoup.nodes.Element variables = buildingBlock.appendElement("tr")
                                            .attr("class", "fs-variables");
                                    addParameters(variables, true, inOutTokens[0], variablesToolbar == null);
                                    addParameters(
                                            variables,
                                            false,
                                            inOutTokens.length > 1 ? inOutTokens[1] : null,
                                            variablesToolbar == null);
                                }
                                else if (mode == 3) {
                                    // The first IN line becomes the input title; later IN lines
                                    // are ;-separated button specs added to that row.
                                    if (variablesToolbar == null) {
                                        // 	<tr class="fs-variables">
                                        // <td class="fs-parameters">
                                        //     <table class="fs-inout">
                                        //         <tbody>
                                        //             <tr>
                                        //                 <td class="icon-input"></td>
                                        //                 <td class="fs-title">
                                        //                     System time
                                        //                 </td>
                                        //             </tr>
                                        variablesToolbar = buildingBlock
                                                .appendElement("tr")
                                                .attr("class", "fs-variables");
                                        inVariablesToolbar = variablesToolbar
                                                .appendElement("td")
                                                .attr("class", "fs-parameters")
                                                .appendElement("table")
                                                .attr("class", "fs-inout")
                                                .appendElement("tr");
                                        inVariablesToolbar
                                                .appendElement("td")
                                                .attr("class", "icon-input");
                                        inVariablesToolbar
                                                .appendElement("td")
                                                .attr("class", "fs-title")
                                                .text(text);
                                    }
                                    else {
                                        String buttons[] = text.split(";");
                                        for (String button : buttons) {
                                            addButton(inVariablesToolbar, button);
                                        }
                                    }
                                }
                                else if (mode == 4) {
                                    // Same for OUT: the first line titles the output table,
                                    // reusing the IN row if one exists, and later lines add
                                    // buttons.
                                    if (outVariablesToolbar == null) {
                                        // <td class="fs-parameters">
                                        //     <table class="fs-inout">
                                        //         <tbody>
                                        //             <tr>
                                        //                 <td class="icon-output"></td>
                                        //                 <td class="fs-title">
                                        //                     Planning data
                                        //                 </td>
                                        //             </tr>
                                        //         </tbody>
                                        //     </table>
                                        // </td>
                                        if (variablesToolbar == null) {
                                            variablesToolbar = buildingBlock.appendElement("tr").attr("class", "fs-variables");
                                        }
                                        outVariablesToolbar = variablesToolbar
                                                .appendElement("td")
                                                .attr("class", "fs-parameters")
                                                .appendElement("table")
                                                .attr("class", "fs-inout")
                                                .appendElement("tr");
                                        outVariablesToolbar
                                                .appendElement("td")
                                                .attr("class", "icon-output");
                                        outVariablesToolbar
                                                .appendElement("td")
                                                .attr("class", "fs-title")
                                                .text(text);
                                    }
                                    else {
                                        String buttons[] = text.split(";");
                                        for (String button : buttons) {
                                            addButton(outVariablesToolbar, button);
                                        }
                                    }
                                }
                            }
                        }
                        // The help, license, condition and breakpoint indicators are added only
                        // when an IN or OUT section created the variables row.
                        if (variablesToolbar != null) {
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-block-action hidden-xs")
                                    .appendElement("a")
                                    .attr("href",
                                            "https://help.templating.example/en/reference/overview.html#appHelp")
                                    .appendElement("div")
                                    .attr("class", "fs-helpButton icon-condition");
                            // License text is the third link token if present, the lone token when
                            // there is no comma, and otherwise "0". For example, "a.html,Help,2"
                            // gives 2, "3" gives 3 and "a.html,Help" gives 0.
                            String license = "0";
                            if (linkTokens.length > 2) {
                                license = linkTokens[2];
                            }
                            else if (linkTokens.length == 1) {
                                license = linkTokens[0];
                            }
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-block-action hidden-xs")
                                    .appendElement("a")
                                    .attr("href",
                                            "https://help.templating.example/en/reference/overview.html#licenseIndicator")
                                    .appendElement("div")
                                    .attr("class", "fs-licenseIndicator")
                                    .text(license);
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-block-action hidden-xs")
                                    .appendElement("a")
                                    .attr("href",
                                            "https://help.templating.example/en/reference/overview.html#conditionalExecution")
                                    .appendElement("div")
                                    .attr("class", "fs-indicator icon-off");
                            toolbar
                                    .appendElement("td")
                                    .attr("class", "fs-block-action hidden-xs")
                                    .appendElement("a")
                                    .attr("href",
                                            "https://help.templating.example/en/reference/overview.html#breakpoint")
                                    .appendElement("div")
                                    .attr("class", "fs-indicator icon-breakePointOff");
                        }
                        // The whole source table is replaced by the generated building block.
                        table.parent().parent().parent().replaceWith(buildingBlock);
                    }
                }
                else if (numberOfSiblings > 0) {
                    // Grid row: n cells become n Bootstrap columns of width 12/n by integer
                    // division. For example, 3 cells give col-md-4, 4 give col-md-3 plus col-xs-6,
                    // 5 give col-md-2 and 7 give col-md-1.
                    int colspan = 12 / (numberOfSiblings + 1);
                    // Images anywhere in the row become links that open a modal with the full
                    // image; the thumbnail class is added only when colspan is below 5.
                    Elements images = table.parent().select("img");
                    for (org.jsoup.nodes.Element image : images) {
                        int uniqueId = System.identityHashCode(image);
                        String src = image.attr("src");
                        org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                        String modal = "<a href='#' data-toggle='modal' data-target='#"
                                + uniqueId
                                + "'><img class='image img-responsive"
                                + (colspan < 5 ? " thumbnail" : "") + "' src='" + src + "'/></a>";
                        modal += "<div class='modal fade' id='"
                                + uniqueId
                                + "' tabindex='-1' role='dialog'><div class='modal-dialog' role='document'><div class='modal-content'><div class='modal-body'><img src='"
                                + src + "'/></div></div></div></div>";
                        div.html(modal);
                        image.replaceWith(div);
                    }

                    // Cell HTML is read after the image replacement, so the modals end up inside
                    // the columns.
                    String firstColumn = table.html();
                    StringBuilder columnBuilder = new StringBuilder();
                    columnBuilder.append("<div class='col-md-" + colspan +
                            (colspan == 3 ? " col-xs-6" : "") + "'>" + firstColumn + "</div>");
                    for (int siblingIndex = 0; siblingIndex < numberOfSiblings; siblingIndex++) {
                        columnBuilder.append("<div class='col-md-" + colspan +
                                (colspan == 3 ? " col-xs-6" : "") + "'>"
                                + table.siblingElements().get(siblingIndex).html()
                                + "</div>");
                        // Moves the outer index past the sibling cells consumed here.
                        i++;
                    }
                    org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
                    div.attr("class", "row");
                    div.html(columnBuilder.toString());
                    table.parent().parent().parent().replaceWith(div);
                }
            }
        }
        // From here on the whole element is processed, generated markup included. Inline styles
        // are removed from images, and images without a class get the responsive thumbnail
        // classes.
        Elements images = selectedElement.select("img");
        for (org.jsoup.nodes.Element image : images) {
            image.removeAttr("style");
            if (!image.hasAttr("class")) {
                image.attr("class", "img-responsive thumbnail");
            }
        }
        // Links whose href contains the video watch URL become responsive embedded players; link
        // text containing 4by3 picks a 4:3 frame, otherwise 16:9.
        Elements videoLinks = selectedElement.select("a[href*=https://www.youtube.com/watch]");
        for (org.jsoup.nodes.Element videoLink : videoLinks) {
            String youtubeLink = videoLink.attr("href");
            String ratio = videoLink.text();
            if (ratio.contains("4by3")) {
                ratio = "4by3";
            }
            else {
                ratio = "16by9";
            }
            // Redirect hrefs are still encoded at this point, so the id starts after the encoded
            // form if present, otherwise after "watch?v=". It ends at the next & or at the end of
            // the href. For example, "...watch?v=abc123&t=5" gives abc123.
            int startIndex = youtubeLink.indexOf(YOUTUBE_URL);
            startIndex = startIndex < 0 ? youtubeLink.indexOf("watch?v=") + "watch?v=".length() : startIndex + YOUTUBE_URL.length();
            int endIndex = youtubeLink.indexOf('&', startIndex + 1);
            String videoId;
            if (endIndex > 0) {
                videoId = youtubeLink.substring(startIndex, endIndex);
            }
            else {
                videoId = youtubeLink.substring(startIndex);
            }
            org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
            div.attr("class", "thumbnail");
            div.html("<div class='embed-responsive embed-responsive-"
                    + ratio
                    + "'><iframe class='embed-responsive-item' src='https://youtube.com/embed/" + videoId + "'></iframe></div>");
            videoLink.replaceWith(div);
        }
        // Spans are mapped by inline style, and the first match wins: bold to strong, Courier New
        // to code or an icon, italic to em, underline to u, white text on listed backgrounds to a
        // label, and any other background to mark. Glyphicon spans created above are excluded.
        Elements spans = selectedElement.select("span:not(.glyphicon)");
        for (org.jsoup.nodes.Element span : spans) {
            String style = span.attr("style");
            if (style.contains("font-weight: 700")) {
                span.tagName("strong");
            }
            else if (style.contains("font-family: 'Courier New'")) {
                String spanText = span.text();
                // "icon:foo" gives a span with the classes fs-icon and foo and no text.
                if (spanText.startsWith(ICON_IDENTIFIER)) {
                    span.removeAttr("class");
                    span.removeAttr("style");
                    span.addClass("fs-icon");
                    span.addClass(spanText.substring(ICON_IDENTIFIER.length()));
                    span.attr("aria-hidden", "true");
                    span.text("");
                }
                else {
                    span.tagName("code");
                }
            }
            else if (style.contains("font-style: italic")) {
                span.tagName("em");
            }
            else if (style.contains("text-decoration: underline")) {
                span.tagName("u");
            }
            else if (style.contains("color: #ffffff")) {
                if (style.contains("background-color: #b7b7b7")) {
                    span.attr("class", "label label-default");
                }
                else if (style.contains("background-color: #0000ff")) {
                    span.attr("class", "label label-primary");
                }
                else if (style.contains("background-color: #00ff00")) {
                    span.attr("class", "label label-success");
                }
                else if (style.contains("background-color: #6fa8dc")) {
                    span.attr("class", "label label-info");
                }
                else if (style.contains("background-color: #ff9900")) {
                    span.attr("class", "label label-warning");
                }
                else if (style.contains("background-color: #ff0000")) {
                    span.attr("class", "label label-danger");
                }
            }
            else if (style.contains("background-color:")) {
                span.tagName("mark");
            }
        }
        // Anchors: button text becomes a Bootstrap button, text ending in the extern marker opens
        // in a new window with an icon, redirect hrefs are unwrapped, and a u wrapper is replaced
        // by the anchor itself.
        Elements anchors = selectedElement.select("a");
        for (org.jsoup.nodes.Element anchor : anchors) {
            String href = anchor.attr("href");
            String linkText = anchor.text();
            if (linkText.startsWith(BUTTON_IDENTIFIER)) {
                String[] tokens = linkText.split(":");
                // Exactly one colon is required. For example, "button-success:Save[extern]" gives
                // class btn-success, the text Save and target _blank.
                if (tokens.length == 2) {
                    linkText = tokens[1];
                    int extern = linkText.indexOf(EXTERN_LINK_IDENTIFIER);
                    if (extern > 0) {
                        linkText = linkText.substring(0, extern);
                        anchor.attr("target", "_blank");
                    }
                    anchor.html(linkText);
                    String buttonType = tokens[0].substring(BUTTON_IDENTIFIER.length());
                    anchor.attr("role", "button");
                    anchor.attr("class", "btn btn-" + buttonType);
                }
            }
            // Uses linkText after any button rewrite, so a button whose marker was already cut off
            // is not handled again here.
            if (linkText.endsWith(EXTERN_LINK_IDENTIFIER)) {
                linkText = linkText.substring(0, linkText.length() - EXTERN_LINK_IDENTIFIER.length());
                anchor.html(linkText + "<span class=\"glyphicon glyphicon-new-window\"></span>");
                anchor.attr("target", "_blank");
            }
            // Keeps only the part between the prefix and the first "&sa", then URL-decodes it into
            // the real target.
            if (href.startsWith(GOOGLE_DOCS_LINK)) {
                href = href.substring(GOOGLE_DOCS_LINK.length());
                if (href.indexOf("&sa") > 0) {
                    href = href.substring(0, href.indexOf("&sa"));
                }
                try {
                    href = URLDecoder.decode(href, "UTF-8");
                }
                catch (UnsupportedEncodingException e) {
                }
                anchor.attr("href", href);
            }
            // Underlined link text was turned into u by the span pass; here that u element is
            // replaced by the anchor alone.
            if (anchor.parent().tagName().equals("u")) {
                anchor.parent().replaceWith(anchor);
            }
        }
        // Strips inline styles from structural and inline elements, including those created above;
        // nav lists and active list items keep theirs.
        Elements clearStyles = selectedElement.select("h1,h2,h3,h4,h5,ol,ul:not(.nav),li:not(.active),a,table,tr,tbody,strong,code,em,u,mark");
        for (org.jsoup.nodes.Element clearStyle : clearStyles) {
            clearStyle.removeAttr("style");
        }
        // Paragraphs and spans keep only their text-align declaration. For example, "margin: 0;
        // text-align: center; color: red" gives "text-align: center". Inside a td, the cell keeps
        // only its background-color; elsewhere the alignment moves to the parent and is removed
        // from the element.
        Elements paragraphs = selectedElement.select("p,span");
        for (org.jsoup.nodes.Element paragraph : paragraphs) {
            String pStyle = paragraph.attr("style");
            StringBuilder pStyleBuilder = new StringBuilder();
            int alignIndex = pStyle.indexOf("text-align:");
            if (alignIndex >= 0) {
                // A declaration runs to the next semicolon or to the end of the attribute.
                int endOfAlign = pStyle.indexOf(';', alignIndex + 1);
                if (endOfAlign > 0) {
                    pStyleBuilder.append(pStyle.substring(alignIndex, endOfAlign));
                }
                else {
                    pStyleBuilder.append(pStyle.substring(alignIndex));
                }
            }
            if (pStyleBuilder.length() > 0) {
                paragraph.attr("style", pStyleBuilder.toString());
            }
            else {
                paragraph.removeAttr("style");
            }
            org.jsoup.nodes.Element parent = paragraph.parent();
            if (parent.tagName().equals("td")) {
                String tdStyle = parent.attr("style");
                StringBuilder tdStyleBuilder = new StringBuilder();
                int backgroundColorIndex = tdStyle.indexOf("background-color:");
                if (backgroundColorIndex >= 0) {
                    int endOfBackground = tdStyle.indexOf(';', backgroundColorIndex + 1);
                    if (endOfBackground > 0) {
                        tdStyleBuilder.append(tdStyle.substring(backgroundColorIndex, tdStyle.indexOf(';', backgroundColorIndex + 1)));
                    }
                    else {
                        tdStyleBuilder.append(tdStyle.substring(backgroundColorIndex));
                    }
                }
                if (tdStyleBuilder.length() > 0) {
                    parent.attr("style", tdStyleBuilder.toString());
                }
                else {
                    parent.removeAttr("style");
                }
            }
            else {
                parent.attr("style", pStyleBuilder.toString());
                paragraph.removeAttr("style");
            }
        }
        // Tables without a class get Bootstrap table styling; generated tables such as
        // fs-building-block keep their own class.
        tables = selectedElement.select("table");
        for (org.jsoup.nodes.Element table : tables) {
            if (!table.hasAttr("class")) {
                table.attr("class", "table table-bordered table-hover");
            }
        }
        // A paragraph whose only child is a span with own text ending in a non-breaking space is
        // removed as an empty line; a paragraph without a parent is kept.
        Elements emptyParagraphs = selectedElement.select("p>span:matchesOwn([\u00a0]$)");
        for (org.jsoup.nodes.Element emptyParagraph : emptyParagraphs) {
            if (emptyParagraph.parent().children().size() == 1 && emptyParagraph.parent().parent() != null) {
                emptyParagraph.parent().remove();
            }
        }

        // Headings h1 to h4 get an id from their text, converted to a variable name when the text
        // is longer than one character.
        Elements headlines = selectedElement.select("h1,h2,h3,h4");
        for (org.jsoup.nodes.Element headline : headlines) {
            String id = headline.text();
            if (id.length() > 1) {
                id = TemplateApi.convertHelper.toVariableName(id);
            }
            headline.attr("id", id);
        }
        // Each h3 is wrapped in an fs-docs-section div together with its following siblings, up to
        // the next h3 in the list or the end of the parent.
        headlines = selectedElement.select("h3");
        for (int i = 0; i < headlines.size(); i++) {
            org.jsoup.nodes.Element headline = headlines.get(i);

            org.jsoup.nodes.Element div = new org.jsoup.nodes.Element(Tag.valueOf("div"), "");
            div.attr("class", "fs-docs-section");
            div.html(headline.outerHtml());

            org.jsoup.nodes.Element sibling;
            // Siblings are moved into the div one at a time. The div holds a copy of the heading
            // parsed from its outer HTML, and the original heading is then replaced by the div.
            while ((sibling = headline.nextElementSibling()) != null && (i >= headlines.size() - 1 || sibling != headlines.get(i + 1))) {
                sibling.remove();
                div.appendChild(sibling);
            }
            headline.replaceWith(div);
        }

        // Process raw HTML keeping the static fragments
        for (Map.Entry<org.jsoup.nodes.Element, String> rawHtmlElement : rawHtmlElements.entrySet()) {
            // Each placeholder from the raw HTML case is replaced by a div parsed from its text;
            // this runs last so none of the passes above rewrite that markup.
            logger.log(Level.INFO, "Inserting raw HTML content=" + rawHtmlElement.getValue());
            rawHtmlElement.getKey().replaceWith(
                    new org.jsoup.nodes.Element(Tag.valueOf("div"), "").html(rawHtmlElement.getValue()));
        }
    }

    /**
     * Appends one toolbar cell holding an anchor. The spec "class,href" gives the class "fs-button
     * <class>" and, when present, the href; for example "icon-play,run.html".
     */
    private void addButton(org.jsoup.nodes.Element toolbar, String tokens) {
        String[] buttonTokens = tokens.split(",");
        org.jsoup.nodes.Element button = toolbar
                .appendElement("td")
                .attr("class", "fs-block-action hidden-xs")
                .appendElement("a")
                .attr("class", "fs-button " + buttonTokens[0]);
        if (buttonTokens.length > 1) {
            button.attr("href", buttonTokens[1]);
        }
    }

    /**
     * Appends an fs-parameters cell holding a one-row fs-inout table. The token "title,colour"
     * sets the title and adds the colour as an extra class on the cell. A null or empty token
     * gives an empty title and no extra class. The input or output icon cell is added only when
     * showInOutIcons is set.
     */
    private void addParameters(org.jsoup.nodes.Element toolbar, boolean in, String token, boolean showInOutIcons) {
        String color = null;
        String title = null;
        if (token != null && !token.isEmpty()) {
            String[] variable = token.split(",");
            title = variable[0];
            if (variable.length > 1) {
                color = variable[1];
            }
        }
        org.jsoup.nodes.Element parameters = toolbar.appendElement("td")
                .attr("class", "fs-parameters" + (color == null ? "" : " " + color))
                .appendElement("table")
                .attr("class", "fs-inout")
                .appendElement("tr");
        if (showInOutIcons) {
            parameters.appendElement("td")
                    .attr("class", in ? "icon-input" : "icon-output");
        }
        parameters.appendElement("td").attr("class", "fs-title")
                .text(title == null ? "" : title);
    }

    /**
     * Chooses an element's output by the column's retrieve entry. No entry gives the element's
     * outer HTML via toString, and text, outerHtml, html, id and tagName call the matching jsoup
     * method. Any other value is read as an attribute name, and a missing attribute gives empty
     * text. Columns beyond the list act as if they had no entry.
     */
    private String retrieve(org.jsoup.nodes.Element element,
            List<String> retrieves, int column) {
        String retrieve = null;
        if (retrieves != null && retrieves.size() > column) {
            retrieve = retrieves.get(column);
        }
        if (retrieve == null) {
            return element.toString();
        }
        else if (retrieve.equals("text")) {
            return element.text();
        }
        else if (retrieve.equals("outerHtml")) {
            return element.outerHtml();
        }
        else if (retrieve.equals("html")) {
            return element.html();
        }
        else if (retrieve.equals("id")) {
            return element.id();
        }
        else if (retrieve.equals("tagName")) {
            return element.tagName();
        }
        else {
            return element.attr(retrieve);
        }
    }

    /**
     * Trims, unifies newlines, turns tabs into four spaces and then collapses runs of spaces, so
     * expanded tabs are collapsed too. For example, " a\tb  c " gives "a b c".
     */
    private String normalize(String input) {
        return compressSpaces(unifyTabs(Util.unifyNewlines(input.trim())));
    }

    /**
     * Each tab becomes exactly four spaces.
     */
    private String unifyTabs(String source) {
        return source.replaceAll("\\t", "    ");
    }

    /**
     * Any run of one or more spaces becomes a single space; other whitespace is left as is.
     */
    private String compressSpaces(String source) {
        return source.replaceAll("( )+", " ");

    }
}
