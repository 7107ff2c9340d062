package ru.NorneNia.HockeyTranslation;

import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.NorneNia.HockeyTranslation.notifications.ResultCallback;

/**
 * Класс для отправки сообщения на адрес электронной почты
 */
public class MailSender {

    /**
     * This is assigned in send(), not in the constructor. createMessage() reads it, so send() must
     * set it first.
     */
    Context context; // Контекст приложения
    ErrorReporter reporter; // Свой модуль обработки ошибок
    private ConfigStrings settings; // Свой модуль расшифровки настроечных строк

    /**
     * These stay empty until send() fills them. The authenticator reads these fields when the
     * transport authenticates, not when the session is built, so their values at sending time are
     * the ones used.
     */
    private String login = ""; // Email для авторизации в SMTP
    private String password = ""; // Пароль для авторизации в SMTP

    private ResultCallback callback; // Колбэк для возврата результата нотификации


    /**
     * Конструктор
     * @param callback ссылка на колбэк для получения от модуля отправки почты уведомления о его завершении
     */
    public MailSender(ResultCallback callback) { this.callback = callback; }


    // Составляем окончательное сообщение для отправки на указанный в настройках электронный почтовый ящик
    private Message createMessage(String recipient, String subject, String text, Session session) throws UnsupportedEncodingException, MessagingException {
        // Составляем новое сообщение
        Message message = new MimeMessage(session);
        String fromApplication = context.getResources().getString(R.string.mail_from_app);
        Address addressFrom = new InternetAddress(login, fromApplication);
        message.setFrom(addressFrom);
        // The recipient address is reused as its own display name.
        message.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(recipient, recipient));
        message.setSubject(subject);
        message.setText(text);
        return message;
    } // createMessage


    // Определяем параметры вызова SMTP-сервера
    private Session createSession() {
        // SMTP with implicit SSL on port 465. fallback=false stops a retry on a plain socket if
        // SSL fails. checkserveridentity makes the certificate name the mail host.
        // quitwait=false lets close() skip waiting for the server's QUIT reply.
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.host", "smtp.mail.ru");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "465");
        props.put("mail.smtp.socketFactory.port", "465");
        props.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.socketFactory.fallback", "false");
        props.put("mail.smtp.ssl.checkserveridentity", "true");
        props.setProperty("mail.smtp.quitwait", "false");
        // The anonymous Authenticator reads login and password at authentication time, which is
        // later than this call.
        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, password);
            }
        });
    }


    /**
     * Запускаем отправку почтового сообщения
     * @param context {@link  Context} Контекст приложения
     * @param subject {@link  String} Тема письма
     * @param body {@link  String} Текст письма
     */
    public void send(Context context, String subject, String body) {

        // Определяем параметры модулей обработки ошибок и расшифровки настроечных строк
        settings = new ConfigStrings(context);
        reporter = new ErrorReporter(context);

        // Адрес получателя письма
        String toMail = context.getResources().getString(R.string.my_email);
        // Получаем настроечные строки для email и пароля
        login = settings.getString2(0);
        password = settings.getString2(1);
        // This must run before createMessage(), which resolves the sender display name through
        // this.context.
        this.context = context;

        // Создаем сессию
        Session session = createSession();
        // If the message cannot be built, the exception is ignored and no task starts. The
        // callback is then never invoked.
        try {
            // Если смогли создать сообщение, то
            Message message = createMessage(toMail, subject, body, session);

            // Выполняем задание отправки этого сообщения в отдельном потоке
            new SendMailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);

        } catch (Exception ignored) {
            // Если не смогли создать сообщение, то ничего не делаем
        }
    }

    /**
     * Модуль отправки email-сообщения, реализованный в виде
     * отдельного потока
     */
    private class SendMailTask extends AsyncTask {

        /**
         * 1 means sent and 0 means failed. It is written on the worker thread and read in
         * onPostExecute on the main thread.
         */
        private int result = 1; // Результат отправки письма
        private String errorMessage = ""; // Строка с сообщением об ошибке


        // Код отправки email-сообщения, выполняемый в отдельном потоке
        protected Void sendMessage(Message message) {

            try {
                Transport.send(message);
                result = 1;

            } catch (Exception e) {
                // On failure, errorMessage carries the exception's toString() to the callback.
                result = 0;
                errorMessage = e.toString();
            }
            return null;
        }


        // Возвращаем результат отправки сообщения из интерфейсного метода
        @SuppressWarnings("UnusedParameters")
        protected void notifyResult(Void param) {
            // The callback receives the 1/0 result code and an error text that is empty on
            // success.
            if (callback != null) callback.onResult(result, errorMessage);
            super.onPostExecute(param);
        }


        /**
         * Основной обрабатывающий цикл модуля отправки email, выполняемый в отдельном потоке
         * @param params Параметры функции:
         *        [0] - Сформированное сообщение для отправки
         * @return null
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // params[0] must be the Message passed in by send(); any other type throws
            // ClassCastException on the worker thread.
            return sendMessage((Message) params[0]);
        }


        // В конце работы потока возвращаем результат отправки сообщения
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object param) {
            // param is always null, because sendMessage() returns null.
            notifyResult((Void) param);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        } // onPreExecute
    }


} // class MailSender
