package com.appdynamics.kotlincompilerplugin.compose

import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Builds a ClassId for a class directly inside this package.
 */
fun FqName.classId(name: String) = ClassId(this, Name.identifier(name))

/**
 * Builds the CallableId of a member of this class.
 */
fun ClassId.callableId(name: String) = CallableId(this, Name.identifier(name))
