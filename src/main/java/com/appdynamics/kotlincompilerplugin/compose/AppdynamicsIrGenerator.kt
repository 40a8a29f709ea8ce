/*
 * Runs as the IR generation step. It checks that the compose Modifier class can be referenced, and
 * that the runtime's AppdynamicsModifier class declares exactly one AppdynamicsTag function; only
 * then does it transform the module. The checks stop at the first failure, report it as a warning
 * and leave the IR untouched. When all checks pass, it prints the runtime's compose package
 * descriptors and applies the navigation transformer and then the tag transformer, so the second
 * sees the first's output. INFO messages mark the start and end of the transformation.
 */
package com.appdynamics.kotlincompilerplugin.compose

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity.INFO
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity.WARNING
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.builders.TranslationPluginContext
import org.jetbrains.kotlin.ir.declarations.IrDeclaration
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.symbols.IrSymbol
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

class AppdynamicsIrGenerator(private val messageCollector: MessageCollector) : IrGenerationExtension   {
    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        // A null symbol means the class cannot be referenced from this module.
        val modifierClassSymbol = pluginContext.referenceClass(
            FqName("androidx.compose.ui").classId("Modifier")
        )

        if (modifierClassSymbol == null)
            messageCollector.report(WARNING,"NoClassDefFound of androidx.compose.ui.Modifier found, no need to run Appdynamics Kotlin Compiler plugin.")
        else {

            val appdynamicsModifierClassSymbol = pluginContext.referenceClass(
                ClassId(FqName("com.appdynamics.compose"), Name.identifier("AppdynamicsModifier"))
            )

            // This collects the functions named AppdynamicsTag in the AppdynamicsModifier class;
            // tagFunctions is null only when that class could not be referenced.
            val tagFunctions = appdynamicsModifierClassSymbol?.owner?.declarations?.filterIsInstance<IrFunction>()?.filter { it.name.asString() == "AppdynamicsTag" }
            if (appdynamicsModifierClassSymbol == null || tagFunctions == null)
                messageCollector.report(WARNING,"NoClassDefFound com.appdynamics.compose.Modifier.AppdynamicsTag() , appdynamics Kotlin Compiler plugin won't run. Please ensure you're using 'com.appdynamics:appdynamics-runtime' as a dependency.")
            else if (tagFunctions.size != 1)
                messageCollector.report(WARNING,"Multiple definitions com.appdynamics.compose.Modifier.AppdynamicsTag() found, appdynamics Kotlin Compiler plugin won't run. Please ensure your versions of 'com.appdynamics:appdynamics-runtime' and the appdynamics Android Gradle plugin match.")
            else {
                messageCollector.report(INFO,"Appdynamics Instrumentation started :")
                // Prints every descriptor of the runtime's compose package
                pluginContext.moduleDescriptor.getPackage(
                    FqName("com.appdynamics.compose")
                ).memberScope.getContributedDescriptors().forEach(::println)
                moduleFragment.transform(AppdynamicsNavIrExtension(pluginContext, messageCollector), null)
                moduleFragment.transform(AppdynamicsTagIRExtension(pluginContext, messageCollector), null)
                messageCollector.report(INFO,"Appdynamics Instrumentation finished :")

            }
        }
    }

    /**
     * Delegates to the default implementation, so symbol resolution is not customised.
     */
    override fun resolveSymbol(symbol: IrSymbol, context: TranslationPluginContext): IrDeclaration? {
        return super.resolveSymbol(symbol, context)
    }
}
