/*
 * Keeps challenges in a list and tells the listeners after each add, remove or clear. The list is
 * guarded by locking on itself. Listeners are called outside that lock, so a listener may read the
 * model, for example through getChallenges, while it handles the change.
 */
package ru.valsatro.achess.chal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Challenges of one direction; listeners are told of every change on the thread that made it.
 */
public class ChallengeModel {

	private final List<Challenge> challenges = new ArrayList<>();
	private final List<IChallengeModelListener> listeners = new CopyOnWriteArrayList<>();

	public void add(Challenge chal) {
		synchronized (challenges) {
			challenges.add(chal);
		}
		for (IChallengeModelListener listener : listeners) {
			listener.challengeAdded(chal);
		}
	}

	/**
	 * Removes only the first challenge with a matching id. When nothing matches it returns null
	 * and no listener is called.
	 */
	public Challenge remove(long id) {
		Challenge removed = null;
		synchronized (challenges) {
			for (int i = 0; i < challenges.size(); i++) {
				if (challenges.get(i).id == id) {
					removed = challenges.remove(i);
					break;
				}
			}
		}
		if (removed != null) {
			for (IChallengeModelListener listener : listeners) {
				listener.challengeRemoved(removed);
			}
		}
		return removed;
	}

	public void clear() {
		synchronized (challenges) {
			challenges.clear();
		}
		for (IChallengeModelListener listener : listeners) {
			listener.challengesCleared();
		}
	}

	public boolean hasChallenges() {
		synchronized (challenges) {
			return !challenges.isEmpty();
		}
	}

	/**
	 * Returns a copy of the challenges, in the order they came.
	 */
	public List<Challenge> getChallenges() {
		synchronized (challenges) {
			return new ArrayList<>(challenges);
		}
	}

	/**
	 * A listener that is already registered is not added a second time, so it hears each change
	 * once.
	 */
	public void addListener(IChallengeModelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(IChallengeModelListener listener) {
		listeners.remove(listener);
	}

	public interface IChallengeModelListener {
		void challengeAdded(Challenge chal);

		void challengeRemoved(Challenge chal);

		void challengesCleared();
	}
}
