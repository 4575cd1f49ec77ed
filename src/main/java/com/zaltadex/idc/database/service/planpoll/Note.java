/*
 * Chooses the message for a plan note. getPlanNoteResult checks the version entries in order, and
 * the first one that matches the current database version and whose condition accepts the note's
 * value produces a PlanNoteResult: its message has "[value]" replaced by that value, and its help
 * comes from this note. Equality, hash code and string form use versions and help.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.iwc.explainplans.domain.PlanNote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NoArgsConstructor
@Data
public class Note implements Serializable {
	private List<Version> versions = new ArrayList<>();
	private String help;
	
	public PlanNoteResult getPlanNoteResult(DatabaseVersion currentVersion, PlanNote planNote) {
		
		// A null version list, a null note or an empty value produces no result.
		if (versions == null || planNote == null) {
			return null;
		}
		
		String value = planNote.getValue();
		
		if (StringUtils.isEmpty(value)) {
			return null;
		}
		
		boolean validNote;
		
		for (Version currentVersionFromNotes : versions) {
			if (currentVersionFromNotes.isMatch(currentVersion)) {
				validNote = false;
				// "yes" and "true" accept their own word in any letter case. "gtZero" parses the
				// value with a fallback of 0, so "3" is accepted and "abc" is rejected. Any other
				// condition accepts. A matching version whose condition rejects the value lets the
				// loop try the next version.
				switch (currentVersionFromNotes.getCondition()) {
					case "yes":
						if (value.toLowerCase().equals("yes")) {
							validNote = true;
						}
	
						break;
	
					case "true":
						if (value.toLowerCase().equals("true")) {
							validNote = true;
						}
	
						break;
	
					case "gtZero":
						int numericVal = com.zaltadex.ignite.common.utils.StringUtils.stringToInt(value, 0);
	
						if (numericVal > 0) {
							validNote = true;
						}
	
						break;
	
					default:
						validNote = true;
	
						break;
				}
				if (validNote) {
					String note = currentVersionFromNotes.getMsg();
					// An empty help string becomes null in the result.
					String help = StringUtils.isNotEmpty(getHelp()) ? this.getHelp() : null;
					note = note.replace("[value]", value);
					PlanNoteResult planNoteResult = new PlanNoteResult();
					planNoteResult.setMsg(note);
					planNoteResult.setHelp(help);
					return planNoteResult;
				}
			}
		}
		return null;
	}

	private static final long serialVersionUID = 3572530542434112807L;

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder()
			.append(versions)
			.append(help)
			.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Note)) {
			return false;
		}
		
		Note rhs = (Note) obj;
		
		return new EqualsBuilder()
			.append(versions, rhs.versions)
			.append(help, rhs.help)
			.isEquals();
	}
}
