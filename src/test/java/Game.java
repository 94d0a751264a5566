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
    // Places in the shared level layout (src/main/data/3-9/0-10.level).
    static final int START = 160, CHECKPOINT = 500, PIT = 888;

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
        startToMenu("GloftPP10.jad");
    }

    static void startToMenu(String jad) {
        start(jad);
        until(() -> GameCanvas.screenState == 23);
        press(LEFT_SOFT);
        until(() -> GameCanvas.screenState == 18);
        press(FIRE);
        until(() -> GameCanvas.screenState == 2);
    }

    /** Opens a level from the main menu: New game for the first, the chapter list for the others. */
    static void startLevel(String jad, int level) {
        startToMenu(jad);
        if (level > 0) {
            type("rmmh");
            choose(3);
            press(FIRE);
            for (int i = 0; i < level; i++) {
                press(DOWN);
            }
        } else {
            choose(1);
        }
        press(FIRE);
        until(() -> GameCanvas.screenState == 9);
        until(() -> GameCanvas.stateTimer > 81);
        press(FIRE);
        playing();
    }

    /** Waits for play, past the first frames that ignore keys. */
    static void playing() {
        until(() -> GameCanvas.screenState == 8 && (Integer) get("hudTimer") == -1);
    }

    // Moves the menu cursor to the item with that string id and selects it.
    static void choose(int item) {
        int[] items = ((int[][]) get("menuItems"))[menuPage()];
        while (items[menuCursor()] != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Sprite2 hero() {
        return GameCanvas.hero;
    }

    static Sprite2 actor(int type) {
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].type == type) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    /** Holds right until the condition holds or play stops. */
    static void walkRightUntil(BooleanSupplier condition) {
        holdUntil(RIGHT, () -> condition.getAsBoolean() || GameCanvas.screenState != 8);
    }

    /** Walks on until the hint shows, and closes it. */
    static void passHint() {
        walkRightUntil(() -> GameCanvas.screenState == 21);
        press(FIRE);
        until(() -> GameCanvas.screenState == 8);
    }

    /** Walks up to the soldier and strikes until it is dead. */
    static void defeatSoldier() {
        for (int i = 0; i < 40 && actor(18) != null && actor(18).health > 0; i++) {
            hold(RIGHT, 150);
            press(FIRE);
        }
    }

    /**
     * Jumps the deadly pit (one tile from PIT): a standing jump with right held clears it from up
     * to 46 px before it, so the hero steps to 46 to 21 px before it first.
     */
    static void jumpPit() {
        walkRightUntil(() -> hero().x >= PIT - 150);
        until(() -> hero().state == 0);
        while (hero().x < PIT - 46 || hero().x > PIT - 21) {
            // A press released before the next frame moves the hero for that frame alone.
            int key = hero().x < PIT - 46 ? RIGHT : LEFT;
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            frames(2);
            until(() -> hero().state == 0);
        }
        canvas.keyPressed(RIGHT);
        holdUntil(UP, () -> hero().state == 16);
        until(() -> hero().x > PIT + 38 || GameCanvas.screenState != 8);
        canvas.keyReleased(RIGHT);
    }

    /** Plays the shared layout from its start to the results screen. */
    static void playToResults() {
        passHint();
        walkRightUntil(() -> hero().x > CHECKPOINT + 20);
        defeatSoldier();
        jumpPit();
        walkRightUntil(() -> GameCanvas.screenState == 21);
        press(RIGHT_SOFT);
        until(() -> GameCanvas.screenState == 8);
        walkRightUntil(() -> GameCanvas.screenState == 15);
        until(() -> GameCanvas.screenState == 15);
    }

    static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, BooleanSupplier condition) {
        canvas.keyPressed(key);
        until(condition);
        canvas.keyReleased(key);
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
            sleep(2);
        }
    }

    /** Waits until the canvas has painted n more frames, or half a second a frame at most. */
    static void frames(int n) {
        long end = System.currentTimeMillis() + n * 500;
        for (int i = 0; i < n && System.currentTimeMillis() < end; i++) {
            int frame = GameCanvas.stateTimer;
            while (GameCanvas.stateTimer == frame && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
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
