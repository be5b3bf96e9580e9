package ru.valsatro.achess.chal;

import androidx.fragment.app.FragmentActivity;

public class ChallengesActivity extends FragmentActivity {
}
