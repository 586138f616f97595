package com.cyreno.sfl.common;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Event Manager that handles in-game events. These events come from specific points within the games that are
 * interesting to us from a tracking perspective, timing perspective, etc. This Event manager should be notified
 * via an Event co-ordinator that publishes this game events, so games can remain decoupled from the Event Manager,
 * improving code modularity. The topic model is used so it is easy to segregate and group events.
 * 
 */

public class SFLEventManager
{
	/**
	 * Logging also requires SFLApp.isDebugOn(), so this flag alone never turns logging on in a
	 * release build.
	 */
	private static final String TAG = "SFL.EventManager";
	private static final boolean DEBUG_EVENTS = true;
	
	/**
	 * Handlers registered under this pseudo-topic receive every event; a real event sent with this
	 * exact topic would reach them only once.
	 */
	private static final String ALL_EVENT_TOPICS = "EventManager.AllEvents";

	/**
	 * Created on the first call to instance(); that creation is synchronized, but register,
	 * unregister and send are not.
	 */
	private static SFLEventManager self;
	
	/**
	 * Each topic maps to a HashSet, so registering the same handler twice for one topic stores it
	 * once, and a single unregister removes it.
	 */
	private Map<String, Set<EventHandler>> handlerMap = new HashMap<String, Set<EventHandler>>();
	
	//Singleton Class: use only instance to get an object of this class
    public static synchronized SFLEventManager instance()
    {
    	if(self == null)
    	{
    		self = new SFLEventManager();
    	}
    	return self;
    }
	
    //Private constructor enforces the singleton constraint on this class
    private SFLEventManager(){}
	
	/**
	 * Use this to register a handler for the specified topics. The topic should indicate an event received by
	 * our Event Co-ordinator for games. Please see class {@link SFLEvents} for topics for existing game events.
	 *
	 * This Event Manager doesn't handle the case when the registered observer itself leaks an object. For example:
	 * sending an activity as an observer would still result in a leak.
	 * To handle this case, we will need to hold all our observers in a weak hash map, so the map shouldn't prevent
	 * garbage collection. To use that approach, we would need to maintain the observers as keys in the map
	 * (Object -> Observer map, wherino the keys are weak and don't prevent gc, the value is the list of topics).
	 * An easier approach is to allow duplicates, and let observers unregister.
	 * @param handler an instance of {@link EventHandler} that should be notified on the specified topic
	 * @param eventTopics the event topics we're interested in
	 */
	
	public void registerEventTopics(EventHandler handler, String ... eventTopics)
	{
		// A null handler or a null varargs array is ignored without error; a null topic inside the
		// array is skipped.
		if(handler != null && eventTopics != null)
		{
			for(String eventTopic : eventTopics)
   			{
           			      // Creates the topic's set on first use, so the map keeps growing with
           			      // each new topic string.
           			      if(eventTopic != null) getCurrTopicHandlers(eventTopic).add(handler);
   			}
		}
	}
	
	/**
	 * Use this to register a handler for ALL of the specified topics. Use this if the observer is interested
	 * in knowing about all topics
	 *
	 * This Event Manager doesn't handle the case when the registered observer itself leaks an object. For example:
	 * sending an activity as an observer would still result in a leak.
	 * To handle this case, we will need to hold all our observers in a weak hash map, so the map shouldn't prevent
	 * garbage collection. To use that approach, we would need to maintain the observers as keys in the map
	 * (Object -> Observer map, wherino the keys are weak and don't prevent gc, the value is the list of topics).
	 * An easier approach is to allow duplicates, and let observers unregister.
	 * @param handler an instance of {@link EventHandler} that should be notified on the specified topic
	 */
	public void registerAllEventTopics(EventHandler handler)
	{
		registerEventTopics(handler,  ALL_EVENT_TOPICS);
	}
    
    /**
	 * Unegister the listener from the specified topic
	 * @param handler an instance of {@link EventHandler} previously registered via any of the two register methods
	 * @param eventTopics the event topics we're NOT interested in
     */
    public void unregisterEventTopics(EventHandler handler, String ...  eventTopics)
	{
		if(handler != null && eventTopics != null)
		{
   			for(String eventTopic : eventTopics)
   			{
	           	// Unregistering from a topic that was never registered still creates an empty set
	           	// for that topic as a side effect.
	           	if(eventTopic != null) getCurrTopicHandlers(eventTopic).remove(handler);
   			}
		}
	}
    
	/**
	 * Unregisters the handler from ALL topics it has been registered to. Make sure you call this in its pair
	 * method for every call you've made to register a handler
	 *
	 * This Event Manager doesn't handle the case when the registered observer itself leaks an object. For example:
	 * sending an activity as an observer would still result in a leak.
	 * To handle this case, we will need to hold all our observers in a weak hash map, so the map shouldn't prevent
	 * garbage collection. To use that approach, we would need to maintain the observers as keys in the map
	 * (Object -> Observer map, wherino the keys are weak and don't prevent gc, the value is the list of topics).
	 * An easier approach is to allow duplicates, and let observers unregister.
	 * @param handler the handler to remove from every topic
	 */
    public void unregisterAllEventTopics(EventHandler handler)
    {
		if(handler != null)
		{
			// Iterating the live key set is safe here because getCurrTopicHandlers only reads
			// existing keys and never adds one during this loop.
			Set<String> allKeys = handlerMap.keySet();
			for(String topic : allKeys)
			{
				getCurrTopicHandlers(topic).remove(handler);
			}
		}
    }
	/**
	 * Never returns null: a missing topic gets an empty HashSet that stays in the map.
	 */
	private Set<EventHandler> getCurrTopicHandlers(String eventTopic)
	{
		Set<EventHandler> currTopicHandlers = handlerMap.get(eventTopic);
		if(currTopicHandlers == null)
		{
			currTopicHandlers = new HashSet<EventHandler>();
			handlerMap.put(eventTopic, currTopicHandlers);
		}
		return currTopicHandlers;
	}
    
    /**
	 * @param delay sends the specified event after a delay of given milliseconds
	 * {@see #sendEvent(SFLEvent)}
	 */
    public void sendEvent(final SFLEvent event, int delay)
    {
    	// The delayed call drops the returned status, so callers of this overload cannot learn how
    	// the event was handled.
    	Shared.postDelayed(new Runnable(){@Override public void run(){sendEvent(event);}}, delay);
    }
    
    /**
	 * Sends the event represented by evt immediately
	 * to all observers registered for the event.
	 *
	 * @param event an instance of the event to send to observers
	 */
	public EventStatus sendEvent(SFLEvent event)
	{
		EventStatus status = EventStatus.NOT_HANDLED;
		if(event != null && event.getTopic() != null)
		{
			// The send time is stamped before handlers run, so a delayed send records dispatch
			// time rather than creation time.
			event.setEventSentAtTime(System.currentTimeMillis());
			
			if(DEBUG_EVENTS && SFLApp.isDebugOn())
			{
				Log.i(TAG, "Sending Event: " + event.toString());
			}
			
			// Merging into a fresh set means a handler registered for both the topic and all
			// topics is called only once, and handlers can register or unregister during dispatch
			// without changing the live sets being iterated.
			Set<EventHandler> eventHandlers = new HashSet<EventHandler>();
			Set<EventHandler> eventRegisteredHandlers = handlerMap.get(event.getTopic());
			Set<EventHandler> allEventRegisteredHandlers = handlerMap.get(ALL_EVENT_TOPICS);
			if(eventRegisteredHandlers != null)
		    {
		    	eventHandlers.addAll(eventRegisteredHandlers);
		    }
			if(allEventRegisteredHandlers != null)
		    {
		    	eventHandlers.addAll(allEventRegisteredHandlers);
		    }
			if(!eventHandlers.isEmpty())
			{
				// One flag per EventStatus ordinal; DONT_CARE is never set, so a handler returning
				// it does not affect the combined result.
				boolean[] hasEventStatus =  new boolean[EventStatus.values().length];
				for(EventHandler handler : eventHandlers)
				{
					// Iteration order over a HashSet is unspecified, so handlers must not rely on
					// being called in any particular order.
					EventStatus handleStatus = handler.handleEvent(event);	
					if(handleStatus != EventStatus.DONT_CARE)
					{
						hasEventStatus[handleStatus.ordinal()] = true;
					}
				}
				// Combining rule: any PARTIAL gives PARTIAL; NOT and FULL together give PARTIAL;
				// FULL alone gives FULL; all DONT_CARE or NOT gives NOT_HANDLED. Example: FULL +
				// DONT_CARE gives FULLY_HANDLED.
				if(hasEventStatus[EventStatus.PARTIALLY_HANDLED.ordinal()])
				{
					status = EventStatus.PARTIALLY_HANDLED;
				} 
				else if (hasEventStatus[EventStatus.NOT_HANDLED.ordinal()] && hasEventStatus[EventStatus.FULLY_HANDLED.ordinal()])
				{
					//if at least one handled fully, but at least one has not handled at all, then it is partially
					//handled
					status = EventStatus.PARTIALLY_HANDLED;
				}
				else if(hasEventStatus[EventStatus.FULLY_HANDLED.ordinal()])
				{
					status = EventStatus.FULLY_HANDLED;
				}
				else
				{
					status = EventStatus.NOT_HANDLED;
				}
			}
		}	
		// NOT_HANDLED is also returned for a null event, a null topic, or when no handler is
		// registered.
		return status;
	}
	
	/**
	 * An interface to be implemented by classes that are interested in all events posted to the Event Manager.
	 */
	public interface EventHandler
	{
		/**
		 * Must return a non-null status; a null return would throw at the ordinal lookup in
		 * sendEvent.
		 */
		public EventStatus handleEvent(SFLEvent evt);
	}
	
	/**
	 * An enum to be returned when an event method is called. This would allow us to instruct Event coordinator
	 * and the EventManager to whether the event should be consumed or not. If the Event is fully handled, the
	 * coordinator can decide to not do anything. Otherwise, it can assume the event wasn't handled.
	 * This also ensures that the even manager can be used as a decorator over the old approach to see how
	 * that works out
	 */
	public enum EventStatus
	{
		NOT_HANDLED,					//Trigger old flow
		PARTIALLY_HANDLED,				//The event asked the other handler to handle it as well
		FULLY_HANDLED,					//do not trigger old flow
		DONT_CARE						//will not return the handler's status if someone returns this
	}
}
