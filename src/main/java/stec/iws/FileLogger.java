/*
 * Writes access, error and event entries to files under a configured base directory, starting new
 * files each rollover period. init reads the interval and directory from a table whose values are
 * String arrays, works out the current period start and opens each enabled log. Each output method
 * recomputes the period start, reopens its own log under a new date prefix when the period has
 * changed, then writes and flushes. The accesslog, errorslog and eventslog streams come from
 * OutputStreamLogger; _destroy closes them, and init calls it whenever setup fails.
 */
package stec.iws;

import java.io.BufferedOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class FileLogger extends OutputStreamLogger {

	private int rolloverInterval; // 0 none, 1 daily, 2 weekly, 3 monthly
	private String baseDir;

	/**
	 * Each holds the period start of the file its log currently has open, compared with a fresh
	 * periodStart on every write.
	 */
	private Calendar accessCalendar;
	private Calendar errorCalendar;
	private Calendar eventCalendar;

	public void init(Hashtable hconf)
		throws Exception
	{
		try {
			super.init(hconf);

			Object obj = hconf.get("log_rollover_interval");
			if (obj == null) {
				// default is weekly
				rolloverInterval = Constants.DEFAULT_LOG_ROLLOVER_INTERVAL;
			} else {
				// Only the first value is used; it is lowercased, so "Daily", "daily" and "d" all
				// select daily rollover.
				String interval = ((String[])obj)[0].toLowerCase();
				if (interval.equals("daily") || interval.equals("d")) {
					rolloverInterval = Constants.DAILY_LOG_ROLLOVER_INTERVAL;
				} else if (interval.equals("weekly")
						|| interval.equals("w")) {
					rolloverInterval = Constants.WEEKLY_LOG_ROLLOVER_INTERVAL;
				} else if (interval.equals("monthly")
						|| interval.equals("m")) {
					rolloverInterval = Constants.MONTHLY_LOG_ROLLOVER_INTERVAL;
				} else if (interval.equals("none")
						|| interval.equals("n")) {
					rolloverInterval = Constants.NO_LOG_ROLLOVER_INTERVAL;
				} else {
					// An unrecognised interval aborts init.
					throw new Exception(
					iws.local_strings.getLocalString(
					"err.invalid",
					"log_rollover_interval",
					interval));
				}
			}

			obj = hconf.get("basedir");
			if (obj == null) {
				baseDir = Constants.DEFAULT_LOGGER_BASE_DIR;
			} else {
				baseDir = ((String[])obj)[0];
			}

			baseDir = iws.getWorkDirectory(baseDir);

			// All three logs open against the same period start, so their file prefixes agree.
			Calendar cal = periodStart();
			openAccessLog(cal);
			openErrorLog(cal);
			openEventLog(cal);
		} catch (Exception err) {
			// Closes any stream opened before the failure, then rethrows the original exception.
			_destroy();
			throw err;
		}
	}

	/**
	 * Gives an eight-digit year-month-day stamp plus an underscore; Locale.US keeps the digits
	 * ASCII. With no rollover the prefix is empty, so one file is appended to indefinitely.
	 */
	private String datePrefix(Calendar acal) {
		if (rolloverInterval == Constants.NO_LOG_ROLLOVER_INTERVAL) {
			return "";
		} else {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
			return f.format(acal.getTime())+"_";
		}
	}

	/**
	 * Does nothing when access logging is off. The old stream is closed first, and the finally
	 * clears the field even if close throws. Append mode continues an existing file after a
	 * restart within the same period, and the header line is written on every open.
	 */
	private void openAccessLog(Calendar acal)
		throws IOException
	{
		if (iws.logAccess) {
			accessCalendar = acal;
			String prefix = datePrefix(accessCalendar);

			if (accesslog != null) {
				try {
					accesslog.close();
				} finally {
					accesslog = null;
				}
			}

			String fname = prefix+Constants.ACCESS_LOG_FILE;
			fname = Utils.concatPaths(baseDir, fname);
			fname = Utils.getCanonicalPath(fname);

			accesslog = new PrintStream(
				new BufferedOutputStream(
					new FileOutputStream(fname, true)
				)
			);

			if (accessLogHeaderTemplate != null) {
				accesslog.println(convertHeaderToString());
				accesslog.flush();
			}

		}
	}

	/**
	 * Same close-and-reopen sequence as the access log, without a header.
	 */
	private void openErrorLog(Calendar acal)
		throws IOException
	{
		if (iws.logErrors) {
			errorCalendar = acal;
			String prefix = datePrefix(errorCalendar);

			if (errorslog != null) {
				try {
					errorslog.close();
				} finally {
					errorslog = null;
				}
			}

			String fname = prefix+Constants.ERRORS_LOG_FILE;
			fname = Utils.concatPaths(baseDir, fname);
			fname = Utils.getCanonicalPath(fname);

			errorslog = new PrintStream(
				new BufferedOutputStream(
					new FileOutputStream(fname, true)
				)
			);
		}
	}

	/**
	 * Same close-and-reopen sequence as the access log, without a header.
	 */
	private void openEventLog(Calendar acal)
		throws IOException
	{
		if (iws.logEvents) {
			eventCalendar = acal;
			String prefix = datePrefix(eventCalendar);

			if (eventslog != null) {
				try {
					eventslog.close();
				} finally {
					eventslog = null;
				}
			}

			String fname = prefix+Constants.EVENTS_LOG_FILE;
			fname = Utils.concatPaths(baseDir, fname);
			fname = Utils.getCanonicalPath(fname);

			eventslog = new PrintStream(
				new BufferedOutputStream(
					new FileOutputStream(fname, true)
				)
			);
		}
	}

	/**
	 * Returns midnight of the current day, of the first of the month, or otherwise of the first
	 * day of the current week; the weekly and no-rollover intervals share that last branch.
	 */
	private Calendar periodStart() {
		Calendar now = Calendar.getInstance();

		if (rolloverInterval == Constants.DAILY_LOG_ROLLOVER_INTERVAL) {
			now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DATE), 0, 0, 0);
		} else if (rolloverInterval == Constants.MONTHLY_LOG_ROLLOVER_INTERVAL) {
			now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				1, 0, 0, 0);
		} else {
			// DAY_OF_WEEK counts from 1, so on the 3rd of a month falling on DAY_OF_WEEK 4 the day
			// becomes 0, which a lenient Calendar rolls back to the last day of the previous
			// month.
			now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DATE)-now.get(Calendar.DAY_OF_WEEK)+1, 0, 0, 0);
		}
		return now;
	}

	/**
	 * Both arguments are period starts, so a difference in year, month or day means a new period
	 * has begun.
	 */
	private boolean differentPeriod(Calendar acal, Calendar now) {
		if (now.get(Calendar.YEAR) != acal.get(Calendar.YEAR)) {
			return true;
		} else if (now.get(Calendar.MONTH) != acal.get(Calendar.MONTH)) {
			return true;
		} else if (now.get(Calendar.DATE) != acal.get(Calendar.DATE)) {
			return true;
		} else {
			return false;
		}
	}

	public void output(AccessLogEntry entry) throws Exception {
		Calendar now = periodStart();
		if (differentPeriod(accessCalendar, now)) {
			openAccessLog(now);
		}

		accesslog.println(convertToString(entry));
		accesslog.flush();
	}

	public void output(EventLogEntry entry) throws Exception {
		Calendar now = periodStart();
		if (differentPeriod(eventCalendar, now)) {
			openEventLog(now);
		}

		eventslog.print("[");
		eventslog.print((new Date(entry.timestamp)).toString());
		eventslog.print("] ");
		eventslog.println(entry.message);
		eventslog.flush();
	}

	public void output(ErrorLogEntry entry) throws Exception {
		// to the STDERR first
		System.err.println(entry.message);
		entry.error.printStackTrace(System.err);

		Calendar now = periodStart();
		if (differentPeriod(errorCalendar, now)) {
			openErrorLog(now);
		}

		errorslog.print("[");
		errorslog.print((new Date(entry.timestamp)).toString());
		errorslog.print("] ");
		errorslog.println(entry.message);
		// The stack trace is rendered into a character buffer so it can be written to the
		// PrintStream with one println.
		CharArrayWriter caw = new CharArrayWriter();
		PrintWriter w = new PrintWriter(caw);
		entry.error.printStackTrace(w);
		errorslog.println(caw.toString());
		errorslog.flush();
	}

	public synchronized void destroy() {
		try {
			super.destroy();
		} finally {
			// Running _destroy in finally closes the streams even if the superclass cleanup
			// throws.
			_destroy();
		}
	}

	/**
	 * Close failures are ignored and each field is nulled, so a repeated call does nothing.
	 */
	public void _destroy() {
		if (accesslog != null) {
			try {
				accesslog.close();
			} catch (Exception err1) {
				// ignore
			}
			accesslog = null;
		}
		if (errorslog != null) {
			try {
				errorslog.close();
			} catch (Exception err1) {
				// ignore
			}
			errorslog = null;
		}
		if (eventslog != null) {
			try {
				eventslog.close();
			} catch (Exception err1) {
				// ignore
			}
			eventslog = null;
		}
	}

}
