// Stand-in for the host and the game's native side: creates, starts and resumes MainActivity as
// Android does, sends it messages as the game does, presses dialog buttons and the back key, and
// after each step lets the main looper and the app's background threads finish.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import com.torbero.hiddenobjectmysterysociety2.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Game {
    public final GameServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Game() throws IOException {
        server = GameServer.shared();
        Set<Thread> before = threads();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(before);
    }

    public void send(String methodName, String jsonParams) {
        step(() -> MainActivity.receiveMessage(methodName, jsonParams));
    }

    public void click(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (Button button : dialog == null ? new ArrayList<Button>() : buttons(dialog)) {
            if (text.contentEquals(button.getText())) {
                step(button::performClick);
                return;
            }
        }
        throw new IllegalStateException("no button " + text + " on the dialog showing");
    }

    /** The dialog's buttons that have a text, as they stand on screen: negative, neutral, positive. */
    public static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getText().length() > 0) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    public void back() {
        step(() -> {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        });
    }

    public void resume() {
        step(() -> controller.pause().resume());
    }

    /** Every call the game has received, in order. */
    public List<ShadowMainActivity.Call> received() {
        return new ArrayList<>(((ShadowMainActivity) Shadow.extract(activity)).received);
    }

    /** The names of the calls the game has received, in order. */
    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (ShadowMainActivity.Call call : received()) {
            names.add(call.name);
        }
        return names;
    }

    /** The parameters of the last call of this name the game received, or null. */
    public Map<String, String> last(String name) {
        Map<String, String> params = null;
        for (ShadowMainActivity.Call call : received()) {
            if (call.name.equals(name)) {
                params = call.paramMap();
            }
        }
        return params;
    }

    /** The stand-ins' log lines so far, in order. */
    public List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("stand-in")) {
            lines.add(item.msg);
        }
        return lines;
    }

    public void step(Runnable step) {
        Set<Thread> before = threads();
        step.run();
        settle(before);
    }

    private static Set<Thread> threads() {
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    private static void settle(Set<Thread> waited) {
        List<Thread> fresh;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            fresh = new ArrayList<>();
            for (Thread thread : threads()) {
                boolean appThread = thread.getClass().getName().startsWith(MainActivity.class.getPackage().getName());
                if (waited.add(thread) && appThread) {
                    fresh.add(thread);
                }
            }
            for (Thread thread : fresh) {
                try {
                    thread.join(10_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (!fresh.isEmpty());
    }
}
