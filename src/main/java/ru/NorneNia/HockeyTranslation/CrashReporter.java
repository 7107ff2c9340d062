package ru.NorneNia.HockeyTranslation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.NorneNia.HockeyTranslation.notifications.AppUtils;

/**
 * Installed as an uncaught-exception handler. It records the crash in the log, in preferences and
 * in a file, then always hands the exception to the previous handler so normal crash handling
 * still runs.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private Context context; // Контекст приложения
    private Thread.UncaughtExceptionHandler defaultHandler; // Стандартный обработчик исключений


    /**
     * Конструктор
     * @param context {@link Context} Контекст приложения
     */
    public CrashReporter(Context context) {
        this.context = context;
        // The previous default is read here, so this object must be created before it is set as
        // the default. Otherwise this would capture itself and call itself again.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }


    // Определяем действия, выполняемые при возникновении необработанного исключения
    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        // Если контекст приложения определен, то
        if (context != null) {

            // Определяем стектрейс исключения
            StackTraceElement[] arr = e.getStackTrace();
            StringBuilder report = new StringBuilder("Необработанная ошибка:\n");
            report.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n\n");
            for (StackTraceElement stackTraceElement : arr) {
                report.append("\n").append(stackTraceElement.toString());
            }

            // Показываем сообщение об ошибке в диагностическом логе
            AppUtils.logMessage("ОШИБКА: " + report.toString());

            // Сохраняем эту информацию в настройках
            SharedPreferences.Editor editor = context.getSharedPreferences("HockeyTranslationException", Context.MODE_PRIVATE).edit();
            editor.putString("HockeyTranslationExceptionValue", report.toString());
            editor.commit();

            // Определяем каталог для сохранения файла ошибки
            final String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath() + String.format("/Android/data/%s/files/", context.getPackageName());

            // Создаем имя файла на основе текущей даты и времени
            String filename = String.format("err-%s", AppUtils.formatNow("dd.MM.yyyy HH:mm"));

            final File dir = new File(fullPath);
            // The file is written only if the directory exists or can be created. If not, the
            // report still reaches the log and preferences.
            if (dir.isDirectory() || dir.mkdirs()) {
                File file = new File(fullPath, filename);
                FileWriter writer = null;
                try {
                    // This uses append mode. The name has minute resolution, so crashes within the
                    // same minute share one file and later reports follow earlier ones.
                    writer = new FileWriter(file, true);
                    writer.write(report.toString());
                } catch (IOException ignored) {
                } finally {
                    if (writer != null)
                        try {
                            writer.close();
                        } catch (IOException ignored) {
                        }
                }
            }
        }

        // Выполняем стандартный обработчик исключений
        if (defaultHandler != null) {
            // Delegation runs even when context is null, so the crash is never fully swallowed
            // here.
            defaultHandler.uncaughtException(thread, e);
        }
    }

} // class CrashReporter
