import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/** Starts MainMIDlet the way its host does (MicroEmulator headless, in-memory record store) and drives it. */
final class GameHost {
    /** All that the game and the host printed since start(). */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    interface Condition {
        boolean holds();
    }

    static GameCanvas2 start() throws Exception {
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        Field f = MainMIDlet.class.getDeclaredField("gameLoop");
        f.setAccessible(true);
        final Field midletCanvas = f;
        waitFor("the MIDlet's canvas starts its game loop", new Condition() {
            public boolean holds() {
                try {
                    GameCanvas2 c = (GameCanvas2) midletCanvas.get(null);
                    return c != null && c.worker != null && c.worker.isAlive();
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return (GameCanvas2) f.get(null);
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Key codes of MicroEmulator's default device, as GameCanvas2.keyPressed receives them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Presses and releases a key as the host does, leaving the game loop a few ticks to read it. The press waits
     * until a tick has begun and had time to end, so that it does not fall between a tick's read and its clearFlags.
     */
    static void press(GameCanvas2 canvas, int keyCode) throws InterruptedException {
        GameCanvas game = canvas.renderer.game;
        int frame = game.frame;
        long end = System.currentTimeMillis() + 1000;
        while (game.frame == frame && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        Thread.sleep(15);
        canvas.keyPressed(keyCode);
        Thread.sleep(200);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    private static final class Tee extends OutputStream {
        private final OutputStream out;

        Tee(OutputStream out) {
            this.out = out;
        }

        public void write(int b) {
            synchronized (log) {
                log.write(b);
            }
            try {
                out.write(b);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the game and goes through the intro as a player: fire (no sound), then the right soft key skips the logo. */
    static GameCanvas2 startAtTitle() throws Exception {
        return startAtTitle(FIRE);
    }

    /** The same, answering the sound question with soundKey (the right soft key turns the sound on). */
    static GameCanvas2 startAtTitle(int soundKey) throws Exception {
        GameCanvas2 canvas = start();
        final GameCanvas game = canvas.renderer.game;
        waitFor("the intro asks about sound", new Condition() {
            public boolean holds() {
                return game.gameState == 700 && game.introState == 1 && game.profile != null;
            }
        });
        Thread.sleep(300);
        press(canvas, soundKey);
        waitFor("the logo", new Condition() {
            public boolean holds() {
                return game.introState == 4;
            }
        });
        press(canvas, RIGHT_SOFT);
        waitFor("the title menu", new Condition() {
            public boolean holds() {
                return game.gameState == 100;
            }
        });
        return canvas;
    }

    /** New game from the title (item 0, fire) until the map runs in walking mode. */
    static GameCanvas2 startOnMap() throws Exception {
        GameCanvas2 canvas = startAtTitle();
        final GameCanvas game = canvas.renderer.game;
        press(canvas, FIRE);
        waitFor("the map in walking mode", new Condition() {
            public boolean holds() {
                return game.gameState == 300 && game.mode == 401;
            }
        });
        Thread.sleep(300);
        return canvas;
    }

    /** From the start position of map 1, walks up to its top edge, which leads to map 2. */
    static void walkToMap2(GameCanvas2 canvas) throws InterruptedException {
        final GameCanvas game = canvas.renderer.game;
        hold(canvas, LEFT, 150);
        canvas.keyPressed(UP);
        waitFor("map 2", new Condition() {
            public boolean holds() {
                return game.currentUnit == 2 && game.mode == 401;
            }
        });
        canvas.keyReleased(UP);
    }

    /** Holds a key down for ms milliseconds, as a player walking does. */
    static void hold(GameCanvas2 canvas, int keyCode, long ms) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }
}
