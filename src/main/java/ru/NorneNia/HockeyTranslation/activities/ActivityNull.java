/*
 * Declares an empty AppCompatActivity with no layout or behaviour of its own.
 */
package ru.NorneNia.HockeyTranslation.activities;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityNull extends AppCompatActivity {
}
