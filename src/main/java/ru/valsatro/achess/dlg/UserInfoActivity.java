package ru.valsatro.achess.dlg;

import androidx.fragment.app.FragmentActivity;

public class UserInfoActivity extends FragmentActivity {
	public int getUid() {
		return 0;
	}
}
