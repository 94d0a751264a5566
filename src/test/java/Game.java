import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GloftPP10 in this JVM the way the README's start command does, without a window, and
 * feeds keys to its GameCanvas. The MIDlet's static state lives for the whole JVM, so each test
 * class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    static void start(String jad) {
        Thread host = new Thread(() -> Headless.main(new String[] {"--resizableDevice", "320", "240",
                "--propertiesjad", jad, "--rms", "memory", "--appclassloader", "system", "GloftPP10"}));
        host.setDaemon(true);
        host.start();
        until(() -> (canvas = (GameCanvas) field(GloftPP10.class, "canvas")) != null);
    }

    /** Starts the game and answers the sound prompt with sound on, ending on the main menu. */
    static void startToMenu() {
        start("GloftPP10.jad");
        until(() -> GameCanvas.screenState == 23);
        press(LEFT_SOFT);
        until(() -> GameCanvas.screenState == 18);
        press(FIRE);
        until(() -> GameCanvas.screenState == 2);
    }

    static void press(int key) {
        hold(key, 130);
        sleep(70);
    }

    static void hold(int key, int ms) {
        canvas.keyPressed(key);
        sleep(ms);
        canvas.keyReleased(key);
    }

    /** Presses keys given as letters of the phone keypad overlay (r, t, y, f, g, h, ...). */
    static void type(String letters) {
        for (char c : letters.toCharArray()) {
            press(c);
        }
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameCanvas.screenState);
            }
            sleep(10);
        }
    }

    static void frames(int n) {
        sleep(n * 70);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private static field of GameCanvas. */
    static Object get(String name) {
        return field(GameCanvas.class, name);
    }

    static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int menuPage() {
        return (Integer) get("menuPage");
    }

    static int menuCursor() {
        return (Integer) get("menuCursor");
    }
}
