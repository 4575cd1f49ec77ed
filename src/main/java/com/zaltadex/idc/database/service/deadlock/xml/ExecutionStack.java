package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames of a process's execution stack, in document order. The list is live and never null.
 */
public class ExecutionStack {
	private final List<Frame> frames = new ArrayList<>();
	
	public List<Frame> getFrames() {
		return frames;
	}
	
	/**
	 * Appends in the order given; duplicates and nulls are kept.
	 */
	public void addFrame(Frame frame) {
		frames.add(frame);
	}

	@Override
	public String toString() {
		return String.format("%s [frames=%s]", getClass().getSimpleName(), frames);
	}
}
