/*
 * Defines the checkpoint recorder contract: setProperty stores a single value and addPropertyItem
 * appends one. Default helpers map build events onto fixed keys. started and finished set "true"
 * flags. configured, executed, registered and exception append entries, so repeated events
 * accumulate under one key.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

const val CONFIGURED = "embrace_task_configured"
const val EXCEPTION = "embrace_exception"
const val EXECUTED = "embrace_task_executed"
const val FINISHED = "embrace_finished"
const val REGISTERED = "embrace_task_registered"
const val STARTED = "embrace_started"

interface SwazzlerTestCheckPoints {
    fun setProperty(key: String, value: String)
    fun addPropertyItem(key: String, value: String)

    fun finished() { setProperty(FINISHED, "true") }
    fun configured(taskName: String) { addPropertyItem(CONFIGURED, taskName) }
    fun executed(taskName: String) { addPropertyItem(EXECUTED, taskName) }
    /**
     * toString records the exception's class name and message, not its stack trace.
     */
    fun exception(exception: Exception) { addPropertyItem(EXCEPTION, exception.toString()) }
    fun registered(taskName: String) { addPropertyItem(REGISTERED, taskName) }
    fun started() { setProperty(STARTED, "true") }
}
