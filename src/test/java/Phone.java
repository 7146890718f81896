/*
 * Boots MicroEmulator headless with an in-memory record store, the system class loader and the JAD
 * properties, and gives tests polling access to its display. start() returns only once a
 * TranslateIt MIDlet runs and has set a screen. Every wait goes through await, where null means
 * not ready yet.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Телефон для тестов: MicroEmulator без окна, в нём TranslateIt с атрибутами из JAD
 */
final class Phone {

	static TranslateIt start() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "TranslateIt",
				"--propertiesjad", "target/TranslateIt.jad" });
		TranslateIt midlet = await(() -> MIDletBridge.getCurrentMIDlet() instanceof TranslateIt
				? (TranslateIt) MIDletBridge.getCurrentMIDlet() : null);
		await(() -> current());
		return midlet;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Ждёт, пока текущим экраном станет экран этого класса */
	static <T> T current(Class<T> type) {
		// The lambda gives null until the shown screen is an instance of type, so await keeps
		// polling for up to 10 seconds.
		return await(() -> type.isInstance(current()) ? type.cast(current()) : null);
	}

	/** Нажимает на телефоне команду текущего экрана с этой подписью */
	static void press(String label) {
		// The screen is taken first so that commandAction gets the screen owning these commands.
		Displayable screen = current();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, screen);
				return;
			}
		}
		fail("Нет команды " + label + " на " + screen);
	}

	/** Закрытое поле объекта: состояние экрана, которое видит пользователь */
	static Object field(Object owner, String name) {
		try {
			// getDeclaredField searches only the object's own class, not its superclasses.
			// Reflection failures become an AssertionError, so callers need no throws clause.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static <T> T await(Supplier<T> value) {
		// Polls every 20 ms for at most 10 seconds and returns the first non-null value, or else
		// fails the test.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			T result = value.get();
			if (result != null)
				return result;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("Не дождались");
	}
}
