package app.routes

import com.altatix.client.Json
import com.altatix.client.request.FormatterSettings
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Where the formatter reads its settings each time it formats. */
interface SettingsSource {
    suspend fun fetchFormatterSettings(): FormatterSettings
}

/** The formatter settings, kept as JSON in the app's [file]; the defaults until one is saved. */
class FormatterSettingsService(private val file: Path) : SettingsSource {
    suspend fun loadSettings(): FormatterSettings = runInterruptible(Dispatchers.IO) {
        if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile(), FormatterSettings::class.java) else FormatterSettings()
    }

    suspend fun saveSettings(settings: FormatterSettings): FormatterSettings {
        if (settings.indentSize < 1 || settings.lineWidth < 1) throw FormattingException(400, "The indent size and line width are at least 1.")
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(file.parent)
            Files.write(file, Json.mapper.writeValueAsBytes(settings))
        }
        return settings
    }

    override suspend fun fetchFormatterSettings(): FormatterSettings = loadSettings()
}
