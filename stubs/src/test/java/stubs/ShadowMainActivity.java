// Stand-in for the game's native library (roll-hog4): receiveMessageFromJava records each call
// the game receives, in order, and logs it under the tag "game".
package stubs;

import android.util.Log;

import com.torbero.hiddenobjectmysterysociety2.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** A call the game received: its name and its "k=v|k=v" parameters. */
    public static class Call {
        public final String name;
        public final String params;

        Call(String name, String params) {
            this.name = name;
            this.params = params;
        }

        public Map<String, String> paramMap() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : params.split("\\|")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    map.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
            return map;
        }
    }

    public final List<Call> received = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected void receiveMessageFromJava(String methodName, String params) {
        received.add(new Call(methodName, params));
        Log.i("game", methodName + " " + params);
    }
}
