import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet in MicroEmulator as org.microemu.app.Headless does, so its classes come from
 * the MIDlet class loader, and reaches its objects by name. Keys go in as the device sends them.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static Common common;

    /**
     * Starts the MIDlet with a new, empty record store; jad names the JAD in target/ whose lines
     * the MIDlet reads, lex.jad when null.
     */
    public static void start(String jad) throws Exception {
        launch(jad == null ? "lex.jad" : jad, true);
    }

    /**
     * Ends the running MIDlet and starts it again on the same record store.
     */
    public static void restart() throws Exception {
        launch("lex.jad", false);
    }

    private static void launch(String jad, boolean newStore) throws Exception {
        if (common == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            common = (Common) field.get(new Headless());
        } else {
            stop();
        }
        List<String> args = new ArrayList<String>(Arrays.asList("--classpath",
                new File(System.getProperty("midlet.classes")).toURI().toString()));
        if (newStore) {
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        args.addAll(Arrays.asList("--propertiesjad", new File("target", jad).getAbsolutePath()));
        args.add("LexMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    public static void stop() {
        try {
            call(get("LexMIDlet", "engine"), "stopRunning");
            Thread.sleep(200);
        } catch (Exception e) {
        }
    }

    public static Class<?> type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public static Object engine() throws Exception {
        return get("LexMIDlet", "engine");
    }

    public static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    public static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        Field f = field(owner, name);
        if (f.getType() == byte.class) {
            value = Byte.valueOf(((Number) value).byteValue());
        }
        f.set(owner instanceof String ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Calls the method of that name and argument count; numbers are fitted to its parameters.
     */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    Class<?>[] p = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        if (p[i] == byte.class) {
                            args[i] = Byte.valueOf(((Number) args[i]).byteValue());
                        }
                    }
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    /**
     * A key that ended the MIDlet finds no display to release on.
     */
    public static void release(int key) {
        if (MIDletBridge.getMIDletAccess() != null && display() != null) {
            display().keyReleased(key);
        }
    }

    /**
     * A short press, then a pause long enough that the next press is not taken as a double tap.
     */
    public static void tap(int key) throws Exception {
        press(key);
        Thread.sleep(120);
        release(key);
        Thread.sleep(380);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what + " in state " + get(engine(), "state"));
    }

    public static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(engine(), "state") == state;
            }
        });
    }
}
