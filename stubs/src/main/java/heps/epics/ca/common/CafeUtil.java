/*
 * Replacement for outside code: a small stand-in for the EPICS channel access library, written
 * from the project's callers (see README.md, stubs/).
 */
package heps.epics.ca.common;

import heps.epics.ca.interfaces.IAdressableData;

import java.util.Collections;
import java.util.List;

public final class CafeUtil {

	private CafeUtil() {
	}

	/**
	 * Sorts in place by address; equal addresses keep their order (stable sort)
	 */
	public static <T extends IAdressableData> void sortRecords(List<T> datas) {
		if (datas != null) {
			Collections.sort(datas);
		}
	}
}
