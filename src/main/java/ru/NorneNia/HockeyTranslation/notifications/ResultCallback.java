package ru.NorneNia.HockeyTranslation.notifications;

/**
 * Receives one outcome as a result code and an error text.
 */
public interface ResultCallback {
    void onResult(int result, String errorMessage);
}
