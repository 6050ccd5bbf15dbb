// Stand-in for Bukkit's scheduler, which here also serves as Folia's async, global region and entity schedulers.
// Sync, region and entity tasks run on one server thread and async tasks on a pool; a tick is 50 ms.
package org.bukkit.scheduler

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.function.Consumer
import org.bukkit.plugin.Plugin

interface BukkitTask {
    fun cancel()
}

class BukkitScheduler {
    private val server = Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread").apply { isDaemon = true } }
    private val async = Executors.newScheduledThreadPool(4) { Thread(it, "Async task").apply { isDaemon = true } }
    private val tasks = ConcurrentHashMap.newKeySet<Task>()

    inner class Task(val plugin: Plugin) : BukkitTask, ScheduledTask {
        var future: Future<*>? = null

        override fun cancel() {
            tasks.remove(this)
            future?.cancel(false)
        }
    }

    /**
     * Unlike Bukkit, which refuses to schedule tasks for a disabled plugin, this never checks the
     * plugin; it only groups tasks for cancelTasks.
     */
    private fun schedule(plugin: Plugin, async: Boolean, delayMs: Long, periodMs: Long, body: (Task) -> Unit): Task {
        val task = Task(plugin).also { tasks += it }
        val run = Runnable {
            if (task in tasks) runCatching { body(task) }.onFailure { it.printStackTrace() }
            if (periodMs <= 0) tasks -= task
        }
        val pool = if (async) this.async else server
        task.future = if (periodMs > 0) pool.scheduleAtFixedRate(run, delayMs, periodMs, TimeUnit.MILLISECONDS)
        else pool.schedule(run, delayMs, TimeUnit.MILLISECONDS)
        return task
    }

    fun cancelTasks(plugin: Plugin) = tasks.filter { it.plugin == plugin }.forEach { it.cancel() }

    // Bukkit
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask = schedule(plugin, false, 0, 0) { task.run() }
    /**
     * Delays become wall-clock milliseconds, so tasks are not lined up with server ticks as they
     * are on Bukkit.
     */
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask = schedule(plugin, false, delay * 50, 0) { task.run() }
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask = schedule(plugin, true, 0, 0) { task.run() }
    fun runTaskLaterAsynchronously(plugin: Plugin, task: Runnable, delay: Long): BukkitTask =
        schedule(plugin, true, delay * 50, 0) { task.run() }
    fun runTaskTimerAsynchronously(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask =
        schedule(plugin, true, delay * 50, period * 50) { task.run() }
    fun runTaskTimer(plugin: Plugin, task: Consumer<BukkitTask>, delay: Long, period: Long) {
        schedule(plugin, false, delay * 50, period * 50, task::accept)
    }

    // Folia's async scheduler
    fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = schedule(plugin, true, 0, 0, task::accept)
    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, delay: Long, unit: TimeUnit): ScheduledTask =
        schedule(plugin, true, unit.toMillis(delay), 0, task::accept)
    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, delay: Long, period: Long, unit: TimeUnit): ScheduledTask =
        schedule(plugin, true, unit.toMillis(delay), unit.toMillis(period), task::accept)

    // Folia's global region scheduler
    fun execute(plugin: Plugin, task: Runnable) {
        schedule(plugin, false, 0, 0) { task.run() }
    }
    fun run(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = schedule(plugin, false, 0, 0, task::accept)
    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, delay: Long): ScheduledTask =
        schedule(plugin, false, delay * 50, 0, task::accept)

    // Folia's entity scheduler; the retired callback is never needed, as entities here stay valid
    fun run(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?): ScheduledTask? = run(plugin, task)
    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, delay: Long, period: Long): ScheduledTask? =
        schedule(plugin, false, delay * 50, period * 50, task::accept)
}
