/*
 * Inflates the generic text layout and sets its message to the themed text
 * leaderboard_label_instruction_text, the instructions for the leaderboard's info screen.
 */
package app.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app1105300000937.R;

import theme.ThemeUtils;

/**
 * The leaderboard's info screen: how points are earned.
 */
public class LeaderboardInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        ((TextView) view.findViewById(R.id.tv_message)).setText(ThemeUtils.getText("leaderboard_label_instruction_text"));
        return view;
    }
}
