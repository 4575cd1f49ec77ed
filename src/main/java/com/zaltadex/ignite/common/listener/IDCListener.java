package com.zaltadex.ignite.common.listener;

import com.zaltadex.ignite.common.idcstate.IDCState;

/**
 * Interface for IDC state changed listeners.
 */
public interface IDCListener {

	/**
	 * Notifies the listener that the IDC state has changed.
	 * 
	 * @param oldState the previous IDC state
	 * @param newState the new IDC state
	 */
	public void idcStateChanged(IDCState oldState, IDCState newState);
}
