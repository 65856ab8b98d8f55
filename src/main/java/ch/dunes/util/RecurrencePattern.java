package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This component includes methods that are relevant to recurrence patterns.
 */
public class RecurrencePattern implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Indexed by mode, so the order must follow the MODE_* values. Fields a format lacks keep
	 * their epoch defaults when parsed. The instances are shared, so callers clone one before
	 * changing its time zone.
	 */
	private static SimpleDateFormat m_dateFormat[] = {
			new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss"),
			new SimpleDateFormat("ss"),
			new SimpleDateFormat("mm:ss"),
			new SimpleDateFormat("HH:mm:ss"),
			new SimpleDateFormat("EEE HH:mm:ss", Locale.ENGLISH),
			new SimpleDateFormat("dd HH:mm:ss") };
	
	// Comparison field for each SimpleDateFormat :
	private static int[] comparisonField = new int[] { 
		-1, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK, Calendar.DAY_OF_YEAR };
	
	/**
	 * Mode values are indexes into m_dateFormat and comparisonField, so they must stay 0..5 in the
	 * same order as those arrays. MODE_COUNT is the number of modes.
	 */
	public final static int MODE_ONE_TIME = 0;
	public final static int MODE_EVERY_MINUTES = 1;
	public final static int MODE_EVERY_HOURS = 2;
	public final static int MODE_EVERY_DAYS = 3;
	public final static int MODE_EVERY_WEEKS = 4;
	public final static int MODE_EVERY_MONTHS = 5;
	public final static int MODE_COUNT = 6;
	
	// they match with the mode
	public final static String MODE_ONE_TIME_AS_STRING = "one-time";
	public final static String MODE_EVERY_MINUTES_AS_STRING = "every-minutes";
	public final static String MODE_EVERY_HOURS_AS_STRING = "every-hours";
	public final static String MODE_EVERY_DAYS_AS_STRING = "every-days";
	public final static String MODE_EVERY_WEEKS_AS_STRING = "every-weeks";
	public final static String MODE_EVERY_MONTHS_AS_STRING = "every-months";
	public final static String SEPARATOR = ",";
	private String m_pattern; 
	private String m_cycle;
	private TimeZone m_timeZone = TimeZone.getDefault();
	private int m_mode = MODE_ONE_TIME;
	/**
	 * initPattern replaces this list as a whole. parsePattern sorts it, and findNextExecution
	 * relies on that order.
	 */
	private List<Calendar> m_whenCalendarItems = new Vector<Calendar>();
	
	/**
	 * Constructor
	 */
	public RecurrencePattern(){
		// A null pattern parses to an empty list without throwing, so the catch is not expected to
		// run. The object starts as one-time with no items.
		try {
			this.initRecurrencePattern(null, MODE_ONE_TIME_AS_STRING);
		} catch (ParseException e) {
			IgnoredException.ignore(e);
		}
	}
	
	/**
	 * Constructor
	 * @param pattern
	 * @param cycle
	 * @param timeZone
	 * @throws ParseException     if an error is encountered in parsing pattern
	 */
	public RecurrencePattern(String pattern, String cycle, String timeZone) throws ParseException{
		// Set before parsing because initPattern reads m_timeZone. TimeZone.getTimeZone maps
		// unknown IDs to GMT.
		if(timeZone!=null){
			m_timeZone = TimeZone.getTimeZone(timeZone);
		}
		this.initRecurrencePattern(pattern, cycle);
	}
	
	public RecurrencePattern(String pattern, String cycle) throws ParseException{
		this.initRecurrencePattern(pattern, cycle);
	}
	
	/**
	 * This method gives at which time the event should next start.
	 * 
	 * @param fromTime   the reference time in milliseconds, or -1 for the current time
	 * @return long   time in milliseconds, such as would be returned by java.util.Date#getTime()
	 */
	public long computeNextExecution(long fromTime) {
		
		// Working in the pattern's zone makes the fields copied from the items count as wall-clock
		// values in that zone.
		Calendar now = Calendar.getInstance(m_timeZone);
		if(fromTime !=-1)
			now.setTime(new Date(fromTime));
		else
			now.setTime(new Date());

		// Recurring modes with no items get -1 from findNextExecution.
		if( m_mode == MODE_EVERY_MINUTES ){
			// "00" ==> Every 00 second
			return this.findNextExecution(now, new int[] {Calendar.SECOND});
			
		}else if( m_mode == MODE_EVERY_HOURS ){
			// "20:00" ==> Every 20 minutes 00 second
			return this.findNextExecution(now, new int[] {Calendar.SECOND, Calendar.MINUTE});
			
		}else if( m_mode == MODE_EVERY_DAYS ){
			// "18:20:00" ==> 18 hours 20minutes 00 second
			return this.findNextExecution(now, new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY});
			
		}else if( m_mode == MODE_EVERY_WEEKS ){
			// "Mon 18:20:00,Fri 18:20:00" ==> Monday and Friday at 18 hours 20minutes 00 second
			return this.findNextExecution(now, new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK});
			
		}else if( m_mode == MODE_EVERY_MONTHS ){
			// "30 18:20:00,01 18:20:00" ==> 18 hours 20 minutes 00 second on the 30th and 1st day of every month
			return this.findNextExecution(now, new int[] {Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH});
			
		}else if ( !m_whenCalendarItems.isEmpty()){
			// One time execution
			Calendar cal = m_whenCalendarItems.get(0);
			// One-time returns the earliest item even if it is already past. fromTime is not
			// compared.
			return cal.getTime().getTime();
		}
		// One-time with no items is due immediately.
		return System.currentTimeMillis();
	}
	
	/**
	 * @return the pattern
	 */
	public String getPattern() {
		return m_pattern;
	}

	/**
	 * @return the cycle
	 */
	public String getCycle() {
		return m_cycle;
	}
	
	/**
	 * Inits the recurrence pattern with the given information.
	 * 
	 * @param pattern
	 * @param cycle
	 * @throws ParseException     if an error is encountered in parsing
	 *             pattern
	 */
	private void initRecurrencePattern(String pattern, String cycle) throws ParseException {
		
		m_pattern = pattern;
		m_cycle = cycle;
		// The cycle must be set first, because initPattern picks the date format from m_mode.
		this.initCycle();
		this.initPattern();
	}
	
	/**
	 * This method transforms a cycle of type String in a cycle of type integer value.
	 * Example for the pattern: every-weeks will be 4.
	 * See all the pattern definition by which we have to begin the pattern.
	 */
	private void initCycle(){
		m_mode = getCycleAsInt(m_cycle);
	}
	
	/**
	 * This method transforms a cycle of type String in a cycle of type integer value.
	 * Example for the pattern: every-weeks will be 4.
	 * See all the pattern definition by which we have to begin the pattern.
	 */
	public static int getCycleAsInt(String cycle){
		
		int mode = MODE_ONE_TIME; 
		
		// Null or unrecognised names fall back to one-time. Matching ignores case.
		if(cycle==null){ 
			return MODE_ONE_TIME;
		}else if( cycle.equalsIgnoreCase(MODE_EVERY_MINUTES_AS_STRING)) 
			mode = MODE_EVERY_MINUTES;
		else if( cycle.equalsIgnoreCase(MODE_EVERY_HOURS_AS_STRING)) 
			mode = MODE_EVERY_HOURS;
		else if( cycle.equalsIgnoreCase(MODE_EVERY_DAYS_AS_STRING)) 
			mode = MODE_EVERY_DAYS;
		else if( cycle.equalsIgnoreCase(MODE_EVERY_WEEKS_AS_STRING)) 
			mode = MODE_EVERY_WEEKS;
		else if( cycle.equalsIgnoreCase(MODE_EVERY_MONTHS_AS_STRING)) 
			mode = MODE_EVERY_MONTHS;
		else 
			mode = MODE_ONE_TIME;
		return mode;
	}
	
	/**
	 * This method gives the cycle name of current mode of recurrence pattern.
	 * 
	 * @return the cycle name
	 */
	public String getCycleAsString() {
		return getCycleAsString(m_mode);
	}
	
	/**
	 * Returns the cycle name of the given mode.
	 * 
	 * @param mode the mode of recurrence pattern
	 * @return the cycle name
	 */
	public static String getCycleAsString(int mode){
		
		// Any value outside 1..5 maps to the one-time name.
		if( mode == MODE_EVERY_MINUTES)
			return MODE_EVERY_MINUTES_AS_STRING;
		else if( mode == MODE_EVERY_HOURS)
			return MODE_EVERY_HOURS_AS_STRING;
		else if( mode == MODE_EVERY_DAYS)
			return MODE_EVERY_DAYS_AS_STRING;
		else if( mode == MODE_EVERY_WEEKS)
			return MODE_EVERY_WEEKS_AS_STRING;
		else if( mode == MODE_EVERY_MONTHS)
			return MODE_EVERY_MONTHS_AS_STRING;
		else return MODE_ONE_TIME_AS_STRING;
	}

	/**
	 * Initializes m_whenCalendarItems with the String from m_pattern.
	 * 
	 * @throws ParseException when errors are encountered while parsing the pattern
	 */
	private void initPattern() throws ParseException {
		// If parsing throws, the previous item list is kept.
		m_whenCalendarItems = parsePattern(m_pattern, m_mode, m_timeZone);
	}
	
	/**
	 * Converts the given list of dates to a String in a known format that can later be 
	 * reconverted to a Date object with {@link #parsePattern(String, int, TimeZone)}.
	 * 
	 * @param calendars
	 * @param mode
	 * @return the formatted dates separated by {@link #SEPARATOR}
	 */
	public static String formatPattern(List<Calendar> calendars, int mode){
		String str;
		DateFormat format;
		StringBuffer result = new StringBuffer();
		Iterator<Calendar> iter;
		Calendar cal;
		
		if(calendars!=null){
			// A mode outside 0..5 throws ArrayIndexOutOfBoundsException. The clone keeps
			// setTimeZone off the shared instance.
			format = (DateFormat)m_dateFormat[mode].clone();
			iter = calendars.iterator();
			while (iter.hasNext()){
				cal = iter.next();
				// Each item is written in its own zone, so the text shows the same fields it was
				// parsed from. For example, every-days items give "00:00:00,12:00:00". A null list
				// gives an empty string.
				format.setTimeZone(cal.getTimeZone());
				str = format.format(cal.getTime());
				result.append(str);
				if (iter.hasNext()) result.append(SEPARATOR);
			}
		}
		return result.toString();
	}
	
	/**
	 * Parses the pattern depending on the mode (semantics).
	 * 
	 * Examples:
	 * 
	 * 00:00:00 (every day)
	 * 00:00:00,12:00:00,20:00:00 (three times per day)
	 * 
	 * Patterns containing " @ " are ignored.
     *
	 * @param pattern   The pattern to be parsed
	 * @param mode      The mode to be used ( one time, minute, hour, day, week, month )
	 * @param tz        The time zone, or null for the default one
	 * 
	 * @return    A list of Calendar objects for each parsed pattern
	 * 
	 * @throws ParseException if the pattern cannot be parsed
	 */
	public static List<Calendar> parsePattern(String pattern, int mode, TimeZone tz) throws ParseException {
		String w;
		Vector<String> cleanWhen;
		DateFormat format;
		Calendar cal;
		StringTokenizer tokenizer;
		List<Calendar> result = new Vector<Calendar>();
		Date date;
		// Final copy so the anonymous comparator can read it.
		final int currentMode = mode;
		// Cloned because SimpleDateFormat is not thread-safe and its zone is changed below.
		format = (DateFormat)m_dateFormat[mode].clone();
		TimeZone timeZone = tz;
				
		if (timeZone==null){
			timeZone = TimeZone.getDefault();
		}
		
		if(pattern!=null){
			
			// Skip duplicate entries and patterns containing " @ "
			cleanWhen = new Vector<String>();
			// StringTokenizer drops empty tokens, so ",," or a trailing comma adds nothing. Tokens
			// are not trimmed.
			tokenizer = new StringTokenizer(pattern, SEPARATOR);
			while (tokenizer.hasMoreElements()){
				w = tokenizer.nextToken(); 
				// Duplicates are compared as exact text. A " @ " anywhere in the pattern skips
				// every token and yields an empty list.
				if (cleanWhen.contains(w) || pattern.contains(" @ ")) continue;
				
				format.setTimeZone(timeZone);
				// Throws ParseException when the start of the token does not fit the mode's
				// format.
				date = format.parse(w);
				// Uses the same zone as the parse, so get() returns the fields as written.
				cal = Calendar.getInstance(timeZone);
				cal.setTime(date);
				result.add( cal );
				cleanWhen.add( w );
			}
		}
		
		// Sort on the data with the comparison field for this mode
		Collections.sort(result,new Comparator<Calendar>() {
			// Sorts by the mode's field first, then by instant. Weekly "Wed 12:00:00,Mon 18:00:00"
			// puts Monday (2) before Wednesday (4). Field values are small, so the subtraction
			// cannot overflow.
			public int compare(Calendar c1, Calendar c2) {
				int cmpField = comparisonField[currentMode];
				if(cmpField != -1 && c1.get(cmpField) != c2.get(cmpField)) {
					return(c1.get(cmpField) - c2.get(cmpField));
				}
				return(c1.compareTo(c2));
			}
		});

		return result;
	}
	
	/**
	 * Adds the fields specified with the associated value (e.g. HOUR, 12) to
	 * now until we find a date that is greater than the argument
	 * 
	 * @param now
	 * @param fields
	 * @return the next execution time in milliseconds, or -1 if there is no pattern item
	 */
	private long findNextExecution(Calendar now, int[] fields) {
		// Keeps the reference time, while now moves forward one step per outer pass.
		Calendar nowTest = (Calendar) now.clone();
		Iterator<Calendar> iter;
		long result = -1;
		boolean cnt = true;
		
		// Each pass tries every item within the current step, then advances one step. An empty
		// list returns -1.
		while(result == -1 && !m_whenCalendarItems.isEmpty()) {
			iter = m_whenCalendarItems.iterator();
			// The first item that qualifies wins, so the sorted order makes it the earliest in
			// this step.
			while (iter.hasNext() && cnt) {
				// Only the mode's fields are overwritten. The rest, including milliseconds, come
				// from now: from 12:00:00.500 with every-minutes "00", the result is 12:00:00.500.
				Calendar newCal = (Calendar) now.clone();
				Calendar cal = iter.next();
				for(int i = 0; i < fields.length; i++) {
					int fi = fields[i];
					newCal.set(fi, cal.get(fi));
				}
				// a day of month that this month lacks (e.g. the 31st) rolls over: skip it
				boolean dayExists = m_mode != MODE_EVERY_MONTHS || newCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);
				// A slot equal to the reference time counts as due, so callers pass the last run
				// plus a margin to get the next one.
				if (dayExists && !newCal.before(nowTest)) {
					result = newCal.getTime().getTime();
					cnt = false;
				}
			}
			// Step sizes: a minute, an hour, one day for both every-days and every-weeks, and a
			// month for every-months.
			now.add(getFieldIndexToAddForCurrentMode(), 1);
		}
		return result;
	}

	/**
	 * @return the index of the field to add for the current mode of execution (e.g. add
	 *         CALENDAR#HOUR to advance in the MODE_EVERY_HOURS
	 */
	private int getFieldIndexToAddForCurrentMode() {
		
		// Only called for recurring modes, so the 0 is never used as a step.
		if(m_mode == MODE_EVERY_MINUTES)
			return Calendar.MINUTE;
		else if(m_mode == MODE_EVERY_HOURS)
			return Calendar.HOUR;
		else if(m_mode == MODE_EVERY_DAYS)
			return Calendar.DAY_OF_WEEK;
		else if(m_mode == MODE_EVERY_WEEKS)
			return Calendar.DAY_OF_YEAR;
		else if(m_mode == MODE_EVERY_MONTHS)
			return Calendar.MONTH;
		else return 0;
	}
	
	/**
	 * (re)set a new recurrence pattern on this object
	 * 
	 * @param mode       The mode to set
	 * @param pattern    The pattern to set
	 * @return true if the mode or the pattern changed, false otherwise
	 * 
	 * @throws ParseException thrown if the pattern provided was wrong
	 */
	public boolean setRecurrencePattern(int mode, String pattern) throws ParseException {
	
		// The same mode and pattern leave the parsed items untouched and return false.
		if ((m_mode == mode) && (ObjectCompare.equals(m_pattern, pattern))) {
			return false;
		}
	
		// The mode is not checked: outside 0..5, initPattern throws
		// ArrayIndexOutOfBoundsException. If parsing throws, mode, cycle and pattern are already
		// updated while the item list keeps its previous content.
		m_mode = mode;
		m_cycle = getCycleAsString(m_mode);
		m_pattern = pattern;
		this.initPattern();
		return true;
	}
	
	/**
	 * Get the current mode
	 * 
	 * @return the mode
	 */
	public int getMode() {
		return m_mode;
	}
	
	/**
	 * Gets the time zone id associated with this recurrence pattern. 
	 * If the time zone id is the default one (as returned by {@link TimeZone#getDefault()}
	 * then this method returns null. 
	 * Otherwise this method returns the {@link TimeZone#getID()}.
	 * 
	 * @return the time zone id associated with this object, or null if the default one is used 
	 */
	public String getTimezoneID() {
		// Compares by ID, so a zone set explicitly to the default ID also yields null. Passing
		// null back to the constructor restores the default zone.
		if(!m_timeZone.getID().equals(TimeZone.getDefault().getID())) {
			return m_timeZone.getID();
		} else {
			return null;
		}
	}
	
	
	public static void main (String[] args) {
		try {
			Date fromDate;
			String pattern;
			String cycle;
			RecurrencePattern recurPattern;
			long nextExecutionTime;
			Calendar resCal;
			long lastExecutionTime;
			long nextExecutionTime2;
			Calendar resCal2;
			
			fromDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
			System.out.println("\nTest 1");
			pattern = "Mon 18:00:00,Wed 12:00:00";
			cycle = MODE_EVERY_WEEKS_AS_STRING;
			recurPattern = new RecurrencePattern(pattern, cycle);
			nextExecutionTime = recurPattern.computeNextExecution(fromDate.getTime());
			// Adds one second, since a slot equal to the reference time would be returned again.
			lastExecutionTime = nextExecutionTime + 1000;	// Jump to the next second
			nextExecutionTime2 = recurPattern.computeNextExecution(lastExecutionTime);
			resCal = Calendar.getInstance(Locale.getDefault());
			resCal.setTime(new Date(nextExecutionTime));
			resCal2 = Calendar.getInstance(Locale.getDefault());
			resCal2.setTime(new Date(nextExecutionTime2));
			System.out.println("Locale : " + Locale.getDefault());
			System.out.println("Next execution time : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal.getTime()));
			System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal2.getTime()));
			

			fromDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
			System.out.println("\nTest 2");
			pattern = "00";
			cycle = MODE_EVERY_MINUTES_AS_STRING;
			recurPattern = new RecurrencePattern(pattern, cycle);
			nextExecutionTime = recurPattern.computeNextExecution(fromDate.getTime());
			lastExecutionTime = nextExecutionTime + 1000;	// Jump to the next second
			nextExecutionTime2 = recurPattern.computeNextExecution(lastExecutionTime);
			resCal = Calendar.getInstance(Locale.getDefault());
			resCal.setTime(new Date(nextExecutionTime));
			resCal2 = Calendar.getInstance(Locale.getDefault());
			resCal2.setTime(new Date(nextExecutionTime2));
			System.out.println("Locale : " + Locale.getDefault());
			System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal.getTime()));
			System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal2.getTime()));

			fromDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.10 12:00:00.000");
			System.out.println("\nTest 3");
			pattern =   "00:00";
			cycle = MODE_EVERY_HOURS_AS_STRING;
			recurPattern = new RecurrencePattern(pattern, cycle);
			nextExecutionTime = recurPattern.computeNextExecution(fromDate.getTime());
			lastExecutionTime = nextExecutionTime + 1000;	// Jump to the next second
			nextExecutionTime2 = recurPattern.computeNextExecution(lastExecutionTime);
			resCal = Calendar.getInstance(Locale.getDefault());
			resCal.setTime(new Date(nextExecutionTime));
			resCal2 = Calendar.getInstance(Locale.getDefault());
			resCal2.setTime(new Date(nextExecutionTime2));
			System.out.println("Locale : " + Locale.getDefault());
			System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal.getTime()));
			System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal2.getTime()));

			System.out.println("\nTest 4 , bug : 313558");
			fromDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:SS.sss").parse("2008.10.13 12:00:00.000");
			pattern = "Tue 12:00:00,Wed 12:00:00,Thu 12:00:00";
			cycle = MODE_EVERY_WEEKS_AS_STRING;
			recurPattern = new RecurrencePattern(pattern, cycle);
			nextExecutionTime = recurPattern.computeNextExecution(fromDate.getTime());
			lastExecutionTime = nextExecutionTime + 1000;	// Jump to the next second
			nextExecutionTime2 = recurPattern.computeNextExecution(lastExecutionTime);
			resCal = Calendar.getInstance(Locale.getDefault());
			resCal.setTime(new Date(nextExecutionTime));
			resCal2 = Calendar.getInstance(Locale.getDefault());
			resCal2.setTime(new Date(nextExecutionTime2));
			System.out.println("Locale : " + Locale.getDefault());
			System.out.println("Next execution time  : " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal.getTime()));
			System.out.println("Next execution time 2: " + DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(resCal2.getTime()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One-time is valid even without a pattern. Other modes need non-empty pattern text, which is
	 * not parsed here.
	 */
	public boolean isValide() {
		if (m_mode == MODE_ONE_TIME) {
			return true;
		} else if (m_pattern == null || m_pattern.length() == 0) {
			return false;
		}
		return true;
	}
}
