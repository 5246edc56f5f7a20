package am.stories360;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class EditProfileFragment extends Fragment {

}
