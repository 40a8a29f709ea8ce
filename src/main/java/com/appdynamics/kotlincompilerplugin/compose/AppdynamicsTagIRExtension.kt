/*
 * Rewrites IR calls so that each non-nullable argument for a Modifier-typed parameter carries an
 * AppdynamicsTag holding composableName. visitCall first checks that Modifier, its companion and a
 * single then() resolve. It then scans the callee's parameters and swaps each matching argument
 * for the result of wrapExpression. wrapExpression either passes the argument straight into
 * AppdynamicsTag, or tags the Modifier companion and chains the original argument after it with
 * then(). The symbols for Modifier, then() and AppdynamicsTag are resolved once, when the
 * extension is built, and reused for every call.
 */
package com.appdynamics.kotlincompilerplugin.compose

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irGetObjectValue
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrComposite
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.symbols.IrSimpleFunctionSymbol
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.isNullable
import org.jetbrains.kotlin.ir.util.companionObject
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

internal class AppdynamicsTagIRExtension(pluginContext: IrPluginContext, private val messageCollector: MessageCollector) :
    AppdynamicsIrElementTransformer(pluginContext) {
    /**
     * Type name of a composite expression that yields no value; wrapExpression treats such an
     * argument like a missing one.
     */
    private val kotlinNothing = FqName("kotlin.Nothing")

    private val modifierClassId = FqName("androidx.compose.ui").classId("Modifier")

    private val modifierClassSymbol = pluginContext.referenceClass(modifierClassId)

    /**
     * Null when Modifier does not resolve; wrapExpression dereferences it only after isApplicable
     * has passed.
     */
    private val modifierType = modifierClassSymbol?.owner?.defaultType

    /**
     * All functions named then on Modifier; isApplicable requires exactly one.
     */
    private val modifierThenRefs = pluginContext
        .referenceFunctions(modifierClassId.callableId("then"))
    private val modifierClassFqName = FqName("androidx.compose.ui.Modifier")
    private val appdynamicsModifierClassSymbol = pluginContext.referenceClass(
        ClassId(FqName("com.appdynamics.compose"), Name.identifier("AppdynamicsModifier")),
    )

    /**
     * Taken at construction, so the extension can only be built when exactly one then() resolves.
     */
    private val modifierThen = modifierThenRefs.single()

    /**
     * Found by name among AppdynamicsModifier's declared functions, taking the first match;
     * construction fails if the class or the function is absent.
     */
    private val appdynamicsModifierTagFunctionRef =
        appdynamicsModifierClassSymbol!!
            .owner.declarations
            .filterIsInstance<IrFunction>()
            .firstOrNull { it.name.asString() == "AppdynamicsTag" }!!
            .symbol

    /**
     * Runs for every visited call; each failing case logs a warning and leaves the call unchanged.
     */
    private fun isApplicable(): Boolean {
        val modifierCompanionClassRef = pluginContext
            .referenceClass(modifierClassId)
            ?.owner
            ?.companionObject()
            ?.symbol

        if (modifierCompanionClassRef == null) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "NoClassDefFound of androidx.compose.ui.Modifier found, no need to run Appdynamics Kotlin Compiler plugin.",
            )
            return false
        }

        if (modifierThenRefs.isEmpty()) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "NoClassDefFound of androidx.compose.ui.Modifier.then() found, no need to run Appdynamics Kotlin Compiler plugin.",
            )
            return false
        }

        if (modifierThenRefs.size != 1) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "Multiple definitions androidx.compose.ui.Modifier.then() found, this is not handled in Appdynamics kotlin compiler plugin",
            )
            return false
        }

        return true
    }

    override fun visitCall(expression: IrCall, builder: DeclarationIrBuilder, composableName: String): IrExpression {
        if (!isApplicable()) {
            return super.visitCall(expression, builder, composableName)
        }

        // Calls already chained onto an AppdynamicsTag modifier are left alone
        if ((expression.dispatchReceiver as? IrCall)?.symbol == appdynamicsModifierTagFunctionRef) {
            return super.visitCall(expression, builder, composableName)
        }

        // Walks parameters by index so the matching argument slot can be read and replaced in
        // place. For example, with composableName "Card", the argument Modifier.padding(8.dp)
        // becomes AppdynamicsTag(Modifier, "Card").then(Modifier.padding(8.dp)).
        for (idx in 0 until expression.symbol.owner.valueParameters.size) {
            val valueParameter = expression.symbol.owner.valueParameters[idx]
            if (valueParameter.type.classFqName == modifierClassFqName) {
                // Null when the caller left the default in place; wrapExpression then supplies a
                // fresh tagged Modifier.
                val argument = expression.getValueArgument(idx)
                // A nullable argument may be null, which neither AppdynamicsTag nor then() takes.
                if (argument?.type?.isNullable() == true) continue
                expression.putValueArgument(
                    idx,
                    wrapExpression(
                        argument,
                        composableName,
                        builder,
                    ),
                )
            }
        }

        // The same call object is returned after its arguments are replaced; no new call is built.
        return expression
    }

    private fun wrapExpression(expression: IrExpression?, composableName: String, builder: DeclarationIrBuilder): IrExpression {
        // True for a missing argument or a Nothing-typed composite; the tag call itself then
        // becomes the argument, otherwise the argument is chained after the tag.
        val overwriteModifier = expression == null || (
            expression is IrComposite &&
                expression.type.classFqName == kotlinNothing
            )
        // A chained tag call starts from the Modifier companion, so the expression is used once.
        val appdynamicsTagCall = generateAppdynamicsTagCall(expression.takeIf { overwriteModifier }, builder, composableName)
        return if (overwriteModifier) {
            appdynamicsTagCall
        } else {
            // Builds AppdynamicsTag(Modifier, name).then(expression) with one value argument, no
            // type arguments and a Modifier result type.
            builder.irCall(modifierThen, modifierType!!, 1, 0, null).apply {
                putValueArgument(0, expression)
                dispatchReceiver = appdynamicsTagCall
            }
        }
    }

    private fun generateAppdynamicsTagCall(
        baseModifier: IrExpression?,
        builder: DeclarationIrBuilder,
        composableName: String,
    ): IrCall {
        // With no base, the Modifier companion object starts the chain, giving
        // AppdynamicsTag(Modifier, name).
        val expression = baseModifier ?: builder.irGetObjectValue(
            modifierClassSymbol!!.owner.defaultType,
            modifierClassSymbol.owner.companionObject()!!.symbol,
        )
        // Argument 0 is the modifier to tag and argument 1 is the composable name as a string
        // constant.
        val tagCall = builder.irCall(appdynamicsModifierTagFunctionRef as IrSimpleFunctionSymbol)
        tagCall.putValueArgument(0, expression)
        tagCall.putValueArgument(1, builder.irString(composableName))

        return tagCall
    }
}

/**
 * Builds a class ID from this package name and a simple name, as with androidx.compose.ui and
 * Modifier.
 */
fun FqName.classId(name: String) = ClassId(this, Name.identifier(name))

/**
 * Names a member function of this class, as used to look up Modifier.then.
 */
fun ClassId.callableId(name: String) = CallableId(this, Name.identifier(name))
