// Stand-in for Folia's scheduled task; org.bukkit.scheduler.BukkitScheduler runs it.
package io.papermc.paper.threadedregions.scheduler

interface ScheduledTask {
    fun cancel()
}
