/*
 * Runs one conversion from the command line. It checks the arguments, picks the input and output
 * formats from the two file extensions, then reads the template bytes and the JSON model. The
 * locale comes from the model's locale key through ConvertHelper, and TemplateApi is initialised
 * before converting and deinitialised in a finally block even when conversion throws.
 */
package com.valdevel.ultradoxtemplating.example;

import com.valdevel.ultradoxtemplating.server.ConvertHelper;
import com.valdevel.ultradoxtemplating.server.TemplateApi;
import com.valdevel.ultradoxtemplating.shared.Formats.InputFormat;
import com.valdevel.ultradoxtemplating.shared.Formats.OutputFormat;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills a template file with a JSON model: Example TEMPLATE MODEL.json OUTPUT. The input format is taken from the
 * template's extension (.odt, .docx, .html, .txt), the output format from the output file's (.odt, .docx, .pdf, .html, .txt).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: Example TEMPLATE MODEL.json OUTPUT");
			// Exit status 2 marks a wrong number of arguments.
			System.exit(2);
		}
		// Both formats are resolved before any file is read, so an unknown extension fails before
		// any I/O.
		InputFormat inputFormat = inputFormat(args[0]);
		OutputFormat outputFormat = outputFormat(args[2]);
		byte[] template = Files.readAllBytes(Paths.get(args[0]));
		@SuppressWarnings("unchecked")
		Map<String, Object> model = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), HashMap.class);
		ConvertHelper convertHelper = new ConvertHelper();
		// No template default is given, so the locale is the model's locale value or else English.
		Locale locale = convertHelper.getDefaultLocale(model, null);
		TemplateApi.init(convertHelper, new int[] { 2002 });
		try {
			byte[] result;
			// HTML templates go through toHtml and every other input format through toOther.
			if (inputFormat == InputFormat.HTML) {
				result = TemplateApi.toHtml(locale, model, outputFormat, template, null);
			} else {
				result = TemplateApi.toOther(locale, model, inputFormat, outputFormat, template, null, false, false);
			}
			Path output = Paths.get(args[2]);
			Files.write(output, result);
			System.out.println("Wrote " + output + " (" + outputFormat + ")");
		} finally {
			TemplateApi.deinit();
		}
	}

	private static InputFormat inputFormat(String file) {
		switch (extension(file)) {
		case "odt":
			return InputFormat.LIBRE_OFFICE;
		case "docx":
			return InputFormat.WORD;
		case "html":
			return InputFormat.HTML;
		case "txt":
			return InputFormat.PLAIN_TEXT;
		default:
			throw new IllegalArgumentException("Unknown template format: " + file);
		}
	}

	private static OutputFormat outputFormat(String file) {
		for (OutputFormat format : new OutputFormat[] { OutputFormat.ODT, OutputFormat.WORD, OutputFormat.PDF, OutputFormat.HTML, OutputFormat.PLAIN_TEXT }) {
			// Suffixes are compared case-sensitively against an already lowercased extension.
			if (format.getSuffix().equals(extension(file))) {
				return format;
			}
		}
		throw new IllegalArgumentException("Unknown output format: " + file);
	}

	private static String extension(String file) {
		// With no dot, lastIndexOf gives -1 and the whole lowercased name is returned, which then
		// matches no format.
		return file.substring(file.lastIndexOf('.') + 1).toLowerCase();
	}
}
