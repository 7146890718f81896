/*
 * Shows the source text and its translation in two stacked panes, each under a tiled header, over
 * a tiled background, and animates a wait sprite until both texts are present. A timer fires every
 * 100 ms and calls refresh through a RefreshTask, which keeps the sprite moving. setTexts, called
 * by the translation thread, stops that timer and shows the results. Both texts are split into
 * lines that fit the screen width, measured with the MenuCanvas bitmap font, and up/down keys
 * scroll both panes together. Key 0 or the close command cancels the timer and returns to the menu
 * through the owning text box.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

/**
 * Форма с выводом результата
 */
public final class TranslationCanvas extends Canvas implements CommandListener {

	// Спрайт ожидания перевода
	private Sprite waitSprite;

	// Таймер анимации
	private Timer timer = new Timer();

	/**
	 * These hold the wrapped lines of each text and the index of the first line shown in each
	 * pane; scrolling moves both indices in step.
	 */
	private Vector originalLines = new Vector(), translatedLines = new Vector();
	private int originalScroll = 0, translatedScroll = 0;

	// Шапка заголовков
	private Image headerImage;

	// Фон
	private Image backgroundImage;

	// Отображаемые тексты
	private String originalText, translatedText;

	// Форма ввода текста
	private TranslateTextBox translator;

	// Команды
	private Command closeCommand = new Command("Закрыть", Command.BACK, 0),
			editCommand = new Command("Редактировать", Command.OK, 0),
			backCommand = new Command("Закрыть", Command.BACK, 0);

	// Конструктор формы
	public TranslationCanvas(TranslateTextBox translator, String originalText) {
		this.translator = translator;

		this.originalText = originalText;
		// A null translatedText means the result has not arrived yet, so paint draws the wait
		// sprite and the edit command does nothing.
		this.translatedText = null;

		// The original is wrapped now so it shows while waiting; translatedLines stays empty until
		// setTexts.
		this.originalLines = wrapText(originalText);

		// Изображения
		try {
			backgroundImage = Image.createImage("/background.png");
			// The sheet is cut into 21x21 frames, and nextFrame in drawWaitSprite cycles through
			// them.
			waitSprite = new Sprite(Image.createImage("/wait.png"), 21, 21);
		} catch (IOException ignored) {
		}

		try {
			// Плитка для шапки
			final Image headerTileImage = Image.createImage("/title.png");

			// Шапка заголовка
			headerImage = Image.createImage(getWidth(), 24);
			Graphics g = headerImage.getGraphics();
			// Tiles are 24 pixels wide and fill the width; the last tile is clipped at the image
			// edge.
			for (int posX = 0; posX < getWidth(); posX += 24)
				g.drawImage(headerTileImage, posX, 0, Graphics.TOP | Graphics.LEFT);
		} catch (IOException ignored) {
		}

		// Команды
		addCommand(closeCommand);
		addCommand(editCommand);
		setCommandListener(this);
		setFullScreenMode(true);

		// Запускаем таймер обновления картинки
		timer.scheduleAtFixedRate(new RefreshTask(this), 100, 100);
	}

	/**
	 * Обработчик команд
	 * 
	 * @param cmd Команда
	 * @param displayable Источник команды
	 */
	public final void commandAction(final Command cmd, final Displayable displayable) {
		// Закрыть перевод
		if (cmd == closeCommand) {
			// Closing reuses the key-0 path, so cancelling the timer and showing the menu happen
			// in one place.
			keyPressed(Canvas.KEY_NUM0);
			return;
		}
		if (cmd == editCommand && translatedText != null) {
			// Редактирование перевода (пока перевод не получен, редактировать нечего)
			final TextBox box = new TextBox("Перевод", translatedText, translatedText.length(),
					TextField.ANY);
			// The box is sized to exactly the translation length, and its back command comes back
			// here to show this canvas again.
			box.addCommand(backCommand);
			box.setCommandListener(this);
			translator.getDisplay().setCurrent(box);
		} else if (cmd == backCommand) {
			// Вернуться
			translator.getDisplay().setCurrent(this);
		}
	}

	/**
	 * Передать тексты формы и вывести их на экран
	 * 
	 * @param originalText Исходный текст
	 * @param translatedText Переведенный текст
	 */
	public final void setTexts(final String originalText, final String translatedText) {
		this.originalText = originalText;
		this.translatedText = translatedText;
		// Stopping the timer ends the periodic repaints; the single repaint below draws the final
		// texts without the sprite.
		timer.cancel();
		originalLines = wrapText(originalText);
		translatedLines = wrapText(translatedText);
		// Both panes restart at their first line because the line counts have changed.
		originalScroll = translatedScroll = 0;
		repaint();
	}

	/**
	 * Отрисовка текстового экрана
	 * 
	 * @param g Графический контекст
	 */
	public final void paint(final Graphics g) {
		final int width = getWidth();
		final int height = getHeight();

		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, width, height);

		// Background tiles repeat at the image size from the top-left corner until the whole
		// screen is covered.
		for (int py = 0; py < height; py += backgroundImage.getHeight())
			for (int px = 0; px < width; px += backgroundImage.getWidth())
				g.drawImage(backgroundImage, px, py, Graphics.TOP | Graphics.LEFT);

		drawTexts(g);

		// Перевод отсутствует
		if (originalText == null || translatedText == null)
			drawWaitSprite(g);
	}

	/**
	 * Рисуем анимированный спрайт
	 * 
	 * @param g Графический контекст
	 */
	private void drawWaitSprite(Graphics g) {
		waitSprite.nextFrame();
		waitSprite.defineReferencePixel(0, 0);
		// With the reference pixel at the frame corner, the frame is centred; on a 240x320 screen
		// it sits at (109, 149).
		waitSprite.setRefPixelPosition((getWidth() - 21) / 2,
				(getHeight() - 21) / 2);
		waitSprite.paint(g);
	}

	/**
	 * Разбивает исходный текст на строки
	 * 
	 * @param text Исходный текст
	 * @return Вектор строк
	 */
	private Vector wrapText(String text) {
		// Any exception, such as from a null text, yields a single error line instead of wrapped
		// lines.
		try {
			text = text.trim();

			Vector words = new Vector();
			char[] chars = text.toCharArray();
			String s = "";
			for (int i = 0; i < chars.length; i++)
				if (chars[i] <= ' ') {
					if (!s.trim().equals(""))
						words.addElement(s.trim());
					s = "";
				} else
					s += chars[i];
			if (!s.trim().equals(""))
				words.addElement(s.trim());

			int parentWidth = getWidth();

			Vector lines = new Vector();
			int lineWidth = 0;
			String line = "";
			for (int i = 0; i < words.size(); i++) {
				// Each word is measured with a leading space so the gap counts; with width 100,
				// lineWidth 90 and a word of 15, 105 > 100 starts a new line.
				int wordWidth = MenuCanvas.textWidth(" " + words.elementAt(i));
				if (lineWidth + wordWidth > parentWidth) {
					lines.addElement(line.trim());
					lineWidth = wordWidth;
					line = "" + words.elementAt(i);
				} else {
					lineWidth += wordWidth;
					line += " " + words.elementAt(i);
				}
			}
			// The last line is kept; the trim removes the leading space added before its first
			// word.
			if (!line.equals(""))
				lines.addElement(line.trim());
			return lines;
		} catch (Exception e) {
			Vector lines = new Vector();
			lines.addElement("Ошибка форматирования");
			return lines;
		}
	}

	/**
	 * Рисуем текстовые поля на экране
	 * 
	 * @param g Графический контекст
	 */
	private void drawTexts(Graphics g) {
		final int width = getWidth();
		final int height = getHeight();

		int y = 0;
		String s;

		g.drawImage(headerImage, 0, y, Graphics.TOP | Graphics.LEFT);
		s = "Оригинал";
		MenuCanvas.drawText(g, s, (width - MenuCanvas.textWidth(s)) / 2,
				(24 - MenuCanvas.fontHeight) / 2);

		// The screen is split in half: the original pane runs from y 24 to the middle, and the
		// translation pane starts under its header at the middle.
		y = height / 2;
		g.drawImage(headerImage, 0, y, Graphics.TOP | Graphics.LEFT);
		s = "Перевод";
		MenuCanvas.drawText(g, s, (width - MenuCanvas.textWidth(s)) / 2, y
				+ (24 - MenuCanvas.fontHeight) / 2);

		if (originalText != null) {
			int ly = 24;
			for (int line = originalScroll; line < originalLines.size(); line++) {
				MenuCanvas.drawText(g, (String) originalLines.elementAt(line), 0, ly);
				ly += MenuCanvas.fontHeight;
				// Drawing stops when the next line would pass the pane end; with height 320 and
				// font 12, a line is drawn at 144, then ly 156 exceeds 148, so 11 lines fit.
				if (ly > height / 2 - MenuCanvas.fontHeight)
					break;
			}
		}

		if (translatedText != null) {
			int ly = y + 24;
			for (int line = translatedScroll; line < translatedLines.size(); line++) {
				MenuCanvas.drawText(g, (String) translatedLines.elementAt(line), 0, ly);
				ly += MenuCanvas.fontHeight;
				if (ly > height - MenuCanvas.fontHeight)
					break;
			}
		}
	}

	/**
	 * Called from the timer thread; repaint only queues a paint.
	 */
	public final void refresh() {
		repaint();
	}

	/**
	 * Обработчик событий от клавиатуры
	 * 
	 * @param keyCode
	 *            Код нажатой кнопки
	 */
	public final void keyPressed(final int keyCode) {
		int gameKey;
		try {
			gameKey = getGameAction(keyCode);
		} catch (Exception e) {
			gameKey = 0;
		}
		// Завершение формы
		if (keyCode == Canvas.KEY_NUM0) {
			timer.cancel();
			translator.cancel();
			return;
		}
		// Прокрутка текста
		if (gameKey == Canvas.DOWN) {
			scrollDown();
		} else if (gameKey == Canvas.UP) {
			scrollUp();
		}
	}

	/**
	 * Прокручиваем оба текста вниз
	 */
	private void scrollDown() {
		if (originalLines.size() > 0) {
			originalScroll++;
			// Scroll is clamped so the last line stays at the top of its pane; the panes clamp
			// separately, so a short text stops while a longer one keeps moving.
			if (originalScroll >= originalLines.size())
				originalScroll = originalLines.size() - 1;
		}
		if (translatedLines.size() > 0) {
			translatedScroll++;
			if (translatedScroll >= translatedLines.size())
				translatedScroll = translatedLines.size() - 1;
		}
		repaint();
	}

	/**
	 * Прокручиваем оба текста вверх
	 */
	private void scrollUp() {
		// The lower bound is 0, and empty panes are skipped, so their index stays 0.
		if (originalLines.size() > 0) {
			originalScroll--;
			if (originalScroll < 0)
				originalScroll = 0;
		}
		if (translatedLines.size() > 0) {
			translatedScroll--;
			if (translatedScroll < 0)
				translatedScroll = 0;
		}
		repaint();
	}
}
