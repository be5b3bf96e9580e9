/*
 * Shows the conditions a user sets for accepting challenges: whether computer opponents and
 * premoves are refused, and the rating bounds for common and blitz games. It binds its views in
 * onCreateView and then registers with the provider, so that setUserInfo fills them; onDestroy
 * unregisters it.
 */
package ru.valsatro.achess.dlg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.dchess.R;

public class ChallengeFragment extends Fragment
        implements IUserInfoListener {

    private TextView maxBlitzRating;
    private TextView maxRating;
    private TextView minBlitzRating;
    private TextView minRating;
    private CheckBox noComp;
    private CheckBox noPremove;

    private IUserInfoProvider uiProvider;

    public ChallengeFragment(IUserInfoProvider uiProvider) {
        this.uiProvider = uiProvider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_info_challenge, container, false);

        minRating = rootView.findViewById(R.id.user_info_min_rating);
        maxRating = rootView.findViewById(R.id.user_info_max_rating);
        minBlitzRating = rootView.findViewById(R.id.user_info_min_blitz_rating);
        maxBlitzRating = rootView.findViewById(R.id.user_info_max_blitz_rating);
        noComp = rootView.findViewById(R.id.user_info_no_comp);
        noPremove = rootView.findViewById(R.id.user_info_no_premove);

        uiProvider.addUserInfoListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        uiProvider.removeUserInfoListener(this);
    }

    @Override
    public void setUserInfo(UserInfo info) {

        // The two check boxes are always updated, while the rating views below keep their text
        // unless a bound is present.
        noComp.setChecked(info.ignoreComp);
        noPremove.setChecked(info.noPremoveOpp);

        // A lower bound of 0 or less means no limit and is not shown.
        if (info.minOppReit > 0) {
            minRating.setText(String.valueOf(info.minOppReit));
        }
        // Upper bounds are shown only between 1 and 2999, since 3000 is the no-limit value: 2200
        // shows "2200", while 3000 or 0 leaves the view unchanged.
        if (info.maxOppReit > 0 && info.maxOppReit < 3000) {
            maxRating.setText(String.valueOf(info.maxOppReit));
        }

        if (info.minOppBReit > 0) {
            minBlitzRating.setText(String.valueOf(info.minOppBReit));
        }
        if (info.maxOppBReit > 0 && info.maxOppBReit < 3000) {
            maxBlitzRating.setText(String.valueOf(info.maxOppBReit));
        }
    }
}
