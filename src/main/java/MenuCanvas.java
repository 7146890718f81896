import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Класс меню, на основе класса Canvas
 */
public final class MenuCanvas extends Canvas implements CommandListener {

	// Таблица смещений символов на спрайте
	private static int[] symX = new int[128 + 34];

	// Таблица ширин символов
	private static byte[] symW = new byte[128 + 34];

	// Image шрифта, разбитое по символам
	private static Vector symImages = new Vector();

	public static int fontHeight;

	// Команда выбора и ее слушатель событий
	private Command selectCommand;
	private CommandListener listener;

	// Текст пунктов меню
	private Vector menu = new Vector();

	// Иконки для пунктов
	private Vector icon = new Vector();

	// Выделенный пункт
	private int selectedItem = -1;

	// Верхний пункт на экране
	private int pageStart = -1;

	// Количество отображаемых на экране пунктов
	private int itemPerPage = -1;

	// Изображение для выделения пункта
	private Image selectImage;

	// Шапка с надписью
	private Image titleImage;

	static {
		InputStream res = null;
		// Нарезка спрайта шрифта
		try {
			// font.png is a single row of glyphs, and its height is the line height used
			// everywhere. If loading fails, fontHeight stays 0 and no glyphs exist.
			final Image image = Image.createImage("/font.png");
			fontHeight = image.getHeight();
			res = Graphics.class.getResourceAsStream("/font.dat");
			for (int i = 0; i < symX.length; i++) {
				// font.dat holds 3 bytes per glyph: a big-endian 16-bit x offset into font.png,
				// then the glyph width. The 162 entries cover every index drawText produces.
				symX[i] = (res.read() << 8) | res.read();
				symW[i] = (byte) res.read();
				symImages.addElement(Image.createImage(image, symX[i], 0,
						symW[i], fontHeight, Sprite.TRANS_NONE));
			}
		} catch (Exception ignored) {
		} finally {
			try {
				if (res != null)
					res.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Рисуем строку при помощи символьного шрифта
	 * 
	 * @param g Графический контекст формы
	 * @param text Текст
	 * @param x X-координата
	 * @param y Y-координата
	 */
	public static void drawText(Graphics g, String text, int x, int y) {
		char[] chars = text.toCharArray();
		for (int i = 0, c; i < chars.length; i++) {
			c = chars[i];
			// Кодирование русских символов
			if (c >= 128) {
				// Glyph index mapping: ASCII 32..127 goes to 0..95, 'Ё' to 96, 'ё' to 97, and
				// 'А'..'я' to 98..161. Control chars and any other char without a glyph draw as a
				// space. For example, 'Б' (U+0411) gives 1 + 130 - 32 = 99.
				if (c == 'Ё')
					c = 128;
				else if (c == 'ё')
					c = 129;
				else if (c >= 'А' && c <= 'я')
					c = c - 'А' + 130;
				else
					c = 32;
			} else if (c < 32)
				c = 32;
			// Each glyph advances by its width plus one pixel of spacing, so a 5-pixel glyph moves
			// x by 6.
			c -= 32;
			g.drawImage((Image) symImages.elementAt(c), x, y,
					Graphics.TOP | Graphics.LEFT);
			x += symW[c] + 1;
		}
	}

	/**
	 * Получаем длину строки в точках шрифта
	 * 
	 * @param text
	 *            Текст
	 * @return Длина строки
	 */
	public static int textWidth(String text) {
		int w = 0;
		char[] chars = text.toCharArray();
		for (int i = 0, c; i < chars.length; i++) {
			c = chars[i];
			// Кодировка русских символов
			if (c >= 128) {
				if (c == 'Ё')
					c = 128;
				else if (c == 'ё')
					c = 129;
				else if (c >= 'А' && c <= 'я')
					c = c - 'А' + 130;
				else
					c = 32;
			} else if (c < 32)
				c = 32;
			// Must mirror drawText's mapping and advance, or centring and word wrapping will not
			// match what is drawn.
			w += symW[c - 32] + 1;
		}
		return w;
	}

	/**
	 * Конструктор меню
	 * 
	 * @param title Заголовок
	 */
	public MenuCanvas(String title) {
		// Команды экрана обрабатываются самим меню и передаются слушателю
		super.setCommandListener(this);
		
		setFullScreenMode(false);

		final int width = getWidth();

		// Изображение для выделения
		int[] selImage = new int[width * 24];
		// Selection bar: a one-pixel opaque blue border around a translucent blue fill (ARGB alpha
		// 0x60), 24 pixels high and the full screen width.
		for (int i = 0; i < width; i++)
			for (int j = 0; j < 24; j++)
				if (j == 0 || j == 23 || i == 0 || i == width - 1)
					selImage[j * width + i] = 0xFF0000FF;
				else
					selImage[j * width + i] = 0x600000FF;
		selectImage = Image.createRGBImage(selImage, width, 24, true);
		try {
			// Плитка для шапки
			final Image headerTileImage = Image.createImage("/title.png");

			// Шапка заголовка
			titleImage = Image.createImage(getWidth(), 24);
			Graphics g = titleImage.getGraphics();
			for (int posX = 0; posX < getWidth(); posX += 24)
				g.drawImage(headerTileImage, posX, 0, Graphics.TOP | Graphics.LEFT);
			// Title is centred. On a 176-pixel screen with 100-pixel text, x = 38. With fontHeight
			// 12, y = (24 - 12) / 2 = 6.
			drawText(g, title, (width - textWidth(title)) / 2, (24 - fontHeight) / 2);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Отрисовка меню
	 * 
	 * @param g Графический контекст формы
	 */
	private void drawMenu(Graphics g) {
		final int width = getWidth();

		final int itemsTop = 24;

		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, width, getHeight());

		g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Each row is at least 24 pixels high for the icon, and taller if the font is. With height
		// 200 and rowHeight = 24, itemPerPage = (200 - 24) / 24 = 7.
		int rowHeight = Math.max(fontHeight, 24);

		int posY = itemsTop;
		int yEnd = getHeight() - rowHeight;

		// pageStart is -1 only while the menu is empty, and then the loop body never runs.
		for (int i = pageStart; i < getItemCount(); i++) {
			if (i == selectedItem)
				g.drawImage(selectImage, 0, posY, Graphics.TOP | Graphics.LEFT);
			Image icon;
			if ((icon = getItemIcon(i)) != null)
				g.drawImage(icon, 0, posY, Graphics.TOP | Graphics.LEFT);
			drawText(g, getItemText(i), 24, posY + (24 - fontHeight) / 2);
			posY += rowHeight;
			if (posY > yEnd)
				break;
		}

		// itemPerPage is known only after the first paint. It is -1 before then, yet keyPressed
		// relies on it.
		itemPerPage = (getHeight() - itemsTop) / rowHeight;
	}

	public final void paint(Graphics g) {
		drawMenu(g);
	}

	/**
	 * Добавляет запись в меню
	 * 
	 * @param text
	 *            Текст пункта меню
	 * @param image
	 *            Иконка пункта меню
	 * @return Индекс добавленной записи
	 */
	public final int addItem(String text, Image image) {
		if (getItemCount() == 0) {
			selectedItem = 0;
			pageStart = 0;
		}
		menu.addElement(text);
		icon.addElement(image);
		repaint();
		return getItemCount() - 1;
	}

	/**
	 * Возвращает индекс текущего выбранного пункта меню
	 * 
	 * @return индекс текущего выбранного пункта меню
	 */
	public final int getSelectedIndex() {
		return selectedItem;
	}

	/**
	 * Получаем текст пункта меню по индексу
	 * 
	 * @param index
	 *            Индекс пункта меню
	 * @return Текст пункта меню
	 */
	private String getItemText(int index) {
		return (String) menu.elementAt(index);
	}

	/**
	 * Получаем иконку пункта меню по индексу
	 * 
	 * @param index
	 *            Индекс пункта меню
	 * @return Иконка пункта меню
	 */
	private Image getItemIcon(int index) {
		return (Image) icon.elementAt(index);
	}

	/**
	 * Устанавливает слушатель команд
	 * 
	 * @param listener
	 *            Слушатель команд
	 */
	public final void setCommandListener(CommandListener listener) {
		// Stores the listener instead of registering it. The canvas stays registered itself (see
		// constructor) and forwards every command.
		this.listener = listener;
	}

	/**
	 * Команда выбора пункта меню
	 * 
	 * @param cmd
	 *            Команда выбора пункта меню
	 */
	public final void setSelectCommand(Command cmd) {
		selectCommand = cmd;
		addCommand(cmd);
	}

	/**
	 * Количество записей в меню
	 * 
	 * @return Количество записей в меню
	 */
	private int getItemCount() {
		return menu.size();
	}

	/**
	 * Добавляем команду
	 * 
	 * @param cmd Команда
	 */
	public final void addCommand(final Command cmd) {
		// Передаём родительскому классу
		super.addCommand(cmd);
	}

	/**
	 * Перенаправляет команды обратно ко владельцу меню
	 * 
	 * @param c
	 *            Команда пользователя
	 * @param d
	 *            Источник команды
	 */
	public final void commandAction(final Command c, final Displayable d) {
		listener.commandAction(c, d);
	}

	/**
	 * Обработчик событий нажатий на клавиатуры
	 * 
	 * @param key Код нажатой клавиши
	 */
	public final void keyPressed(final int key) {
		int gameKey;
		try {
			gameKey = getGameAction(key);
		} catch (Exception e) {
			gameKey = 0;
		}
		if (gameKey == Canvas.FIRE) {
			// FIRE is delivered as the select command with no source screen.
			commandAction(selectCommand, null);
		} else if (gameKey == Canvas.DOWN) {
			// Выбираем следующий пункт меню
			selectedItem++;
			if (selectedItem >= getItemCount()) {
				// Moving past the last item wraps to the first and scrolls back to the top.
				selectedItem = pageStart = 0;
			} else if (selectedItem >= pageStart + itemPerPage) {
				pageStart++;
			}
			repaint();
		} else if (gameKey == Canvas.UP) {
			// Выбираем предыдущий пункт меню
			selectedItem--;
			if (selectedItem < 0) {
				selectedItem = getItemCount() - 1;
				// Wrapping to the last item puts it on the bottom row. With 5 items and 3 per
				// page, pageStart is 2.
				pageStart = Math.max(selectedItem - itemPerPage + 1, 0);
			} else if (selectedItem < pageStart) {
				pageStart--;
			}
			repaint();
		}
	}
}
