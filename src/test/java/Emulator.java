import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts the game in MicroEmulator's headless host, with its own MIDlet class loader and memory
 * record stores, and reaches the game's statics through that loader. Input goes through
 * GameCanvas.instance as the host sends it.
 */
public class Emulator {
	/**
	 * Key codes as handed to keyPressed, in the game's own numbering.
	 */
	public static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public final ClassLoader loader;

	/** Starts with the shipped properties, each "Key: value" override replacing its line. */
	public Emulator(int width, int height, String... overrides) throws Exception {
		String jad = new String(Files.readAllBytes(Paths.get("src/main/resources/META-INF/MANIFEST.MF")), "UTF-8");
		for (String line : overrides)
			jad = jad.replaceAll("(?m)^" + line.substring(0, line.indexOf(':') + 1) + ".*$", line);
		File file = File.createTempFile("sparkler", ".jad");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		// Kept so the wait below cannot return a MIDlet left by an earlier start.
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--resizableDevice", "" + width, "" + height, "--appclasspath", "target/classes",
				"--propertiesjad", file.getPath(), "MainMIDlet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMIDlet"));
		// The game's statics live in this loader. Classes loaded by the test's own loader would be
		// separate copies.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// No field is read until the game object exists.
		waitFor(() -> get("GameCanvas", "game") != null);
	}

	/** Starts in portrait and waits for the sparkler list, choosing English if the menu shows. */
	public static Emulator atList(String... overrides) throws Exception {
		Emulator phone = new Emulator(240, 320, overrides);
		phone.waitFor(() -> phone.state().equals("LanguageMenu") || phone.state().equals("SelectionList"));
		if (phone.state().equals("LanguageMenu"))
			phone.key(FIRE);
		phone.waitForState("SelectionList");
		// Waits for the slide-in to end, so offsets and tap positions are final.
		phone.waitFor(() -> (Integer) phone.get(phone.current(), "transitionState") == 0);
		return phone;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms and gives up after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public void waitForState(String name) throws Exception {
		waitFor(() -> state().equals(name));
	}

	/** Lets the game loop run a few frames. */
	public void frames(int n) throws Exception {
		int start = (Integer) get("GameCanvas", "frameCount");
		waitFor(() -> (Integer) get("GameCanvas", "frameCount") >= start + n);
	}

	public String state() throws Exception {
		Object state = get("Canvases", "currentState");
		return state == null ? "" : state.getClass().getName();
	}

	public Object current() throws Exception {
		return get("Canvases", "currentState");
	}

	private Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses so fields declared in GameState2 are found from a subclass.
		for (; type != null; type = type.getSuperclass())
			for (Field f : type.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	public Object get(String className, String name) throws Exception {
		return field(loader.loadClass(className), name).get(null);
	}

	public void set(String className, String name, Object value) throws Exception {
		field(loader.loadClass(className), name).set(null, value);
	}

	public Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a static method, or one of target's when target is not a class name. */
	public Object call(Object target, String name, Object... args) throws Exception {
		// A String target always means a class name, so no method can be called on a String
		// itself.
		Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
		for (; type != null; type = type.getSuperclass())
			for (Method m : type.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						// Unwrapped so a test sees the game's own exception.
						throw (Exception) e.getCause();
					}
				}
		throw new NoSuchMethodException(name);
	}

	private Object canvas() throws Exception {
		return get("GameCanvas", "instance");
	}

	public void press(int code) throws Exception {
		call(canvas(), "keyPressed", code);
	}

	public void releaseKey(int code) throws Exception {
		call(canvas(), "keyReleased", code);
	}

	/** Presses and releases a key and lets the loop handle it. */
	public void key(int code) throws Exception {
		press(code);
		releaseKey(code);
		// Two frames give the loop time to take the key from its queue.
		frames(2);
	}

	public void pointer(String event, int x, int y) throws Exception {
		call(canvas(), "pointer" + event, x, y);
		frames(2);
	}

	public void tap(int x, int y) throws Exception {
		pointer("Pressed", x, y);
		pointer("Released", x, y);
	}

	/** The SMS network stand-in, on the emulator's classpath. */
	public static Field smsNetwork(String name) throws Exception {
		// Loaded through the test's class loader, not the game's.
		return Class.forName("org.microemu.cldc.sms.Connection").getField(name);
	}

	/** Resizes the display as MicroEmulator's Resize button does. */
	public void resize(int width, int height) throws Exception {
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
		// The MIDlet is told only after the new rectangle is set, so it reads the new size.
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		frames(3);
	}
}
