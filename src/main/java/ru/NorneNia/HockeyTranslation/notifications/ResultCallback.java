package ru.NorneNia.HockeyTranslation.notifications;

/**
 * Receives one outcome as an integer error code and result text.
 */
public interface ResultCallback {
    void onResult(int errorCode, String result);
}
