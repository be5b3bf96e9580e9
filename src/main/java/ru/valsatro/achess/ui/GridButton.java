/*
 * Cycles a button through a fixed array of titled states, starting at index 0. On each change it
 * passes the new state's context to up to two listeners.
 */
package ru.valsatro.achess.ui;

public class GridButton {	
	private ToggleButtonState[] states;
	private int state;
	private IGridButtonListener[] listeners;
	private static final int MAX_LISTENERS = 2;
	private int numListeners;
	
	public interface IGridButtonListener {
		public void buttonToggled(Object context);
	}
	
	public static class ToggleButtonState {
		private String title;
		private Object context; 	
		
		public ToggleButtonState(String title, Object context) {
			this.title = title;
			this.context = context;
		}
	}
	
	public GridButton(ToggleButtonState[] states) {
		this.states = states;
		this.listeners = new IGridButtonListener[MAX_LISTENERS];
	}
	
	public void addListener(IGridButtonListener listener) {
    	// Listeners beyond the second are dropped without notice.
    	if (numListeners < MAX_LISTENERS) {
    		listeners[numListeners] = listener;
    		numListeners++;
    	}
	}
	
	public String getTitle() {
		return states[state].title;
	}
	
	public void toggle() {
		int i = state + 1;
		// Wraps to the first state; with three states, index 2 goes to 0.
		if (i >= states.length)
			i = 0;
		setState(i);
	}
	
    /**
     * Notifies every registered listener even when the index is unchanged, so toggling a
     * single-state button still fires.
     */
    private void setState(int i) {
		state = i;
		for (i=0; i<MAX_LISTENERS; i++) {
			IGridButtonListener listener = listeners[i];
			if (listener != null)
				listener.buttonToggled(states[state].context);
		}
	}

	public void setState(Object context) {
		int i = 0;
		while (i<states.length) {
			if (states[i].context.equals(context))
				break;
			i++;
		}
		// no state with this context
		if (i>=states.length || i == state)
			return;
		setState(i);
	}
	
}
