/*
 * Shows the installed app's version name on the about screen: on creation it inflates the about
 * layout, reads this package's own PackageInfo from the PackageManager and writes its versionName
 * into the version text view.
 */
package activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.fpt.radvideovoicecall.v5.R;

public class AboutActivity extends AppCompatActivity {
    TextView versionView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fragment_about);
        // Declared before the try so the lookup result is still in scope when the text is set
        // afterwards.
        PackageInfo info = null;
        this.versionView = (TextView) this.findViewById(R.id.txt_version);
        try {
            // Only versionName is read from the result.
            info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.versionView.setText(info.versionName);
    }
}
