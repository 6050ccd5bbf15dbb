// Stand-in: the Paper class that PlatformUtil probes for; the paper and folia profiles compile it.
package com.destroystokyo.paper.utils

class PaperPluginLogger
