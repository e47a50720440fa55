// Stand-in for AndroidX Preference's Preference and PreferenceManager (not served by any reachable
// registry): the framework's android.preference classes under the AndroidX names.
package androidx.preference

typealias Preference = android.preference.Preference
typealias PreferenceManager = android.preference.PreferenceManager
