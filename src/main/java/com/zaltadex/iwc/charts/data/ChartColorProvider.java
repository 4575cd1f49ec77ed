/*
 * Maps a series name to a ChartColor by checking, in order, a replaceable custom map, a fixed
 * table filled once in the static block, and a cache of earlier computed results. A name found in
 * none of these gets a generated color, and that result is then cached. A name shaped like
 * "waiting for ... lock" gets a shade whose green channel rotates. Any other name gets a hue
 * derived from a character sum and converted from HSV to RGB. A separate 24-entry palette serves
 * index-based lookups and also seeds the fixed colors for the two-character letter keys; all state
 * is static and shared by every caller.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;

import java.util.HashMap;
import java.util.Map;

public class ChartColorProvider {
	/**
	 * The lookup order decides which source wins: a custom entry overrides a fixed one for the
	 * same name, and a fixed one overrides anything cached or generated. Only generated colors are
	 * written to cachedColorMap, so custom and fixed colors are read live and a change to the
	 * custom map shows on the next call. Once the lookups miss, name must be non-null because
	 * startsWith is called on it.
	 */
	public static ChartColor getColor(String name) {
		ChartColor color = getCustomColor(name);
		
		if (color == null) {
			color = fixedColorMap.get(name);
			if (color == null) {
				color = cachedColorMap.get(name);
				if (color == null) {
					// The prefix and suffix checks are case-sensitive, so "waiting for row lock"
					// takes a lock shade while "Waiting for row lock" is hashed like any other
					// name.
					if (name.startsWith("waiting for") && name.endsWith("lock")) {
						color = getWaitingForLockColor();
					}
					if (color == null) {
						color = convertNameToColor(name);
					}
					
					// Caching matters most for lock shades: without it each call for the same name
					// would advance the shared green counter, and the name would change color
					// between calls.
					cachedColorMap.put(name, color);
				}
			}
		}
		
		return color;
	}
	
	public static ChartColor[] getColorPalette() {
		// Returns the backing array itself, not a copy, so writes into it change what
		// getColorFromPalette returns.
		return colorPalette;
	}
	
	public static ChartColor getColorFromPalette(int index) {
		// Negative indexes give BLACK, and indexes past the end wrap: with 24 entries, index 25
		// gives 25 % 24 = 1, DARK_GREEN, and index 48 gives DARK_BLUE.
		if (index < 0) { return ChartColor.BLACK; }
		else if (index >= colorPalette.length) {
			// loop colors if past array end
			index %= colorPalette.length;
		}
		
		return colorPalette[index];
	}
	
	private static ChartColor getCustomColor(String name) {
		// get a custom color
		return customColorMap.get(name);
	}
	
	public static void removeCustomColors() {
		// Empties the installed map in place; the next getColor then falls through to fixed,
		// cached or generated colors.
		customColorMap.clear();
	}
	
	/**
	 * The given map is installed as the backing map itself, not copied. Later changes the caller
	 * makes to it are seen by getColor, and removeCustomColors will clear the caller's own map. A
	 * null or empty argument instead empties whatever map is currently installed.
	 */
	public static void addCustomColors(Map<String, ChartColor> customColorMap) {
		if (customColorMap == null || customColorMap.isEmpty()) {
			removeCustomColors();
		}
		else {
			ChartColorProvider.customColorMap = customColorMap;
		}
	}
	
	private static ChartColor convertNameToColor(String name) {
		ChartColor chartColor;
		// Lowercasing makes both prefix checks case-insensitive, so "ALL OTHER waits" also gets
		// ALL_OTHER_COLOR; these results skip hashing but getColor still caches them.
		if (name.toLowerCase().startsWith("all other") || name.toLowerCase().startsWith("idle blockers")) {
			chartColor = ChartColor.ALL_OTHER_COLOR;
		}
		else {
			// 30 hues times 2 times 2 gives 120 slots; saturationCount only affects the slot
			// count, since saturation itself is fixed below.
			int hueCount = 30;
			int saturationCount = 2;
			int brightnessCount = 2;
			
			int total = 0;
			
			boolean isInteger;
			// parseLong accepts a leading sign, and text too long for a long throws and is treated
			// as text. An empty name also throws, so its total is 0, giving hue 0 and v 0.7, which
			// converts to about (0.7, 0.28, 0.28).
			try {
				Long.parseLong(name);
				isInteger = true;
			}
			catch (NumberFormatException e) {
				isInteger = false;
			}
			
			// make sure numbers aren't too similar in color
			for (int i=0, len=name.length(); i < len; i++) {
				// Weighting by position keeps digit permutations apart: "12" and "21" both sum to
				// 99 unweighted, but weighted they give 49+100 = 149 and 50+98 = 148.
				if (isInteger) {
					total += (name.charAt(i) * (i + 1));
				}
				else {
					total += name.charAt(i);
				}
			}
			
			int colorIndex = total % (hueCount * saturationCount * brightnessCount);
			
			// Dividing by 4 and rounding picks one of 31 steps, 0 to 30, each 12 degrees; step 30
			// gives 360, which convertHSVtoRGB folds back to 0. Example "ab": 97+98 = 195, 195 %
			// 120 = 75, 75/4 = 18.75 rounds to 19, so the hue is 228, and 75 is odd so v is 0.8.
			float h = 360F / hueCount * Math.round((float) colorIndex / (saturationCount * brightnessCount));
			// s: for saturation, use a fixed value (0.6) so we don't get too-dark and too-bright colors
			float s = colorIndex % 3 == 0 ? 0.6f : 0.6f;
			// v: for brightness options, choose fixed values close to the max (0.7 and 0.8) so we don't get too dark colors
			float v = colorIndex % 2 == 0 ? 0.7f : 0.8f;
			
			float[] rgb = convertHSVtoRGB(h, s, v);
			
			chartColor = new ChartColor(rgb);
		}
		
		return chartColor;
	}
	
	/**
	 * Converts HSV colors in the range 0 &lt; H &lt; 360, 0 &lt; S &lt; 1, 0 &lt; V &lt; 1
	 * 	to RGB colors in the range 0 &lt; R &lt; 1, 0 &lt; G &lt; 1, 0 &lt; B &lt; 1.
	 */
	private static float[] convertHSVtoRGB(float h, float s, float v) {
		float r = 0;
		float g = 0;
		float b = 0;
		float f;
		float p;
		float q;
		float t;
		
		// The integer part i picks one of six 60-degree sectors and f is the position inside it. A
		// negative h stays negative after %, so i falls outside 0..5, no case matches, and (0, 0,
		// 0) is returned.
		h = (h % 360) / 60;
		int i = (int)h;
		f = h - i;
		// p is the lowest channel, q falls and t rises across a sector, and each case puts v on
		// the dominant channel. For hue 228, s 0.6, v 0.8: h = 3.8, i = 3, f = 0.8, p = 0.32, q =
		// 0.416, so case 3 yields (0.32, 0.416, 0.8).
		p = v * (1 - s);
		q = v * (1 - s * f);
		t = v * (1 - s * (1 - f));
		
		switch (i) {
		case 0: 	r = v; 	g = t; 	b = p; 	break;
		case 1: 	r = q; 	g = v; 	b = p; 	break;
		case 2: 	r = p; 	g = v; 	b = t; 	break;
		case 3: 	r = p; 	g = q; 	b = v; 	break;
		case 4: 	r = t; 	g = p; 	b = v; 	break;
		case 5: 	r = v; 	g = p; 	b = q; 	break;
		}
		
		float[] rgb = new float[3];
		rgb[0] = r;
		rgb[1] = g;
		rgb[2] = b;
		
		return rgb;
	}
	
	/**
	 * One counter is shared by all lock names, while red 150 and blue 185 stay fixed. Returned
	 * green values run 30, 40, ..., 140 and then restart at 40, so the first cycle has 12 shades
	 * and later cycles have 11.
	 */
	private static int lastWaitingForLockGreenValue = 30;
	private static ChartColor getWaitingForLockColor() {
		ChartColor color = new ChartColor(150, lastWaitingForLockGreenValue, 185);
		lastWaitingForLockGreenValue += 10;
		// The test runs after the increment: returning 140 leaves 150, which resets to 40, so 140
		// is still used once per cycle.
		if (lastWaitingForLockGreenValue > 140) {
			lastWaitingForLockGreenValue = 40;
		}
		
		return color;
	}
	
	// create a color cycle of the "regular" colors (these will be used when the color palette needs to be "cycled")
	private static ChartColor[] colorPalette = new ChartColor[] {
		// "regular" colors
		ChartColor.DARK_BLUE,
		ChartColor.DARK_GREEN,
		new ChartColor(153, 0, 0),		// dark red
		ChartColor.DARK_MAGENTA,
		ChartColor.DARK_CYAN,
		ChartColor.DARK_GRAY,
		new ChartColor(85, 85, 255),	// blue
		new ChartColor(85, 255, 85),	// green
		new ChartColor(255, 85, 255),	// magenta (but not pink)
		new ChartColor(85, 255, 255),	// cyan
		ChartColor.GRAY,
		ChartColor.LIGHT_BLUE,
		ChartColor.LIGHT_GREEN,
		ChartColor.LIGHT_MAGENTA,
		ChartColor.LIGHT_CYAN,
		ChartColor.LIGHT_GRAY,
		ChartColor.VERY_DARK_BLUE,
		ChartColor.VERY_DARK_GREEN,
		ChartColor.VERY_DARK_MAGENTA,
		ChartColor.VERY_DARK_CYAN,
		ChartColor.VERY_LIGHT_BLUE,
		ChartColor.VERY_LIGHT_GREEN,
		ChartColor.VERY_LIGHT_MAGENTA,
		ChartColor.VERY_LIGHT_CYAN,
	};
	
	/**
	 * Holds only generated colors. If TimeoutHashMap drops an entry, the next getColor recomputes
	 * it: a hashed name gets the same color again, but a lock name gets the next shade from the
	 * counter.
	 */
	private static Map<String, ChartColor> cachedColorMap = new TimeoutHashMap<String, ChartColor>(86400000L, 3600000L);
	/**
	 * Filled only by the static block below; getColor reads it after the custom map and before the
	 * cache.
	 */
	private static Map<String, ChartColor> fixedColorMap = new HashMap<String, ChartColor>();
	private static Map<String, ChartColor> customColorMap = new HashMap<String, ChartColor>();
	static {
		fixedColorMap.put("RAC Overhead", new ChartColor(204, 0, 0));
		fixedColorMap.put("Other Waits", new ChartColor(0, 51, 153));
		ChartColor dimGray = new ChartColor(105, 105, 105);
		// "0" and "DDL or commits" share one ChartColor instance, as the other grouped names
		// further down do.
		fixedColorMap.put("0", dimGray);
		fixedColorMap.put("DDL or commits", dimGray);					// same thing as 0 for SQL
		ChartColor allOtherSQL = ChartColor.ALL_OTHER_COLOR;
		// "-1" needs this entry because the "all other" prefix rule in convertNameToColor does not
		// match it. "All other SQL" would reach the same color through that rule, but this entry
		// serves it first.
		fixedColorMap.put("-1", allOtherSQL);
		fixedColorMap.put("All other SQL", allOtherSQL);
		
		fixedColorMap.put("CPU", new ChartColor(0, 117, 0));
		fixedColorMap.put("Memory/CPU", new ChartColor(0, 117, 0));						// same thing as CPU for Top Activity
		
		fixedColorMap.put("log buffer space", new ChartColor(153, 0, 0));
		ChartColor redOrange = new ChartColor(255, 51, 0);	// same color for group of similar metrics
		fixedColorMap.put("log file sync", redOrange);
		fixedColorMap.put("log file switch (checkpoint incomplete)", redOrange);
		fixedColorMap.put("log file switch (archiving needed)", new ChartColor(255, 121, 75));
		fixedColorMap.put("log file switch completion", new ChartColor(255, 153, 51));
		ChartColor lightOrange = new ChartColor(255, 204, 102);	// same color for group of similar metrics
		fixedColorMap.put("redo writing", lightOrange);
		fixedColorMap.put("redo allocation", lightOrange);
		fixedColorMap.put("latch: redo writing", lightOrange);
		fixedColorMap.put("latch: redo allocation", lightOrange);
		ChartColor gray160 = new ChartColor(160, 160, 160);	// same color for group of similar metrics
		fixedColorMap.put("cache buffers chains", gray160);
		fixedColorMap.put("latch: cache buffers chains", gray160);
		fixedColorMap.put("cache buffers lru chain", new ChartColor(153, 153, 255));
		ChartColor indigo1 = new ChartColor(102, 102, 204);	// same color for group of similar metrics
		fixedColorMap.put("shared pool", indigo1);
		fixedColorMap.put("latch: shared pool", indigo1);
		ChartColor indigo2 = new ChartColor(153, 153, 204);	// same color for group of similar metrics
		fixedColorMap.put("library cache", indigo2);
		fixedColorMap.put("latch: library cache", indigo2);
		fixedColorMap.put("row cache objects", new ChartColor(102, 102, 153));
		
		fixedColorMap.put("buffer latch", new ChartColor(0, 0, 0));
		fixedColorMap.put("db file sequential read", new ChartColor(0, 51, 153));
		fixedColorMap.put("db file scattered read", new ChartColor(153, 204, 255));
		fixedColorMap.put("direct path read", new ChartColor(180, 255, 255));
		fixedColorMap.put("direct path write", new ChartColor(0, 102, 204));
		fixedColorMap.put("direct path write temp", new ChartColor(0, 102, 224));
		fixedColorMap.put("file open", new ChartColor(0, 131, 215));
		fixedColorMap.put("file identify", new ChartColor(0, 153, 255));
		fixedColorMap.put("write complete waits", new ChartColor(51, 51, 102));
		ChartColor veryLightCyan = new ChartColor(222, 255, 255);	// same color for group of similar metrics
		fixedColorMap.put("local write wait", veryLightCyan);
		fixedColorMap.put("ksfd: async disk IO", veryLightCyan);
		
		fixedColorMap.put("control file sequential read", new ChartColor(255, 204, 255));
		fixedColorMap.put("control file single write", new ChartColor(255, 153, 255));
		fixedColorMap.put("control file parallel write", new ChartColor(255, 153, 204));
		
		fixedColorMap.put("deadlock count", new ChartColor(50, 120, 250));
		fixedColorMap.put("buffer busy waits", new ChartColor(153, 102, 0));
		ChartColor dimOrange = new ChartColor(204, 153, 0);		// same color for group of similar metrics (kind of close to library cache, but it's okay)
		fixedColorMap.put("enqueue", dimOrange);
		fixedColorMap.put("enq: TX - contention", dimOrange);
		
		fixedColorMap.put("enq: CF - contention", new ChartColor(204, 163, 0));
		fixedColorMap.put("enq: US - contention", new ChartColor(204, 253, 0));
		fixedColorMap.put("sort segment request", new ChartColor(255, 204, 0));
		
		// oracle SQL*Net
		fixedColorMap.put("SQL*Net message to client", new ChartColor(210, 210, 0));
		fixedColorMap.put("SQL*Net more data to client", new ChartColor(255, 255, 153));
		fixedColorMap.put("SQL*Net message from client", new ChartColor(0, 102, 0));
		fixedColorMap.put("SQL*Net more data from client", new ChartColor(0, 153, 0));
		fixedColorMap.put("SQL*Net message from dblink", new ChartColor(102, 204, 51));
		
		// parallel waits
		fixedColorMap.put("rdbms ipc message", new ChartColor(153, 255, 102));
		fixedColorMap.put("rdbms ipc reply", new ChartColor(204, 255, 204));
		fixedColorMap.put("PX qref latch", new ChartColor(255, 170, 251));
		fixedColorMap.put("PX Deq: Parse Reply", new ChartColor(100, 60, 57));
		fixedColorMap.put("PX Deq: Join ACK", new ChartColor(100, 30, 94));
		fixedColorMap.put("PX Deq Credit: free buffer", new ChartColor(92, 12, 100));
		fixedColorMap.put("PX Deq: Table Q qref", new ChartColor(81, 14, 100));
		fixedColorMap.put("PX Deq: Table Q Get Keys", new ChartColor(100, 12, 69));
		
		// pipe get and undo segment extension
		fixedColorMap.put("pipe get", new ChartColor(190, 190, 190));
		fixedColorMap.put("undo segment extension", new ChartColor(125, 125, 125));
		
		ChartColor tan = new ChartColor(255, 219, 157);		// same color for group of similar metrics
		fixedColorMap.put("PL/SQL lock timer", tan);
		fixedColorMap.put("jobq slave wait", tan);
		
		fixedColorMap.put("null event", new ChartColor(153, 153, 153));
		fixedColorMap.put("MISCELLANEOUS", new ChartColor(153, 153, 153));
		
		// Sql Server:
		fixedColorMap.put("NETWORKIO", new ChartColor(255, 255, 0));
		fixedColorMap.put("WRITELOG", new ChartColor(137, 165, 78));
		fixedColorMap.put("ASYNC_NETWORK_IO", new ChartColor(210, 210, 0));
		fixedColorMap.put("OLEDB", new ChartColor(0, 102, 0));
		fixedColorMap.put("PAGEIOLATCH_SH", new ChartColor(0, 51, 153));
		fixedColorMap.put("PAGEIOLATCH_EX", new ChartColor(153, 204, 255));
		fixedColorMap.put("LCK_M_S", new ChartColor(180, 255, 255));
		fixedColorMap.put("LCK_M_X", new ChartColor(0, 102, 204));
		fixedColorMap.put("LCK_M_U", new ChartColor(0, 102, 224));
		fixedColorMap.put("FETCH", new ChartColor(0, 51, 153));
		fixedColorMap.put("LOCKWAIT", new ChartColor(204, 153, 0));
		
		// Postgres Top Activity
		fixedColorMap.put("waiting on CPU", new ChartColor(0, 117, 0));
		
		// Mysql Top SQL colors	// these are statuses of queries not metrics, so it's okay that the same color is used for more than one
		fixedColorMap.put("Executions", new ChartColor(103, 135, 213));
		fixedColorMap.put("after create", new ChartColor(80, 80, 80));
		fixedColorMap.put("altering table", new ChartColor(93, 93, 93));
		fixedColorMap.put("committing alter table to storage engine", new ChartColor(106, 106, 106));
		fixedColorMap.put("copy to tmp table", new ChartColor(119, 119, 119));
		fixedColorMap.put("creating index", new ChartColor(132, 132, 132));
		fixedColorMap.put("creating table", new ChartColor(145, 145, 145));
		fixedColorMap.put("discard_or_import_tablespace", new ChartColor(158, 158, 158));
		fixedColorMap.put("preparing for alter table", new ChartColor(171, 171, 171));
		fixedColorMap.put("rename", new ChartColor(184, 184, 184));
		fixedColorMap.put("rename result table", new ChartColor(197));
		fixedColorMap.put("setup", new ChartColor(210, 210, 210));
		
		// green statuses
		fixedColorMap.put("cleaning up", new ChartColor(50, 170, 50));
		fixedColorMap.put("flushing tables", new ChartColor(60, 200, 60));
		fixedColorMap.put("freeing items", new ChartColor(70, 230, 70));
		
		// red statuses
		fixedColorMap.put("closing tables", new ChartColor(150, 0, 0));
		fixedColorMap.put("logging slow query", new ChartColor(200, 0, 100));
		fixedColorMap.put("purging old relay logs", new ChartColor(200, 0, 150));
		fixedColorMap.put("reading from net", new ChartColor(175, 0, 0));
		fixedColorMap.put("sending data", new ChartColor(200, 25, 25));
		fixedColorMap.put("writing to net", new ChartColor(225, 0, 0));
		
		// purple statuses
		fixedColorMap.put("user lock", new ChartColor(100, 0, 150));
		fixedColorMap.put("system lock", new ChartColor(125, 0, 175));
		fixedColorMap.put("waiting for table flush", new ChartColor(150, 0, 200));
		fixedColorMap.put("waiting for tables", new ChartColor(175, 0, 225));
		
		// orange statuses
		fixedColorMap.put("analyzing", new ChartColor(255, 75, 25));
		fixedColorMap.put("optimizing", new ChartColor(255, 130, 45));
		fixedColorMap.put("statistics", new ChartColor(255, 100, 25));
		
		// tan statuses
		fixedColorMap.put("checking permissions", new ChartColor(210, 180, 140));
		fixedColorMap.put("execution of init_command", new ChartColor(222, 184, 135));
		fixedColorMap.put("fulltext initialization", new ChartColor(205, 133, 63));
		fixedColorMap.put("init", new ChartColor(139, 69, 19));
		fixedColorMap.put("opening tables", new ChartColor(160, 82, 45));
		fixedColorMap.put("preparing", new ChartColor(110, 55, 30));
		
		// blue statuses
		fixedColorMap.put("deleting from main table", new ChartColor(65, 105, 225));
		fixedColorMap.put("deleting from reference tables", new ChartColor(72, 61, 139));
		fixedColorMap.put("end", new ChartColor(135, 206, 250));
		fixedColorMap.put("executing", new ChartColor(0, 191, 255));
		fixedColorMap.put("login", new ChartColor(30, 144, 255));
		fixedColorMap.put("query end", new ChartColor(100, 149, 237));
		fixedColorMap.put("removing duplicates", new ChartColor(70, 130, 180));
		fixedColorMap.put("saving state", new ChartColor(176, 224, 230));
		fixedColorMap.put("searching rows for update", new ChartColor(0, 206, 209));
		fixedColorMap.put("sorting for group", new ChartColor(175, 220, 220));
		fixedColorMap.put("sorting for order", new ChartColor(175, 230, 230));
		fixedColorMap.put("sorting index", new ChartColor(175, 240, 240));
		fixedColorMap.put("sorting result", new ChartColor(175, 250, 250));
		fixedColorMap.put("update", new ChartColor(0, 0, 200));
		fixedColorMap.put("updating", new ChartColor(0, 0, 140));
		fixedColorMap.put("updating main table", new ChartColor(0, 25, 225));
		fixedColorMap.put("updating reference tables", new ChartColor(25, 25, 110));
		
		// gold statuses
		fixedColorMap.put("converting heap to myisam", new ChartColor(230, 190, 140));
		fixedColorMap.put("copying to group table", new ChartColor(220, 175, 50));
		fixedColorMap.put("copying to tmp table", new ChartColor(210, 150, 0));
		fixedColorMap.put("copying to tmp table on disk", new ChartColor(170, 145, 65));
		fixedColorMap.put("creating sort index", new ChartColor(200, 150, 120));
		fixedColorMap.put("creating tmp table", new ChartColor(190, 160, 110));
		fixedColorMap.put("removing tmp table", new ChartColor(190, 175, 130));
		
		// custom alarm levels
		fixedColorMap.put(AnomalyAlarmLevel.CRITICAL.getDisplay(), new ChartColor(221, 34, 41));
		fixedColorMap.put(AnomalyAlarmLevel.WARNING.getDisplay(), new ChartColor(234, 176, 57));
		fixedColorMap.put(AnomalyAlarmLevel.NORMAL.getDisplay(), new ChartColor(56, 176, 57));
		fixedColorMap.put(AnomalyAlarmLevel.NORMAL_NEGATIVE.getDisplay(), new ChartColor(56, 176, 57));		// same color as normal
		
		// letter colors done last; keys look like "C:" and "c:", one palette color per letter
		byte[] b = new byte[2];
		b[1] = ':';
		int i = 0;
		
		// letters C..Z
		char firstLetter = 'C';
		char lastLetter = 'Z';
		for (byte k = (byte) firstLetter; k <= (byte) lastLetter; k++, i++) {
			b[0] = k;
			fixedColorMap.put(new String(b), colorPalette[i]);
			// Adding 'a' - 'A' (32) turns the uppercase byte into its lowercase letter. For
			// example, "C:" and "c:" both get colorPalette[0], DARK_BLUE, and "Z:" and "z:" both
			// get index 23, VERY_LIGHT_CYAN.
			b[0] = (byte) (k + ('a' - 'A'));
			fixedColorMap.put(new String(b), colorPalette[i]);
		}
	}
}
