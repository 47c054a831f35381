// The start: one run of MainActivity under Robolectric, driven by a file of steps whose path the
// system property "steps" gives. Each line: "methodName {json}" as the game sends it, "click TEXT",
// "back", "resume", or "claims VALUE N" to seed the server stand-in. After each step it prints what
// came back: the game's calls, the stand-ins' log lines, the dialogs shown, the activities started.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(GameRunner.class)
public class GameStart {
    private int logsShown;
    private int dialogsShown;

    @Test
    public void start() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps")));
        System.out.println("== start");
        Game game = new Game();
        System.out.println("package: " + game.activity.getPackageName());
        report(game);
        for (String line : steps) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) {
                continue;
            }
            System.out.println("== " + step);
            String[] words = step.split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("click")) {
                game.click(rest);
            } else if (words[0].equals("back")) {
                game.back();
            } else if (words[0].equals("resume")) {
                game.resume();
            } else if (words[0].equals("claims")) {
                String[] claim = rest.split(" ");
                game.server.claims(claim[0], Integer.parseInt(claim[1]));
            } else {
                game.send(words[0], rest.isEmpty() ? "{}" : rest);
            }
            report(game);
        }
    }

    private void report(Game game) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.equals("game")) {
                System.out.println("game <- " + item.msg);
            } else if (item.tag.equals("stand-in")) {
                System.out.println("  " + item.msg);
            }
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            AlertDialog dialog = (AlertDialog) dialogs.get(dialogsShown);
            StringBuilder buttons = new StringBuilder();
            for (Button button : Game.buttons(dialog)) {
                buttons.append(" [").append(button.getText()).append("]");
            }
            System.out.println("dialog: \"" + shadowOf(dialog).getTitle() + "\" \"" + shadowOf(dialog).getMessage() + "\"" + buttons);
        }
        for (Intent intent = shadowOf(game.activity).getNextStartedActivity(); intent != null;
             intent = shadowOf(game.activity).getNextStartedActivity()) {
            System.out.println("activity started: " + intent.getAction() + " " + intent.getData());
        }
    }
}
