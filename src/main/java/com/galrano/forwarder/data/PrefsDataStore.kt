/*
 * Declares a preferences DataStore named forwarder as a Context extension, which the delegate
 * keeps as one instance per process.
 */
package com.galrano.forwarder.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "forwarder")
