package com.zaltadex.idc.database.service.planpoll;

import java.io.Serializable;

/**
 * A plan note ready for display: the message, and help text explaining it (may be null).
 */
public class PlanNoteResult implements Serializable {

	/**
	 * Fixed so serialized instances stay readable; change it only on an incompatible change of the
	 * fields.
	 */
	private static final long serialVersionUID = -3391960931052406577L;

	private String msg;
	private String help;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	@Override
	public String toString() {
		return "PlanNoteResult [msg=" + msg + ", help=" + help + "]";
	}
}
