package com.zaltadex.iwc.dashboard.service;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.charts.web.WebChartData;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.IgniteService;

/**
 * Service responsible for generating data for, and logic behind, the Dashboard's main Performance monitoring charts. 
 */
public interface PerformanceDashboardService extends IgniteService {

	/**
	 * Returns true if the specified Repository is permitted to view Charts, 
	 * considering the Repository's user's roles, privileges, etc.
	 * 
	 * @param repository
	 * @return True if the Repository is permitted to view Charts, and false otherwise. 
	 */
	public boolean isPermittedToViewCharts(Repository repository);

	/**
	 * Returns null when the repository may not view charts; otherwise the result comes from the
	 * wait time trend manager for the given product.
	 */
	public WebChartData getBiggestLosersChartData(Repository repository, IgniteProduct product);

	public WebChartData getBiggestWinnersChartData(Repository repository, IgniteProduct product);

	/**
	 * Throws on a null repository, returns null when not permitted, and treats a null product as
	 * PERFORMANCE. Charts for both products are built together and cached.
	 */
	public WebChartData getTopInstanceChartData(Repository repository, IgniteProduct product);
	
	/**
	 * Clear all previously generated charts so that they are generated again. 
	 */
	void clearChartCache();

}
