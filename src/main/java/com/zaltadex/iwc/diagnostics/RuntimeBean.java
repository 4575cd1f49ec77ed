/*
 * Reports details of the running JVM for diagnostics, read from the platform RuntimeMXBean. The
 * constructor takes one snapshot of the system properties and splits it into two key-sorted maps
 * with password-like values masked. Later getters return those maps as they are, so property
 * changes after construction are not seen. VM names, spec, start time and uptime are read live
 * from the bean on each call, and the class path is built by walking the class loader chain.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RuntimeBean {
	private RuntimeMXBean runtimeMXBean;
	private Map<String, String> dpaProps;
	private Map<String, String> otherProps;
	
	RuntimeBean() {
		this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        Map<String, String> sysProps = runtimeMXBean.getSystemProperties();
        // Keys containing "zaltadex" or "telletix" (case-sensitive) go to dpaProps, every other
        // key goes to otherProps; each property lands in exactly one map.
        Predicate<Map.Entry<String, String>> dpaPredicate = (e -> e.getKey().contains("zaltadex") || e.getKey().contains("telletix"));
        // Sorting before collecting into a LinkedHashMap keeps the keys in alphabetical order in
        // the result. The merge function is required only to reach the map-supplier overload,
        // because entry-set keys are unique. The key is lower-cased before the check, so
        // "db.Password" gets "*****" as its value.
        this.dpaProps = sysProps.entrySet().stream().filter(dpaPredicate).sorted(Map.Entry.comparingByKey()).collect(
				Collectors.toMap(Map.Entry::getKey,
						e -> !e.getKey().toLowerCase().contains("password") ? e.getValue() : "*****",
						(u, v) -> u, 
						LinkedHashMap::new));
        this.otherProps = sysProps.entrySet().stream().filter(dpaPredicate.negate()).sorted(Map.Entry.comparingByKey()).collect(
				Collectors.toMap(Map.Entry::getKey,
						e -> !e.getKey().toLowerCase().contains("password") ? e.getValue() : "*****",
						(u, v) -> u,
						LinkedHashMap::new));
	}

	public String getVmName() {
		return runtimeMXBean.getVmName();
	}

	public String getVmVendor() {
		return runtimeMXBean.getVmVendor();
	}

	public String getVmVersion() {
		return runtimeMXBean.getVmVersion();
	}

	public String getSpecName() {
		return runtimeMXBean.getSpecName();
	}

	public String getSpecVendor() {
		return runtimeMXBean.getSpecVendor();
	}

	/**
	 * Any exception during the walk is appended as text instead of thrown, so the result can hold
	 * some entries followed by the error message.
	 */
	public String getClassPath() { //ensure ordered display by looping from current classloader to parent
		StringBuilder b = new StringBuilder();
		try {
			logClasspath(b, getClass().getClassLoader());
		} catch (Exception e) {
			b.append("Error getting classpath: "+e.getMessage());
		}
		return b.toString();
	}
	/**
	 * A loader that is not a URLClassLoader adds nothing, but its parents are still visited. A
	 * separator goes before every entry except the first in the whole builder, so entries from
	 * different loaders run together as one path string.
	 */
	private void logClasspath(StringBuilder b, ClassLoader cl) {
	    if(cl instanceof URLClassLoader) {
	        URLClassLoader ucl = (URLClassLoader)cl;
	        for(URL url : ucl.getURLs()) {
	        	if (b.length() > 0) {
	        		b.append(getClassPathSeparator());
	        	}
	        	b.append(new File(url.getFile()).getAbsolutePath());
	        }
	    }
	    if(cl.getParent() != null) {
	        logClasspath(b, cl.getParent());
	    }
	}
	
	/**
	 * Only the first '=' splits key from value, and an argument starting with '=' is left
	 * unchanged. For example "-Ddb.Password=x" becomes "-Ddb.Password=*****".
	 */
	public List<String> getInputArguments() {
		// A "-Dkey=value" argument whose key contains "password" in any case shows asterisks, as
		// the system properties do.
		return runtimeMXBean.getInputArguments().stream()
				.map(a -> a.indexOf('=') > 0 && a.substring(0, a.indexOf('=')).toLowerCase().contains("password")
						? a.substring(0, a.indexOf('=') + 1) + "*****" : a)
				.collect(Collectors.toList());
	}

	/**
	 * Each whole unit is subtracted from the end before the next smaller unit is measured, so
	 * every part is a remainder. A zero part is still printed once a larger part has appeared, and
	 * seconds are always printed. For example, 3,605,000 ms gives hours 1 and minutes 0, which
	 * prints "1h 0m 5s", while 45,000 ms prints only "45s".
	 */
	public String getUptime() {
		StringBuilder sb = new StringBuilder();
		long startTime = runtimeMXBean.getStartTime();
		long uptime = runtimeMXBean.getUptime();
		ZonedDateTime begin = DateTimeUtils.zdtFromMillis(startTime);
		ZonedDateTime end = DateTimeUtils.zdtFromMillis(startTime + uptime);
		long days;
		long hours;
		long minutes;

		if ((days = ChronoUnit.DAYS.between(begin, end)) > 0) {
			end = end.minusDays(days);
			sb.append(days).append("d ");
		}
		if ((hours = ChronoUnit.HOURS.between(begin, end)) > 0) {
			end = end.minusHours(hours);
			sb.append(hours).append("h ");
		} else if (days > 0) {
			sb.append("0h ");
		}
		if ((minutes = ChronoUnit.MINUTES.between(begin, end)) > 0) {
			end = end.minusMinutes(minutes);
			sb.append(minutes).append("m ");
		} else if (days + hours > 0) {
			sb.append("0m ");
		}
		sb.append(ChronoUnit.SECONDS.between(begin, end)).append("s");
		return sb.toString();
	}
	
	public String getStartTime() {
		return DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(runtimeMXBean.getStartTime()));
	}

	public Map<String, String> getSystemPropertiesDpa() {
		return dpaProps;
	}

	public Map<String, String> getSystemPropertiesOther() {
		return otherProps;
	}

    /**
     * Read from this JVM's live System properties, not from the snapshot taken in the constructor.
     */
    public String getJavaVersion() {
    	return System.getProperty("java.version");
    }
    public String getClassPathSeparator() {
    	return System.getProperty("path.separator");
    }
}
