/*
 * The start command (README): runs the app as its host would, under Robolectric, against the
 * stand-in servers. It starts StubServer on the port of the app's own server-address setting
 * (HttpQueryBuilder, default http://localhost:8080/) with ChatServer beside it, launches the launcher
 * LoginActivity, waits for its first screen, prints the texts shown, and saves a screenshot to
 * target/first-screen.png where Robolectric's native graphics work.
 *
 * Run: mvn -B test -Dtest=StartApp
 */
package stubserver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talnebex.manmamanam.content.android.module.login.LoginActivity;
import com.talnebex.manmamanam.content.model.server.cloud.http.HttpQueryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = URI.create(HttpQueryBuilder.getServerAddress()).getPort();
        StubServer server = new StubServer(port).start();
        ChatServer chat = new ChatServer(server, 0).start();
        System.out.println("[StartApp] stand-in servers on " + server.address() + " and " + chat.host() + ":" + chat.port());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        View phoneField = null;
        // Each pass advances the main looper 50 ms and sleeps 20 ms of real time; the loop fails
        // after 20 wall-clock seconds.
        for (long end = System.currentTimeMillis() + 20000; phoneField == null || !phoneField.isShown(); ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The login screen did not show");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            phoneField = activity.findViewById(com.talnebex.manmamanam.content.android.R.id.loginPhoneNumber);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("[StartApp] first screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // A drawing or saving failure only prints a message, so the run still passes without
        // native graphics.
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/first-screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[StartApp] screenshot: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("[StartApp] no screenshot here: " + e);
        }
        chat.stop();
        server.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null)
                text = "[" + textView.getHint() + "]";
            if (text.length() > 0)
                System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
