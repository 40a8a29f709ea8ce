/*
 * Hooks the plugin into compilation. When the compiler loads its registrars, this one adds a
 * single IR generation extension, which uses the compiler's message collector for its warnings and
 * progress reports.
 */
package com.appdynamics.kotlincompilerplugin

import com.appdynamics.kotlincompilerplugin.compose.AppdynamicsIrGenerator
import com.google.auto.service.AutoService
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

@AutoService(CompilerPluginRegistrar::class)
class AppdynamicsKotlinCompilerPluginRegistrar : CompilerPluginRegistrar() {
    override val supportsK2: Boolean = true

    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        // Falls back to a collector that discards messages when the configuration holds none, so
        // the extension can always report without a null check.
        val messageCollector = configuration.get(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
        IrGenerationExtension.registerExtension(AppdynamicsIrGenerator(messageCollector))
    }
}
