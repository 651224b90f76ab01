/*
 * Rewrites an HTML or office-XML template so that repeated "$[...]" expressions become JMTE loops
 * and conditions, and can then render it with the engine. preprocess resets the per-run state and
 * parses the text into an AST. It then runs the foreach phase, the if phase and the leftover-else
 * phase in that order, and serializes the tree as HTML or XML. The foreach phase checks that
 * expressions sharing an iteration element (table row, list item, numbered or styled Word
 * paragraph) use one collection, wraps that element in a generated foreach and rewrites each
 * expression onto the loop variable. The if phase moves an if that encloses a whole iteration
 * element outside that element and joins neighbouring ifs with else, and every step reports into
 * the one PreprocessResult held in currentPreprocessResult.
 */
package com.valdevel.ultradoxtemplating.server.template;

import com.valdevel.jmte.Engine;
import com.valdevel.jmte.ModelBuilder;
import com.valdevel.jmte.message.Message;
import com.valdevel.jmte.message.ResourceBundleMessage;
import com.valdevel.jmte.template.VariableDescription;
import com.valdevel.jmte.template.VariableDescription.Context;
import com.valdevel.jmte.token.ElseToken;
import com.valdevel.jmte.token.EndToken;
import com.valdevel.jmte.token.ExpressionToken;
import com.valdevel.jmte.token.ForEachToken;
import com.valdevel.jmte.token.IfToken;
import com.valdevel.jmte.token.Lexer;
import com.valdevel.jmte.token.StringToken;
import com.valdevel.jmte.token.Token;
import com.valdevel.jmte.util.StartEndPair;
import com.valdevel.jmte.util.UniqueNameGenerator;
import com.valdevel.jmte.util.Util;
import com.valdevel.ultradoxtemplating.server.htmlparser.AST;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLLexer;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLParser;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLToken;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLType;
import com.valdevel.ultradoxtemplating.server.htmlparser.HTMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Instances keep per-run state in fields (the current result, pending else cases, the name
 * generator), so calls on one instance must not overlap.
 */
public class Converter {

	private static final Logger logger = Logger
			.getLogger(Converter.class.getName());

	private static final String ILLEGAL_EXPRESSION_CODE = "invalid-expression";
	private static final String ILLEGAL_EXPRESSION = "Illegal expression";
	private static final String ITERATOR_MISMATCH_CODE = "iterator-mismatch-error";
	private static final String ITERATOR_MISMATCH_ERROR = "Iterator mismatch (was %s, now is %s)";
	/**
	 * Error markers replace the bad expression inside the template text; an illegal expression,
	 * for example, becomes "[!!invalid-expression|Illegal expression|<original text>!!]".
	 */
	private static final String ERROR_FORMAT = "[!!%s|%s|%s!!]";

	/**
	 * Prefix for the loop variable names that nameGenerator produces for generated foreach blocks.
	 */
	private static final String INTERN_PREFIX = "_intern";

	/**
	 * The first iteration element of the current generated loop that had no enclosing if; a later,
	 * different unwrapped element in the same loop triggers even/odd wrapping. It is reset to null
	 * whenever a new loop is introduced and at the start of each preprocess.
	 */
	private AST firstUnwrappedIterationContext;

	/**
	 * Builds the inline marker and records an error without arguments in the current result.
	 */
	private String formatIllegalExpression(String expr) {
		String msg = String.format(ERROR_FORMAT, ILLEGAL_EXPRESSION_CODE, ILLEGAL_EXPRESSION, expr);
		addError(ILLEGAL_EXPRESSION_CODE, null);
		return msg;
	}
	
	/**
	 * The args fill the two %s of ITERATOR_MISMATCH_ERROR and are also stored with the error, so
	 * callers pass exactly two values: the expected and the found collection path.
	 */
	private String formatIteatorMismatch(String expr, Object[] args) {
		String msg = String.format(ERROR_FORMAT, ITERATOR_MISMATCH_CODE, String.format(ITERATOR_MISMATCH_ERROR, args), expr);
		addError(ITERATOR_MISMATCH_CODE, args);
		return msg;
	}
	
	/**
	 * An error code with its message arguments, collected in PreprocessResult.staticErrors.
	 */
	public static class ConverterError {
		public final String errorcode;
		public final Object[] arguments;
		public ConverterError(String errorcode, Object[] arguments) {
			super();
			this.errorcode = errorcode;
			this.arguments = arguments;
		}
	} 

	/**
	 * Before the first preprocess call there is no result, so the error is dropped and only the
	 * inline marker remains.
	 */
	private void addError(String errorcode, Object[] arguments) {
		if (currentPreprocessResult != null) {
			ConverterError converterError = new ConverterError(errorcode, arguments);
			currentPreprocessResult.staticErrors.add(converterError);
		}
	}

	/**
	 * Iteration elements left without an if during the foreach phase; preprocessUnhandledElseCases
	 * revisits them after the if phase.
	 */
	private List<AST> unhandledElseCases = new ArrayList<AST>();
	
	/**
	 * Each action names a message key in the messages resource bundle, which LogEntry uses to
	 * render its text.
	 */
	public static enum ConversionAction {
		MOVED_UP_FOREACH("moved-up-foreach"), MOVED_UP_IF("moved-up-if"), MOVED_UP_FOREACH_VARIABLE("switched-foreach-variable"), UNTOUCHED_IF(
				"if-untouched"), UNTOUCHED_FOREACH("foreach-untouched"), UNTOUCHED_PLAIN_EXPRESSION(
				"plain-untouched"), UNTOUCHED_COMLEX_EXPRESSION("complex-untouched"), ALTERNATED_FOREACH(
				"alternated-foreach"), ERROR("error");

		public final String msgKey;

		private ConversionAction(String msgKey) {
			this.msgKey = msgKey;
		}
	}

	/**
	 * Returns the index of the first segment containing "[", which marks the collection; without
	 * one the next-to-last segment is taken. Segments order, items[], name give 1; a, b, c also
	 * give 1; a single segment gives -1.
	 */
	private static int getCollectionPosition(ExpressionToken ast) {
		List<String> segments = ast.getSegments();
		for (int i = 0; i < segments.size(); i++) {
			String name = segments.get(i);
			if (name.contains("[")) {
				return i;
			}
		}
		return segments.size() - 2;
	}

	/**
	 * Returns the segments after the collection joined back into an expression, or null when the
	 * collection is the last segment: order.items[].name gives name, and items[] gives null.
	 */
	static String getVariablePath(ExpressionToken ast) {
		int pos = getCollectionPosition(ast);
		StringToken newExpressionToken = new StringToken();
		List<String> newSegments = new ArrayList<String>();
		List<String> segments = ast.getSegments();
		if (pos + 1 == segments.size()) {
			return null;
		}
		for (int i = pos + 1; i < segments.size(); i++) {
			String name = segments.get(i);
			newSegments.add(name);
		}
		newExpressionToken.setSegments(newSegments);
		return newExpressionToken.getExpression();
	}

	/**
	 * Returns the segments up to and including the collection with "[]" removed, so
	 * order.items[].name gives order.items; null when getCollectionPosition yields -1, as for a
	 * single-segment expression.
	 */
	static String getCollectionPath(ExpressionToken ast) {
		int pos = getCollectionPosition(ast);
		if (pos == -1)
			return null;
		StringToken newExpressionToken = new StringToken();
		List<String> newSegments = new ArrayList<String>();
		List<String> segments = ast.getSegments();
		for (int i = 0; i <= pos; i++) {
			String name = segments.get(i);
			newSegments.add(name.replace("[]", ""));
		}
		newExpressionToken.setSegments(newSegments);
		return newExpressionToken.getExpression();
	}

	/**
	 * Copies each path node and replaces its Integer location count with a ComposedAnnotation that
	 * adds the tag name localized under the key "tag-<tag text>". A node whose annotation is not
	 * an Integer makes the cast throw.
	 */
	private List<AST> pimpPath(List<AST> path) {
		List<AST> newPath = new ArrayList<AST>();
		for (AST oldNode : path) {
			AST newNode = oldNode.dup();
			int count = (Integer) newNode.getAnnotation();
			String msgKey = "tag-" + newNode.getText();
			ResourceBundleMessage messageResolver = new ResourceBundleMessage(msgKey)
			.withBaseName("com.valdevel.ultradoxtemplating.server.template.messages");
			String name = messageResolver.formatPlain(locale);
			newNode.setAnnotation(new ComposedAnnotation(count, name));
			newPath.add(newNode);
		}
		return newPath;
	}

	/**
	 * Position count of an element paired with a localized display name for log messages.
	 */
	public static class ComposedAnnotation {
		public final int count;
		public final String displayName;

		private ComposedAnnotation(int count, String displayName) {
			this.count = count;
			this.displayName = displayName;
		}
	}

	/**
	 * Output of one preprocess run: the rewritten text plus everything reported while producing
	 * it. It is an inner class so its logging can reach the converter's locale through pimpPath.
	 */
	public class PreprocessResult {
		public String preprocessed;
		/**
		 * Mirrors log so that an entry whose rendered text equals an earlier entry's is not added
		 * twice; log keeps insertion order.
		 */
		private final Set<LogEntry> logSet = new HashSet<LogEntry>();
		
		public final List<LogEntry> log = new ArrayList<LogEntry>();
		public final Set<VariableDescription> requiredVariables = new HashSet<VariableDescription>();
		/**
		 * Maps a foreach loop variable to its collection expression, filled from untouched foreach
		 * tokens, so later expressions on that variable are reported against the collection.
		 */
		private final transient Map<String, String> completeForeachTranslation = new HashMap<String, String>();
		public final List<ConverterError> staticErrors = new ArrayList<ConverterError>();

		/**
		 * The given model is modified: contextUp and contextDown receive the localized location
		 * paths above and below the node. The entry is then appended only if no entry with the
		 * same rendered text exists.
		 */
		public void addLog(ConversionAction action, AST node, Token token,
				Map<String, Object> model) {
			List<AST> pathUp = pimpPath(HTMLUtil.filterForLocationAnnotations(node
					.pathUp()));
			model.put("contextUp", pathUp);
			List<AST> pathDown = pimpPath(HTMLUtil
					.filterForLocationAnnotations(node.pathDown()));
			model.put("contextDown", pathDown);
			LogEntry logEntry = new LogEntry(action, token, model);
			if (!logSet.contains(logEntry)) {
				log.add(logEntry);
				logSet.add(logEntry);
			}
		}

		public void addLog(ConversionAction action, AST node, Token token) {
			Map<String, Object> model = new HashMap<String, Object>();
			addLog(action, node, token, model);
		}

		/**
		 * Records a token the converter left in place. A foreach is logged and its variable mapped
		 * to its collection, while an expression or if is added to requiredVariables and logged by
		 * kind; tokens of other kinds are ignored.
		 */
		public void addAsUntouched(Token token, AST node) {
			if (token instanceof ForEachToken) {
				addLog(ConversionAction.UNTOUCHED_FOREACH, node, token);
				ForEachToken feToken = (ForEachToken) token;
				String varName = feToken.getVarName();
				String collectionName = feToken.getExpression();
				completeForeachTranslation.put(varName, collectionName);
			} else if (token instanceof ExpressionToken) {
				ExpressionToken expressionToken = (ExpressionToken) token;
				// If the first segment is a loop variable from an earlier untouched foreach, it is
				// replaced by that foreach's collection name.
				String varName = expressionToken.getFirstSegment();
				String collectionName = completeForeachTranslation.get(varName);
				if (collectionName != null) {
					varName = collectionName;
				}
				// For a composed expression on a known loop variable only the last segment is
				// kept: with loop variable o over orders, o.name is recorded as orders.name.
				// Without a mapping the whole expression is recorded.
				if (isComposed(expressionToken)) {
					if (collectionName == null) {
						requiredVariables
								.add(new VariableDescription(
										expressionToken.getExpression(), null, null,
										token instanceof IfToken ? Context.IF
												: Context.TEXT));
					} else {
						requiredVariables
								.add(new VariableDescription(collectionName + "."
										+ expressionToken.getLastSegment(), null, null,
										token instanceof IfToken ? Context.IF
												: Context.TEXT));
					}
				} else {
					requiredVariables.add(new VariableDescription(varName, null, null,
							token instanceof IfToken ? Context.IF : Context.TEXT));
				}
				if (token instanceof IfToken) {
					addLog(ConversionAction.UNTOUCHED_IF, node, token);
				} else if (isComposed(token)) {
					addLog(ConversionAction.UNTOUCHED_COMLEX_EXPRESSION, node, token);
				} else {
					addLog(ConversionAction.UNTOUCHED_PLAIN_EXPRESSION, node, token);
				}
			}
		}
	}

	/**
	 * One log message. Equality and hash code use the text rendered in the converter's current
	 * locale, so two entries are equal when their messages read the same.
	 */
	public class LogEntry {
		public final ConversionAction action;
		public final Token onToken;
		public final String msgKey;
		public final Map<String, Object> model;
		public final Message message;

		private LogEntry(ConversionAction action, Token onToken,
				Map<String, Object> model) {
			this.action = action;
			this.onToken = onToken;
			this.msgKey = action.msgKey;
			this.model = model;
			this.message = new ResourceBundleMessage(msgKey).onToken(onToken)
					.withModel(model)
					.withBaseName("com.valdevel.ultradoxtemplating.server.template.messages");
		}

		@Override
		public String toString() {
			return message.format(locale);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof LogEntry) {
				LogEntry other = (LogEntry) obj;
				return other.toString().equals(toString());
			} else {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	/**
	 * Lower-case names of elements that always count as iteration elements; a Word paragraph (w:p)
	 * counts only after the extra checks in isIterationContext.
	 */
	private static final Set<String> ITERATION_TAGS = new HashSet<String>();
	private static final String WORD_ITERATION_TAG = "w:p";
	private static final String WORD_NESTED_ITERATION_TAG_LEVEL_1 = "w:pPr";
	private static final String WORD_NESTED_ITERATION_TAG_LEVEL_2 = "w:numPr";
	private static final String WORD_NESTED_ITERATION_TAG_STYLE = "w:pStyle";

	static {
		ITERATION_TAGS.add("tr");
		ITERATION_TAGS.add("li");
		ITERATION_TAGS.add("text:list-item");
		ITERATION_TAGS.add("table:table-row");
		ITERATION_TAGS.add("w:tr");
	}

	/**
	 * Used only by transform to render the preprocessed template.
	 */
	private final Map<String, Object> model;
	/**
	 * introduceNewForeach takes a fresh name from nextUniqueName, and introduceNewIterationContext
	 * reads the loop name back through currentUniqueName.
	 */
	private final UniqueNameGenerator<Void, Void> nameGenerator;
	private final Engine engine;
	/**
	 * The result being filled by the running preprocess; all logging and error methods write here.
	 */
	private transient PreprocessResult currentPreprocessResult;
	private Locale locale = new Locale("en");

	private Lexer lexer;

	/**
	 * Word paragraph style names that make a styled w:p an iteration element.
	 */
	private List<String> wordIterationStyles;

	public Converter(Map<String, Object> model) {
		this.model = model;
		this.nameGenerator = new UniqueNameGenerator<Void, Void>(INTERN_PREFIX);
		this.engine = new Engine();
		this.lexer = new Lexer();
	}

	public Converter() {
		this(new HashMap<String, Object>());
	}

	/**
	 * Sets the locale used for log messages and tag names; returns this for chaining.
	 */
	public Converter withLocale(Locale locale) {
		this.locale = locale;
		return this;
	}

	/**
	 * Must be set before preprocessing Word content in which a paragraph's properties have a
	 * pStyle but no numPr, because isIterationContext then looks the style up in this list.
	 */
	public void setWordIterationStyles(List<String> wordIterationStyles) {
		this.wordIterationStyles = wordIterationStyles;
	}
	
	String transform(String template) {
		return transform(template, false);
	}
	
	/**
	 * With onlyExpressions the preprocessed tree is serialized as XML rather than HTML, and the
	 * result is rendered with the engine and the model.
	 */
	String transform(String template, boolean onlyExpressions) {
		String preprocessed = preprocess(template, onlyExpressions).preprocessed;
		return engine.transform(preprocessed, model);
	}	

	public PreprocessResult preprocess(String template) {
		return preprocess(template, false);
	}
	
	/**
	 * The new result, the cleared else list and the reset unwrapped element make each call
	 * independent of the previous one. The phases must run in this order because the if phase
	 * works on the foreach and end nodes that the foreach phase inserted.
	 */
	public PreprocessResult preprocess(String template, boolean onlyExpressions) {
		// only to be sure that the object is fresh
		currentPreprocessResult = new PreprocessResult();
		unhandledElseCases.clear();
		firstUnwrappedIterationContext = null;
		AST ast = parse(template);
		preprocessForeach(ast);
		preprocessIf(ast);
		preprocessUnhandledElseCases(ast);
		currentPreprocessResult.preprocessed = onlyExpressions ?  HTMLUtil.toXMLString(ast) : HTMLUtil.toHTMLString(ast);
		return currentPreprocessResult;
	}

	/**
	 * Runs only the foreach phase and returns the HTML text; the gathered logs stay in
	 * currentPreprocessResult and are not returned. Unlike preprocess, it leaves
	 * unhandledElseCases and firstUnwrappedIterationContext as they were.
	 */
	String preprocessForeach(String template) {
		// only to be sure that the object is fresh
		currentPreprocessResult = new PreprocessResult();
		AST ast = parse(template);
		preprocessForeach(ast);
		return HTMLUtil.toHTMLString(ast);
	}

	/**
	 * For each iteration element left without an if, looks for a foreach to its left and joins
	 * adjacent ifs with else, using the expression nodes of the final tree.
	 */
	private void preprocessUnhandledElseCases(AST ast) {
		List<AST> textNodesHavingExpressions = getTextNodesHavingExpressions(ast);
		for (AST ifTextNode : unhandledElseCases) {
			Block forEach = findForEachContext(ifTextNode, textNodesHavingExpressions);
			joinAdjacentIfsWithElse(ifTextNode, forEach, textNodesHavingExpressions);
		}
	}

	/**
	 * Walks all expression nodes after the foreach phase, and non-if tokens are only recorded as
	 * untouched. An if inside an iteration element with no foreach to its left is hoisted when it
	 * encloses the whole element; every other if only gets the else join. Ifs that were not
	 * hoisted are recorded as untouched too.
	 */
	private void preprocessIf(AST ast) {
		List<AST> textNodesHavingExpressions = getTextNodesHavingExpressions(ast);

		for (AST ifTextNode : textNodesHavingExpressions) {
			Token token = getToken(ifTextNode);
			if (!(token instanceof IfToken)) {
				currentPreprocessResult.addAsUntouched(token, ifTextNode);
				continue;
			}

			boolean handled = false;
			AST iterationContext = getIterationContext(ifTextNode);
			if (iterationContext != null && !hasToLeft(ifTextNode, ForEachToken.class)) {
				// We have an if inside some iterator - figure out the context
				// for the enclosing iterator
				if (hoistIf(ifTextNode, iterationContext)) {
					// The list is read again because hoisting moved the if and its end, and the
					// loop's matching end must be found among the current nodes.
					List<AST> expressions = getTextNodesHavingExpressions(ast);
					Block forEach = findForEachContext(ifTextNode,
							expressions);
					joinAdjacentIfsWithElse(ifTextNode, forEach,
							textNodesHavingExpressions);

					logMovedUp(ifTextNode);
					handled = true;
				}
			} else {
				// We have an if without an iterator context or behind a foreach
				List<AST> expressions = getTextNodesHavingExpressions(ast);
				Block forEach = findForEachContext(ifTextNode, expressions);
				joinAdjacentIfsWithElse(ifTextNode, forEach, textNodesHavingExpressions);
			}

			if (!handled) {
				currentPreprocessResult.addAsUntouched(token, ifTextNode);
			}
		}
	}

	/**
	 * Walks left from the if node and returns the first foreach met at nesting level zero,
	 * together with its matching end, or null. Ifs and foreachs passed on the way raise the level;
	 * ends and elses lower it.
	 */
	private Block findForEachContext(AST ifTextNode,
			List<AST> textNodesHavingExpressions) {
		int level = 0;
		// Determine the foreach scope
		for (AST potentialForEachNode = ifTextNode.left(); potentialForEachNode != null; potentialForEachNode = potentialForEachNode
				.left()) {
			if (isForEach(potentialForEachNode)) {
				if (level == 0) {
					AST matchingEnd = getMatchingEnd(potentialForEachNode,
							textNodesHavingExpressions);
					return new Block(potentialForEachNode, matchingEnd);
				}
				level++;
			}
			if (isEnd(potentialForEachNode)) {
				level--;
			}
			if (isElse(potentialForEachNode)) {
				level--;
			}
			if (isIf(potentialForEachNode)) {
				level++;
			}
		}

		return null;
	}

	private boolean isForEach(AST textNode) {
		return (getToken(textNode) instanceof ForEachToken);
	}

	private boolean isIf(AST textNode) {
		return (getToken(textNode) instanceof IfToken);
	}

	private boolean isEnd(AST textNode) {
		return (getToken(textNode) instanceof EndToken);
	}

	private boolean isElse(AST textNode) {
		return (getToken(textNode) instanceof ElseToken);
	}

	/**
	 * Collects the nodes containing "$[" and stops if they do not use one collection per iteration
	 * element; otherwise each node is converted to engine form. A composed expression inside an
	 * iteration element with no foreach to its left gets its element wrapped in a loop, and all
	 * others are recorded as untouched.
	 */
	private void preprocessForeach(AST ast) {
		// Get all elements that use $[] expressions, which is nodes that can be
		// affected by foreachs being pushed down
		List<AST> textNodesHavingExpressions = getTextNodesHavingLoopExpressions(ast);

		// validate all iterators
		if (!assertConsistentIterator(textNodesHavingExpressions)) {
			// Nothing is converted when validation fails; the error markers already written stay
			// in the tree.
			return;
		}

		// Change all expressions to executable template expressions
		for (AST complexTextNode : textNodesHavingExpressions) {
			// Rebuilt for every node because expandToForeach inserts foreach and end nodes, and
			// getMatchingEnd must find them in this list.
			textNodesHavingExpressions = getTextNodesHavingExpressions(ast);
			boolean handled = false;
			convertToJmteExpression(complexTextNode);

			Token token = getToken(complexTextNode);
			AST iterationContext = getIterationContext(complexTextNode);
			if (iterationContext != null && (token instanceof StringToken
					&& isComposed(token)) && !hasToLeft(complexTextNode, ForEachToken.class)) {
				expandToForeach(complexTextNode, iterationContext,
						textNodesHavingExpressions);
				handled = true;
			}
			if (!handled) {
				currentPreprocessResult.addAsUntouched(token, complexTextNode);
			}
		}
	}

	/**
	 * Checks that the expressions of an iteration element and of its following siblings name one
	 * collection; reaching an element that is not linked to the current one starts a new expected
	 * path. A mismatch replaces the node text with a marker and continues, but a node that is not
	 * an expression stops the check at once.
	 */
	boolean assertConsistentIterator(List<AST> textNodesHavingExpressions) {
		boolean valid = true;
		AST currentIterationContext = null;
		String currentCollectionPath = null;
		for (AST complexTextNode : textNodesHavingExpressions) {
			String original = complexTextNode.getText();

			AST iterationContext = getIterationContext(complexTextNode);
			// Lexed from a converted copy, so the node text keeps its "$[" form for the conversion
			// that follows.
			Token token = getToken(copyToJmteExpression(complexTextNode));
			if (token instanceof ExpressionToken) {
				ExpressionToken expressionToken = (ExpressionToken) token;
				// Example: row 1 holds $[a.items[].x] and the next sibling row holds
				// $[b.items[].y]; the second row counts as shared, its path b.items differs from
				// a.items, and its text becomes the marker reading "was a.items, now is b.items".
				if (iterationContext != null
						&& !areSharedIterationContexts(currentIterationContext, iterationContext)) {
					currentIterationContext = iterationContext;
					currentCollectionPath = getCollectionPath(expressionToken);
				} else {
					String nowCollectionPath = getCollectionPath(expressionToken);
					if (currentCollectionPath == null) {
						currentCollectionPath = nowCollectionPath;
					} else {
						if (nowCollectionPath == null) {
							complexTextNode.setText(formatIteatorMismatch(original,new String[] { currentCollectionPath, "\"missing\"" }));
							valid = false;
						} else if (!currentCollectionPath.equals(nowCollectionPath)) {
							complexTextNode.setText(formatIteatorMismatch(original, new String[] {
									currentCollectionPath, nowCollectionPath }));
							valid = false;
						}
					}
				}
			} else {
				complexTextNode.setText(formatIllegalExpression(original));
				return false;
			}
		}
		return valid;
	}

	/**
	 * True when current is the element itself or is reached by following left() from it; false
	 * once left() returns null.
	 */
	private boolean areSharedIterationContexts(AST current, AST iterationContext) {
		if (iterationContext == current) {
			return true;
		} else {
			AST left = iterationContext.left();
			if (left != null) {
				return areSharedIterationContexts(current, left);
			} else {
				return false;
			}
		}
	}

	/**
	 * Replaces every "$[" with the engine's start token but only a "]" at the very end with its
	 * end token, so inner "[]" markers survive: $[order.items[].name] becomes order.items[].name
	 * between the engine's tokens.
	 */
	private void convertToJmteExpression(AST complexTextNode) {
		String expr = complexTextNode.getText();
		expr = expr.replace("$[", engine.getExprStartToken());
		expr = expr.replaceAll("\\]$", engine.getExprEndToken());
		complexTextNode.setText(expr);
	}

	private AST copyToJmteExpression(AST complexTextNode) {
		String expr = complexTextNode.getText();
		expr = expr.replace("$[", engine.getExprStartToken());
		expr = expr.replaceAll("\\]$", engine.getExprEndToken());
		return new AST(new HTMLToken(expr, HTMLType.CONTENT));
	}

	/**
	 * Returns a block when the first text node inside the element is an if whose matching end is
	 * the element's last text node, meaning one if encloses the whole content; otherwise returns
	 * null.
	 */
	private Block findIfContext(AST iterationContext) {
		// Find all adjacent nodes within the iteration context
		List<AST> textNodes = HTMLUtil.getAllTextNodes(iterationContext, true);
		if (textNodes.isEmpty())
			return null;

		// Check if the first node is an if expression
		AST textNode = textNodes.get(0);
		if (!(getToken(textNode) instanceof IfToken))
			return null;

		// Get the matching if:end node
		AST lastTextNode = textNodes.get(textNodes.size() - 1);
		AST ifEndTextNode = getMatchingEnd(textNode, textNodes);
		if (ifEndTextNode != lastTextNode)
			return null;

		return new Block(textNode, lastTextNode);
	}

	/**
	 * Start and end node of a matched if or foreach block.
	 */
	private static final class Block {
		public final AST start;
		public final AST end;

		public Block(AST start, AST end) {
			this.start = start;
			this.end = end;
		}

	}

	/**
	 * Moves the if and its end just outside the element, so <tr>${if x}...${end}</tr> becomes ${if
	 * x}<tr>...</tr>${end}. This happens only when this if is the one enclosing the whole element.
	 */
	private boolean hoistIf(AST ifTextNode, AST iterationContext) {
		// Find the if context - null if not exists or ambiguous
		Block ifContext = findIfContext(iterationContext);
		if (ifContext != null && ifContext.start == ifTextNode) {
			// Move the if and its end around the iteration context
			ifTextNode.unlink();
			ifContext.end.unlink();
			iterationContext.insertLeft(ifTextNode);
			iterationContext.insertRight(ifContext.end);
			return true;
		}
		return false;
	}

	/**
	 * Finds the nearest end to the left of the if. When that end closes an if, it becomes ${else}
	 * and a new ${end} is placed after the loop's end, so the later if runs only in the else
	 * branch of the earlier one. Nothing changes when there is no foreach block or no matching
	 * start.
	 */
	private void joinAdjacentIfsWithElse(AST ifTextNode, Block forEach,
			List<AST> textNodes) {
		if (forEach == null)
			return;
		// Find out if we have an adjacent if
		AST endTextNode = findToLeft(ifTextNode, EndToken.class);
		if (endTextNode != null) {
			// We have a pair of nested if's - decide if they are adjacent
			AST matchingStart = getMatchingStart(endTextNode, textNodes);
			if (matchingStart == null)
				return;
			// Replace the middle ending with an else
			Token matchingStartToken = getToken(matchingStart);
			if (matchingStartToken instanceof IfToken) {
				endTextNode.setText("${else}");
				AST newEnd = new AST(wrap(new EndToken()));
				forEach.end.insertRight(newEnd);
			}
		}
	}

	/**
	 * Reuses the loop name from a generated foreach directly left of the element, which carries a
	 * String annotation; otherwise it introduces or extends a loop. In both cases the expression
	 * is then rewritten onto the loop variable.
	 */
	void expandToForeach(AST complexTextNode, AST iterationContext,
			List<AST> textNodesHavingExpressions) {
		String newCollectionName;
		if (iterationContext.left() != null
				&& iterationContext.left().getAnnotation() instanceof String) {
			newCollectionName = (String) iterationContext.left().getAnnotation();
		} else {
			Token token = getToken(complexTextNode);
			if (!(token instanceof ExpressionToken)) {
				complexTextNode.setText(formatIllegalExpression(complexTextNode.getText()));
				return;
			}
			ExpressionToken expressionToken = (ExpressionToken) token;

			Block ifContext = findIfContext(iterationContext);
			newCollectionName = introduceNewIterationContext(complexTextNode,
					iterationContext, expressionToken, ifContext,
					textNodesHavingExpressions);
		}
		switchVariable(complexTextNode, newCollectionName);
	}

	/**
	 * If a generated foreach starts at this element or at a node left of it, that foreach's end
	 * moves right after this element so the loop also covers it; otherwise a new loop wraps the
	 * element. For alternating elements, the first unwrapped element is queued in
	 * unhandledElseCases, and a later different one gets the first wrapped in if even_<name> and
	 * itself in if odd_<name>.
	 */
	private String introduceNewIterationContext(AST complexTextNode,
			AST iterationContext, ExpressionToken expressionToken,
			Block ifContext, List<AST> textNodesHavingExpressions) {
		String uniqueCollectionName;
		// Do we have an introduced foreach on the left?
		
		AST existingForeachStartNode = getExistingIntroducedForeach(iterationContext);
		if (existingForeachStartNode != null) {
			AST forEachEnd = getMatchingEnd(existingForeachStartNode, textNodesHavingExpressions);
			// The end is looked up in the expression list, which must already hold the nodes
			// inserted for earlier elements.
			forEachEnd.unlink();
			iterationContext.insertRight(forEachEnd);

			uniqueCollectionName = nameGenerator.currentUniqueName();
		} else {
			introduceNewForeach(complexTextNode, iterationContext,
					expressionToken);

			uniqueCollectionName = nameGenerator.currentUniqueName();
			firstUnwrappedIterationContext = null;
		}

		// Handle odd-even situation
		if (ifContext == null && !isAlreadyWrappedInIf(iterationContext)) {
			if (firstUnwrappedIterationContext == null) {
				firstUnwrappedIterationContext = iterationContext;
				unhandledElseCases.add(iterationContext);
			} else {
				// Keeps an element from being paired with itself.
				if (firstUnwrappedIterationContext != iterationContext) {
					// wrap elements with odd and even
					IfToken evenIfToken = new IfToken("even_" + uniqueCollectionName,
							false);
					wrapInIf(firstUnwrappedIterationContext, evenIfToken);
					unhandledElseCases.remove(firstUnwrappedIterationContext);

					IfToken oddIfToken = new IfToken("odd_" + uniqueCollectionName,
							false);
					wrapInIf(iterationContext, oddIfToken);
				}
			}
		}
		return uniqueCollectionName;
	}

	private void wrapInIf(AST iterationContext, IfToken ifToken) {
		AST foreachEnd = new AST(wrap(new EndToken()));
		AST foreachStart = new AST(wrap(ifToken));
		iterationContext.insertLeft(foreachStart);
		iterationContext.insertRight(foreachEnd);
	}

	/**
	 * True when the element's left neighbour is an if node.
	 */
	private boolean isAlreadyWrappedInIf(AST iterationContext) {
		return iterationContext != null && iterationContext.left() != null
				&& getToken(iterationContext.left()) instanceof IfToken;
	}

	/**
	 * Puts the element between a new foreach over the collection path, whose variable is a freshly
	 * generated name, and an end node. The start carries that name as its annotation so later
	 * elements can find and reuse the loop.
	 */
	private AST introduceNewForeach(AST complexTextNode, AST iterationContext,
			ExpressionToken expressionToken) {
		AST foreachStart;
		String uniqueCollectionName = nameGenerator.nextUniqueName();
		String collectionPath = getCollectionPath(expressionToken);
		currentPreprocessResult.addLog(ConversionAction.MOVED_UP_FOREACH,
				complexTextNode, expressionToken, new ModelBuilder("collection",
						collectionPath).build());
		ForEachToken foreachToken = new ForEachToken(collectionPath,
				uniqueCollectionName, null);

		foreachStart = new AST(wrap(foreachToken));
		foreachStart.setAnnotation(uniqueCollectionName);
		iterationContext.insertLeft(foreachStart);
		AST foreachEnd = new AST(wrap(new EndToken()));
		iterationContext.insertRight(foreachEnd);

		return foreachStart;
	}

	/**
	 * Rewrites the node onto the loop variable: with loop variable v, ${order.items[].name}
	 * becomes ${v.name} and ${items[]} becomes ${v}. It also logs the switch and records
	 * collection.variable as a FOR_EACH required variable.
	 */
	void switchVariable(AST complexTextNode, String uniqueCollectionName)
			throws IllegalArgumentException {
		// Check if there is a dynamic expression in the text
		Token complexTextNodeToken = getToken(complexTextNode);
		if (!(complexTextNodeToken instanceof ExpressionToken)) {
			complexTextNode.setText(formatIllegalExpression(complexTextNode.getText()));
			return;
		}
		ExpressionToken expressionToken = (ExpressionToken) complexTextNodeToken;

		String collectionPath = getCollectionPath(expressionToken);
		String variablePath = getVariablePath(expressionToken);
		currentPreprocessResult.addLog(ConversionAction.MOVED_UP_FOREACH_VARIABLE,
				complexTextNode, expressionToken, new ModelBuilder("variable",
						variablePath, "collection", collectionPath).build());
		currentPreprocessResult.requiredVariables.add(new VariableDescription(
				collectionPath + "." + variablePath, null, null, Context.FOR_EACH));

		ExpressionToken dup = (ExpressionToken) expressionToken.clone();

		List<String> newSegments = new ArrayList<String>();
		newSegments.add(uniqueCollectionName);
		if (variablePath != null) {
			newSegments.add(variablePath);
		}
		dup.setSegments(newSegments);
		String newExpression = "${" + dup.emit() + "}";
		complexTextNode.setText(newExpression);
	}

	/**
	 * Only text holding exactly one engine expression is lexed over that expression's bounds; any
	 * other text gives the lexer the empty range 0..0.
	 */
	Token getToken(AST ast) {
		String input = ast.getText();
		List<StartEndPair> scan = Util.scan(input, engine.getExprStartToken(),
				engine.getExprEndToken(), true);
		final StartEndPair pair;
		if (scan.size() != 1) {
			pair = new StartEndPair(0, 0);
		} else {
			pair = scan.get(0);
		}
		return lexer.nextToken(input.toCharArray(), pair.start, pair.end);
	}

	private static boolean isComposed(Token token) {
		if (token instanceof ExpressionToken) {
			return ((ExpressionToken) token).isComposed();
		} else {
			return false;
		}
	}

	/**
	 * Picks nodes already in engine form (containing the start token);
	 * getTextNodesHavingLoopExpressions picks the unconverted "$[" nodes instead.
	 */
	private List<AST> getTextNodesHavingExpressions(AST ast) {
		List<AST> textNodesHavingExpressions = new ArrayList<AST>();
		List<AST> nodes = HTMLUtil.getAllTextNodes(ast, true);
		for (AST node : nodes) {
			if (isScriptNode(node)) {
				textNodesHavingExpressions.add(node);
			}
		}
		return textNodesHavingExpressions;
	}

	private List<AST> getTextNodesHavingLoopExpressions(AST ast) {
		List<AST> textNodesHavingExpressions = new ArrayList<AST>();
		List<AST> nodes = HTMLUtil.getAllTextNodes(ast, true);
		for (AST node : nodes) {
			if (isLoopScriptNode(node)) {
				textNodesHavingExpressions.add(node);
			}
		}
		return textNodesHavingExpressions;
	}

	private boolean isScriptNode(AST node) {
		return node.getText().contains(engine.getExprStartToken());
	}

	private boolean isLoopScriptNode(AST node) {
		return node.getText().contains("$[");
	}

	/**
	 * Nearest enclosing iteration element, found by walking up from the node itself; null once the
	 * root is passed.
	 */
	private AST getIterationContext(AST node) {
		if (node == null || node.isNil())
			return null;
		if (isIterationContext(node))
			return node;
		return getIterationContext(node.up());
	}

	/**
	 * Walks left from the node, the node itself included, to the first node with a String or
	 * IfToken annotation.
	 */
	private AST getExistingIntroducedForeach(AST node) {
		if (node == null || node.isNil())
			return null;
		if (isWrappedWithForEach(node))
			return node;
		return getExistingIntroducedForeach(node.left());
	}

	private boolean isWrappedWithForEach(AST node) {
		return (node.getAnnotation() instanceof String || node.getAnnotation() instanceof IfToken);
	}

	/**
	 * A w:p counts when its first w:pPr contains a w:numPr, or contains a w:pStyle whose attribute
	 * value, without surrounding quotes, is in wordIterationStyles.
	 */
	private boolean isIterationContext(AST node) {
		if (node.getType() != HTMLType.START_TAG)
			return false;
		String lowcaseText = node.getText().toLowerCase();
		if (WORD_ITERATION_TAG.equals(lowcaseText)) {

			AST rootTag = findTagInTree(node, WORD_NESTED_ITERATION_TAG_LEVEL_1);
			if (rootTag != null) {
				AST nestedTag = findTagInTree(rootTag,
						WORD_NESTED_ITERATION_TAG_LEVEL_2);
				if (nestedTag != null) {
					return true;
				} else {
					nestedTag = findTagInTree(rootTag, WORD_NESTED_ITERATION_TAG_STYLE);
					if (nestedTag != null) {
						// Follows a fixed down, down, down, right path from the pStyle tag to its
						// value node.
						AST attr = nestedTag.down().down().down().right();
						String styleName = attr.getText();
						// Strips only when the value starts with a quote, dropping its first and
						// last character.
						if (styleName.indexOf('"') == 0) {
							styleName = styleName.substring(1, styleName.length() - 1);
						}
						if (wordIterationStyles.contains(styleName))
							return true;
					}
				}
			}
			return false;
		} else {
			return ITERATION_TAGS.contains(lowcaseText);
		}
	}

	/**
	 * From the start node, counts ifs and foreachs up and ends down, and returns the end that
	 * brings the count back to zero. Example: [if, foreach, end, end] from the if returns the
	 * second end. It returns null when the start is not in the list or is never closed.
	 */
	private AST getMatchingEnd(AST ifTextNode, List<AST> textNodes) {
		boolean ifNodeFound = false;
		int level = 0;
		for (AST node : textNodes) {
			if (node == ifTextNode) {
				level = 0;
				ifNodeFound = true;
			}
			if (ifNodeFound) {
				Token nodeToken = getToken(node);
				if (nodeToken instanceof IfToken || nodeToken instanceof ForEachToken) {
					level++;
				}
				if (nodeToken instanceof EndToken) {
					level--;
					if (level == 0) {
						return node;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Scans backwards from the end node: that end takes the count to -1, further ends lower it,
	 * and the if or foreach that brings it back to zero is returned.
	 */
	private AST getMatchingStart(AST endTextNode, List<AST> textNodes) {
		List<AST> reverseNodes = new ArrayList<AST>(textNodes);
		Collections.reverse(reverseNodes);
		boolean endNodeFound = false;
		int level = 0;
		for (AST node : reverseNodes) {
			if (node == endTextNode) {
				level = 0;
				endNodeFound = true;
			}
			if (endNodeFound) {
				Token nodeToken = getToken(node);
				if (nodeToken instanceof IfToken || nodeToken instanceof ForEachToken) {
					level++;
					if (level == 0) {
						return node;
					}
				}
				if (nodeToken instanceof EndToken) {
					level--;
				}
			}
		}
		return null;
	}

	/**
	 * Looks only at script nodes left of ast; a token matches when its class is nodeClass or a
	 * superclass of it, as isAssignableFrom decides.
	 */
	private AST findToLeft(AST ast, Class<? extends Token> nodeClass) {
		AST current = ast.left();
		while (current != null) {
			if (isScriptNode(current)) {
				Token token = getToken(current);
				if (token.getClass().isAssignableFrom(nodeClass)) {
					return current;
				}
			}
			current = current.left();
		}
		return null;
	}
	
	private boolean hasToLeft(AST ast, Class<? extends Token> nodeClass) {
		return findToLeft(ast, nodeClass) != null;
	}

	/**
	 * Depth-first, case-insensitive search of start and empty tags, the root included; returns the
	 * first match in document order.
	 */
	private AST findTagInTree(AST root, String tagName) {
		if (root.getType() == HTMLType.START_TAG || root.getType() == HTMLType.EMPTY_TAG) {
			if (root.getText().toLowerCase().equals(tagName.toLowerCase())) {
				return root;
			}
		}
		Iterable<AST> children = root.children();
		for (AST child : children) {
			AST result = findTagInTree(child, tagName);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Makes a text token holding ${...} around the token's emitted form.
	 */
	private HTMLToken wrap(Token token) {
		return new HTMLToken("${" + token.emit() + "}", HTMLType.TEXT);
	}

	/**
	 * The location annotations are needed later by addLog, whose pimpPath casts them to Integer.
	 */
	private AST parse(String xhtml) {
		HTMLLexer lexer = new HTMLLexer(xhtml);
		HTMLParser parser = new HTMLParser(lexer);
		AST ast = parser.file();
		HTMLUtil.addLocationAnnotations(ast);
		return ast;
	}

	/**
	 * A composed if is recorded through its collection and variable paths, so segments order,
	 * items[], paid give order.items.paid; a plain if is recorded by its expression, both in the
	 * IF context.
	 */
	private void logMovedUp(IfToken ifToken) {
		if (ifToken.isComposed()) {
			String variablePath = getVariablePath(ifToken);
			String collectionPath = getCollectionPath(ifToken);
			currentPreprocessResult.requiredVariables.add(new VariableDescription(
					collectionPath + "." + variablePath, null, null, Context.IF));
		} else {
			currentPreprocessResult.requiredVariables.add(new VariableDescription(
					ifToken.getExpression(), null, null, Context.IF));
		}
	}

	private void logMovedUp(AST ifTextNode) {
		IfToken ifToken = (IfToken) getToken(ifTextNode);
		currentPreprocessResult.addLog(ConversionAction.MOVED_UP_IF, ifTextNode,
				ifToken);
		logMovedUp(ifToken);
	}

}
