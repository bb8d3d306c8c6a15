package com.welnemex.therma.events;

/**
 * Marks the objects published over the event bus.
 */
public interface BusEvent {
}
