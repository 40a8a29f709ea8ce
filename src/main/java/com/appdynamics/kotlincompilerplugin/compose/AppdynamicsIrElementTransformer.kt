/*
 * Walks the IR and keeps track of which enclosing function is a composable that should be
 * instrumented. Each call made inside such a function goes to an overridable hook, together with a
 * builder scoped to that function. On entering any function, one entry is pushed onto each of two
 * stacks, and both are popped after its body is transformed, so the top entries always describe
 * the innermost function. A null entry marks a function that is not tracked. Functions whose
 * parent name starts with androidx or com.appdynamics.compose are never tracked.
 */
package com.appdynamics.kotlincompilerplugin.compose

import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.transformChildrenVoid
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.SpecialNames

open class AppdynamicsIrElementTransformer(
    val pluginContext: IrPluginContext
) : IrElementTransformerVoidWithContext() {
    private val composableAnnotation = FqName("androidx.compose.runtime.Composable")

    /**
     * Holds the names of the enclosing functions, with the innermost last. A null entry means that
     * function is not tracked.
     */
    val visitingFunctionNames = ArrayDeque<String?>()
    val visitingDeclarationIrBuilder = ArrayDeque<DeclarationIrBuilder?>()

    override fun visitFunctionNew(declaration: IrFunction): IrStatement {
        val isAnonymousFunction = declaration.name == SpecialNames.ANONYMOUS
        val funName = if (!isAnonymousFunction) {
            declaration.name.toString()
        } else {
            // A lambda takes the name of the innermost enclosing entry. When that entry is null or
            // the stack is empty, it keeps its special anonymous name.
            visitingFunctionNames.lastOrNull() ?: declaration.name.toString()
        }

        // A lambda carries no annotation of its own, so one inside a tracked function is tracked too.
        val annotatedComposable = declaration.hasAnnotation(composableAnnotation) ||
            (isAnonymousFunction && visitingFunctionNames.lastOrNull() != null)
        // The parent's fully qualified name is matched by prefix, so a member function of a class
        // in an excluded package is excluded as well.
        val funPackage = declaration.parent.kotlinFqName.asString()
        val isAndroidXPackage = funPackage.startsWith("androidx")
        val isAppdynamicsPackage = funPackage.startsWith("com.appdynamics.compose")
        if (annotatedComposable && !isAndroidXPackage && !isAppdynamicsPackage) {
            visitingFunctionNames.add(funName)
            visitingDeclarationIrBuilder.add(
                DeclarationIrBuilder(
                    pluginContext,
                    declaration.symbol
                )
            )
        } else {
            // Null entries keep both stacks aligned with the nesting, so an untracked function
            // hides an outer tracked one from the calls in its own body.
            visitingFunctionNames.add(null)
            visitingDeclarationIrBuilder.add(null)
        }
        // The entries are popped only after the whole body, including nested functions, has been
        // transformed.
        val result = super.visitFunctionNew(declaration)
        visitingFunctionNames.removeLast()
        visitingDeclarationIrBuilder.removeLast()
        return result
    }

    override fun visitCall(expression: IrCall): IrExpression {
        // Calls outside any function, or inside an untracked one, are handled only by the default
        // visitor.
        val visitingFunctionName = visitingFunctionNames.lastOrNull() ?: return super.visitCall(expression)
        val declarationIrBuilder = visitingDeclarationIrBuilder.lastOrNull() ?: return super.visitCall(expression)
        // Calls nested in the arguments, such as a content lambda's, are visited before the hook
        // rewrites this one, so the code that the hook adds is not visited again.
        expression.transformChildrenVoid(this)
        return visitCall(expression, declarationIrBuilder, visitingFunctionName)
    }

    open fun visitCall(
        expression: IrCall,
        builder: DeclarationIrBuilder,
        composableName: String
    ): IrExpression {
        return expression
    }

}
