/*
 * Shows one user-guide step image, chosen by the position argument from a fixed table of nine
 * drawables and loaded with Glide as a bitmap sized to the screen.
 */
package fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.signature.StringSignature;
import com.fpt.radvideovoicecall.v5.R;

public class UserGuideFragment extends Fragment {
    ImageView stepImage;
    View rootView;
    int position;

    /**
     * Indexed by the position argument, so valid positions are 0 to 8.
     */
    public static int[] guideImages = new int[] {R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4,
            R.drawable.g5, R.drawable.g6, R.drawable.g7, R.drawable.g8, R.drawable.g9
    };

    public static UserGuideFragment newInstance(Bundle args) {
        UserGuideFragment fragment = new UserGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bundle.getInt gives 0 when position is missing, which shows the first step.
        position = getArguments().getInt("position");
        rootView = inflater.inflate(R.layout.fragment_user_guide, container, false);
        stepImage = (ImageView) rootView.findViewById(R.id.img_step);
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The version_code resource serves as the Glide signature, so a cached bitmap is reused
        // only while that value stays the same.
        int version = getResources().getInteger(R.integer.version_code);
        // The decode is sized to the screen's pixel width and height, uses ARGB_8888, and shows
        // without Glide's fade animation.
        Glide.with(getActivity()).
                load(guideImages[position]).asBitmap().signature(new StringSignature(String.valueOf(version))).
                format(DecodeFormat.PREFER_ARGB_8888).
                override(screenWidth, screenHeight)
                .dontAnimate().into(stepImage);
        return rootView;
    }
}
