/*
 * Pages through the guide with a state pager adapter that builds a fresh UserGuideFragment for
 * each position and passes the index as its "position" argument. The page count is the length of
 * UserGuideFragment.guideImages, so the pager and the fragment's image array stay the same size.
 */
package activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.fpt.radvideovoicecall.v5.R;

import fragment.UserGuideFragment;

/**
 * The user guide: one page for each guide image.
 */
public class UserGuideActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putInt("position", position);
                return UserGuideFragment.newInstance(args);
            }

            @Override
            public int getCount() {
                // With an empty image array the pager shows no pages.
                return UserGuideFragment.guideImages.length;
            }
        });
    }
}
