import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Класс, инициализирующий HTTP-соединение и принимающий результаты перевода
 */
public final class TranslateTextBox extends TextBox implements CommandListener, Runnable {

	// Коды и подписи направлений перевода
	private static String[] dirCodes = { "er", "re" };
	/**
	 * Indexed by direction, which is 0 or 1 as passed from the menu.
	 */
	private static String[] dirText = { "(англ)", "(рус)" };

	// Кодирование текста
	private static String urlEncode(String text) {
		try {
			byte[] code = text.getBytes("UTF-8");
			String encoded = "";
			for (int i = 0; i < code.length; i++) {
				// & 0xFF keeps bytes 0x80..0xFF positive, so 0xD0 gives "d0" rather than a
				// sign-extended "ffffffd0". Single digits are zero-padded (0x0A gives "%0a").
				// Every byte is escaped, ASCII included, so "A" gives "%41".
				String hex = Integer.toHexString(code[i] & 0xFF);
				encoded += "%" + (hex.length() < 2 ? "0" : "") + hex;
			}
			return encoded;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	// Объект MIDlet
	private TranslateIt app;

	// Направление перевода
	private int direction;

	// Кнопки действия
	private Command cancelCommand = new Command("Отмена", Command.BACK, 0), translateCommand = new Command(
			"Перевести", Command.OK, 0);

	// Форма с результатом перевода
	private TranslationCanvas resultCanvas;

	// Конструктор
	public TranslateTextBox(TranslateIt app, int direction) {
		// Input is capped at 1024 characters, and the title shows the source language.
		super("Исходный текст " + dirText[direction], "", 1024, TextField.ANY);

		this.app = app;
		this.direction = direction;

		setCommandListener(this);
		addCommand(translateCommand);
		addCommand(cancelCommand);
	}

	/**
	 * Нажата команда "Отмена" или "Перевести"
	 * 
	 * @param cmd Команда
	 * @param displayable Ссылка на форму
	 */
	public final void commandAction(final Command cmd, final Displayable displayable) {
		if (cmd == cancelCommand) {
			// Действие: прервать ввод и вернуть главное меню
			app.showMenu();
		} else if (cmd == translateCommand) {
			// Действие: переводить
			resultCanvas = new TranslationCanvas(this, getString());
			// The network request runs on its own thread, so the event thread stays free to show
			// the canvas and animate it.
			app.getDisplay().setCurrent(resultCanvas);

			// Запускаем тред процесса перевода текста
			new Thread(this).start();
		}
	}

	public final Display getDisplay() {
		return app.getDisplay();
	}

	/**
	 * Тред перевода текста
	 */
	public final void run() {
		Vector result;
		try {
			// Переводим
			result = requestTranslation(getString());
			// Anything other than an original/translation pair counts as a parse failure.
			if (result.size() != 2)
				throw new IOException("Ошибка обработки ответа.");
		} catch (IOException e) {
			// Ошибка ввода/вывода при переводе
			result = new Vector();
			result.addElement("Ошибка I/O");
			result.addElement("\"" + e.getMessage() + "\"");
		} catch (Exception e) {
			// Данные не получены
			result = new Vector();
			result.addElement("Ошибка");
			result.addElement("Перевод невозможен.\r\nПроверьте подключение к интернету.");
		}
		// Every branch yields exactly two strings, so setTexts always receives an original and a
		// translation.
		resultCanvas.setTexts((String) result.elementAt(0), (String) result.elementAt(1));
		// Sends a usage counter request after the result is shown. Its failures are ignored.
		sendCounter();
	}

	/**
	 * Возврат в главное меню
	 */
	public final void cancel() {
		app.showMenu();
	}

	/**
	 * Открываем соединение с бэкэндом переводчика, запрашиваем перевод
	 * текста, обрабатываем результат
	 * 
	 * @param text
	 *            Исходный текст для перевода
	 * @return Вектор из двух элементов - оригинального и переведенного текста
	 */
	private Vector requestTranslation(final String text) throws IOException {

		String url = "http://m.translate.ru/translator/result/?usev2=1";
		url += "&text=" + urlEncode(text);
		url += "&dirCode=" + dirCodes[direction];

		HttpConnection connection = null;
		InputStream inputStream = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);

			int responseCode;
			// Any status other than 200 becomes an IOException, which the user sees with the code.
			if ((responseCode = connection.getResponseCode()) != HttpConnection.HTTP_OK)
				throw new IOException("HTTP response code: " + responseCode);

			inputStream = connection.openInputStream();

			// Анализ
			return parseResponse(inputStream);
		} finally {
			// Closing happens in finally, so the stream and connection are released on parse
			// errors too.
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();
		}
	}

	/**
	 * Отправляем данные об использовании в качестве счетчика
	 */
	private static void sendCounter() {
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open("http://c.waplog.net/ru/COUNTER_ID.cnt");
			connection.setRequestMethod(HttpConnection.GET);
			connection.getResponseCode();
		} catch (IOException ignored) {
		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Разбираем ответ сервера в кодировке UTF-8
	 * 
	 * @param inputStream Исходный поток ответа
	 * @throws IOException При ошибке чтения потока
	 */
	private static Vector parseResponse(InputStream inputStream) throws IOException {
		String tag = "";
		boolean inTag;
		int in;

		Vector translation = new Vector();
		final ByteArrayOutputStream byteCache = new ByteArrayOutputStream();
		final StringBuffer tagCache = new StringBuffer();

		inTag = false; // отмечаем нетеговый режим
		// inTag is true between '<' and '>'. Text is buffered as raw bytes so that multi-byte UTF-8
		// characters are decoded only when whole.
		while ((in = inputStream.read()) != -1) {
			if (in == '<') {
				// Начало тега
				inTag = true;

				// Текст перед тегом
				byteCache.flush();
				final String text = new String(byteCache.toByteArray(), "UTF-8").trim();
				byteCache.reset();

				// Text following a tag is kept only if the whole lower-cased tag matches exactly,
				// attributes and quotes included. Matches are added in page order, and run treats
				// the first one as the original.
				if (tag.toLowerCase().equals("div class=\"tblue\"")) {
					translation.addElement(text);
				}
				if (tag.toLowerCase().equals("div class=\"tres\"")) {
					translation.addElement(text);
				}
				// Reading stops once both texts are found, and the rest of the page is not read.
				if (translation.size() == 2)
					break;

			} else if (in == '>') {
				inTag = false;
				tag = tagCache.toString();
				tagCache.setLength(0);
			} else if (inTag) {
				tagCache.append((char) in);
			} else {
				byteCache.write(in);
			}
		}
		return translation;
	}
}
