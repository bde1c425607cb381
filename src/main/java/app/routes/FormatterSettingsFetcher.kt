/*
 * Wraps the settings source's fetchFormatterSettings as a suspending no-argument function,
 * delegating each call.
 */
package app.routes

import com.altatix.client.request.FormatterSettings

internal class FormatterSettingsFetcher(private val target: SettingsSource) : suspend () -> FormatterSettings {
    override suspend fun invoke() = target.fetchFormatterSettings()
}
