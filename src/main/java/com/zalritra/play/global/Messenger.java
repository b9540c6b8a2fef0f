/*
 * Keeps an ordered list of observers. addObserver skips null and any object already in the list by
 * equals, then logs the new size. removeObserver removes the first equal entry.
 */
package com.zalritra.play.global;

import java.util.ArrayList;
import java.util.List;

public class Messenger {
	private static final String TAG = "Messenger";

	/**
	 * Public and raw-typed, so other code can read or change the list directly, without the null
	 * and duplicate checks.
	 */
	public List observers=new ArrayList();

	public void addObserver(Object o) {
		if ((o!= null) && !(observers.contains(o))) {
			observers.add(o);
			LogUtil.i(TAG, "classname: "+o.getClass().getSimpleName()+", count = "+ observers.size());
		}
	}

	public void removeObserver(Object o) {
		observers.remove(o);
	}

}
