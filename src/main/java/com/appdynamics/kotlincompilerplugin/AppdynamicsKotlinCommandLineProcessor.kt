/*
 * Registers the plugin with the compiler's command line under a fixed plugin id and declares no
 * options, so no arguments are parsed into the configuration.
 */
package com.appdynamics.kotlincompilerplugin

import com.google.auto.service.AutoService
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor

@AutoService(CommandLineProcessor::class)
class AppdynamicsKotlinCommandLineProcessor : CommandLineProcessor {
    override val pluginId: String = "com.appdynamics.appdynamics-kotlin-compiler-plugin"
    override val pluginOptions: Collection<AbstractCliOption> = emptyList()
}
