/*
 * Gives the plugin one scheduling facade whose backend is chosen once, when the object
 * initializes, from PlatformUtil.isFolia. SpigotScheduler puts every call on the single Bukkit
 * scheduler. FoliaScheduler maps the same calls onto Folia's global-region, async and per-entity
 * schedulers. Callers pass Kotlin lambdas, which convert to Runnable, and get back a RunningTask
 * whose cancel forwards to the platform's own task handle. Delays and periods are always given in
 * server ticks.
 */
package io.telmelio.voicebridge.util

import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.util.concurrent.TimeUnit
import java.util.function.Consumer

import org.bukkit.Bukkit
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin
import org.bukkit.scheduler.BukkitTask

object SchedulerUtil {
    val scheduler: Scheduler = if (PlatformUtil.isFolia) FoliaScheduler() else SpigotScheduler()

    fun cancelAllTasks(plugin: Plugin) {
        scheduler.cancelAllTasks(plugin)
    }

    fun sync(plugin: Plugin, task: () -> Unit) {
        scheduler.sync(plugin, task)
    }

    fun syncDelayed(plugin: Plugin, delayTicks: Long, task: () -> Unit): RunningTask {
        return scheduler.syncDelayed(plugin, delayTicks, task)
    }

    /**
     * The default of 0 takes the immediate branch in both backends.
     */
    fun async(plugin: Plugin, delayTicks: Long = 0, task: () -> Unit): RunningTask {
        return scheduler.async(plugin, delayTicks, task)
    }

    fun asyncTimer(plugin: Plugin, delayTicks: Long, periodTicks: Long, task: () -> Unit): RunningTask {
        return scheduler.asyncTimer(plugin, delayTicks, periodTicks, task)
    }

    fun entity(plugin: Plugin, entity: Entity, task: () -> Unit) {
        scheduler.entity(plugin, entity, task)
    }

    /**
     * Hides the difference between BukkitTask and Folia's ScheduledTask, so callers can cancel
     * without referencing Paper-only types.
     */
    fun interface RunningTask {
        fun cancel()
    }

    interface Scheduler {
        fun cancelAllTasks(plugin: Plugin)

        fun sync(plugin: Plugin, task: Runnable)
        fun syncDelayed(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask

        fun async(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask
        fun asyncTimer(plugin: Plugin, delayTicks: Long, periodTicks: Long, task: Runnable): RunningTask
        fun entity(plugin: Plugin, entity: Entity, task: Runnable)
        fun entityTimer(plugin: Plugin, entity: Entity, delayTicks: Long, periodTicks: Long, task: () -> Boolean)

        fun isFolia(): Boolean
    }

    private class SpigotScheduler : Scheduler {
        /**
         * Removes every task the plugin has on the Bukkit scheduler, sync and async alike,
         * including the entity tasks this class schedules there.
         */
        override fun cancelAllTasks(plugin: Plugin) {
            Bukkit.getScheduler().cancelTasks(plugin)
        }

        override fun sync(plugin: Plugin, task: Runnable) {
            Bukkit.getScheduler().runTask(plugin, task)
        }

        override fun syncDelayed(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask {
            // A delay of 0 or less uses runTask, which runs on the next tick. For example,
            // delayTicks = 5 goes to runTaskLater with 5 ticks.
            val scheduled: BukkitTask = if (delayTicks <= 0L) {
                Bukkit.getScheduler().runTask(plugin, task)
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks)
            }
            return RunningTask { scheduled.cancel() }
        }

        override fun async(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask {
            val scheduled: BukkitTask = if (delayTicks <= 0L) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, task)
            } else {
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks)
            }
            return RunningTask { scheduled.cancel() }
        }

        override fun asyncTimer(plugin: Plugin, delayTicks: Long, periodTicks: Long, task: Runnable): RunningTask {
            val scheduled = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks)
            return RunningTask { scheduled.cancel() }
        }

        override fun entity(plugin: Plugin, entity: Entity, task: Runnable) {
            // Spigot has no native entity scheduler. Run on the global main-thread scheduler
            // and silently skip if the entity has been despawned between schedule and dispatch.
            Bukkit.getScheduler().runTask(plugin, Runnable {
                if (entity.isValid) {
                    task.run()
                }
            })
        }

        override fun entityTimer(
            plugin: Plugin,
            entity: Entity,
            delayTicks: Long,
            periodTicks: Long,
            task: () -> Boolean
        ) {
            // The Consumer overload hands the lambda its own BukkitTask, so the timer can cancel
            // itself from inside its body.
            Bukkit.getScheduler().runTaskTimer(plugin, Consumer { scheduled: BukkitTask ->
                // Spigot has no native entity scheduler, so suppress the task
                // (and cancel it) once the entity becomes invalid.
                if (!entity.isValid) {
                    scheduled.cancel()
                    return@Consumer
                }
                // The task returns true to keep repeating every periodTicks, and false to stop the
                // timer for good.
                if (!task()) scheduled.cancel()
            }, delayTicks, periodTicks)
        }

        override fun isFolia(): Boolean = false
    }

    private class FoliaScheduler : Scheduler {
        /**
         * Cancels the plugin's tasks on both the async and global-region schedulers.
         */
        override fun cancelAllTasks(plugin: Plugin) {
            Bukkit.getAsyncScheduler().cancelTasks(plugin)
            Bukkit.getGlobalRegionScheduler().cancelTasks(plugin)
        }

        override fun sync(plugin: Plugin, task: Runnable) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, task)
        }

        override fun syncDelayed(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask {
            val scheduled: ScheduledTask = if (delayTicks <= 0L) {
                // Folia's run takes a Consumer of ScheduledTask, so the Runnable is wrapped in a
                // lambda that ignores the handle.
                Bukkit.getGlobalRegionScheduler().run(plugin) { task.run() }
            } else {
                Bukkit.getGlobalRegionScheduler().runDelayed(plugin, { task.run() }, delayTicks)
            }
            return RunningTask { scheduled.cancel() }
        }

        override fun async(plugin: Plugin, delayTicks: Long, task: Runnable): RunningTask {
            val scheduled: ScheduledTask = if (delayTicks <= 0L) {
                Bukkit.getAsyncScheduler().runNow(plugin) { task.run() }
            } else {
                // The async scheduler works in wall-clock time, so ticks are converted at 50 ms
                // each, which is 20 ticks per second. For example, delayTicks = 40 becomes 2000
                // ms.
                Bukkit.getAsyncScheduler().runDelayed(plugin, { task.run() }, delayTicks * 50, TimeUnit.MILLISECONDS)
            }
            return RunningTask { scheduled.cancel() }
        }

        override fun asyncTimer(plugin: Plugin, delayTicks: Long, periodTicks: Long, task: Runnable): RunningTask {
            // Delay and period are raised to at least one tick before conversion. For example,
            // delayTicks = 0 with periodTicks = 20 gives a 50 ms first delay and a 1000 ms period.
            val scheduled = Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin,
                { task.run() },
                delayTicks.coerceAtLeast(1L) * 50,
                periodTicks.coerceAtLeast(1L) * 50,
                TimeUnit.MILLISECONDS
            )
            return RunningTask { scheduled.cancel() }
        }

        override fun entity(plugin: Plugin, entity: Entity, task: Runnable) {
            // Runs on the thread that owns the entity's region. The null retired callback means
            // nothing runs in the task's place if the entity is removed first.
            entity.scheduler.run(plugin, { task.run() }, null)
        }

        override fun entityTimer(
            plugin: Plugin,
            entity: Entity,
            delayTicks: Long,
            periodTicks: Long,
            task: () -> Boolean
        ) {
            // The entity scheduler takes ticks directly, so no millisecond conversion is done, and
            // both values are raised to at least one tick. The lambda receives its ScheduledTask
            // as it and cancels when the task returns false.
            entity.scheduler.runAtFixedRate(plugin, {
                if (!task()) it.cancel()
            }, null, delayTicks.coerceAtLeast(1L), periodTicks.coerceAtLeast(1L))
        }

        override fun isFolia(): Boolean = true
    }
}
