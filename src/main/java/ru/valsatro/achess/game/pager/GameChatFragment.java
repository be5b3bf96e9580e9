/*
 * Chat page that redraws the whole chat text from the provider's getChatMessages whenever the
 * activity reports a chat change, a switch of game, or the page starts. It registers in slot 1
 * when its view is built and empties that slot on destroy. The active flag is true only between
 * onStart and onStop, and the activity sends events only to active pages.
 */
package ru.valsatro.achess.game.pager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.IGameProvider;
import ru.valsatro.achess.chat.ChatFragment;
import ru.valsatro.dchess.R;

/**
 * Chat page of the game pager, listener slot 1; shows the game's chat messages.
 */
public class GameChatFragment extends Fragment implements IGameActivityListener {
	private volatile boolean active;
	private IGameProvider gameProvider;
	private TextView chat;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = ChatFragment.inflateChat(inflater, container);
		chat = view.findViewById(R.id.chat);
		// The hosting activity must implement IGameProvider, or this cast throws.
		gameProvider = (IGameProvider) getActivity();
		// listener slot 1: game chat page
		if (gameProvider != null) {
			gameProvider.addGameListener(1, this);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (gameProvider != null) {
			gameProvider.addGameListener(1, null);
			gameProvider = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
		// Redrawing on start catches messages that came while the page was stopped, since the
		// activity skips inactive pages.
		chatUpdated();
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setGame(IGameContext game) {
		// The game argument is not used. The text comes from the provider, which already shows the
		// new game.
		chatUpdated();
	}

	@Override
	public void chatUpdated() {
		// After onDestroy the provider is null, so a late call does nothing.
		if (gameProvider != null) {
			chat.setText(gameProvider.getChatMessages());
		}
	}
}
