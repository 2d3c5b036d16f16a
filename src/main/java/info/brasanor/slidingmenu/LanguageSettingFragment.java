/*
 * BUTTONS maps radio button ids to the stored indexes, so its order must match those values. On
 * open, the saved index checks its button, and a value out of range leaves none checked. Picking
 * another button saves its index through LocalManageUtil and recreates the activity.
 */
package info.brasanor.slidingmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import payit.et.wallet.R;

import utils.LocalManageUtil;
import utils.SPUtil;

/**
 * Settings tab for the app language: 0 follows the system, 1 English, 2 Amharic. Choosing one
 * stores it and recreates the activity so its texts change.
 */
public class LanguageSettingFragment extends Fragment {

	private static final int[] BUTTONS = {R.id.language_setting_system,
			R.id.language_setting_english, R.id.language_setting_amharic};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_language_setting, container, false);
		RadioGroup group = (RadioGroup) rootView.findViewById(R.id.language_setting_group);

		// This is read once. The listener compares against it, so picking the language already in
		// force does nothing.
		final int current = SPUtil.getInstance(getActivity()).getSelectLanguage();
		if (current >= 0 && current < BUTTONS.length) {
			// This runs before the listener is attached, so setting the initial check does not
			// itself save and recreate.
			group.check(BUTTONS[current]);
		}
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < BUTTONS.length; i++) {
					if (BUTTONS[i] == checkedId && i != current) {
						LocalManageUtil.saveSelectLanguage(getActivity(), i);
						getActivity().recreate();
					}
				}
			}
		});
		return rootView;
	}
}
