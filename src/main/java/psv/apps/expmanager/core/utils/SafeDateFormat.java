/*
 * Keeps a DateFormat for one style in a ThreadLocal, so each thread builds its own instance on
 * first use and format and parse never share one across threads. Each instance uses the default
 * locale as it stands when that thread first calls.
 */
package psv.apps.expmanager.core.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/**
 * The locale's date format for a DateFormat style, one instance per thread.
 */
public class SafeDateFormat
{
	private final ThreadLocal<DateFormat> format;
	
	public SafeDateFormat(final int style)
	{
		format = new ThreadLocal<DateFormat>()
		{
			@Override
			protected DateFormat initialValue()
			{
				return DateFormat.getDateInstance(style);
			}
		};
	}
	
	public String format(Date date)
	{
		return format.get().format(date);
	}
	
	public Date parse(String source) throws ParseException
	{
		// ParseException is thrown when the text does not begin with a date in this format; text
		// after the date is ignored.
		return format.get().parse(source);
	}
}
