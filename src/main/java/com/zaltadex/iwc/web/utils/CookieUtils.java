/*
 * Builds and reads the application's long-lived browser cookies. Each named create method
 * URL-encodes its value as UTF-8 and passes it to createCookie with a 365-day lifetime. Each named
 * getter finds a cookie through getCookieValue, which compares URL-decoded names, and then
 * URL-decodes the value, so values written here come back in their original form. Sort cookies get
 * a product-specific name prefix on both the write and read side, and the two must stay in step.
 * getMetricChartCookieName derives a cookie name per database type and version, and
 * getMetricChartCookieValue splits such a cookie into '|'-separated entries.
 */
package com.zaltadex.iwc.web.utils;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;

public class CookieUtils
{
    public static final String TIMESLICE_COOKIE_NAME = "timeslice";
    public static final String REPO_COOKIE_NAME = "repoName";
    public static final String USER_COOKIE_NAME = "userName";
    public static final String DASH_BOARD_PAGE_REFRESH_COOKIE_NAME = "dashBoardPageRefresh";
    public static final String FIRST_TIME_COOKIE_NAME = "firstTime";
    public static final String VM_FIRST_TIME_COOKIE_NAME = "vmFirstTime";
    public static final String VM_EVENT_REQUEST_TYPE_COOKIE_NAME = "vmEventRequestType";
    public static final String PRODUCT_COOKIE_NAME = "product";
    /**
     * Prepended to the caller's sort cookie name when the product is PERFORMANCE;
     * VM_SORT_COOKIE_PREFIX is used for every other product, including null.
     */
    public static final String PERFORMANCE_SORT_COOKIE_PREFIX = "psrt_";
    public static final String VM_SORT_COOKIE_PREFIX = "vsrt_";
    public static final String SHOW_CHART_TIP = "showChartTip";
    public static final String COMPANY_COOKIE_NAME = "companyName";
    public static final String REQUESTOR_COOKIE_NAME = "requestorName";
    public static final String REQUESTOR_EMAIL_COOKIE_NAME = "requestorEmail";
    public static final String SALES_REP_COOKIE_NAME = "salesRep";
    public static final String END_USER_COMPANY_COOKIE_NAME = "getEndUserCompany";
    public static final String ANOMALY_NORMAL_BARS_COOKIE_NAME = "anomalyNormalBars";

    /**
     * Seconds in a day (86,400), the unit Cookie.setMaxAge expects.
     */
    public static final int DAY = 24 * 60 * 60;

    public static Cookie createCookie(String cookieName, String cookieValue, int numberOfDurationDays) {
        return createCookie(cookieName, cookieValue, numberOfDurationDays, false);
    }

    // Support Secure Cookies
    public static Cookie createCookie(String cookieName, String cookieValue, int numberOfDurationDays, boolean isSecure) {
        Cookie theCookie = new Cookie(cookieName, cookieValue);
        // Max age is in seconds, so 365 days gives 31,536,000. The int product overflows past
        // 24,855 days, since 86,400 × 24,856 exceeds Integer.MAX_VALUE. Under the servlet API, 0
        // days makes the browser delete the cookie, and a negative count makes it a session
        // cookie.
        theCookie.setMaxAge(DAY * numberOfDurationDays);
        // Browsers send secure cookies only over HTTPS; the three-argument overload always passes
        // false.
        theCookie.setSecure(isSecure);
        return theCookie;
    }

    public static Cookie createTimeSliceCookie(String timesliceCookieValue) {
        try {
            // Encoding turns characters that cookie values cannot hold, such as spaces and
            // semicolons, into + and %XX escapes, and getTimeSliceCookieValue reverses this. If
            // the encoder throws for the charset, the raw value is stored instead; the creators
            // below follow the same pattern.
            return createCookie(TIMESLICE_COOKIE_NAME, URLEncoder.encode(timesliceCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(TIMESLICE_COOKIE_NAME, timesliceCookieValue, 365);
        }
    }

    public static Cookie createRepoNameCookie(String repoCookieValue) {
        try {
            return createCookie(REPO_COOKIE_NAME, URLEncoder.encode(repoCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(REPO_COOKIE_NAME, repoCookieValue, 365);
        }
    }

    /**
     * The only named creator that passes a secure flag through.
     */
    public static Cookie createUserNameCookie(String userCookie, boolean isSecure) {
        try {
            return createCookie(USER_COOKIE_NAME, URLEncoder.encode(userCookie, "UTF-8"), 365, isSecure);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(USER_COOKIE_NAME, userCookie, 365, isSecure);
        }
    }

    public static Cookie createCompanyNameCookie(String companyCookieValue) {
        try {
            return createCookie(COMPANY_COOKIE_NAME, URLEncoder.encode(companyCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(COMPANY_COOKIE_NAME, companyCookieValue, 365);
        }
    }

    public static Cookie createRequestorNameCookie(String requestorCookieValue) {
        try {
            return createCookie(REQUESTOR_COOKIE_NAME, URLEncoder.encode(requestorCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(REQUESTOR_COOKIE_NAME, requestorCookieValue, 365);
        }
    }

    public static Cookie createRequestorEmailCookie(String requestorEmailCookieValue) {
        try {
            return createCookie(REQUESTOR_EMAIL_COOKIE_NAME, URLEncoder.encode(requestorEmailCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(REQUESTOR_EMAIL_COOKIE_NAME, requestorEmailCookieValue, 365);
        }
    }

    public static Cookie createSalesRepCookie(String salesRepCookieValue) {
        try {
            return createCookie(SALES_REP_COOKIE_NAME, URLEncoder.encode(salesRepCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(SALES_REP_COOKIE_NAME, salesRepCookieValue, 365);
        }
    }

    public static Cookie createEndUserCompanyCookieValue(String endUserCompanyCookieValue) {
        try {
            return createCookie(END_USER_COMPANY_COOKIE_NAME, URLEncoder.encode(endUserCompanyCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(END_USER_COMPANY_COOKIE_NAME, endUserCompanyCookieValue, 365);
        }
    }

    /**
     * For example, cookieName "grid" with PERFORMANCE becomes "psrt_grid". The name itself is
     * encoded too, and getCookieValue undoes that when matching.
     */
    public static Cookie createViewSortCookie(String sortCookieValue, String cookieName, IgniteProduct currentProduct) {
        String theCookieName = cookieName;
        if (IgniteProduct.PERFORMANCE == currentProduct) {
            theCookieName = PERFORMANCE_SORT_COOKIE_PREFIX + theCookieName;
        }
        else {
            theCookieName = VM_SORT_COOKIE_PREFIX + theCookieName;
        }
        try {
            return createCookie(URLEncoder.encode(theCookieName, "UTF-8"), URLEncoder.encode(sortCookieValue, "UTF-8"), 365);
        } catch (UnsupportedEncodingException e1) {
            return createCookie(theCookieName, sortCookieValue, 365);
        }
    }

    /**
     * Returns the raw, still-encoded value of the first cookie whose decoded name equals
     * cookieName. It returns null when either argument is null or nothing matches. Names are
     * decoded before comparing, so encoded names written by createViewSortCookie match their plain
     * form. A name that fails to decode is compared as it is.
     */
    public static String getCookieValue(Cookie[] cookies, String cookieName) {
        String cookieValue = null;
        String decodedCookieName = null;
        if ((null != cookies) && (null != cookieName)) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                try {
                    decodedCookieName = URLDecoder.decode(cookie.getName(), "UTF-8");
                } catch (Exception e) {
                    decodedCookieName = cookie.getName();
                }
                if (cookieName.equals(decodedCookieName)) {
                    cookieValue = cookie.getValue();
                    // First match wins; later cookies with the same decoded name are ignored.
                    break;
                }
            }
        }
        return cookieValue;
    }

    public static String[] getMetricChartCookieValue(Cookie[] cookies, String cookieName) {
        // The decoded cookie value holds the entries separated by '|'
        String[] ret = null;
        try {
            String value = getCookieValue(cookies, cookieName);
            if (value == null) {
                return null;
            }

            // The value is decoded before splitting. The pipe is escaped because split takes a
            // regex, in which a bare | would split between every character. For example, "a|b|c"
            // gives three entries, and String.split drops trailing empty entries, so "a|b|" gives
            // two.
            ret = URLDecoder.decode(value, "UTF-8").split("\\|");
        } catch (Exception e) {
            // Any decoding failure is reported as null, the same as a missing cookie.
            return null;
        }
        return ret;
    }

    public static String getVMEventRequestTypeCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, VM_EVENT_REQUEST_TYPE_COOKIE_NAME);
    }

    public static String getDashBoardPageRefreshCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, DASH_BOARD_PAGE_REFRESH_COOKIE_NAME);
    }

    public static String getTimeSliceCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, TIMESLICE_COOKIE_NAME);
    }

    public static String getRepoNameCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, REPO_COOKIE_NAME);
    }

    public static String getUserNameCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, USER_COOKIE_NAME);
    }

    public static String getCompanyNameCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, COMPANY_COOKIE_NAME);
    }

    public static String getRequestorNameCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, REQUESTOR_COOKIE_NAME);
    }

    public static String getRequestorEmailCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, REQUESTOR_EMAIL_COOKIE_NAME);
    }

    public static String getSalesRepCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, SALES_REP_COOKIE_NAME);
    }

    public static String getEndUserCompanyCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, END_USER_COMPANY_COOKIE_NAME);
    }

    public static String getFirstTimeCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, FIRST_TIME_COOKIE_NAME);
    }

    public static String getVMFirstTimeCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, VM_FIRST_TIME_COOKIE_NAME);
    }

    public static String getProductCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, PRODUCT_COOKIE_NAME);
    }

    public static String getShowChartTipCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, SHOW_CHART_TIP);
    }

    public static String getAnomalyNormalBarsCookieValue(Cookie[] cookies) {
        return getCookieValueDecode(cookies, ANOMALY_NORMAL_BARS_COOKIE_NAME);
    }

    /**
     * Shared by the named getters; a missing cookie yields null. If decoding throws, cookieValue
     * still holds the raw value from the lookup, so the undecoded value is returned after the
     * stack trace is printed.
     */
    private static String getCookieValueDecode(Cookie[] cookies, String name) {
        String cookieValue = null;
        try {
            cookieValue = getCookieValue(cookies, name);
            if (cookieValue != null) {
                cookieValue = URLDecoder.decode(cookieValue, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cookieValue;
    }

    /**
     * Builds the same prefixed name as createViewSortCookie, so values written there are found
     * here.
     */
    public static String getMainPageSortCookieValue(Cookie[] cookies, String cookieName, IgniteProduct currentProduct) {
        String theCookieName = cookieName;
        if (IgniteProduct.PERFORMANCE == currentProduct) {
            theCookieName = PERFORMANCE_SORT_COOKIE_PREFIX + theCookieName;
        }
        else {
            theCookieName = VM_SORT_COOKIE_PREFIX + theCookieName;
        }
        try {
            // If decoding fails for any reason, the lookup is repeated and the raw value is
            // returned, so a value that is not valid URL encoding comes back as stored.
            return URLDecoder.decode(getCookieValue(cookies, theCookieName), "UTF-8");
        } catch (Exception e) {}
        return getCookieValue(cookies, theCookieName);
    }


    // ************* //
    // *** Utils *** //
    // ************* //

    /**
     * Assembles a metric chart cookies name based on the database Type and Version
     * 
     * @param db to be used to calculate cookie name
     * @return Cookie Name
     */
    public static String getMetricChartCookieName(MonitoredDatabase db) {

        // db and its type must be non-null, because both are dereferenced before any check.
        DatabaseType databaseType = db.getDatabaseType();
        DatabaseVersion databaseVersion = db.getDatabaseVersion();

        // Whitespace is stripped from the type's string form, so the name holds no spaces.
        String name = "displayMetricsHashes_" + StringUtils.trimAllWhitespace(databaseType.toString());
        if(databaseVersion != null) {
            // By default the suffix is the major version alone; for example, major 11 gives "_11".
            // Only the cases below split a major version into two buckets.
            int versionNbr = databaseVersion.getMajorVersionNumber();

            String versionStr = String.valueOf(databaseVersion.getMajorVersionNumber());

            // Oracle 10 is split on the minor version: 10.1 maps to "10_below_10.2", and 10.2 or
            // later maps to "10_10.2_and_up".
            if(databaseType == DatabaseType.ORACLE) {
                if(versionNbr == 10) {
                    if(databaseVersion.getMinorVersionNumber() >= 2) {
                        versionStr = "10_10.2_and_up";
                    } else {
                        versionStr = "10_below_10.2";
                    }
                }
            }
            else if(databaseType == DatabaseType.SQLSERVER ){
                if(versionNbr == 8) {
                    // SQL Server 8 and 9 are split at a fixed build. A version that
                    // equalsOrGreater reports as at least 8.0.2039 (or 9.0.3175) gets the _and_up
                    // label, and any other gets _below_.
                    if(databaseVersion.equalsOrGreater(new int[]{8, 0, 2039})) {
                        versionStr = "8_8.0.2039_and_up";
                    } else {
                        versionStr = "8_below_8.0.2039";
                    }
                } else if(versionNbr == 9) {
                    if(databaseVersion.equalsOrGreater(new int[]{9, 0, 3175})) {
                        versionStr = "9_9.0.3175_and_up";
                    } else {
                        versionStr = "9_below_9.0.3175";
                    }
                }
            }
            else if(databaseType == DatabaseType.DB2) {
                if(versionNbr == 9) {
                    // DB2 9 is split on the minor version: 9.1 maps to "9_below_9.5", and 9.7 maps
                    // to "9_9.5_and_up".
                    if(databaseVersion.getMinorVersionNumber() >= 5) {
                        versionStr = "9_9.5_and_up";
                    } else {
                        versionStr = "9_below_9.5";
                    }
                }
            }
            name += "_" + versionStr;

        } else {
            // Without a version the name ends in "_unknownVersion", so all unversioned databases
            // of one type share a cookie.
            name += "_" + "unknownVersion";
        }

        return name;
    }


}
