package com.velvovan.dcgt.gamesystem;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * A named event of a game object. Each listener is called through its method with the sender, or
 * with the sender and the info where the method takes two arguments.
 */
public class Signal {
	private final Vector<Object[]> mListeners = new Vector<Object[]>();

	public void addListener(Object listener, Method method) {
		mListeners.add(new Object[] { listener, method });
	}

	public void removeListener(Object listener) {
		for (Object[] l : new Vector<Object[]>(mListeners))
			if (l[0] == listener)
				mListeners.remove(l);
	}

	public void dispatch(Object sender, Object info) {
		for (Object[] l : new Vector<Object[]>(mListeners)) {
			if (!mListeners.contains(l))
				continue;
			Method m = (Method) l[1];
			try {
				if (m.getParameterTypes().length == 2)
					m.invoke(l[0], sender, info);
				else
					m.invoke(l[0], sender);
			} catch (IllegalAccessException e) {
				Log.e("Signal", "cannot call " + m.getName(), e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException) cause;
				throw new RuntimeException(cause);
			}
		}
	}
}
