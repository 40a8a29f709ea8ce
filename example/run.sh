#!/usr/bin/env bash
# Builds the plugin, compiles example/Example.kt with it in the real compiler, and prints the instrumented bytecode.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/example.classpath
classpath="target/test-classes:$(cat target/example.classpath)"
java -cp "$classpath" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -Xplugin=target/appdynamics-kotlin-compiler-plugin-1.0.jar \
    -no-stdlib -no-reflect -jvm-target 17 -classpath "$classpath" -d target/example example/Example.kt
javap -c -p -cp target/example ExampleKt
