package com.gallarel.ui.actions;

import com.gallarel.util.ErrorHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ActionMap;

/**
 * Creates ApplicationActions. This factory will keep track of
 * actions, so as to not create duplicate instances.
 */
public class ActionFactory {
	private static ActionMap map = new ActionMap();
	private static Map<Class<?>, Class<?>> overrideMap = new HashMap<Class<?>, Class<?>>();

	
	/**
	 * @param actionClass The ApplicationAction subclass to create or retrieve.
	 * @return an ApplicationAction instance specified by the class parameter.
	 * @see ApplicationAction
	 */
	public static ApplicationAction getAction(Class<?> actionClass) {
		return getAction(actionClass, new Object[0]);
	}
	
	/**
	 * The args are used only when the instance is first created. Later calls return the cached
	 * instance whatever args they pass.
	 */
	public static ApplicationAction getAction(Class<?> actionClass, Object... args) {
		ApplicationAction action=null;
		if(actionClass!=null){
			// The override is resolved before the cache lookup, so an action cached under the
			// replacement class is also what callers asking for the original class get back.
			Class<?> key = overrideMap.get(actionClass);
			if (key != null) {
				// There was an override so use the new class
				actionClass = key;
			}
			action = (ApplicationAction)map.get(actionClass);
			if(action==null){
				Object obj=null;
				if(args.length > 0) {
					List<Class<?>> argList = new ArrayList<Class<?>>();
					
					for(Object arg : args) {
						// The constructor is matched on the exact runtime classes of the args, so
						// a constructor declared with a supertype or a primitive parameter is not
						// found. A null arg throws here, outside the try.
						argList.add(arg.getClass());
					}
					try {
						Constructor<?> constructor = actionClass.getConstructor(argList.toArray(new Class<?>[argList.size()]));
						if(constructor != null) {
							obj = constructor.newInstance(args);
						}
					} catch (Throwable t) {
						ErrorHandler.handleError(t);
					}
				} else {
					try {
						obj = actionClass.newInstance();
					} catch (Throwable t) {
						ErrorHandler.handleError(t);
					}
				}

				// When construction fails, nothing is cached and null is returned, so the next
				// call tries again.
				if ((obj != null) && (obj instanceof ApplicationAction)) {
					action = (ApplicationAction)obj;
					map.put(actionClass, action);
				}
			}
		}
		return action;
	}

	/**
	 * Overrides the action class specified by the originalClass parameter.
	 *
	 * @param originalClass The ApplicationAction subclass that is being overridden
	 * @param newClass The ApplicationAction subclass to create or retrieve.
	 */
	public static void overrideAction(Class<?> originalClass, Class<?> newClass) {
		overrideMap.put(originalClass, newClass);
	}
}
