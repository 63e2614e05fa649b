/*
 * Drives one running copy of the game for all tests. The first call to screen() boots the MIDlet
 * in a headless emulator, and attach() caches the MIDlet and its GameScreen in static fields that
 * every other helper reads. Fields and methods are reached by reflection, walking up through
 * superclasses, because the game classes come from the emulator's class loader and their members
 * are often private. Key helpers press and release keys through the screen's own handlers and then
 * poll with waitFor. freeze, level and tick let a test step the game by hand, and thaw must follow
 * to restart the loop.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per JVM as a player does, in MicroEmulator's Headless, and
 * reaches its objects by reflection (they belong to MicroEmulator's MIDlet class loader).
 */
final class Game {
    /**
     * Values below 10 are game actions that hold() turns into key codes; CONFIRM, BACK and
     * characters such as '1' are sent as raw key codes.
     */
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, CONFIRM = 42, BACK = 35;

    /**
     * Set by attach() and shared by every test in the JVM; restart() replaces both.
     */
    static Object midlet;
    static Object screen;

    /** The running GameScreen, at the main menu the first time. */
    static Object screen() throws Exception {
        // Only the first call boots the emulator; later calls return the cached screen, whatever
        // it is showing.
        if (screen == null) {
            System.setProperty("java.awt.headless", "true");
            // Record stores are kept in memory, so saved data lasts across restart() within this
            // JVM.
            Headless.main(new String[] {"--rms", "memory", "Container.GameMIDlet"});
            // On the first boot the first logo is skipped with BACK and the second with FIRE;
            // startShowsLogosLoadingThenMenu checks that neither key reaches the menu.
            attach(BACK, FIRE);
        }
        return screen;
    }

    /** Starts the MIDlet again in the same emulator, whose record stores stay. */
    static void restart() throws Exception {
        // Reads the emulator's Common singleton from its static instance field and starts a fresh
        // GameMIDlet in it.
        call(get(null, Common.class, "instance"), "initMIDlet", true);
        // After a restart the logos are skipped with CONFIRM, then BACK.
        attach(CONFIRM, BACK);
    }

    /**
     * Waits for a new GameMIDlet, then skips the logos with a key each, which the menus after them
     * must not take, and waits for the menu.
     */
    private static void attach(int first, int second) throws Exception {
        // Remembered so that the wait below ignores the MIDlet that is quitting; on the first boot
        // it is null.
        final Object previous = midlet;
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Container.GameMIDlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = get(midlet, "gameScreen");
        // The first key is pressed only once screen 112, the first logo, shows. keyTo then waits
        // for screen 115, and after the second key for screen 1, the menu.
        waitFor("the first logo", () -> num("screen") == 112);
        keyTo(first, 115);
        keyTo(second, 1);
    }

    /**
     * Looks the field up on the object's runtime class, so o must not be null; use the
     * three-argument form for static fields.
     */
    static Object get(Object o, String name) throws Exception {
        return get(o, o.getClass(), name);
    }

    /**
     * With o null, this reads a static field of c.
     */
    static Object get(Object o, Class<?> c, String name) throws Exception {
        return field(c, name).get(o);
    }

    static int num(String name) throws Exception {
        return num(screen, name);
    }

    static int num(Object o, String name) throws Exception {
        // Works for any boxed numeric field (byte, short, int or long) by narrowing it to int.
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static void set(String name, Object value) throws Exception {
        set(screen, name, value);
    }

    /** Calls the method of that name and argument count, private ones too. */
    static Object call(Object o, String name, Object... args) throws Exception {
        // The first method with a matching name and argument count wins. The runtime class is
        // searched before its superclasses, and argument types are not compared, so among
        // overloads with the same count the pick follows reflection order.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // Primitive arguments arrive boxed and are unboxed by invoke. An exception
                    // thrown by the game method comes back wrapped in InvocationTargetException.
                    return open(m).invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object call(String name, Object... args) throws Exception {
        return call(screen, name, args);
    }

    /**
     * Presses a key for two ticks of the game, as a finger does: a game action (UP, FIRE, ...) or
     * a key code (CONFIRM, BACK, '1'). The game drops a press released before its next tick.
     */
    static void key(int key) throws Exception {
        // The 150 ms are meant to span two ticks, so the game sees the press before the release.
        hold(key, 150);
    }

    /** Presses a key and waits for the screen it leads to. */
    static void keyTo(int key, int next) throws Exception {
        key(key);
        waitFor("screen " + next, () -> num("screen") == next);
    }

    static void hold(int key, long ms) throws Exception {
        // Game actions go through the screen's getKeyCode, so the emulated device's own code is
        // used: FIRE (8) becomes whatever getKeyCode(8) returns, while '1' (49) is sent as it is.
        int code = key < 10 ? (Integer) call("getKeyCode", key) : key;
        call("keyPressed", code);
        Thread.sleep(ms);
        call("keyReleased", code);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Checks the condition, then sleeps 20 ms, and repeats until 20 s have passed since the
        // start.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (done.call()) {
                return;
            }
        }
        // fail throws an AssertionError, so a timeout ends the test and names what was awaited.
        fail("waited in vain for " + what);
    }

    /** Stops the game loop, so that a test can step the game itself. */
    static void freeze() throws Exception {
        set("gameThread", null);
        // Waits after gameThread is cleared so that a tick already under way can end before the
        // test steps the game.
        Thread.sleep(150);
    }

    static void thaw() throws Exception {
        // Must follow every freeze(); otherwise later tests find the game standing still.
        call("startGameThread");
    }

    /** With the loop frozen: starts level n as the level select does, and leaves any dialog. */
    static Object level(int n) throws Exception {
        // Loads the level as the level select does; the player is read back only after the steps
        // below.
        call("startLevel", n);
        // Power-ups run on the clock and outlast a level; a test starts without them.
        set("invincibleUntil", 0L);
        set("bonusUntil", 0L);
        // Switching straight to the play screen and clearing pendingAction to -1 leaves any dialog
        // the level opened when it started.
        call("setScreen", 2);
        set("pendingAction", -1);
        return get(screen, "player");
    }

    /** With the loop frozen: one game tick, update and paint, as the loop runs it during play. */
    static void tick(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            set("currentTime", System.currentTimeMillis());
            // currentTime is set first because the clock timers such as invincibleUntil are
            // compared with it. Update then paint, in the loop's order.
            call("updateSprites");
            call("renderFrame");
        }
    }

    static Vector<?> sprites() throws Exception {
        // Reflection returns the game's own Vector, so changes made through it change the level.
        return (Vector<?>) get(screen, "sprites");
    }

    /** The first sprite of that class, or null. */
    static Object find(String cls) throws Exception {
        // Compares simple names because the classes come from the game's class loader and cannot
        // be named directly in the test.
        for (Object s : sprites()) {
            if (s.getClass().getSimpleName().equals(cls)) {
                return s;
            }
        }
        return null;
    }

    /** Leaves only these sprites in the level, the player last as buildLevel leaves it. */
    @SuppressWarnings("unchecked")
    static void alone(Object... keep) throws Exception {
        Vector<Object> sprites = (Vector<Object>) sprites();
        // Cleared in place, so the game keeps iterating the same Vector.
        sprites.removeAllElements();
        for (Object s : keep) {
            sprites.addElement(s);
        }
        // The player is always added last, so it need not be passed in keep.
        sprites.addElement(get(screen, "player"));
    }

    /** Stands a sprite on the bottom of map tile (col, row), as buildLevel places them. */
    static void put(Object sprite, int col, int row) throws Exception {
        set(sprite, "worldX", col * 20 + 10);
        set(sprite, "worldY", row * 20 + 20);
    }

    /** A new object of a game class, made in the game's class loader. */
    static Object make(String cls, Object... args) throws Exception {
        // Loads the class through the screen's class loader so the object matches the game's own
        // types. The first public constructor with the right argument count is used, and its
        // parameter types are not checked.
        for (Constructor<?> c : screen.getClass().getClassLoader().loadClass("unnamed." + cls).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(cls);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Searches the class and then each superclass, so inherited private fields are found; a
        // field of the same name in a subclass takes precedence.
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    return open(f);
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T extends AccessibleObject> T open(T member) {
        // Lifts Java's access check and returns the same member, so a lookup can be used in a
        // single expression.
        member.setAccessible(true);
        return member;
    }
}
