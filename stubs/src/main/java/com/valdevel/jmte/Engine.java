/*
 * Replaces, for this project, the maker's template engine com.valdevel.jmte, which can not be had:
 * a small working engine written from the calls the project makes.
 */
package com.valdevel.jmte;

import com.valdevel.jmte.encoder.XMLEncoder;
import com.valdevel.jmte.renderer.NullRenderer;
import com.valdevel.jmte.renderer.RawRenderer;
import com.valdevel.jmte.template.VariableDescription;
import com.valdevel.jmte.template.VariableDescription.Context;
import com.valdevel.jmte.token.ElseToken;
import com.valdevel.jmte.token.EndToken;
import com.valdevel.jmte.token.ExpressionToken;
import com.valdevel.jmte.token.ForEachToken;
import com.valdevel.jmte.token.IfToken;
import com.valdevel.jmte.token.Lexer;
import com.valdevel.jmte.token.PlainTextToken;
import com.valdevel.jmte.token.StringToken;
import com.valdevel.jmte.token.Token;
import com.valdevel.jmte.util.StartEndPair;
import com.valdevel.jmte.util.Util;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Transforms templates with ${path}, ${path;renderer(pattern)}, ${if [!]path[;renderer(pattern)]}, ${else},
 * ${foreach collection item [separator]} and ${end} against a model of nested maps.
 */
public class Engine {

	private static final String EXPR_START = "${";
	private static final String EXPR_END = "}";

	private final Map<String, NamedRenderer> renderers = new HashMap<String, NamedRenderer>();
	private final OutputAppender outputAppender = new OutputAppender();
	private final Lexer lexer = new Lexer();
	private final DefaultModelAdaptor modelAdaptor = new DefaultModelAdaptor();
	private XMLEncoder encoder;

	/** A token of the template; if and foreach hold their parts and the tokens that end them. */
	private static class Node {
		final Token token;
		final List<Node> body = new ArrayList<Node>();
		Token elseToken;
		final List<Node> elseBody = new ArrayList<Node>();
		Token endToken;

		Node(Token token) {
			this.token = token;
		}

		List<Node> current() {
			return elseToken == null ? body : elseBody;
		}
	}

	public String getExprStartToken() {
		return EXPR_START;
	}

	public String getExprEndToken() {
		return EXPR_END;
	}

	public OutputAppender getOutputAppender() {
		return outputAppender;
	}

	public void registerNamedRenderer(NamedRenderer renderer) {
		renderers.put(renderer.getName(), renderer);
	}

	/** Escapes plain values and the output of renderers that are not raw. */
	public void setEncoder(XMLEncoder encoder) {
		this.encoder = encoder;
	}

	public String transform(String template, Map<String, Object> model) {
		return transform(template, Locale.getDefault(), model);
	}

	public String transform(String template, Locale locale, Map<String, Object> model) {
		return transform(template, locale, model, null);
	}

	public String transform(String template, Locale locale, Map<String, Object> model, ProcessListener listener) {
		List<ParseException> errors = new ArrayList<ParseException>();
		Node root = parse(template, errors);
		if (!errors.isEmpty()) {
			throw errors.get(0);
		}
		TemplateContext context = new TemplateContext(this, new StringBuilder());
		evaluate(root.body, model == null ? new HashMap<String, Object>() : model, locale, context, listener);
		return context.output.toString();
	}

	/** The unbalanced if, foreach, else and end tokens of a template. */
	public List<ParseException> getParseErrors(String template) {
		List<ParseException> errors = new ArrayList<ParseException>();
		parse(template, errors);
		return errors;
	}

	/** The variables a template uses; paths through a foreach variable are given from its collection on. */
	public List<VariableDescription> getUsedVariableDescriptions(String template) {
		Set<VariableDescription> variables = new LinkedHashSet<VariableDescription>();
		Map<String, String> loopVariables = new HashMap<String, String>();
		for (Token token : lex(template)) {
			if (!(token instanceof ExpressionToken) || ((ExpressionToken) token).getSegments().isEmpty()) {
				continue;
			}
			ExpressionToken expression = (ExpressionToken) token;
			String first = expression.getFirstSegment();
			String collection = loopVariables.get(first);
			if (first.startsWith("even_") && loopVariables.containsKey(first.substring(5))
					|| first.startsWith("odd_") && loopVariables.containsKey(first.substring(4))) {
				continue;
			}
			List<String> segments = new ArrayList<String>(expression.getSegments());
			if (collection != null) {
				segments.set(0, collection);
			}
			String name = String.join(".", segments);
			Context context = token instanceof IfToken ? Context.IF : token instanceof ForEachToken ? Context.FOR_EACH : Context.TEXT;
			variables.add(new VariableDescription(name, expression.getRendererName(), expression.getRendererFormat(), context));
			if (token instanceof ForEachToken) {
				loopVariables.put(((ForEachToken) token).getVarName(), name);
			}
		}
		return new ArrayList<VariableDescription>(variables);
	}

	private List<Token> lex(String template) {
		List<Token> tokens = new ArrayList<Token>();
		char[] chars = template.toCharArray();
		int position = 0;
		for (StartEndPair pair : Util.scan(template, EXPR_START, EXPR_END, false)) {
			int exprStart = pair.start - EXPR_START.length();
			if (exprStart > position) {
				tokens.add(new PlainTextToken(template.substring(position, exprStart)));
			}
			tokens.add(lexer.nextToken(chars, pair.start, pair.end));
			position = pair.end + EXPR_END.length();
		}
		if (position < template.length()) {
			tokens.add(new PlainTextToken(template.substring(position)));
		}
		return tokens;
	}

	private Node parse(String template, List<ParseException> errors) {
		Node root = new Node(null);
		Deque<Node> open = new ArrayDeque<Node>();
		for (Token token : lex(template)) {
			Node top = open.isEmpty() ? root : open.peek();
			if (token instanceof ElseToken) {
				if (top == root || !(top.token instanceof IfToken) || top.elseToken != null) {
					errors.add(new ParseException("else-out-of-scope", token.emit()));
				} else {
					top.elseToken = token;
				}
			} else if (token instanceof EndToken) {
				if (top == root) {
					errors.add(new ParseException("unmatched-end", token.emit()));
				} else {
					open.pop().endToken = token;
				}
			} else {
				Node node = new Node(token);
				top.current().add(node);
				if (token instanceof IfToken || token instanceof ForEachToken) {
					open.push(node);
				}
			}
		}
		for (Node node : open) {
			errors.add(new ParseException("missing-end", node.token.emit()));
		}
		return root;
	}

	private void evaluate(List<Node> nodes, Map<String, Object> model, Locale locale, TemplateContext context, ProcessListener listener) {
		for (Node node : nodes) {
			report(listener, context, node.token, ProcessListener.Action.EVAL);
			if (node.token instanceof IfToken) {
				IfToken ifToken = (IfToken) node.token;
				boolean condition = isTrue(ifToken, model, locale) != ifToken.isNegated();
				if (condition) {
					evaluate(node.body, model, locale, context, listener);
					skip(node.elseToken, node.elseBody, context, listener);
				} else {
					skip(null, node.body, context, listener);
					report(listener, context, node.elseToken, ProcessListener.Action.EVAL);
					evaluate(node.elseBody, model, locale, context, listener);
				}
				report(listener, context, node.endToken, ProcessListener.Action.EVAL);
			} else if (node.token instanceof ForEachToken) {
				ForEachToken forEach = (ForEachToken) node.token;
				List<Object> items = toList(modelAdaptor.getValue(model, forEach.getExpression()));
				if (items.isEmpty()) {
					skip(null, node.body, context, listener);
				}
				Map<String, Object> scope = new HashMap<String, Object>(model);
				for (int i = 0; i < items.size(); i++) {
					if (i > 0 && forEach.getSeparator() != null) {
						outputAppender.append(context.output, forEach.getSeparator(), forEach);
					}
					scope.put(forEach.getVarName(), items.get(i));
					scope.put("even_" + forEach.getVarName(), i % 2 == 0);
					scope.put("odd_" + forEach.getVarName(), i % 2 == 1);
					evaluate(node.body, scope, locale, context, listener);
				}
				report(listener, context, node.endToken, ProcessListener.Action.EVAL);
			} else if (node.token instanceof StringToken) {
				StringToken expression = (StringToken) node.token;
				String rendered = render(expression, modelAdaptor.getValue(model, expression.getExpression()), locale, model, true);
				outputAppender.append(context.output, rendered, expression);
			} else {
				outputAppender.append(context.output, node.token.emit(), node.token);
			}
		}
	}

	private void skip(Token elseToken, List<Node> nodes, TemplateContext context, ProcessListener listener) {
		report(listener, context, elseToken, ProcessListener.Action.SKIP);
		for (Node node : nodes) {
			report(listener, context, node.token, ProcessListener.Action.SKIP);
			skip(null, node.body, context, listener);
			skip(node.elseToken, node.elseBody, context, listener);
			report(listener, context, node.endToken, ProcessListener.Action.SKIP);
		}
	}

	private void report(ProcessListener listener, TemplateContext context, Token token, ProcessListener.Action action) {
		if (listener != null && token != null) {
			listener.log(context, token, action);
		}
	}

	private boolean isTrue(IfToken ifToken, Map<String, Object> model, Locale locale) {
		Object value = modelAdaptor.getValue(model, ifToken.getExpression());
		if (ifToken.getRendererName() != null) {
			String rendered = render(ifToken, value, locale, model, false);
			return !rendered.isEmpty() && !rendered.equals("false");
		} else if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof String) {
			return !((String) value).isEmpty() && !((String) value).equalsIgnoreCase("false");
		}
		return value != null && !toList(value).isEmpty();
	}

	private List<Object> toList(Object value) {
		if (value == null) {
			return new ArrayList<Object>();
		} else if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		} else if (value instanceof Map && ((Map<?, ?>) value).isEmpty()) {
			return new ArrayList<Object>();
		} else if (value.getClass().isArray()) {
			List<Object> items = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(Array.get(value, i));
			}
			return items;
		}
		return new ArrayList<Object>(Arrays.asList(value));
	}

	private String render(ExpressionToken expression, Object value, Locale locale, Map<String, Object> model, boolean encode) {
		NamedRenderer renderer = expression.getRendererName() == null ? null : renderers.get(expression.getRendererName());
		String rendered;
		if (value == null && !(renderer instanceof NullRenderer)) {
			return "";
		} else if (renderer == null) {
			rendered = String.valueOf(value);
		} else {
			rendered = renderer.render(value, expression.getRendererFormat(), locale, model);
			if (rendered == null) {
				return "";
			}
			encode = encode && !(renderer instanceof RawRenderer);
		}
		return encode && encoder != null ? encoder.encode(rendered) : rendered;
	}
}
