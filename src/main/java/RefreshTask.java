import java.util.TimerTask;

/**
 * Класс, осуществляющий периодическую перерисовку формы с переводом
 */
final class RefreshTask extends TimerTask {

	// Форма с переводом
	private final TranslationCanvas canvas;

	/**
	 * Конструктор обновлятора
	 * 
	 * @param canvas
	 *            Форма для вывода перевода
	 */
	RefreshTask(TranslationCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * При выполнении операции
	 */
	public final void run() {
		// Called on the Timer thread. It only requests a repaint, which is then done by the UI.
		canvas.refresh();
	}
}
