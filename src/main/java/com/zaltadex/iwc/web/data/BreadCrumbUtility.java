package com.zaltadex.iwc.web.data;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Helper methods for bread crumbs.
 */
public class BreadCrumbUtility {
	private static final Logger LOGGER = LoggerFactory.getLogger(BreadCrumbUtility.class);

	/**
	 * Formatting type for time data.
	 */
	public enum FORMAT_TIME_TYPE {
		SHORT_HOUR, SHORT_MINUTE, SHORT_SECOND
	}

	/**
	 * Gets a list of bread crumb objects from the bread crumb encoded string from the request.
	 *
	 * @param bcOrder The bread crumb value string from the request
	 * @return A list of bread crumb objects that represents the string.
	 */
	public static BreadCrumb[] getBreadCrumbListFromBCOrder(String bcOrder) {
		ArrayList<BreadCrumb> bcList = new ArrayList<BreadCrumb>();
		addBCOrderToBreadCrumbList(bcList, bcOrder);
		return bcList.toArray(new BreadCrumb[bcList.size()]);
	}

	/**
	 * Adds bread crumbs to a list. The method does not evaluate parent values so the path to this point must be passed
	 * as the bcOrder argument.
	 *
	 * @param breadCrumbList The list to add parameters to
	 * @param bcOrder The bread crumb values (starting from the parent bread crumb)
	 */
	public static void addBCOrderToBreadCrumbList(ArrayList<BreadCrumb> breadCrumbList, String bcOrder) {
		if ((bcOrder == null) || bcOrder.isEmpty()) {
			return;
		}
		// Crumbs are separated by ";99" and fields by "!99", in the order id, value, display name,
		// then optional ts and subTs. "1!995!99A;992!997!99B" gives two crumbs.
		String[] bcA = bcOrder.split(";99");
		String newBCOrder = null;
		for (int i = 0; i < bcA.length; i++) {
			// Each crumb gets the encoded prefix up to and including itself as its own bcOrder.
			newBCOrder = (newBCOrder != null ? newBCOrder + ";99" + bcA[i] : bcA[i]);
			String[] bcArg = bcA[i].split("!99");
			// The parent is the crumb added just before, so list order is chain order.
			BreadCrumb parent = (!breadCrumbList.isEmpty() ? breadCrumbList.get(breadCrumbList.size() - 1) : null);
			// Each crumb needs at least three fields, or the array index fails.
			BreadCrumb bc = new BreadCrumb(bcArg[2], bcArg[0], bcArg[1], newBCOrder, parent, null, null);
			breadCrumbList.add(bc);
			LOGGER.debug("Adding bread crumb {} with value *{}* url {}", new Object[]{bcArg[0], bcArg[2], bc.getUrl()});
		}
	}

	/**
	 * Adds bread crumbs to a list. The method does not evaluate parent values so the path to this point must be passed
	 * as the bcOrder argument. This method is only for the timeslice sub sections.
	 *
	 * @param breadCrumbList The list to add parameters to
	 * @param bcOrder The bread crumb values (starting from the parent bread crumb)
	 */
	public static void addBCOrderToBreadCrumbListForSubTimeSlice(ArrayList<BreadCrumb> breadCrumbList, String bcOrder) {
		if ((bcOrder == null) || bcOrder.isEmpty()) {
			return;
		}
		String[] bcA = bcOrder.split(";99");
		String newBCOrder = null;
		String action = "0";
		for (int i = 0; i < bcA.length; i++) {
			newBCOrder = (newBCOrder != null ? newBCOrder + ";99" + bcA[i] : bcA[i]);
			String[] bcArg = bcA[i].split("!99");
			BreadCrumb parent = (!breadCrumbList.isEmpty() ? breadCrumbList.get(breadCrumbList.size() - 1) : null);
			BreadCrumb bc = new BreadCrumb(bcArg[2], bcArg[0], bcArg[1], newBCOrder, parent, null, null);
			// Once a timeslice crumb appears, action stays "3" for it and every later crumb.
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArg[0])) {
				action = "3";
			}

			// Any "&action=0" is removed before the chosen action is appended, so the URL carries
			// one action.
			String url = bc.getUrl().replaceAll("&action=0", "") + "&action=" + action;
			// Add the original start and end times ts value = time !99 endtime !99
			if (bcArg.length > 3) {
				url += "&ts=" + bcArg[3];
			}
			if (bcArg.length > 4) {
				url += "&subTs=" + bcArg[4];
			}
			// overwrite the url with what we want it to be
			bc.setOverrideUrl(url);

			breadCrumbList.add(bc);
			LOGGER.debug("Adding bread crumb {} with value *{}* url {}", new Object[]{bcArg[0], bcArg[2], bc.getUrl()});
		}
	}

	/**
	 * Returns the second last time value from the Timeslice bread crumb.
	 *
	 * @param bcOrder All the bread crumbs for this request
	 * @param startTime the start time of the data set
	 * @param endTime the end time of the data set
	 * @return String array with time (start time) and duration
	 */
	public static String[] getPreviousTimeAndTimeSlice(String bcOrder, String startTime, String endTime) {
		// Fields follow the crumb layout: timeslice id, start, empty name, end, empty subTs.
		String[] defaultArray = new String[]{String.valueOf(DataDimension.TIMESLICE.toInt()), startTime, "", endTime, ""};
		if (!StringUtils.hasText(bcOrder)) {
			return defaultArray;
		}
		String[] bcA = bcOrder.split(";99");
		// With a single crumb there is no earlier one, so the default is returned.
		if (bcA.length <= 1) {
			return defaultArray;
		}

		ArrayList<String[]> bcList = new ArrayList<String[]>();
		for (int i = 0; i < bcA.length; i++) {
			String[] bcArgs = bcA[i].split("!99");
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArgs[0])) {
				bcList.add(bcArgs);
			}
		}
		int timesliceSize = bcList.size();
		if (timesliceSize > 1) {
			// The second-to-last timeslice crumb, i.e. the one before the current zoom level.
			return bcList.get(timesliceSize - 2);
		}
		return defaultArray;

	}

	/**
	 * This method update the last time slice bread crumb with the new time given.
	 *
	 * @param bcOrder the encoded bichain bread crumb from the request
	 * @param newStartTime the new start time and duration to replace the old one
	 * @return the updated bread crumb string
	 */
	public static String updateLastBreadCrumbTimeWithNewTime(String bcOrder, String[] newStartTime) {
		String newBCOrder = "";
		if (!StringUtils.hasText(bcOrder)) {
			return newBCOrder;
		}
		String[] bcA = bcOrder.split(";99");
		int index = bcA.length - 1;
		// get the last occurrence of the timeslice crumb
		boolean changed = true;
		// Rebuilds from the end backwards. The flag makes sure only the last timeslice crumb is
		// replaced. That crumb needs five fields, and newStartTime[1] goes to the value slot while
		// [0] goes to the name slot.
		for (int i = index; i >= 0; i--) {
			String[] bcArgs = bcA[i].split("!99");
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArgs[0]) && changed) {
				String newElement = bcArgs[0] + "!99" + newStartTime[1] + "!99" + newStartTime[0] + "!99" + bcArgs[3] + "!99" + bcArgs[4];
				if (StringUtils.hasText(newBCOrder)) {
					newBCOrder = newElement + ";99" + newBCOrder;
				} else {
					newBCOrder = newElement;
				}
				changed = false;
			} else {
				if (StringUtils.hasText(newBCOrder)) {
					newBCOrder = bcA[i] + ";99" + newBCOrder;
				} else {
					// First piece built, so there is no separator yet.
					newBCOrder = bcA[i] + newBCOrder;
				}
			}
		}
		return newBCOrder;
	}

	/**
	 * This method changes all the time slice days in a bichain set to the new day
	 *
	 * @param bcOrder the encoded bread crumb from the request
	 * @param day the new day
	 * @return the updated bread crumb string
	 */
	public static String updateBreadCrumbTimeWithNewDay(String bcOrder, long day) {
		String newBCOrder = "";
		if (!StringUtils.hasText(bcOrder)) {
			// A null or blank input comes back unchanged.
			newBCOrder = bcOrder;
			return newBCOrder;
		}
		String[] bcA = bcOrder.split(";99");
		for (int i = 0; i < bcA.length; i++) {
			String[] bcArgs = bcA[i].split("!99");
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArgs[0])) {
				// get the time at midnight for the report
				long midTime = DateTimeUtils.getTimeAtMidnight(Long.parseLong(bcArgs[1]));
				// add the difference to the new day
				long newStartTime = Long.parseLong(bcArgs[1]) - midTime + day;
				if (StringUtils.hasText(newBCOrder)) {
					newBCOrder += ";99" + bcArgs[0] + "!99" + newStartTime;
				} else {
					newBCOrder += bcArgs[0] + "!99" + newStartTime;
				}
				// Fields from index 2 onward are copied unchanged.
				for (int ii = 0; ii < bcArgs.length; ii++) {
					if (ii > 1) {
						newBCOrder += "!99" + bcArgs[ii];
					}
				}
			} else {
				if (StringUtils.hasText(newBCOrder)) {
					newBCOrder += ";99" + bcA[i];
				} else {
					newBCOrder += bcA[i];
				}
			}
		}
		return newBCOrder;
	}

	/**
	 * For new request from summary page
	 *
	 * @param bcOrder the encoded bread crumb from the request
	 * @param startTime the start time of the data set
	 * @param endTime the end time of the data set
	 * @return A array with the start time and duration
	 */
	public static String[] getLastBCTime(String bcOrder, String startTime, String endTime) {
		// set the initial value to be the complete report time
		String[] time = new String[]{String.valueOf(DataDimension.TIMESLICE.toInt()), startTime, "", endTime, ""};
		if ((bcOrder == null) || bcOrder.isEmpty()) {
			return time;
		}
		String[] bcA = bcOrder.split(";99");
		String newBCOrder = null;
		// Get the last (value) occurence of the Time slice
		for (int i = 0; i < bcA.length; i++) {
			newBCOrder = (newBCOrder != null ? newBCOrder + ";99" + bcA[i] : bcA[i]);
			String[] bcArgs = bcA[i].split("!99");
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArgs[0])) {
				// A later timeslice crumb overwrites an earlier one, so the last one wins.
				time = bcArgs;
			}
		}
		return time;
	}

	/**
	 * This method converts the time format timeslice bread crumbs for ng to formatted times for readability
	 *
	 * @param bcOrder the encoded bread crumb from the request
	 * @return the bread crumb string with formatted times
	 */
	public static String updateBreadCrumbFormatedTimes(String bcOrder) {
		String newBCOrder = "";
		if (!StringUtils.hasText(bcOrder)) {
			return newBCOrder;
		}
		String[] bcA = bcOrder.split(";99");
		String newBC = "";
		String spacer = "";
		String delimeter = "";
		for (int i = 0; i < bcA.length; i++) {
			String[] bcArgs = bcA[i].split("!99");
			if (String.valueOf(DataDimension.TIMESLICE.toInt()).equals(bcArgs[0])) {
				// build the timestamp for this crumb
				String newTime = "";
				for (int ii = 0; ii < bcArgs.length; ii++) {
					// Field 2 becomes a readable range. The start is field 1 and the duration is
					// the last field in seconds: 30 gives 30000 ms, under 60000, so the seconds
					// format is used.
					if (ii == 2) {
						// duration of the time slice
						long duration = Long.parseLong(bcArgs[(bcArgs.length - 1)]) * 1000;
						FORMAT_TIME_TYPE sizeType = FORMAT_TIME_TYPE.SHORT_MINUTE;
						if (60000 > duration) {
							sizeType = FORMAT_TIME_TYPE.SHORT_SECOND;
						}
						// Show the range of time that has been selected
						newBC += newTime + spacer + getFormatedTime(bcArgs[1], duration, sizeType);
					} else {
						newBC += newTime + spacer + bcArgs[ii];
					}
					// reset
					newTime = "";
					spacer = "!99";
				}
				newBCOrder += delimeter + newBC;
				// Switch to the BC delimeter
				delimeter = ";99";
			} else {
				newBCOrder += delimeter + bcA[i];
				delimeter = ";99";
			}
			// reset
			newBC = "";
			spacer = "";
		}
		return newBCOrder;

	}

	public static BreadCrumb getBreadCrumbById(BreadCrumb[] bca, String id) {
		if (bca != null) {
			for (int i = 0; i < bca.length; i++) {
				// Returns the first crumb whose id matches, or null.
				if (bca[i].getId().equals(id)) {
					return bca[i];
				}
			}
		}
		return null;
	}

	public static String getFormattedDay(String time) {
		long timeL = Long.parseLong(time);
		return DateFormatFactory.getShortDayFormat().format(new Date(timeL));
	}

	public static String getFormatedTime(String time, long duration, FORMAT_TIME_TYPE timeType) {
		SimpleDateFormat sdf = null;
		switch (timeType) {
		case SHORT_MINUTE:
			sdf = DateFormatFactory.getShortTimeSliceMinuteFormat();
			break;
		case SHORT_SECOND:
			sdf = DateFormatFactory.getShortTimeSliceSecondFormat();
			break;
		// Also covers SHORT_HOUR.
		default:
			sdf = DateFormatFactory.getShortTimeSliceHourFormat();
		}
		String date1 = (sdf.format(new Date(Long.parseLong(time))));
		// The end of the range is the start plus the duration in milliseconds.
		long endTime = Long.parseLong(time) + duration;
		String date2 = (sdf.format(new Date(endTime)));
		return date1 + "-" + date2;
	}

}
