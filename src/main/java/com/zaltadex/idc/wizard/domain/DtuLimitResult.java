package com.zaltadex.idc.wizard.domain;

/**
 * Result that contains values for applicable DTU limit for the database and consumed DTU of the
 * database. If DTU of the database can be projected to some future point in time then that value
 * is also included so that validation for this value can also be performed.
 * 
 */
public class DtuLimitResult {

	private boolean checkPerformed;
	private double currentDtuLimit;
	private double consumedDtu;
	private double projectedDtu;
	
	/**
	 * Both the limit and the projection are zero here, so isDtuLimitReached is false; check
	 * isCheckPerformed first.
	 */
	public static DtuLimitResult checkNotPerformed() {
		return new DtuLimitResult(false, 0.0, 0.0, 0.0);
	}
	
	/**
	 * Values are stored as given, with no check on their range.
	 */
	public static DtuLimitResult checkPerformed(double currentDtuLimit, double consumedDtu, double projectedDtu) {
		return new DtuLimitResult(true, currentDtuLimit, consumedDtu, projectedDtu);
	}
	
	private DtuLimitResult(boolean checkPerformed, double currentDtuLimit, double consumedDtu, double projectedDtu) {
		this.checkPerformed = checkPerformed;
		this.currentDtuLimit = currentDtuLimit;
		this.consumedDtu = consumedDtu;
		this.projectedDtu = projectedDtu;		
	}
	
	public boolean isCheckPerformed() {
		return checkPerformed;
	}

	public double getCurrentDtuLimit() {
		return currentDtuLimit;
	}
	
	public double getProjectedDtu() {
		return projectedDtu;
	}
	
	public double getConsumedDtu() {
		return consumedDtu;
	}
	
	/**
	 * We always check against projected DTU instead of average consumed DTU.
	 */
	public boolean isDtuLimitReached() {
		return projectedDtu > currentDtuLimit;
	}

	@Override
	public String toString() {
		return "DtuLimitResult{" +
			"checkPerformed=" + checkPerformed +
			", dtuLimitReached=" + isDtuLimitReached() +
			", currentDtuLimit=" + currentDtuLimit +
			", consumedDtu=" + consumedDtu +
			", projectedDtu=" + projectedDtu +
			'}';
	}
}
