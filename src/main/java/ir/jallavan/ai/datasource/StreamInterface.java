/*
 * Receives a streamed reply's events, as event name plus data, or an error status.
 */
package ir.jallavan.ai.datasource;

import syviRel.model.MessangerOutput2;

public interface StreamInterface {
	public void onData(String event, String nanoData);

	void onError(MessangerOutput2.EnumStatus statusError, MessangerOutput2.EnumStatusDet errorDet);
}
