/*
 * Заглушка (stand-in) сайта перевода m.translate.ru и счётчика c.waplog.net, которые здесь
 * недоступны. Это не настоящий переводчик: слова переводятся по маленькому англо-русскому
 * словарю, неизвестное слово возвращается как есть.
 *
 * Запуск: java stubs/TranslateServer.java PORT
 * Слушает 127.0.0.1:PORT и служит HTTP-прокси для JVM с MIDlet:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TranslateServer {

	// Пары "английское слово, русское слово"
	private static final String[] WORDS = { "hello", "привет", "world", "мир", "good", "хороший",
			"bad", "плохой", "morning", "утро", "day", "день", "night", "ночь", "cat", "кошка",
			"dog", "собака", "house", "дом", "i", "я", "you", "ты", "we", "мы", "love", "люблю",
			"like", "нравится", "read", "читаю", "book", "книга", "water", "вода", "bread", "хлеб",
			"milk", "молоко", "city", "город", "friend", "друг", "mother", "мама", "father", "папа",
			"big", "большой", "small", "маленький", "red", "красный", "new", "новый", "old", "старый",
			"yes", "да", "no", "нет", "and", "и", "thank", "спасибо", "today", "сегодня" };

	private static final Map<String, String> EN_RU = new HashMap<>(), RU_EN = new HashMap<>();

	private static final Pattern WORD = Pattern.compile("\\p{L}+");

	private static int counter;

	public static void main(String[] args) throws IOException {
		for (int i = 0; i < WORDS.length; i += 2) {
			EN_RU.put(WORDS[i], WORDS[i + 1]);
			RU_EN.put(WORDS[i + 1], WORDS[i]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/translator/result/", TranslateServer::translate);
		server.createContext("/ru/", TranslateServer::count);
		server.start();
		System.out.println("TranslateServer: прокси на 127.0.0.1:" + args[0]);
	}

	private static void translate(HttpExchange exchange) throws IOException {
		log(exchange);
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String text = query.getOrDefault("text", "").trim();
		String page = "<html><body><form action=\"/translator/result/\"><input name=\"text\"/></form>";
		if (!text.isEmpty())
			page += "<div class=\"tblue\">" + escape(text) + "</div><div class=\"tres\">"
					+ escape(translate(text, "re".equals(query.get("dirCode")) ? RU_EN : EN_RU)) + "</div>";
		send(exchange, page + "</body></html>");
	}

	// Пословный перевод без учёта регистра
	private static String translate(String text, Map<String, String> table) {
		Matcher word = WORD.matcher(text);
		StringBuffer result = new StringBuffer();
		while (word.find())
			word.appendReplacement(result, Matcher.quoteReplacement(
					table.getOrDefault(word.group().toLowerCase(), word.group())));
		return word.appendTail(result).toString();
	}

	private static void count(HttpExchange exchange) throws IOException {
		log(exchange);
		// HttpServer без своего executor обрабатывает запросы по одному
		send(exchange, "" + ++counter);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void log(HttpExchange exchange) {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
	}

	private static void send(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
