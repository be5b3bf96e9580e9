package ru.valsatro.achess.game.pager;

import androidx.fragment.app.FragmentActivity;

public class GameActivity extends FragmentActivity {
	public int getGameId() {
		return 0;
	}
}
