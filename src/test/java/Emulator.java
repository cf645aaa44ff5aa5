import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MenuMIDlet in MicroEmulator in this JVM, as org.microemu.app.Headless does, with a file
 * record store under target/home, and drives it with key codes the way the emulator's keyboard
 * does.
 */
public final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, BACK = -8;

    private static boolean started;

    /** Starts the program once per JVM, on an empty record store, and waits for its main menu. */
    static GameMenu start() throws Exception {
        if (!started) {
            started = true;
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            launch();
        }
        return canvas();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Starts the program and waits for its main menu. */
    static void launch() throws Exception {
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "MenuMIDlet" });
        waitFor(() -> AppCanvas.instance != null && menuShowing(), 10000);
    }

    /** Stops the program as the emulator does and starts it again on the same record store. */
    static void restart() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        launch();
    }

    /** Deletes game id's save, so that opening the game starts afresh. */
    static void deleteSave(int id) throws Exception {
        onEventThread(() -> {
            try {
                javax.microedition.rms.RecordStore.deleteRecordStore("save" + id);
            } catch (javax.microedition.rms.RecordStoreException e) {
                // there was none
            }
        });
    }

    static GameMenu canvas() {
        return (GameMenu) AppCanvas.instance;
    }

    static boolean menuShowing() {
        return ((Boolean) get(canvas(), "menu")).booleanValue();
    }

    /** The running game, or null on the main menu. */
    static Object screen() {
        return get(canvas(), "screen");
    }

    /** Presses and releases a key, and waits until the program has handled both. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        onEventThread(() -> { });
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /** Runs code on the display's event thread, in step with the frames and the keys. */
    static void onEventThread(Runnable code) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameEngine.getMIDlet()).callSerially(() -> {
            code.run();
            done.countDown();
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
    }

    static int frame() {
        synchronized (canvas()) {
            return canvas().frame;
        }
    }

    static void frames(int n) throws Exception {
        int target = frame() + n;
        waitFor(() -> frame() >= target, 20000);
    }

    /** Waits until a condition holds, checked while no frame or key is being handled. */
    static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            AppCanvas canvas = AppCanvas.instance;
            if (canvas != null) {
                synchronized (canvas) {
                    if (condition.getAsBoolean()) {
                        return;
                    }
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Opens game id from the main menu; the choice is read on the event thread, as paint runs it through every id. */
    static Object open(int id) throws Exception {
        int[] chosen = new int[1];
        for (onEventThread(() -> chosen[0] = canvas().screenId); chosen[0] != id; onEventThread(() -> chosen[0] = canvas().screenId)) {
            key(DOWN);
        }
        key(FIRE);
        return screen();
    }

    /** Leaves the running game with the back key, answering a question if one comes. */
    static void back() throws Exception {
        key(BACK);
        if (!menuShowing()) {
            keys(SOFT_RIGHT, SOFT_LEFT);
        }
        waitFor(Emulator::menuShowing, 5000);
    }

    static Object get(Object target, String name) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
