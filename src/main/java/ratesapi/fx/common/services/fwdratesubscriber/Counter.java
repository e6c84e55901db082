/*
 * Keeps a reference count per key in a HashMap, where a key is present only while its count is at
 * least one. It does no locking itself; callers guard it with their own synchronized methods.
 */
package ratesapi.fx.common.services.fwdratesubscriber;

import java.util.HashMap;
import java.util.Map;

public class Counter {
	private Map counterByKey = new HashMap();

	public int count(Object key) {
		if (counterByKey.containsKey(key)) {
			return ((Integer) counterByKey.get(key)).intValue();
		}
		return 0;
	}

	/**
	 * Returns the count before removal, so 1 means the last holder just left; an absent key
	 * returns 0 and changes nothing.
	 */
	public int remove(Object key) {
		int oldCount = count(key);
		if (oldCount > 1) {
			counterByKey.put(key, new Integer(oldCount-1));
		} else if (oldCount == 1) {
			counterByKey.remove(key);
		}
		
		return oldCount;
	}

	public void add(Object key) {
		int oldCount = count(key);
		counterByKey.put(key, new Integer(oldCount+1));
	}

	public void clear() {
		counterByKey.clear();
	}

}
