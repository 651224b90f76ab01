/*
 * Builds an AST from HTML by recursive descent over tokens that are pulled from an HTMLLexer into
 * a lookahead buffer only as needed. file() parses the top-level content and content() loops over
 * text and elements. element() reads a start tag, then the element's content unless its name is a
 * void element, then the closing tag. Structural errors throw IllegalStateException through
 * reportError, so parsing stops at the first one.
 */
package com.valdevel.ultradoxtemplating.server.htmlparser;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * 
 * A very basic HTML parser that builds an AST tree structure.
 * <p>
 *
 */
public class HTMLParser {

    private final HTMLLexer lexer;
    /**
     * Lookahead queue where index 0 is the current token; la(n) fills it from the lexer and
     * consume() drops the head.
     */
    private final LinkedList<HTMLToken> tokenBuffer = new LinkedList<HTMLToken>();

    /**
     * Lowercase names of elements that never take content; isEmpty lowercases its argument, so
     * "BR" matches too.
     */
    private static final Set<String> EMPTY_ELEMENTS = new HashSet<String>();

    static {
        EMPTY_ELEMENTS.add("meta");
        EMPTY_ELEMENTS.add("base");
        EMPTY_ELEMENTS.add("br");
        EMPTY_ELEMENTS.add("hr");
        EMPTY_ELEMENTS.add("img");
    }

    public static boolean isEmpty(String elementName) {
        return EMPTY_ELEMENTS.contains(elementName.toLowerCase());
    }

    public HTMLParser(String input) {
        lexer = new HTMLLexer(input);
    }

    public HTMLParser(HTMLLexer lexer) {
        this.lexer = lexer;
    }

    public AST file() {
        AST ast = new AST();
        AST cAst = content();
        // Only the first content child is attached, and its right-sibling links carry the
        // remaining children along; with no content the nil root stays childless.
        if (cAst.down() != null) {
            ast.addChild(cAst.down());
        }
        return ast;
    }

    public AST element() {
        AST start = startTag();
        // EMPTY_TAG marks the "<x/>" form, which has neither content nor an end tag to read.
        if (start.getType() == HTMLType.EMPTY_TAG) {
            return start;
        }
        String elementName = start.getText();
        if (!isEmpty(elementName)) {
            AST content = content();
            if (content.down() != null) {
                start.addChild(content);
            }
            HTMLToken la = la();
            if (la.getType() == HTMLType.END_TAG_START) {
                AST end = endTag();
                // The comparison ignores case, so "<P>...</p>" passes, while "<p>...</div>"
                // throws.
                if (!end.getText().equalsIgnoreCase(elementName)) {
                    reportError(String
                            .format(
                                    "End tag %s does not match start tag %s",
                                    end.getToken().toString(), start.getToken()
                                            .toString()));
                }
            } else {
                reportError(String.format("Unclosed element %s", start
                        .getToken().toString()));
            }
        } else {
            HTMLToken la = la();
            // an empty element may still be followed by a matching end tag, which is consumed
            if (la.getType() == HTMLType.END_TAG_START) {
                // la(1) is the name after "</", so "<br></br>" consumes the stray end tag; any
                // other end tag is left for the enclosing element.
                HTMLToken la2 = la(1);
                if (la2.getText().equalsIgnoreCase(elementName)) {
                    endTag();
                }
            }
        }
        return start;
    }

    public AST content() {
        AST content = new AST(new HTMLToken("content", HTMLType.CONTENT));
        // Stops at the first token that is neither text nor a tag start, such as END_TAG_START or
        // EOF, leaving it unconsumed for the caller.
        while (true) {
            HTMLToken la = la();
            if (la.getType() == HTMLType.TEXT) {
                AST text = text();
                content.addChild(text);
            } else if (la.getType() == HTMLType.TAG_START) {
                AST element = element();
                content.addChild(element);
            } else {
                break;
            }
        }
        return content;
    }

    public AST startTag() {
        match(HTMLType.TAG_START);
        HTMLToken idToken = match(HTMLType.ID);
        AST result = new AST(idToken);
        // The ID token is retyped in place, so the node's text is the tag name.
        idToken.setType(HTMLType.START_TAG);
        if (la().getType() == HTMLType.ID) {
            AST attributes = attributes();
            result.addChild(attributes);
        }
        
        // "/>" ends the tag, and the lexer has already consumed the '>'.
        if (la().getType() == HTMLType.EMPTY_TAG_END) {
            consume();
            idToken.setType(HTMLType.EMPTY_TAG);
        } else {
            match(HTMLType.TAG_END);
        }

        return result;
    }
    
    private void reportError(String error) {
        throw new IllegalStateException(error);
    }

    public AST attributes() {
        AST result = new AST(new HTMLToken("attrs", HTMLType.ATTRIBUTES));
        while (la().getType() == HTMLType.ID) {
            AST attribute = attribute();
            result.addChild(attribute);
        }
        return result;
    }

    public AST attribute() {
        AST result = new AST(new HTMLToken("attr", HTMLType.ATTRIBUTE));
        HTMLToken idToken = match(HTMLType.ID);
        // is this a normal attribute or an html boolean attribute?
        if (la().getType() != HTMLType.EQ) {
            result.addChild(idToken);
        } else {
            match(HTMLType.EQ);
            result.addChild(idToken);
            if (la().getType() == HTMLType.STRING) {
                HTMLToken stringToken = match(HTMLType.STRING);
                result.addChild(stringToken);
            } else {
                // An unquoted value arrives from the lexer as an ID token.
                HTMLToken valueToken = match(HTMLType.ID);
                result.addChild(valueToken);
            }
        }
        return result;
    }

    public AST text() {
        HTMLToken textToken = match(HTMLType.TEXT);
        return new AST(textToken);
    }

    public AST endTag() {
        match(HTMLType.END_TAG_START);
        HTMLToken idToken = match(HTMLType.ID);
        AST result = new AST(idToken);
        idToken.setType(HTMLType.END_TAG);
        match(HTMLType.TAG_END);
        return result;
    }

    /**
     * On a type mismatch this throws before consuming, so the buffer still holds the offending
     * token.
     */
    private HTMLToken match(HTMLType type) throws IllegalStateException {
        HTMLToken token = la(0);
        if (token.getType() != type) {
            reportError(String.format("Type %s required, but found %s", type
                    .toString(), token.toString()));
        }
        consume();
        return token;
    }

    private void consume() {
        tokenBuffer.remove(0);
    }

    private void syncTo(HTMLType type) {
        while (la().getType() != type) {
            consume();
        }
    }

    private HTMLToken la(int la) {
        // The loop ends because the lexer keeps returning EOF tokens once its input is used up.
        while (la >= tokenBuffer.size()) {
            tokenBuffer.add(lexer.nextToken());
        }
        return tokenBuffer.get(la);
    }

    private HTMLToken la() {
        return la(0);
    }
}
