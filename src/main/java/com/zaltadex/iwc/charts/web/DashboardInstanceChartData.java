/*
 * Produces points for a dashboard wait-time chart in which each point carries a link to a
 * drill-down page for one server and one day. setCategoriesMap must run before any point is
 * rendered. It fills the day list that getDataElement indexes by category position, and through
 * setCategories it resets the totals that addSeries accumulates. The product passed to the
 * constructor picks which page the link targets.
 */
package com.zaltadex.iwc.charts.web;

import com.zaltadex.ignite.IgniteProduct;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p>Instances chart data that launches linked drilldown chart pages.</p>
 *
 */
public class DashboardInstanceChartData extends WaitTimeWebChartData {
    private IgniteProduct product;

    private List<Long> days;

    private DateFormat df = new SimpleDateFormat("MMM d");

    public DashboardInstanceChartData(IgniteProduct product) {
        this.product = product;
    }

    /**
     * Keys and values are copied in the map's iteration order, so position i of getDays matches
     * category i; a map with no defined order gives no defined category order.
     */
    public void setCategoriesMap(Map<Long, String> categoriesMap) {

        this.days = new ArrayList<Long>();
        List<String> categories = new ArrayList<String>();
        for (Map.Entry<Long, String> entry : categoriesMap.entrySet()) {
            this.days.add(entry.getKey());
            categories.add(entry.getValue());
        }
        setCategories(categories);
    }

    public List<Long> getDays() {
        return days;
    }

    @Override
    protected String getDataElement(Double data, int categoryIndex, String series) {
        StringBuilder sb = new StringBuilder();
        sb.append("{y:");
        if (data != null) {
            sb.append(formatDataValue(data));

            // A link is added only when the series was registered with an id and the day at this
            // index is non-null; otherwise the element is just {y:value}.
            Integer serverId = getSeriesId(series);
            Long day = days.get(categoryIndex);
            if (serverId != null && day != null) {
                String label;
                sb.append(",link:\"");
                // The label is the day formatted as month and day in the default locale, then
                // URL-encoded so that a space becomes +.
                label = df.format(new Date(day));
                try {
                    label = URLEncoder.encode(label, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    // keep the unencoded label
                }
                if (product == IgniteProduct.PERFORMANCE) {
                    //database.iwc?db_id=2&dType=8&dId=1441738800000&dName=Sep+9&pm=P
                    sb.append("database.iwc?db_id=").append(serverId).append("&dType=8&dId=").append(day).append("&dName=")
                            .append(label).append("&pm=P");
                }
                else {
                    //vmDatabaseCharts.iwc?db_id=1&action=1&res_cat=0&time=1441627200000!99Sep 8&pm=V
                    sb.append("vmDatabaseCharts.iwc?db_id=").append(serverId).append("&action=1&res_cat=0&time=").append(day).append("!99")
                            .append(label).append("&pm=V");
                }
                sb.append("\"");
            }
        } else {
            sb.append("null");
        }
        sb.append("}");

        return sb.toString();
    }

}
