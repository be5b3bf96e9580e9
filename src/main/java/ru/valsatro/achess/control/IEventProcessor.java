/*
 * Receives one ChessEvent; EventController forwards events to the processor given to
 * setSubProcessor.
 */
package ru.valsatro.achess.control;

public interface IEventProcessor {
	void processEvent(final ChessEvent event);
}
