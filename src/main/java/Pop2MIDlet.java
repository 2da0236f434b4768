/*
 * Creates one GameMain canvas on the first startApp, makes it the current display and runs it on
 * its own thread. Pause and destroy calls are forwarded to that same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pop2MIDlet extends MIDlet {
    static Display display = null;
    static GameMain canvas = null;
    public static long magic = 0x12345678;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameMain(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.shutdown();
        }
    }
}
