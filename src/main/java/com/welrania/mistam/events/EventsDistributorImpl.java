package com.welrania.mistam.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per kind of event, the list of handlers that receive it. The lists are built on the first
 * event of each kind and rebuilt after a handler is added. Not thread-safe: events are expected
 * from one reading thread.
 */
public class EventsDistributorImpl implements EventsDistributor {

	private final List<EventHandler> handlers = new ArrayList<>();
	private final List<EventFilter> filters = new ArrayList<>();
	/**
	 * Keyed by the concrete event class. An empty array records that no handler takes that kind,
	 * so the lookup is not repeated.
	 */
	private final Map<Class<? extends Event>, EventHandler[]> handlersPerEventClass = new HashMap<>();

	@Override
	public void addEventHandler(final EventHandler handler) {
		this.handlers.add(handler);
		// Cleared so that the next event of each kind rebuilds its list including the new handler.
		this.handlersPerEventClass.clear();
	}

	@Override
	public void addFilter(final EventFilter filter) {
		this.filters.add(filter);
	}

	@Override
	public void handleEvent(final Event event) {
		for (EventFilter filter : this.filters) {
			if (!filter.accept(event)) {
				return;
			}
		}
		EventHandler[] receivers = this.handlersPerEventClass.get(event.getClass());
		if (receivers == null) {
			Class<? extends EventHandler> handlerType = event.getHandlerType();
			receivers = this.handlers.stream().filter(handlerType::isInstance).toArray(EventHandler[]::new);
			this.handlersPerEventClass.put(event.getClass(), receivers);
		}
		for (EventHandler handler : receivers) {
			event.callHandler(handler);
		}
	}

}
