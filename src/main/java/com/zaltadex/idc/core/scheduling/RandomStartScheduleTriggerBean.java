package com.zaltadex.idc.core.scheduling;

import java.util.Random;

/**
 * A simple trigger bean that has a random start delay.
 */
public class RandomStartScheduleTriggerBean extends SchedulerAwareSimpleTriggerBean {

	/**
	 * Defines the following in seconds:
	 * @param fixedDelay The amount of up front fixed delay before the trigger starts.
	 * @param randomDeviationFromFixed This is the random value that the delay will be chosen from.
	 * @param increment The starting delay, chosen from the two values above, will increment by this amount.
	 */
	public RandomStartScheduleTriggerBean(final long fixedDelay, final long randomDeviationFromFixed, final long increment) {
		super();

		// Seconds become milliseconds here, so fixedDelay 60, deviation 30, increment 10 gives a
		// start delay of 60000, 70000 or 80000 ms.
		super.setStartDelay(randomize(fixedDelay * 1000L, randomDeviationFromFixed * 1000L, increment * 1000L));
	}

	private long randomize(final long minutesFixed, final long varianceRange, final long increment) {
		// The deviation is cut into whole steps of increment; nextInt needs a positive bound, so a
		// deviation smaller than increment gives zero steps and nextInt throws, and an increment
		// of zero divides by zero.
		int increments = (int) (varianceRange / increment);
        final long offset = new Random().nextInt(increments);
        return minutesFixed + offset * increment;

	}

	/**
	 * setStartDelay not supported here, use the constructor.
	 */
	@Override
	public void setStartDelay(long startDelay) {
		// Blocked because the delay is fixed once in the constructor, which calls the superclass
		// setter directly.
		throw new UnsupportedOperationException("setStartDelay() is not supported by this class, use the constructor.");
	}
}
