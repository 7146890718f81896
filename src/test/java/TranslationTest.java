/*
 * Runs whole translations through a local HTTP server and checks what the MIDlet shows at each
 * step. The server process starts once per class on a free port. Each test opens its own gate
 * socket and points http.proxyPort at it, so every MIDlet request lands in relay. Relay holds the
 * request while the test inspects the screen, then forwards the request line to the server and
 * pipes the answer back. Screen state comes from TranslationCanvas private fields, and the wait
 * sprite is found by painting the canvas offscreen.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Перевод через заглушку сайта stubs/TranslateServer.java. Прокси MIDlet здесь - ворота теста:
 * тест видит каждый запрос, смотрит на экран, пока запрос ждёт, и передаёт его заглушке.
 */
public class TranslationTest {

	// Цвет спрайта ожидания wait.png
	private static final int WAIT = 0x3060C0;

	private static Process server;
	private static int port;
	private ServerSocket gate;

	@BeforeClass
	public static void startServer() throws IOException {
		// Binding port 0 picks a free port, which is released at once so that the server process
		// can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Runs the server source with this JVM's java launcher and the port as its only argument.
		// inheritIO puts the server's request log in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TranslateServer.java",
				"" + port).inheritIO().start();
		// The probe returns null while the connection is refused, so await retries until the
		// server listens.
		Phone.await(() -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return null;
			}
		});
		// Only the host is set once here. The port is set per test in startMidlet, before the
		// MIDlet starts.
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@Before
	public void startMidlet() throws IOException {
		gate = new ServerSocket(0);
		// A missing request makes accept throw SocketTimeoutException after 10 seconds instead of
		// hanging.
		gate.setSoTimeout(10000);
		System.setProperty("http.proxyPort", "" + gate.getLocalPort());
		Phone.start();
	}

	@After
	public void closeGate() throws IOException {
		// Запросы, которые тест не принял, падают, и поток перевода заканчивается до следующего теста
		gate.close();
		Phone.await(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals("TranslateTextBox"))) ? null : true);
	}

	/** Открывает пункт меню, вводит текст и нажимает "Перевести" */
	private static TranslationCanvas translate(int item, String text) {
		MenuCanvas menu = Phone.current(MenuCanvas.class);
		// DOWNs are counted from index 0, so this needs a freshly started menu: item 0 is English
		// to Russian, and item 1 is Russian to English.
		for (int i = 0; i < item; i++)
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		Phone.press("Выбрать");
		Phone.current(TextBox.class).setString(text);
		Phone.press("Перевести");
		return Phone.current(TranslationCanvas.class);
	}

	/** Принимает один запрос MIDlet, выполняет проверку, пока он ждёт, и передаёт его заглушке */
	private String relay(Runnable whileHeld) throws IOException {
		// Only the request line is forwarded; the MIDlet's headers are dropped. Connection: close
		// makes the server close after answering, so transferTo returns at end of stream. If
		// whileHeld throws, both sockets close unanswered and the assertion error propagates.
		try (Socket app = gate.accept(); Socket stub = new Socket("127.0.0.1", port)) {
			String request = new BufferedReader(new InputStreamReader(app.getInputStream())).readLine();
			whileHeld.run();
			stub.getOutputStream().write((request + "\r\nConnection: close\r\n\r\n").getBytes());
			stub.getInputStream().transferTo(app.getOutputStream());
			return request;
		}
	}

	/** Ждёт, пока перевод разобьют на строки, и возвращает исходный текст и перевод */
	private static List<Object> texts(TranslationCanvas canvas) {
		// An empty translatedLines means the result is not laid out yet, so null keeps await
		// polling. The list holds the original text, then the translation.
		return Phone.await(() -> ((Vector) Phone.field(canvas, "translatedLines")).isEmpty() ? null
				: List.of(Phone.field(canvas, "originalText"), Phone.field(canvas, "translatedText")));
	}

	/** Цвет в центре экрана, где рисуется спрайт ожидания */
	private static int centre(TranslationCanvas canvas) {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, canvas.getWidth() / 2, canvas.getHeight() / 2, 1, 1);
		// The alpha byte is masked off so the value compares with the RGB constant WAIT.
		return pixel[0] & 0xFFFFFF;
	}

	private String translateShowingWait(TranslationCanvas canvas) throws IOException {
		// While the request is held no answer exists, so the wait sprite must be at the centre and
		// translatedText still null.
		return relay(() -> {
			assertEquals(WAIT, centre(canvas));
			assertNull(Phone.field(canvas, "translatedText"));
		});
	}

	@Test
	public void englishToRussian() throws IOException {
		TranslationCanvas canvas = translate(0, "Hello, good world — ok!");
		String request = translateShowingWait(canvas);
		// The request line is in proxy form with the full URL, the text is percent-encoded byte by
		// byte, and the direction code er comes last.
		assertTrue(request, request.startsWith("GET http://m.translate.ru/translator/result/?usev2=1&text=%48%65%6c"));
		assertTrue(request, request.endsWith("&dirCode=er HTTP/1.1"));
		// The server's table maps hello, good and world case-insensitively and keeps ok and the
		// punctuation, which gives this result.
		assertEquals(List.of("Hello, good world — ok!", "привет, хороший мир — ok!"), texts(canvas));
		// Тире нет в шрифте: строка всё равно переносится и рисуется, тире - пробелом
		assertEquals(List.of("привет, хороший мир —", "ok!"), Phone.field(canvas, "translatedLines"));
		assertNotEquals(WAIT, centre(canvas));
	}

	@Test
	public void russianToEnglish() throws IOException {
		TranslationCanvas canvas = translate(1, "Привет мир");
		String request = translateShowingWait(canvas);
		assertTrue(request, request.contains("&text=%d0%9f%d1%80") && request.endsWith("&dirCode=re HTTP/1.1"));
		// dirCode re selects the Russian-to-English table, where Привет, lowercased, becomes
		// hello.
		assertEquals(List.of("Привет мир", "hello world"), texts(canvas));
	}

	@Test
	public void blankTextAndUnreachableSiteEndInIoError() throws IOException {
		// The server trims two spaces to empty and sends a page with no result blocks, which the
		// MIDlet reports as an I/O error with a quoted message.
		TranslationCanvas canvas = translate(0, "  ");
		relay(() -> {
		});
		assertEquals(List.of("Ошибка I/O", "\"Ошибка обработки ответа.\""), texts(canvas));

		Phone.press("Закрыть");
		// The port is bound and released at once, so nothing listens there and the next request is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		List<Object> error = texts(translate(0, "hello"));
		assertEquals("Ошибка I/O", error.get(0));
		assertTrue(error.get(1).toString(), error.get(1).toString().contains("refused"));
	}

	@Test
	public void longTranslationScrollsLineByLineWithinItsLines() throws IOException {
		TranslationCanvas canvas = translate(0, "good morning my friend and ".repeat(12));
		relay(() -> {
		});
		texts(canvas);
		Vector lines = (Vector) Phone.field(canvas, "translatedLines");
		assertTrue(lines.size() * MenuCanvas.fontHeight > canvas.getHeight() / 2);
		// Each DOWN moves one line until the last line is on top. With 6 lines the presses give 1,
		// 2, 3, 4, 5, 5, 5, and one UP then gives 4.
		for (int line = 1; line <= lines.size() + 1; line++) {
			canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
			assertEquals(Math.min(line, lines.size() - 1), Phone.field(canvas, "translatedScroll"));
		}
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(lines.size() - 2, Phone.field(canvas, "translatedScroll"));
		// More UPs than there are lines must stop at 0.
		for (int i = 0; i <= lines.size(); i++)
			canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		assertEquals(0, Phone.field(canvas, "translatedScroll"));
	}

	@Test
	public void editShowsTheTranslationAndClosesBackToIt() throws IOException {
		TranslationCanvas canvas = translate(0, "good day");
		// Пока перевода нет, редактировать нечего
		Phone.press("Редактировать");
		assertSame(canvas, Phone.current());
		relay(() -> {
		});
		texts(canvas);
		Phone.press("Редактировать");
		TextBox box = Phone.current(TextBox.class);
		assertEquals("Перевод", box.getTitle());
		// good day maps word by word to хороший день, and Закрыть returns to the same canvas
		// instance.
		assertEquals("хороший день", box.getString());
		Phone.press("Закрыть");
		assertSame(canvas, Phone.current(TranslationCanvas.class));
	}

	@Test
	public void closeStopsTheAnimationAndShowsTheMenu() {
		TranslationCanvas canvas = translate(0, "good day");
		// The canvas is closed while its request is still unaccepted at the gate; closeGate later
		// makes that request fail.
		Phone.press("Закрыть");
		Phone.current(MenuCanvas.class);
		Timer animation = (Timer) Phone.field(canvas, "timer");
		// java.util.Timer rejects schedule with IllegalStateException once cancelled, so this
		// proves close cancelled the animation timer.
		assertThrows(IllegalStateException.class, () -> animation.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	@Test
	public void eachTranslationSendsOneCounterRequestAfterTheResult() throws IOException {
		TranslationCanvas canvas = translate(0, "good day");
		relay(() -> {
		});
		// The result must appear while the counter request is still held, so the MIDlet shows it
		// without waiting for the counter.
		String counter = relay(() -> assertEquals(List.of("good day", "хороший день"), texts(canvas)));
		assertEquals("GET http://c.waplog.net/ru/COUNTER_ID.cnt HTTP/1.1", counter);
		// No further request may arrive within half a second, so one translation sends one counter
		// request.
		gate.setSoTimeout(500);
		assertThrows(SocketTimeoutException.class, () -> gate.accept());
	}
}
