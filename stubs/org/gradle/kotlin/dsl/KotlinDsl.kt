// Stand-in for the few Gradle Kotlin DSL extensions that SpectoPlugin.kt calls: the Kotlin DSL jar is not served
// here. Each hands on to Gradle's own API.
package org.gradle.kotlin.dsl

import org.gradle.api.Task
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

inline fun <reified T : Any> ExtensionContainer.create(name: String, vararg constructionArguments: Any): T =
    create(name, T::class.java, *constructionArguments)

inline fun <reified T : Any> ExtensionContainer.findByType(): T? = findByType(T::class.java)

inline fun <reified T : Task> TaskContainer.register(name: String, vararg arguments: Any): TaskProvider<T> =
    register(name, T::class.java, *arguments)
