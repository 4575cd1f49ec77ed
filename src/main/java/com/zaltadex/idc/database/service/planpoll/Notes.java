/*
 * Converts the plan notes of one explain plan into display-ready PlanNoteResults. Each incoming
 * PlanNote is looked up by name in notesMap, and that Note renders it. Names in dopKeys are held
 * back and merged into a single degree-of-parallelism result, which is appended after all other
 * results and carries fixed HTML help text. The map and lists are plain bean properties that
 * callers fill through the setters before getPlanNoteResults is used.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.iwc.explainplans.domain.PlanNote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class Notes implements Serializable
{	
	private static final long serialVersionUID = -8402183848841219496L;

	/**
	 * Keyed by plan note name; a PlanNote whose name has no entry here yields no result at all,
	 * and this includes DOP notes.
	 */
	private Map<String, Note> notesMap = new HashMap<String, Note>();
	private List<String> excludedNotes = new ArrayList<String>();
	/**
	 * Names treated as degree-of-parallelism notes; they are tested with contains, so duplicates
	 * in the list change nothing.
	 */
	private List<String> dopKeys = new ArrayList<String>();

	public Map<String, Note> getNotes() {
		return notesMap;
	}
	
	public void setNotes(Map<String, Note> notes) {
		this.notesMap = notes;
	}
	
	public List<String> getExcludedNotes() {
		return excludedNotes;
	}

	public void setExcludedNotes(List<String> excludedNotes) {
		this.excludedNotes = excludedNotes;
	}

	public List<String> getDopKeys() {
		return dopKeys;
	}
	
	public void setDopKeys(List<String> dopKeys) {
		this.dopKeys = dopKeys;
	}
	
	/**
	 * Returns a list of display ready result PlanNotes based on the planNotes passed in. The DOP notes are
	 * combined into a single result.
	 * @param databaseVersion
	 * @param planNotes
	 * @return List<PlanNoteResult> the results of the planNotes (aka notes).
	 */
	
	public List<PlanNoteResult> getPlanNoteResults(DatabaseVersion databaseVersion, List<PlanNote> planNotes) {
		List<PlanNoteResult> planNoteResults = new ArrayList<PlanNoteResult>();
		List<PlanNote> dop = new ArrayList<PlanNote>();
		// A null or empty planNotes skips the loop, and an empty list is returned.
		if (planNotes != null && !planNotes.isEmpty()) {
			PlanNoteResult planNoteResult = null;
			Note note = null;
			for (PlanNote planNote : planNotes) {
				// For example, with notes named "x" and "dop", both mapped and only "dop" in
				// dopKeys, "x" is rendered here and "dop" is deferred to getDopNote.
				note = notesMap.get(planNote.getName());
				if (note != null) {
					if (isDop(planNote)) {
						// need all the dop notes to build a message.
						dop.add(planNote);
					} else {
						planNoteResult = note.getPlanNoteResult(databaseVersion, planNote);
						if (planNoteResult != null) {
							planNoteResults.add(planNoteResult);
						}
					}
				}
			}
		}
		// now create the dop planNoteResult
		if (!dop.isEmpty()) {
			// The combined DOP result is always last, after the non-DOP results, which keep their
			// input order.
			PlanNoteResult dopNoteResult = getDopNote(databaseVersion, dop);
			if (dopNoteResult != null) {
				planNoteResults.add(dopNoteResult);
			}
		}

		return planNoteResults;
	}
	
	private boolean isDop(PlanNote planNote) {
		return dopKeys.contains(planNote.getName());
	}
	
	private void getPlanNoteResultForDop(DatabaseVersion databaseVersion, PlanNote planNote, Note note, StringBuilder sb) {
		PlanNoteResult planNoteResult = note.getPlanNoteResult(databaseVersion, planNote);
		if (planNoteResult != null) {
			// A single space is inserted only when something is already in the builder; a null
			// render leaves the builder untouched.
			sb.append(sb.length() > 0 ? " " : "").append(planNoteResult.getMsg());
		}
	}
	
	private PlanNoteResult getDopNote(DatabaseVersion databaseVersion, List<PlanNote> dop) {
		PlanNote derivedCpuDop = null, derivedIoDop = null, dopOpReason = null, dopNote = null, dopReason = null;
		// pull the dop planNotes we need to build the message
		for (PlanNote d : dop) {
			// If two notes share a name, the later one overwrites the earlier. dopKeys names
			// outside these five cases are collected but contribute nothing here.
			switch (d.getName()) {
			case "derived_cpu_dop":
				derivedCpuDop = d;
				break;
			case "derived_io_dop":
				derivedIoDop = d;
				break;
			case "dop_op_reason":
				dopOpReason = d;
				break;
			case "dop":
				dopNote = d;
				break;
			case "dop_reason":
				dopReason = d;
				break;
			}
		}		
		StringBuilder sb = new StringBuilder();
		// start with derived, if present
		if (derivedCpuDop != null && derivedIoDop != null) {
			
			// The derived pair contributes only when the CPU and IO notes are both present and
			// both render non-null, and the CPU message comes first; either one alone adds
			// nothing.
			Note note = notesMap.get(derivedCpuDop.getName());
			
			if (note != null) {
				
				PlanNoteResult planNoteResult = note.getPlanNoteResult(databaseVersion, derivedCpuDop);
				// The IO note is rendered with its own Note entry.
				PlanNoteResult planNoteResult2 = notesMap.get(derivedIoDop.getName()).getPlanNoteResult(databaseVersion, derivedIoDop);
				if (planNoteResult != null && planNoteResult2 != null) {
					sb.append(planNoteResult.getMsg()).append(" ").append(planNoteResult2.getMsg());
				}
			}
		}
		// the next 3, if present
		if (dopOpReason != null)  getPlanNoteResultForDop(databaseVersion, dopOpReason, notesMap.get(dopOpReason.getName()), sb);
		// The final message order is derived CPU, derived IO, op reason, dop, reason, joined by
		// single spaces. For example, derived "A" and "B" plus dop "C" gives "A B C".
		if (dopNote != null)  getPlanNoteResultForDop(databaseVersion, dopNote, notesMap.get(dopNote.getName()), sb);
		if (dopReason != null)  getPlanNoteResultForDop(databaseVersion, dopReason, notesMap.get(dopReason.getName()), sb);

		// An empty builder returns null, so the caller adds no DOP entry.
		if (sb.length() > 0) {
			
			PlanNoteResult pnr = new PlanNoteResult();
			pnr.setMsg(sb.toString());
			pnr.setHelp(getDopHelp());
			return pnr;
		}
		return null;
	}
	
	/**
	 * Builds the same static HTML fragment on every call; every DOP result gets identical help.
	 */
	private String getDopHelp() {
		StringBuilder sb = new StringBuilder();
		sb.append("<h3>Degree of Parallelism</h3>").append("<br>The number of parallel processes associated with a SQL statement is known as the degree of parallelism (DOP)."); 
		sb.append(" Parallel execution is designed to effectively use multiple CPUs. Oracle enables you to either explicitly choose a specific degree of parallelism, or to rely on Oracle to automatically control it.");
		sb.append("<br><br><b>Notes:</b>").append("<ul class=\"planNoteHelpUl\">");
		sb.append("<li>DOP depends on several parameter settings, of which the main one is parallel_degree_policy.");
		sb.append(" This parameter can be set to MANUAL (default), AUTO, LIMITED, or ADAPTIVE (new in 12c).</li>");
		sb.append("<li>Parallel query hints will force the DOP regardless of this parameter setting (e.g. /*+ parallel(2) */).</li>");
		sb.append("</ul>");
		return sb.toString();

	}
	
	@Override
	public String toString() {
		// Uses reflection, so all three fields appear in the output.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
}
