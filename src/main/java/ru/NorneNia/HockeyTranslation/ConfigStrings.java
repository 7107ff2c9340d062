/*
 * Restores stored configuration strings by shifting each character back along a fixed alphabet,
 * using the Base64 SHA-1 digest of the app's own signing certificate as a repeating key. The
 * constructor fills the alphabet first and the key second, and getString2 then picks a table entry
 * by index and hands it to decode. Every method catches its own exceptions and rethrows them as a
 * RuntimeException whose text joins a method code, the title resource and the last step marker
 * reached, so a report shows where the failure happened. Within the document, MailSender reads its
 * SMTP login and password through indices 0 and 1.
 */
package ru.NorneNia.HockeyTranslation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Средство хранения зашифрованных строк настроек и паролей
 */
public class ConfigStrings {

    private Context context;               // Контекст приложения
    /**
     * Set from alphabet.length() in initAlphabet; decode adds it to wrap negative offsets back
     * into range.
     */
    private int alphabetLength = 0;        // Длина строчки алфавита, используемого для хранения настроек
    private String alphabet = "";          // Строчка с алфавитом
    /**
     * Trimmed Base64 text of the signature hash, filled by loadSignature; decode repeats it to
     * cover the string, so the decoded result depends on the certificate the installed package is
     * signed with.
     */
    private String digest = "";            // Строка с кодом цифровой подписи приложения
    /**
     * Read from the dbg_title resource and put into every error message built in this class.
     */
    private String title;                  // Заголовок, определяющий номер модуля расшифровки строк
    /**
     * Put at the start of the error codes in the private methods, so decode's failures begin with
     * "[words005".
     */
    private String prefix = "";            // Строчка - идентификатор модуля расшифровки строк

    // Таблица сохраняемых настроечных строк и паролей
    private final String[] encodedStrings =
    {
        "\u0426&\u041au\u0437o\u043746/\u0438z3\u0446\u0422\u0448\u042f",
        "y&\u041au\u0448\u0412\u0431R\u0427",
        "b$\"\u0414\\}\u0438\u041a\u0444!\u0432",
        "b&\u0416y\u044aQ\u0433\u041b\u044e",
        "\u0426!\u041dd\u043b|\u0437}8\u0433\u0438\u0428\u041d\u0448#\u0444\u042e",
        "{\u044e\u0411}\u0435![9luG+C",
        "b$\"\u0414\\}\u0438\u041a",
        "b/\u0416c\u043b\u0413\u0447\u0418!",
        "b\u044f\"w\u043f}5\u0419#/",
        "b!\u0416t\\}\u0438\u041a",
        "{\u044e\u0411}\u0429u\u0435\u041f\u2116,\u042b\u0439\u0411\u0444#\u044bn}\u041b\u043c\u041e\u043aj",
        "b0\u041a~\u0439`\u0440Z&.\u042a\u041e\u041e\u0440>\u041d\u0429\u0416\\\u0431\u041d",
        "b\u04304\u0412\u042dy\u0437\\\u0435/\u0432\u042b\u041b\u044b",
        "\u0426!\u041de\u0448q\u04405,\u044e\u043a\u0430\u0424\u0449\u0446\u0429y",
        "\u04156y}\u0449|\u0433\u041b&/\u0434\u0426EejRB\u044dBW",
        "b/\u0416`\u0446\u0414\u043b\u041a.7\u0412\u043b\u041b\u0448\u0444\u043b\u0426~\u041d\u0440\u0414\u0439",
        "\u04156y}\u0449|\u0433\u041b&/\u0434\u0410\u042a\u0449 \u0449",
        "b$\"\u0414\u041a|\u043ep6\u044e\u0434\u043a\u0421\u043c;\u043f\u0429\u0418u\u043a\u0415\u0444",
        "b$\"\u0414\u042b\u0412\u0433\u04197,\u0427\u043b\u041e\u044a/\\\u0428\u0410\u0428",
        "\u04156y}\u0449|\u0433\u041b&/\u0434\u041b\u041b\u043e@\u0439\u0426~\u042b\u0423\u0418\u043aoo#\u041c\u043e\u0417\u04206",
        "b/\u0416P\u0448u\u0433\u041b!\u043f\u0436\u043b\u041e\u044a/\u0449z~\u0427\u0441",
        "b/\u0416`\u0446\u0414\u043b\u041a.7\u0412\u043b\u041b\u0448\u0444\u043b\u0426~\u041d\u0440\u0414\u0439",
        "b/\u0416P\u043eu\u0435\u0416! |\u042f2\u0449%\u043b\u041e",
        "\u0414!3\u0414\u043f}\u0439z\"yBF=Ywb",
        "b7y\u0416\u043bt\u0419|8!",
        "b7\"\u0414\u041a|\u043er\u044e,\u043b\u042c\u0428",
        "b&2N9\u0414\u0441q0 \u0427\u043b\u041b",
        "b$\"\u0414\u042by\u043f\u0410\u04450\u042a\u0428\u0429\u0440",
        "b&\u0416\u0416\u043b\u0412\u0445\u0410\u042e;\u043a\u0436\u04109!\u0437\u042e~",
        "b7\"\u0414\u042by\u043f\u0410\u04450\u042a\u0428\u0429\u0440",
        "b7\"\u0414\u041a\u0415\u0446\u041a\u04450\u042a\u0428\u0429\u0440",
        "b&2_\u0445\u0414\u043b\u0411&\u2116\u0427\u043b\u041e\u044a/",
        "b7\"\u0414\u041e\u0413\u0441\u0419\u04446\u0427\u0435\u0428\u0447\u044f\u044a\u0423\u0419\u0427",
        "b;\u0418t\u0437\u0414\u0437j/8\u042f\u042d\u041e\u043e\u044f\u044a\u0423\u0419\u0427",
        "b/\u0416P\u0442y\u0435\u0416",
        "b \"|\u043b\u0414\u0437Y,,\u041a\u0436\u0429\u0444$\u043f\\{\u042d\u04355\u0443",
        "~/3y\u043cy\u0435|8&\u0435\u0435\u0419fo`6\u2116F",
        "b\u2116\u0410u\u0439{\u0418\u0417/7\u042b\u041c\u041b\u044b=\u043f\\~",
        "o,\u0414_\u0445\u0414\u043b\u0411&\u2116\u0427\u043b\u041e\u044a/",
        "b\u2116\u041au\u0437\u0414\u0437[%\u044e\u0434\u0435\u041b\u0447",
        "b7\u0410~\u044bd\u04374<&\u0429\u042cy\u044a;\u043f\u0420\u0413\u041d\u042d\u041e\u043eg\u0429",
        "b7\u0410~\u044b_\u0441\u041b&#\u042f\u042a2\u044d'\u0445\u0428",
        "\u0426!\u041de\u044d\u0410\u0437",
        "Z/3):n\u0440\u041c\u042d6\u0433\u0414\\\u00ab;\u043c",
        "Z?}}\u041b\u0410\u0438\u041a@\u042d\u0433\u0434p\u0449\u043f\u0444\u0422",
        "Z-}}\u042cn\u044a\u041c\u0431#\u042c\u0436\u042a",
        "\u0426!\u041dQ\u0437\u0414\u0437",
        "{\u044e\u0411}\u042bq\u04345\u044c\"OC.ao]H",
        "p\u0442w_\u0445\u0414\u043b\u0411&\u2116\u0427\u043b\u041e\u044a/\u0435\u0412~\u041d\u0431\u04189]\u042d",
        "b7\"\u0414\u0429u\u0445\u041b\u044e6\u043a",
        "b\u044e|t\u0420q\u0445\u041b\u0444!\u043e\u043bq\u0449\u043f\u0445\u042e\u0413\u041f\u0435\u0412\u0436l\u04241\u0428",
        "b73q\u0448\u0414\u0427\u0414-!\u0438",
        "b$\"\u0414\u0425~\u0446\u0414#&\u0429\u0428\u0429\u04440\u0444",
    };

    /**
     * Конструктор
     * @param pContext {@link Context} Контекст приложения
     */
    public ConfigStrings(Context pContext) {
        // Step marker copied into the exception text; it is reassigned before each stage so the
        // message tells which stage failed.
        String locationCode = "1";
        try {
            context = pContext;
            prefix = "words";
            // title must be set before the helper methods run, because their error messages
            // include it.
            title = context.getResources().getString(R.string.dbg_title);
            // Определяем дешифровочный алфавит
            locationCode = "2";
            // The alphabet must be ready before any decode call, since decode looks up both key
            // and data characters in it.
            initAlphabet();
            locationCode = "3";
            // Определяем цифровую подпись приложения
            loadSignature();
        } catch (Exception e) {
            // Constructor failures use the fixed code "[001" with no prefix, followed by the stage
            // marker and the cause.
            throw new RuntimeException("\n[001" + locationCode + "\n" + e.toString() + "]");
        }
    } // constructor


    // Расшифровываем строковую настройку из таблицы сохраненных
    private String decode(String s)
    {
        String locationCode = "1";
        String errCode = "[" + prefix + "005";
        String result = "";
        try {
            // Local copy so that extending the key for a long string does not change the stored
            // digest used by later calls.
            String digestCurrent = digest;
            int alphLength = s.length();
            int digestLength = digestCurrent.length();
            locationCode = "2";
            // Repeats the key until it is at least as long as the string. Example: a 28-character
            // key and a 40-character string give 56 characters after one pass, of which only the
            // first 40 are used.
            while(digestLength < alphLength)
            {
                locationCode = "2.1";
                digestCurrent = digestCurrent + digest;
                digestLength = digestCurrent.length();
                locationCode = "2.1";
            }
            int curPos;
            int resPosOld;
            int resPos;
            String ch;
            locationCode = "3";
            // Each output character is the data character shifted back by the key character at the
            // same position, both measured as positions in the alphabet.
            for(int i = 0; i < alphLength; i++)
            {
                locationCode = "3.1";
                curPos = i + 1;
                ch = digestCurrent.substring(i, curPos);
                locationCode = "3.2";
                resPosOld = alphabet.indexOf(ch);
                locationCode = "3.3";
                ch = s.substring(i, curPos);
                locationCode = "3.4";
                // Example: if the data character is at index 5 and the key character at index 9, 5
                // - 9 = -4, and adding alphabetLength gives alphabetLength - 4, so the offset
                // wraps around to the end of the alphabet.
                resPos = alphabet.indexOf(ch) - resPosOld;
                if(resPos < 0) resPos += alphabetLength;
                locationCode = "3.5";
                result += alphabet.substring(resPos, resPos + 1);
                locationCode = "3.5";
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(errCode + title + locationCode + "\n" + e.toString() + "]");
        }

    }

    // Инициализируем массив с алфавитом, используемый для кодирования
    private void initAlphabet()
    {
        String locationCode = "1";
        String errCode = "[" + prefix + "003";
        try {
            locationCode = "2";
            // The order of characters matters because decode works on their positions, so moving,
            // adding or removing one changes every decoded value.
            alphabet = " !#$%&'(,-./01678;<=>?@ABCDEFGHIJKLM)*+NOPQRSTUVWXYZ[]^_`abcdefghijkl"+
                        "mnopqrstuvwxyz{|\"}~АБВГДЕЖЗИЙК2345ЛМН\\ОПРСТУФХЦЧШЩЪЫЬЭЮЯ"+
                        "абвгдежзийклмнопрстуфхцчшщъ9:ыьэюя№";
            // Cached so decode does not recompute the length for each character.
            alphabetLength = alphabet.length();
        } catch (Exception e) {
            throw new RuntimeException(errCode + title + locationCode + "\n" + e.toString() + "]");
        }
    } // initAlphabet


    // Загружаем цифровую подпись самого приложения
    private void loadSignature() {
        String locationCode = "1";
        String errCode = "[" + prefix + "004";
        try {
            // GET_SIGNATURES returns the certificates the package was signed with; the key is
            // taken from these certificate bytes, not from the package contents.
            @SuppressLint("PackageManagerGetSignatures") PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // The digest field is overwritten on each pass, so with several signatures the last
            // one in the array becomes the key.
            for (Signature signature : info.signatures) {
                locationCode = "2";
                MessageDigest md;
                // "SHA" is the MessageDigest name for SHA-1, which gives the 20-byte hash noted
                // below.
                md = MessageDigest.getInstance("SHA");
                locationCode = "3";
                md.update(signature.toByteArray());
                locationCode = "4";
                // SHA-1 gives 20 bytes, which Base64-encode to 28 characters. Base64.DEFAULT
                // appends a line break, and trim() strips it so it does not become part of the
                // key.
                final String currentSignature = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                locationCode = "5";
                digest = currentSignature.trim();
                locationCode = "5";
            }
        } catch (Exception e) {
            throw new RuntimeException(errCode + title + locationCode + "\n" + e.toString() + "]");
        }
    }

    /**
     * Возвращаем расшифрованную строку настроечного значения в зависимости от переданного кода
     * @param code {@link Integer} Код настроечной строки
     * @return {@link String} Значение расшифрованной настроечной строки
     */
    public String getString2(int code) {
        String locationCode = "1";
        String errCode = "[" + prefix + "002";
        try {
            // An index past the end of the table gives an empty string; a negative index makes the
            // array access throw, which is caught and rethrown with code "002".
            if (encodedStrings.length - 1 >= code) return decode(encodedStrings[code]);
            else return "";
        } catch (Exception e) {
            // locationCode stays "1" here, so every failure, including one inside decode, carries
            // the same marker; decode's own message is nested in e.toString().
            throw new RuntimeException(errCode + title + locationCode + "\n" + e.toString() + "]");
        }
    }

} // class ConfigStrings
