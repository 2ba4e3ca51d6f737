// Stand-in for LevelPlay's ad info (no registry here serves LevelPlay).
package com.ironsource.mediationsdk.adunit.adapter.utility

class AdInfo(val adUnit: String)
