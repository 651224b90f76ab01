package com.valdevel.ultradoxtemplating.server.htmlparser;

import java.util.HashSet;
import java.util.Set;

/**
 * Two-mode lexer. Text mode returns TEXT, TAG_START and END_TAG_START and drops comments,
 * declarations and processing instructions. A '<' switches to tag mode, which returns ID, EQ,
 * STRING, TAG_END and EMPTY_TAG_END until a '>' switches back.
 */
public class HTMLLexer {
	/**
	 * Enumeration for differentiating between tag and text processing intervals.
	 *
	 */
	public static enum Mode { TEXT, TAG };
	
	/**
	 * Lookahead value returned beyond the end of the input.
	 */
    private static final int EOF = -1;
    
	private static final Set<Character> WS_SYNC_SET = new HashSet<Character>();	
	static {
		WS_SYNC_SET.add(' ');
		WS_SYNC_SET.add('\n');
		WS_SYNC_SET.add('\r');
		WS_SYNC_SET.add('\t');		
	}
	/**
	 * Identifiers end at whitespace, '/', '=' or '>', so in a=b/> the value b stops at the slash.
	 */
	private static final Set<Character> ID_SYNC_SET;
    static {
        ID_SYNC_SET = new HashSet<Character>();
        ID_SYNC_SET.addAll(WS_SYNC_SET);
        ID_SYNC_SET.add('/');
        ID_SYNC_SET.add('=');
        ID_SYNC_SET.add('>');
    }

	/**
	 * Working mode necessary for differentiation between text and tag pass. The lexer fetches
	 * in case of a tag for example identifiers, such as tag name or attribute names, while it
	 * skips HTML comments and declarations in text mode. 
	 */
	private Mode mode = Mode.TEXT;
	
	/**
	 * Index of the read cursor used for advancing through the char buffer.
	 */
	private int pos = 0;
	
	/**
	 * The position of the current line. The counter begins with <code>1</code>.
	 */
	private int line = 1;
	
	/**
	 * The column inside a particular line. The counter begins with <code>1</code>.
	 */
	private int column = 1;
	
	/**
	 * Defines the start position of the current token, which determines which characters 
	 * portion of the buffer is contained in the {@link #nextToken()} token.
	 */
	private int tokenStart = pos;
	
	/**
	 * The input text transformed into a character array.
	 */
	private final char[] inputChars;
	
	/**
	 * If set, text tokens consisting only of whitespace are skipped.
	 */
	private boolean noWhitspace = false;
	/**
	 * When true, STRING tokens hold only the text between the quotes; otherwise both quotes are
	 * included.
	 */
	private boolean stripValueQuotes = false;

	public HTMLLexer(String input) {
		inputChars = input.toCharArray();        
	}
	
	/**
	 * Rewinds all read pointers so that the lexer can be used again.
	 */
	public void reset() {
		pos = 0;
		tokenStart = 0;
		line = 1;
		column = 1;
		mode = Mode.TEXT;
	}

    /**
     * Generate next token
     * @return The next token, or an EOF token at the end of the input.
     */
    public HTMLToken nextToken() {
    	HTMLToken token;
		// Past the end, every call returns a new EOF token, which the parser's lookahead relies
		// on.
		if (pos >= inputChars.length) {
			token = createToken(HTMLType.EOF);
		} else {
			// Set before dispatch. The recursive nextToken calls for skipped input reset it, so
			// skipped characters never reach the returned token.
			tokenStart = pos;
			switch (mode) {
				case TAG:
					token = nextTagToken();
					break;
				case TEXT:
					token = nextTextToken();
					break;
				default:
					 token = createToken(HTMLType.EOF);
			}
		}
		return token;
	}

	private HTMLToken nextTextToken() {
		HTMLToken token;
		if (la() == '<') {
			consume();
			if (follows("!--")) {
				// special handling of begin of HTML comment
				syncTo("-->");
				// If the terminator is missing, pos ends beyond the input and the next nextToken
				// returns EOF.
				advance("-->".length()); // skip closing tag without processing
				token = nextToken();
			} else if (follows("!")) { // ignore declarations such as doctype
				syncTo(">");
				advance(">".length());
				token = nextToken();
			} else if (follows("?")) { // ignore XML 
				syncTo(">");
				advance(">".length()); // skip closing tag without processing
				token = nextToken();
			} else if (follows("/")) {
				consume();
				mode = Mode.TAG;
				token = createToken(HTMLType.END_TAG_START);
			} else {
				mode = Mode.TAG;
				token = createToken(HTMLType.TAG_START);
			}
		} else if (la() == EOF) {
			token = createToken(HTMLType.EOF);
		} else {
			syncToTextChunk();
			token = createToken(HTMLType.TEXT);
			if (isNoWhitspace() && token.isTextWhitespace()) {
				token = nextToken();
			}
		}		
		return token;
	}

	/**
	 * A '$' starts its own chunk, and a bracket or brace group right after it is taken up to its
	 * balancing close. So "Hi ${name} there" yields "Hi ", "${name}" and " there". Other text runs
	 * up to the next '<' or '$'.
	 */
	private void syncToTextChunk() {
		if (la() == '<') {
			while (la() != '>') {
				consume();
			}
			consume();
		} else if ( la() == '$') {
			consume();
			if (la() == '[') {
				syncBetween('[', ']');
			}
			if (la() == '{') {
				syncBetween('{', '}');
			}				
		} else {
			while (la() != EOF && la() != '<' && la() != '$')
			{
				consume();
			}			
		}
	}

	private HTMLToken nextTagToken() {
		HTMLToken token;
		
		// Process each tag attribute
		int la = la();
		switch (la) {	
			case ' ':			
			case '\t':
			case '\r':
			case '\n':    			
				// skip whitespace within a start tag
				consume();
				token = nextToken();
				break;
			case '=':
				consume();
				token = createToken(HTMLType.EQ);
				break;
			case '>':
				consume();
				mode = Mode.TEXT; // return to text production
				token = createToken(HTMLType.TAG_END);
				break;
			case '"':
				consume();
				if (stripValueQuotes) {
					tokenStart++;
				}
				syncTo('"');
				if (!stripValueQuotes) {
					consume();
				}
				token = createToken(HTMLType.STRING);
				if (stripValueQuotes) {
					consume();
				}
				break;
			case '\'':
				consume();
				if (stripValueQuotes) {
					tokenStart++;
				}
				syncTo('\'');
				if (!stripValueQuotes) {
					consume();
				}
				token = createToken(HTMLType.STRING);
				if (stripValueQuotes) {
					consume();
				}
				break;
			case '/':
				// consume '/', if the following token is > consume it
				// otherwise skip until the next >
				{
					consume();
	                boolean error;
					// A '/' not directly followed by '>' skips up to and including the next '>'.
					// The tag still ends as EMPTY_TAG_END, and the error is only logged.
					if (la() != '>') {
						syncTo('>');
						consume();
						// continue with processing
	                    error = true;
					} else {
						consume();
	                    error = false;
					}
					mode = Mode.TEXT; // return to text production
					token = createToken(HTMLType.EMPTY_TAG_END);
					if (error) {
	                    reportError(String.format("/ without following > inside tag - skipping until next >Unclosed element %s", token.toString()));
					}
				}
				break;
			default:
				syncToAny(ID_SYNC_SET); // sync until ws, /, = or > is reached
				token = createToken(HTMLType.ID);
				break;
		}
		return token;
	}

    /**
     * Lexer errors are only printed, and lexing continues.
     */
    private void reportError(String error) {
        System.err.println(error);        
    }
    
	private void consume() {
		if (la() == '\n') {
			newline();
		}
		advance();
	}
	
	private boolean follows(String seq) {	
		boolean follows = true;
		for (int i=0; i < seq.length(); i++) {
			char c = seq.charAt(i);
			if (c != la(i)) {
				follows = false;
				break;
			}
		}
		return follows;
	}

	private HTMLToken createToken(HTMLType type) {
		HTMLToken token = (type == HTMLType.EOF) ? new HTMLToken(
				HTMLType.EOF) : new HTMLToken(inputChars, tokenStart,
				pos - tokenStart, type);
		// Line and column are those after the token's last character, not at its start.
		token.setLine(line);
		token.setColumn(column);
		return token;
	}

	private void syncTo(char c) {		
		while (pos < inputChars.length && inputChars[pos] != c) {
			consume();
		}
	}

	private void syncTo(String seq) {		
		while (pos < inputChars.length && !follows(seq)) {
			consume();
		}
	}
	
	private void syncToAny(Set<Character> any) {
		while (pos < inputChars.length) {
			char c = inputChars[pos];
			if (any.contains(c)) {
				break;
			} else {
				consume();
			}
		}
	}	
	
	/**
	 * Counts nesting so inner pairs stay inside, as in "${a{b}}". Stops before a '<' even when the
	 * group is unbalanced.
	 */
	private void syncBetween(char start, char end) {
		int nestingLevel = 0;
		while (pos < inputChars.length) {
			char c = inputChars[pos];
			if (c == '<') return;
			consume();
			if (c == start) {
				nestingLevel++;
			} else if (c == end) {
				nestingLevel--;
				if (nestingLevel == 0) return;
			}
		}
	}
	
	/**
	 * Looks ahead of cursor by a given amount.
	 */
	private int la(int la) {
		int laPos = pos + la;
		if (laPos >= inputChars.length) {
			return EOF;
		}
		return inputChars[laPos];
	}

	private int la() {
		return la(0);
	}
	
	/**
	 * Advances reading process by the given number of characters.
	 * @param step The amount by which the local read cursor is advanced.
	 */
	private void advance(int step) {
		// Does not count newlines; it is only used to skip terminators that contain none.
		pos += step;
		column += step;
	}

	private void advance() {
		advance(1);
	}
	
	private void newline() {
		line++;
		column = 0;
	}

    /**
     * 
     * @param noWhitspace whether to strip whitespaces or not
     */
    public void setNoWhitspace(boolean noWhitspace) {
        this.noWhitspace = noWhitspace;
    }
    

    /**
     * 
     * @return whether to strip whitespaces or not
     */
    public boolean isNoWhitspace() {
        return noWhitspace;
    }
}
