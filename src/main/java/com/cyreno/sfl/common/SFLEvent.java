/*
 * Carries a published event: a topic string, an optional property map, a sent-at timestamp and an
 * ID drawn from a static counter. Typed getters convert properties through Shared helpers with
 * defaults, and setProperty creates the map lazily.
 */
package com.cyreno.sfl.common;

import java.util.HashMap;
import java.util.Map;

public class SFLEvent {
	/**
	 * IDs start at 1 and go up by one per construction, across all instances.
	 */
	private static long nextID = 1;

	private long id;
	private long eventSentAtTime;

	private String topic;
	private Map<String, Object> properties;
	
	public SFLEvent(String topic, Map<String, Object> properties) {
		setData(topic, properties);
		// Every constructor ends here, so each event gets the next ID. Later setData or setTopic
		// calls never change it.
		id = nextID++;
	}
	
	public SFLEvent(String topic) {
		this(topic, null);
	}
	
	public SFLEvent() {
		this(null, null);
	}
	
	public void setData(String topic, Map<String, Object> properties) {
		this.topic = topic;
		// The map is stored by reference, so later setProperty calls change the caller's map in
		// place.
		this.properties = properties;
		
	}

	public String getTopic() {
		return topic;
	}

	public boolean isTopic(String whichTopic) {
		// A null topic never matches, not even a null argument.
		return (topic != null) && topic.equals(whichTopic);
	}
	
	public void setTopic(String newTopic) {
		topic = newTopic;
	}

	public Object getProperty(String propertyName) {
		// Returns null both when there is no map and when the key is absent, so a stored null
		// cannot be told apart from a missing key.
		return (properties != null) ? (properties.get(propertyName)) : null;
	}

	public int getIntProperty(String propertyName, int defaultValue) {
		return Shared.getIntFromObject(getProperty(propertyName), defaultValue);
	}

	public int getIntProperty(String propertyName) {
		return getIntProperty(propertyName, 0);
	}

	public boolean getBoolProperty(String propertyName, boolean defaultValue) {
		return Shared.getBoolFromObject(getProperty(propertyName), defaultValue);
	}

	public boolean getBoolProperty(String propertyName) {
		return getBoolProperty(propertyName, false);
	}
	
	public Map<String, Object> getProperties() {
		return properties;
	}
	
	public void setProperty(String propertyName, Object data) {
		// Null names are ignored. The map is created on first use, which lets events built without
		// properties still accept them.
		if (propertyName != null) {
			if(properties == null) {
				properties = new HashMap<String, Object>();
			}
			properties.put(propertyName, data);
		}
	}

	public void setProperties(Map<String, Object> newProperties) {
		properties = newProperties;
	}


	public long getEventSentAtTime() {
		return eventSentAtTime;
	}

	public void setEventSentAtTime(long time) {
		eventSentAtTime = time;
	}

	public long getID() {
		return id;
	}

	public String toString() {
		return String.format("Event= Topic:%s, Properties:%s, ID:%d, Time Sent:%d", topic, (properties == null ? "none" : properties.toString()), id, eventSentAtTime);
	}
}
