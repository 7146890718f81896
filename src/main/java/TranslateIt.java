import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Основной класс MIDlet-приложения
 */
public class TranslateIt extends MIDlet implements CommandListener {
	private Display display;
	private Displayable previousDisplayable;
	private MenuCanvas menu;

	// Команды меню
	private Command exitCommand = new Command("Выход", Command.BACK, 0),
			selectCommand = new Command("Выбрать", Command.OK, 0);

	// Конструктор MIDlet
	public TranslateIt() {
		display = Display.getDisplay(this);

		menu = new MenuCanvas(getAppProperty("MIDlet-Name"));
		// If any icon fails to load, the remaining items are not added, so the menu can end up
		// shorter than the five cases in handleMenuAction.
		try {
			// Items must stay in this order: handleMenuAction maps index 0 and 1 to the
			// translators, 2 to the about box, 3 to minimize and 4 to close.
			menu.addItem("Англо-русский", Image.createImage("/enru.png"));
			menu.addItem("Русско-английский", Image.createImage("/ruen.png"));
			menu.addItem("О программе", Image.createImage("/about.png"));
			menu.addItem("Свернуть", Image.createImage("/minimize.png"));
			menu.addItem("Закрыть", Image.createImage("/close.png"));
		} catch (IOException e) {
			// Игнорируем...
		}
		menu.addCommand(exitCommand);
		menu.setSelectCommand(selectCommand);
		menu.setCommandListener(this);
	}

	/**
	 * Запуск
	 */
	public final void startApp() {
		// A null saved screen means first start or after destroyApp. Otherwise, on resume, the
		// screen that was current when paused is restored.
		if (previousDisplayable == null) {
			display.setCurrent(menu);
		} else {
			// При сворачивании
			display.setCurrent(previousDisplayable);
		}
	}

	/**
	 * Пауза
	 */
	public final void pauseApp() {
		// Remembers the visible screen so that startApp can bring it back after minimizing.
		previousDisplayable = display.getCurrent();
	}

	/**
	 * Завершение
	 * 
	 * @param unconditional
	 *            Признак безусловного завершения
	 */
	public final void destroyApp(boolean unconditional) {
		previousDisplayable = null;
		display.setCurrent(null);
	}

	/**
	 * Свернуть MIDlet
	 */
	private void minimize() {
		// notifyPaused does not call pauseApp, so the current screen is saved here first.
		// setCurrent(null) then asks for the MIDlet to be sent to the background.
		pauseApp();
		notifyPaused();
		display.setCurrent(null);
		// Попадаем в startApp при переключении
	}

	/**
	 * При выборе команды "Закрыть"
	 */
	private void exitApp() {
		// notifyDestroyed does not call destroyApp, so cleanup is run explicitly.
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Перейти из главного экрана к меню
	 */
	public final void showMenu() {
		display.setCurrent(menu);
	}

	public final Display getDisplay() {
		return display;
	}

	/**
	 * При выборе пользователем элемента меню
	 * 
	 * @param command Выбранная команда
	 * @param displ Источник команды
	 */
	public final void commandAction(Command command, Displayable displ) {
		// Commands arrive only through the menu, which forwards its own. FIRE on the menu also
		// arrives here as selectCommand.
		if (command == exitCommand) {
			// Закрываем приложение
			exitApp();
		} else if (command == selectCommand) {
			// Выбор пункта меню
			handleMenuAction(menu.getSelectedIndex());
		}
	}

	/**
	 * Обработка выбора пункта меню
	 * 
	 * @param itemIndex
	 *            Индекс пункта меню
	 */
	private void handleMenuAction(int itemIndex) {
		switch (itemIndex) {
		case 0:
			// Показать форму ввода текста en -> ru
			openTranslator(0);
			break;
		case 1:
			// Показать форму ввода текста ru -> en
			openTranslator(1);
			break;
		case 2:
			// Показать окно "О программе"
			try {
				Alert alert = new Alert(getAppProperty("MIDlet-Name"));
				alert.setImage(Image.createImage("/splash.png"));
				alert.setString("Версия " + getAppProperty("MIDlet-Version")
						+ "\r\n" + "Иванов И. И.\r\n"
						+ "г. Энск, 2008\r\n"
						+ "Перевод осуществляется сайтом http://wap.translate.ru");
				alert.setTimeout(Alert.FOREVER);
				// Alert.FOREVER keeps the alert until the user dismisses it, and the display then
				// returns to the menu. If the splash image is missing, the alert is skipped
				// entirely.
				display.setCurrent(alert, menu);
			} catch (IOException ignored) {
			}
			break;
		case 3:
			// Свернуть MIDlet
			minimize();
			break;
		case 4:
			// Закрыть MIDlet
			exitApp();
			break;
		}
	}

	/**
	 * Показать форму ввода текста
	 * 
	 * @param direction
	 *            Направление перевода
	 */
	private void openTranslator(int direction) {
		display.setCurrent(new TranslateTextBox(this, direction));
	}
}
