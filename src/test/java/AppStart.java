import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import data.Account;
import support.AppTestBase;
import util.CallUtils;

/**
 * The start command (see README): starts the app as a phone's launcher would, with the stand-in
 * server up, prints the screen it reaches and saves a picture of it as target/start.png. With
 * -Dstart.account=ID:PASSWORD that account is stored first, as after an earlier login.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        String account = System.getProperty("start.account", "");
        if (account.contains(":")) {
            String[] idPassword = account.split(":", 2);
            CallUtils.saveAccount(RuntimeEnvironment.getApplication(), new Account(idPassword[0], idPassword[1]));
        }
        Activity screen = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app reached " + screen.getClass().getSimpleName() + "; its picture is target/start.png");
    }
}
