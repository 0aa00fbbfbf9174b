package com.gallarel.dlog.printing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * The print properties shared by the print wizard's panels. Every put is announced to the
 * listeners as a property change named by the key, so a value set by one panel reaches the
 * controls of the others. Events that carry no value of the map are sent with firePropertyChange.
 */
public class NotificationMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		changeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Stores the value and announces it under the key's name, with the value it replaces.
	 */
	@Override
	public V put(K key, V value) {
		V old = super.put(key, value);
		changeSupport.firePropertyChange(String.valueOf(key), old, value);
		return old;
	}

	/**
	 * Stores the entries one by one, so each is announced as a put would be.
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}
}
