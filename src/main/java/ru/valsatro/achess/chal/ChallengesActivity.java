/*
 * Shows the challenges of both hall models in one list and rebuilds that list from fresh copies on
 * every model change. The activity listens only between onStart and onStop. The refresh in onStart
 * picks up anything that changed while the screen was stopped. Model callbacks come on whatever
 * thread made the change, so each one posts refresh to the UI thread. The row buttons only send an
 * event, and the list stays as it is until the models report the change.
 */
package ru.valsatro.achess.chal;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.dchess.R;

/**
 * Challenges screen: the incoming challenges, to accept or decline, then the outgoing ones, to
 * withdraw. Opened as a popup it closes once no challenge is left.
 */
public class ChallengesActivity extends FragmentActivity implements ChallengeModel.IChallengeModelListener {
	private ApplicationContext ctx;
	private boolean popup;
	private ArrayAdapter<Challenge> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenges);
		setTitle(R.string.action_hall_all_chals);
		ctx = ApplicationContext.getInstance();
		popup = getIntent().getBooleanExtra("popup", false);
		// The stock view fills chal_text from the item's toString. bind then overwrites that text
		// and sets every button, so a recycled row never keeps the state of another challenge.
		adapter = new ArrayAdapter<Challenge>(this, R.layout.challenge_row, R.id.chal_text) {
			@NonNull
			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				bind(row, getItem(position));
				return row;
			}
		};
		ListView list = findViewById(R.id.chal_list);
		list.setEmptyView(findViewById(R.id.chal_empty));
		list.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		HallController hc = ctx.getHallController();
		hc.getInChallengeModel().addListener(this);
		hc.getOutChallengeModel().addListener(this);
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		HallController hc = ctx.getHallController();
		hc.getInChallengeModel().removeListener(this);
		hc.getOutChallengeModel().removeListener(this);
	}

	private void bind(View row, Challenge chal) {
		boolean incoming = chal.type == Challenge.INCOMING;
		TextView text = row.findViewById(R.id.chal_text);
		// For an incoming challenge from a user rated 1500, the text is the chal_from string, the
		// name, " 1500", then the time control. A rating of 0 or less is left out.
		text.setText(getString(incoming ? R.string.chal_from : R.string.chal_to) + chal.user.name
				+ (chal.user.reiting > 0 ? " " + chal.user.reiting : "") + " " + chal.tc);
		// Accept and decline are visible only on incoming rows, and withdraw only on outgoing
		// ones. Each button sends the challenge id, which is the challenger's user id.
		setButton(row.findViewById(R.id.chal_accept), incoming, ProtoConsts.ACC_CHAL, chal);
		setButton(row.findViewById(R.id.chal_decline), incoming, ProtoConsts.DEC_CHAL, chal);
		setButton(row.findViewById(R.id.chal_withdraw), !incoming, ProtoConsts.STOP_CHAL, chal);
	}

	private void setButton(View button, boolean visible, byte type, Challenge chal) {
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The answer goes to the server; the models change when it clears the challenge.
		button.setOnClickListener(v -> ctx.getEventController().putEvent(type, ProtoConsts.SEND, true, chal.id, null, 0));
	}

	/**
	 * Lists the incoming challenges, then the outgoing ones. A popup with nothing left closes.
	 */
	private void refresh() {
		HallController hc = ctx.getHallController();
		// Notifications are off while the list is rebuilt, so the list view redraws once after
		// both models are in, not after the clear and each addAll.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(hc.getInChallengeModel().getChallenges());
		adapter.addAll(hc.getOutChallengeModel().getChallenges());
		adapter.notifyDataSetChanged();
		if (popup && adapter.isEmpty()) {
			finish();
		}
	}

	@Override
	public void challengeAdded(Challenge chal) {
		runOnUiThread(this::refresh);
	}

	@Override
	public void challengeRemoved(Challenge chal) {
		runOnUiThread(this::refresh);
	}

	@Override
	public void challengesCleared() {
		runOnUiThread(this::refresh);
	}
}
