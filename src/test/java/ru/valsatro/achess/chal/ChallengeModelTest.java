/*
 * Checks ChallengeModel's bookkeeping and its listener calls. A listener added twice still gets
 * one call per change, and removing an unknown id returns nothing and reports nothing. clear
 * reports once rather than once per challenge, and a removed listener hears nothing more.
 */
package ru.valsatro.achess.chal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.util.TimeControl;

public class ChallengeModelTest {

	@Test
	public void keepsChallengesByIdAndTellsEachListenerOnce() {
		ChallengeModel model = new ChallengeModel();
		List<String> heard = new ArrayList<>();
		ChallengeModel.IChallengeModelListener listener = new ChallengeModel.IChallengeModelListener() {
			public void challengeAdded(Challenge chal) {
				heard.add("+" + chal.id);
			}

			public void challengeRemoved(Challenge chal) {
				heard.add("-" + chal.id);
			}

			public void challengesCleared() {
				heard.add("clear");
			}
		};
		model.addListener(listener);
		model.addListener(listener);
		model.add(chal(7));
		model.add(chal(9));
		assertNull(model.remove(8));
		assertEquals(9, model.remove(9).id);
		assertEquals(1, model.getChallenges().size());
		assertEquals(7, model.getChallenges().get(0).id);
		model.clear();
		assertFalse(model.hasChallenges());
		model.removeListener(listener);
		model.add(chal(5));
		assertEquals(List.of("+7", "+9", "-9", "clear"), heard);
	}

	private static Challenge chal(int from) {
		// The value passed as from is what id returns in the asserts above.
		return new Challenge(0, (short) from, (short) 1, new TimeControl(), false, false, false);
	}
}
