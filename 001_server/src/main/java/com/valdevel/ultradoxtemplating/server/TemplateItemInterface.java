package com.valdevel.ultradoxtemplating.server;

import com.valdevel.ultradoxtemplating.shared.Formats;
import com.valdevel.ultradoxtemplating.shared.Variable;

import java.util.List;

/**
 * Abstracts the interface of a template item.
 *
 */
public interface TemplateItemInterface {

	/**
	 * Name of the template item.
	 */
	String getName();

	/**
	 * Id of the attached original file.
	 */
	String getFileId();

	/**
	 * Variables of the template.
	 */
	List<Variable> getInputVariables();

	/**
	 * Output format that this template can be transformed to.
	 */
	Formats.OutputFormat getOutputFormat();

}
