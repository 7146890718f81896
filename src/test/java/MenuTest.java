/*
 * Starts a fresh headless phone for each test and checks TranslateIt's start menu: its items and
 * drawn title, wrap-around keys, the about alert, minimize and restore, and exit. Keys go to the
 * canvas through keyPressed with its own game-action codes, and soft commands go through
 * Phone.press. Each screen change is followed by Phone.current(type), so the next key or check
 * runs only once that screen is shown.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void startsWithTheMenuTitledWithMidletName() {
		Phone.start();
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		// Later tests rely on this order: 0 opens English input, 1 Russian input, 2 the about box,
		// 3 minimize and 4 close.
		assertEquals(Arrays.asList("Англо-русский", "Русско-английский", "О программе", "Свернуть", "Закрыть"),
				Phone.field(menu, "menu"));
		assertEquals(0, menu.getSelectedIndex());

		// Шапка: название из JAD нарисовано шрифтом по центру
		Image title = (Image) Phone.field(menu, "titleImage");
		int width = title.getWidth(), textWidth = MenuCanvas.textWidth("TranslateIt");
		int[] row = new int[width];
		// A pixel is ink when its low (blue) byte is below 0x80. If none is found in the top 24
		// rows, left stays width and right stays -1.
		int left = width, right = -1;
		for (int y = 0; y < 24; y++) {
			title.getRGB(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++)
				if ((row[x] & 0xFF) < 0x80) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		}
		assertTrue(textWidth > 50);
		// The ink must be centred. For example, width 176 and a 60-pixel title expect left at 58
		// within 2 and right at 118 within 4.
		assertEquals((width - textWidth) / 2, left, 2);
		assertEquals((width + textWidth) / 2, right, 4);
	}

	@Test
	public void downAndUpWrapAndFireOrSelectOpenTheItem() {
		Phone.start();
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		// From 0, UP wraps to the last index, 4, and DOWN from 4 wraps back to 0.
		menu.keyPressed(menu.getKeyCode(Canvas.UP));
		assertEquals(4, menu.getSelectedIndex());
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		assertEquals(0, menu.getSelectedIndex());
		Phone.press("Выбрать");
		assertEquals("Исходный текст (англ)", Phone.current(TextBox.class).getTitle());
		Phone.press("Отмена");
		// The selection kept 0 through the input box, so DOWN gives 1.
		Phone.current(MenuCanvas.class);
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		assertEquals(1, menu.getSelectedIndex());
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
		assertEquals("Исходный текст (рус)", Phone.current(TextBox.class).getTitle());
	}

	@Test
	public void aboutBoxStaysUntilDismissed() throws Exception {
		Phone.start();
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		Phone.press("Выбрать");
		Alert about = Phone.current(Alert.class);
		assertEquals("TranslateIt", about.getTitle());
		assertTrue(about.getString().startsWith("Версия 1.0\r\n"));
		assertNotNull(about.getImage());
		assertEquals(Alert.FOREVER, about.getTimeout());
		// The same Alert is still current after half a second, so it did not return to the menu by
		// itself.
		Thread.sleep(500);
		assertSame(about, Phone.current());
		Phone.press("OK");
		assertSame(menu, Phone.current(MenuCanvas.class));
	}

	@Test
	public void minimizeSavesTheScreenThatStartAppBringsBack() throws Exception {
		TranslateIt midlet = Phone.start();
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		// Телефон сам ставит MIDlet на паузу, когда открыта форма ввода
		Phone.press("Выбрать");
		TextBox box = Phone.current(TextBox.class);
		// The pause is simulated before another screen takes the display, and startApp must bring
		// back the input box rather than the Form.
		MIDletBridge.getMIDletAccess().pauseApp();
		midlet.getDisplay().setCurrent(new Form("Другое приложение"));
		Phone.current(Form.class);
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(box, Phone.current(TextBox.class));

		// "Свернуть" запоминает меню
		Phone.press("Отмена");
		Phone.current(MenuCanvas.class);
		// Two UPs from 0 select index 3. No pauseApp is called here.
		menu.keyPressed(menu.getKeyCode(Canvas.UP));
		menu.keyPressed(menu.getKeyCode(Canvas.UP));
		Phone.press("Выбрать");
		midlet.getDisplay().setCurrent(new Form("Другое приложение"));
		Phone.current(Form.class);
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(menu, Phone.current(MenuCanvas.class));
	}

	@Test
	public void closeItemAndExitCommandDestroyTheMidlet() {
		Phone.start();
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		menu.keyPressed(menu.getKeyCode(Canvas.UP));
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
		// The lambda returns null while a TranslateIt is still the current MIDlet, so this waits
		// until it was destroyed.
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() instanceof TranslateIt ? null : true);

		Phone.start();
		Phone.current(MenuCanvas.class);
		Phone.press("Выход");
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() instanceof TranslateIt ? null : true);
	}
}
