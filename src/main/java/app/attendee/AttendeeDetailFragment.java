/*
 * Looks up the registrant whose id is the "id" argument in SpeakerDatabase and fills the detail
 * layout with the full name, the company (blank when absent) and either the photo or the initials.
 */
package app.attendee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.JsonRecord;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.app1105300000937.R;

import database.SpeakerDatabase;

/**
 * One registrant (argument "id"): picture or initials, name and company.
 */
public class AttendeeDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attendee_detail, container, false);
        // The lookup runs on the main thread while the view is built; the record's fields are then
        // read as firstname, name, company and imageurl.
        JsonRecord registrant = SpeakerDatabase.findFirst("registrant", "id", getArgs().getString("id"));
        ((TextView) view.findViewById(R.id.tv_name)).setText(
                StringUtils.fullName(registrant.get("firstname"), registrant.get("name")));
        ((TextView) view.findViewById(R.id.tv_company)).setText(registrant.get("company", ""));
        RoundedImageView photo = view.findViewById(R.id.iv_profile_picture);
        TextView initials = view.findViewById(R.id.tv_profile_initial);
        // Only one of the two views stays visible: with imageurl the initials are hidden and the
        // picture loads into the rounded view, otherwise the picture is hidden and initials come
        // from first name and name.
        if (registrant.has("imageurl")) {
            initials.setVisibility(View.GONE);
            ImageLoader.load(photo, registrant.get("imageurl"));
        } else {
            photo.setVisibility(View.GONE);
            initials.setText(StringUtils.getInitials(registrant.get("firstname"), registrant.get("name")));
        }
        return view;
    }
}
