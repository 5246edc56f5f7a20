package am.stories360;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class AddStoryFragment extends Fragment {
    public float ath;
    public float atv;
    public int pointNumber;
    public PanoramaFragment panoramaFragment;
}
