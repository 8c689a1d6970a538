/*
 * Wraps SimpleDateFormat in a ThreadLocal, so format and parse calls made on different threads
 * work on different formatter objects built from one pattern.
 */
package psv.apps.expmanager.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
 */
public class SafeSimpleDateFormat
{
	private final ThreadLocal<SimpleDateFormat> format;
	
	public SafeSimpleDateFormat(final String pattern)
	{
		// initialValue runs the first time a thread calls get. Each thread builds its formatter
		// lazily and then reuses it for later calls.
		format = new ThreadLocal<SimpleDateFormat>()
		{
			@Override
			protected SimpleDateFormat initialValue()
			{
				return new SimpleDateFormat(pattern);
			}
		};
	}
	
	public String format(Date date)
	{
		return format.get().format(date);
	}
	
	public Date parse(String source) throws ParseException
	{
		return format.get().parse(source);
	}
}
