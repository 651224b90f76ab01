package com.valdevel.ultradoxtemplating.server.renderer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

public class TimeRenderer extends AbstractDateTimeRenderer {

	public static final String NAME = "time";
	private static final Logger logger = Logger.getLogger(TimeRenderer.class.getName());

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Subclassing renderers should override this to change the default instance
	 * of SimpleDateFormat. This way they can easily change the formatting for a
	 * special use case.
	 * 
	 * @return the fully initialized date format instance
	 */
	@Override
	protected DateFormat getDateFormat() {
		// A value of -1 means no predefined style was chosen. In that case the explicit outPattern
		// is used with the output locale instead of a localized time style.
		int style = getFormatConstant();
		DateFormat dateFormat;
		if (style != -1) {
			dateFormat = DateFormat.getTimeInstance(style, outLocale);
		} else {
			dateFormat = new SimpleDateFormat(outPattern, outLocale);
		}
		return dateFormat;
	}
	
}
