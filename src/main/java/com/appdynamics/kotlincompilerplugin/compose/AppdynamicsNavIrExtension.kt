package com.appdynamics.kotlincompilerplugin.compose

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.statements
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * IR-level transformer that instruments Jetpack Compose Button click lambdas
 * with AppDynamics click tracking.
 */
class AppdynamicsNavIrExtension(
    pluginContext: IrPluginContext,
    private val messageCollector: MessageCollector
) : AppdynamicsIrElementTransformer(pluginContext) {

    // --- Composable Click Functions targeting ---
    private val buttonFqName = FqName("androidx.compose.material.Button")

    // --- NavController targeting ---
    private val rememberNavControllerFqName = FqName("androidx.navigation.compose.rememberNavController")


    // Keep track of the function we're processing
    private var currentFunctionBeingTransformed: IrFunction? = null

    override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
        // The previous function is restored after the visit, so an outer function becomes current
        // again once a nested one has been visited.
        val previous = currentFunctionBeingTransformed
        currentFunctionBeingTransformed = declaration
        val result = super.visitSimpleFunction(declaration)
        currentFunctionBeingTransformed = previous
        return result
    }

    override fun visitCall(
        expression: IrCall,
        builder: DeclarationIrBuilder,
        @Suppress("UNUSED_PARAMETER") composableName: String
    ): IrExpression {

        val calledFunction = expression.symbol.owner

        calledFunction.fqNameWhenAvailable ?: return expression
        // The parent's kotlinFqName skips a file facade class, so K1 and K2 give the same name
        val calledFqName = calledFunction.parent.kotlinFqName.child(calledFunction.name).asString()

        // Check if we are inside our wrapper function
        val currentFunctionName = currentFunctionBeingTransformed?.fqNameWhenAvailable?.asString()
        // Every call inside this wrapper, including Button calls, is returned untouched.
        if (currentFunctionName == "com.appdynamics.compose.rememberNavControllerWithAppdynamicsObservable") {
            return expression
        }

        if (calledFqName == buttonFqName.asString()) {
            // Find the indices of the parameters we care about
            val onClickParamIndex = calledFunction.valueParameters.indexOfFirst { it.name.asString() == "onClick" }
            val contentParamIndex = calledFunction.valueParameters.indexOfFirst { it.name.asString() == "content" }

            if (onClickParamIndex < 0) return expression

            // Only lambda literals are instrumented. A function reference or a variable passed as
            // onClick is not an IrFunctionExpression, so it is returned unchanged.
            val onClickArg = expression.getValueArgument(onClickParamIndex) as? IrFunctionExpression ?: return expression
            val lambdaFunction = onClickArg.function
            
            // Avoid re-instrumenting already instrumented calls
            if (lambdaFunction.name.asString().startsWith("appdInstrumentated")) {
                return expression
            }

            // Extract text from the content lambda if present
            var text = ""
            // The text stays empty when there is no content parameter or no literal Text is found.
            if (contentParamIndex >= 0) {
                val contentArg = expression.getValueArgument(contentParamIndex) as? IrFunctionExpression
                if (contentArg != null) {
                    val extractedText = extractButtonText(contentArg)
                    if (extractedText != null) {
                        text = extractedText
                    }
                }
            }

            instrumentClickLambda(lambdaFunction, text, builder)
        } else if (calledFqName == rememberNavControllerFqName.asString()) {
            // rememberNavController() is replaced by the runtime's observable one
            return instrumentNavController(expression, builder)
        }

        return expression
    }

    private fun extractButtonText(contentLambda: IrFunctionExpression?): String? {
        val body = contentLambda?.function?.body as? IrBlockBody ?: return null
        // Only the top-level statements of the content body are scanned, and the first call named
        // Text wins.
        for (stmt in body.statements) {
            if (stmt is IrCall) {
                val calledFunc = stmt.symbol.owner
                if (calledFunc.name.asString() == "Text") {
                    // Found Text call; the text is taken from its first argument
                    val textArg = stmt.getValueArgument(0) as? IrConst
                    return textArg?.value as? String
                }
            }
        }
        return null
    }

    /**
     * Replaces:
     *   val navController = rememberNavController()
     * with:
     *   val navController = rememberNavControllerWithAppdynamicsObservable()
     */
    private fun instrumentNavController(
        expression: IrCall,
        builder: DeclarationIrBuilder
    ): IrExpression {

        val customNavControllerSymbol = pluginContext.referenceClass(
            ClassId(
                packageFqName = FqName("com.appdynamics.compose"),
                topLevelName = Name.identifier("AppdynamicsNavigationObserverKt")
            )
        )?.owner?.declarations
            ?.filterIsInstance<IrSimpleFunction>()
            ?.firstOrNull { it.name.asString() == "rememberNavControllerWithAppdynamicsObservable" }

        // If the wrapper cannot be resolved, a warning is reported and the original call is kept.
        if (customNavControllerSymbol == null) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "NoClassDefFound com.appdynamics.compose.rememberNavControllerWithAppdynamicsObservable"
            )
            return expression
        }

        return builder.irCall(customNavControllerSymbol)
    }

    /**
     * Puts a click tracking call to the Appdynamics SDK at the start of the onClick lambda body.
     */
    private fun instrumentClickLambda(
        lambdaFunction: IrFunction,
        text: String,
        builder: DeclarationIrBuilder
    ) {
        val startOffset = lambdaFunction.startOffset
        val endOffset = lambdaFunction.endOffset

        val trackClickFunction = pluginContext.referenceClass(
            ClassId(
                packageFqName = FqName("com.appdynamics.eumagent.runtime"),
                topLevelName = Name.identifier("Instrumentation")
            )
        )?.owner?.declarations
            ?.filterIsInstance<IrSimpleFunction>()
            ?.firstOrNull { it.name.asString() == "trackClickEvent" }

        // If trackClickEvent is not on the classpath, the lambda is left unchanged and is not
        // renamed.
        if (trackClickFunction != null) {
            val callerClassParent = lambdaFunction.parent as? IrClass
            // When the lambda's parent is not a class, the lambda's own name becomes the tag.
            val callerClassName = callerClassParent?.fqNameWhenAvailable?.asString() ?: lambdaFunction.name.asString()

            val trackClickCall = builder.irCall(trackClickFunction).also {
                // Argument 0 is the button text, which may be empty, and argument 1 is the
                // sanitized tag.
                it.putValueArgument(0, builder.irString(text))
                it.putValueArgument(1, builder.irString(sanitizeTag(callerClassName)))
            }

            // The tracking call comes first and the original statements follow, so a return in
            // them cannot skip it.
            val newBody = builder.irBlockBody(startOffset, endOffset) {
                +trackClickCall
                +lambdaFunction.body!!.statements
            }
            lambdaFunction.body = newBody
            // The new name keeps the "appdInstrumentated" prefix even after sanitizing, because
            // the prefix is 18 legal characters, well under the 50-character cut. The check in
            // visitCall relies on this to skip lambdas that are already instrumented. For example,
            // "appdInstrumentated$<anonymous>" becomes "appdInstrumentated__anonymous_".
            lambdaFunction.name = Name.identifier(sanitizeTag("appdInstrumentated${'$'}${lambdaFunction.name.asString()}"))
        }
    }

    private fun sanitizeTag(tag: String): String {
        // Replace invalid characters with underscores and take first 50 chars
        val sanitized = tag.replace(Regex("[^A-Za-z0-9_]"), "_")
        // For example, "com.example.MainActivity" becomes "com_example_MainActivity". Anything
        // longer than 50 characters is cut to its first 50.
        return if (sanitized.length > 50) sanitized.substring(0, 50) else sanitized
    }
}
