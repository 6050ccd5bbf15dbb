// Stand-in: the Folia class that PlatformUtil probes for; the folia profile compiles it.
package io.papermc.paper.threadedregions

class RegionizedServer
