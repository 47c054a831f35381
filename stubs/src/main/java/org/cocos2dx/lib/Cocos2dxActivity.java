// Stand-in for the Cocos2d-x engine's activity: no renderer; its GL surface is a plain view that
// holds the focus and takes the back key, as the engine's does, and the main thread serves as
// the GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public abstract class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View glSurfaceView = new View(this) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
            }
        };
        glSurfaceView.setFocusableInTouchMode(true);
        setContentView(glSurfaceView);
        glSurfaceView.requestFocus();
    }

    public String getLibName() {
        return "main";
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs at once when called on the main thread, else posted, while the engine always queues
        // it for its GL thread.
        runOnUiThread(runnable);
    }
}
