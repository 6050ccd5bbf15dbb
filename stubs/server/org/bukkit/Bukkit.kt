// Stand-in for the server API's entry point: its schedulers. As on Folia, the Bukkit scheduler is refused there.
package org.bukkit

import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    private val scheduler = BukkitScheduler()
    private val folia = runCatching { Class.forName("io.papermc.paper.threadedregions.RegionizedServer") }.isSuccess

    fun getScheduler(): BukkitScheduler {
        if (folia) throw UnsupportedOperationException("Folia has no Bukkit scheduler")
        return scheduler
    }

    fun getAsyncScheduler() = scheduler
    fun getGlobalRegionScheduler() = scheduler
}
