package ru.NorneNia.HockeyTranslation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import ru.NorneNia.HockeyTranslation.notifications.AppUtils;
import ru.NorneNia.HockeyTranslation.notifications.ResultCallback;

/**
 * Builds debug reports and mails them through MailSender. It registers itself as the callback, and
 * onResult ignores the outcome.
 */
public final class ErrorReporter implements ResultCallback {

    private Context context;      // Контекст приложения
    private Resources resources;   // Ресурсы приложения

    private String tag = "";      // Строка с кодом ошибки
    private String title;         // Общий заголовок для команды показа отладочного сообщения

    private View anchorView = null;  // Ссылка на объект, который нужно использовать для привязки сообщения "Snackbar"

    private ConfigStrings decoder; // Свой модуль расшифровки строк


    /**
     * Конструктор
     * @param pContext {@link  Context} Контекст приложения
     */
    public ErrorReporter(Context pContext) {
        // locationCode records the last step reached, so the wrapped exception shows where
        // construction failed. "1" means context, "2" means resources or decoder, "3" means the
        // title string.
        String locationCode = "1";
        try {
            context = pContext;
            locationCode = "2";
            resources = context.getResources();
            decoder = new ConfigStrings(context);
            locationCode = "3";
            tag = "funcs";
            title = resources.getString(R.string.dbg_title);
        } catch (Exception e) {
            // Every failure is rethrown unchecked with the "007" prefix. Creating a reporter can
            // therefore throw RuntimeException.
            throw new RuntimeException("\n[007" + locationCode + "\n" + e.toString() + "]");
        }
    }


    // Создаем строку с отладочной информацией о системе,
    // в которой функционирует приложение
    private String buildDebugInfo() {
        String locationCode = "1";
        // This is computed outside the try. A failure while decoding entry 2 propagates with
        // ConfigStrings' own error text and is not wrapped here.
        String errCode = "\n[" + decoder.getString2(2);
        try {
            String dbgText = resources.getString(R.string.app_name) + ".\n";
            locationCode = "2";
            dbgText += resources.getString(R.string.dbg_date) + " " + AppUtils.formatNow("dd.MM.yyyy HH:mm") + "\n";
            locationCode = "3";
            PackageInfo pInfo = null;
            try {
                // A lookup failure is tolerated. pInfo stays null and the two version lines are
                // left out of the report.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            locationCode = "4";
            if (pInfo != null) {
                dbgText += resources.getString(R.string.dbg_version_app) + " " + pInfo.versionName + " (" + resources.getString(R.string.app_update) + ")\n";
                dbgText += resources.getString(R.string.dbg_version_cod) + " " + pInfo.versionCode + "\n";
            }
            locationCode = "5";
            dbgText += resources.getString(R.string.dbg_version_android) + " " + Build.VERSION.RELEASE + " (" + resources.getString(R.string.dbg_version_sdk) + " " + Build.VERSION.SDK_INT + ")\n";
            return dbgText;
        } catch (Exception e) {
            // The wrapped text combines the decoded prefix, the title and the last locationCode
            // reached. The last part points to the failing step.
            throw new RuntimeException(errCode + title + locationCode + "\n" + e.toString() + "]");
        }
    }


    // Определяем стандартную реализацию функции колбэка, вызываемую в конце работы отдельного потока,
    // выполняющего отправку email
    @Override
    public void onResult(int result, String errorMessage) { }


    /**
     * Задает объект, который нужно использовать в дальнейшем
     * для привязки сообщения "Snackbar"
     * @param pAnchorView {@link View} Контейнер для привязки сообщения
     */
    public void setAnchorView(View pAnchorView) {
        // Without an anchor, showSnackbar() does nothing, so the "no internet" notice is not
        // shown.
        anchorView = pAnchorView;
    }


    /**
     * Отправляем письмо с текстом на служебный почтовый ящик
     * @param text {@link  String} Текст письма
     */
    public void sendReport(String text) {
        // Every exception is ignored, including the RuntimeException from buildDebugInfo().
        // Sending a report never fails the caller.
        try {
            // Показываем в диагностическом логе исходный текст
            AppUtils.logMessage("ТЕКСТ: " + text);
            String subject = resources.getString(R.string.text) + " (" + resources.getString(R.string.app_name) + " " + AppUtils.formatNow("dd.MM.yyyy") + ")";
            // The system and version header is put before the user's text.
            text = buildDebugInfo() + text;
            // Mail is attempted only when the network is available. Otherwise the user sees an
            // error snackbar.
            if (AppUtils.isNetworkAvailable(context)) {
                MailSender sender = new MailSender(this);
                sender.send(context, subject, text);
            } else {
                showSnackbar(resources.getString(R.string.err_internet_not), 0);
            }
        } catch (Exception ignored) {
        }
    } // sendReport


    /**
     * Отображаем сообщение, привязанное к указанному компоненту
     * интерфейса пользователя
     * @param message {@link String} Текст отображаемого сообщения
     * @param messageCode {@link Integer} Код сообщения, определяющий цвет отображения сообщения (0 - ошибка)
     */
    public void showSnackbar(String message, int messageCode) {
        if (anchorView != null) {
            int bgColor = ContextCompat.getColor(context, R.color.snackbar_ok_bgcolor);
            int txtColor = ContextCompat.getColor(context, R.color.snackbar_ok_text_color);
            // Only code 0 selects the error colors; every other value keeps the OK colors.
            if (messageCode == 0) {
                bgColor = ContextCompat.getColor(context, R.color.snackbar_error_bgcolor);
                txtColor = ContextCompat.getColor(context, R.color.snackbar_error_txt_color);
            }
            Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(bgColor);
            // This is the message TextView inside the Snackbar's own layout. Its color is set
            // separately because setBackgroundColor does not affect text.
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(txtColor);
            snackbar.show();
        }
    }


    /**
     * Процедура отправки сообщения об ошибке разработчику
     * @param locationCode {@link String} Код места вызова процедуры
     * @param description {@link String} Описание ошибки
     * @param e {@link Exception} Искусственно выбрасываемое исключение
     */
    public void reportError(String locationCode, String description, Exception e) {
        try {
            // Body order: location code, title, description, then the stack trace.
            String exMesText = locationCode + resources.getString(R.string.dbg_title) + description + "\n\n";
            exMesText += resources.getString(R.string.dbg_stack) + "\n" + AppUtils.stackTraceToString(e);
            // Показываем сообщение об ошибке в диагностическом логе
            AppUtils.logMessage("ОШИБКА: " + exMesText);
            String subject = resources.getString(R.string.error) + " (" + resources.getString(R.string.app_name) + " " + AppUtils.formatNow("dd.MM.yyyy") + ")";
            String exMesH = resources.getString(R.string.error_text) + "\n";
            // The final mail body is debug header, then error heading, then the details built
            // above.
            exMesText = buildDebugInfo() + exMesH + exMesText;
            if (AppUtils.isNetworkAvailable(context)) {
                MailSender sender = new MailSender(this);
                sender.send(context, subject, exMesText);
            } else {
                showSnackbar(resources.getString(R.string.err_internet_not), 0);
            }
        } catch (Exception ignored) {
        }
    } // reportError

}
