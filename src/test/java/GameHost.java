import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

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
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(runAtPaint);
        return midletCanvas();
    }

    /** Starts the MIDlet anew in the same host, as after closing the program: the record store stays, nothing else. */
    static GameCanvas2 restart() throws Exception {
        Field instance = org.microemu.app.Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((org.microemu.app.Common) instance.get(null)).initMIDlet(true);
        return midletCanvas();
    }

    private static GameCanvas2 midletCanvas() throws Exception {
        Field f = MainMIDlet.class.getDeclaredField("canvas");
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

    /** What the next paint of paintOf's game loop frame runs (RUNNING while it runs); null once it has run. */
    private static final AtomicReference<Runnable> atPaint = new AtomicReference<Runnable>();
    private static final Runnable RUNNING = new Runnable() {
        public void run() {
        }
    };
    private static volatile GameCanvas2 paintOf;

    /** Runs what atPaint holds right after the display has painted a frame of the game loop (MicroEmulator's event thread). */
    private static final DisplayRepaintListener runAtPaint = new DisplayRepaintListener() {
        public void repaintInvoked(MutableImage image) {
            Runnable action = atPaint.get();
            GameCanvas2 canvas = paintOf;
            if (action != null && action != RUNNING && canvas.worker != null && loopAtRepaint(canvas.worker)
                    && atPaint.compareAndSet(action, RUNNING)) {
                action.run();
                atPaint.set(null);
            }
        }
    };

    /**
     * Whether the game loop waits at its own repaint call: the end of its tick, after clearFlags, so that a key
     * pressed now is read by the next tick and not erased unread (paints that a tick's loads ask for are left out).
     */
    private static boolean loopAtRepaint(Thread loop) {
        StackTraceElement[] stack = loop.getStackTrace();
        for (int i = 1; i < stack.length; i++) {
            if (stack[i].getClassName().equals("GameLoop")) {
                return stack[i - 1].getClassName().equals("javax.microedition.lcdui.Canvas");
            }
        }
        return false;
    }

    /**
     * Presses a key as the host does, holds it until the next tick has read it, releases it and waits until two more
     * ticks have run.
     */
    static void press(GameCanvas2 canvas, int keyCode) throws InterruptedException {
        keyDown(canvas, keyCode);
        settle(canvas);
        canvas.keyReleased(keyCode);
        settle(canvas);
    }

    /** Presses a key while the game loop paints its frame, or at once while the game is paused and no frame runs. */
    static void keyDown(final GameCanvas2 canvas, final int keyCode) throws InterruptedException {
        atPaint(canvas, new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
    }

    /**
     * Runs action as the host runs key events and paints, right after a frame of the game loop is painted and
     * before its next tick (at once while the game is paused and no frame runs); returns once it has run.
     */
    static void atPaint(GameCanvas2 canvas, final Runnable action) throws InterruptedException {
        final GameCanvas game = canvas.renderer.game;
        paintOf = canvas;
        atPaint.set(action);
        waitFor("the game loop paints a frame", new Condition() {
            public boolean holds() {
                return atPaint.get() == null || game.paused && atPaint.get() == action;
            }
        });
        if (atPaint.compareAndSet(action, null)) {
            action.run();
        }
    }

    /** Waits until two more ticks of the game loop have begun, so the one running now has ended (or the game paused or ended). */
    static void settle(GameCanvas2 canvas) throws InterruptedException {
        final GameCanvas game = canvas.renderer.game;
        final GameLoop loop = canvas.worker;
        final int frame = game.frame;
        waitFor("two more ticks of the game loop", new Condition() {
            public boolean holds() {
                return game.frame - frame >= 2 || game.paused || loop == null || !loop.isAlive();
            }
        });
    }

    private static final class Tee extends OutputStream {
        private final OutputStream out;

        Tee(OutputStream out) {
            this.out = out;
        }

        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        /** Whole writes, so that what the host's threads print to out and err at once does not interleave in the log. */
        public void write(byte[] b, int off, int len) {
            synchronized (log) {
                log.write(b, off, len);
            }
            try {
                out.write(b, off, len);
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
        return toTitle(start(), soundKey);
    }

    /** From the start of canvas's MIDlet through the intro to the title, as startAtTitle. */
    static GameCanvas2 toTitle(GameCanvas2 canvas, int soundKey) throws Exception {
        final GameCanvas game = canvas.renderer.game;
        waitFor("the intro asks about sound", new Condition() {
            public boolean holds() {
                return game.gameState == 700 && game.introState == 1 && game.profile != null;
            }
        });
        settle(canvas);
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
        settle(canvas);
        return canvas;
    }

    /**
     * From the start position of map 1, steps right, out of the villager's column and away from the encounter zone
     * at the left, walks up to the top edge, which leads to map 2, and waits there until the map runs its pages.
     */
    static void walkToMap2(GameCanvas2 canvas) throws InterruptedException {
        final GameCanvas game = canvas.renderer.game;
        press(canvas, RIGHT);
        for (int i = 0; i < 40 && game.currentMapId != 2; i++) {
            press(canvas, UP);
        }
        assertTrue("the top edge of map 1 leads to map 2", game.currentMapId == 2);
        waitForPages(canvas);
    }

    /** Waits until the map runs its pages again: walking mode, no page queued or waiting, no popup, the idle frames past the pages' gate. */
    static void waitForPages(GameCanvas2 canvas) throws InterruptedException {
        final GameCanvas game = canvas.renderer.game;
        waitFor("the map ready for its pages", new Condition() {
            public boolean holds() {
                return game.mode == 401 && game.queueCount <= 0 && game.waitMs == 0 && !game.popups.active && game.idleFrames > 2;
            }
        });
        settle(canvas);
    }

    /** Holds a key down for ms milliseconds, as a player walking does. */
    static void hold(GameCanvas2 canvas, int keyCode, long ms) throws InterruptedException {
        keyDown(canvas, keyCode);
        Thread.sleep(ms);
        canvas.keyReleased(keyCode);
        settle(canvas);
    }

    /** Every chance roll of the game gives value (randomInt(n) = value % n). */
    static void forceChance(GameCanvas game, final int value) {
        game.random = new Random() {
            public int nextInt() {
                return value << 1;
            }
        };
    }
}
